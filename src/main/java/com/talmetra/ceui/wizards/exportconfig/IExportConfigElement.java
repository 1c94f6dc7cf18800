package com.talmetra.ceui.wizards.exportconfig;

import com.talmetra.ceexport.AbstractExportContext;
import com.talmetra.ceexport.IExportFormatsPage;

import org.corebounce.swt.ImageRegistry;

/**
 * One export format as the export wizard offers it: its ids, name, description and icon, and the context that holds
 * its settings and does the export.
 */
public interface IExportConfigElement {

	/** The id settings pages and presets are kept under. */
	String getID();

	String getExportID();

	String getName();

	String getDescription();

	IExportFormatsPage.Type getType();

	ImageRegistry.ImageSet getIconSet();

	/** A new context of this format, with its export id. */
	AbstractExportContext newContext() throws Exception;
}
