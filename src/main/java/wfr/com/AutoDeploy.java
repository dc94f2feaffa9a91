/*
 * Finds this system's packages in the configured autodeploy directory, unzips each into the
 * application directory and then deletes it, logging a package it could not delete. A package
 * matches when its name without the last extension equals the system file's name, ignoring case.
 * Extraction skips directory and META-INF/ entries and refuses any entry whose path resolves
 * outside the target directory. An exception during extraction ends the run before that package is
 * deleted, so it stays for a later attempt.
 */
package wfr.com;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import wfr.util.Logger;
import wfr.util.WFRConfig;

/**
 * Implanta os pacotes de um sistema (gerados na exportação, com o nome do arquivo do sistema)
 * deixados no diretório de autodeploy: extrai-os no diretório da aplicação e os remove.
 */
public class AutoDeploy {

	private static Logger logger = Logger.getLogger(AutoDeploy.class);

	private WFRSystem system;

	public AutoDeploy(WFRSystem system) {
		this.system = system;
	}

	public void process() throws Exception {
		final String systemName = system.getFile().getName();
		File[] packages = new File(WFRConfig.autodeployDir()).listFiles(new FileFilter() {
			public boolean accept(File file) {
				String name = file.getName();
				// The cut applies only when the dot is past the first character. "App.zip" becomes
				// "App", "App.v2.zip" becomes "App.v2", and ".zip" stays whole.
				if (name.lastIndexOf('.') > 0)
					name = name.substring(0, name.lastIndexOf('.'));
				return file.isFile() && name.equalsIgnoreCase(systemName);
			}
		});
		// listFiles gives null when the directory is missing or cannot be read; then there is
		// nothing to deploy.
		if (packages == null)
			return;
		for (File deployPackage : packages) {
			logger.info("", system.getCode(), deployPackage.getAbsolutePath());
			extract(deployPackage, new File(WFRConfig.dir()));
			// Deletion comes only after a complete extraction.
			if (!deployPackage.delete())
				logger.error("", system.getCode(), deployPackage.getAbsolutePath());
		}
	}

	private void extract(File deployPackage, File destDir) throws Exception {
		String basePath = destDir.getCanonicalPath();
		// The trailing separator keeps a sibling directory from passing the prefix test. Example:
		// base /srv/app and entry "../app2/x" resolve to /srv/app2/x, which does not start with
		// "/srv/app/".
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		ZipFile zip = new ZipFile(deployPackage);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.isDirectory() || entry.getName().startsWith("META-INF/"))
					continue;
				File fileOut = new File(destDir, entry.getName());
				// Rejecting an entry aborts the whole package; files already written stay.
				if (!fileOut.getCanonicalPath().startsWith(basePrefix))
					throw new IOException("Entry is outside of the target dir: " + entry.getName());
				fileOut.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				try {
					// Existing files are overwritten.
					Files.copy(in, fileOut.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} finally {
					in.close();
				}
			}
		} finally {
			zip.close();
		}
	}
}
