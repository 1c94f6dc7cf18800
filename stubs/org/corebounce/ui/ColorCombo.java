// Stand-in for the host's UI framework, written from the plug-in's calls: a color field as an editable combo.
package org.corebounce.ui;

import org.corebounce.adapters.RGBAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows the color as "#rrggbb"; the list offers preset colors and, as last item, a color dialog. Choosing or
 * typing (Enter) a color sets it through the adapter; other text is ignored.
 */
public class ColorCombo extends Composite {
	public static final String NONE = "None";
	public static final String CHOOSE = "Choose...";
	private static final String[] PRESETS = { "#ffffff", "#000000", "#ff0000", "#00ff00", "#0000ff", "#ffff00", "#808080" };

	private final CBCombo combo;
	private final RGBAdapter adapter;

	public ColorCombo(Composite parent, int style, RGBAdapter adapter) {
		super(parent, style);
		this.adapter = adapter;
		setLayout(new FillLayout());
		combo = new CBCombo(this, SWT.DROP_DOWN);
		for (String preset : PRESETS)
			combo.add(preset);
		combo.add(CHOOSE);
		combo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String text = combo.getText();
				if (CHOOSE.equals(text)) {
					ColorDialog dialog = new ColorDialog(getShell());
					dialog.setRGB(adapter.get());
					RGB rgb = dialog.open();
					if (rgb != null)
						adapter.set(rgb);
					else
						refresh();
				} else if (text.startsWith("#")) {
					adapter.trySet(text);
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				if (!adapter.trySet(combo.getText()))
					refresh();
			}
		});
		org.corebounce.caf.IUpdater updater = a -> refresh();
		adapter.register(updater);
		addListener(SWT.Dispose, e -> adapter.unregister(updater));
		refresh();
	}

	private void refresh() {
		if (!combo.isDisposed())
			combo.setText(adapter.toText());
	}

	public CBCombo getCombo() {
		return combo;
	}
}
