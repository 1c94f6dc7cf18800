// Stand-in for the host renderer's light settings, written from the plug-in's calls.
package org.corebounce.lib3d2.state;


public class C3DLightState {
	/** How carefully transparent surfaces are sorted and blended. */
	public enum TransparencyQuality { LOW, MEDIUM, HIGH }

	public TransparencyQuality transparencyQuality = TransparencyQuality.MEDIUM;

	/** The owner whose preferences keep these settings. */
	protected final Object owner;

	public C3DLightState(Object owner) {
		this.owner = owner;
	}
}
