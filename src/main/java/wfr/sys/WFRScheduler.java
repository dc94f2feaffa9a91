/*
 * Runs a timer that first fires after one interval and then every interval, deleting generated
 * reports whose age exceeds a configured limit. The limit falls back to 600000 ms when the setting
 * is zero or negative. The task swallows exceptions, so one failed pass does not cancel the timer.
 */
package wfr.sys;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.a;

import wfr.util.WFRConfig;

public class WFRScheduler {
	private Timer tmr = new Timer();
	private WFRSchedulerTask task = new WFRSchedulerTask(this);
	
	public WFRScheduler(long interval) {
		tmr.scheduleAtFixedRate(task, interval, interval);
	}

	// Deletes generated reports older than the configured age
	private void execute() throws Exception {
		File[] files = new File(WFRConfig.reportsGeneratedDir() + a.a("")).listFiles();
		if(files != null && files.length > 0){
			int oldFileAge = WFRConfig.config().getInt(a.a(""), a.a(""));
			if(oldFileAge <= 0){
				oldFileAge = 1000 * 60 * 10;
			}
			
			for (int j = 0; j < files.length; j++) {
				try {
					// Example: with a limit of 600000, a file last modified 660000 ms ago is
					// deleted.
					if(System.currentTimeMillis() - files[j].lastModified() > oldFileAge){
						files[j].delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private class WFRSchedulerTask extends TimerTask {
		private WFRScheduler gc = null;
		public WFRSchedulerTask(WFRScheduler gc) {
			this.gc = gc;
		}
		public void run() {
			try {
				gc.execute();
			} catch (Exception e) {
			}
		}
	}

}
