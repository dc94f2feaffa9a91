/*
 * On each timer tick, opens a new database connection and queries for jobs due at the current
 * minute, hour, day of month, month and weekday. It starts one FlowJob thread per returned row and
 * does not wait for them. This connection serves only the query and is closed in the finally
 * block, while each FlowJob opens its own data. getSystem lets each FlowJob reach the same
 * WFRSystem.
 */
package wfr.com;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.TimerTask;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.Logger;

public class FlowJobController extends TimerTask {

	private WFRSystem system;
	private static final Logger logger = Logger.getLogger(FlowJobController.class);

	private DBConnection db;

	public WFRSystem getSystem() {
		return system;
	}

	@Override
	public void run() {

		try {
			db = system.db.getNewDBConnection();
		} catch (Exception ex) {
			logger.error("", system.getCode(), ex);
		}
		StringBuilder query = new StringBuilder();
		query.append(a.a(""));
		query.append(a.a(""));
		query.append(a.a(""));
		query.append(a.a(""));
		query.append(a.a(""));
		query.append(a.a(""));
		query.append(a.a(""));
		query.append(a.a(""));
		query.append(a.a(""));
		query.append(a.a(""));
		query.append(a.a(""));
		query.append(a.a(""));
		query.append(a.a(""));
		query.append(a.a(""));
		query.append(a.a(""));
		query.append(a.a(""));

		int i = 1;
		ResultSet rs = null;
		PreparedStatement pst = null;

		try {

			Calendar cal = Calendar.getInstance();
			Date date = new Date(cal.getTimeInMillis());

			try {
				pst = db.getPreparedStatement(query.toString());

			} catch (Exception ex) {
				// If preparing fails, the connection and statement are closed and one retry is
				// made on a fresh connection; a second failure is caught by the outer handler and
				// no job is started this tick.
				logger.error("", system.getCode(), a.a(""), ex);
				DBConnection.closeObject(this.db);
				DBConnection.closeObject(pst);

				logger.info("", system.getCode(), a.a(""));
				db = system.db.getNewDBConnection();
				pst = db.getPreparedStatement(query.toString());
			}

			// Fourteen parameters are bound in order through the running counter, so adding or
			// removing one shifts every later position.
			pst.setString(i++, "");
			pst.setString(i++, system.getRealCode());
			pst.setDate(i++, date);
			pst.setDate(i++, date);
			pst.setString(i++, FlowJobPrecision.MINUTE.name());
			pst.setInt(i++, cal.get(Calendar.MINUTE));
			pst.setString(i++, FlowJobPrecision.HOUR.name());
			pst.setInt(i++, cal.get(Calendar.HOUR_OF_DAY));
			pst.setString(i++, FlowJobPrecision.DAY.name());
			pst.setInt(i++, cal.get(Calendar.DAY_OF_MONTH));
			pst.setString(i++, FlowJobPrecision.MONTH.name());
			// Calendar months start at zero, so March reads 2 and is bound as 3.
			pst.setInt(i++, cal.get(Calendar.MONTH) + 1);
			pst.setString(i++, FlowJobPrecision.WEEKDAY.name());

			// preciso converter o getDay. Domingo é 1 e sábado é 7
			int day7 = cal.get(Calendar.DAY_OF_WEEK) - 1;
			if (day7 == 0)
				day7 = 7;
			pst.setInt(i++, day7);

			rs = pst.executeQuery();
			while (rs.next()) {
				Job job = new Job();
				long id = rs.getLong(a.a(""));
				String name = rs.getString(a.a(""));
				String parametros = rs.getString(a.a(""));

				job.setId(id);
				job.setRuleName(name);
				// Parameters are stored one per line in the column and split on newlines into the
				// job's list.
				job.setParameters(Functions.stringToList(parametros, "\n"));

				FlowJob fj = new FlowJob(this, job);
				fj.start();
			}
		} catch (Exception e) {
			logger.error("", system.getCode(), e);
		} finally {
			DBConnection.close(pst);
			DBConnection.close(rs);
			DBConnection.closeObject(this.db);
		}
	}

	public void killAll() {
		try {
			if (db != null)
				db.closeConnection();

		} catch (Exception ex) {
		}
	}

	public FlowJobController(WFRSystem system) {
		super();
		this.system = system;
	}

}
