// Stand-in for the host's export formats, written from the plug-in's calls: instead of writing model files it
// writes a plain text file naming each exported object, one a line.
package com.talmetra.ceexport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.IAdaptableObject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.wizard.IWizardPage;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.ICEModelProvider;

/**
 * Writes one label per selected object to <name>.txt in the output folder, naming a derivable by
 * its source when it has one. Settings that fail validate make export throw IllegalStateException.
 */
public class PlainFileExportContext extends AbstractExportContext {
	private String folder = System.getProperty("user.home");
	private String name = "export";

	@AdaptableField(name = "Output Folder", prefix = "1")
	public String getFolder() {
		return folder;
	}

	@AdaptableField(name = "Output Folder", prefix = "1")
	public void setFolder(String folder) {
		this.folder = folder;
	}

	@AdaptableField(name = "File Name", prefix = "2")
	public String getName() {
		return name;
	}

	@AdaptableField(name = "File Name", prefix = "2")
	public void setName(String name) {
		this.name = name;
	}

	public File getFile() {
		return new File(folder, name + ".txt");
	}

	@Override
	public boolean validate(IWizardPage page) {
		String error = null;
		if (name == null || name.trim().isEmpty())
			error = "The file name is empty.";
		else if (folder == null || !new File(folder).isDirectory())
			error = "The output folder '" + folder + "' does not exist.";
		if (page instanceof org.eclipse.jface.wizard.WizardPage)
			((org.eclipse.jface.wizard.WizardPage) page).setErrorMessage(error);
		return error == null;
	}

	@Override
	protected void export(ExportSelection selection, ExportResult result, IProgressMonitor monitor) throws Exception {
		if (!validate(null))
			throw new IllegalStateException("Invalid export settings: " + getFile());
		monitor.beginTask("Exporting", selection.size());
		List<String> lines = new ArrayList<>();
		for (Object o : selection) {
			Object named = o instanceof IDerivable && ((IDerivable) o).getDerivableSource() != null ? ((IDerivable) o).getDerivableSource() : o;
			lines.add(named instanceof ICEModelProvider ? ((ICEModelProvider) named).getLabel(named)
					: named instanceof IAdaptableObject ? ((IAdaptableObject) named).getLabel() : String.valueOf(named));
			monitor.worked(1);
		}
		Files.write(getFile().toPath(), lines, StandardCharsets.UTF_8);
		result.addFile(getFile());
		monitor.done();
	}
}
