package wfr.sys.HTMLInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.a;

import wfr.util.biometry.Driver;
import wfr.util.biometry.Driver.BiometricDriverError;
import wfr.util.biometry.fingerprint.nitgen.Hamster;

/**
 * Captures a fingerprint through the reader's driver (Hamster) and keeps the last image, saved in a file.
 * The reader is a device: where its library or the device is missing, the capture fails with DEVICE_INIT_FAILED.
 */
public class HTMLDigitalCapture {

	public enum DigitalCaptureErrors {
		USER_CANCELLED_PROCESS, WAIT_TIME_IS_OVER, TRYING_SAVE_IMAGE, FINGERPRINT_CATCH_FAILED, DEVICE_INIT_FAILED;

		// the name of the applet parameter that holds the message
		public String getValue() {
			return name();
		}
	}

	public static class DigitalCaptureCancelException extends Exception {
		private static final long serialVersionUID = -4617271036518834520L;

		public DigitalCaptureCancelException(String message) {
			super(message);
		}
	}

	public static class DigitalCaptureTimeoutException extends Exception {
		private static final long serialVersionUID = 2095480306474620943L;

		public DigitalCaptureTimeoutException(String message) {
			super(message);
		}
	}

	// the driver's error codes (NBioAPIERROR_USER_CANCEL, NBioAPIERROR_CAPTURE_TIMEOUT) end its message
	private static final int USER_CANCEL = 0x201;
	private static final int CAPTURE_TIMEOUT = 0x203;
	/**
	 * Decimal digits at the end of the message: one ending in "513" (0x201) is a user cancel, and
	 * "515" (0x203) a timeout.
	 */
	private static final Pattern ERROR_CODE = Pattern.compile("(\\d+)\\D*$");

	private final String libDir;
	private final Map<DigitalCaptureErrors, String> errors = new EnumMap<DigitalCaptureErrors, String>(DigitalCaptureErrors.class);
	private String skinFileName;
	private String lastImg = "";
	private String lastImgBase64 = "";

	public HTMLDigitalCapture(String libDir) {
		this.libDir = libDir;
		for (DigitalCaptureErrors error : DigitalCaptureErrors.values()) {
			// Each message is the constant's name until addError replaces it.
			errors.put(error, error.getValue());
		}
	}

	public void setSkinFileName(String skinFileName) {
		this.skinFileName = skinFileName;
	}

	public void addError(DigitalCaptureErrors error, String message) {
		errors.put(error, message);
	}

	public String getLastImg() {
		return lastImg;
	}

	public String getLastImgBase64() {
		return lastImgBase64;
	}

	/**
	 * @param type 1 captures to enroll, any other to verify
	 * @param timeout in milliseconds
	 * @return the captured fingerprint (the driver's text form)
	 */
	public String capture(int type, int timeout) throws Exception {
		// Set before the driver is created so its library is looked for in libDir. The property
		// holds for the whole JVM.
		System.setProperty("jna.library.path", libDir);
		Driver driver;
		try {
			driver = new Hamster();
			driver.capture(type, timeout);
		} catch (BiometricDriverError e) {
			Matcher code = ERROR_CODE.matcher(String.valueOf(e.getMessage()));
			// A message with no trailing number (a null message reads "null") counts as a device
			// that did not start.
			if (!code.find()) {
				throw new Exception(errors.get(DigitalCaptureErrors.DEVICE_INIT_FAILED), e);
			}
			switch (Integer.parseInt(code.group(1))) {
			case USER_CANCEL:
				throw new DigitalCaptureCancelException(errors.get(DigitalCaptureErrors.USER_CANCELLED_PROCESS));
			case CAPTURE_TIMEOUT:
				throw new DigitalCaptureTimeoutException(errors.get(DigitalCaptureErrors.WAIT_TIME_IS_OVER));
			default:
				throw new Exception(errors.get(DigitalCaptureErrors.FINGERPRINT_CATCH_FAILED), e);
			}
		} catch (LinkageError e) {
			// no reader library: the device cannot be started
			throw new Exception(errors.get(DigitalCaptureErrors.DEVICE_INIT_FAILED), e);
		}
		// Runs only after a capture that succeeded. If saving fails, no fingerprint text is
		// returned.
		saveImage(driver.getLastFIRImage());
		return a.a("") + driver.getLastFIRText() + a.a("");
	}

	private void saveImage(String image) throws Exception {
		try {
			// The image text becomes bytes in the platform's default charset, and the file and the
			// Base64 both hold those bytes.
			byte[] bytes = image.getBytes();
			// A new file for each capture.
			File file = File.createTempFile("fir", null);
			OutputStream os = new FileOutputStream(file);
			try {
				os.write(bytes);
			} finally {
				os.close();
			}
			// Set only after the write succeeded, so on failure both still describe the previous
			// capture.
			lastImg = file.getAbsolutePath();
			// The MIME encoder breaks lines at 76 characters with CRLF.
			lastImgBase64 = Base64.getMimeEncoder().encodeToString(bytes);
		} catch (Exception e) {
			throw new Exception(errors.get(DigitalCaptureErrors.TRYING_SAVE_IMAGE), e);
		}
	}
}
