package wfr.com;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.ResultSet;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.WFRConfig;

public class WFRImage implements Serializable {

	private static final String		IMAGE_FOLDER		= "images/images_{0}";
	private static final String		IMAGE_PATH			= "images/images_{0}/IMG_{1}.gif";

	
	private static final long		serialVersionUID	= 1565941894096126233L;

	private String					sysCode				= "";

	private int						code;
	
	private int 					hashCode;
	
	/** Main image (relative file path) */
	private String					mainImage			= "";

	public static String getImageFolder(String system_code) {
		return Functions.formatMessage(IMAGE_FOLDER, system_code);
	}
	
	/**
	 * Write the file on the file system.
	 * @param db
	 * @throws Exception
	 */
	private void writeFile(DBConnection db) throws Exception {
		File f = null;
		if(!(f = new File(WFRConfig.dir() + a.a("") + mainImage)).exists() &&
		   this.code != 0) {
			// create directory (if not exists)
			f.getParentFile().mkdirs();
			// write the file...
			ResultSet rs = null;
			try {
				rs = db.getResultSetParameterized(a.a(""), this.code);
				if(rs.next()) {
					OutputStream out = new FileOutputStream(f);
					try {
						byte[] content = rs.getBytes(a.a(""));
						out.write(content, 0, content.length);
					}finally {
						if(out != null) out.close();
					}
				}
			}finally {
				DBConnection.close(rs);
			}
		}
	}

	public WFRImage(WFRSystem sys, DBConnection db, int code) throws Exception {
		this.create(sys, db, code);
	}
	
	public int getImageHashCode(boolean abs) {
		if(abs) return Math.abs(this.hashCode);
		return this.hashCode;
	}
	public WFRImage(int code) {
		this.code = code;
	}
	/**
	 * Set up this image from its code, writing the image file
	 * from the database when the system is a database system.
	 * @param sys
	 * @param db
	 * @param code
	 * @throws Exception
	 */
	private void create(WFRSystem sys, DBConnection db, int code) throws Exception {
		this.code = code;
		this.sysCode = sys.getCode();
		this.mainImage = Functions.formatMessage(IMAGE_PATH, sysCode, code);
		// write the image file
		if(sys instanceof WFRDBSystem) writeFile(db);
		File f = null;
		if((f = new File(WFRConfig.dir() + a.a("") + mainImage)).exists()) {
			this.hashCode = f.hashCode();
		}
	}

	public String getSystem() {
		return this.sysCode;
	}

	@Override
	public String toString() {
		return this.mainImage;
	}

	public WFRImage(WFRSystem sys, DBConnection db, String code) throws Exception {
		ResultSet rs = null;
		try {
			rs = db.getResultSetParameterized(a.a(""), code);
			if(rs.next()) {
				this.create(sys, db, rs.getInt(a.a("")));
			}
		}finally {
			DBConnection.close(rs);
		}
	}

	public String getMainImage() {
		return this.mainImage;
	}

	public static String getImagePath(String system_code, String image_code) {
		return Functions.formatMessage(IMAGE_PATH, system_code, image_code);
	}
	/**
	 * Return the WFR internal code for this image.
	 * @return WFR internal code
	 */
	public int getCode() {
		return this.code;
	}
	
	public int getImageHashCode() {
		return this.getImageHashCode(false);
	}
}
