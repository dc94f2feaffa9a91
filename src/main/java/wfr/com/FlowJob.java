/*
 * Runs one scheduled rule on its own thread. run hands off to executeRule, which opens a fresh
 * WFRData, loads the named rule through the rule manager and converts the job's text parameters to
 * Variant values. It then starts the rule inside a transaction that is committed on success or
 * rolled back on failure. The WFRData is kept in a field so interrupt can close it through close
 * while the rule is still running.
 */
package wfr.com;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

import unnamed.a;

import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Logger;

public class FlowJob extends Thread {

	private Job job;

	private WFRData data;

	private static final Logger logger = Logger.getLogger(FlowJob.class);

	private WFRSystem system;

	private void executeRule() {
		// Rules the JS manager recognises are skipped here entirely: nothing is logged, opened or
		// executed.
		if(system.getJSManager().isJSRule(job.getRuleName())) {
			return;
		} else {
			logger.info("SYSTEM", system.getCode(), a.a("") + job.getRuleName() + a.a(""));

			try {
				data = new WFRData(system);
			} catch (Exception e) {
				logger.error("SYSTEM", system.getCode(), e);
				return;
			}

			try {
				// Output the rule writes goes to an in-memory buffer that is never read.
				WFRRuleClient cliente = new WFRRuleClient(system, data, new PrintWriter(new CharArrayWriter()));

				WFRFormData formData = new WFRFormData();

				WFRRule rule = system.getRuleManager().getRuleClass(job.getRuleName(), cliente, data.connection(), formData, false);

				Variant[] parameters = null;
				// A null or empty parameter list leaves parameters null, so the rule is started
				// with no arguments.
				if (job.getParameters() != null && job.getParameters().size() > 0) {
					parameters = new Variant[job.getParameters().size()];
					for (int i = 0; i < job.getParameters().size(); i++)
						parameters[i] = VariantPool.get(job.getParameters().get(i));

				}

				data.connection().startTransactionIfNecessary();

				if (parameters != null && parameters.length != 0)
					rule.start(parameters);
				else
					rule.start();

				data.connection().commitTransaction();

			} catch (Exception e) {
				logger.error("SYSTEM", system.getCode(), a.a("") + job.getRuleName() + a.a(""), e);
				try {
					if (data != null)
						data.connection().rollbackTransaction();
				} catch (Exception ex) {
					logger.error("SYSTEM", system.getCode(), a.a("") + job.getRuleName() + a.a(""), ex);
				}
			} finally {
				if (data != null)
					data.close();
			}
		}
	}

	@Override
	public void run() {
		executeRule();
	}

	@Override
	public void interrupt() {
		super.interrupt();
		close();
	}

	public FlowJob(FlowJobController jobManager, Job job) {
		this.job = job;
		this.system = jobManager.getSystem();
	}

	public void close() {
		if (data != null)
			data.close();
	}
}
