// Stand-in for the host framework's drop-down action, written from the plug-in's calls: a toolbar action whose
// button opens its menu creator's menu.
package org.corebounce.ui;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class DropdownMenuAction extends Action {
	public DropdownMenuAction(String text, ImageDescriptor image) {
		super(text, AS_DROP_DOWN_MENU);
		setImageDescriptor(image);
		setToolTipText(text);
	}
}
