/*
 * Asset inspector for material files. It wraps a workspace file in a MatAssetWrapper built on the
 * SWT thread, and reports the material content types collected once and cached.
 */
package com.talmetra.ceui.inspectors;

import com.esri.cgac.AbstractCodecInfo;

import java.io.File;
import java.io.IOException;

import org.corebounce.io.WorkspaceResources;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.GuardedRunnable;
import org.eclipse.core.resources.IFile;

public class MatAssetInspector extends AbstractAssetInspector<MatAssetWrapper> {

	public static String CE3D_ID = MatAssetInspector.class.getName();

	@Override
	public MatAssetWrapper loadFrom(File file) throws IOException {
		IFile[] ifile = WorkspaceResources.toIFile(file);
		// Files outside the workspace yield null.
		if(ifile.length==0)
			return null;
		final MatAssetWrapper wrapper[] = new MatAssetWrapper[1];
		// Exec.SYNC blocks until the wrapper is built on the SWT thread; the one-element array
		// carries the result out of the anonymous class.
		ExecDomain.SWT.schedule(new GuardedRunnable() {
			@Override
			protected void runGuarded() throws Throwable {
				wrapper[0] = new MatAssetWrapper(ifile[0]);
			}
		}, Exec.SYNC);
		return wrapper[0];
	}

	@Override
	public String[] getSupportedContentTypes() {
		return getSupportedContentTypesForPreview();
	}

	@Override
	protected String getCE3D_ID() {
		return CE3D_ID;
	}

	private static String[] CONTENT_TYPES;
	public static String[] getSupportedContentTypesForPreview() {
		// Filled lazily on the first call and reused afterward.
		if(CONTENT_TYPES==null)
			CONTENT_TYPES = collectSupportedContentTypes(AbstractCodecInfo.ContentType.CT_MATERIAL);
		return CONTENT_TYPES;
	}

}
