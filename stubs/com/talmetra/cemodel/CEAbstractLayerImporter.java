// Stand-in for the host's scene model, written from the plug-in's calls.
package com.talmetra.cemodel;

/** Imports files of some extensions into a scene as layers; the host registers the importers with CELayerFactory. */
public abstract class CEAbstractLayerImporter {
	private final String[] extensions;

	protected CEAbstractLayerImporter(String... extensions) {
		this.extensions = extensions.clone();
	}

	/** The file extensions this importer reads, without dot. */
	public String[] getExtensions() {
		return extensions.clone();
	}

	/** Adds the layers (or objects) read from the params' file to model; answers what was added. */
	protected abstract java.util.List<ICEModelProvider> importLayers(CEModel model, IImportParams params, org.eclipse.core.runtime.IProgressMonitor monitor) throws java.io.IOException;
}
