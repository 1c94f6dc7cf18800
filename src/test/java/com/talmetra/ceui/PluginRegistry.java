package com.talmetra.ceui;

import java.io.FileInputStream;
import java.io.InputStream;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

/**
 * The extension registry outside OSGi with the contributions of the plug-in's own plugin.xml, as
 * the default registry of the test run (made here, or taken over when a test made one before).
 * Its tokens are null, so every test may add further (non-persistent) contributions.
 */
final class PluginRegistry {
	private static final Object TOKEN = null;
	private static boolean installed;

	private PluginRegistry() {
	}

	static synchronized void install() throws Exception {
		if (installed) {
			return;
		}
		IExtensionRegistry registry = RegistryFactory.getRegistry();
		if (registry == null) {
			IExtensionRegistry created = RegistryFactory.createRegistry(null, TOKEN, null);
			RegistryFactory.setDefaultRegistryProvider(() -> created);
			registry = created;
		}
		if (registry.getExtensionPoint(Activator.ID, "objectTest") == null) {
			try (InputStream in = new FileInputStream("plugin.xml")) {
				registry.addContribution(in, ContributorFactorySimple.createContributor(Activator.ID), false, "plugin.xml", null, TOKEN);
			}
		}
		installed = true;
	}
}
