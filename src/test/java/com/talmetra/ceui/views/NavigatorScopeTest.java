/*
 * Makes sure a default extension registry exists without OSGi, adds the plug-in's plugin.xml and a
 * test contribution that declares a scope "plain", and then builds scopes by id. The "local" scope
 * from plugin.xml has an input provider, filters, persists its state and activates. The "plain"
 * scope has none of these and never yields a matcher, and an unknown id yields null. The registry
 * is set up once for the class, before any scope is created.
 */
package com.talmetra.ceui.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Scopes come from the plug-in's navigatorScope contributions (plugin.xml, read by an extension registry without OSGi). */
class NavigatorScopeTest {
	/**
	 * The same token goes to both createRegistry and addContribution.
	 */
	private static final Object TOKEN = null; // as PluginRegistry's, so either test may make the shared registry

	@BeforeAll
	static void registry() throws Exception {
		// Reuses a registry that is already in place, so the default provider is set at most once
		// per run.
		IExtensionRegistry registry = RegistryFactory.getRegistry();
		if (registry == null) {
			IExtensionRegistry created = RegistryFactory.createRegistry(null, TOKEN, null);
			RegistryFactory.setDefaultRegistryProvider(() -> created);
			registry = created;
		}
		// plugin.xml is read relative to the working directory, and only when its navigatorScope
		// point is not yet declared, so it is not added twice.
		if (registry.getExtensionPoint("com.talmetra.ceui.navigatorScope") == null)
			contribute(registry, "com.talmetra.ceui", new FileInputStream("plugin.xml"));
		// The test contribution is added on every run of this class and declares a scope whose
		// input provider is the local one but whose other settings are left unset.
		contribute(registry, "test", new ByteArrayInputStream(("<plugin><extension point=\"com.talmetra.ceui.navigatorScope\">"
				+ "<scope id=\"plain\" inputProvider=\"com.talmetra.ceui.views.LocalNavigatorInputProvider\"/></extension></plugin>").getBytes()));
	}

	private static void contribute(IExtensionRegistry registry, String id, InputStream in) {
		// addContribution returns false when nothing was added; the assertion makes that fail at
		// once, and the contributor id also serves as its name.
		assertTrue(registry.addContribution(in, new RegistryContributor(id, id, null, null), false, id, null, TOKEN));
	}

	@Test
	void switchingScopeAppliesEachScopesSearch() {
		NavigatorScope local = NavigatorScope.createScope("local");
		NavigatorScope plain = NavigatorScope.createScope("plain");
		assertInstanceOf(LocalNavigatorInputProvider.class, local.getInputProvider());
		// The local scope's settings, which come from plugin.xml, are all on.
		assertTrue(local.isUseFilter() && local.isPersistState() && local.activate() && local.isValid());
		assertNull(NavigatorScope.createScope("no-such-scope"));

		Shell shell = new Shell(Display.getDefault());
		try {
			NavigatorSearchField field = new NavigatorSearchField(shell);
			SearchFilter filter = new SearchFilter();
			// Restoring into a fresh field selects the first type entry, whose type is null, so
			// all types are searched.
			local.restoreCachedState(field, filter);
			assertEquals(0, field.getTypeSelection());
			assertNull(field.getType());
			field.setText("street");
			// The local scope builds its matcher from the field's text.
			assertNotNull(local.createMatcher(field));
			// a scope without filter never filters, whatever the field holds
			plain.restoreCachedState(field, filter);
			field.setText("street");
			assertNull(plain.createMatcher(field));
			// After the plain scope restores its state, the filter has no matcher and accepts any
			// element.
			assertTrue(filter.select(null, null, "anything"));
			assertFalse(plain.isUseFilter() || plain.isPersistState());
		} finally {
			shell.dispose();
		}
	}
}
