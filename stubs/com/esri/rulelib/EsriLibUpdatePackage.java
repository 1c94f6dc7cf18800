// Stand-in for the host's rule library installer, written from the plug-in's calls: "downloads" a content package by
// copying its archive from the local source folder (see InstallCheck) and installs it by unpacking it into the
// library project's folder.
package com.esri.rulelib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;

import com.esri.rulelib.InstallCheck.ContentPackage;

public final class EsriLibUpdatePackage {
	private EsriLibUpdatePackage() {}

	/** The library project's name. */
	public static final String LIBRARY = "ESRI.lib";

	private static final Map<ContentPackage, File> DOWNLOADED = new HashMap<>();

	public static File getLibraryFolder() {
		return ResourcesPlugin.getWorkspace().getRoot().getProject(LIBRARY).getLocation().toFile();
	}

	/** Copies the package's archive to a temporary file; false when that fails. */
	public static boolean downloadPackage(ContentPackage cp, IProgressMonitor monitor) {
		try {
			monitor.beginTask(cp.getName(), 1);
			File temp = File.createTempFile("libupdate", ".zip");
			temp.deleteOnExit();
			Files.copy(cp.getArchive().toPath(), temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
			synchronized (DOWNLOADED) {
				DOWNLOADED.put(cp, temp);
			}
			monitor.worked(1);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			monitor.done();
		}
	}

	/** Unpacks the downloaded archive into the library folder and records the package's version there. */
	public static boolean installPackage(ContentPackage cp, IProgressMonitor monitor) {
		File archive;
		synchronized (DOWNLOADED) {
			archive = DOWNLOADED.remove(cp);
		}
		if (archive == null)
			return false;
		File target = getLibraryFolder();
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
			monitor.beginTask(cp.getName(), IProgressMonitor.UNKNOWN);
			new java.util.zip.ZipFile(archive).close(); // an archive that is no zip fails (the stream just finds no entries)
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				File out = new File(target, e.getName());
				if (!out.getCanonicalPath().startsWith(target.getCanonicalPath() + File.separator))
					throw new IOException("entry outside the library: " + e.getName());
				if (e.isDirectory()) {
					out.mkdirs();
				} else {
					out.getParentFile().mkdirs();
					Files.copy(zip, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				monitor.worked(1);
			}
			Properties installed = InstallCheck.installed(target);
			installed.setProperty(cp.getName(), cp.getVersion());
			try (OutputStream out = new FileOutputStream(new File(target, InstallCheck.INSTALLED))) {
				installed.store(out, null);
			}
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			archive.delete();
			monitor.done();
		}
	}
}
