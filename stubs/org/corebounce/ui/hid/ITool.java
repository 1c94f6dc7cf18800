// Stand-in for the host's input-device layer (a tool pointer events are dispatched to), written from the plug-in's calls.
package org.corebounce.ui.hid;

import java.util.List;

public interface ITool {
	enum PersistenceState { UNKNOWN, PERSISTENT, NOT_PERSISTENT }

	String getId();

	String getName();

	boolean isPersistent();

	void setPersistence(PersistenceState state);

	/** Whether tool may stay active (persistent) beside this one. */
	boolean allowPersistent(ITool tool);

	boolean hasToolOptions();

	List<IToolOptionRow> getToolOptions();

	void attachToolDispatcher(ITargetToolDispatcher td);

	void activate();

	void deactivate();

	void refresh();

	boolean hasReferenceSystem();

	void enter(UIVector v);

	void exit();

	boolean move(UIVector v);

	boolean begin(UIVector v);

	void drag(UIVector v);

	void end(UIVector v);

	void cancel();

	void accept();
}
