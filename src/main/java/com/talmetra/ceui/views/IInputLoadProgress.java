package com.talmetra.ceui.views;

/** Interface that lets inputs provide feedback on any long running actions. */
public interface IInputLoadProgress {
	/** Perform the next step of loading */
	Object nextStep();

	/** check if there are more steps */
	boolean isLoadFinished();

	/** Get the text representation of the current step */
	String getStatus();
}
