/*
 * Navigator input provider for the local workspace. The input is the workspace root, and expanded
 * elements are saved to and restored from a memento by filesystem location. Search combines a
 * literal, case-insensitive substring match on an element's label with an optional file-extension
 * filter taken from a fixed list of search types.
 */
package com.talmetra.ceui.views;

import com.talmetra.ceui.I18N;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.corebounce.collections.Tuple2;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.ui.IMemento;

public class LocalNavigatorInputProvider extends AbstractNavigatorInputProvider {
	/**
	 * Each entry pairs a localized label with a pipe-separated extension alternation, or null for
	 * all types. LabelMatcher splices that alternation into a regex. getSearchTypes hands out this
	 * shared static list itself.
	 */
	private static final List<Tuple2<String, Object>> searchTypes = new ArrayList<Tuple2<String, Object>>();

	static {
		searchTypes.add(new Tuple2<String, Object>(I18N.ALL_TYPES.value(), null));
		searchTypes.add(new Tuple2<String, Object>(I18N.SCENES.value(), "cej"));
		searchTypes.add(new Tuple2<String, Object>(I18N.RULES.value(), "rpk|cga|vcga"));
		searchTypes.add(new Tuple2<String, Object>(I18N.SCENE_LAYERS.value(), "spk|slpk"));
		searchTypes.add(new Tuple2<String, Object>(I18N.TILE_LAYERS.value(), "tpk"));
		searchTypes.add(new Tuple2<String, Object>(I18N.IMAGES.value(), "gif|jpg|jpeg|png|tif|tiff|bmp"));
		// Entries may overlap, e.g. shp and dxf also belong to the GIS entry.
		searchTypes.add(
				new Tuple2<String, Object>(I18N._3D_MODELS.value(), "dxf|fbx|glb|gltf|kml|kmz|obj|shp|dae|abc|rib|vob|usd|usda|usdc|usdz"));
		searchTypes.add(new Tuple2<String, Object>(I18N.PYTHON_SCRIPTS.value(), "py"));
		searchTypes.add(new Tuple2<String, Object>(I18N.GIS_CAD_DATA.value(), "gdb|shp|dxf|osm"));
		searchTypes.add(new Tuple2<String, Object>(I18N._360_VR_EXPERIENCES.value(), "3vr"));
	}

	@Override
	public Object getInput(String dataKey) {
		return WorkspaceResources.getWorkspaceRoot();
	}

	@Override
	public Object[] restoreExpandedElements(IMemento memento) {
		IMemento[] mementos = memento.getChildren("expanded");
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		List<IResource> expandedElements = new ArrayList<IResource>();
		for (IMemento element : mementos) {
			IPath path = Path.fromPortableString(element.getID());
			// The memento keeps only the path, not the resource kind, so each location is tried as
			// a file first, then as a container; entries that no longer exist are dropped.
			IResource resource = root.getFileForLocation(path);
			if (resource == null || !resource.exists()) {
				resource = root.getContainerForLocation(path);
			}
			if (resource != null && resource.exists()) {
				expandedElements.add(resource);
			}
		}
		return expandedElements.toArray();
	}

	@Override
	public void storeExpandedElements(IMemento memento, Object[] expandedElements) {
		for (Object obj : expandedElements) {
			if (obj instanceof IAdaptable) {
				IResource resource = ((IAdaptable) obj).getAdapter(IResource.class);
				if (resource != null) {
					// Resources without a filesystem location return null and are not stored, so
					// they are not re-expanded later.
					IPath expandedPath = resource.getLocation();
					if (expandedPath != null) {
						memento.createChild("expanded", TextUtilities.toString(expandedPath));
					}
				}
			}
		}
	}

	@Override
	public SearchFilter.IMatcher createMatcher(String text, Object type) {
		// Empty text with no type yields null, meaning no filtering; text itself must not be null.
		if (text.length() == 0 && type == null) {
			return null;
		}
		// type must be a String or null because of this cast.
		return new LabelMatcher(text, (String) type);
	}

	@Override
	public List<Tuple2<String, Object>> getSearchTypes() {
		return searchTypes;
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public void dispose() {

	}

	static class LabelMatcher implements SearchFilter.IMatcher {
		private Pattern pattern;
		private Pattern extensionPattern;

		public LabelMatcher(String query, String type) {
			if (query == null || query.length() == 0) {
				pattern = null;
			} else {
				// LITERAL makes characters like . or * match themselves, and find makes it a
				// substring test, e.g. "park" matches "Parking.cej".
				pattern = Pattern.compile(query, Pattern.CASE_INSENSITIVE | Pattern.LITERAL | Pattern.UNICODE_CASE);
			}
			if (type == null) {
				extensionPattern = null;
			} else {
				// Example: type "cej" yields \.(cej)$, which matches "Scene.CEJ" but not
				// "cej.txt"; "rpk|cga|vcga" tries each alternative at the end.
				extensionPattern = Pattern.compile("\\.(" + type + ")$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
			}
		}

		@Override
		public boolean matches(StructuredViewer viewer, Object element) {
			String text = ((ILabelProvider) viewer.getLabelProvider()).getText(element);
			boolean match = true;
			if (pattern != null) {
				// Both active patterns must match; with neither set, every element matches.
				match &= pattern.matcher(text).find();
			}
			if (extensionPattern != null) {
				match &= extensionPattern.matcher(text).find();
			}
			return match;
		}
	}
}
