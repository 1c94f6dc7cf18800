/*
 * A sub-tool that edits the current reference system's coordinate frame on behalf of a parent
 * transform tool. It edits that system's basis directly. The origin it edits is the system's own
 * once the system has a reposition; otherwise it is the origin the parent tool computes for that
 * system. Option changes are reported under the parent tool.
 */
package com.talmetra.ceui.tools;

import com.talmetra.cemodel.CustomReferenceSystem;
import com.talmetra.cemodel.ReferenceSystemProvider;

import org.corebounce.lib3d2.snapper.SnapTargets;
import org.corebounce.lib3d2.ui.tools.ToolCursor;
import org.corebounce.lib3d2.ui3d.ToolCSComponent;
import org.corebounce.math.Matrix4x4f;
import org.corebounce.math.Vector3Df;

public class RepositionTransformTool extends AbstractToolCSTool {
	
	private CEAbstractTransformTool parentTool = null;
	
	public RepositionTransformTool(CEAbstractTransformTool parentTool) {
		// The component is built to snap to all targets, while initSnapTargets below adds none of
		// its own.
		super(new ToolCSComponent(new SnapTargets().snapToAll()));
		this.parentTool = parentTool;
	}
	
	@Override
	protected Matrix4x4f getModifiableBasis() {
		return ReferenceSystemProvider.getCurrentReferenceSystem().getBasis();
	}
	@Override
	protected Vector3Df getModifiableOrigin() {
		if (!ReferenceSystemProvider.getCurrentReferenceSystem().hasReposition()) { 
			return parentTool.getOriginOfCRS(ReferenceSystemProvider.getCurrentReferenceSystem());
		}
		return ReferenceSystemProvider.getCurrentReferenceSystem().getOrigin();
	}

	@Override
	public ToolCursor getDefaultCursor() {
		return ToolCursor.TRANSFORM_REPO;
	}

	@Override
	protected void initSnapTargets() {
		// do not use any snap targets here
	}			
	@Override
	public void fireToolOptionsChanged() {
		td.fireToolOptionsChanged(parentTool);
	}

	@Override
	protected CustomReferenceSystem getExistingOrNewCRS(Matrix4x4f basis, Vector3Df origin) {
		// Always creates a new reference system from the given basis and origin; no existing one
		// is looked up.
		CustomReferenceSystem crs = new CustomReferenceSystem();
		crs.setBasis(basis).setOrigin(origin);
		return crs;
	}
	
}
