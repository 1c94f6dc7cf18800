/*
 * Adds a variants row to a property page, below the grey-text input fields built for the inspected
 * object or objects. The row has a label, a control summarising the object's active variants and
 * an Edit button that opens EditVariantDialog. It is built in createPartControl and rebuilt by
 * refresh whenever the inspector input changes or the variant names adapter calls redraw. When the
 * object has no variants, the row is removed. disposeInspectorAdapter undoes the proxy and both
 * listener registrations made at creation.
 */
package com.talmetra.ceui.inspectors;

import com.esri.prt.clients.ce.IUIDerivable;
import com.talmetra.cemodel.CELayerGroup;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEModelTreeAdapter;
import com.talmetra.cemodel.CEVariant;
import com.talmetra.cemodel.CEVariants;
import com.talmetra.cemodel.ICEVariantObject;
import com.talmetra.ceui.I18N;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.corebounce.adapters.ObjectAdapterFactory;
import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.I18Ncaf;
import org.corebounce.caf.IUpdater;
import org.corebounce.inspectors.IMultiObjectListener;
import org.corebounce.inspectors.Inspector;
import org.corebounce.inspectors.InspectorInput;
import org.corebounce.inspectors.MultiAdaptableObjectProxy;
import org.corebounce.inspectors.MultiEditInspector;
import org.corebounce.ui.CBTableConfigurer;
import org.corebounce.ui.DefaultSelectionListener;
import org.corebounce.ui.SWTUtilities;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Text;

/**
 * This is a view component for adding a variants row to an existing properties page
 * to make it "variant aware".
 */
public class VariantInspector extends MultiEditInspector<ICEVariantObject> implements IMultiObjectListener<ICEVariantObject>, IUpdater {

	/**
	 * Cached width hint for the Edit button, shared by all instances; -1 means it has not been
	 * measured yet.
	 */
	private static int maxButtonSize = -1;

	/**
	 * Only set when several objects are inspected, and disposed in disposeInspectorAdapter.
	 */
	private MultiAdaptableObjectProxy proxy;

	/**
	 * Passed to EditVariantDialog as both of its last two arguments.
	 */
	private boolean multipleVariantsAllowed = true;

	public VariantInspector() {
		super();
	}

	private Label label;

	private Control control;

	private Button editButton;

	private AbstractAdapter<?> variantNameAdapter;

	@Override
	public void createPartControl(Inspector parent, Composite comp) {
		createContent(comp);
		final Composite content = getContent().get();
		// A single object is bound directly; several are wrapped in a proxy so one set of fields
		// edits them all.
		if (getInput().isSingleObject()) {
			ObjectAdapterFactory.createInputFieldsGreyText(content, getInput().getObject(), null, LayerNameInspector.FIELDS);
		}
		else {
			proxy = new MultiAdaptableObjectProxy(getInput());
			ObjectAdapterFactory.createInputFieldsGreyText(content, proxy, null, LayerNameInspector.FIELDS);
		}
		updateVariantsRow();
		pack(content);
		// Listens for changes to objects of the input's type, so objectsChanged can rebuild the
		// row.
		getInput().addMultiObjectListener(this, Collections.singleton(getInput().getType()));
		final ICEVariantObject object = getInput().getObject();
		variantNameAdapter = object.getVariants().getFieldInfo("NAMES").getAdapter();
		// Rebuilds the row when the variant names field changes, through redraw; undone in
		// disposeInspectorAdapter.
		variantNameAdapter.register(this);
	}

	@Override
	protected Layout createLayout() {
		return LayerNameInspector.createLayoutWithoutTopMargin();
	}

	private void updateVariantsRow() {
		if (getInput().getObject().getVariants().getVariants().size() > 0) {
			// The label, control and button are created and disposed together, so a null label
			// means the whole row is absent.
			if (label == null) {
				label = new Label(getContent().get(), SWT.NONE);
				GridData labelData = new GridData();
				labelData.horizontalIndent = 8;
				label.setLayoutData(labelData);
				label.setText(I18N.SCENARIO.value());
			}
			updateVariantsControl();
			if (editButton != null) {
				// The rebuilt control is created after the existing button, so it is moved back in
				// front of it to keep the label, control, button order in the grid.
				control.moveAbove(editButton);
			}
			else {
				editButton = new Button(getContent().get(), SWT.PUSH);
				GridData buttonData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
				buttonData.horizontalIndent = 5;
				if (getInput().getObject() instanceof IUIDerivable) {
					// Measured before the text is set; getMaxEditButtonSize changes the button
					// text while measuring, and the next step sets it back to Edit.
					buttonData.widthHint = getMaxEditButtonSize(editButton);
				}
				editButton.setLayoutData(buttonData);
				editButton.setText(I18N.EDIT_.value());
				editButton.addSelectionListener(new DefaultSelectionListener() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						new EditVariantDialog(
								VariantInspector.this.getContent().get().getShell(),
								VariantInspector.this.getInput(),
								VariantInspector.this.multipleVariantsAllowed,
								VariantInspector.this.multipleVariantsAllowed)
										.open();
					}
				});
			}

			// Checked on every rebuild, so the button follows the current tree position of the
			// inspected objects.
			boolean editable = isEditable();
			editButton.setEnabled(editable);
		}
		else {
			if (label != null) {
				label.dispose();
				label = null;
				control.dispose();
				control = null;
				editButton.dispose();
				editButton = null;
			}
		}
	}

	/**
	 * Returns false as soon as any inspected object has no parent group or a non-root parent in
	 * the current model's tree, and true otherwise, including for an empty selection.
	 */
	private boolean isEditable() {
		final CEModelTreeAdapter treeStructure = CEModel.getCEModelTreeAdapter(CEModelProvider.getDefault().getCurrentModel());
		final ICEVariantObject[] adaptedObjects = getInput().getObjects(null);
		for (ICEVariantObject adaptedObject : adaptedObjects) {
			final CELayerGroup parent = treeStructure.findParent(adaptedObject);
			if (parent == null || !parent.isRoot()) {
				return false;
			}
		}
		return true;
	}

	// Displays a list of selected variants or a list of layer names.
	private void updateVariantsControl() {
		// The control is always recreated, because which kind it is (text or canvas) depends on
		// the object's current visibility type.
		if (control != null) {
			control.dispose();
		}
		final ICEVariantObject object = getInput().getObject();

		if (CEVariants.DEFAULT_VARIANT.getVisibilityType(object) == CEVariant.VisibilityType.DEFAULT) {
			final Text text = new Text(getContent().get(), SWT.BORDER);
			text.setEditable(false);
			String string = I18N.DEFAULT_LAYER.value();
			// any variant bit besides the lowest one marks further active variants
			if ((object.getVariant() & ~1L) != 0) {
				string += " *";
			}
			text.setText(string);
			text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			control = text;
		}
		else {
			// A canvas that paints one icon per active variant, with its height fixed to the icon
			// height.
			control = new Canvas(getContent().get(), SWT.NONE);
			GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			gridData.heightHint = CEVariant.ICON_SIZE.y;
			control.setLayoutData(gridData);
			control.addPaintListener(new PaintListener() {
				@Override
				public void paintControl(PaintEvent e) {
					// Slots are 8 px narrower than an icon; the icon is drawn 4 px left of its
					// slot, so it spills 4 px into each neighbour.
					final int ITEM_SIZE = CEVariant.ICON_SIZE.x - 8;
					int x = 0;
					final int maxIcons = ((Canvas)e.widget).getClientArea().width / ITEM_SIZE;
					// One less than the number of set bits in the mask, e.g. mask 0b1011 gives 2.
					int variantCount = Long.bitCount(object.getVariant()) - 1;
					boolean overflow = variantCount > maxIcons;
					// With room for 3 slots and 5 variants, count is 3 and overflow is true: two
					// icons are drawn, then an ellipsis in the third slot.
					int count = Math.min(maxIcons, variantCount);
					int index = 0;
					List<CEVariant> variants = object.getVariants().getVariants();
					while (count > 0) {
						// Only the last slot, when not all variants fit, becomes an outlined
						// circle with a centred "...".
						if (overflow && count == 1) {
							int size = CEVariant.ICON_SIZE.y;
							int x0 = x + (ITEM_SIZE - size) / 2;
							e.gc.setAdvanced(true);
							e.gc.setAntialias(SWT.ON);
							e.gc.setForeground(SWTUtilities.BLACK);
							e.gc.drawOval(x0, 0, size - 1, size - 1);
							String ellipsis = "...";
							Point ellipsisSize = e.gc.textExtent(ellipsis);
							int x1 = x + ((ITEM_SIZE - ellipsisSize.x + 1) / 2);
							int y1 = (CEVariant.ICON_SIZE.y - ellipsisSize.y) / 2;
							e.gc.drawText(ellipsis, x1, y1, true);
						}
						else {
							CEVariant variant;
							// index persists across slots, so each icon is the next variant that
							// isVisible reports for this object, skipping the others.
							do {
								variant = variants.get(index++);
							} while (!variant.isVisible(object));
							Image image = variant.getIcon();
							e.gc.drawImage(image, x - 4, 0);
							x += ITEM_SIZE;
						}
						count--;
					}
				}
			});
		}
	}

	@Override
	public void disposeInspectorAdapter() {
		// Disposed and cleared before the listeners are removed; a second dispose call skips it.
		if (proxy != null) {
			proxy.dispose();
			proxy = null;
		}
		getInput().removeMultiObjectListener(this);
		if (variantNameAdapter != null) {
			variantNameAdapter.unregister(this);
		}
		super.disposeInspectorAdapter();
	}

	@Override
	public void objectsAdded(InspectorInput<ICEVariantObject> input, Collection<? extends ICEVariantObject> objects) {}

	@Override
	public void objectsRemoved(InspectorInput<ICEVariantObject> obj, Collection<? extends ICEVariantObject> objects) {}

	@Override
	public void objectsChanged(InspectorInput<ICEVariantObject> input) {
		refresh();
	}

	@Override
	public void redraw(AbstractAdapter<?> adapter) {
		refresh();
	}

	/**
	 * Rebuilds the row, then packs and lays out the content so a new or removed row gets its size
	 * before findAndAdjustPShelf runs.
	 */
	private void refresh() {
		updateVariantsRow();
		pack(getContent().get());
		getContent().get().layout();
		CBTableConfigurer.findAndAdjustPShelf(getContent().get());
	}

	private int getMaxEditButtonSize(Button button) {
		// Measured once per run: the widest of the Edit text and the rule-file and start-rule
		// handler labels, so these buttons can share one width.
		if (maxButtonSize < 0) {
			for (String string : new String[] { I18N.EDIT_.value(),
					I18Ncaf.t(new CGAAttributeInspector.RuleFileSelectHandler()),
					I18Ncaf.t(new CGAAttributeInspector.StartRuleSelectHandler()) }) {
				button.setText(string);
				Point size = editButton.computeSize(SWT.DEFAULT, SWT.DEFAULT);
				maxButtonSize = Math.max(maxButtonSize, size.x);
			}
		}
		return maxButtonSize;
	}

	public void setMultipleVariantsAllowed(boolean multipleVariantsAllowed) {
		this.multipleVariantsAllowed = multipleVariantsAllowed;
	}

}
