/*
 * An edit tool whose handle works on the current reference system: its basis and origin come from
 * ReferenceSystemProvider, and a repositioning offset is stored as that origin plus the offset.
 * The handle snaps to all targets, snapping can be disabled, and the tool takes over the handle's
 * snap targets. Its options offer snapping, a separator and a row for retrieving CRS sets. On
 * deactivation, pending partial operations are merged before the base class deactivates.
 */
package com.talmetra.ceui.tools;

import com.talmetra.cemodel.ReferenceSystemProvider;
import com.talmetra.ceui.I18N;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.snapper.SnapTargets;
import org.corebounce.lib3d2.ui3d.ToolCSComponent;
import org.corebounce.math.Matrix4x4f;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.ITargetToolDispatcher;
import org.corebounce.ui.hid.IToolOptionRow;

@SuppressWarnings("restriction")
public class ToolCSCombinedTool extends AbstractToolCSTool
{

	public ToolCSCombinedTool()
	{
		// The handle component snaps to all targets and allows disabling. initSnapTargets runs
		// after the super constructor, so handleUI is available to it.
		super(new ToolCSComponent(new SnapTargets().snapToAll().allowDisable()));
		initSnapTargets();
	}

	@Override
	public void activate()
	{
		super.activate();
	}

	@Override
	public void deactivate()
	{
		// Only when a merger exists are its partial operations merged and the merger reset, and
		// this happens before base deactivation.
		if(operationMerger!=null)
		{
			operationMerger.mergePartialOperations();
			resetOperationMerger();
		}
		super.deactivate();
	}
	
	@Override
	protected Matrix4x4f getModifiableBasis() {
		ReferenceSystemProvider crsProvider = ReferenceSystemProvider.getCurrentReferenceSystem();
		return crsProvider.getBasis();
	}


	@Override
	protected Vector3Df getModifiableOrigin() {
		ReferenceSystemProvider crsProvider = ReferenceSystemProvider.getCurrentReferenceSystem();
		return crsProvider.getOrigin();
	}


	@Override
	protected Vector3Df getRepositionToStore(Vector3Df v)
	{
		ReferenceSystemProvider crsProvider = ReferenceSystemProvider.getCurrentReferenceSystem();
		return crsProvider.getOrigin().add(v);
	}


	/**
	 * Identifier of the option row that retrieves CRS sets.
	 */
	public static final String CCS_SETS_TOOL_OPTION_ID = "ccsSets";
	@Override
	public List<IToolOptionRow> getToolOptions()
	{

		List<IToolOptionRow> toolOptions = new ArrayList<IToolOptionRow>();
		toolOptions.add(getSnappingToolOption());
		toolOptions.add(getSeparatorToolOption());

		toolOptions.add(new CRSSetToolOptionsRow(
				I18N.RETRIEVE_CRS.value(),
				CCS_SETS_TOOL_OPTION_ID,
				this
				));

		return toolOptions;
	}

	@Override
	protected void initSnapTargets()
	{
		// boilerplate code
		this.snapTargets = handleUI.snapTargets;
		// Enabled snapping types come from the static setting in AbstractEditTool, so this tool
		// uses the same ones.
		this.snapTargets.setEnabledSnappingTypes(AbstractEditTool.getEnabledSnappingTypes());
	}

	@Override
	protected void updateToolOptionsOnMouseMove()
	{
		// Sends the snapping row again on each mouse move so that its display follows the current
		// snapping state. This needs a dispatcher already attached.
		td.fireToolOptionChanged(this,getSnappingToolOption());
	}

	@Override
	public void attachToolDispatcher(ITargetToolDispatcher td)
	{
		super.attachToolDispatcher(td);
		// Refreshes the snapping-type toggle command once a dispatcher is attached.
		refreshCommand("com.talmetra.ceui.commands.toggleSnappingType");
	}
	
}
