/*
 * Import parameters for geometry files. The constructor adds two boolean options, both on by
 * default: import as a static model, and align to terrain. It moves them to field positions 1 and
 * 2 and gives each a tooltip. The bounding box is computed from the file's meshes once and then
 * cached.
 */
package com.talmetra.ceui.wizards;

import com.esri.prt.clients.ce.MeshWrapper;
import com.talmetra.cga.CGAUtilities;
import com.talmetra.coords.CoordSys;

import java.io.IOException;

import org.corebounce.caf.Flags;
import org.corebounce.collections.Tuple2;
import org.corebounce.io.XFile;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.eclipse.core.resources.IFile;

public abstract class GeometryImportParams extends OffsetParams {
	
	private static final long serialVersionUID = 2759590087349497537L;

	public static final String AS_STATIC_MODEL = "Import as static model";
	public static final String ALIGN_TO_TERRAIN = "Align to terrain";

	private C3DBoundingBox bb;

	public GeometryImportParams(Flags.Flag mode, Class<?>... segments) {
		super(mode, 3, segments);
		put(AS_STATIC_MODEL, Boolean.TRUE);
		moveField(AS_STATIC_MODEL, 1);
		getFieldInfo(AS_STATIC_MODEL).set(Flags.Flag.TOOLTIP, "Uncheck to import as static shape (where rules can be assigned and applied)");
		put(ALIGN_TO_TERRAIN, Boolean.TRUE);
		moveField(ALIGN_TO_TERRAIN, 2);
		getFieldInfo(ALIGN_TO_TERRAIN).set(Flags.Flag.TOOLTIP, "Uncheck to import the shape as-is instead of aligning it to the terrain.");
	}

	@Override
	protected Tuple2<C3DBoundingBox, CoordSys> compBoundingBoxAndCoordSys() throws IOException {
		// The box is built once per instance, so later changes to the file are not picked up; a
		// missing file yields an empty box.
		if (bb == null) {
			bb = new C3DBoundingBox();
			if ( getFile().exists()) {
				MeshWrapper[] res = CGAUtilities.getGeometry((IFile) XFile.getIResource(getFile()));
				if ( res == null ) {
					// A null geometry result is reported as an I/O failure; the message points the
					// user to the error log.
					throw new IOException("Asset reader failed! See error log.");
				}
				for ( MeshWrapper m : res ) {
					bb.add(m.getBoundingBox());
				}
			}
		}
		// No coordinate system is derived from the geometry, so the second element is always null.
		return new Tuple2<>(bb, null);
	}
}
