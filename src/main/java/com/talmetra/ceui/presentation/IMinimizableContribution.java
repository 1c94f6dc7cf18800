/*
 * Declares a contribution that can switch to a minimized state and report its minimized and
 * maximized sizes.
 */
package com.talmetra.ceui.presentation;

import org.eclipse.swt.graphics.Point;

public interface IMinimizableContribution
{
	public static final String KEY = "MinimizableContribution";
	public void setMinimized(boolean minimized);
	public boolean isMinimized();
	public Point getMinimizedSize();
	public Point getMaximizedSize();
}
