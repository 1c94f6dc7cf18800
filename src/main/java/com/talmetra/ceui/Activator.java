/*
 * Registers two OSGi URL stream handlers, for the "scaled" and "scaled-menu-dropdown" protocols,
 * that turn a plugin id and path into an image descriptor, the second with system light/dark SVG
 * theming. It also builds a model listener that asks CEModelPropertyTester to refresh whenever an
 * active CEModel appears or disappears. start creates that listener, EarlyStartup adds it to
 * CEModelProvider, and stop removes and clears it, so start must run before earlyStartup.
 */
package com.talmetra.ceui;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.ICEActiveCEModelChangeListener;

import java.util.Hashtable;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.swt.SVGTheming;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.service.url.URLConstants;
import org.osgi.service.url.URLStreamHandlerService;

/**
 * Activates the CEUI plugin.
 */
public class Activator extends AbstractUIPlugin {
    /** The unique plugins ID */
    public static final String ID = IDUtilities.id(Activator.class);

    /** A logger for the plugin */
    public Log log = Log.get(this);

    /**
     * Written by every constructor call, so it holds the most recently constructed Activator.
     */
    private static Activator plugin;
    
    /**
     * Static so that EarlyStartup can reach the listener built in start without an Activator
     * reference.
     */
    static ICEActiveCEModelChangeListener modelListener;

    /**
     * The plugin should never be instantiated manually - but only by the OSGI
     * framework!
     */
    public Activator() {
        setPlugin(this);
    }

    /**
     * Sets the activator.
     *
     * @param activator
     *            the platform main activator
     */
    private static void setPlugin(Activator activator) {
        plugin = activator;
    }

    /**
     * @return the platform main activator
     */
    public static Activator getDefault() {
        // If called before the framework has built the plugin, it logs to stderr and constructs
        // one, which the constructor then stores as the shared instance.
        if (plugin == null) {
            System.err.println(Activator.class.getName() + ".getDefault called before plugin initialization.");
            setPlugin(new Activator());
        }
        return plugin;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void start(BundleContext context) throws Exception {

        // Both handlers wrap a lambda from plugin id and path to an image descriptor; the dropdown
        // variant passes SVGTheming.SYSTEM_LIGHT_DARK as well.
        ImageURLStreamHandlerService justImageService = new ImageURLStreamHandlerService((pluginId, path) -> ImageRegistry.getPluginImageDescriptor(pluginId, path));
        ImageURLStreamHandlerService dropdownService = new ImageURLStreamHandlerService((pluginId, path) -> ImageRegistry.getPluginImageDescriptor(pluginId, path, SVGTheming.SYSTEM_LIGHT_DARK));

        Hashtable<String, String[]> services = new Hashtable<>();
        // The URL_HANDLER_PROTOCOL property tells the OSGi URL service which scheme each
        // registered handler serves.
        services.put(URLConstants.URL_HANDLER_PROTOCOL, new String[] { "scaled" });
        context.registerService(URLStreamHandlerService.class, justImageService, services);

        Hashtable<String, String[]> dropdownServices = new Hashtable<>();
        dropdownServices.put(URLConstants.URL_HANDLER_PROTOCOL, new String[] { "scaled-menu-dropdown" });
        context.registerService(URLStreamHandlerService.class, dropdownService, dropdownServices);

        super.start(context);
        
        modelListener = new ICEActiveCEModelChangeListener() {

            @Override
            public void activeModelChanged(CEModel oldModel, CEModel newModel) {
                // Refresh fires only when a model appears or disappears; switching from model A to
                // model B makes both clauses false and triggers nothing.
                if (oldModel == null && newModel != null || oldModel != null && newModel == null) {
                    CEModelPropertyTester.requestRefresh();
                }
            }
        }; 
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // The null check covers a stop without a matching start, or a second stop.
        if (modelListener != null) {
            CEModelProvider.getDefault().removeActiveCEModelChangedListener(modelListener);
            modelListener = null;
        }
        super.stop(context);
    }
    
    /**
     * Runs through the IStartup extension and adds whatever listener start stored in
     * Activator.modelListener.
     */
    public static class EarlyStartup implements IStartup {
        ICEActiveCEModelChangeListener list;
        @Override
        public void earlyStartup() {
            // lets add the listener right at startup
            CEModelProvider.getDefault().addActiveCEModelChangedListener(Activator.modelListener);
        }
    }
}
