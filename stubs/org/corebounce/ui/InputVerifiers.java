// Stand-in for the host's UI helpers, written from the plug-in's calls: checks of text input.
package org.corebounce.ui;

import java.util.Arrays;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

public final class InputVerifiers {
	private InputVerifiers() {
	}

	/**
	 * A check of a text: isValid tells whether it passes, getErrorMessage why not. As a verify
	 * listener of a text field it blocks changes allowChange rejects.
	 */
	public abstract static class AbstractVerifier implements VerifyListener {
		public abstract boolean isValid(String text);

		protected boolean allowChange(String text) {
			return true;
		}

		public abstract String getErrorMessage();

		@Override
		public void verifyText(VerifyEvent e) {
			String old = e.widget instanceof Text ? ((Text) e.widget).getText() : "";
			String text = old.substring(0, Math.min(e.start, old.length())) + e.text + old.substring(Math.min(e.end, old.length()));
			e.doit = allowChange(text);
		}
	}

	private static AbstractVerifier verifier(String message, java.util.function.Predicate<String> test) {
		return new AbstractVerifier() {
			@Override
			public boolean isValid(String text) {
				return text != null && test.test(text);
			}

			@Override
			public String getErrorMessage() {
				return message;
			}
		};
	}

	/** Rejects empty (or blank) text. */
	public static AbstractVerifier nonEmpty(String message) {
		return verifier(message, t -> !t.trim().isEmpty());
	}

	/** Rejects text equal to one of the names. */
	public static AbstractVerifier isUnique(String message, String[] names) {
		return verifier(message, t -> !Arrays.asList(names).contains(t));
	}

	/** Rejects text longer than the length. */
	public static AbstractVerifier textLength(int maxLength) {
		return verifier("at most " + maxLength + " characters", t -> t.length() <= maxLength);
	}

	/** Rejects text with characters not among the acceptable ones. */
	public static AbstractVerifier textCharRange(String acceptable) {
		return verifier("only " + acceptable, t -> t.chars().allMatch(c -> acceptable.indexOf(c) >= 0));
	}

	/** A dialog validator: the message of the first verifier the text fails, null when it passes all. */
	public static IInputValidator newValidator(VerifyListener... verifiers) {
		return text -> {
			for (VerifyListener v : verifiers) {
				if (v instanceof AbstractVerifier && !((AbstractVerifier) v).isValid(text)) {
					return ((AbstractVerifier) v).getErrorMessage();
				}
			}
			return null;
		};
	}
}
