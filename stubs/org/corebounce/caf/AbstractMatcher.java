// Stand-in for the host's adaptable-object framework, written from the plug-in's calls.
package org.corebounce.caf;

/** One term of a search expression: matches a value's text, optionally only in a named attribute. */
public abstract class AbstractMatcher {
	private final String attribute;

	protected AbstractMatcher(String attribute) {
		this.attribute = attribute;
	}

	/** The attribute this term is restricted to, or null for the adapter's default attributes. */
	public String getAttribute() {
		return attribute;
	}

	public abstract boolean match(Object value);
}
