/*
 * Renders an SWT CTabFolder with flat tabs, a custom header and body, and tab fills taken from the
 * workbench part behind each tab when that part implements IColoredTabPart. The constructor opens
 * private CTabItem and CTabFolder members through reflection: the close rectangle, the close image
 * state, the cached shortened text, the first visible index and the right item edge. The drawing
 * code reads them through small getters. computeSize adds up the image, text and close-button
 * widths and passes the total through computeTrim. draw sends each part to a private routine, and
 * these routines reuse computeTrim to find where content starts and shortenText to fit labels.
 * BORDER_COLOR is static and shared by every renderer.
 */
package com.talmetra.ceui.presentation;

import com.talmetra.ceui.Activator;
import com.talmetra.ceui.IColoredTabPart;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.corebounce.rcp.ColorRegistry;
import org.corebounce.ui.CloseButton;
import org.corebounce.ui.SWTUtilities;
import org.eclipse.e4.ui.model.application.ui.advanced.MPlaceholder;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolderRenderer;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;

public class CustomTabFolderRenderer extends CTabFolderRenderer
{
	static final int IMAGE_SPACING = 8;
	static final int TEXT_SPACING = 6;
	static final int CLOSE_SPACING = 4;
	static final int ITEM_MARGIN = 2;
	static final int COLOR_LINE_HEIGHT = 4;
	static final int FLAGS = SWT.DRAW_MNEMONIC | SWT.DRAW_TRANSPARENT;
	static final String ELLIPSIS = "...";
	/**
	 * 4 * 6 + 1 = 25. This is the minimum tab content height that computeSize passes to
	 * computeTrim, and BUTTON_SIZE is one less, 24.
	 */
	static final int BUTTON_FILL = COLOR_LINE_HEIGHT * 6 + 1;
	final static Color BUTTON_COLOR = SWTUtilities.GRAY60;
	/**
	 * Public and mutable, and the constructor fills it only while it is null, so a color assigned
	 * before the first renderer is built is kept.
	 */
	public static Color BORDER_COLOR = null;
	final static int BUTTON_SIZE = BUTTON_FILL - 1;
	final static int BUTTON_ICON_SIZE = 9;

	/**
	 * This initializer runs before the constructor body, so its NoSuchFieldException also surfaces
	 * through the constructor's throws clause.
	 */
	private Field closeRectField = CTabItem.class.getDeclaredField("closeRect");
	private Field closeImageStateField;
	private Field shortenedTextField;
	private Field shortenedTextWidthField;
	private Field firstIndexField;
	private Method getRightItemEdge;

	/**
	 * Construction fails if any of the reflected fields or the getRightItemEdge method is absent
	 * from the CTabFolder or CTabItem classes in use.
	 */
	public CustomTabFolderRenderer(CTabFolder parent) throws NoSuchFieldException, SecurityException, NoSuchMethodException
	{
		super(parent);
		closeRectField.setAccessible(true);
		closeImageStateField = CTabItem.class.getDeclaredField("closeImageState");
		closeImageStateField.setAccessible(true);
		shortenedTextField = CTabItem.class.getDeclaredField("shortenedText");
		shortenedTextField.setAccessible(true);
		shortenedTextWidthField = CTabItem.class.getDeclaredField("shortenedTextWidth");
		shortenedTextWidthField.setAccessible(true);
		firstIndexField = CTabFolder.class.getDeclaredField("firstIndex");
		firstIndexField.setAccessible(true);
		getRightItemEdge = CTabFolder.class.getDeclaredMethod("getRightItemEdge", GC.class);
		getRightItemEdge.setAccessible(true);

		if(BORDER_COLOR == null)
		{
			BORDER_COLOR = ColorRegistry.getBorderColor();
		}
	}

	@Override
	protected Rectangle computeTrim(int part, int state, int x, int y, int width, int height)
	{

		// For a tab index the trim is fixed and does not come from super. For example, the
		// selected tab with content 50x25 at the origin gives x=-2, y=-2, width 50+4+4=58 and
		// height 29. Unselected tabs get the second CLOSE_SPACING only when unselected close
		// buttons are visible.
		if (part >= 0 && part < parent.getItemCount())
		{
			if (parent.getSelectionIndex() == part || parent.getUnselectedCloseVisible())
			{
				width += CLOSE_SPACING;
			}
			x -= ITEM_MARGIN;
			width += CLOSE_SPACING;
			y -= ITEM_MARGIN;
			height += CLOSE_SPACING;
			return new Rectangle(x, y, width, height);
		}

		Rectangle result = super.computeTrim(part, state, x, y, width, height);
		
		// make room for the colored line of the selected part
		if (part == -1)
		{
			// For the whole folder (part -1), the trim grows upward by 4 pixels when the selected
			// tab has a color.
			if(getItemBackgroundColor(parent.getSelection()) != null)
			{
				result.y -= COLOR_LINE_HEIGHT;
				result.height += COLOR_LINE_HEIGHT;
			}
		}

		return result;
	}

	@Override
	protected Point computeSize(int part, int state, GC gc, int wHint, int hHint)
	{
		switch (part)
		{
		// The min, max and chevron buttons are 24x24 squares, and the close button is 22x22.
		case PART_MAX_BUTTON:
		case PART_MIN_BUTTON:
		case PART_CHEVRON_BUTTON:
			return new Point(BUTTON_SIZE, BUTTON_SIZE);
		case PART_CLOSE_BUTTON:
			return new Point(BUTTON_SIZE - 2, BUTTON_SIZE - 2);
		}

		if (part < 0 || part >= parent.getItemCount())
		{
			return super.computeSize(part, state, gc, wHint, hHint);
		}

		int width = 0, height = 0; // preferred size
		CTabItem tabItem = parent.getItem(part);
		// A disposed item contributes no size.
		if (tabItem.isDisposed())
		{
			return new Point(0, 0);
		}
		Image image = tabItem.getImage();
		if (image != null && !image.isDisposed())
		{
			Rectangle bounds = getScaledImageBounds(image);
			// Image width counts only when the tab is selected or unselected images are shown, but
			// image height always counts.
			if ((state & SWT.SELECTED) != 0 || parent.getUnselectedImageVisible())
			{
				width += bounds.width + IMAGE_SPACING * 2;
			}
			height = bounds.height;
		}

		String text;
		// When trimmed to the minimum character count, a count of 10 with the 15-character text
		// "Properties View" keeps 7 characters plus "...". A count of 3 or less keeps that many
		// characters with no ellipsis.
		if ((state & CTabFolderRenderer.MINIMUM_SIZE) != 0)
		{
			int minimumCharacters = parent.getMinimumCharacters();
			text = minimumCharacters == 0 ? null : tabItem.getText();
			if (text != null && text.length() > minimumCharacters)
			{
				text = text.substring(0, minimumCharacters < ELLIPSIS.length() + 1 ? minimumCharacters : minimumCharacters
						- ELLIPSIS.length());
				if (minimumCharacters > ELLIPSIS.length() + 1)
				{
					text += ELLIPSIS;
				}
			}
		} else
		{
			text = tabItem.getText();
		}
		if (text != null)
		{
			// The caller's font is saved and restored so that measuring does not change the GC
			// state.
			Font gcFont = gc.getFont();
			gc.setFont(tabItem.getFont());
			Point e = gc.textExtent(text, FLAGS);
			width += e.x;
			height = Math.max(height, e.y);
			gc.setFont(gcFont);
		}

		// The close button width (22) is reserved only for a closable tab that is selected or has
		// unselected close visible. Otherwise a 6-pixel text gap is added instead.
		if (((parent.getStyle() & SWT.CLOSE) != 0 || tabItem.getShowClose())
				&& ((state & SWT.SELECTED) != 0 || parent.getUnselectedCloseVisible()))
		{
			width += computeSize(PART_CLOSE_BUTTON, 0, gc, -1, -1).x;
		} else
		{
			width += TEXT_SPACING;
		}

		// The height is raised to at least BUTTON_FILL (25) before trim, so tabs never shrink
		// below the button size.
		Rectangle trim = computeTrim(part, state, 0, 0, width, Math.max(height, BUTTON_FILL));
		return new Point(trim.width, trim.height);
	}

	@Override
	protected void draw(int part, int state, Rectangle bounds, GC gc)
	{

		// The close, chevron, background and border parts keep the superclass look. The min, max,
		// header and body parts are drawn here.
		switch (part)
		{
		case PART_CLOSE_BUTTON:
		case PART_CHEVRON_BUTTON:
		case PART_BACKGROUND:
		case PART_BORDER:
			super.draw(part, state, bounds, gc);
			break;
		case PART_MIN_BUTTON:
			_drawMinimize(gc, bounds, state);
			break;
		case PART_MAX_BUTTON:
			_drawMaximize(gc, bounds, state);
			break;
		case PART_HEADER:
			_drawTabArea(gc, bounds, state);
			break;
		case PART_BODY:
			_drawBody(gc, bounds, state);
			break;
		default:

			// Any other negative part constant falls through with nothing drawn.
			if (part < 0 || part >= parent.getItemCount())
			{
				break;
			}

			if (bounds.width == 0 || bounds.height == 0)
			{
				return;
			}
			if ((state & SWT.SELECTED) != 0)
			{
				_drawSelected(part, gc, bounds, state);
			} else
			{
				_drawUnselected(part, gc, bounds, state);
			}
			break;
		}
	}

	void _drawTabArea(GC gc, Rectangle tabArea, int state)
	{

		// This uses the folder size, not tabArea, for geometry. The shape traces the left edge up,
		// the top edge across and the right edge down, so the outline stays open at the bottom.
		Point size = parent.getSize();
		Color selectTabBackground = BORDER_COLOR;

		int tabHeight = parent.getTabHeight();
		int borderLeft = 1;
		int borderRight = borderLeft;
		int borderTop = 0;

		int selectedIndex = parent.getSelectionIndex();

		int lineWidth = 1;
		int left = Math.max(0, borderLeft - 1);
		int top = borderTop;
		// With both borders at 1, width is size.x - 1, so right = size.x - 1 and bottom =
		// tabHeight + 1.
		int width = size.x - borderLeft - borderRight + 1;
		int height = tabHeight - 1;
		int right = left + width;
		int bottom = top + height + lineWidth + 1;
		int[] shape = new int[] { left, bottom, left, top, right, top, right, bottom };
		Rectangle area = CloseButton._computeBackgroundRect(parent);
		CloseButton._drawBackground(parent, gc, shape, parent.getBackground(), area);

		// With no selection, a separator is drawn under the whole tab row instead of a
		// selected-tab outline.
		if (selectedIndex == -1)
		{
			// no tabs - this line goes across the entire client area
			int x1 = borderLeft;
			int y1 = borderTop + tabHeight + 1;
			int x2 = size.x - borderRight;
			gc.setForeground(selectTabBackground);
			gc.drawLine(x1, y1, x2, y1);
		}
		/*
		 * draw outline around the tab area
		 */
		if (borderLeft > 0)
		{
			gc.setForeground(selectTabBackground);
			gc.drawPolyline(shape);
		}
	}

	void _drawBody(GC gc, Rectangle rect, int state)
	{
		// Only the size of rect is used. Positions are measured from the folder origin.
		Point size = new Point(rect.width, rect.height);
		int tabHeight = parent.getTabHeight();
		int defaultBorderWidth = parent.getBorderVisible() ? 1 : 0;
		int borderLeft = defaultBorderWidth;
		int borderTop = 0;
		int borderRight = defaultBorderWidth;
		int borderBottom = defaultBorderWidth;
		int borderWidth = borderLeft + borderRight;

		Color innerColor = getItemBackgroundColor(parent.getSelection());
		boolean fillBody = (parent.getStyle() & SWT.NO_BACKGROUND) != 0;
		// Painting happens only for NO_BACKGROUND style or a selected tab with a color. The color
		// alone paints a 5-pixel band under the tabs, and NO_BACKGROUND fills the whole client
		// height.
		if (fillBody || innerColor != null)
		{
			if (!parent.getMinimized())
			{
				int clientWidth = size.x - borderWidth;
				int clientHeight = fillBody ? size.y - borderTop - borderBottom - tabHeight - 1 : 5;
				if (innerColor == null)
				{
					innerColor = parent.getBackground();
				}
				gc.setBackground(innerColor);

				int backgroundRight = clientWidth;
				int backgroundLeft = borderLeft;
				int backgroundTop = borderTop + tabHeight + 1;
				int backgroundBottom = clientHeight;

				// The margin terms cancel, so the fill starts at (borderLeft, tabHeight + 1).
				gc.fillRectangle(backgroundLeft + parent.marginWidth - parent.marginWidth, backgroundTop + parent.marginHeight - parent.marginHeight,
						backgroundRight, backgroundBottom);
			} else
			{
				// When minimized, the area below the header is cleared with the background of the
				// folder's parent.
				int y = borderTop + tabHeight + 1 + borderBottom;
				if (size.y > y)
				{
					gc.setBackground(parent.getParent().getBackground());
					gc.fillRectangle(0, y, size.x, size.y - y);
				}
			}
		}
		// Side and bottom border lines are drawn only when the folder border is visible. They sit
		// at x = 0, x = size.x - 1 and y = size.y - 1.
		if (borderWidth > 0)
		{
			gc.setForeground(BORDER_COLOR);
			int highest = size.x - borderRight;
			int lowest = size.y - borderBottom;
			int start = borderLeft - 1;
			gc.drawLine(start, borderTop + tabHeight, start, lowest);
			gc.drawLine(highest, borderTop + tabHeight, highest, lowest);
			gc.drawLine(start, lowest, highest, lowest);
		}
	}

	Rectangle getCloseRect(CTabItem item)
	{
		try
		{
			return (Rectangle) closeRectField.get(item);
		} catch (IllegalArgumentException | IllegalAccessException e)
		{
			// The caller gets null when the reflected read fails.
			Activator.getDefault().log.severe("Failed to get closeRect", e);
			return null;
		}
	}

	int getCloseImageState(CTabItem item)
	{
		try
		{
			// Returns 0 when the reflected read fails.
			return closeImageStateField.getInt(item);
		} catch (IllegalArgumentException | IllegalAccessException e)
		{
			Activator.getDefault().log.severe("Failed to get closeImageState", e);
			return 0;
		}
	}

	/**
	 * Reads the folder's firstIndex field and returns 0 when the read fails.
	 */
	int getFirstIndex()
	{
		try
		{
			return firstIndexField.getInt(parent);
		} catch (IllegalArgumentException | IllegalAccessException e)
		{
			Activator.getDefault().log.severe("Failed to get firstIndex", e);
			return 0;
		}
	}

	void _drawMaximize(GC gc, Rectangle bounds, int state)
	{
		if (bounds.width == 0 || bounds.height == 0)
		{
			return;
		}
		Rectangle r = bounds;

		// Centers the 9-pixel glyph in the button. It is black while hot or selected and gray
		// otherwise.
		int x = r.x + (r.width - BUTTON_ICON_SIZE) / 2;
		int y = r.y + (r.height - BUTTON_ICON_SIZE) / 2;
		gc.setForeground((state & (SWT.HOT | SWT.SELECTED)) == 0 ? BUTTON_COLOR : SWTUtilities.BLACK);
		gc.setBackground(parent.getBackground());

		// The restore glyph is two overlapping 7-pixel squares. The front square is filled with
		// the folder background first, so the rear square's lines are hidden where they overlap.
		if (parent.getMaximized() || parent.getMinimized())
		{
			int inset = BUTTON_ICON_SIZE - 2;
			gc.drawRectangle(x + 2, y, inset, inset);
			gc.fillRectangle(x, y + 2, inset, inset);
			gc.drawRectangle(x, y + 2, inset, inset);
		}
		else
		{
			gc.drawRectangle(x, y, BUTTON_ICON_SIZE, BUTTON_ICON_SIZE);
		}

	}

	void _drawMinimize(GC gc, Rectangle bounds, int state)
	{
		if (bounds.width == 0 || bounds.height == 0)
		{
			return;
		}
		Rectangle r = bounds;

		int x = r.x + ((r.width - BUTTON_ICON_SIZE) / 2);
		// The minimize glyph is a single horizontal line at the vertical center of the button.
		int y = r.y + (r.height / 2);
		gc.setForeground((state & (SWT.HOT | SWT.SELECTED)) == 0 ? BUTTON_COLOR : SWTUtilities.BLACK);
		gc.setBackground(parent.getBackground());

		gc.drawLine(x, y, x + BUTTON_ICON_SIZE, y);
	}

	void _drawSelected(int index, GC gc, Rectangle bounds, int drawState)
	{
		CTabItem item = parent.getItem(index);
		int itemX = bounds.x;
		int itemY = bounds.y;
		int itemHeight = bounds.height;
		int itemWidth = bounds.width;
		int defaultBorderWidth = parent.getBorderVisible() ? 1 : 0;
		int borderLeft = defaultBorderWidth;
		int borderTop = 0;
		int borderRight = defaultBorderWidth;
		Point size = parent.getSize();
		int selectedRight = itemX + itemWidth;
		try
		{
			// Clamps the tab's right edge to the folder's right item edge. If the reflective call
			// fails, the unclamped item edge is kept.
			selectedRight = Math.min(selectedRight, (int) getRightItemEdge.invoke(parent, gc));
		}

		catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e1)
		{
		}
        Color innerColor = getItemBackgroundColor(item);
        
        if(innerColor == null)
        	innerColor = parent.getSelectionBackground();
		if ((drawState & SWT.BACKGROUND) != 0)
		{
			// draw outline
			int lineWidth = 1;
			
			int side = borderLeft;
			int borderY = borderTop;
			
			int[] points = new int[] {  side, 													borderY + parent.getTabHeight() + 1,
										side + size.x - borderLeft - borderRight, 			borderY + parent.getTabHeight() + 1,
										side + size.x - borderLeft - borderRight, 			borderY + parent.getTabHeight() + lineWidth,
										side, 												borderY + parent.getTabHeight() + lineWidth
			};

			gc.setBackground(innerColor);

			if (!parent.getSingle())
			{
				// When the selected tab is scrolled out of view, only a border line under the tab
				// row is drawn, and the label is skipped.
				if (!item.isShowing())
				{
					// don't draw side if selected tab is not showing
					int defaultY = Math.max(0, defaultBorderWidth - lineWidth);
					gc.setForeground(BORDER_COLOR);
					gc.drawLine(defaultY, itemY + itemHeight, size.x - defaultBorderWidth, itemY + itemHeight);
					return;
				}
				// draw outline for tab
				int firstIndex = getFirstIndex();

				// Six points: bottom-left twice, top-left, top-right, and bottom-right twice. The
				// duplicated ends let the first and last points be moved to the folder edges while
				// the tab corners stay in place.
				points = new int[12];

				int p = 0;
				points[p++] = itemX;
				points[p++] = itemY + itemHeight + lineWidth;
				points[p++] = itemX;
				points[p++] = itemY + itemHeight + lineWidth;
				points[p++] = itemX;
				points[p++] = itemY;
				points[p++] = selectedRight - lineWidth;
				points[p++] = itemY;
				points[p++] = selectedRight - lineWidth;
				points[p++] = itemY + itemHeight + lineWidth;
				points[p++] = selectedRight - lineWidth;
				points[p++] = itemY + itemHeight + lineWidth;

				Rectangle lastClipping = gc.getClipping();
				Rectangle area = item.getBounds();
				area.height += lineWidth;
				// The tab fill is painted only when the clip touches the tab bounds extended by
				// one line.
				boolean intersects = lastClipping.intersects(area);
				if (intersects)
				{
					CloseButton.drawBackground(parent, gc, points, itemX, itemY + lineWidth, itemWidth, itemHeight, innerColor);		
				}

				// draw side border
				points[0] = Math.max(0, borderLeft - lineWidth);
				
				// For a borderless folder whose first visible tab is selected, the leading points
				// are lifted to the tab top. No bottom line is then drawn to the left of the tab.
				if (defaultBorderWidth == 0 && index == firstIndex)
				{
					points[3] = points[1] = itemY;
					points[5] = points[3];
				}
				// The last point is moved to the folder's right edge.
				points[points.length - 2] = size.x - borderRight + 1;
				// Moves bottom points up one pixel onto the tab's last row. For example, with
				// itemY 0 and height 25, y 26 becomes 25.
				for (int i = 0; i < points.length / 2; i++)
				{
					if (points[2 * i + 1] == (itemY + itemHeight + 1))
						points[2 * i + 1]--;
				}
				gc.setForeground(BORDER_COLOR);
				gc.drawPolyline(points);
				if (!intersects)
					return;
			} else
			{
				if (!item.isShowing())
					return;
			}
		}

		/*
		 * draw image, text, close and focus rectangle
		 */
		if ((drawState & SWT.FOREGROUND) != 0)
		{
			boolean drawClose = ((parent.getStyle() & SWT.CLOSE) != 0 || item.getShowClose());
			// Zero-size trim gives trim.x = -2, so content starts 2 pixels in. For the selected
			// tab, trim.width + trim.x = 8 - 2 = 6 is reserved on the right.
			Rectangle trim = computeTrim(index, 0, 0, 0, 0, 0);

			int x = itemX - trim.x;
			Rectangle closeRect = getCloseRect(item);
			// In single-tab mode, content is shifted right by the close rectangle's width.
			if (parent.getSingle() && drawClose)
			{
				x += closeRect.width;
			}

			/* draw image */
			Image image = item.getImage();
			if (image != null && !image.isDisposed())
			{
				x += IMAGE_SPACING;
				Rectangle imageBounds = image.getBounds();
				Rectangle scaledBounds = getScaledImageBounds(image);
				int availableWidth = (selectedRight) - x - (trim.width + trim.x);
				if (!parent.getSingle() && closeRect.width > 0)
				{
					availableWidth -= closeRect.width + IMAGE_SPACING;
				}
				// The image is drawn only if it fits strictly. Otherwise it is skipped, and the
				// text takes its room.
				if (scaledBounds.width < availableWidth)
				{
					// image will fit
					int y = itemY + 1 + (itemHeight - scaledBounds.height) / 2;
					gc.drawImage(image, imageBounds.x, imageBounds.y, imageBounds.width, imageBounds.height, x, y, scaledBounds.width, scaledBounds.height);
					x += scaledBounds.width + IMAGE_SPACING;
				}
			}
			/* draw text */
			int textWidth = (selectedRight) - x - (trim.width + trim.x);
			if (!parent.getSingle() && closeRect.width > 0)
			{
				textWidth -= closeRect.width;
			} else
			{
				textWidth -= TEXT_SPACING;
			}

			if (textWidth > 0)
			{
				Font gcFont = gc.getFont();
				gc.setFont(item.getFont());
				String text = shortenText(gc, item, textWidth);
				Point extent = gc.textExtent(text, FLAGS);
				// The text is centered vertically, then moved down one pixel to match the image
				// offset.
				int y = itemY + (itemHeight - extent.y) / 2;
				y += 1;
				// The text color comes from the tab's fill color through
				// SWTUtilities.getTextColor.
				gc.setForeground(SWTUtilities.getTextColor(innerColor));
				gc.drawText(text, x, y, FLAGS);
				gc.setFont(gcFont);
				/* draw a Focus rectangle */
				if (parent.isFocusControl())
				{
					Display display = parent.getDisplay();
					// Simple or single folders show a dotted focus rectangle around the label.
					// Other folders underline it in the border color.
					if (parent.getSimple() || parent.getSingle())
					{
						gc.setBackground(display.getSystemColor(SWT.COLOR_BLACK));
						gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
						gc.drawFocus(x - 1, y - 1, extent.x + 2, extent.y + 2);
					} else
					{
						gc.setForeground(BORDER_COLOR);
						gc.drawLine(x, y + extent.y + 1, x + extent.x + 1, y + extent.y + 1);
					}
				}
			}

			/* draw close button */
			if (drawClose)
			{
				// The close button is drawn at the reflected close rectangle using the item's
				// reflected hover/press state.
				CloseButton._drawClose(parent, gc, closeRect, getCloseImageState(item), innerColor);
			}
		}
	}

	
	Color getItemBackgroundColor(CTabItem item)
	{
		IColoredTabPart coloredPart = getColoredItemPart(item);
		
		// Null means the tab has no color, and callers then fall back to the folder's own colors.
		return coloredPart == null ? null : coloredPart.getColor();
	}

	IColoredTabPart getColoredItemPart(CTabItem item)
	{
		if(item == null)
			return null;
		
		// The tab is linked to its model through the "modelElement" data key. A placeholder is
		// replaced by the element it references.
		Object element = item.getData("modelElement");
		
		if(element instanceof MPlaceholder)
			element = ((MPlaceholder)element).getRef();

		if(!(element instanceof MPart))
			return null;
		
		MPart part = (MPart)element;
		
		// A part without an Eclipse context cannot supply a workbench part, so it is treated as
		// uncolored.
		if (part.getContext() == null)
			return null;
		
		IWorkbenchPart workbenchPart = part.getContext().get(IWorkbenchPart.class);
		if (!(workbenchPart instanceof IColoredTabPart))
			return null;
		else
		{
			IColoredTabPart colored = (IColoredTabPart) workbenchPart;
			return colored;
		}
	}
	void _drawUnselected(int index, GC gc, Rectangle bounds, int state)
	{
		CTabItem item = parent.getItem(index);
		int itemX = bounds.x;
		int itemY = bounds.y;
		int itemHeight = bounds.height;
		int itemWidth = bounds.width;
		// Tabs that are hidden or outside the clip are skipped entirely.
		if (!item.isShowing())
			return;
		Rectangle gcClipping = gc.getClipping();
		if (!gcClipping.intersects(bounds))
			return;
		Color innerColor = getItemBackgroundColor(item);
        
        if(innerColor == null)
        	innerColor = parent.getBackground();
		if ((state & SWT.BACKGROUND) != 0)
		{
			gc.setBackground(innerColor);
			// Tabs left of the selection start their fill one pixel right. Every fill leaves the
			// top row and the rightmost column unpainted.
			int startOffset = index < parent.getSelectionIndex() ? 1 : 0;
			gc.fillRectangle(itemX + startOffset, itemY + 1, itemWidth - 1, itemHeight - 1);
			// Only tabs strictly between index 0 and the selection get a left border line, and
			// tabs after the selection get a right border line. With selection 2, tab 1 gets a
			// left line, tab 3 a right line, and tab 0 neither.
			if (index <= 0 || index >= parent.getSelectionIndex())
			{
			} else
			{
				// draw left side in BORDER_COLOR
				gc.setForeground(BORDER_COLOR);
				gc.drawLine(itemX, itemY, itemX, itemY + itemHeight);
			}
			if (index > parent.getSelectionIndex())
			{
				gc.setForeground(BORDER_COLOR);
				gc.drawLine(itemX + itemWidth - 1, itemY, itemX + itemWidth - 1, itemY + itemHeight);
			}
		}
		/* draw image, text and close button */
		if ((state & SWT.FOREGROUND) != 0)
		{
			// Unselected tabs show a close button only when unselected close buttons are enabled
			// and the tab is closable.
			boolean drawClose = parent.getUnselectedCloseVisible() && ((parent.getStyle() & SWT.CLOSE) != 0 || item.getShowClose());
			Rectangle trim = computeTrim(index, 0, 0, 0, 0, 0);
			Rectangle closeRect = getCloseRect(item);
			int x = itemX - trim.x;
			/* draw image */
			Image image = item.getImage();
			if (image != null && !image.isDisposed() && parent.getUnselectedImageVisible())
			{
				x += IMAGE_SPACING;
				Rectangle imageBounds = image.getBounds();
				Rectangle scaledBounds = getScaledImageBounds(image);
				int availableWidth = (itemX + itemWidth) - x - (trim.width + trim.x);
				if (drawClose)
				{
					// Unlike the selected tab, this reserves CLOSE_SPACING, not IMAGE_SPACING,
					// beside the close button.
					availableWidth -= closeRect.width + CLOSE_SPACING;
				}
				if (scaledBounds.width < availableWidth)
				{
					// image will fit
					int y = itemY + 1 + (itemHeight - scaledBounds.height) / 2;
					gc.drawImage(image, imageBounds.x, imageBounds.y, imageBounds.width, imageBounds.height, x, y, scaledBounds.width, scaledBounds.height);
					x += scaledBounds.width + IMAGE_SPACING;
				}
			}
			/* draw text */
			int width = (itemX + itemWidth) - x - (trim.width + trim.x);
			if (drawClose)
			{
				width -= closeRect.width;
			} else
			{
				width -= TEXT_SPACING;
			}

			if (width > 0)
			{
				Font gcFont = gc.getFont();
				gc.setFont(item.getFont());
				String text = shortenText(gc, item, width);
				Point extent = gc.textExtent(text, FLAGS);
				int y = itemY + (itemHeight - extent.y) / 2;
				y += 1;
				gc.setForeground(SWTUtilities.getTextColor(innerColor));
				gc.drawText(text, x, y, FLAGS);
				gc.setFont(gcFont);
			}

			/* draw close button */
			if (drawClose)
			{
				CloseButton._drawClose(parent, gc, closeRect, getCloseImageState(item), innerColor);
			}
		}
	}


	private Rectangle getScaledImageBounds(Image image)
	{
		// Returns the image's own bounds, so images are drawn and measured at their native size.
		Rectangle imageBounds = image.getBounds();
		return imageBounds;
	}

	/**
	 * Shortens the text of the given item <code>t</code> so that its length
	 * doesn't exceed the given width. Characters at the end of the original
	 * string are replaced with an ellipsis ("..."). The result is cached in
	 * the item.
	 * 
	 * @param gc
	 * @param t
	 *            the item whose text to shorten
	 * @param width
	 *            the width to shorten the text to, in pixels
	 * @return the shortened text
	 */
	String shortenText(GC gc, CTabItem t, int width)
	{
		try
		{
			// The cached text is reused only when it was computed for the same width. Any new
			// width recomputes and stores both fields.
			String shortenedText = (String) shortenedTextField.get(t);
			int shortenedTextWidth = shortenedTextWidthField.getInt(t);
			if (shortenedText == null || shortenedTextWidth != width)
			{
				shortenedText = _shortenText(gc, t.getText(), width, ELLIPSIS);
				shortenedTextWidthField.setInt(t, width);
				shortenedTextField.set(t, shortenedText);
			}

			return shortenedText;
		} catch (IllegalArgumentException | IllegalAccessException e)
		{
			// The result is null when the reflected fields cannot be read.
			Activator.getDefault().log.severe("Failed to access shortened text", e);
			return null;
		}

	}

	String _shortenText(GC gc, String text, int width, String ellipses)
	{
		// Text that already fits is returned unchanged, without an ellipsis.
		if (gc.textExtent(text, FLAGS).x <= width)
		{
			return text;
		}
		int w = gc.textExtent(ellipses, FLAGS).x;
		int l = text.length();
		TextLayout layout = new TextLayout(parent.getDisplay());
		layout.setText(text);
		// Steps back one grapheme cluster at a time, so combined characters are never split. For
		// example, "Console" in a narrow tab might become "Con...".
		int offset = layout.getPreviousOffset(l, SWT.MOVEMENT_CLUSTER);
		while (offset > 0)
		{
			text = text.substring(0, offset);
			if (gc.textExtent(text, FLAGS).x + w <= width)
				break;
			offset = layout.getPreviousOffset(offset, SWT.MOVEMENT_CLUSTER);
		}
		// The TextLayout holds native resources, so it is disposed before returning.
		layout.dispose();
		// If no prefix fits together with the ellipsis, only the first character is returned,
		// without an ellipsis.
		return offset == 0 ? text.substring(0, 1) : text + ellipses;
	}

}
