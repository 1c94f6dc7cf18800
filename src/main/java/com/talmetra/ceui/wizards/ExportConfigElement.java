/*
 * Describes one export format that the export wizard offers. It is built either from a plugin
 * registry entry or from an encoder description plus a configuration element. Instances sort,
 * compare equal and hash by merit alone, so two formats with the same priority count as equal. The
 * configuration element kept in conf is used later to create the format's export context and
 * settings page from the class names it names.
 */
package com.talmetra.ceui.wizards;

import com.esri.cgac.AbstractCodecInfo;
import com.esri.prt.clients.ce.EncoderInfo;
import com.talmetra.ceexport.AbstractExportContext;
import com.talmetra.ceexport.IExportFormatsPage;
import com.talmetra.ceui.Activator;
import com.talmetra.ceui.wizards.exportconfig.IExportConfigElement;

import org.corebounce.rcp.Log;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.util.ClassUtilities;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.InvalidRegistryObjectException;
import org.eclipse.jface.resource.ImageDescriptor;

public class ExportConfigElement implements Comparable<ExportConfigElement>, IExportConfigElement {

	private static final Log LOG = Activator.getDefault().log;
	
	public static final String PRT_EXPORT = "com.esri.prt.export";
	public static final String SCRIPT_EXPORT = "com.esri.prt.export.scriptExportContext";
	
	final private String
	encoderID,id,name,desc;
	final private double merit;
	final private ImageRegistry.ImageSet iconSet;
	final private IExportFormatsPage.Type type;
	final private IConfigurationElement conf;
	
	/**
	 * Type must exactly match an IExportFormatsPage.Type constant name, or valueOf throws. Merit
	 * comes from the priority attribute: "2.5" gives 2.5, while a missing or non-numeric value
	 * gives 99 and logs a warning.
	 */
	public ExportConfigElement(final IConfigurationElement conf) {
		this.encoderID = conf.getNamespaceIdentifier();
		this.name = conf.getAttribute("name");
		this.id = conf.getAttribute("id");
		this.desc = conf.getAttribute("description");
		// The icon path in the icon attribute is resolved against the plugin that contributed this
		// entry.
		this.iconSet = new ImageRegistry.ImageSet(new ImageDescriptor[] {
			ImageRegistry.getPluginImageDescriptor(
				conf.getContributor().getName(),
				conf.getAttribute("icon")
			)
		});
		this.type = IExportFormatsPage.Type.valueOf(conf.getAttribute("type"));
		this.conf = conf;
		double priority = 99;
		try {
			priority = Double.parseDouble(conf.getAttribute("priority"));
		} catch (Throwable e) {
			LOG.warning("Missing 'priority' for export format: "+this.name);
		}
		this.merit = priority;
	}
	
	/**
	 * Construct Export plugin based on a CGA exporter
	 */
	public ExportConfigElement(final EncoderInfo encInfo, final double merit, final IConfigurationElement conf) {
		// Export ID and id both come from the encoder ID, and the icon set is the encoder's own
		// rather than one read from conf.
		this.encoderID = encInfo.getID();
		this.id 	  = encInfo.getID();
		this.merit    = merit;
		this.name       = encInfo.getEncoderName();
		this.desc     = encInfo.getDescription();
		// Geometry and material encoders are listed as models, and every other content type
		// becomes UNKNOWN.
		this.type     = 
			(encInfo.getContentType() == AbstractCodecInfo.ContentType.CT_GEOMETRY || encInfo.getContentType() == AbstractCodecInfo.ContentType.CT_MATERIAL) ?
			IExportFormatsPage.Type.MODELS :
			IExportFormatsPage.Type.UNKNOWN;
		this.iconSet  = encInfo.getIconSet();
		this.conf 	  = conf;
	}

	private double getMerit() {
		return this.merit;
	}
	/**
	 * Sorting is ascending by merit, so a format with priority 1 comes before one with priority
	 * 99.
	 */
	@Override
	public int compareTo(final ExportConfigElement ece) {
		return Double.compare(getMerit(), ece.getMerit());
	}

	/**
	 * Only merit is compared, so name, id and type are ignored, which matches compareTo.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof ExportConfigElement) {
			if (getMerit() == ((ExportConfigElement) obj).getMerit())
				return true;
			else
				return false;
		} else {
			return false;
		}
	}
	
	/**
	 * Truncating merit means 2.3 and 2.7 share hash 2, which is still consistent with equals.
	 */
	@Override
	public int hashCode() {
		return (int) getMerit();
	}
	
	public IExportFormatsPage.Type getType() {
		return this.type;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getDescription() {
		return this.desc;
	}
	
	public ImageRegistry.ImageSet getIconSet() {
		return this.iconSet;
	}
	
	public String getExportID() {
		return this.encoderID;
	}
	
	public String getID() {
		return this.id;
	}
	
	/**
	 * The element must carry an id attribute for the comparison with PRT_EXPORT.
	 */
	public static boolean isPRTExport(final IConfigurationElement ce) {
		return ce.getAttribute("id").equals(PRT_EXPORT);
	}
	
	/**
	 * First asks the registry to instantiate the class named by the attribute. If that fails, it
	 * loads the same class name through the global class loader. It returns null when the
	 * attribute is absent, and otherwise rethrows the fallback's failure.
	 */
	private Object newExt(final String name) throws InvalidRegistryObjectException, InstantiationException, IllegalAccessException, ClassNotFoundException {
		try {
			return this.conf.createExecutableExtension(name);
		} catch (final Exception ex) {
			try {
				return ClassUtilities.getGlobalClassloader().loadClass(this.conf.getAttribute(name)).newInstance();
			} catch (final NullPointerException npe) {  // attribute missing, so the class name is null
				// No entry with this name
				return null;
			} catch (final Exception e) {
				// The fallback failed as well, so the first failure is the real cause.
				LOG.warning("Could not create '" + name + "' for export format " + this.name, ex);
				throw e;
			}
		}
	}
	
	/**
	 * A context is mandatory, so a null result becomes an InstantiationException. The export ID is
	 * patched into the context before it is returned.
	 */
	public AbstractExportContext newContext() throws CoreException, InvalidRegistryObjectException, InstantiationException, IllegalAccessException, ClassNotFoundException {
		final AbstractExportContext ctx = (AbstractExportContext) newExt("contextClass");
		if (ctx == null)
			throw new InstantiationException("No 'contextClass' for export format: " + this.name);
		ctx.patchExportID(getExportID());
		return ctx;
	}
	
	/**
	 * Returns null when the entry has no pageClass attribute.
	 */
	public ExportSettingsPage newSettingsPage() throws InvalidRegistryObjectException, InstantiationException, IllegalAccessException, ClassNotFoundException {
		return (ExportSettingsPage) newExt("pageClass");
	}
	
	@Override
	public String toString() {
		return "ID: "+this.id+" (encoderID: "+this.encoderID+")";
	}
	
}
