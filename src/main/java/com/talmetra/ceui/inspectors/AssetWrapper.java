/*
 * Wraps a workspace file as a static model with a fresh transient model named after the file and
 * unit-cube geometry, and releases all of it on dispose.
 */
package com.talmetra.ceui.inspectors;

import com.esri.prt.clients.ce.CEClient;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cga.CEStaticModel;

import java.net.URI;

import org.eclipse.core.resources.IFile;

public class AssetWrapper extends CEStaticModel {

	private final URI uri;

	public AssetWrapper(IFile file) {
		super(
				CEModelProvider.newCEModel(file.getName()),
				unitCube(),
				file);
		getModel().setTransient();
		uri = file.getLocationURI();
	}

	@Override
	public void dispose() {
		// The model is held in a local before super.dispose() runs and is then disposed itself;
		// last, the cache entries keyed by the file's location URI string are flushed.
		CEModel model = getModel();
		super.dispose();
		model.dispose();
		CEClient.flushCacheEntries(new String[] { uri.toString() });
	}

}
