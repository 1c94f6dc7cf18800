// Stand-in for the host's scene model, written from the plug-in's calls: a scenario (variant) of a scene.
package com.talmetra.cemodel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * A variant owns one bit (1 to 62) of the variant value every {@link ICEVariantObject} carries. Bit 0
 * of the value tells the kind of object: set, a scenario object, in the variants whose bits it has;
 * clear, a default object, in every variant but those whose bits it has (0: in all of them). The
 * default variant ({@link CEVariants#DEFAULT_VARIANT}) owns no bit: the default objects are in it.
 */
public class CEVariant {
	public enum VisibilityType {
		/** Not shown in the variant. */
		NOT_VISIBLE,
		/** Shown because the object is in the default variant. */
		DEFAULT,
		/** Shown because the object was put in the variant. */
		VARIANT
	}

	/** The size of a variant icon. */
	public static final Point ICON_SIZE = new Point(24, 24);

	public enum IconType {
		VARIANT, ADD
	}

	private Image icon;
	private RGB iconColor;
	private String name;
	private String id;
	private RGB color;
	long mask;

	public CEVariant(String name, String id, RGB color) {
		this.name = name;
		this.id = id;
		this.color = color;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public RGB getColor() {
		return color;
	}

	public void setColor(RGB color) {
		this.color = color;
	}

	/** The icon of the variant: a disc of its color (made again when the color changed). */
	public Image getIcon() {
		if (icon == null || !java.util.Objects.equals(iconColor, color)) {
			if (icon != null) {
				icon.dispose();
			}
			iconColor = color;
			icon = createIcon(color, name, IconType.VARIANT);
		}
		return icon;
	}

	/** A new icon: a disc of the color (grey when null) with a margin of 4 (the scenario row draws icons 4 to the left, 8 narrower), with a plus sign for ADD. */
	public static Image createIcon(RGB color, String text, IconType type) {
		Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
		Image image = new Image(display, ICON_SIZE.x, ICON_SIZE.y);
		GC gc = new GC(image);
		Color fill = new Color(display, color != null ? color : new RGB(160, 160, 160));
		gc.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		gc.fillRectangle(0, 0, ICON_SIZE.x, ICON_SIZE.y);
		gc.setBackground(fill);
		gc.fillOval(4, 4, ICON_SIZE.x - 8, ICON_SIZE.y - 8);
		if (type == IconType.ADD) {
			gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
			gc.drawLine(6, ICON_SIZE.y / 2, ICON_SIZE.x - 7, ICON_SIZE.y / 2);
			gc.drawLine(ICON_SIZE.x / 2, 6, ICON_SIZE.x / 2, ICON_SIZE.y - 7);
		}
		gc.dispose();
		fill.dispose();
		return image;
	}

	/** The bit of this variant; 0 for the default variant and while the variant is in no scene. */
	public long getMask() {
		return mask;
	}

	/** The value of an object that is in this variant only: a scenario object of it (0, a default object, for the default variant). */
	public long getExclusiveValue() {
		return mask == 0 ? 0 : mask | 1L;
	}

	/** The bits that tell an object made for this variant only: its bit and the scenario object bit. */
	public long getUnsharedMask() {
		return mask | 1L;
	}

	public boolean isVisible(com.esri.prt.clients.ce.IVariantObject object) {
		long value = object.getVariant();
		return (value & 1L) != 0 ? (value & mask) != 0 : (value & mask) == 0;
	}

	public VisibilityType getVisibilityType(com.esri.prt.clients.ce.IVariantObject object) {
		if (!isVisible(object)) {
			return VisibilityType.NOT_VISIBLE;
		}
		return (object.getVariant() & 1L) == 0 ? VisibilityType.DEFAULT : VisibilityType.VARIANT;
	}

	@Override
	public String toString() {
		return name + " [" + id + "]";
	}
}
