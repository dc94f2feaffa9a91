package wfr.com;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.a;

import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * The fingerprint captures of a system, one a line in a file of its settings folder; a
 * capture's code is its line number.
 */
public class WFRDigitalCapture implements Serializable {

	private static final long serialVersionUID = -2750318849117243096L;

	private File file;
	private List<String> captures;

	public WFRDigitalCapture(WFRSystem sys) throws IOException {
		file = new File(WFRConfig.configDir() + a.a("") + sys.getFolderSettingsCode() + a.a(""));
		// A missing file means there are no captures yet. The file is created by the first add.
		captures = file.exists() ? Files.readAllLines(file.toPath(), Charset.forName(Settings.CHARSET)) : new ArrayList<String>();
	}

	/**
	 * @return the code of capture, adding it to the file when it is new
	 */
	public synchronized int add(String capture) throws IOException {
		// Codes start at 1, so the first line is code 1. A capture already present keeps its code.
		// The method is synchronized so that two new captures never get the same code.
		int index = captures.indexOf(capture);
		if (index == -1) {
			file.getParentFile().mkdirs();
			// The line is written to the file before it is added to the list, so a failed write
			// leaves the list and the codes unchanged.
			Files.write(file.toPath(), Collections.singletonList(capture), Charset.forName(Settings.CHARSET),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			captures.add(capture);
			index = captures.size() - 1;
		}
		return index + 1;
	}
}
