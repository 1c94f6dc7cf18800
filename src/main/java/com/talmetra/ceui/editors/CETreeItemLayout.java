/*
 * Keeps the x positions of the per-row icon buttons at the right edge of a tree and maps a click
 * position to the button under it. The visibility checkbox sits rightmost, the lock icon one slot
 * to its left and the color widget two slots left, each slot ICON_SIZE wide with ICON_SPACING
 * between. The constructor registers this object as the tree's control listener, so positions are
 * recomputed on each resize and stay zero until the first resize event.
 */
package com.talmetra.ceui.editors;

import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CELayerGroup;
import com.talmetra.cemodel.IVisibilityToggleable;
import com.talmetra.cemodel.environment.CEEnvironmentLayer;
import com.talmetra.ceui.I18N;

import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Tree;

public class CETreeItemLayout implements ControlListener {

	public final static int ICON_SPACING = 6;
	public final static int ICON_SIZE = 16;

	public enum Button {
		NONE(""),
		VISIBILITY(I18N.SET_VISIBILITY.value()),
		LOCK(I18N.LOCK_UNLOCK.value()),
		COLOR( I18N.SET_COLOR.value() );

		public final String tooltip;
		Button(String tooltip){
			this.tooltip = tooltip;
		}
	}

	/**
	 * Left edge of the visibility checkbox; the lock and color positions are derived from it on
	 * each call.
	 */
	private int xMinVisibilityCheckBox;

	public CETreeItemLayout(Tree tree) {
		tree.addControlListener(this);
	}

	@Override
	public void controlMoved(ControlEvent e) {
		// do nothing
	}

	@Override
	public void controlResized(ControlEvent e) {
		Tree tree = (Tree) e.widget;
		Rectangle clientArea = tree.getBounds();

		// For example, with width 300 and no border this gives 300 - 6 - 16 = 278; a 15 px scrollbar
		// lowers it to 263.
		xMinVisibilityCheckBox = clientArea.width - 2 * tree.getBorderWidth() - ICON_SPACING - ICON_SIZE;

		// If vertical bar is visible, we need to adjust width
		if(tree.getVerticalBar().isVisible()) {
			xMinVisibilityCheckBox -= tree.getVerticalBar().getSize().x;
		}
	}


	/**
	 * Both bounds are exclusive: with xMinVisibilityCheckBox 278, x from 279 to 293 hits
	 * VISIBILITY, 257 to 271 hits LOCK and 235 to 249 hits COLOR. Environment layers and data that
	 * cannot toggle visibility always give NONE.
	 */
	public Button testButtonHit(int xWithinTreeItem, Object data) {
		if(data instanceof IVisibilityToggleable && !(data instanceof CEEnvironmentLayer) ) {
			if(xWithinTreeItem > xMinVisibilityCheckBox && xWithinTreeItem < xMinVisibilityCheckBox + ICON_SIZE) {
				return Button.VISIBILITY;
			}
			
			// Only layers and layer groups carry the lock and color buttons.
			if(data instanceof CELayerGroup || data instanceof CELayer) {

				final int xMinColorWidget = getXMinColorWidget();
				final int xMinLockIcon = getXMinLockIcon();

				if(xWithinTreeItem > xMinColorWidget && xWithinTreeItem < xMinColorWidget + ICON_SIZE) {
					return Button.COLOR;
				}
				if(xWithinTreeItem > xMinLockIcon && xWithinTreeItem < xMinLockIcon + ICON_SIZE) {
					return Button.LOCK;
				}
			}
		}
		return Button.NONE;
	}

	public int getXMinVisibilityCheckBox() {
		return xMinVisibilityCheckBox;
	}

	public int getXMinLockIcon() {
		return xMinVisibilityCheckBox - ICON_SPACING - ICON_SIZE;
	}

	public int getXMinColorWidget() {
		return xMinVisibilityCheckBox - ICON_SPACING * 2 - ICON_SIZE * 2;
	}
}
