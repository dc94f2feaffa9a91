package wfr.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * Joins text files of a folder into one file of that folder.
 */
public class MergeFiles {

	/**
	 * Writes the files, in order and each ended by a line break, into target (all names relative to dir).
	 * The target is written only once every file has been read.
	 */
	public static void merge(String dir, List<String> files, String target) throws IOException {
		// The target is built in memory, so an unreadable file throws before the target is
		// touched, and a target listed among the files is read before it is overwritten.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String file : files) {
			out.write(Files.readAllBytes(new File(dir, file).toPath()));
			// Written after every file, so the result always ends with a line break. An empty list
			// writes an empty target.
			out.write('\n');
		}
		Files.write(new File(dir, target).toPath(), out.toByteArray());
	}
}
