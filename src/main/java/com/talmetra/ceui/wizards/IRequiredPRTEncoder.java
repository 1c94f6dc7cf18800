/*
 * Describes an encoder: its name, whether it is required, a fallback image, and a hook that adds
 * custom info to a composite.
 */
package com.talmetra.ceui.wizards;

import java.util.function.Consumer;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Composite;

public interface IRequiredPRTEncoder {

	boolean isRequired();

	Consumer<Composite> getCustomInfoConsumer();

	ImageDescriptor getFallbackImage();

	String getName();
}
