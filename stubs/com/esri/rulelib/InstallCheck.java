// Stand-in for the host's rule library installer, written from the plug-in's calls. There is no internet here: the
// content packages on offer are the zip archives "<name>-<version>.zip" in a local folder named by the system property
// libUpdateLocation (default ~/libupdate).
package com.esri.rulelib;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public final class InstallCheck {
	private InstallCheck() {}

	public static final String LOCATION_PROPERTY = "libUpdateLocation";
	/** The file in the library folder that records the installed package versions. */
	static final String INSTALLED = ".installed-packages";

	/** A package of library content on offer: its name, version and archive. */
	public static final class ContentPackage {
		private final String name, version;
		private final File archive;

		public ContentPackage(String name, String version, File archive) {
			this.name = name;
			this.version = version;
			this.archive = archive;
		}

		public String getName() {
			return name;
		}

		public String getVersion() {
			return version;
		}

		public File getArchive() {
			return archive;
		}

		@Override
		public String toString() {
			return name + " " + version;
		}
	}

	public static File getSourceFolder() {
		return new File(System.getProperty(LOCATION_PROPERTY, new File(System.getProperty("user.home"), "libupdate").getPath()));
	}

	/** The packages on offer, by name. */
	public static List<ContentPackage> getAvailablePackages() {
		List<ContentPackage> result = new ArrayList<>();
		File[] files = getSourceFolder().listFiles((dir, n) -> n.endsWith(".zip"));
		if (files == null)
			return result;
		Arrays.sort(files);
		for (File f : files) {
			String base = f.getName().substring(0, f.getName().length() - 4);
			int dash = base.lastIndexOf('-');
			boolean versioned = dash > 0 && Character.isDigit(base.charAt(dash + 1));
			result.add(new ContentPackage(versioned ? base.substring(0, dash) : base, versioned ? base.substring(dash + 1) : "", f));
		}
		return result;
	}

	/** The version of the package installed in the library folder, null when none is. */
	public static String getInstalledVersion(File libraryFolder, String name) {
		return installed(libraryFolder).getProperty(name);
	}

	static Properties installed(File libraryFolder) {
		Properties props = new Properties();
		File f = new File(libraryFolder, INSTALLED);
		if (f.isFile())
			try (java.io.InputStream in = new java.io.FileInputStream(f)) {
				props.load(in);
			} catch (java.io.IOException e) {
				// an unreadable record counts as nothing installed
			}
		return props;
	}

	/** Makes the library folder and everything in it writable (true) or read-only (false). */
	public static void changeAccess(File folder, boolean writable) {
		if (folder == null || !folder.exists())
			return;
		File[] children = folder.listFiles();
		if (children != null)
			for (File c : children)
				changeAccess(c, writable);
		folder.setWritable(writable, false);
	}
}
