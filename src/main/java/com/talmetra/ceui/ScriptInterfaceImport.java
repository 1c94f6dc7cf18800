/*
 * Imports a filesystem file by going through the import wizard contributions in the Eclipse
 * extension registry and running the first scriptable wizard that accepts the path. The method
 * returns whatever result that wizard produced. The path is checked before the registry is
 * searched. Any failure while instantiating or running a wizard is rethrown as ExecutionException,
 * and a search that finds no wizard also throws.
 */
package com.talmetra.ceui;

import com.talmetra.cemodel.CEVariants;
import com.talmetra.ceui.wizards.CEImportParams;
import com.talmetra.ceui.wizards.CELayerImportWizard;

import java.io.File;
import java.util.Collection;

import org.corebounce.script.IScriptableImportWizard;
import org.corebounce.script.ScriptArgument;
import org.corebounce.script.ScriptMethod;
import org.corebounce.ui.WizardUtilities;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

/**
 * Interface to call import wizards via scripts.
 */
public class ScriptInterfaceImport {

	@ScriptMethod(name = "importFile", description = "Imports objects into the current scene or creates a new scene from the import data.", returnDescription = "A list of newly created layers.")
	public static Collection<?> importScene(
			@ScriptArgument(name = "filesystemPath", description = "Path to the source file (must be a filesystem path).") String filesystemPath,
			@ScriptArgument(name = "importSettings", description = "The import settings to apply or null for default settings.", defaultValue = ScriptArgument.Value.NULL) CEImportParams importSettings,
			@ScriptArgument(name = "interactive", description = "Run the import interactively (open dialog and let user finish).", defaultValue = ScriptArgument.Value.FALSE) boolean interactive)
			throws ExecutionException {
		// A null or non-existent path is rejected before the registry is touched.
		if (filesystemPath == null)
			throw new ExecutionException("No path specified.");
		File file = new File(filesystemPath);
		if (!file.exists()) {
			throw new ExecutionException("File '" + filesystemPath + "' does not exist.");
		}

		IExtensionRegistry registry = RegistryFactory.getRegistry();
		// If there is no registry, the method falls straight through to the "no importer" error.
		if (null != registry) {
			for (IConfigurationElement element : registry.getConfigurationElementsFor("org.eclipse.ui", "importWizards")) {
				try {
					IScriptableImportWizard wizard = ScriptInterface.tryInstantiateImportWizardClass(element);
					// Layer import wizards get the default variant before canHandle is called, so
					// a wizard that then declines the file is still set this way.
					if (wizard instanceof CELayerImportWizard) {
						((CELayerImportWizard) wizard).setTargetVariant(CEVariants.DEFAULT_VARIANT);
					}

					// Instantiation may return null, which is skipped. The first wizard that
					// accepts the path, in registry order, wins.
					if ((wizard != null) && (wizard.canHandle(filesystemPath))) {
						// The wizard receives the file and the settings. Null settings mean the
						// defaults, as the argument description says.
						WizardUtilities.runScriptable(wizard, interactive, new Object[] { file, importSettings });
						return wizard.getResult();
					}
				} catch (Throwable e) {
					// Because Throwable is caught here, the first wizard that fails to load or run
					// aborts the whole search instead of letting the next wizard be tried.
					throw new ExecutionException("Unable to import file '" + filesystemPath + "':\n" + e.getMessage(), e);
				}
			}
		}
		throw new ExecutionException("Failed to find importer for '" + filesystemPath + "'");
	}
}
