/*
 * Appends one timing row per rule execution to a file named from the current date, in a
 * config-directory subfolder named after the lower-cased system code. process writes a header of
 * localized labels when the file is new, then adds the row built by audit. The whole step is
 * synchronized on the rule's system object, so concurrent rules of one system do not interleave
 * their writes.
 */
package wfr.rules;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class FlowAuditTime {
	private static Logger logger=Logger.getLogger(FlowAuditTime.class);
	
	private WFRRule rule;
	/**
	 * Row fields are the start and end time, the user login and form description when present, the
	 * rule id, the escaped rule name and the parent rule id if any. They end with the total
	 * elapsed milliseconds and that total minus the time spent in subflows. For example, start at
	 * 0 ms, end at 2500 ms and subflows of 1000 ms give 2500 and 1500. Start and end times must be
	 * non-null.
	 */
	private StringBuilder audit(){
		StringBuilder res=new StringBuilder();
		res.append(Functions.formatDateTime(rule.getStartTime(), a.a(""))).append(a.a(""));
		res.append(Functions.formatDateTime(rule.getEndTime(), a.a(""))).append(a.a(""));
		if (rule.getData()!=null && rule.getData().getUser()!=null)
			res.append(a.a("")).append(rule.getData().getUser().getLogin()).append(a.a(""));
		res.append(a.a(""));
		if (rule.fields!=null && rule.fields.getForm()!=null)
			res.append(a.a("")).append(Functions.stringToJava(rule.fields.getForm().getDescription())).append(a.a(""));
		res.append(a.a(""));
		res.append(rule.getRID()).append(a.a(""));
		res.append(a.a("")).append(Functions.stringToJava(rule.getRuleName())).append(a.a(""));
		if (rule.getParent()!=null)
			res.append(rule.getParent().getRID());
		res.append(a.a(""));
		long total=rule.getEndTime().getTime()-rule.getStartTime().getTime();  
		res.append(total).append(a.a(""));
		res.append(total-rule.getSubflowsTime());
		return res;
	}
	public FlowAuditTime(WFRRule rule) {
		this.rule=rule;
	}
	
	public void process() {	
		synchronized (rule.getSystem()) {
			String fileName=Functions.formatDateTime(new Date(), a.a(""));
			fileName+=a.a("");
			StringBuilder text=new StringBuilder();
			File file=new File(WFRConfig.configDir()+File.separator+a.a("")+File.separator+
							   a.a("")+File.separator+rule.getSystem().getCode().toLowerCase(), 
							   fileName
					);
			if (!file.exists()){
				file.getParentFile().mkdirs();
				StringBuilder headLine=new StringBuilder();
				headLine.append(a.a(""));
				headLine.append(rule.resources.getString(ExceptionMessage.LABEL_INITIAL_DATE));
				headLine.append(a.a(""));
				headLine.append(a.a("")).append(rule.resources.getString(ExceptionMessage.LABEL_FINAL_DATE)).append(a.a(""));
				headLine.append(a.a("")).append(rule.resources.getString(ExceptionMessage.LABEL_USER)).append(a.a(""));
				headLine.append(a.a("")).append(rule.resources.getString(ExceptionMessage.LABEL_FORM)).append(a.a(""));  						
				headLine.append(a.a(""));
				headLine.append(a.a("")).append(rule.resources.getString(ExceptionMessage.LABEL_RULE)).append(a.a(""));
				headLine.append(a.a("")).append(rule.resources.getString(ExceptionMessage.LABEL_PARENT)).append(a.a(""));
				headLine.append(a.a("")).append(rule.resources.getString(ExceptionMessage.LABEL_TOTAL)).append(a.a(""));
				headLine.append(a.a("")).append(rule.resources.getString(ExceptionMessage.LABEL_TIME)).append(a.a(""));
				text.append(headLine);
			}
			text.append("\n").append(audit()); 
			FileOutputStream fos=null;
			try {
				// Appends when the file already existed; a new file gets its header from text and
				// is written from the start.
				fos=new FileOutputStream(file, file.exists());
				fos.write(text.toString().getBytes(Settings.CHARSET));
			} catch (Exception e) {
				// Write failures are logged rather than thrown, so a failed write does not reach
				// the caller.
				logger.error("", rule.getSystem().getCode(), e);
			} finally {		
				if (fos!=null)
					try {
						fos.close();
					} catch (IOException e) {
					}
			}
		}
	}
}
