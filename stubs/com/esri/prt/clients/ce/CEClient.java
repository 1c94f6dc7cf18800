// Stand-in for the host's procedural runtime client, written from the plug-in's calls: its cache of resolved
// resources (rule files, assets, textures) by URI.
package com.esri.prt.clients.ce;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CEClient {
	private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

	private CEClient() {}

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
