/*
 * Tracks how far an upload has read as a whole percentage; fileupload updates it, and another
 * thread reads it back through getPercent.
 */
package wfr.web;

import java.io.Serializable;

import org.apache.commons.fileupload.ProgressListener;

import wfr.util.Resources;

/**
 * <p>Progress of an upload, kept in the session while commons-fileupload reads the request.</p>
 */
public class UploadProgressBar implements ProgressListener, Serializable {

	private static final long serialVersionUID = 2671450273830114325L;

	private Resources resources;

	private volatile int percent = 0;

	public UploadProgressBar(Resources resources) {
		this.resources = resources;
	}

	public void update(long bytesRead, long contentLength, int items) {
		// A length of zero or less leaves the percent unchanged; otherwise 512 of 2048 bytes gives
		// 25.
		if (contentLength > 0) {
			setPercent((int) (bytesRead * 100 / contentLength));
		}
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public int getPercent() {
		return percent;
	}
}
