// Stand-in for the host's layer import wizards, written from the plug-in's calls (CELayerImportWizard, its page and
// GeometryImportParams): the import wizard of Wavefront .obj files, contributed in plugin.xml.
package com.talmetra.ceshape;

import com.talmetra.cemodel.CELayerFactory;
import com.talmetra.ceui.wizards.CELayerImportWizard;
import com.talmetra.ceui.wizards.CELayerImportWizardPage;
import com.talmetra.ceui.wizards.GeometryImportParams;

import java.io.IOException;

import org.corebounce.caf.Flags;

/** Imports a .obj file of the workspace into the open scene with {@link OBJImporter}, which it registers. */
public class OBJImportWizard extends CELayerImportWizard<OBJImportWizard.Params> {
	static final OBJImporter IMPORTER = new OBJImporter();
	static {
		CELayerFactory.registerImporter(IMPORTER);
	}

	/** The file (a workspace path), static model or shape, alignment and offset. */
	public static class Params extends GeometryImportParams {
		private static final long serialVersionUID = 1L;

		public Params() {
			super(Flags.Flag.WS_FILE);
		}
	}

	public OBJImportWizard() {
		super(IMPORTER, Params.class);
		setWindowTitle("Import Wavefront OBJ");
	}

	/** The file the wizard was started on must be readable (else the wizard shows its error page); one typed is checked on the page. */
	@Override
	protected CELayerImportWizardPage<Params> newImportPage() throws Exception {
		if (getParams().getFile() != null && getParams().getFile().isFile())
			OBJImporter.read(getParams().getFile());
		return new CELayerImportWizardPage<>(extensions, "Wavefront OBJ", null, getParams()) {
			@Override
			protected boolean validate() {
				if (getFile() == null) {
					setErrorMessage("'" + params.get("File") + "' is no file of the workspace.");
					return false;
				}
				if (!super.validate())
					return false;
				try {
					OBJImporter.read(getFile());
					return true;
				} catch (IOException e) {
					setErrorMessage(e.getMessage());
					return false;
				}
			}
		};
	}
}
