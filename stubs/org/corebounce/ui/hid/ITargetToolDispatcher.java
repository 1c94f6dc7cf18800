// Stand-in for the host's input-device layer (hands pointer events to tools), written from the plug-in's calls.
package org.corebounce.ui.hid;

public interface ITargetToolDispatcher {
	/** Key under which a control keeps the dispatcher its events go to. */
	String TOOL_DISPATCHER_KEY = "org.corebounce.ui.hid.toolDispatcher";

	enum ToolAction { Enter, Exit, Move, Begin, Drag, End, Cancel, Accept }

	void dispatch(ToolAction toolAction, UIVector uiVector, ITarget.IToolOptions options);
}
