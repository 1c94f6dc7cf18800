/*
 * Opens a file-system file as an inspectable asset by mapping it to its first workspace file and
 * wrapping that in an AssetWrapper built on the SWT execution domain. loadFrom returns null when
 * the file lies outside the workspace. The preview content types are the geometry types, collected
 * once and cached in a static field shared by every instance.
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

public class AssetInspector extends AbstractAssetInspector<AssetWrapper> {
	
	private static String[] CONTENT_TYPES;
	public static String CE3D_ID = AssetInspector.class.getName();
	
	@Override
	public AssetWrapper loadFrom(final File file) throws IOException {
		// find IFile
		final IFile[] files = WorkspaceResources.toIFile(file);
		if (files.length==0) {
			return null;
		}
		// The one-element array lets the anonymous runnable hand its wrapper back; reading it
		// right after schedule relies on Exec.SYNC running the runnable before the call returns.
		final AssetWrapper[] result = new AssetWrapper[1];
		
		ExecDomain.SWT.schedule(new GuardedRunnable() {
			@Override
			protected void runGuarded() throws Throwable {
				// When several workspace files map to the same file, only the first is wrapped.
				result[0] = new AssetWrapper(files[0]);
			}
		}, Exec.SYNC);
		
		return result[0];
	}
	
	public String[] getSupportedContentTypes() {
		return getSupportedContentTypesForPreview();
	}

	@Override
	protected String getCE3D_ID() {
		return CE3D_ID;
	}

	public static String[] getSupportedContentTypesForPreview() {
		// Lazily computed on the first call; later calls return the same cached array.
		if (CONTENT_TYPES == null) {
			CONTENT_TYPES = collectSupportedContentTypes(AbstractCodecInfo.ContentType.CT_GEOMETRY);
		}
		return CONTENT_TYPES;
	}

	
}
