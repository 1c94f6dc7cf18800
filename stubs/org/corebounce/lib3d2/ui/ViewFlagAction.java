// Stand-in for the host renderer's view-flag check action, written from the plug-in's calls: its checked state
// is the flag's state in its context.
package org.corebounce.lib3d2.ui;

import org.corebounce.lib3d2.C3DContext;
import org.eclipse.jface.action.Action;

public class ViewFlagAction extends Action {
	private final C3DContext context;
	private final String id;
	private final String group;

	public ViewFlagAction(C3DContext context, String id, String group) {
		super(id, AS_CHECK_BOX);
		this.context = context;
		this.id = id;
		this.group = group;
		setId(id);
		super.setChecked(context.getViewFlag(id));
	}

	public String getGroup() {
		return group;
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		if (context.getViewFlag(id) != checked)
			context.setViewFlag(id, checked);
	}

	@Override
	public void run() {
		context.setViewFlag(id, isChecked());
	}
}
