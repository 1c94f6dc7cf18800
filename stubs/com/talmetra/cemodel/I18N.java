// Stand-in for the host's scene model, written from the plug-in's calls: the scene model's texts.
package com.talmetra.cemodel;

import java.text.MessageFormat;

public enum I18N {
	CREATE_ATTRIBUTE("Create Attribute"), setsLabel_MUST_HAVE_A_NAME("{0} must have a name");

	private final String text;

	I18N(String text) {
		this.text = text;
	}

	public String value() {
		return text;
	}

	public String value(Object... args) {
		return MessageFormat.format(text, args);
	}
}
