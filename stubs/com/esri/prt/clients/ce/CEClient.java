// Stand-in for the host's procedural runtime client, written from the plug-in's calls: its cache of resolved
// resources (rule files, assets, textures) by URI.
package com.esri.prt.clients.ce;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CEClient {
	private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

	private CEClient() {}

	/** The readers of the stand-in runtime: the formats it takes assets, materials and textures from. */
	private static final java.util.List<DecoderInfo> DECODERS = java.util.List.of(
			new DecoderInfo("obj", "OBJ", "Wavefront OBJ", com.esri.cgac.AbstractCodecInfo.ContentType.CT_GEOMETRY, "model/obj"),
			new DecoderInfo("dae", "Collada", "Collada", com.esri.cgac.AbstractCodecInfo.ContentType.CT_GEOMETRY, "model/vnd.collada+xml"),
			new DecoderInfo("fbx", "FBX", "FBX", com.esri.cgac.AbstractCodecInfo.ContentType.CT_GEOMETRY, "model/x-fbx;application/octet-stream"),
			new DecoderInfo("gltf", "glTF", "glTF", com.esri.cgac.AbstractCodecInfo.ContentType.CT_GEOMETRY, "model/gltf+json,model/gltf-binary"),
			new DecoderInfo("mtl", "MTL", "OBJ materials", com.esri.cgac.AbstractCodecInfo.ContentType.CT_MATERIAL, "model/mtl"),
			new DecoderInfo("image", "Image", "Raster images", com.esri.cgac.AbstractCodecInfo.ContentType.CT_TEXTURE, "image/png;image/jpeg;image/gif;image/bmp;image/tiff"));

	/** The decoders that read one of the content types. */
	public static java.util.List<DecoderInfo> getDecoderInfos(java.util.EnumSet<com.esri.cgac.AbstractCodecInfo.ContentType> types) {
		java.util.List<DecoderInfo> result = new java.util.ArrayList<>();
		for (DecoderInfo d : DECODERS)
			if (types.contains(d.getContentType())) result.add(d);
		return result;
	}

	/** Drops every cached resource, so the next use reads it again. */
	/** Drops the rasterized footprints kept for lasso picking (the stand-in keeps none). */
	public static void _clearRasterCache() {}

	public static void flushAllCacheEntries() {
		CACHE.clear();
	}

	/** Drops the cached resources of these URIs. */
	public static void flushCacheEntries(String[] uris) {
		for (String uri : uris)
			CACHE.remove(uri);
	}
}
