// Stand-in for the host's procedural runtime client, written from the plug-in's calls: the render unit that
// would draw the generated models of a scene. Nothing is drawn; it holds the settings callers read back.
package com.esri.prt.clients.ce;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.corebounce.lib3d2.C3DScene;
import org.corebounce.lib3d2.C3DViewFlag;

public class NativeRender {
	/** What the renderer draws over generated models; each is a view flag (id = name) in its group. */
	public enum Decorations {
		FACES("model"), EDGES("model"), TEXTURES("model"), SHAPE_BOUNDS("shapes"), SHAPE_PIVOTS("shapes"), LE_SELECTION("shapes");

		private final String group;

		Decorations(String group) {
			this.group = group;
		}

		public String getGroup() {
			return group;
		}

		private static final List<Decorations> VALUES = Collections.unmodifiableList(Arrays.asList(values()));

		static {
			for (Decorations d : VALUES)
				C3DViewFlag.register(d.name(), d.group);
		}

		/** The constants without copying them. */
		public static List<Decorations> valuesro() {
			return VALUES;
		}
	}

	private final C3DScene scene;
	private final java.util.Set<IRenderableDerivationContext> dcs = new java.util.LinkedHashSet<>();
	private float editModelAlpha = 1f;

	public NativeRender(C3DScene scene) {
		this.scene = scene;
	}

	public C3DScene getScene() {
		return scene;
	}

	/** The opacity of the model being edited (0..1). */
	public void setRendererEditModelAlpha(float alpha) {
		editModelAlpha = alpha;
		scene.redrawViews();
	}

	public float getRendererEditModelAlpha() {
		return editModelAlpha;
	}

	/** Shows the generated models of the contexts. */
	public void addAllDCs(java.util.Collection<? extends IRenderableDerivationContext> added) {
		dcs.addAll(added);
		scene.redrawViews();
	}

	public void removeDC(IRenderableDerivationContext dc) {
		dcs.remove(dc);
		scene.redrawViews();
	}

	/** How many models still wait to be drawn: none, as the stand-in draws nothing and so never falls behind. */
	public int getRenderQueueSize() {
		return 0;
	}

	public void dispose() {
		dcs.clear();
	}
}
