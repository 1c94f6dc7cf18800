// Stand-in for the host's scene model, written from the plug-in's calls: the registered layer types.
package com.talmetra.cemodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Makes layers of the registered types, by id (the class name) or class. */
public final class CELayerFactory {
	private static final Map<String, Class<? extends CELayer>> TYPES = new LinkedHashMap<>();
	static {
		register(com.talmetra.cestreet.CEStreetLayer.class);
		register(com.talmetra.ceshape.CEMeshLayer.class);
		register(com.talmetra.ceshape.CEStaticModelLayer.class);
	}

	private CELayerFactory() {
	}

	private static void register(Class<? extends CELayer> type) {
		TYPES.put(type.getName(), type);
	}

	/** A new layer of the registered type with that id; null for an unknown id. */
	public static CELayer createLayer(String id) {
		Class<? extends CELayer> type = TYPES.get(id);
		return type == null ? null : createLayer(type);
	}

	public static <T extends CELayer> T createLayer(Class<T> type) {
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("cannot create layer of " + type.getName(), e);
		}
	}

	/** One new layer of each registered type, in registration order. */
	public static List<CELayer> getAllRegistredLayerTypes() {
		List<CELayer> result = new ArrayList<>();
		for (Class<? extends CELayer> type : TYPES.values()) {
			result.add(createLayer(type));
		}
		return result;
	}

	private static final List<CEAbstractLayerImporter> IMPORTERS = new java.util.concurrent.CopyOnWriteArrayList<>();

	/** Makes an importer known to importLayers. */
	public static void registerImporter(CEAbstractLayerImporter importer) {
		IMPORTERS.add(importer);
	}

	/** Imports the params' file with the first importer registered for its extension; answers what was added. */
	public static List<ICEModelProvider> importLayers(CEModel model, IImportParams params, org.eclipse.core.runtime.IProgressMonitor monitor) throws java.io.IOException {
		final String name = params.getFile() == null ? "" : params.getFile().getName().toLowerCase(java.util.Locale.ROOT);
		for (CEAbstractLayerImporter importer : IMPORTERS)
			for (String ext : importer.getExtensions())
				if (name.endsWith("." + ext.toLowerCase(java.util.Locale.ROOT)))
					return importer.importLayers(model, params, monitor);
		throw new java.io.IOException("No importer for " + params.getFile());
	}
}
