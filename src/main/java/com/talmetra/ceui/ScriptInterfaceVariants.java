/*
 * Exposes the current model's scenarios to scripts. Every script method fetches the current model
 * from CEModelProvider on each call, finds scenarios by id with a linear search, and reads or
 * changes them. Each layer stores its scenario membership as a long bit mask: bit 0 set marks a
 * scenario object, and each scenario adds its own mask bits. hasVariant turns a scenario's
 * visibility type for an object into a yes or no, and both the script predicate and the scenario
 * listing rely on it. The name, color and id setters call variantsUpdated after changing a
 * scenario, and layer edits touch only layers whose parent in the model tree is the root group.
 */
package com.talmetra.ceui;

import com.esri.prt.clients.ce.IVariantObject;
import com.talmetra.cemodel.CELayerGroup;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEVariant;
import com.talmetra.cemodel.CEVariants;
import com.talmetra.cemodel.ICEVariantObject;
import com.talmetra.ceui.views.CE3DView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.lib3d2.C3DOnscreen;
import org.corebounce.script.IBooleanFunc1;
import org.corebounce.script.ScriptArgument;
import org.corebounce.script.ScriptMethod;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.ui.IViewReference;

/**
 * Scripting API for scenarios.
 */
public final class ScriptInterfaceVariants {
	
	/**
	 * Scans the model's scenario list in order and returns the first scenario whose id equals the
	 * given one, or null when none matches. Every caller treats null as "scenario does not exist"
	 * and then returns null or false, or does nothing.
	 */
	private static CEVariant findVariantWithID(CEModel model, String id) {
		CEVariants variants = model.getVariants();
		for(CEVariant var : variants.getVariants()) {
			if(var.getId().equals(id))
				return var;
		}		 
		return null;
	}

	@ScriptMethod(name = "withScenario", description = "Predicate that works in ce.getObjectsFrom(ce.scene, ce.isShape, ce.withScenario('scenario id').", 
			returnDescription = "True if the object is visible in the given scenario.")
	public static IBooleanFunc1 createVariantMatcher(
			@ScriptArgument(name = "id", description = "The scenario id to test against. Can be None, in this case only default objects will be returned.") 
			final String selVariantID,
			@ScriptArgument(name = "defaultObjects", description = "If True, default objects visible in this scenario are also returned. Default value is True.", defaultValue = ScriptArgument.Value.TRUE )
			final boolean includeDefault
			
			) {
		// The predicate reads the current model and looks up the scenario id on each invoke, not
		// when it is created, so it follows later model and scenario changes.
		return new IBooleanFunc1() {
			public boolean invoke(Object arg) {
				// Objects that are not IVariantObjects never match, whatever the scenario.
				if(!(arg instanceof IVariantObject)) return false;
				CEModel model = CEModelProvider.getDefault().getCurrentModel();
				IVariantObject vobj = (IVariantObject)arg;
				// A null id makes the predicate test against CEVariants.DEFAULT_VARIANT, still
				// honouring includeDefault.
				if(null == selVariantID) {
					return hasVariant(vobj,CEVariants.DEFAULT_VARIANT, includeDefault);
				} else {
					CEVariant var = findVariantWithID(model, selVariantID);
					if(null != var) {
						return hasVariant(vobj, var, includeDefault);
					} else {
						return false;
					}
				}				
			}
		};
	}

	@ScriptMethod(name = "getScenarioIds", description = "Lists the ids of all scenarios in the current scene.", 
			returnDescription = "Returns an (ordered) list of scenario ids (max 3 characters) in the current scene.")
	public static List<String> getVariantIds() {
		// The ids come back in the order of the model's scenario list, which is the order
		// setScenarioOrder writes.
		List<CEVariant> allVariants = CEModelProvider.getDefault().getCurrentModel().getVariants().getVariants();
		List<String> ids = new ArrayList<String>(allVariants.size());
		for(CEVariant var : allVariants) ids.add(var.getId());		
		return ids;
	}

	@ScriptMethod(name = "getScenarios", description = "Lists all (non-default) scenarios where this object or layer takes part.", 
			returnDescription = "List of scenario ids, empty list if only part of default scenario.")
	public static List<String> getVariants(
			@ScriptArgument(name = "object", description = "Scene object or layer to list the scenarios of.") 
			final Object obj
		) {
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		
		// Any argument that is not an IVariantObject gives an empty list rather than null.
		if(!(obj instanceof IVariantObject)) return new ArrayList<String>();
		List<String> ids = new ArrayList<String>();
		IVariantObject vobj = (IVariantObject)obj;
		for(CEVariant var : model.getVariants().getVariants()) {
			// With includeDefault true, a scenario is listed whenever its visibility type for the
			// object is anything but NOT_VISIBLE.
			if(hasVariant(vobj, var, true)) ids.add(var.getId());
		}
		return ids;
	}
	

	@ScriptMethod(name = "addScenario", description = "Adds a scenario with the given name and id.", 
			returnDescription = "Returns the id (max 4 characters) of the new scenario, or None if the operation failed.")
	public static String addVariant(
			@ScriptArgument(name = "scenarioName", description = "Name of the new scenario.") final String name,
			@ScriptArgument(name = "scenarioId", description = "Id of the new scenario (max 4 characters, will be truncated if longer).") final String id) {
		CEModel model = CEModelProvider.getDefault().getCurrentModel();		
		
		// Keeps at most the first four characters, so "ABCDE" becomes "ABCD"; id must not be null.
		String newid = id.substring(0, Math.min(id.length(), 4));
		// Uniqueness is checked on the truncated id, so "ABCDE" is refused when "ABCD" exists. In
		// that case the model is left unchanged and null is returned.
		if(!getVariantIds().contains(newid)) {			
			model.getVariants().addNewVariant(name, newid);
			return newid;
		}
		return null;
	}
	
	@ScriptMethod(name = "removeScenario", description = "Removes the scenario with the given id and delete all scene objects which were only associated with this scenario.", 
			returnDescription = "True, if the scenario was successfully removed. False, if the scenario did not exist.")
	public static Boolean removeVariant(
			@ScriptArgument(name = "scenarioId", description = "The id of the scenario to remove.") final String id
		) {
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		// An unknown id returns FALSE without touching the model. A known one is removed at once
		// by running the DeleteVariantState operation through dodo.
		CEVariant v = findVariantWithID(model, id);
		if(null != v) {
			VariantOperations.DeleteVariantState del = new VariantOperations.DeleteVariantState(model, v);
			del.dodo();
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}

	@ScriptMethod(name = "setScenarioOrder", description = "Sets the scenario order. Unknown ids will be ignored. Scenarios not listed anymore will be deleted.", 
			returnDescription = "True, if all ids have been reordered. False, if the list was not complete or contained unknown ids.")
	public static Boolean setVariantOrder(@ScriptArgument(name = "newIds", description = "List of scenario ids.") List<String> newIds) {
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		List<CEVariant> allVariants = model.getVariants().getVariants();
		// Maps id to scenario. Each id found in newIds is removed from the map, so whatever is
		// left afterwards are the scenarios the list no longer names.
		Map<String, CEVariant> m = new HashMap<String, CEVariant>(allVariants.size());
		for(CEVariant var : allVariants) {
			m.put(var.getId(), var);		
		}
		boolean success = true;

		List<CEVariant> sorted = new ArrayList<CEVariant>(newIds.size());
		// Example: scenarios A, B, C and newIds [C, X, A] give sorted C, A; X is unknown, so
		// success becomes false, and B stays in the map. A repeated id also clears success,
		// because the second lookup no longer finds it.
		for(String u : newIds) {
			CEVariant v = m.get(u);
			if(v != null) {
				sorted.add(v);
				m.remove(u);
			} else {
				success = false;
			}
		}
		// Scenarios not listed anymore are deleted.
		for(CEVariant var : m.values()) {
			// Each unlisted scenario is deleted through its own DeleteVariantState before the
			// model's list is replaced.
			VariantOperations.DeleteVariantState del = new VariantOperations.DeleteVariantState(model, var);
			del.dodo();			
		}

		// The model's list becomes exactly the scenarios found, in the order given.
		model.getVariants().setVariants(sorted);

		// The map is not emptied by the deletions, so in the example above B is still in it and
		// the result is false. True requires newIds to name every existing scenario exactly once
		// and nothing else.
		if(m.isEmpty() && success) return true;
		return false;
	}
	
	/**
	 * @param includeDefault include default objects
	 */
	private static boolean hasVariant(IVariantObject vobj,CEVariant var, boolean includeDefault) {
		// With includeDefault, any visibility except NOT_VISIBLE counts. Without it, only the
		// VARIANT visibility type counts.
		CEVariant.VisibilityType vt = var.getVisibilityType(vobj);
		if(includeDefault) return vt != CEVariant.VisibilityType.NOT_VISIBLE; 		
		return vt == CEVariant.VisibilityType.VARIANT;
	}
	
	@ScriptMethod(name = "setScenarioColor", description = "Assigns a color to a scenario. It is not possible to set a color to the Default Scenario.")
	public static void setScenarioColor(
			@ScriptArgument(name = "scenarioId", description = "Scenario id.") 
			final String scenarioId,
			@ScriptArgument(name = "color", description = "A String defining the color e.g. '#FF0000'.") 
			final String color
			) {
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		// An unknown id is ignored silently.
		CEVariant variant = findVariantWithID(model, scenarioId);
		if( null != variant ) {
			// The color string is parsed by SWTUtilities.fromRGBString, and variantsUpdated is
			// then called so listeners see the change.
			variant.setColor(SWTUtilities.fromRGBString(color));
			model.getVariants().variantsUpdated();
		}
	}

	@ScriptMethod(name = "getScenarioColor", description = "Returns the color of the given scenario.", 
			returnDescription = "A String defining the hex value of the scenario color i.e. '#FF0000', or None if the scenario does not exist, (the Default Scenario has no color).")
	public static String getScenarioColor(
			@ScriptArgument(name = "scenarioId", description = "Scenario id.") final String scenarioId) {
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		CEVariant variant = findVariantWithID(model, scenarioId);	
		if( null != variant ) {
			// Prefixes "#" to the hex text from SWTUtilities.toHexRGB.
			return "#" + SWTUtilities.toHexRGB(variant.getColor());
		}
		return null;
	}
	
	/** 
	 * Creates a list with as many elements as are instances of Cl in args. If args is an instance of Cl itself, a list with only 1 element is created.
	 * If args is a list and consists of objects not being an instance of Cl, these are excluded.
	 * @param 	<E> The class the list should be build up.
	 * @param 	cl The class one wants to select. 
	 * @param 	args Can be an instance of Cl, or a list of instances of Cl and other different objects.
	 * @return 	A list of size < args.size()) if there are elements not being an instance of Cl, else args.size(). Empty List if args is not an instance of cl
	 * 			or if args is a list without elements being an instance of Cl.
	 */
	private static <E>List<E> buildArgumentListOfClass(Class<E> cl, Object args){
		// A single matching instance is taken before any list handling. A list is filtered one
		// level deep, and anything else, including null, gives an empty list.
		List<E> argumentList = new ArrayList<E>();
		
		if ( cl.isInstance(args) )	// single class object 
			argumentList.add( cl.cast(args) );
		else if ( args instanceof List<?> ) {	// given a list of objects, retrieve only the instances of cl
			for ( Object obj : (List<?>) args )
				if ( cl.isInstance( obj ) )
					argumentList.add( cl.cast(obj) );
		}
		
		return argumentList;		
	}
	
	
	@ScriptMethod(name = "makeLayerDefaultObject", description = "Assigns layers to Default Objects and set Scenarios.", 
			returnDescription = "")
	public static void makeDefaultObject(@ScriptArgument(name = "layers", description = "Layer or array of layers to assign to Default Objects")	Object layerArgList, 
			@ScriptArgument(name = "newScenarios", description = "List of scenario ids to assign. If empty, the layer will only be assigned to the default objects.") Object scenarioArgList) {
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		
		// Layers
		List<ICEVariantObject> layers = buildArgumentListOfClass(ICEVariantObject.class, layerArgList);
		if (layers.size() == 0)	// List is either empty or does not contain instances of ICEVariantObject
			return;	
		
		// Scenarios
		// example: List of 3 empty scenarios, 2 to exclude (new scenarios argument) 
		// -> "set the masks": Take the logical negation of the selected ones.
		List<String> variantIDs = buildArgumentListOfClass(String.class, scenarioArgList);
		List<CEVariant> variants = model.getVariants().getVariants();
		List<CEVariant> complSelectedVariants = new ArrayList<CEVariant>();
		// With no valid ids the complement stays empty, so the mask stays 0.
		if ( variantIDs.size() > 0 ) {
			for( CEVariant v : variants )
				if ( !variantIDs.contains( v.getId() ) )
					complSelectedVariants.add(v);
		}
		
		// Set the new mask
		long mask = 0x00;
		// OR-ing the complement's masks gives, for scenarios A, B, C with masks 0x2, 0x4, 0x8 and
		// ids [A], a mask of 0x4 | 0x8 = 0xC. Bit 0 stays clear, which isDefaultObject reads as a
		// default object.
		for ( CEVariant v : complSelectedVariants )
			mask |= v.getMask();	

		// Set the scenario membership of the layers
		for ( ICEVariantObject layer : layers ) {
			// Don't alter layers from folders
			if ( isScenarioEditable(model, layer) ) {
				// Layers inside folders, where isScenarioEditable is false, are skipped with no
				// report to the caller.
				layer.setVariant( mask );
			}
		}
	}
	
	private static boolean isScenarioEditable(CEModel model, Object obj) {
		// True only when the tree adapter finds a parent and that parent is the root group; a null
		// parent gives false.
		CELayerGroup currentParent = CEModel.getCEModelTreeAdapter(model).findParent(obj);
		if ( currentParent != null && currentParent.isRoot() )	// we've found a root layer 
			return true;
		return false;
	}
	
	@ScriptMethod(name = "makeLayerScenarioObject", description = "Assigns layers to Scenario Object and set Scenarios.", 
			returnDescription = "")
	public static void makeScenarioObject(
			@ScriptArgument(name = "layers", description = "Layer or array of layers to assign the scenarios to.") final Object layerArgList,
			@ScriptArgument(name = "newScenarios", description = "List of scenario ids to assign. If empty, the layer will be assigned to all scenarios.") final Object scenarioArgList) 
	{
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		
		// Layers
		List<ICEVariantObject> layers = buildArgumentListOfClass(ICEVariantObject.class, layerArgList);		
		if (layers.size() == 0)	// List is either empty or does not contain instances of ICEVariantObject
			return;
		
		// Scenarios
		List<String> variantIDs = buildArgumentListOfClass(String.class, scenarioArgList);
		List<CEVariant> variants = model.getVariants().getVariants();
		
		// if the new scenarios list is not zero, get the corresponding variants from the model
		List<CEVariant> selectedVariants = new ArrayList<CEVariant>();
		// Only scenarios whose ids appear in the argument are kept, in model order; unknown ids
		// are dropped silently.
		if ( variantIDs.size() > 0 ) {
			for ( CEVariant v : variants ) 
				if ( variantIDs.contains( v.getId() ) )
					selectedVariants.add( v );
		} else {
			// An empty or invalid id list selects every scenario. This reuses the model's list
			// object, which the loop below only reads.
			selectedVariants = variants;
		}

		// Set the new mask
		long mask = 1L;	// mask representing the variants of the layers; bit 1 marks a scenario object
		// Starting from 1 keeps bit 0 set. With masks 0x2 and 0x4 and ids [A], the result is 0x1 |
		// 0x2 = 0x3; with no ids it is 0x7.
		for ( CEVariant v : selectedVariants )
			mask |= v.getMask();
		
		// Set the scenario membership of the layers
		for ( ICEVariantObject layer : layers ) {
			// Don't alter layers from folders
			if ( isScenarioEditable(model, layer) ) {
				layer.setVariant( mask );	
			}
		}
	}
	
	@ScriptMethod(name = "isDefaultObject", description = "Determines if a scene object or layer is in Default Object Scenario.", 
			returnDescription = "True if object or layer is in Default Object Scenario, else False.")
	public static Boolean isDefaultObject(@ScriptArgument(name = "object", description = "Scene object or layer") Object obj) {
		// Bit 0 clear means a default object. Non-variant arguments give false.
		if ( obj instanceof IVariantObject ) {
			long variant = ((IVariantObject)obj).getVariant();
			if ((variant & 1L) == 0)
				return true;
		}
		return false;
	}
	

	@ScriptMethod(name = "removeLayerFromScenario", description = "Removes one or many layers from one scenario.", 
			returnDescription = "True, if the layer was successfully removed from scenarios. False, if the operation failed (e.g. object was of wrong type).")
	public static Boolean removeFromScenario(@ScriptArgument(name = "layer", description = "Layer or array of layers to exclude the scenarios to.") final Object layerArgList, 
			@ScriptArgument(name = "scenarioId", description = "The id of the scenario.") String scenarioId) {		
		// Layers
		List<ICEVariantObject> layers = buildArgumentListOfClass(ICEVariantObject.class, layerArgList);		
		// An empty or wrong-typed layer argument and an unknown scenario id both return false
		// before any layer changes.
		if (layers.size() == 0)	// List is either empty or does not contain instances of ICEVariantObject
			return false;
		
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		CEVariant variant = findVariantWithID(model, scenarioId);			
		
		if(null == variant)
			return false;

		long mask = variant.getMask();
		
		// Set the scenario membership of the layers
		for ( ICEVariantObject layer : layers ) {
			if ( isScenarioEditable(model, layer) ) {
				long currentVariants = layer.getVariant();
				// Default layers, with bit 0 clear, get the scenario's bits OR-ed in, while
				// scenario layers have them cleared. With mask 0x4, a default layer 0x0 becomes
				// 0x4 and a scenario layer 0x5 becomes 0x1.
				if ((layer.getVariant() & 1L) == 0) { 
					layer.setVariant(currentVariants | mask); // if default variant set add to selected variants of layer
				} else { 
					layer.setVariant(currentVariants & ~mask); // unsets bits
				}
			}
		}
	
		// True is returned even when every layer was skipped as not editable.
		return true;
	}
	
	
	@ScriptMethod(name = "setScenarioId", description = "Assigns a new Id to a scenario. A scenario Id has to be unique in the scene.")
	public static void setScenarioId(
			@ScriptArgument(name = "oldScenarioId", description = "Old scenario id.") 
			final String oldScenarioId,
			@ScriptArgument(name = "newScenarioId", description = "New scenario id.") 
			final String newScenarioId) {
			CEModel model = CEModelProvider.getDefault().getCurrentModel();
			CEVariant variant = findVariantWithID(model, oldScenarioId);			
			
			// The new id must match no existing scenario, so renaming to the current id also
			// counts as taken. No truncation is applied here.
			boolean newScenarioIdIsUnique = findVariantWithID(model, newScenarioId) == null ? true : false;
			
			// An unknown old id or a taken new id leaves everything unchanged, with no result to
			// tell the script.
			if ( variant != null && newScenarioIdIsUnique ) {
				variant.setId(newScenarioId);
				model.getVariants().variantsUpdated();	
			}		
	}
	
	@ScriptMethod(name = "setScenarioName", description = "Assigns a name to a scenario.")
	public static void setScenarioName(
			@ScriptArgument(name = "scenarioId", description = "The id of the scenario.") 
			final String scenarioId,
			@ScriptArgument(name = "scenarioName", description = "Scenario name.") 
			final String scenarioName) {
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		CEVariant variant = findVariantWithID(model, scenarioId);
		if( null != variant ) {
			variant.setName(scenarioName);
			model.getVariants().variantsUpdated();
		}
	}

	@ScriptMethod(name = "getScenarioName", description = "Returns the name of the scenario.", 
			returnDescription = "The name of the scenario.")
	public static String getScenarioName(
			@ScriptArgument(name = "scenarioId", description = "The id of the scenario.") 
			final String scenarioId) {
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		CEVariant variant = findVariantWithID(model, scenarioId);	
		if( null != variant ) {
			return variant.getName();
		}
		return null;
	}
	
	@ScriptMethod(name = "setSceneScenario", description = "Sets the scenario displayed by the scene.")
	public static void setSceneScenario(
			@ScriptArgument(name = "defaultObjectsVisible", description = "True if Default Scenario has to be displayed, else False.") 
			final Boolean defaultObjectsVisible,
			@ScriptArgument(name = "scenarioId", description = "The id of the scenario.") 
			final String scenarioId) {
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		CEVariant variant = findVariantWithID(model, scenarioId);
		// A known scenario becomes active with the requested default-object visibility.
		if( null != variant ) {
			model.getVariants().setActiveVariant(variant);
			model.getVariants().setDefaultObjectsVisible(defaultObjectsVisible);
		} else {
			// An unknown or null id falls back to the default variant with default objects shown,
			// ignoring defaultObjectsVisible.
			model.getVariants().setActiveVariant(CEVariants.DEFAULT_VARIANT);
			model.getVariants().setDefaultObjectsVisible(true);
		}
		// The update is sent in both branches.
		model.getVariants().variantsUpdated();
	}
	
	@ScriptMethod(name = "getSceneScenario", description = "Gets the scenario Id displayed by the scene.", 
			returnDescription = "The id of the scenario displayed by the scene.")
	public static String getSceneScenario() {
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		// Relies on the model always having an active variant.
		return model.getVariants().getActiveVariant().getId();
	}
	
	
	@ScriptMethod(name = "isDefaultObjectsVisible", description = "Returns whether the Default Objects are currently visible.", 
			returnDescription = "True if Default Object visible, else False.")
	public static Boolean isDefaultObjectsVisible() {
		return CEModelProvider.getDefault().getCurrentModel().getVariants().isDefaultObjectsVisible();
	}
	
	
		
	@ScriptMethod(name = "setViewportScenario", description = "Sets the scenario displayed in one 3D View.")
	public static void setViewportScenario(
			@ScriptArgument(name = "view", description = "A 3D view obtained from get3DViews().") 
			final C3DOnscreen scene,
			@ScriptArgument(name = "scenarioId", description = "The id of the scenario.") 
			final String scenarioId
	) {
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		CEVariant variant = findVariantWithID(model, scenarioId);
		if( null != variant ) {
			
			// Checks each open viewport. Parts that are not restored, where getPart(false) is
			// null, are skipped, and the canvas is matched by identity. An unknown scenario id
			// changes no view.
			for (IViewReference ref : WorkbenchUtilities.getViews("com.talmetra.cityengine.views.view.cE3D")) {
				CE3DView view = (CE3DView) ref.getPart(false);
				if (view != null && view.getOnscreen() == scene) {
					view.setSelectedVariant( variant);
				}
			}		
		}
	}
	
	@ScriptMethod(name = "getViewportScenario", description = "Gets the scenario id displayed in the given 3D View.", 
			returnDescription = "The scenario id displayed in the given 3d View.")
	public static String getViewportScenario(
			@ScriptArgument(name = "view", description = "A 3D view obtained from get3DViews().") 
			final C3DOnscreen scene) {
		
		// Returns the scenario of the first view whose canvas is the given one, or null when no
		// open viewport owns it.
		for (IViewReference ref : WorkbenchUtilities.getViews("com.talmetra.cityengine.views.view.cE3D")) {
			CE3DView view = (CE3DView) ref.getPart(false);
			if (view != null && view.getOnscreen() == scene) {
				return view.getSelectedVariant().getId();
			}
		}
		return null;
	}	

}
