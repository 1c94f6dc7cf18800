/*
 * Gives scripts access to workbench views: opening one of a fixed set of views by name, listing
 * the 3D canvases that are viewports, and selecting objects in the inspector. The View enum maps
 * each script name to a workbench view id and either opens that view or activates its first open
 * instance. openView matches the name exactly against the enum constant names, so any other name
 * opens nothing and yields null. inspect first opens the inspector. It then sends strings that
 * resolve to workspace files or folders to the navigator's selection, and every other object to
 * the current model's selection.
 */
package com.talmetra.ceui;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.inspectors.CGAStyleManager;
import com.talmetra.ceui.views.CE3DView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.corebounce.collections.IdentityHashSet;
import org.corebounce.inspectors.InspectorView;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.lib3d2.C3DOnscreen;
import org.corebounce.lib3d2.C3DUtilities;
import org.corebounce.rcp.Log;
import org.corebounce.script.ScriptArgument;
import org.corebounce.script.ScriptConstants;
import org.corebounce.script.ScriptMethod;
import org.corebounce.ui.LeadStructuredSelection;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.actions.ShowViewAction;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPart;

public class ScriptInterfaceViewport {

	/**
	 * Only these names, matching the View constants exactly, open anything.
	 */
	public static final String VIEWS = "['VIEWPORT','INSPECTOR','NAVIGATOR']";
	
	@ScriptMethod(name = "openView", description = "Opens workspace view", 
			returnDescription = "The newly opened window.")
	public static void openWorkspaceView(
			@ScriptArgument(name = "view", description = "One of " + VIEWS + ".") final String name
	) {
		// The part returned by openView is discarded, so the script receives no value.
		openView(name);
	}
	
	@SuppressWarnings("unchecked")
	@ScriptMethod(name = "get3DViews", description = "Gets the currently open 3D views.", 
			returnDescription = "All open 3D views.")
	public static List<C3DOnscreen> get3DViews() {
		List<C3DOnscreen> views = new ArrayList<C3DOnscreen>();
		// The double cast types the raw shared-canvas list. Only canvases whose id equals
		// CE3DView.CE3D_ID are kept, so other 3D canvases are left out.
		for (C3DOnscreen onscreen : (List<C3DOnscreen>) (List<?>) C3DUtilities.getSharedCanvases()) {
			if (CE3DView.CE3D_ID.equals(onscreen.getID())) {
				views.add(onscreen);
			}
		}
		return views;
	}
	

	
	@Deprecated
	@ScriptMethod(name = "isInspector", description = "Predicate that tests if the given 3D view is an inspector view.", 
			returnDescription = "True if the given 3D view is an inspector view or false otherwise.",
			deprecated="There is no alternative. CE.get3DViews only returns viewports.")
	public static boolean isInspectorView(
			@ScriptArgument(name = "view", description = "A 3D view obtained from get3DViews().") 
			final C3DOnscreen scene
			) {
		// Logs a deprecation notice on each call, then compares the canvas id with the inspector's
		// id.
		Log.log(2, Activator.ID, I18N.DEPRECATED_FUNCTION.value("isInspector"), false); 
		return CGAStyleManager.CE3D_ID.equals(scene.getID());
	}
	
	@Deprecated
	@ScriptMethod(name = "isViewport", description = "Predicate that tests if the given 3D view is a CityEngine viewport.", 
			returnDescription = "True if the given 3D view is an CityEngine viewport or false otherwise.",
			deprecated="There is no alternative. CE.get3DViews only returns viewports.")
	public static boolean isCE3DViewView(
			@ScriptArgument(name = "view", description = "A 3D view obtained from get3DViews().") 
			final C3DOnscreen scene
			) {
		Log.log(2, Activator.ID, I18N.DEPRECATED_FUNCTION.value("isViewport") + " " + I18N.USE_INSTEAD.value("ce.get3DViews()"), false); 
		return CE3DView.CE3D_ID.equals(scene.getID());
	}
	
	
	
	
	
	@ScriptMethod(name = "inspect", description = "Opens the inspector and selects the given objects.")
	public static void inspect(
			@ScriptArgument(name = "objects", description = "The objects to inspect.") 
			Object object
	) {
		openView(ScriptInterfaceViewport.View.INSPECTOR.name());

		// Identity-based sets keep the same object once even if passed twice, while distinct but
		// equal objects stay separate.
		Set<IResource> rlist = new IdentityHashSet<IResource>();
		Set<Object> olist = new IdentityHashSet<Object>();
		// An Iterable is expanded one level; anything else, including a nested Iterable, is added
		// as a single object.
		if ( object instanceof Iterable ) {
			for (Object o : (Iterable) object ) {
				addObject(o, rlist, olist);
			}
		} else {
			addObject(object, rlist, olist);				
		}
		
		if (!rlist.isEmpty()) {
			// The navigator is opened only when at least one string resolved to a resource.
			IWorkbenchPart part = openView(ScriptInterfaceViewport.View.NAVIGATOR.name());
			if (part != null) {
				ISelectionProvider provider = part.getSite().getSelectionProvider();
				if (provider != null) {
					provider.setSelection( new LeadStructuredSelection(rlist) );
				}		
			}
		}
		
		if (!olist.isEmpty()) {
			CEModel model = CEModelProvider.getDefault().getCurrentModel();
			// With no current model, the object selection is skipped.
			if ( model != null )
				model.getSelectionProvider().setSelection( new LeadStructuredSelection(olist) );
		}
	}
	


	private static void addObject(Object o, Set<IResource> rlist, Set<Object> olist) {
		if (o instanceof String) {
			// One string can add both a file and a folder, or neither. Strings that resolve to
			// nothing are dropped and never reach the model selection.
			IFile file = WorkspaceResources.toIFile(o.toString(),true);
			if (file != null) {
				rlist.add(file);
			}
			IFolder folder = WorkspaceResources.toIFolder(o.toString(),true);
			if (folder != null) {
				rlist.add(folder);
			}
		} else {
			olist.add(o);
		}
	}

	private static IWorkbenchPart openView(String name) {
		// Case-sensitive match, so "inspector" opens nothing and returns null.
		for ( View view : View.values() ) {
			if ( view.name().equals( name ) ) {
				return view.open();
			}
		}
		return null;
	}
	
	@ScriptConstants(name = "Views", description = "Predefined view names.")
	public static enum View {
		INSPECTOR(InspectorView.ID),
		NAVIGATOR("com.talmetra.ceui.navigator"),
		VIEWPORT("com.talmetra.cityengine.views.view.cE3D");
		
		private String id;
		
		private View(String id) {
			this.id = id;
		}
		
		
		public IWorkbenchPart open() {
			// With no open instance, ShowViewAction opens the view and the last opened view is
			// returned. Otherwise the first instance is restored through getPart(true) and
			// activated.
			if (WorkbenchUtilities.getViews(id).length == 0) {
				ShowViewAction action = ShowViewAction.getAction(id);
				action.run();
				return action.getLastOpenedView();
			} else {
				IWorkbenchPart part = WorkbenchUtilities.getViews(id)[0].getPart(true);
				part.getSite().getPage().activate(part);
				return part;
			}
		}
		
		public void setZoom(boolean flag){
			// Assumes at least one instance of the view is open. Zoom is toggled only when the
			// page's zoom state differs from flag, using the view reference with secondary id "0".
			final IViewReference ref = WorkbenchUtilities.getViews(id)[0];
			if (ref.getPage().isPageZoomed() == flag) {
				return;
			}
				
			IViewReference viewRef = ref.getPage().findViewReference(id, "0");
			ref.getPage().toggleZoom(viewRef);
		}
	};
	
	
}
