// Stand-in for the host's scene model, written from the plug-in's calls: the scene's light.
package com.talmetra.cemodel.environment;

/** The sun light of the scene: direction and intensities, kept as attributes of the layer (saved with the scene). */
public class CELightLayer extends CEEnvironmentLayer {
	public CELightLayer() {
		super("Scene Light");
		addSetting("Solar Azimuth Angle", "/ce/light/azimuth", 45.0);
		addSetting("Solar Elevation Angle", "/ce/light/elevation", 45.0);
		addSetting("Solar Intensity", "/ce/light/intensity", 1.0);
		addSetting("Ambient Intensity", "/ce/light/ambient", 0.5);
	}
}
