/*
 * Base for editing tools that snap to scene targets, and holder of the snapping settings shared by
 * all of them. One static set of enabled snapping types starts with every type enabled. That set
 * is toggled through a toolbar-style tool option row and read through the static getters.
 * Subclasses fill snapTargets in initSnapTargets. They can also set a laser line at a position's
 * height and add objects to isolation across render hosts.
 */
package com.talmetra.ceui.tools;

import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.I18N;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.IC3DRenderHost;
import org.corebounce.lib3d2.snapper.SnapTargets;
import org.corebounce.lib3d2.ui.tools.AbstractTool;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.ToolOptionRow;
import org.eclipse.ui.commands.ICommandService;

public abstract class AbstractEditTool extends AbstractTool<CEModel> {

	protected SnapTargets snapTargets;

	public static final String SNAPPING_TYPES_TOOL_OPTION_ID = "snappingTypes";

	private static final String TOOL_OPTIONS_TOOLBAR_ID = "toolbar:com.talmetra.ceui.drawingTools.snappingOptions";

	/**
	 * Static and mutable, so a change made through the option row applies to every tool;
	 * getEnabledSnappingTypes returns this set itself, not a copy.
	 */
	private static final EnumSet<SnapTargets.SnappingType> enabledSnappingTypes = EnumSet.allOf(SnapTargets.SnappingType.class);

	private static IToolOptionRow snappingToolOption = new ToolOptionRow(I18N.SNAPPING_OPTION.value(), ShortcutUtilities.getSnappingShortcut(), SNAPPING_TYPES_TOOL_OPTION_ID, null){
		@Override
		public IToolOptionRow.Type getType() {
			return IToolOptionRow.Type.TOOLBAR;
		}

		@Override
		public String getToolbarId() {
			return TOOL_OPTIONS_TOOLBAR_ID;
		}

		// Each call flips one type: passing an enabled type disables it, and passing the same type
		// again re-enables it.
		protected void setValueImpl(Object valueObject) {
			assert valueObject instanceof SnapTargets.SnappingType;
			SnapTargets.SnappingType snappingType = (SnapTargets.SnappingType) valueObject;
			if (enabledSnappingTypes.contains(snappingType)) {
				enabledSnappingTypes.remove(snappingType);
			} else {
				enabledSnappingTypes.add(snappingType);
			}
		}
	};

	protected abstract void initSnapTargets();

	protected CESnapper getSnapper(){
		return (CESnapper)td.getSnapper();
	}
	protected final void updateLaserLine(Vector3Df pos) {
		if (getLaserLineUnit() != null) {
			if (pos != null) {
				getLaserLineUnit().setLaserLine1(c3dctx, Vector3Df.Y, pos.y());
			} else {
				getLaserLineUnit().setLaserLine1(c3dctx, null, 0f);
			}
		}
	}

	/**
	 * Returns at once if any link from the model to the attached render hosts, or objCtx, is null.
	 * For each host whose context has isolation enabled, it adds a new set holding obj's elements
	 * when at least one object of objCtx is already isolated there. Example: with two hosts where
	 * only the first isolates an element of objCtx, obj is added only to the first.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void addToIsolationAllContexts(CEModel model, Set<IC3DObject> obj, Set<IC3DObject> objCtx){
		if(model == null || model.getUI() == null || model.getUI().getScene() == null 
				|| model.getUI().getScene().getAttachedRenderHosts() == null || objCtx == null){
			return;
		}

		for (IC3DRenderHost rh : (Set<IC3DRenderHost>) (Set) model.getUI().getScene().getAttachedRenderHosts()) {
			C3DContext ctx = rh.getC3DContext();
			if(ctx.isolationEnabled){
				boolean add = false;
				for (IC3DObject o : objCtx) {
					if(ctx.isInIsolation(o)){
						add = true;
						break;
					}
				}
				if(add){
					ctx.addToIsolation(new HashSet<IC3DObject>(obj));
				}
			}
		}
	}

	public static EnumSet<SnapTargets.SnappingType> getEnabledSnappingTypes() {
		return enabledSnappingTypes;
	}

	public static boolean isSnappingTypeEnabled(SnapTargets.SnappingType type) {
		return enabledSnappingTypes.contains(type);
	}

	public static IToolOptionRow getSnappingToolOption() {
		return snappingToolOption;
	}

	protected static void refreshCommand(String commandId){
		ICommandService svc = (ICommandService) WorkbenchUtilities.getService(null, ICommandService.class);
		if(svc != null){
			svc.refreshElements(commandId, null);
		}
	}

}
