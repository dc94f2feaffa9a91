/*
 * Abstract base for biometric drivers: callers run capture, which may throw BiometricDriverError,
 * then read the last FIR text or image.
 */
package wfr.util.biometry;

public abstract class Driver {
	
	public static class BiometricDriverError extends Exception {
		private static final long serialVersionUID = 7608738164363771181L;
		public BiometricDriverError(String msg) {
			super(msg);
		}
	}
	

	public abstract String getLastFIRText();
	public abstract String getLastFIRImage();
	public abstract boolean capture(int type, int timeout) throws BiometricDriverError;
}
