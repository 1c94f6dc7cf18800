package com.talmetra.ceui;

import java.io.FileInputStream;
import java.io.InputStream;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

/**
 * The extension registry outside OSGi, holding the contributions of the plug-in's own plugin.xml
 * (installed once per test run as the default registry, for every test that needs it).
 */
final class PluginRegistry {
	private static final Object TOKEN = new Object();
	private static IExtensionRegistry registry;

	private PluginRegistry() {
	}

	static synchronized void install() throws Exception {
		if (registry != null || RegistryFactory.getRegistry() != null) {
			return;
		}
		registry = RegistryFactory.createRegistry(null, TOKEN, null);
		try (InputStream in = new FileInputStream("plugin.xml")) {
			registry.addContribution(in, ContributorFactorySimple.createContributor(Activator.ID), false, "plugin.xml", null, TOKEN);
		}
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
	}
}
