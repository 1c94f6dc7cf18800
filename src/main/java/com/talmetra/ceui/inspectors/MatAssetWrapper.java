package com.talmetra.ceui.inspectors;

import com.esri.prt.clients.ce.CEClient;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cga.CESingleDerivableSource;
import com.talmetra.cga.CEStaticModel;
import com.talmetra.cityengine.version.CEFolder;

import java.net.URI;

import org.eclipse.core.resources.IFile;

/**
 * Transient source on a unit cube that loads a material asset through the material loader rule.
 * {@link #dispose()} disposes the used model as well and flushes the asset from the client cache.
 */
public class MatAssetWrapper extends CESingleDerivableSource {

	/**
	 * Kept so dispose can flush this asset from the client cache.
	 */
	private final URI uri;

	public MatAssetWrapper(IFile ifile) {
		super(CEModelProvider.newCEModel(ifile.getName()), ifile.getName(), CEStaticModel.unitCube());
		// The model is transient.
		getModel().setTransient();
		setRuleBase("/ce.lib/" + CEFolder.RULES + '/' + "_material_loader_.cga");
		setStartRule("LoadMaterial");
		CEObjectAttributeMap map = getModel().getAttributeMap();
		map.putNoUpdate(this, "Asset_File", ifile.getFullPath().toString());
		// Binds the rule attribute Asset_File to the object attribute set above, without
		// triggering an update.
		CEModelUtilities.setAttributeSourceNoUpdate(this, "/ce/rule/Asset_File", CEObjectAttributeMap.OBJECT_UUID, map);
		uri = ifile.getLocationURI();
	}

	@Override
	public void dispose() {
		// The model is fetched before super.dispose() and disposed after it.
		CEModel model = getModel();
		super.dispose();
		model.dispose();
		// Flushes the cached asset, so a later load reads the file again.
		CEClient.flushCacheEntries(new String[] {uri.toString()});
	}


}
