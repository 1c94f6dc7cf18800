package com.talmetra.ceui.wizards;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * A real Eclipse workspace in the test JVM: Equinox runs the resources bundles straight from the class path (boot
 * delegation), and this helper (a FrameworkUtilHelper service) tells which bundle a class of those jars belongs to.
 */
public final class TestWorkspace implements FrameworkUtilHelper {
	private static volatile BundleContext context;
	private static final Class<?>[] BUNDLES = { org.eclipse.core.runtime.IProgressMonitor.class, org.eclipse.core.runtime.IExtensionRegistry.class,
			org.eclipse.core.runtime.preferences.IEclipsePreferences.class, org.eclipse.core.runtime.jobs.Job.class,
			org.eclipse.core.runtime.content.IContentTypeManager.class, org.eclipse.equinox.app.IApplication.class, org.eclipse.core.runtime.Platform.class,
			org.eclipse.core.filesystem.EFS.class, org.eclipse.core.expressions.Expression.class, ResourcesPlugin.class,
			org.osgi.service.prefs.Preferences.class, org.osgi.util.function.Function.class, org.osgi.util.promise.Promise.class,
			org.osgi.service.event.Event.class };
	private static final String[] STARTED = { "org.eclipse.equinox.common", "org.eclipse.equinox.preferences", "org.eclipse.core.jobs",
			"org.eclipse.core.contenttype", "org.eclipse.core.runtime" };

	static synchronized IWorkspace get() throws Exception {
		if (context == null) {
			// the extension registry of the plug-in's plugin.xml serves the resources bundle too, with the declarations it
			// needs from it: the preference scopes (its project scope) and the file systems
			IExtensionRegistry registry = registry();
			Field token = registry.getClass().getDeclaredField("masterToken");
			token.setAccessible(true);
			contribute(registry, token.get(registry), org.eclipse.core.runtime.preferences.IEclipsePreferences.class, "org.eclipse.core.runtime");
			contribute(registry, token.get(registry), org.eclipse.core.filesystem.EFS.class, "org.eclipse.core.filesystem");
			contribute(registry, token.get(registry), ResourcesPlugin.class, "org.eclipse.core.resources");
			StringBuilder bundles = new StringBuilder();
			for (Class<?> c : BUNDLES) {
				bundles.append(bundles.length() == 0 ? "" : ",").append("reference:file:").append(jar(c));
			}
			String area = Files.createTempDirectory("ws").toString();
			Map<String, String> props = new HashMap<>();
			props.put("osgi.bundles", bundles.toString());
			props.put("org.osgi.framework.bootdelegation", "*");
			props.put("osgi.parentClassloader", "fwk");
			props.put("osgi.configuration.area", area + "/configuration");
			props.put("osgi.instance.area", area + "/workspace");
			props.put("osgi.install.area", area + "/install");
			props.put("osgi.noShutdown", "true");
			props.put("eclipse.ignoreApp", "true");
			EclipseStarter.setInitialProperties(props);
			BundleContext ctx = EclipseStarter.startup(new String[0], null);
			context = ctx;
			ctx.registerService(IExtensionRegistry.class, registry, null);
			for (String name : STARTED) {
				bundle(name).start();
			}
			// the content type manager is a declarative service: no service runtime here, so it is registered by hand
			ctx.registerService(org.eclipse.core.runtime.content.IContentTypeManager.class,
					org.eclipse.core.internal.content.ContentTypeManager.getInstance(), null);
			bundle("org.eclipse.core.resources").start();
		}
		return ResourcesPlugin.getWorkspace();
	}

	/** The extension registry holding the plug-in's plugin.xml (the tests' shared one, made when there is none yet). */
	static IExtensionRegistry registry() throws Exception {
		if (RegistryFactory.getRegistry() == null) {
			Method install = Class.forName("com.talmetra.ceui.PluginRegistry").getDeclaredMethod("install");
			install.setAccessible(true);
			install.invoke(null);
		}
		return RegistryFactory.getRegistry();
	}

	/** Adds the plug-in's plugin.xml (in the jar of the class) to the registry. */
	private static void contribute(IExtensionRegistry registry, Object token, Class<?> bundle, String name) throws Exception {
		try (InputStream in = new URL("jar:file:" + jar(bundle) + "!/plugin.xml").openStream()) {
			registry.addContribution(in, ContributorFactorySimple.createContributor(name), false, name, null, token);
		}
	}

	private static Bundle bundle(String name) {
		for (Bundle b : context.getBundles()) {
			if (b.getSymbolicName().equals(name)) {
				return b;
			}
		}
		throw new IllegalStateException(name);
	}

	private static String jar(Class<?> c) {
		return c.getProtectionDomain().getCodeSource().getLocation().getPath();
	}

	@Override
	public Optional<Bundle> getBundle(Class<?> cls) {
		if (context == null || cls.getProtectionDomain().getCodeSource() == null) {
			return Optional.empty();
		}
		String jar = jar(cls);
		for (Bundle b : context.getBundles()) {
			if (b.getLocation().endsWith(jar)) {
				return Optional.of(b);
			}
		}
		return Optional.empty();
	}
}
