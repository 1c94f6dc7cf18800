// Stand-in for the host's procedural runtime client, written from the plug-in's calls.
package com.esri.prt.clients.ce;

import java.io.File;

public final class CEUtilities {
	private CEUtilities() {}

	/**
	 * The absolute path of an asset path as rule files write it: absolute as it is, else relative to the folder of
	 * the referencing file or of one of its parents (the project, whose "assets" folder is tried too). Null when no
	 * such file or folder exists.
	 */
	public static String buildAbsoluteAssetPath(String refFile, String assetPath) {
		if (assetPath == null || assetPath.isEmpty())
			return null;
		File asset = new File(assetPath);
		if (asset.isAbsolute())
			return asset.exists() ? asset.getAbsolutePath() : null;
		String relative = assetPath.startsWith("/") ? assetPath.substring(1) : assetPath;
		for (File dir = refFile == null ? null : new File(refFile).getAbsoluteFile().getParentFile(); dir != null; dir = dir.getParentFile()) {
			File candidate = new File(dir, relative);
			if (candidate.exists())
				return candidate.getAbsolutePath();
			candidate = new File(new File(dir, "assets"), relative);
			if (candidate.exists())
				return candidate.getAbsolutePath();
		}
		return null;
	}
}
