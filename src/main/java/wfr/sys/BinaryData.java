/*
 * Keeps binary values per field for one record, either in memory as a Bytes wrapper or as the name
 * of a file under WFRConfig.filesDir(). setBytes and setBytesFromResultSet pick the form from
 * whether the column is binary. getBytes and getObject read a field back, and updateResultSet
 * writes it to a ResultSet column. rollBack drops a field and, for a file-backed field, deletes
 * the file that setBytes wrote.
 */
package wfr.sys;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.ResultSet;
import java.util.HashMap;

import unnamed.a;

import wfr.util.Functions;
import wfr.util.RandomGUID;
import wfr.util.WFRConfig;

public class BinaryData implements Serializable{
	
	private static final long serialVersionUID = -2754695841279692639L;
	/**
	 * Maps a field name to a Bytes wrapper, a file name String, or null.
	 */
	private HashMap<String, Object> bts = new HashMap<String, Object>();

	public void setBytesFromResultSet(String field, ResultSet rs, String field2) throws Exception{
		// Binary columns are read as raw bytes; other columns hold a file name, so their string is
		// stored untouched.
		if(WFRData.isBinary(rs, field2)){
			setBytes(field, rs.getBytes(field2),true);
		} else {
			setBytes(field, rs.getString(field2),false);
		}
	}
	
	public void setBytes(String field, Object val, boolean binary) throws Exception{
		String ext = "";
		// A String is taken as an already stored file name and skips file generation. A File is
		// read fully into memory. A missing file, null, or any other type leaves bytes null.
		if (val instanceof String){
			bts.put(field, val);
		} else {
		
			byte[] bytes = null;
			
			if (val == null){
				bytes = null;
			} else if (val instanceof byte[]){
				bytes = (byte[])val;
			} else if (val instanceof File){
				// The extension is taken even when the file is missing, but nothing is written
				// then because bytes stays null.
				ext = Functions.getFileExtension((File)val);
				if (((File)val).exists()){
					InputStream in = new FileInputStream((File)val);
					bytes = new byte[in.available()];
					in.read(bytes);
					in.close();
				}
			}
			
			// Binary fields keep the bytes in memory, wrapping null when there were none. Other
			// fields write the bytes to a new file and keep only its name, or null when there were
			// no bytes.
			if (binary){
				bts.put(field, new Bytes(bytes));
			} else {
				String filename = null;
	    		if (bytes != null){
	    			filename = generateFile(bytes, ext);
	    		}
				bts.put(field, filename);
			}
		}
	}
	
	public static String generateFile(byte[] val, String ext) throws Exception{
		// Null input writes an empty file. The name joins a random GUID with the MD5 of the
		// content, is upper-cased, gets the extension when one is given, and is returned relative
		// to filesDir.
		byte[] bytes =( val == null) ? new byte[0] : val;
		String filename = (new RandomGUID().toString() + a.a("") + Functions.MD5AsString(bytes)).toUpperCase();
		String tmpFilename = filename + ((ext.length() > 0) ? a.a("") + ext : "");
		File file = new File(WFRConfig.filesDir() + File.separator + tmpFilename);
		Functions.saveBytesToFile(bytes, file);
		return tmpFilename;
	}
	
	public byte[] getBytes(String field){
		byte[] arr = null;
		Object obj = bts.get(field);
		if (obj != null){
			if (obj instanceof Bytes){
				arr = ((Bytes)obj).getBytes();
			} else {
				// Any entry that is not Bytes is treated as a file name relative to filesDir; a
				// missing file or a read failure gives null.
				File file = new File(WFRConfig.filesDir() + File.separator + obj.toString());
				if (file.exists()){
					try {
						InputStream in = new FileInputStream(file);
						arr = new byte[in.available()];
						in.read(arr);
						in.close();
					} catch (Exception e){
						arr = null;
					}
				}
			} 
		}
		return arr;
	}
	
	public void removeBytes(String field){
		bts.remove(field);
	}
	
	public boolean existsBytes(String field){
		return bts.containsKey(field);
	}
	
	public static String generateFullFile(byte[] image, String ext) throws Exception{
		return WFRConfig.filesDir() + File.separator + generateFile(image, ext);
	}
	
	public Object getObject(String field){
		Object obj = bts.get(field);
		Object value = null;
		if (obj != null){
			if (obj instanceof Bytes){
				// Unwraps Bytes so callers get a byte[]; file-backed fields return the stored file
				// name.
				value = ((Bytes)obj).getBytes();
			} else {
				value = obj;
			}
		}
		return value;
	}

	public void setBytes(String field, Object val, ResultSet rs, String field2) throws Exception{
		setBytes(field, val, WFRData.isBinary(rs, field2));
	}

	public void updateResultSet(String field, ResultSet rs, String field2) throws Exception{
		// The byte[]/String split follows getObject, so a file-backed field writes its file name
		// into the column.
		Object obj = getObject(field);
		if (obj == null){
			rs.updateNull(field2);
		} else if (obj instanceof byte[]){
			rs.updateBytes(field2, (byte[])obj);
		} else {
			rs.updateString(field2, obj.toString());
		}
	}
	
	public void rollBack(String field) throws Exception{
		rollBack(field, true);
	}
	
	public void rollBack(String field, boolean more) throws Exception{
		Object obj = getObject(field);
		// Only String entries name a file. With more false the file is kept and only the map entry
		// is removed.
		if (more && obj instanceof String){
			File file = new File(WFRConfig.filesDir() + File.separator + obj.toString());
			file.delete();
		}
		removeBytes(field);
	}
}
