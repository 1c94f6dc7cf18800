/*
 * Implements a modal dialog that chooses where one attribute row gets its value. The choices are
 * an object attribute, a shape parameter (offered only for CGA rows), or a layer attribute picked
 * with a layer combo and an attribute combo. The constructor inspects the selected providers once
 * to decide which choices are available, and it narrows the layers by their shared variant. Widget
 * events keep `selection`, `selRow` and the three radios in step, and each event re-runs the
 * OK/message check. After the dialog closes, `close` turns the radio state into a UUID, and
 * `getSource` may write a CGA `attr` assignment into the layer's rule file before it returns that
 * UUID.
 */
package com.talmetra.ceui.inspectors;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.ast.Call;
import com.esri.lang.cga.ast.FunctionInstance;
import com.esri.lang.cga.ast.Signature;
import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IAttributeSourceRow;
import com.esri.prt.clients.ce.IVariantObject;
import com.talmetra.cemodel.CEAttribute;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.CEVariants;
import com.talmetra.cemodel.environment.CEEnvironmentLayer;
import com.talmetra.ceui.Activator;
import com.talmetra.ceui.I18N;
import com.talmetra.cga.AbstractAttributeSourceRow;
import com.talmetra.cga.CGAAttributeRow;
import com.talmetra.lang.cga.CGAFunctionEnvironment;
import com.talmetra.lang.cga.CGAGlobalBuildState;
import com.talmetra.lang.cga.FunctionEvaluation;
import com.talmetra.lang.cga.FunctionEvaluation.Channel;
import com.talmetra.text.cga.CGAChangeCollection;
import com.talmetra.text.cga.CGARefactoringUtils.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.corebounce.adapters.ListAdapter;
import org.corebounce.caf.IPathResolver;
import org.corebounce.inspectors.InspectorInput;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.math.Vector3Df;
import org.corebounce.preview.DeferredLoader;
import org.corebounce.rcp.Log;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.ui.Managed;
import org.corebounce.ui.SWTUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * The dialog is its own selection and mouse listener for every radio and combo it creates, so the
 * handlers below tell events apart by comparing the event source with the held widgets.
 */
public class SourceChooser extends TitleAreaDialog implements SelectionListener, MouseListener {

    private static final Log log = Activator.getDefault().log;

    /**
     * Row kinds for createRow. Every kind except LAYER gets a radio spanning two grid columns plus
     * a hidden filler label in the third column.
     */
    private static final int DEF = 0;
    private static final int USER = 1;
    private static final int OBJECT = 2;
    private static final int SHAPE = 3;
    private static final int LAYER = 4;

    /**
     * The attribute whose source is being chosen. Its name and type drive every lookup, the combo
     * filtering and the generated CGA text.
     */
    private final IAttributeSourceRow row;

    /**
     * shapeUI is filled only when row is a CGAAttributeRow, so code that reads these holders first
     * checks for disposal or null.
     */
    private final Managed<Button> objectUI = new Managed<Button>();
    private final Managed<Button> shapeUI = new Managed<Button>();
    private final Managed<Button> layerUI = new Managed<Button>();

    /**
     * Indices in these combos map directly into layers and layerAttrs. A placeholder item may sit
     * one past the end, and updateButtonsAndMessage treats that index as "nothing chosen".
     */
    private final Managed<Combo> layerSelUI = new Managed<Combo>();
    private final Managed<Combo> layerAttrUI = new Managed<Combo>();

    private final Managed<Label> layerImgUI = new Managed<Label>();
    /**
     * Bound to the image label in createRow. updateLayerSelection later points it at the selected
     * layer's pixmap file.
     */
    private DeferredLoader layerImgLdr;

    /** Current source selection. */
    private UUID selection;

    /** The source given when the dialog was made. */
    private final UUID initialSelection;

    /**
     * Computed once in the constructor from the selected providers. They decide which radios are
     * enabled and whether a stale incoming selection is dropped.
     */
    private final boolean selectionHasObjectAttrs;
    private final boolean selectionHasShapeAttrs;
    private final boolean hasLayerAttrs;
    private final boolean selectionHasIntersectingObjectAttrs;

    /**
     * -2 cannot equal any combo index, because getSelectionIndex returns -1 or a value of at least
     * 0. If no layer was preselected, any later valid choice counts as a re-connection. For
     * example, picking index 0 gives 0 != -2, which triggers the warning.
     */
    private int initialLayerSelection = -2;
    private int initialAttrSelection = -2;

    private final CEModel model;

    /** Known layers in model. */
    private final List<CELayer> layers;

    /** Currently selected row. */
    private LayerAttributeRow<?> selRow;

    /** Attributes available for the selected layer. */
    private final ListAdapter<LayerAttributeRow<?>> layerAttrs = new ListAdapter<SourceChooser.LayerAttributeRow<?>>() {
        // Backing list for the attribute combo, returned by getFromModel. updateLayerSelection
        // clears and refills it, then calls update; createRow returning null means the adapter
        // never creates rows itself.
        List<LayerAttributeRow<?>> data = new ArrayList<LayerAttributeRow<?>>();

        @Override
        protected LayerAttributeRow<?> createRow(LayerAttributeRow<?> selected) {
            return null;
        }

        @Override
        protected List<LayerAttributeRow<?>> getFromModel() {
            return data;
        }
    };

    private static int margin = 10;
    private static String indentString = "   ";

    /**
     * Constructor.
     */
    public SourceChooser(InspectorInput<IAttributeSourceProvider> input, UUID selection, IAttributeSourceRow row) {
        // Parents the dialog on the current display's active shell. Display.getCurrent() is only
        // non-null on the UI thread, so construction must happen there.
        super(Display.getCurrent().getActiveShell());

        this.row = row;
        this.selection = selection;
        this.initialSelection = selection;
        this.model = CEModelProvider.getDefault().getCurrentModel();

        // The providers attached to this row. Every availability check below looks only at these
        // objects.
        IAttributeSourceProvider[] objects = input.getObjects(row);

        selectionHasObjectAttrs = selectionHasObjectAttrs(objects);
        selectionHasShapeAttrs = selectionHasShapeAttrs(objects);
        selectionHasIntersectingObjectAttrs = selectionHasIntersectingObjectAttrs(objects);

        // Must run before hasLayerAttrs, which scans exactly these narrowed layers.
        layers = getLayers(objects);

        hasLayerAttrs = hasLayerAttrs(layers);

        // clear selection if selection does not exists anymore
        if (!selectionHasObjectAttrs && CEObjectAttributeMap.isObject(this.selection))
            this.selection = null;
        // Shape selections are kept here even when no shape attributes exist; only object and
        // layer selections are cleared.
        if (!hasLayerAttrs && CEObjectAttributeMap.isLayer(this.selection))
            this.selection = null;
    }

    /**
     * Keeps non-environment layers that share at least one variant bit with the objects' common
     * mask, or that are visible in the default variant. When getCommonVariant returns 0,
     * `layer.getVariant() & 0` is always 0, so only default-visible layers pass.
     */
    private List<CELayer> getLayers(IAttributeSourceProvider[] objects) {
        // gather all common variant
        long var = getCommonVariant(objects);

        // narrow layers
        List<CELayer> rv = new ArrayList<CELayer>();
        for (CELayer layer : CEModel.getCEModelTreeAdapter(model).getAllLayers(null))
            if (!(layer instanceof CEEnvironmentLayer) && ((layer.getVariant() & var) != 0 || CEVariants.DEFAULT_VARIANT.isVisible(layer)))
                rv.add(layer);
        return rv;
    }

    /**
     * ANDs the variants of all variant-aware providers together, so only bits they all share
     * survive. Providers that are not IVariantObject leave the mask untouched, so if there are
     * none, -2 is returned as is. A single default-visible provider short-cuts to 0.
     */
    private long getCommonVariant(IAttributeSourceProvider[] objects) {
        long var = -2;
        for (IAttributeSourceProvider provider : objects) {
            if (provider instanceof IVariantObject)
                if (CEVariants.DEFAULT_VARIANT.isVisible((IVariantObject) provider))
                    return 0; // short cut
                else
                    var = var & ((IVariantObject) provider).getVariant();
        }
        return var;
    }

    /**
     * Returns true at the first layer with a pixmap field, any function attributes, or any object
     * attribute names. Calling getFunctionAttribute here may attach a new empty CEAttribute to a
     * layer that had none.
     */
    private static boolean hasLayerAttrs(List<CELayer> layers) {
        for (CELayer layer : layers)
            // does layer any custom attributes?
            if (getFunctionAttribute(layer).getFieldInfo("Pixmap File") != null || !getAttributes(layer).isEmpty()
                    || !getObjectAttributeNames(layer).isEmpty())
                return true;
        return false;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        getShell().setText(I18N.ATTRIBUTE_CONNECTION_EDITOR.value());
        setTitle(I18N.SELECT_SOURCE_FOR_ATTRIBUTE_row_getName.value(row.getName()));
        setTitleImage(getCGAImage("attr"));

        // The parent area from TitleAreaDialog. A three-column grid is nested in it so the layer
        // row can put a combo and an image beside the radios.
        Composite area = (Composite) super.createDialogArea(parent);

        Composite composite = new Composite(area, SWT.NONE);
        GridLayout layout = new GridLayout(3, false);
        layout.marginLeft = margin;
        layout.marginRight = margin;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        // The label gets a "none" marker when no object attributes exist. The radio starts checked
        // if the incoming selection is the object source.
        createRow(composite, OBJECT, objectUI, I18N.OBJECT_ATTRIBUTE_selectionHasObjectAttrs_ClassUtilities_EMPTY_String_NONE_WITH_NAME_row_getName
                .value(selectionHasObjectAttrs ? "" : I18N.NONE_.value(), row.getName()), "currentRule", CEObjectAttributeMap.isObject(selection));
        objectUI.get().setEnabled(selectionHasObjectAttrs);

        // The shape row exists only for CGA attribute rows. Otherwise shapeUI is never set, which
        // is why later reads guard against null.
        if (row instanceof CGAAttributeRow) {
            createRow(composite, SHAPE, shapeUI, I18N.SHAPE_PARAMETER_selectionHasShapeAttrs_ClassUtilities_EMPTY_String_NONE_WITH_NAME_row_getName
                    .value(selectionHasShapeAttrs ? "" : I18N.NONE_.value(), row.getName()), "shape", CEObjectAttributeMap.isShape(selection));
            shapeUI.get().setEnabled(selectionHasShapeAttrs);
        }

        // No static image is passed for the layer row. Its image label shows the chosen layer's
        // pixmap instead, loaded by layerImgLdr.
        createRow(composite, LAYER, layerUI, I18N.LAYER_ATTRIBUTE.value(), null, CEObjectAttributeMap.isLayer(selection));
        // The whole layer block is disabled only when neither the layers nor any intersecting
        // object offer something to connect.
        if (!hasLayerAttrs && !selectionHasIntersectingObjectAttrs) {
            layerUI.get().setEnabled(false);
            layerSelUI.get().setEnabled(false);
            layerAttrUI.get().setEnabled(false);
        }

        // Drawn on the dialog parent rather than on the grid, so the line separates the whole area
        // from the button bar.
        SWTUtilities.hline(parent, 3);

        return area;
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        // The OK button exists only after super.createButtonBar returns. updateButtonsAndMessage
        // calls getButton(OK), so it must run after this line and not from createDialogArea.
        Control rv = super.createButtonBar(parent);
        updateButtonsAndMessage();
        return rv;
    }

    /**
     * Checks if selections attributes holds any kind of shape attribute.
     */
    private boolean selectionHasShapeAttrs(IAttributeSourceProvider[] objects) {
        // True if any selected object has a shape key for this row's name and type.
        CEObjectAttributeMap map = model.getAttributeMap();
        for (IAttributeSourceProvider object : objects) {
            if (AbstractAttributeSourceRow.hasShapeKey(map, row.getName(), row.getType(), object))
                return true;
        }
        return false;
    }

    /**
     * Checks if selection hold object attributes of same type.
     */
    private boolean selectionHasObjectAttrs(IAttributeSourceProvider[] objects) {

        // Object attributes are looked up under the row's own name.
        CEObjectAttributeMap map = model.getAttributeMap();
        String key = row.getName();

        for (IAttributeSourceProvider object : objects) {

            // check if the object attrs is of same type
            if (map.hasArrayOrValueObjectOrParent(row.getType(), object, key))
                return true;

            // hack: lookup if we get an array with same name
            if (row.getType() == CGABackendInfo.Type.STR) {
                // Extra check for string rows: an array stored on the object or its parent under
                // the same name also counts as available.
                Set<String> keys = new HashSet<String>();
                model.getAttributeMap().getArrayNamesObjectAndParent(object, keys);
                if (keys.contains(key))
                    return true;
            }
        }
        return false;
    }

    /**
     * Check if a selection of objects intersect with an objects holding this value.
     */
    private boolean selectionHasIntersectingObjectAttrs(IAttributeSourceProvider[] objects) {
        // Projects each selected object onto the XZ plane and asks the model which objects lie at
        // that point. Any hit that holds a value of the row's simple type under the row's name
        // counts.
        CEObjectAttributeMap map = model.getAttributeMap();

        String key = row.getName();

        for (IAttributeSourceProvider object : objects) {
            // project up
            Vector3Df pos = object.getSamplingPosXZ();
            // Uses the x and z components (c[0], c[2]) of the sampling position; height is
            // ignored.
            for (IC3DIntersectableObject hit : model.findObjects(pos.c[0], pos.c[2]))
                if (hit instanceof IAttributeSourceProvider && map.hasValueObjectOrParent(row.getType().toSimpleType(), (IAttributeSourceProvider) hit, key))
                    return true;
        }
        return false;
    }

    /**
     * Widget creation order fixes grid placement in the three-column layout, so the sequence of
     * widgets within each case matters. Each radio also gets the mouse listener so a double-click
     * can confirm the dialog.
     */
    private void createRow(Composite parent, int type, Managed<Button> holder, String name, String img, boolean isSelected) {
        holder.set(new Button(parent, SWT.RADIO));
        holder.get().setText(indentString + name);
        switch (type) {
        case DEF:
        case USER:
        case OBJECT:
        case SHAPE:
            // The radio spans two columns, and the invisible label fills the third to keep later
            // rows aligned.
            holder.get().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
            holder.get().setSelection(isSelected);
            holder.addSelectionListener(this);
            holder.addMouseListener(this);
            Label dummy1 = new Label(parent, SWT.NONE);
            dummy1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
            dummy1.setVisible(false);
            break;
        case LAYER:

            // The layer radio takes one column so the layer combo can sit beside it. The image
            // label then spans two rows in the third column.
            holder.get().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
            holder.get().setSelection(isSelected);
            holder.addSelectionListener(this);
            holder.addMouseListener(this);

            layerSelUI.set(new Combo(parent, SWT.READ_ONLY));
            GridData comboLayout = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
            layerSelUI.get().setLayoutData(comboLayout);
            layerSelUI.addSelectionListener(this);
            layerImgUI.set(createImageLabel(parent, img, 2));

            Label dummy2 = new Label(parent, SWT.NONE);
            dummy2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
            dummy2.setVisible(false);

            // No resource yet. updateLayerSelection sets one when a layer with a pixmap is chosen.
            layerImgLdr = new DeferredLoader(layerImgUI.get(), null);

            layerAttrUI.set(new Combo(parent, SWT.READ_ONLY));
            GridData attrLayout = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
            layerAttrUI.get().setLayoutData(attrLayout);
            layerAttrUI.addSelectionListener(this);

            // add a fixed-width filler next to the attribute combo
            GridData comboSize = (GridData) SWTUtilities.filler(parent, 1).getLayoutData();
            comboSize.widthHint = 72;
            comboSize.grabExcessHorizontalSpace = false;

            // attach combo with attributes
            layerAttrs.register(layerAttrUI.get());

            // Must run last, because it fills and selects entries in both combos created just
            // above.
            initLayerSelection();
            break;
        }
    }

    /**
     * First pass: select the layer whose UUID equals the incoming selection. Second pass, only if
     * the first found nothing: select a layer whose function attribute defines an attribute with
     * the row's name and type. The inner break leaves only the inner loop, so with several
     * matching layers the last one ends up selected. Whatever ends up selected is recorded as the
     * initial indices for re-connection detection.
     */
    private void initLayerSelection() {
        int idx = 0;
        for (CELayer layer : layers) {
            layerSelUI.get().add(layer.getLabel());
            if (selection != null && selection.equals(layer.getUUID())) {
                layerSelUI.get().select(idx);
                updateLayerSelection(layer);
            }
            idx++;
        }

        // check for initial
        if (layerSelUI.get().getSelectionIndex() < 0) {
            idx = 0;
            for (CELayer layer : layers) {
                for (String attrName : getFunctionAttribute(layer).getAttributeNames(row.getType()))
                    if (attrName.equals(row.getName())) {
                        layerSelUI.get().select(idx);
                        updateLayerSelection(layer);
                        break;
                    }
                idx++;
            }
        }

        // Nothing matched, so a placeholder item is appended at index layers.size(). That index is
        // then invalid for updateButtonsAndMessage, and the attribute combo stays disabled until a
        // real layer is picked.
        if (layerSelUI.get().getSelectionIndex() < 0) {
            layerSelUI.get().add(I18N.SELECT_LAYER.value());
            layerSelUI.get().select(layerSelUI.get().getItemCount() - 1);
            layerAttrUI.get().setEnabled(false);
        } else
            initialLayerSelection = layerSelUI.get().getSelectionIndex();

        // When a layer was selected, updateAttributeSelection has already added its own
        // placeholder if needed, so this branch mainly covers the case where no layer is selected.
        if (layerAttrUI.get().getSelectionIndex() < 0) {
            layerAttrUI.get().add(I18N.SELECT_SOURCE.value());
            layerAttrUI.get().select(layerAttrUI.get().getItemCount() - 1);
        } else
            initialAttrSelection = layerAttrUI.get().getSelectionIndex();
    }

    /**
     * The object-attribute getter names that LayerAttributeRow.matches looks for in a layer
     * attribute's calls.
     */
    private static boolean isGetObjectAttr(String name) {
        if (name.equals("getObjectAttr") || name.equals("getBoolObjectAttr") || name.equals("getFloatObjectAttr") || name.equals("getStringObjectAttr")
                || name.equals("getBoolArrayObjectAttr") || name.equals("getFloatArrayObjectAttr") || name.equals("getStringArrayObjectAttr"))
            return true;
        return false;
    }

    /**
     * Rebuilds the attribute list for one layer. Channel rows are added only if the layer has a
     * pixmap, object attribute rows are always added, and function attributes are added only when
     * their return type equals the row's type. The list is sorted by name before the combo is
     * refreshed, then the current selection is restored.
     */
    private void updateLayerSelection(CELayer layer) {
        layerAttrs.get().clear();

        CEAttribute f = getFunctionAttribute(layer);

        // add custom channels
        if (f instanceof IPathResolver && f.getFieldInfo("Pixmap File") != null) {

            // use deferred loader to load the image and update swt widgets
            layerImgLdr.setResource((IFile) ((IPathResolver) f).resolve((String) f.getFieldInfo("Pixmap File").getAdapter().get()));

            // add rows
            for (Channel ch : Channel.values())
                layerAttrs.get().add(new LayerAttributeRow<FunctionEvaluation.Channel>(row, ch.toString(), ch));
        }

        // add object attributes
        for (String name : getObjectAttributeNames(layer))
            layerAttrs.get().add(new LayerAttributeRow<Object>(row, name, null));

        for (FunctionInstance fi : f.getAttributes()) {
            assert (fi.isAttribute());
            // add all attributes of same type
            if (fi.getSignature().getReturnType().toType() != row.getType())
                continue;

            layerAttrs.get().add(new LayerAttributeRow<FunctionInstance>(row, fi.definition.getName(), fi));
        }

        // Sorting by name makes combo index i equal to list index i after update. The selection
        // code below and the index checks elsewhere rely on that.
        Collections.sort(layerAttrs.get());
        layerAttrs.update();

        updateAttributeSelection(layer);
    }

    /**
     * For each layer attribute named like the row, selects every list entry that matches it; when
     * several match, the last index wins. If none match, a placeholder is appended and selected.
     */
    private void updateAttributeSelection(CELayer layer) {

        boolean found = false;

        // select the rows matching the layer's attribute of the same name
        for (FunctionInstance fi : getAttributes(layer)) {
            if (fi.getSignature().getName().equals(row.getName())) {
                int idx = 0;
                for (LayerAttributeRow<?> laRow : layerAttrs.get()) {
                    if (laRow.matches(fi)) {
                        layerAttrUI.get().select(idx);
                        found = true;
                    }
                    idx++;
                }
            }
        }

        // add placeholder entry
        if (!found) {
            layerAttrUI.get().add(I18N.SELECT_SOURCE.value());
            layerAttrUI.get().select(layerAttrUI.get().getItemCount() - 1);
        }

        // Enabled even when the placeholder is selected, so the user can pick a real attribute.
        layerAttrUI.get().setEnabled(true);
    }

    /**
     * Decides whether OK is enabled and which message is shown. With the layer radio on, a combo
     * index at or beyond its list size means a placeholder is chosen. For example, with 3 layers
     * the placeholder sits at index 3 and fails the check.
     */
    private void updateButtonsAndMessage() {

        boolean decentSelection = true;

        // 1st: check if user has correct selection
        if (!layerUI.isDisposed() && layerUI.get().getSelection()) {
            if (layerSelUI.get().getSelectionIndex() >= layers.size())
                decentSelection = false;
            if (layerAttrUI.get().getSelectionIndex() >= layerAttrs.get().size())
                decentSelection = false;

            // check for a re-connection
            if (decentSelection) {
                // A valid layer choice that differs from the initial indices warns that other
                // objects may be affected. The early return skips the radio check below, which is
                // not needed here because the layer radio is on.
                if (layerSelUI.get().getSelectionIndex() != initialLayerSelection ||
                        layerAttrUI.get().getSelectionIndex() != initialAttrSelection) {
                    getButton(Dialog.OK).setEnabled(decentSelection);
                    setMessage(I18N.YOU_ARE_RE_CONNECTING_AN_EXISTING_LAYER_ATTRIBUTE_WHICH_MIGHT_AFFECT_OTHER_OBJECTS.value(), IMessageProvider.WARNING);
                    return;
                }
            }
        }

        getButton(Dialog.OK).setEnabled(decentSelection);

        if (!layerUI.isDisposed() && layerUI.get().getSelection()) {
            setMessage(I18N.TIP_SELECT_LAYER_IN_THE_SCENE_EDITOR_TO_EDIT_THE_ATTRIBUTE_MAPPING_IN_THE_INSPECTOR
                    .value(), IMessageProvider.INFORMATION);
        }

        // Guards against shapeUI never having been set and against widgets already being disposed.
        boolean s1 = objectUI.get() != null && !objectUI.get().isDisposed() && objectUI.get().getSelection();
        boolean s2 = layerUI.get() != null && !layerUI.get().isDisposed() && layerUI.get().getSelection();
        boolean s3 = shapeUI.get() != null && !shapeUI.get().isDisposed() && shapeUI.get().getSelection();

        // With no radio selected there is nothing to return, so OK stays disabled.
        if (!(s1 || s2 || s3)) {
            getButton(Dialog.OK).setEnabled(false);
        }
    }

    //
    // util
    // 

    public static Collection<FunctionInstance> getAttributes(CELayer layer) {
        return getFunctionAttribute(layer).getAttributes();
    }

    /**
     * Lazily creates and stores an empty CEAttribute on layers that have none. Every helper that
     * reads attributes through this method can therefore modify the layer.
     */
    private static CEAttribute getFunctionAttribute(CELayer layer) {
        CEAttribute attribute = layer.getFunctionAttribute();
        if (attribute == null)
            attribute = layer.setFunctionAttribute(new CEAttribute(layer));
        return attribute;
    }

    private static Label createImageLabel(Composite parent, String imageName, int span) {
        Label img = new Label(parent, SWT.NONE);
        // Aligned to the end of its cell, with a fixed 72×72 size hint. span sets the vertical
        // span, so the label covers that many grid rows.
        GridData gd = new GridData(SWT.END, -1, false, false, 1, span);
        gd.heightHint = 72;
        gd.widthHint = 72;
        if (imageName != null)
            img.setImage(getCGAImage(imageName));
        img.setLayoutData(gd);
        return img;
    }

    private static Image getCGAImage(String name) {
        // Icons come from the CGA language plugin and are requested at 72×72.
        return ImageRegistry.getPluginImage(com.talmetra.lang.cga.Activator.ID, "/icons/cga_64x64/" + name + ".png", 72, 72);
    }

    @Override
    public boolean close() {
        // Only an OK close rewrites selection, from the radio state in the order object, shape,
        // layer. updateButtonsAndMessage keeps OK disabled while the layer placeholder is
        // selected, so idx indexes layers here.
        if (getReturnCode() == Dialog.OK) {
            selection = null;
            if (!objectUI.isDisposed() && objectUI.get().getSelection())
                selection = CEObjectAttributeMap.OBJECT_UUID;
            else if (!shapeUI.isDisposed() && shapeUI.get().getSelection())
                selection = CEObjectAttributeMap.SHAPE_UUID;
            else if (!layerUI.isDisposed() && layerUI.get().getSelection()) {
                int idx = layerSelUI.get().getSelectionIndex();
                selection = idx >= 0 ? layers.get(idx).getUUID() : null;
            } else
                selection = null;
        }
        return super.close();
    }

    /**
     * Returns the user selection.
     */
    public UUID getSource() {

        if (CEObjectAttributeMap.isLayer(selection) && selRow != null) {

            // selection holds a layer UUID here, as checked by isLayer above.
            CELayer layer = (CELayer) model.findLayer(selection);
            CGAChangeCollection diff = new CGAChangeCollection(I18N.SET_LAYER_ATTRIBUTE.value(), true);

            String txt = selRow.getCGACode();
            CEAttribute attribute = layer.getFunctionAttribute();

            // empty code means the rule file stays unchanged
            if (txt.length() > 0) {

                // replace existing assignments
                for (FunctionInstance fi : getAttributes(layer)) {
                    if (fi.getSignature().getName().equals(row.getName())) {
                        // Newline context on both sides keeps the replacement on its own line.
                        diff.replaceFull(fi, Context.NEWLINE, txt, Context.NEWLINE);
                    }
                }

                try {
                    if (diff.isEmpty()) {
                        CGAFunctionEnvironment env = CGAGlobalBuildState.getDefault().getCGAEnvironment(attribute.getFunctionFile());
                        // Appends at the current document length, which is the end of the rule
                        // file.
                        diff.add(env, env.getDocument().getLength(), Context.NEWLINE, txt, Context.NEWLINE);
                    }
                } catch (Throwable ex) {
                    // Without the layer's rule file nothing can be connected: the source stays as
                    // it was.
                    log.warning(ex);
                    return initialSelection;
                }

                // Applies the collected edits as one change named by SET_LAYER_ATTRIBUTE.
                attribute.applyChange(diff);
            }
        }

        return selection;
    }

    /**
     * Radio events match neither branch and fall straight through to the button and message
     * update.
     */
    public void widgetSelected(SelectionEvent event) {

        if (event.getSource() == layerSelUI.get()) {
            int idx = layerSelUI.get().getSelectionIndex();
            // The image is cleared first. updateLayerSelection sets a new resource only for layers
            // with a pixmap, so other layers leave it blank.
            layerImgUI.get().setImage(null);
            if (idx >= 0 && idx < layers.size()) {
                CELayer layer = layers.get(idx);
                selection = layer.getUUID();
                // Picking a layer also switches the radio to the layer source and clears the
                // object and shape radios.
                setSourceSelection(layerUI);
                updateLayerSelection(layer);

                // remove placeholder entry
                if (layers.size() < layerSelUI.get().getItemCount())
                    layerSelUI.get().remove(layerSelUI.get().getItemCount() - 1);
            }
        } else if (event.getSource() == layerAttrUI.get()) {
            int idx = layerAttrUI.get().getSelectionIndex();
            if (idx >= 0 && idx < layerAttrs.get().size()) {
                selRow = layerAttrs.get().get(idx);

                // remove placeholder entry
                if (layerAttrs.get().size() < layerAttrUI.get().getItemCount())
                    layerAttrUI.get().remove(layerAttrUI.get().getItemCount() - 1);
            }
        }

        updateButtonsAndMessage();
    }

    /**
     * Radios in this grid are set programmatically, so exclusivity is enforced by hand: only the
     * given holder stays checked.
     */
    private void setSourceSelection(Managed<Button> selection) {
        setSourceSelection(objectUI, selection);
        setSourceSelection(shapeUI, selection);
        setSourceSelection(layerUI, selection);
    }

    private static void setSourceSelection(Managed<Button> holder, Managed<Button> selection) {
        // Compares holder identity, not the widgets' contents.
        if (!holder.isDisposed())
            holder.get().setSelection(holder == selection);
    }

    /**
     * Default selection, such as pressing Enter in a combo, is handled exactly like a normal
     * selection.
     */
    public void widgetDefaultSelected(SelectionEvent event) {
        widgetSelected(event);
    }

    /**
     * Check if the given {@link IAttributeSourceRow} uses a remapping & the given FI is a re-mapping.
     */
    static boolean isRemappedLayerAttribute(IAttributeSourceRow row, FunctionInstance fi) {
        if (!fi.isAttribute())
            return false;
        else if (!fi.getSignature().getName().equals(row.getName()))
            return true;
        return false;
    }

    /**
     * Double-clicking a radio confirms the dialog like the Return key, but only if OK is already
     * enabled. The clicked radio is checked first because close reads the radio states to build
     * the result.
     */
    public void mouseDoubleClick(MouseEvent e) {
        // emulate return key behaviour
        if (getButton(Dialog.OK).isEnabled()) {
            if (!((Button) e.getSource()).getSelection())
                ((Button) e.getSource()).setSelection(true);
            setReturnCode(OK);
            close();
        }
    }

    public void mouseDown(MouseEvent e) {
        // nop
    }

    public void mouseUp(MouseEvent e) {
        // nop
    }

    /**
     * Returns all object attributes of the given layer
     */
    private static Set<String> getObjectAttributeNames(CELayer layer) {
        Set<String> set = new HashSet<String>();
        CEObjectAttributeMap map = layer.getModel().getAttributeMap();
        for (IAttributeObject object : layer.getLayerObjects()) {
            UUID uuid = object.getUUID();
            int subObjId = object.getSubObjId();
            map.getNames(uuid, -1, set);
            if (subObjId != -1)
                map.getNames(uuid, subObjId, set);
        }

        // filter
        for (Iterator<String> it = set.iterator(); it.hasNext();) {
            String name = it.next();
            if (name.startsWith("/ce/") || name.startsWith("/arrayDimRows/"))
                it.remove();
        }

        return set;
    }

    /**
     * One entry in the attribute combo. data tells the kind: a Channel for a pixmap channel, a
     * FunctionInstance for a layer attribute, or null for an object attribute.
     */
    static class LayerAttributeRow<T> implements Comparable<LayerAttributeRow<?>> {
        private final String name;
        private final T data;
        private final IAttributeSourceRow row;

        public LayerAttributeRow(IAttributeSourceRow row, String name, T data) {
            this.name = name;
            this.data = data;
            this.row = row;
        }

        /**
         * Checks if the given func-inst matches this row.
         */
        public boolean matches(FunctionInstance fi) {
            // A channel matches by the function instance's name. A layer attribute matches when fi
            // calls a zero-argument function with this name, or has the same signature. An object
            // attribute matches when the first one-parameter object-attribute getter in fi
            // evaluates its argument to this name. Any exception during that evaluation yields
            // false.
            if (data instanceof Channel)
                return fi.getName().equals(name);
            else if (data instanceof FunctionInstance) {
                return (fi.getCall(name, 0) != null || fi.getSignature().equals(((FunctionInstance) data).getSignature()));
            } else {
                try {
                    Call call = null;
                    for (Call c : fi.getAllCalls()) {
                        Signature sig = c.getSignature();
                        if (sig.getParamCount() == 1 && isGetObjectAttr(sig.getName())) {
                            call = c;
                            break;
                        }
                    }
                    return call != null && name.equals(call.getParams()[0].evalStr());
                } catch (Throwable err) {
                    // nop
                }
            }
            return false;
        }

        @Override
        public String toString() {

            // Builds labels of the form "name (kind)", where the kind is map channel, layer
            // attribute, expression or object attribute.
            StringBuilder sb = new StringBuilder(name);
            sb.append(" (");

            if (data instanceof Channel)
                sb.append(I18N.MAP_CHANNEL.value());
            else if (data instanceof FunctionInstance)
                if (isRemappedLayerAttribute(row, (FunctionInstance) data))
                    sb.append(I18N.LAYER_ATTRIBUTE.value());
                else
                    sb.append(I18N.EXPRESSION.value());
            else
                sb.append(I18N.OBJECT_ATTRIBUTE.value());
            sb.append(')');
            return sb.toString();
        }

        /**
         * Orders by name only, so rows with equal names compare as equal. Collections.sort is
         * stable, so such rows keep their insertion order.
         */
        public int compareTo(LayerAttributeRow<?> o) {
            return this.name.compareTo(o.name);
        }

        @Override
        public boolean equals(Object obj) {
            // Equality is identity, while hashCode uses the name. Equal rows therefore always
            // share a hash.
            if (this == obj)
                return true;
            return false;
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        /**
         * Generates CGA expression.
         */
        String getCGACode() {
            StringBuilder sb = new StringBuilder("attr ").append(row.getName()).append(" = ");
            if (data instanceof Channel)
                switch (row.getType()) {
                case BOOL:
                    sb.append("bool(").append(data).append(')');
                    break;
                case FLOAT:
                    sb.append("map_01").append("(").append(data).append(", 0 , 1 )");
                    break;
                case STR:
                    sb.append("str(").append(data).append(')');
                    break;
                case BOOLA:
                    sb.append('[').append("bool(").append(data).append(')').append(']');
                    break;
                case FLOATA:
                    sb.append('[').append("map_01").append("(").append(data).append(", 0 , 1 )").append(']');
                    break;
                case STRA:
                    sb.append('[').append("str(").append(data).append(')').append(']');
                    break;
                }
            else if (data instanceof FunctionInstance) {
                // we have to add a layer-attribute here
                if (!isRemappedLayerAttribute(row, (FunctionInstance) data)) {
                    // The empty string tells getSource to leave the rule file untouched.
                    return ""; // don't change the rule file if the remapped attribute is equal to the original attribute
                }
                assert (row.getType() == ((FunctionInstance) data).getSignature().getReturnType().toType());
                sb.append(name);
            } else {
                switch (row.getType()) {
                case BOOL:
                    sb.append("getBoolObjectAttr(\"").append(name).append("\")");
                    break;
                case FLOAT:
                    sb.append("getFloatObjectAttr(\"").append(name).append("\")");
                    break;
                case STR:
                    sb.append("getStringObjectAttr(\"").append(name).append("\")");
                    break;
                case BOOLA:
                    sb.append("getBoolArrayObjectAttr(\"").append(name).append("\")");
                    break;
                case FLOATA:
                    sb.append("getFloatArrayObjectAttr(\"").append(name).append("\")");
                    break;
                case STRA:
                    sb.append("getStringArrayObjectAttr(\"").append(name).append("\")");
                    break;
                }
            }
            return sb.toString();
        }
    }
}
