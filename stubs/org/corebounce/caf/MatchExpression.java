// Stand-in for the host's adaptable-object framework, written from the plug-in's calls.
package org.corebounce.caf;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A search expression: terms separated by blanks, any of which may match (OR). A term is a pattern
 * where * stands for any text and ? for one character, compared without case; "a phrase" in double
 * quotes is one term; attribute=pattern restricts a term to one attribute.
 */
public class MatchExpression {
	private static final Pattern TERM = Pattern.compile("\"([^\"]*)\"|(\\S+)");
	private static final Pattern ATTRIBUTE = Pattern.compile("\\*?([A-Za-z_][\\w/]*)=(.*)");

	private final IAttributesAdapter adapter;
	private final List<AbstractMatcher> matchers = new ArrayList<>();
	private final List<String> terms = new ArrayList<>();

	public MatchExpression(IAttributesAdapter adapter, String text) {
		this.adapter = adapter;
		Matcher m = TERM.matcher(text == null ? "" : text);
		while (m.find()) {
			String term = m.group(1) != null ? m.group(1) : m.group(2);
			if (term.isEmpty())
				continue;
			String attribute = null;
			Matcher a = ATTRIBUTE.matcher(term);
			if (m.group(2) != null && a.matches()) {
				attribute = a.group(1);
				term = a.group(2).isEmpty() ? "*" : a.group(2);
			}
			terms.add(attribute == null ? term : attribute + "=" + term);
			matchers.add(new GlobMatcher(attribute, term));
		}
	}

	public IAttributesAdapter getAdapter() {
		return adapter;
	}

	public AbstractMatcher[] getMatchers() {
		return matchers.toArray(new AbstractMatcher[0]);
	}

	@Override
	public String toString() {
		return "(" + String.join(" | ", terms) + ")";
	}

	private static final class GlobMatcher extends AbstractMatcher {
		private final Pattern pattern;

		GlobMatcher(String attribute, String glob) {
			super(attribute);
			StringBuilder regex = new StringBuilder();
			for (char c : glob.toCharArray())
				regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
			pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
		}

		@Override
		public boolean match(Object value) {
			return value != null && pattern.matcher(String.valueOf(value)).matches();
		}
	}
}
