// Stand-in for the host framework's content types, written from the plug-in's calls: types by file extension.
package org.corebounce.io;

import java.net.URLConnection;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.resources.IResource;

public final class MIME {
	private MIME() {}

	private static final Map<String, String> TYPES = Map.ofEntries(Map.entry("cej", "application/x-cityengine-scene"),
			Map.entry("cga", "text/x-cga"), Map.entry("vcga", "text/x-cga"), Map.entry("cgb", "application/x-cgb"),
			Map.entry("rpk", "application/x-rpk"), Map.entry("py", "text/x-python"), Map.entry("obj", "model/obj"),
			Map.entry("dae", "model/vnd.collada+xml"), Map.entry("fbx", "model/x-fbx"), Map.entry("gltf", "model/gltf+json"),
			Map.entry("glb", "model/gltf-binary"), Map.entry("dxf", "image/vnd.dxf"), Map.entry("kml", "application/vnd.google-earth.kml+xml"),
			Map.entry("kmz", "application/vnd.google-earth.kmz"), Map.entry("shp", "application/x-shapefile"),
			Map.entry("mtl", "model/mtl"), Map.entry("usd", "model/vnd.usd"), Map.entry("usda", "model/vnd.usd"),
			Map.entry("usdc", "model/vnd.usd"), Map.entry("usdz", "model/vnd.usdz+zip"), Map.entry("png", "image/png"),
			Map.entry("jpg", "image/jpeg"), Map.entry("jpeg", "image/jpeg"), Map.entry("gif", "image/gif"),
			Map.entry("bmp", "image/bmp"), Map.entry("tif", "image/tiff"), Map.entry("tiff", "image/tiff"));

	/** The content type for a file name, by its extension; "application/octet-stream" if unknown. */
	public static String getContentTypeFor(String fileName) {
		int dot = fileName.lastIndexOf('.');
		String type = dot < 0 ? null : TYPES.get(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
		if (type == null) type = URLConnection.getFileNameMap().getContentTypeFor(fileName);
		return type == null ? "application/octet-stream" : type;
	}

	public static String getContentTypeFor(IResource resource) {
		return getContentTypeFor(resource.getName());
	}

	/** True when one of the types matches one of the patterns ("image/*" matches every image type). */
	public static boolean match(String[] patterns, String[] types) {
		if (patterns == null || types == null) return false;
		for (String p : patterns)
			for (String t : types)
				if (p != null && t != null && (p.equalsIgnoreCase(t) || p.endsWith("/*") && t.toLowerCase(Locale.ROOT).startsWith(p.substring(0, p.length() - 1).toLowerCase(Locale.ROOT))))
					return true;
		return false;
	}
}
