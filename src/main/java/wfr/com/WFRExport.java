package wfr.com;

import java.io.PrintWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.util.List;

import unnamed.a;

import wfr.database.CachedResultSet;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;

/**
 * This class is responsible to export the query data to the user in the chosen
 * format. The class works with the following formats: XML, HTML, SIMPLE_HTML and text.
 */

public class WFRExport {

	private PrintWriter out;
	private DBConnection db;
	private static Logger logger = Logger.getLogger(WFRExport.class);

	/**
	 * Constructor.
	 * @param db Database connection
	 * @param out Writer
	 */
	public WFRExport(DBConnection db, Writer out) {
		this.out = new PrintWriter(out);
		this.db = db;
	}

	/**
	 * Export to XML!
	 * @param frm
	 * @param rs
	 * @param lst
	 * @throws java.lang.Exception
	 */
	public void exportToXml(WFRForm frm, ResultSet rs, List<WFRMetaData> lst) throws java.lang.Exception {
		ResultSet res = null;
		try {
			res = db.getResultSet(((CachedResultSet)rs).getSQL(), ((CachedResultSet)rs).getParams());
			String s = a.a("");
			// add the value of the constant CHARSET:
			s += Settings.CHARSET;
			s += a.a("");
			out.println(s);
			
			out.println(a.a(""));
	
			// generate the XML code
			while(res.next()) {
				out.println(a.a(""));
				for(int i=0; i < lst.size(); i++) {
					WFRMetaData mdt = lst.get(i);
					if(mdt.getGridShow()) {
						out.println(a.a("") + mdt.getField() + a.a("") +
									Functions.stringToXMLString(this.getCheckNull(mdt, res.getObject(mdt.getField()))) + 
									a.a("") + mdt.getField() + a.a(""));
					}
				}
				out.println(a.a(""));			
			}

			out.println(a.a(""));
		}finally {
			DBConnection.close(res);
		}
	}

	/**
	 * Export to HTML.
	 * @param frm
	 * @param rs
	 * @param lst
	 * @param dt
	 * @throws java.lang.Exception
	 */
	public void exportToHtml(WFRForm frm, ResultSet rs, List<WFRMetaData> lst, WFRData dt) throws java.lang.Exception {
		Resources res = frm.getSystem().getResources();
		
		// get the form width:
		int frmWidth = 0;
		int j = 0;
		for(int i=0; i < lst.size(); i++) {
			WFRMetaData mdt = lst.get(i);
			if(mdt.getGridShow()) {
				frmWidth += mdt.getGridWidth();
				j++;
			}
		}			
		
		// open header
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a("") + frm.getDescription() + a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		
		// get the entity name to show in the file header
		String s = frm.getSystem().getEntityName(dt);
		if(s != null) s = Functions.translate(s, frm, frm.getSystem().getApplicationResources());
		if(s == null) s = "";
		
		// write in the header the entity and the system description
		out.println(a.a(""));
		out.println(a.a("")  + s + a.a(""));
		out.println(a.a("")  + frm.getSystem().getDescription());
		out.println(a.a("")  + res.getString(ExceptionMessage.LABEL_LISTING) + a.a(""));
		out.println(a.a("") + frm.getDescription() + a.a(""));
		out.println(a.a(""));
		
		// open the table
		out.println(a.a(""));
		out.println(a.a("") + j + a.a(""));
		out.println(a.a(""));
		for(int i=0; i < lst.size(); i++) {
			WFRMetaData mdt = lst.get(i);
			if(mdt.getGridShow()) {
				double k = mdt.getGridWidth();
				k = k / frmWidth * 100;
				int width = (int)k;
				out.println(a.a("") + width + a.a(""));
				out.println(Functions.stringToHTMLString(Functions.translate(mdt.getDescription(), frm, frm.getSystem().getApplicationResources())) + a.a(""));
			}
		}
		out.println(a.a(""));
		
		// print the ResultSet content
		out.println(a.a("") + j + a.a(""));
		int k = 0;
		ResultSet rs2 = null;
		try {
			rs2 = db.getResultSet(((CachedResultSet)rs).getSQL(), ((CachedResultSet)rs).getParams());
			while(rs2.next()) {
				k++;
				out.println(a.a(""));
				for(int i=0; i < lst.size(); i++) {
					WFRMetaData mdt = lst.get(i);
					if(mdt.getGridShow()) {
						out.println(a.a("") +
									Functions.stringToHTMLString(this.getCheckNull(mdt, rs2.getObject(mdt.getField()))) + a.a(""));
					}
				}
			}
			
			// Print the ResultSet footnote
			out.println(a.a(""));
			out.println(a.a("") + j + a.a(""));
			out.println(a.a("") + j + a.a("") + res.getString(ExceptionMessage.INFO_TOTAL_RECORDS) + a.a("") + k + a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
		}finally {
			DBConnection.close(rs2);
		}
	}

	/**
	 * ExportSimpleHtml.
	 * @param frm
	 * @param rs
	 * @param lst
	 * @throws java.lang.Exception
	 */
	public void exportSimpleHtml(WFRForm frm, ResultSet rs, List<WFRMetaData> lst) throws java.lang.Exception {
		ResultSet res = null;
		try {
			res = db.getResultSet(((CachedResultSet)rs).getSQL(), ((CachedResultSet)rs).getParams());
			out.println(a.a(""));
			for(int i=0; i < lst.size(); i++) {
				WFRMetaData mdt = lst.get(i);
				if(mdt.getGridShow()) {
					out.println(a.a("") +
							Functions.stringToHTMLString(Functions.translate(mdt.getDescription(), frm, frm.getSystem().getApplicationResources())) + a.a(""));
				}
			}
			out.println(a.a(""));
			int k = 0;
			while(res.next()) {
				k++;
				out.println(a.a(""));
				for(int i=0; i < lst.size(); i++) {
					WFRMetaData mdt = lst.get(i);
					if(mdt.getGridShow()) {
						if(k % 2 == 0) out.println(a.a(""));
						else out.println(a.a(""));
						out.println(Functions.stringToHTMLString(this.getCheckNull(mdt, res.getObject(mdt.getField()))) + a.a(""));
					}
				}
			}
			out.println(a.a(""));
			out.println(a.a(""));
		}finally {
			DBConnection.close(res);
		}
	}

	/**
	 * ExportToText
	 * @param frm
	 * @param rs
	 * @param lst
	 * @throws java.lang.Exception
	 */
	public void exportToText(WFRForm frm, ResultSet rs, List<WFRMetaData> lst) throws java.lang.Exception {
		StringBuilder outp = new StringBuilder();
		boolean field = true;
		for(int i=0; i < lst.size(); i++) {
			WFRMetaData mdt = lst.get(i);
			if(mdt.getGridShow()) {
				if(!field) {
					outp.append(a.a(""));
				}
				field = false;
				outp.append(a.a(""))
				.append(Functions.translate(mdt.getDescription(), frm, frm.getSystem().getApplicationResources()))
				.append(a.a(""));
			}
		}
		ResultSet res = null;
		try {
			res = db.getResultSet(((CachedResultSet)rs).getSQL(), ((CachedResultSet)rs).getParams());
			while(res.next()) {
				field = true;
				outp.append("\n");
				for(int i=0; i < lst.size(); i++) {
					WFRMetaData mdt = lst.get(i);
					if(mdt.getGridShow()) {
						if(!field) {
							outp.append(a.a(""));
						}
						field = false;
						String str = "";
						if(!mdt.isNumeric()) {
							str = a.a("");
						}
						outp.append(str).append(this.getCheckNull(mdt, res.getObject(mdt.getField()))).append(str);
					}
				}
			}
		}finally {
			DBConnection.close(res);
		}
		out.print(outp.toString());
	}
			
	/**
	 * GetCheckNull.
	 * @param mdt
	 * @param obj
	 * @return String
	 */
	public String getCheckNull(WFRMetaData mdt, Object obj) {
		String str = "";
		try {
			if(obj != null) {
				str = mdt.getDataField().getDataType().getMaskedValue(obj);
				if(str == null) str = "";
			}
		}catch(Exception e) {
			logger.error(e);
		}
		return str;
	}
}
