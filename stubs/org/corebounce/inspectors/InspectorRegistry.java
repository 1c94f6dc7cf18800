// Stand-in for the host's inspector framework, written from the plug-in's calls.
package org.corebounce.inspectors;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The inspector sections contributed to the extension point {@value #POINT}, in contribution order:
 * {@code <inspector class="..." type="..." name="..."/>}; a section with a type shows selected objects of that
 * type, one without a type shows files of its content types. Outside a running platform the plugin.xml files on
 * the class path are read.
 */
final class InspectorRegistry {
	static final String POINT = "org.corebounce.inspectors.inspectors";

	static final class Entry {
		final String className;
		final String typeName;
		final String name;
		private final Object source;
		private Class<?> type;

		Entry(String className, String typeName, String name, Object source) {
			this.className = className;
			this.typeName = typeName;
			this.name = name;
			this.source = source;
		}

		Class<?> type() throws ClassNotFoundException {
			if (type == null && typeName != null) {
				if (source instanceof IConfigurationElement) {
					Bundle bundle = Platform.getBundle(((IConfigurationElement) source).getContributor().getName());
					// outside OSGi (a registry of plugin.xml files only) the class comes from the class path
					type = bundle != null ? bundle.loadClass(typeName) : Class.forName(typeName, false, InspectorRegistry.class.getClassLoader());
				} else {
					type = Class.forName(typeName, false, InspectorRegistry.class.getClassLoader());
				}
			}
			return type;
		}

		IInspectorAdapter<?> create() throws Exception {
			if (source instanceof IConfigurationElement)
				return (IInspectorAdapter<?>) ((IConfigurationElement) source).createExecutableExtension("class");
			return (IInspectorAdapter<?>) Class.forName(className, true, InspectorRegistry.class.getClassLoader())
					.getDeclaredConstructor().newInstance();
		}
	}

	private static List<Entry> entries;

	private InspectorRegistry() {}

	static synchronized List<Entry> entries() {
		if (entries == null) {
			List<Entry> list = new ArrayList<>();
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			if (registry != null) {
				for (IConfigurationElement e : registry.getConfigurationElementsFor(POINT))
					if ("inspector".equals(e.getName()))
						list.add(new Entry(e.getAttribute("class"), e.getAttribute("type"), e.getAttribute("name"), e));
			} else {
				readPluginXmls(list);
			}
			entries = Collections.unmodifiableList(list);
		}
		return entries;
	}

	private static void readPluginXmls(List<Entry> list) {
		try {
			Enumeration<URL> urls = InspectorRegistry.class.getClassLoader().getResources("plugin.xml");
			while (urls.hasMoreElements()) {
				try (InputStream in = urls.nextElement().openStream()) {
					NodeList extensions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
							.getElementsByTagName("extension");
					for (int i = 0; i < extensions.getLength(); i++) {
						Element ext = (Element) extensions.item(i);
						if (!POINT.equals(ext.getAttribute("point")))
							continue;
						NodeList items = ext.getElementsByTagName("inspector");
						for (int j = 0; j < items.getLength(); j++) {
							Element e = (Element) items.item(j);
							list.add(new Entry(e.getAttribute("class"), e.hasAttribute("type") ? e.getAttribute("type") : null,
									e.getAttribute("name"), null));
						}
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot read the inspector contributions", e);
		}
	}
}
