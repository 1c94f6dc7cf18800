// Stand-in for the host's scene model, written from the plug-in's calls: the scene's panorama (sky) image.
package com.talmetra.cemodel.environment;

/** The image shown around the scene and its turn, kept as attributes of the layer (saved with the scene). */
public class CEPanoramaLayer extends CEEnvironmentLayer {
	public CEPanoramaLayer() {
		super("Panorama");
		addSetting("Panorama Image", "/ce/panorama/image", "");
		addSetting("Panorama Rotation", "/ce/panorama/rotation", 0.0);
	}
}
