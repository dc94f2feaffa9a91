/*
 * Turns report content into a WFRReport object, either from text already in hand or from a report
 * code. The content-based getInstance picks a concrete class from a leading marker, or reads a
 * class name out of the content and builds it by reflection. The code-based getInstance first
 * tries files on disk for the system through getReportFromRTM, and falls back to a database row
 * when that yields null. Both code paths send the loaded text through the content-based
 * getInstance, then set the name and id.
 */
package wfr.com;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.lang.reflect.Constructor;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class WFRReportFactory
{
	private static Logger logger = Logger.getLogger(WFRReportFactory.class);	
	
	private WFRReportFactory() {}
	
	public static final WFRReport getInstance(WFRSystem wfrSystem, StringBuffer content)throws WFRException, Exception 
	{
		WFRReport reportObjReturn = null;
		
		// The three prefix tests run in order, and the first marker found at position 0 wins.
		// Content that starts with none of them goes to the reflective branch.
		if (content.indexOf(a.a("")) == 0)
		{
			reportObjReturn = new WFRMakerReport(wfrSystem, content);
		} else
		if (content.indexOf(a.a("")) == 0)
		{
			reportObjReturn = new WFRReport(wfrSystem, content);
		} else
		if (content.indexOf(a.a("")) == 0)
		{
			reportObjReturn = new WFRJasperReport(wfrSystem, content);
		} else 
		{
			// The report class name is read from the content itself
			Matcher matcherReportType = Pattern.compile(a.a("")).matcher(content.toString());
			
			String className = "";
			// Only the first match is used, and its group 1 is taken as a fully qualified class
			// name. Content with no match fails here before any class lookup.
			if (matcherReportType.find())
			{
				className = matcherReportType.group(1);
			} else {
				throw new WFRException(ExceptionMessage.ERROR_UNAVAILABLE_REPORT_TYPE);
			}
			
			try {
				 Class wfrClass = Class.forName(className);
	             // The class needs a public constructor taking (WFRSystem, StringBuffer) and must
	             // produce a WFRReport. A missing class or constructor, a failing constructor or a
	             // failed cast is rethrown as the same unavailable-type error.
	             Constructor wfrConstructor = wfrClass.getConstructor(WFRSystem.class, StringBuffer.class);
	             reportObjReturn = WFRReport.class.cast(wfrConstructor.newInstance(wfrSystem, content));
			} catch (Exception e) 
			{
				throw new WFRException(e, ExceptionMessage.ERROR_UNAVAILABLE_REPORT_TYPE);
			}
		}

				
		return reportObjReturn;
	}

	/**
	 * Returns null for each "not found here" case so the caller falls back to the database: no
	 * directory for the system, a code that doesn't resolve to a numeric id, or a
	 * FileNotFoundException. A numeric code is the id and the map gives the name; for example "12"
	 * yields id "12" and name rtm.get("12"). A non-numeric code is the name and the map gives the
	 * id.
	 */
	private static WFRReport getReportFromRTM(WFRSystem wfrSystem, String reportCode) throws WFRException, Exception
	{
		try {
			final char sp = File.separatorChar;
			String rtmDir = WFRConfig.dir() + sp + a.a("") + sp + a.a("") + wfrSystem.getCode().toLowerCase() + sp;
			logger.debug(a.a("") + rtmDir + a.a("") + Functions.exists(rtmDir));
			
			if (!Functions.exists(rtmDir))
			{
				return null;
			}
			
			String reportIdReturn = "", reportNameReturn = "";
			
			String rtmFileContent = Functions.getFileContent(rtmDir + a.a("")).toString();
			Map<String, String> rtm = Functions.stringToMap(rtmFileContent, "\n", "");
			if (Functions.isNumeric(reportCode))
			{
				reportIdReturn = reportCode;
				reportNameReturn = rtm.get(reportCode);
			} else 
			{
				reportIdReturn = rtm.get(reportCode);
				reportNameReturn = reportCode;
			}
			
			if (!Functions.isNumeric(reportIdReturn))
			{
				return null;
			}
			
			StringBuffer content = null;
			
			File reportFileSC = new File(WFRConfig.reportsDir() + a.a("") + wfrSystem.getCode() + a.a("") + reportCode + a.a(""));
			// Bridged reports are read from the reports directory by system code and reportCode
			// rather than by id. The value of a system property is appended after every line.
			if (Functions.reportHasBridge(wfrSystem, reportCode))
			{
				logger.debug(a.a("") + reportFileSC.getAbsolutePath() + a.a(""));
				BufferedReader bufferedReader = null;
				FileReader fileReader = null;
				try {
					fileReader = new FileReader(reportFileSC);
					bufferedReader = new BufferedReader(fileReader);
					String line = null;
					content = new StringBuffer();
					while ((line = bufferedReader.readLine()) != null) // read file line by line                                                                                                                                                   
					{
						content.append(line);
						content.append(System.getProperty(a.a("")));
					}
				} finally 
				{
					if (fileReader != null)
					{
						fileReader.close();
					}
					if (bufferedReader != null)
					{
						bufferedReader.close();
					}
				}
			} else 
			{			
				// Otherwise the content file is named by the resolved numeric id inside the
				// system's directory.
				String filePathSC = rtmDir + reportIdReturn + a.a("");
				logger.debug(a.a("") + filePathSC + a.a(""));
				content = Functions.getFileContent(filePathSC);
			}
			
			WFRReport reportObjReturn = WFRReportFactory.getInstance(wfrSystem, content);
			
			// Name and id come from the map lookup above, not from the content.
			reportObjReturn.setName(reportNameReturn);
			reportObjReturn.setId(reportIdReturn);
			
			return reportObjReturn;
		} catch (FileNotFoundException e) 
		{
			return null;
		}
	}
	
	public static final WFRReport getInstance(WFRSystem wfrSystem, String reportCode, DBConnection db)throws Exception 
	{
		StringBuffer content = null;
		
		WFRReport reportObjReturn = null; 

		reportObjReturn = WFRReportFactory.getReportFromRTM(wfrSystem, reportCode);
		if (reportObjReturn == null)
		{
			ResultSet rsReports = null;
			
			// Numeric codes are looked up by a single long parameter, and other codes by the
			// system's real code plus the code.
			if (Functions.isNumeric(reportCode))
			{
				long reportNumber = Long.parseLong(reportCode);
				rsReports = db.getResultSetParameterized(a.a(""), reportNumber);
			} else
			{
				rsReports = db.getResultSetParameterized(a.a(""), wfrSystem.getRealCode(), reportCode);	
			}
			
			try 
			{
				// Only the first row is read. No row at all is reported as an unknown report code.
				if (!rsReports.next())
				{
					throw new WFRException(ExceptionMessage.ERROR_REPORT_CODE_NOT_FOUND, reportCode);
				}
				
				Object dbData;
				dbData = rsReports.getObject(a.a(""));
				
				if (dbData == null)
				{
					throw new WFRException(ExceptionMessage.ERROR_REPORT_EMPTY, reportCode);
				}
				
				String databaseContent = "";
				// Blob bytes are decoded with the platform default charset, while byte arrays use
				// Settings.CHARSET. Blob and Clob reads start at position 1, which is the first
				// position in JDBC, and the int casts limit the length read to the int range.
				if (dbData instanceof Blob) 
				{
					Blob reportBlob = (Blob) dbData;
					databaseContent = new String(reportBlob.getBytes(1, (int) reportBlob.length()));
				} else 
				if (dbData instanceof Clob) 
				{
					Clob reportClob = (Clob) dbData;
					databaseContent = new String(reportClob.getSubString(1, (int) reportClob.length()));
				} else 
				if (dbData instanceof byte[]) 
				{
					databaseContent = new String((byte[]) dbData, Settings.CHARSET);
				} else {
					databaseContent = dbData.toString();
				}
				
				if (databaseContent.length() == 0)
				{
					throw new WFRException(ExceptionMessage.ERROR_REPORT_EMPTY, reportCode);
				}
				
				content = new StringBuffer(databaseContent);	
				
				reportObjReturn = WFRReportFactory.getInstance(wfrSystem, content);
				reportObjReturn.setName(rsReports.getString(a.a("")));
				reportObjReturn.setId(rsReports.getString(a.a("")));
			} 
			finally 
			{
				// Runs on success and on every exception, so the result set is closed whichever
				// way the block exits.
				DBConnection.close(rsReports);
			}
		}

				
		return reportObjReturn;
	}

}
