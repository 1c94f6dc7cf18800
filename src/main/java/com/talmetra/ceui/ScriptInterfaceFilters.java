/*
 * Script predicates and one matcher factory used for filtering. They test whether a workspace path
 * is an existing file or folder, classify layers by their runtime type, work out whether an object
 * is visible, and build name-pattern matchers. Every predicate is flagged isThreadSave, but the
 * withName matcher factory is not.
 */
package com.talmetra.ceui;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CEAttributeLayer;
import com.talmetra.cemodel.CEGraphLayer;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CELayerGroup;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.cemodel.environment.CEEnvironmentLayer;
import com.talmetra.cga.UIDerivationContext;

import org.corebounce.caf.DefaultAttributesAdapter;
import org.corebounce.caf.MatchExpression;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.script.ScriptArgument;
import org.corebounce.script.ScriptMethod;

public class ScriptInterfaceFilters {

	@ScriptMethod(name = "isFile", description = "Predicate that tests if the given workspace path is an existing file.", returnDescription = "True if the given workspace path is an existing file or false otherwise.", isThreadSave = true)
	public static boolean isFile(@ScriptArgument(name = "workspacePath", description = "Workspace path of the file to test") String workspacePath) {
		// The answer depends only on whether a file handle comes back.
		if (WorkspaceResources.toIFile(workspacePath, true) != null)
			return true;
		else
			return false;
	}

	@ScriptMethod(name = "isFolder", description = "Predicate that tests if the given workspace path is an existing folder.", returnDescription = "True if the given workspace path is an existing folder or false otherwise.", isThreadSave = true)
	public static boolean isFolder(@ScriptArgument(name = "workspacePath", description = "Workspace path of the folder to test.") String workspacePath) {
		// Same test as isFile, using the folder lookup.
		if (WorkspaceResources.toIFolder(workspacePath, true) != null)
			return true;
		else
			return false;
	}

	@ScriptMethod(name = "isLayer", description = "Predicate that tests if the given object is a layer.", returnDescription = "True if the object is a layer or false otherwise.", isThreadSave = true)
	public static boolean isLayer(@ScriptArgument(name = "object", description = "The object to be tested.") Object object) {
		return object instanceof CELayer;
	}

	@ScriptMethod(name = "isVisible", description = "Predicate that tests if the given object is visible.", returnDescription = "True if the object is visible or false otherwise.", isThreadSave = true)
	public static boolean isVisible(@ScriptArgument(name = "object", description = "The object to be tested.") Object object) {
		// A layer group uses its own visibility flag. It is checked before the CELayer branch.
		if (object instanceof CELayerGroup)
			return ((CELayerGroup) object).isVisible();
		// A plain layer uses hasToBeDisplayed. The other branches recurse into the container,
		// owning layer or derivable until a layer or group is reached. For example, a derivable
		// inside a hidden layer returns false.
		if (object instanceof CELayer)
			return ((CELayer) object).hasToBeDisplayed();
		else if (object instanceof IDerivable)
			return isVisible(((IDerivable) object).getContainer());
		else if (object instanceof CELayer.ISublayerWorkbenchAdapter)
			return isVisible(((CELayer.ISublayerWorkbenchAdapter) object).getLayer());
		else if (object instanceof UIDerivationContext)
			return isVisible(((UIDerivationContext) object).getDerivable());
		else if (object instanceof ICELayerObject)
			return isVisible(((ICELayerObject) object).getContainer());

		// Objects of no listed type, including null, because instanceof fails on null, count as
		// visible.
		return true;
	}

	@ScriptMethod(name = "isEnvironmentLayer", description = "Predicate that tests if the given object is an environment layer.", returnDescription = "True if the object is an environment layer or false otherwise.", isThreadSave = true)
	public static boolean isEnvironmentLayer(@ScriptArgument(name = "object", description = "The object to be tested.") Object object) {
		return object instanceof CEEnvironmentLayer;
	}

	@ScriptMethod(name = "isMapLayer", description = "Predicate that tests if the given object is a map layer.", returnDescription = "True if the object is an map layer or false otherwise.", isThreadSave = true)
	public static boolean isMapLayer(@ScriptArgument(name = "object", description = "The object to be tested.") Object object) {
		// Map layers are identified here as CEAttributeLayer instances.
		return object instanceof CEAttributeLayer;
	}

	@ScriptMethod(name = "isGraphLayer", description = "Predicate that tests if the given object is a graph layer.", returnDescription = "True if the object is a graph layer or false otherwise.", isThreadSave = true)
	public static boolean isGraphLayer(@ScriptArgument(name = "object", description = "The object to be tested.") Object object) {
		return object instanceof CEGraphLayer;
	}

	@ScriptMethod(name = "withName", description = "Matches for a given file name pattern.", returnDescription = "A matcher for the given pattern.")
	public static MatchExpression matchExpression(@ScriptArgument(name = "pattern", description = "The pattern.") String pattern) {
		// Each call builds a new matcher with a fresh default attributes adapter.
		return new MatchExpression(new DefaultAttributesAdapter(), pattern);
	}

	@ScriptMethod(name = "isLayerGroup", description = "Predicate that tests if the given object is a layer group.", returnDescription = "True if the object is a layer group or false otherwise.", isThreadSave = true)
	public static boolean isLayerGroup(@ScriptArgument(name = "object", description = "The object to be tested.") Object object) {
		return object instanceof CELayerGroup;
	}

}
