// Stand-in for the host renderer's 3D context, written from the plug-in's calls: holds the state a viewport
// shows (objects, visibility filter, selection, hover, camera, view flags, isolation, render core) in memory.
// Nothing is drawn; framing and zooming compute the camera state that the drawing would use.
package org.corebounce.lib3d2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.esri.renderer.IRenderer;

import org.corebounce.adapters.MeasurementUnitAdapter;
import org.corebounce.lib3d2.preferences.IC3DPreferencesCallback;
import org.corebounce.lib3d2.state.C3DCameraState;
import org.corebounce.lib3d2.state.C3DCameras;
import org.corebounce.lib3d2.state.C3DLightState;
import org.corebounce.lib3d2.state.IC3DContextListener;
import org.corebounce.lib3d2.ui.ILocalEdits;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIRectangle;
import org.corebounce.ui.hid.UIVector;
import org.corebounce.lib3d2.units.C3DRenderCore;
import org.corebounce.threads.Exec;

public class C3DContext {
	/** Options a render core asks of the contexts showing it. */
	public enum Flag {
		AXES_OFF, BACK_FACE_CULLING_OFF, COMPASS_OFF, DEFAULT_PREFERENCES_COLORS, DONT_ANIMATE_CAM, GIZMOS_OFF, GRID_OFF,
		INFO_DISPLAY_OFF, ISOLATE_OFF, SETTINGS_MENU_GROUP_DEV_ON, SETTINGS_MENU_GROUP_SIMPLE_ON, SHADOWS_OFF, SSAO_OFF,
		TWOSIDEDLIGHTING_ON, VIEW_SETTINGS_MENU_ON
	}

	public static final Flag[] DEFAULT_FLAGS = { Flag.VIEW_SETTINGS_MENU_ON };

	public final IC3DRenderHost renderHost;
	public C3DColor backgroundColor = new C3DColor(0.4f, 0.4f, 0.4f);
	public C3DColor wireframeColor = new C3DColor(0f, 0f, 0f);
	public C3DColor wireframeSelColor = new C3DColor(1f, 0.2f, 0.2f);
	public C3DColor wireframeSel2Color = new C3DColor(1f, 0.5f, 0.5f);
	public boolean isolationEnabled;
	/** Set while a tool drags a large selection, so drawing may simplify. */
	public boolean doingBigDrag;
	/** Whether drawing clears the frame first (off while several tiles share one frame). */
	public boolean autoGlClear = true;
	/** The light settings drawing uses; from the preferences when they have them. */
	public final C3DLightState light;
	/** The display measurement: coordinate system and units of the positions shown. */
	public final MeasurementUnitAdapter dmu = new MeasurementUnitAdapter();

	private final IC3DPreferencesCallback preferences;
	private final List<IC3DContextListener> listeners = new CopyOnWriteArrayList<>();
	private final Set<IC3DObject> objects = new LinkedHashSet<>();
	private final Set<IC3DObject> isolated = new LinkedHashSet<>();
	private final Map<String, Boolean> viewFlags = new HashMap<>();
	private final Set<Flag> flags = EnumSet.noneOf(Flag.class);
	private IC3DVisibilityFilter visibilityFilter;
	private C3DCameras.Camera camera;
	private C3DRenderCore renderCore;
	private Set<IC3DObject> selected = Collections.emptySet();
	private IC3DObject leadObject, editObject;
	private ILocalEdits localEdits;
	private Object editObjectMode;
	private List<Object> hoverObjects = new ArrayList<>();
	private int redraws;

	private final IRenderer renderer = new IRenderer.States();

	/** The renderer whose states the context's drawing code combines. */
	public IRenderer getRenderer() {
		return renderer;
	}

	public C3DContext(IC3DRenderHost renderHost, IC3DPreferencesCallback preferences) {
		this.renderHost = renderHost;
		this.preferences = preferences;
		this.light = preferences != null && preferences.getLightState() != null ? preferences.getLightState() : new C3DLightState(null);
	}

	public IC3DPreferencesCallback getPreferences() {
		return preferences;
	}

	public void addContextListener(IC3DContextListener listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	public void removeContextListener(IC3DContextListener listener) {
		listeners.remove(listener);
	}

	// ---- camera

	public C3DCameras.Camera getCamera() {
		return camera;
	}

	public void setCamera(C3DCameras.Camera newCamera) {
		C3DCameras.Camera old = camera;
		camera = newCamera;
		if (newCamera != null)
			newCamera.setOrigin(renderCore instanceof C3DScene ? ((C3DScene) renderCore).getOrigin() : null);
		if (old != newCamera && newCamera != null)
			for (IC3DContextListener l : listeners)
				l.cameraChanged(old, newCamera);
	}

	/** Makes camera the current one and gives it state. */
	public void applyCameraAndState(C3DCameras.Camera newCamera, C3DCameraState state, Exec mode) {
		setCamera(newCamera);
		if (newCamera != null && state != null)
			newCamera.set(state);
		redraw(mode);
	}

	/** Frames the union of the boxes (null ones skipped): the camera looks at its center from a distance at which the whole box fits the field of view. */
	public void frame(List<C3DBoundingBox> boxes, Exec mode) {
		final C3DBoundingBox all = new C3DBoundingBox();
		for (C3DBoundingBox bb : boxes)
			all.add(bb);
		if (all.isEmpty() || camera == null)
			return;
		final C3DCameraState state = camera.getState();
		state.setPoi(all.getCenterX(), all.getCenterY(), all.getCenterZ());
		final double halfFov = Math.toRadians(state.getFov()) / 2;
		state.setDistance(Math.max(all.getRadius(), C3DCameraState.MIN_DISTANCE) / (float) Math.sin(halfFov));
		camera.set(state);
		redraw(mode);
	}

	public void frame(List<C3DBoundingBox> boxes) {
		frame(boxes, Exec.ASYNC);
	}

	/** Moves the camera toward (negative delta) or away from (positive delta) its point of interest. */
	public void addToZoom(float delta) {
		if (camera == null)
			return;
		final C3DCameraState state = camera.getState();
		state.setDistance((float) (state.getDistance() * Math.exp(delta)));
		camera.set(state);
		redraw(Exec.ASYNC);
	}

	// ---- picking: the ray through a screen point of the viewport, from the camera

	/** What lies under a screen point: the nearest visible object whose bounding box the ray hits (null if none) and the hit position in render coordinates (on the ground plane y = 0 when no object is hit; null when the ray misses it too). */
	public static final class Pick {
		public final IC3DObject object;
		public final Vector3Df pos;

		Pick(IC3DObject object, Vector3Df pos) {
			this.object = object;
			this.pos = pos;
		}
	}

	private int viewportWidth = 1, viewportHeight = 1;

	public void setViewportSize(int width, int height) {
		viewportWidth = Math.max(1, width);
		viewportHeight = Math.max(1, height);
	}

	public int[] getViewportSize() {
		return new int[] { viewportWidth, viewportHeight };
	}

	/** The camera position and its right, up and forward axes (render coordinates). */
	private Vector3Df[] cameraFrame() {
		final double h = Math.toRadians(camera.getHeading()), t = Math.toRadians(camera.getTilt());
		final Vector3Df toEye = new Vector3Df((float) (Math.sin(h) * Math.cos(t)), (float) Math.sin(t), (float) (Math.cos(h) * Math.cos(t)));
		final Vector3Df right = new Vector3Df((float) Math.cos(h), 0, (float) -Math.sin(h));
		final Vector3Df up = toEye.cross(right).normalize();
		final Vector3Df eye = new Vector3Df(camera.getPoiX(), camera.getPoiY(), camera.getPoiZ()).add(toEye.mul(camera.getDistance()));
		return new Vector3Df[] { eye, right, up, toEye.negate() };
	}

	/** The ray through screen point pos (viewport pixels, y down): origin at the camera, unit direction. */
	public void getViewRay(UIVector pos, Vector3Df origin, Vector3Df dir) {
		final Vector3Df[] frame = cameraFrame();
		final float scale = (float) Math.tan(Math.toRadians(camera.getFov()) / 2) / (viewportHeight / 2f);
		origin.set(frame[0]);
		dir.set(frame[3].add(frame[1].mul((pos.x() - viewportWidth / 2f) * scale)).add(frame[2].mul((viewportHeight / 2f - pos.y()) * scale)).normalize());
	}

	/** Where a render point is seen: viewport pixels (y down) and its depth along the view (not positive: behind the camera). */
	public static final class ScreenPoint {
		public final float x, y, depth;

		ScreenPoint(float x, float y, float depth) {
			this.x = x;
			this.y = y;
			this.depth = depth;
		}

		public UIVector getScreenPos() {
			return new UIVector(x, y);
		}
	}

	public ScreenPoint mapToViewport(Vector3Df p) {
		final Vector3Df[] frame = cameraFrame();
		final Vector3Df v = p.sub(frame[0]);
		final float depth = v.dot(frame[3]);
		final float f = (viewportHeight / 2f) / (float) Math.tan(Math.toRadians(camera.getFov()) / 2) / (depth == 0 ? Float.MIN_VALUE : depth);
		return new ScreenPoint(viewportWidth / 2f + v.dot(frame[1]) * f, viewportHeight / 2f - v.dot(frame[2]) * f, depth);
	}

	/** The four side planes (a, b, c, d; a*x + b*y + c*z + d >= 0 inside) of the view pyramid through the screen rectangle. */
	public float[][] getPickFrustum(UIRectangle rect) {
		final Vector3Df o = new Vector3Df(), d00 = new Vector3Df(), d10 = new Vector3Df(), d11 = new Vector3Df(), d01 = new Vector3Df();
		final float x0 = rect.getPos().x(), y0 = rect.getPos().y(), x1 = x0 + rect.getSize().x(), y1 = y0 + rect.getSize().y();
		getViewRay(new UIVector(x0, y0), o, d00);
		getViewRay(new UIVector(x1, y0), o, d10);
		getViewRay(new UIVector(x1, y1), o, d11);
		getViewRay(new UIVector(x0, y1), o, d01);
		final Vector3Df[] corners = { d00, d10, d11, d01 };
		final float[][] planes = new float[4][];
		for (int i = 0; i < 4; i++) {
			final Vector3Df n = corners[i].cross(corners[(i + 1) % 4]).normalize();
			planes[i] = new float[] { n.x(), n.y(), n.z(), -n.dot(o) };
		}
		return planes;
	}

	/** The matrix (column-major) taking render points to clip coordinates in which the screen rectangle spans -1..1 in x and y. */
	public float[] getPickMatrix(UIRectangle rect) {
		final Vector3Df[] f = cameraFrame();
		final float k = (viewportHeight / 2f) / (float) Math.tan(Math.toRadians(camera.getFov()) / 2);
		final float sx = 2 * k / rect.getSize().x(), sy = 2 * k / rect.getSize().y();
		final float cx = (rect.getPos().x() + rect.getSize().x() / 2 - viewportWidth / 2f) * 2 / rect.getSize().x();
		final float cy = (viewportHeight / 2f - rect.getPos().y() - rect.getSize().y() / 2) * 2 / rect.getSize().y();
		// rows: x_clip = sx*right - cx*fwd, y_clip = sy*up - cy*fwd, w = fwd (all applied to p - eye)
		final Vector3Df rx = f[1].mul(sx).sub(f[3].mul(cx)), ry = f[2].mul(sy).sub(f[3].mul(cy)), rw = f[3];
		return new float[] { rx.x(), ry.x(), 0, rw.x(), rx.y(), ry.y(), 0, rw.y(), rx.z(), ry.z(), 0, rw.z(),
				-rx.dot(f[0]), -ry.dot(f[0]), 0, -rw.dot(f[0]) };
	}

	public Pick pick(float x, float y) {
		if (camera == null)
			return new Pick(null, null);
		final Vector3Df[] frame = cameraFrame();
		final Vector3Df dir = new Vector3Df();
		getViewRay(new UIVector(x, y), new Vector3Df(), dir);
		IC3DObject nearest = null;
		float nearestT = Float.POSITIVE_INFINITY;
		for (IC3DObject o : getVisibleObjects()) {
			final float t = hit(o.getBoundingBox(), frame[0], dir);
			if (t < nearestT) {
				nearestT = t;
				nearest = o;
			}
		}
		if (nearest != null)
			return new Pick(nearest, frame[0].add(dir.mul(nearestT)));
		final float tGround = Math.abs(dir.y()) < 1e-6f ? -1 : -frame[0].y() / dir.y();
		return new Pick(null, tGround > 0 ? frame[0].add(dir.mul(tGround)) : null);
	}

	/** The ray parameter where the ray enters bb (slab test), or +infinity when it misses. */
	private static float hit(C3DBoundingBox bb, Vector3Df o, Vector3Df d) {
		if (bb == null || bb.isEmpty())
			return Float.POSITIVE_INFINITY;
		final float[] min = { bb.getMinX(), bb.getMinY(), bb.getMinZ() }, max = { bb.getMaxX(), bb.getMaxY(), bb.getMaxZ() };
		float t0 = 0, t1 = Float.POSITIVE_INFINITY;
		for (int i = 0; i < 3; i++) {
			if (Math.abs(d.c[i]) < 1e-9f) {
				if (o.c[i] < min[i] || o.c[i] > max[i])
					return Float.POSITIVE_INFINITY;
				continue;
			}
			float a = (min[i] - o.c[i]) / d.c[i], b = (max[i] - o.c[i]) / d.c[i];
			t0 = Math.max(t0, Math.min(a, b));
			t1 = Math.min(t1, Math.max(a, b));
		}
		return t0 <= t1 ? t0 : Float.POSITIVE_INFINITY;
	}

	// ---- objects and visibility

	public void addObjects(Collection<? extends IC3DObject> added) {
		objects.addAll(added);
	}

	public void removeObjects(Collection<? extends IC3DObject> removed) {
		objects.removeAll(removed);
	}

	public void clearObjects() {
		objects.clear();
	}

	public Set<IC3DObject> getObjects() {
		return Collections.unmodifiableSet(objects);
	}

	public void setVisibilityFilter(IC3DVisibilityFilter filter) {
		visibilityFilter = filter;
	}

	public IC3DVisibilityFilter getVisibilityFilter() {
		return visibilityFilter;
	}

	/** The objects passing the visibility filter and, while isolating, the isolation. */
	public List<IC3DObject> getVisibleObjects() {
		final List<IC3DObject> result = new ArrayList<>();
		for (IC3DObject o : objects)
			if ((visibilityFilter == null || visibilityFilter.isVisible(o)) && (!isolationEnabled || isolated.contains(o)))
				result.add(o);
		return result;
	}

	public C3DBoundingBox getVisibleObjectsBoundingBox() {
		final C3DBoundingBox result = new C3DBoundingBox();
		for (IC3DObject o : getVisibleObjects())
			result.add(o.getBoundingBox());
		return result;
	}

	/** Removes the shown objects (before the objects of one tile are put in). */
	public void clearVisibleObjects() {
		clearObjects();
	}

	private boolean tumbling;

	/** Whether the user is turning the camera right now. */
	public boolean isTumbling() {
		return tumbling;
	}

	public void setTumbling(boolean tumbling) {
		this.tumbling = tumbling;
	}

	private UIRectangle viewportRect;

	/** Draws into the rectangle of the viewport from now on (the stand-in draws nothing: it keeps the rectangle). */
	public void setViewport(javax.media.opengl.GL4 gl, UIRectangle rect) {
		viewportRect = rect;
	}

	public void isolate(boolean enable) {
		isolationEnabled = enable;
		if (!enable)
			isolated.clear();
	}

	public void addToIsolation(Collection<? extends IC3DObject> toIsolate) {
		isolated.addAll(toIsolate);
	}

	public boolean isInIsolation(IC3DObject object) {
		return isolated.contains(object);
	}

	// ---- selection and hover

	public void setSelection(Set<IC3DObject> selection, IC3DObject lead, IC3DObject edit, ILocalEdits edits, Object mode) {
		selected = selection == null ? Collections.<IC3DObject> emptySet() : selection;
		leadObject = lead;
		editObject = edit;
		localEdits = edits;
		editObjectMode = mode;
	}

	public Set<IC3DObject> getSelectedObjects() {
		return Collections.unmodifiableSet(selected);
	}

	public IC3DObject getLeadObject() { return leadObject; }
	public IC3DObject getEditObject() { return editObject; }
	public ILocalEdits getLocalEdits() { return localEdits; }
	public Object getEditObjectMode() { return editObjectMode; }

	public void setHoverObject(Object object) {
		hoverObjects = new ArrayList<>();
		if (object != null) hoverObjects.add(object);
	}

	public void setHoverObjects(List<?> objects) {
		hoverObjects = new ArrayList<>(objects);
	}

	/** The scene objects under the pointer. */
	public List<IC3DObject> getHoverObjects() {
		List<IC3DObject> result = new ArrayList<>();
		for (Object o : hoverObjects)
			if (o instanceof IC3DObject) result.add((IC3DObject) o);
		return result;
	}

	/** Objects associated with the selection are shown with it; the next draw picks them up. */
	public void updateAssociatedObjects() {
		redraws++;
	}

	// ---- render core and settings

	public C3DRenderCore getRenderCore() {
		return renderCore;
	}

	/** Shows core in this context; answers whether it changed. */
	public boolean setRenderCore(C3DRenderCore core) {
		if (core == renderCore)
			return false;
		if (renderCore != null && renderHost != null)
			renderCore.detach(renderHost);
		renderCore = core;
		if (camera != null)
			camera.setOrigin(core instanceof C3DScene ? ((C3DScene) core).getOrigin() : null);
		if (core != null && renderHost != null)
			core.attach(renderHost);
		return true;
	}

	public boolean getViewFlag(String id) {
		return viewFlags.getOrDefault(id, Boolean.TRUE);
	}

	public void setViewFlag(String id, boolean on) {
		viewFlags.put(id, on);
		redraw(Exec.ASYNC);
	}

	public boolean hasFlag(Flag flag) {
		return flags.contains(flag);
	}

	/** Takes the render core's flags over the preference values. */
	public void overrideWithFlags(Flag... coreFlags) {
		flags.clear();
		if (coreFlags != null)
			Collections.addAll(flags, coreFlags);
	}

	/** Reads the view settings this context keeps in the preferences. */
	public void loadFromPreferences() {
		if (preferences != null)
			preferences.loadViewSettings(this);
	}

	/** The bounds of the objects changed (bounds are read live): the context is drawn again. */
	public void updateObjectsOnlyBB(java.util.Collection<?> changed) {
		redraw(Exec.ASYNC);
	}

	/** The visibility of the objects in the buffers of the type changed: the context is drawn again. */
	public void updateVisibilityBuffers(C3DScene.BufferUpdateType type) {
		redraw(Exec.ASYNC);
	}

	public void legacyRedrawCall() {
		redraw(Exec.ASYNC);
	}

	/** How many redraws were asked of this context. */
	public int getRedrawCount() {
		return redraws;
	}

	private void redraw(Exec mode) {
		redraws++;
		if (renderHost != null)
			renderHost.doRedraw(mode);
	}

	// ---- the tools' calls (picking, terrain, overlays, highlight); the ground plane y = 0 stands for the terrain

	public C3DColor highlightColor = new C3DColor(1f, 0.85f, 0.2f);
	private boolean selectionVisible = true;

	/** The unit vector from render point p toward the camera (null without a camera). */
	public Vector3Df getNegatedViewVector(Vector3Df p) {
		return camera == null ? null : cameraFrame()[0].sub(p).normalize();
	}

	/** The size in render units, at render point p, of pixels viewport pixels. */
	public float mapViewportToRenderScale(Vector3Df p, float pixels) {
		if (camera == null)
			return pixels;
		final float depth = Math.max(C3DCameraState.MIN_DISTANCE, p.sub(cameraFrame()[0]).dot(cameraFrame()[3]));
		return pixels * depth * (float) Math.tan(Math.toRadians(camera.getFov()) / 2) / (viewportHeight / 2f);
	}

	/** The point under the screen point on the plane through the point of interest facing the camera. */
	public Vector3Df mapToViewplane(UIVector pos) {
		if (camera == null)
			return null;
		final Vector3Df o = new Vector3Df(), d = new Vector3Df();
		getViewRay(pos, o, d);
		final Vector3Df fwd = cameraFrame()[3];
		return o.add(d.mul(camera.getDistance() / d.dot(fwd)));
	}

	/** The viewport rectangle (pixels). */
	public UIRectangle getViewport() {
		if (viewportRect != null)
			return viewportRect;
		return new UIRectangle(UIVector.ZERO, new UIVector(viewportWidth, viewportHeight));
	}

	/** The terrain (ground) point under the screen point into info (pos null when missed). */
	public void calculateTerrainIntersection(UIVector pos, boolean snap, boolean useElevation, IntersectionInfo info) {
		final Vector3Df o = new Vector3Df(), d = new Vector3Df();
		if (camera == null) {
			info.pos = null;
			return;
		}
		getViewRay(pos, o, d);
		calculateTerrainIntersection(o, d, snap, useElevation, info);
	}

	/** The terrain (ground) point hit by the ray orig + t * dir into info (pos null when missed). */
	public void calculateTerrainIntersection(Vector3Df orig, Vector3Df dir, boolean snap, boolean useElevation, IntersectionInfo info) {
		final float t = Math.abs(dir.y()) < 1e-9f ? -1 : -orig.y() / dir.y();
		info.object = null;
		info.pos = t > 0 ? orig.add(dir.mul(t)) : null;
		info.distance = t > 0 ? t * dir.length() : Float.MAX_VALUE;
		info.normal = t > 0 ? new Vector3Df(Vector3Df.Y) : null;
	}

	/** Where the line orig + t * dir meets the terrain, or null. */
	public Vector3Df calculateTerrainObjectIntersection(IC3DTerrain terrain, org.corebounce.math.Vector3D orig, org.corebounce.math.Vector3D dir) {
		final IntersectionInfo info = new IntersectionInfo();
		calculateTerrainIntersection(new Vector3Df(orig.c[0], orig.c[1], orig.c[2]), new Vector3Df(dir.c[0], dir.c[1], dir.c[2]), false, false, info);
		return info.pos;
	}

	/** The render point on the terrain below (or above) p. */
	public Vector3Df calcTerrainProjectionFromRendercoords(Vector3Df p) {
		return new Vector3Df(p.x(), 0, p.z());
	}

	/** Frames the square of size around the terrain point p. */
	public void frameTerrain(Vector3Df p, float size) {
		frame(Collections.singletonList(new C3DBoundingBox(p.x() - size / 2, p.y(), p.z() - size / 2, p.x() + size / 2, p.y(), p.z() + size / 2)));
	}

	public void frame(Collection<C3DBoundingBox> boxes) {
		frame(new ArrayList<>(boxes));
	}

	/** The overlay objects (viewport gizmos) in the frustum: none in the stand-in. */
	public void getIntersection(float[][] frustum, float[] matrix, IC3DIntersectableObject.IntersectionMode mode, IC3DIntersectionFilter filter, Collection<?> result) {}

	public void getIntersection(C3DIntersectionRaster raster, IC3DIntersectableObject.IntersectionMode mode, IC3DIntersectionFilter filter, Collection<?> result) {}

	/** The overlay objects hit by the ray: none in the stand-in. */
	public void getRayIntersectionMap(float[][] frustum, float[] matrix, IC3DIntersectableObject.IntersectionModeRay mode, Vector3Df orig, Vector3Df dir,
			IC3DIntersectionFilter filter, org.corebounce.collections.SortedFloatMultiMap<IntersectionInfo> map) {}

	/** Shows or hides the selection highlight (unless locked). */
	public void setSelectionVisibilityIfNotLocked(boolean visible) {
		selectionVisible = visible;
	}

	public boolean isSelectionVisible() {
		return selectionVisible;
	}

	/** Draws quadrics (disks); nothing is drawn in the stand-in. */
	public static final class Quadrics {
		public void drawCallDisk(javax.media.opengl.GL4 gl, C3DContext context, IRenderer.IImmutableState state, float[] mv, float[] proj, IRenderer.PolygonMode mode,
				double inner, double outer, int slices, int loops) {}
	}

	private final Quadrics quadrics = new Quadrics();

	public Quadrics getQuadrics() {
		return quadrics;
	}

	public IRenderer.IImmutableState setThickLinesShader(javax.media.opengl.GL4 gl, IRenderer.IImmutableState state, float width, boolean dashed) {
		return state;
	}

	public IRenderer.IImmutableState setPointSizeShader(javax.media.opengl.GL4 gl, IRenderer.IImmutableState state, float size, boolean round) {
		return state;
	}

	public IRenderer.IImmutableState setLineStippleShader(javax.media.opengl.GL4 gl, IRenderer.IImmutableState state, int factor, int pattern, float width, boolean dashed) {
		return state;
	}

	/** Draws text at pos (the stand-in draws nothing: there is no GL context). */
	public void bitmapString(javax.media.opengl.GL4 gl, com.esri.renderer.IRenderer.IImmutableState state, com.esri.renderer.tools.MatricesStack matrices,
			org.corebounce.lib3d2.leaf.C3DText.FontHandle font, String text, C3DColor color, Vector3Df pos, boolean screenAligned) {
	}
}
