// Stand-in for the host's scene journal, written from the plug-in's calls.
package com.talmetra.cejournal;

/** A scene change or store that could not be completed. */
public class CETransactionException extends Exception {
	private static final long serialVersionUID = 1L;

	public CETransactionException(String message, Throwable cause) {
		super(message, cause);
	}
}
