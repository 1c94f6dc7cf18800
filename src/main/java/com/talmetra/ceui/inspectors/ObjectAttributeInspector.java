/*
 * Shows the attributes of the selected scene objects as label and value rows, and lets the user
 * add, edit, remove and set them. On each selection change, updateRows rebuilds the shared rows
 * list from the model's attribute map and syncs it into the combo container. Edits go through the
 * inner list adapter and row adapter. Each edit snapshots a CEObjectAttributeMap before and after
 * changing the objects, and commits the pair through AttributeOperations inside an
 * OperationManager op level. createPartControl must resolve the model before the list adapter and
 * container are built, because both read it.
 */
package com.talmetra.ceui.inspectors;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.CGABackendInfo.SimpleType;
import com.esri.lang.cga.CGABackendInfo.Type;
import com.esri.lang.cga.ast.Annotation;
import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IAttributesRow;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.AttributeOperations;
import com.talmetra.cemodel.AttributeRow;
import com.talmetra.cemodel.AttributeRow.ArrayRow;
import com.talmetra.cemodel.AttributeRow.BoolRow;
import com.talmetra.cemodel.AttributeRow.FloatRow;
import com.talmetra.cemodel.AttributeRow.StringRow;
import com.talmetra.cemodel.CEInputDialog;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.cemodel.ICEStreetBlock;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.editors.CEModelEditor;
import com.talmetra.cga.CEStaticModel;
import com.talmetra.cga.CGAUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.corebounce.adapters.ListAdapter;
import org.corebounce.caf.IPathResolver;
import org.corebounce.caf.IPromoteToDerivableSource;
import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.collections.MultiMap;
import org.corebounce.editors.EditorUtilities;
import org.corebounce.inspectors.IMultiObjectListener;
import org.corebounce.inspectors.Inspector;
import org.corebounce.inspectors.InspectorInput;
import org.corebounce.inspectors.MultiEditInspector;
import org.corebounce.operations.IHasOwnUndo;
import org.corebounce.operations.OperationManager;
import org.corebounce.operations.OperationManager.OP;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.ui.Activator;
import org.corebounce.ui.CBTableConfigurer;
import org.corebounce.ui.IRowManager;
import org.corebounce.ui.InputVerifiers;
import org.corebounce.ui.TableEditSupport;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

@SuppressWarnings("restriction")
public final class ObjectAttributeInspector extends MultiEditInspector<IAttributeObject> implements
		IMultiObjectListener<IAttributeObject> {

	/**
	 * Built once in createPartControl and nulled in disposeInspectorAdapter. updateRows and
	 * objectsAdded check it for null, but addOrEditAttribute uses it directly.
	 */
	private ObjectAttributeComboContainer gLabelAndComboContainer = null;

	public final static String EDIT_LIST  = I18N.EDIT_LIST_.value();
	public final static String EDIT_TABLE = I18N.EDIT_TABLE_.value();


	private static final boolean DBG = false;

	private ListAdapter<AttributeRow> attributes;
	/**
	 * The same list instance is handed out by ObjAttrListAdapter.getFromModel and getRows.
	 * updateRows clears and refills it in place, so holders of the reference see the new rows.
	 */
	List<AttributeRow> rows = new LinkedList<AttributeRow>();
	/**
	 * Resolved from the lead object by setModel. Every attribute map read and every committed
	 * operation goes through it.
	 */
	private CEModel model;

	/**
	 * A single static verifier shared by every dialog this class opens. errmsg keeps the message
	 * from the most recent failed isValid call.
	 */
	private static final InputVerifiers.AbstractVerifier objectAttributeVerifier = new InputVerifiers.AbstractVerifier() {
		private String errmsg;

		@Override
		public boolean isValid(String text) {
			// Checks run in order and the first failure wins. For example, "" reports the
			// empty-name message, "a.src" reports the suffix, and "/ce/x" reports the prefix.
			// Names under "/ce/" are also filtered out of the rows by updateRows.
			if (text.isEmpty()) {
				errmsg = I18N.NAME_CAN_NOT_BE_EMPTY.value();
				return false;
			}

			if (text.endsWith(".src")) {
				errmsg = "Invalid suffix : .src";
				return false;
			}

			if (text.startsWith("/ce/")) {
				errmsg = "Invalid prefix : /ce/";
				return false;
			}

			return true;
		}

		// Returning true for every keystroke leaves all validation to isValid.
		protected boolean allowChange(String text) {
			return true;
		}

		@Override
		public String getErrorMessage() {
			return errmsg;
		}
	};

	public void createPartControl(final Inspector inspector, Composite parent) {
		createAddonMenu(parent, "toolbar:com.talmetra.ceui.inspector.objectattributes.menu");

		createContent(parent);
		// Must run before createListAdapter and createLabelAndComboContainer, since the container
		// receives model and the adapters read it.
		setModel();
		attributes = this.createListAdapter();

		if (gLabelAndComboContainer == null) {
			createLabelAndComboContainer();

		}

		// Registered last, so objectsAdded, objectsRemoved and objectsChanged only fire once the
		// container and adapter exist.
		this.getInput().addMultiObjectListener(this);
	}

	private void createLabelAndComboContainer() {
		((Composite) this.getContent().get()).setLayout(new GridLayout(1, false));
		gLabelAndComboContainer = new ObjectAttributeComboContainer((Composite) this.getContent().get(), SWT.NONE);
		gLabelAndComboContainer.setRowAdapter(this.createRowAdapter());
		// Fills horizontally and grabs extra width but not extra height, in a one-column grid.
		GridData gdata = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gLabelAndComboContainer.setLayoutData(gdata);
		gLabelAndComboContainer.setModel(model);
		gLabelAndComboContainer.setInput(this.getInput());
	}

	@Override
	public void disposeInspectorAdapter() {
		if (gLabelAndComboContainer != null) {
			gLabelAndComboContainer.disposeInternal();
			gLabelAndComboContainer = null;
		}
		getInput().removeMultiObjectListener(this);
		super.disposeInspectorAdapter();
	}

	/**
	 * Takes the model from the lead object. A derivable uses its source's model, a derivable
	 * source its own, and a layer object its own. Any other type leaves model unchanged, and the
	 * assert only fires when assertions are enabled.
	 */
	private void setModel() {
		IAttributeObject selection = getInput().getObject();
		if (selection instanceof IDerivable)
			model = (CEModel) ((IDerivable) selection).getDerivableSource().getModel();
		else if (selection instanceof IDerivableSource)
			model = (CEModel) ((IDerivableSource) selection).getModel();
		else if (selection instanceof ICELayerObject)
			model = ((ICELayerObject) selection).getModel();
		assert model != null;
	}

	/**
	 * Each derivable is replaced by its promoted source, and when that is a derivable source, all
	 * its derivables are added too. The identity set collapses repeats by reference. For example,
	 * two derivables of one source give that source plus its derivables once. removeRow uses this
	 * so a removal reaches every sibling.
	 */
	private Set<IAttributeObject> selectionWithDerivableSources() {
		Set<IAttributeObject> selection = new IdentityHashSet<IAttributeObject>();
		for (IAttributeObject obj : getInput().getObjects(null))
			if (obj instanceof IDerivable) {
				IAttributeObject source = (IAttributeObject) ((IDerivable) obj).tryPromoteToDerivableSource();
				selection.add(source);
				if(source instanceof IDerivableSource)
					CollectionUtilities.addAll(selection, ((IDerivableSource)source).getDerivables(false));
			} else
				selection.add(obj);
		return selection; 
	}
	
	/**
	 * Like selectionWithDerivableSources, but without the source's other derivables. setValue
	 * writes only to the promoted sources and the plain objects.
	 */
	private Set<IAttributeObject> selectionWithDerivablesPromotedToSources() {
		Set<IAttributeObject> selection = new IdentityHashSet<IAttributeObject>();
		for (IAttributeObject obj : getInput().getObjects(null))
			if (obj instanceof IDerivable) {
				IAttributeObject source = (IAttributeObject) ((IDerivable) obj).tryPromoteToDerivableSource();
				selection.add(source);
			} else
				selection.add(obj);
		return selection; 
	}

	private ListAdapter<AttributeRow> createListAdapter() {
		return new ObjAttrListAdapter();
	}

	/**
	 * Routes table row actions back to the inspector. Removals are committed here through
	 * AttributeOperations rather than by the generic adapter.
	 */
	class ObjAttrListAdapter extends ListAdapter<AttributeRow> implements IHasOwnUndo {

		@Override
		protected AttributeRow createRow(AttributeRow row) {
			return ObjectAttributeInspector.this.createRow(row);
		}

		@Override
		protected List<AttributeRow> getFromModel() {
			return rows;
		}

		@Override
		public void removeRow(int idx) {
			AttributeRow row = get().get(idx);
			// The old snapshot must be taken before any removeValue call and the new one after all
			// of them. The committed pair describes exactly the removal.
			Set<IAttributeObject> selection = selectionWithDerivableSources();
			CEObjectAttributeMap oldVal = new CEObjectAttributeMap(selection, model.getAttributeMap());
			for (IAttributeObject o : selection)
				row.removeValue(o);
			CEObjectAttributeMap newVal = new CEObjectAttributeMap(selection, model.getAttributeMap());
			try {
				// The values are already removed whatever incOpLevel returns. An undoable
				// operation is recorded only when it returns true, and decOpLevel in finally keeps
				// the level balanced even if recording throws.
				if (OperationManager.incOpLevel()) {
					AttributeOperations.removeAttributes(OP.COMMIT, model, oldVal, newVal);
				}
			}  finally {
				OperationManager.decOpLevel();
			}
		}

		@Override
		public String getRowLabel() {
			return I18N.OBJECT_ATTRIBUTE.value();
		}

		@Override
		public AttributeRow editRow(int idx) {
			AttributeRow row = get().get(idx);
			return ObjectAttributeInspector.this.editRow(row);
		}
	}

	AttributeRow createRowWithUI() {
		// Defaults to name "myAttribute", value "0.0" and type FLOAT. Cancelling returns null and
		// adds nothing.
		CEInputDialog d = createInputDialog(com.talmetra.cemodel.I18N.CREATE_ATTRIBUTE.value(), "myAttribute", "0.0", CGABackendInfo.Type.FLOAT);
		try {
			if (d.open() != IDialogConstants.OK_ID)
				return null;
			return addOrEditAttribute(null, d.getName(), d.getTypedValue(), d.getType());
		} finally {
			d.close();
		}
	}
	private AttributeRow editRowWithUI(AttributeRow row) {
		// The dialog is prefilled with the lead object's value. Cancelling returns the same row
		// untouched.
		CEInputDialog d = createInputDialog(I18N.EDIT_ATTRIBUTES.value(), row.getName(),
				row.getValue(getInput().getObject()), row.getType());
		try {
			if (d.open() != IDialogConstants.OK_ID)
				return row;
			String name = d.getName();
			CGABackendInfo.Type type = d.getType();
			row = addOrEditAttribute(row, name, d.getTypedValue(), type);
		} finally {
			d.close();
		}
		return row;
	}

	private CEInputDialog createInputDialog(String title, String name, Object value, CGABackendInfo.Type type) {
		CEInputDialog d = new CEInputDialog(((Composite) getContent().get()).getShell(), title, objectAttributeVerifier);
		d.setInitialName(name);
		d.setInitialValue(AttributeRow.value2string(value));
		d.setType(type);
		return d;
	}

	/**
	 * 
	 * @param row the input row to edit, null to create a new one
	 * @param name attribute name
	 * @param v value
	 * @param type type to set, can be null. So, if dialog returns null we simply return null
	 * @return the created or edited row
	 */
	private AttributeRow addOrEditAttribute(AttributeRow row, String name, Object v, Type type) {
		
		// A null type from the dialog means nothing is created or changed.
		if(type == null)
			return null;
		
		// A new row, a rename or a type change rewrites the attribute on the selection. For
		// example, editing row "height" of type FLOAT to "h2" is a change, while keeping "height"
		// and FLOAT with only a new value takes the else branch.
		boolean shouldChangeAttr = row == null || !name.equals(row.getName()) || !type.equals(row.getType());

		if (shouldChangeAttr) {
			// create new row. Apply value to all selection
			if (row == null)
				name = getUniqueName(name);
			IdentityHashSet<IAttributeObject> selection = getSelectedObjects();

			CEObjectAttributeMap oldValues = new CEObjectAttributeMap(selection, model.getAttributeMap());

			// Old values are removed after the old snapshot and before createRow. A rename then
			// leaves no entry under the previous name, and the snapshot pair covers both steps.
			if (row != null)
				for (IAttributeObject o : selection)
					row.removeValue(o);

			AttributeRow newRow = createRow(name, v, type, selection);
			CEObjectAttributeMap newValues = new CEObjectAttributeMap(selection, model.getAttributeMap());
			try {
				if (OperationManager.incOpLevel()) {
					if (row == null)
						AttributeOperations.addAttributes(OP.COMMIT, model, oldValues, newValues);
					else {
						gLabelAndComboContainer.clear();
						AttributeOperations.changeAttributes(OP.COMMIT, model, oldValues, newValues,
								I18N.EDIT_ATTRIBUTES.value());
					}
				}
			}  finally {
				OperationManager.decOpLevel();
			}
			row = newRow;
		} else
			gLabelAndComboContainer.setValue(row, v, 0);
		return row;
	}

	private String getUniqueName(String name) {
		// Names are collected from the lead object promoted to its derivable source: its array
		// names and its parent's, plus the names stored under its UUID and sub-object id.
		// makeUniqueByNumber then numbers the requested name when it clashes with one of these.
		IAttributeObject selection = getLeadSelection(true);
		Set<String> names = new HashSet<String>();
		model.getAttributeMap().getArrayNamesObjectAndParent(selection, names);
		names.addAll(model.getAttributeMap().getNames(selection.getUUID(), selection.getSubObjId(), new HashSet<String>()));
		name = TextUtilities.intern(TextUtilities.makeUniqueByNumber(name, names, true));
		return name;
	}

	/**
	 * Returns selected objects. Street blocks are returned as they are, the other
	 * objects are replaced by the derivable sources of their derivables.
	 * @return
	 */
	private IdentityHashSet<IAttributeObject> getSelectedObjects() {
		IdentityHashSet<IAttributeObject> selection = new IdentityHashSet<IAttributeObject>();
		List<IAttributeObject> rest = new ArrayList<IAttributeObject>(getInput().size());

		// Street blocks go straight into the result. Other objects reach it only as promoted
		// sources of the derivables found by findDerivables, and the identity set keeps each
		// source once.
		for (IAttributeObject o : getInput().getObjects(null)) {
			if (o instanceof ICEStreetBlock)
				selection.add(o);
			else
				rest.add(o);
		}

		for (IDerivable d : CGAUtilities.findDerivables(rest.toArray(new IAttributeObject[rest.size()])))
			selection.add((IAttributeObject) d.tryPromoteToDerivableSource());

		return selection;
	}


	private AttributeRow createRow(String name, Object v, Type type, IdentityHashSet<IAttributeObject> objects) {
		AttributeRow row = null;
		// Array types are tested first, so an array type never matches the scalar branches. Each
		// selected object then gets the same value v.
		if (type.isArray())
			row = new ArrayRow(model.getAttributeMap(), name, type);
		else if (type == Type.STR)
			row = new StringRow(model.getAttributeMap(), name);
		else if (type == Type.BOOL)
			row = new BoolRow(model.getAttributeMap(), name);
		else if (type == Type.FLOAT)
			row = new FloatRow(model.getAttributeMap(), name);

		for (IAttributeObject o : objects) {
			row.addAttribute(o, v);
		}

		return row;
	}


	private OAIRowAdapter createRowAdapter() {
		return new OAIRowAdapter();
	}

	/**
	 * Handed to the combo container as its value source and writer, working on the inspector's
	 * input and model.
	 */
	public class OAIRowAdapter implements IAttributeValueProvider<AttributeRow> {

		protected OAIRowAdapter() {
			
		}
		@Override
		public Object getValue(AttributeRow row) {
			// Starts from the lead object's value. When the selection has at most MAX_OBJECTS
			// objects, every object is compared with deepEquals, which also compares array
			// contents. Any mismatch yields "?". For example, heights 3 and 5 show "?". Larger
			// selections show the lead value only.
			IAttributeObject lead = getLeadSelection(false);

			Object ret = row.getValue(lead);

			if (getInput().size() <= MAX_OBJECTS) {
				for (IAttributeObject o : getInput().getObjects(null))
					if (!Objects.deepEquals(ret, row.getValue(o)))
						return "?";
			}
			return ret;
		}

		protected boolean checkIfArrayTypeAndSizeAreTheSameForObjects(IAttributeObject[] objects, CEObjectAttributeMap attrMap,
				String name) {
			int size = -1;
			SimpleType type = null;
			// Zero or one object always passes. Otherwise each object must match the first
			// object's array size and its type for this name.
			if (objects.length > 1) {
				size = attrMap.getArraySize(objects[0], name);
				type = attrMap.getType(objects[0], name);
				for (int i = 1; i < objects.length; ++i)
					if (attrMap.getArraySize(objects[i], name) != size)
						return false;
					else if (attrMap.getType(objects[i], name) != type)
						return false;
			}
			return true;
		}

		@Override
		public String getTooltipText(AttributeRow row) {
			// The tooltip appears exactly when getValue skipped the comparison and showed only the
			// lead value.
			return getInput().size() > MAX_OBJECTS ? TOOLTIP_LEAD_SELECTION_ONLY : null;
		}

		@Override
		public void setValue(AttributeRow row, Object value, boolean live) {
			Object current = getValue(row);
			Set<IAttributeObject> selection = selectionWithDerivablesPromotedToSources();
			// CLEAR, or a value equal to what is shown, changes nothing. Since a mixed selection
			// shows "?", any typed value then differs and is written to all objects.
			if (value == TableEditSupport.CLEAR || Objects.deepEquals(value, current))
				return;

			try {
				// With the op level accepted, the writes are bracketed by snapshots and committed.
				// Otherwise they are applied without a recorded operation. updateRows runs in both
				// cases.
				if (OperationManager.incOpLevel()) {
					CEObjectAttributeMap oldState = new CEObjectAttributeMap(selection, model.getAttributeMap());
					for (IAttributeObject object : selection)
						row.setValue(object, value);
					CEObjectAttributeMap newState = new CEObjectAttributeMap(selection, model.getAttributeMap());
					AttributeOperations.changeAttributes(OP.COMMIT, model, oldState, newState,
							AttributeOperations.getChangeAttrOpName(row.getName()));
				} else
					for (IAttributeObject object : selection)
						row.setValue(object, value);
				updateRows();
			}  finally {
				OperationManager.decOpLevel();
			}			
		}

		@Override 
		public String getRefFile() {
			// Tried in order: a static model uses the current editor's file. A derivable's rule
			// base is resolved through IPathResolver. Anything still unresolved falls back to the
			// editor's file. Null is returned when no file is found.
			IResource res = null;
			IAttributeObject leadSelection = getLeadSelection(false);
			String ruleBase = null;

			if(leadSelection instanceof CEStaticModel) {
				res = EditorUtilities.getIFile(CEModelEditor.getCurrentCEEditor().getEditorInput());
				if(res != null)
					return TextUtilities.toString(res.getFullPath());
			}

			if( leadSelection instanceof IDerivable )
				ruleBase = ((IDerivable)leadSelection).getRuleBase();

			if( ruleBase != null && leadSelection instanceof IPathResolver )
				res = ((IPathResolver)leadSelection).resolve(ruleBase);

			if(res == null)
				res = EditorUtilities.getIFile(CEModelEditor.getCurrentCEEditor().getEditorInput());

			return res != null ? TextUtilities.toString(res.getFullPath()) : null ;
		}

		public InspectorInput<IAttributeObject> getInput() {
			return ObjectAttributeInspector.this.getInput();
		}

		public CEObjectAttributeMap getAttrMap() {
			return model.getAttributeMap();
		}

		@Override
		public String getLabelTooltipText(AttributeRow row) {
			return row.getUIName();
		}

		@Override
		public String formatValue(AttributeRow row, Object value) {
			// Null values render as "NULL" instead of being passed to the row's formatter.
			return value != null ? row.formatValue(value) : "NULL";
		}

		
	}

	public void objectsAdded(InspectorInput<IAttributeObject> input, Collection<? extends IAttributeObject> objects) {
		// The container gets the new input before the rows are rebuilt, so rebuilt rows refer to
		// the current selection.
		if (gLabelAndComboContainer != null)
			gLabelAndComboContainer.setInput(input);
		this.updateRows();
	}

	public void objectsRemoved(InspectorInput<IAttributeObject> input, Collection<? extends IAttributeObject> objects) {
		this.updateRows();
	}

	public void objectsChanged(InspectorInput<IAttributeObject> input) {
		this.updateRows();
	}

	void updateRows() {
		if (rows == null) {
			return;
		}

		// Rows are cleared before the empty-selection check, so an empty selection leaves no rows.
		rows.clear();
		Set<String> allNames = new HashSet<String>();

		CEObjectAttributeMap attrMap = model.getAttributeMap();

		if (this.getInput().getObject() == null)
			return;

		// For each object, names at sub-object id -1 are collected, plus names at its own
		// sub-object id when it has one. The set merges names shared by several objects.
		for (IAttributeObject o : getInput().getObjects(null)) {
			UUID uuid = o.getUUID();
			attrMap.getNames(uuid, -1, allNames);
			if (o.getSubObjId() != -1)
				attrMap.getNames(uuid, o.getSubObjId(), allNames);
		}

		Set<String> sorted = new TreeSet<String>();
		for (String name : allNames) {
			// Internal names under these three prefixes are never shown. The TreeSet orders the
			// rest alphabetically.
			if (name.startsWith("/ce/") || name.startsWith("/shapeTree/localEdits/") || name.startsWith("/arrayDimRows/"))
				continue;
			sorted.add(TextUtilities.intern(name));
		}

		String[] sortedNames = sorted.toArray(new String[sorted.size()]);
		CGABackendInfo.Type[] types = this.getTypes(sortedNames);

		IAttributeObject leadSelection = getLeadSelection(false);
		// types[i] belongs to sortedNames[i]. Names whose type maps to null get no row.
		for (int i = 0; i < sortedNames.length; ++i) {
			AttributeRow row = ObjectAttributeInspector.createAttributeRow(attrMap, types[i], sortedNames[i],
					leadSelection);
			if (row != null)
				rows.add(row);
		}
		if (gLabelAndComboContainer != null && !gLabelAndComboContainer.isDisposed()) {
			// The container's combos are synced to rows. If the two calls report any removed or
			// added entries, their sum is non-zero and the enclosing shelf is re-laid out.
			if ((gLabelAndComboContainer.cleanUnusedCombo(rows) + gLabelAndComboContainer.addNewLabelsAndCombos(rows,
					attributes)) > 0) {
				CBTableConfigurer.findAndAdjustPShelf(gLabelAndComboContainer);
			}

			for (AttributeRow row : rows) {
				if (row instanceof ArrayRow)
					gLabelAndComboContainer.refreshLabel(row);
				gLabelAndComboContainer.refreshComboText(row);
			}
		}
	}

	/**
	 * Types are looked up in bulk against the lead object. For each name the lead lacks, the first
	 * selected object that has a type for it is used.
	 */
	private Type[] getTypes(String[] names) {
		CEObjectAttributeMap attrMap = model.getAttributeMap();
		SimpleType[] types = new SimpleType[names.length];
		IAttributeObject leadSelection = getLeadSelection(false);
		attrMap.getTypes(leadSelection, names, types);
		Type[] result = new Type[names.length];

		for (int i = 0; i < names.length; ++i) {
			SimpleType type = types[i];
			if (type == null) {
				// get type from any of selected objects
				for (IAttributeObject obj : getInput().getObjects(null)) {
					type = attrMap.getType(obj, names[i]);
					if (type != null) {
						break;
					}
				}
			}
			result[i] = toType(type, leadSelection, names[i]);
		}
		return result;
	}

	private Type toType(SimpleType type, IAttributeObject object, String name) {
		// Array storage on the object or its parent is checked first, so a FLOAT stored as an
		// array yields its array type.
		if (model.getAttributeMap().hasArrayObjectOrParent(type, object, name)) {
			return type.toArrayType();
		}
		
		switch (type) {
		case BOOL:
			return Type.BOOL;
		case FLOAT:
			return Type.FLOAT;
		case STR:
			return Type.STR;
		// Other simple types map to null, and updateRows then skips the name.
		default:
			return null;
		}
	}

	// Registered mutable setters for the attribute name get the created row to adjust it.
	public static AttributeRow createAttributeRow(CEObjectAttributeMap attMap, Type type, String name,
			IAttributeObject bestTarget) {
		// A null type yields no row, which updateRows relies on to skip unsupported names.
		if (type == null)
			return null;
		AttributeRow row = null;
		switch (type) {
		case BOOL:
			row = new BoolRow(attMap, name);
			break;
		case BOOLA:
		case FLOATA:
		case STRA:
			row = new ArrayRow(attMap, name, type);
			break;
		case FLOAT:
			row = new FloatRow(attMap, name);
			break;
		case STR: 
		{
			String[] editableValues = null;
			String[] type1 = null;
			// The special value ranges and string types apply only when the target is a static
			// model; other string attributes get a plain StringRow.
			if (bestTarget instanceof CEStaticModel) {
				switch (name) {
				// magic attribute names
				case "Asset_File":
					type1 = CEStaticModel.STATIC_MODEL_FILE_STRING_TYPE;
					break;
				case "Mesh":
					editableValues = CEStaticModel.STATIC_MODEL_MESH_RANGE;
					break;
				case "Normals":
					editableValues = CEStaticModel.STATIC_MODEL_NORMALS_RANGE;
					break;
				case "Material_Transparency":
					editableValues = CEStaticModel.STATIC_MODEL_TRANSPARENCY_RANGE;
					break;
				case "Material_Colorize":
					type1 = Annotation.A_COLOR;
					break;
				default:
					break;
				}
			}
			row = new StringRow(attMap, name, editableValues, type1);
			break;
		}
		default:
			break;
		}

		// When the object's container is a layer with sync data, the row receives that layer's
		// field info for this name.
		if (bestTarget.getContainer() instanceof CELayer && ((CELayer) bestTarget.getContainer()).getSyncData() != null) {
			row.setFieldInfo(((CELayer) bestTarget.getContainer()).getSyncData().getField(name));
		}

		List<IObjectAttributeMutableSetter> list = attr2mutableSetter.get(name);
		if (list != null) {
			for (IObjectAttributeMutableSetter mutator : list) {
				mutator.setMutable(bestTarget, row);
			}
		}

		return row;
	}

	/**
	 * One static registry shared by all inspector instances. addMutableSetter appends, so several
	 * setters can apply to one name.
	 */
	private static final MultiMap<String, IObjectAttributeMutableSetter> attr2mutableSetter =
			new MultiMap<String, IObjectAttributeMutableSetter>();

	public static void addMutableSetter(String name, IObjectAttributeMutableSetter setter) {
		attr2mutableSetter.put(name, setter);
	}

	public boolean isInitiallyCollapsed() {
		// Starts expanded only for a static model lead object.
		return  !(getLeadSelection(false) instanceof CEStaticModel);
	}

	IAttributeObject getLeadSelection(boolean shouldPromoteToDerivableSources) {
		IAttributeObject leadSelection = getInput().getObject();
		// Promotion happens only on request and only for objects that implement
		// IPromoteToDerivableSource. Otherwise the raw lead object is returned.
		if (shouldPromoteToDerivableSources && leadSelection instanceof IPromoteToDerivableSource)
			leadSelection = (IAttributeObject) ((IPromoteToDerivableSource) leadSelection).tryPromoteToDerivableSource();
		return leadSelection;
	}
	
	public enum Operation {
		/**
		 * Each text ends with a space because RowAction appends the row manager's row label to it
		 * for the action's label.
		 */
		ADD (I18N.ADD.value()       + " ", "/icons/add_row.png"),
		DUPLICATE (I18N.DUPLICATE.value() +" ", "/icons/copy.gif"),
		DELETE(I18N.DELETE.value() +" ", "/icons/delete.gif"),
		EDIT(I18N.EDIT.value() + " ", "/icons/edit.png");
		private final String text;
		private final String icon;
		
		Operation(String text, String icon) {
			this.text = text;
			this.icon = icon;
		}
	}
	
	public static class RowAction<RT> extends Action {
		private final Operation op;
		private final IRowManager<RT> rowManager;
		private final AttributeRow row;
		
		public RowAction(IRowManager<RT> rowManager, AttributeRow row, Operation operation) {
			super(operation.text + rowManager.getRowLabel(), ImageRegistry.getPluginImageDescriptor(Activator.ID, operation.icon));
			this.rowManager = rowManager;
			this.op = operation;
			this.row = row;
		}
		
		@Override
		public void run() {
			switch(op) {
			// ADD inserts the new row directly after the one the action was built for. The other
			// operations act on that row's own index.
			case ADD: rowManager.addRow(null, rowManager.indexOf(row)+1); break;
			case DUPLICATE: rowManager.dupRow(rowManager.indexOf(row)); break;
			case DELETE: rowManager.removeRow(rowManager.indexOf(row)); break;
			case EDIT: rowManager.editRow(rowManager.indexOf(row)); break;
			}
		}
		
		@Override
		public boolean isEnabled() {
			// ADD needs no row; the other operations are enabled only with a row.
			if(op == Operation.ADD) return true;
			return row != null ? true : false;
		}
	}

	AttributeRow createRow(AttributeRow row) {
		// A null row opens the create dialog. A non-null row is copied as a new attribute with its
		// type and the lead object's value. Because addOrEditAttribute gets no row, the copy
		// receives a unique name.
		if (row == null) {
			// UI based creation;
			return createRowWithUI();
		}
		CGABackendInfo.Type type = row.getType();
		Object v = row.getValue(getInput().getObject()); 
		return addOrEditAttribute(null, row.getName(), v , type);
	}

	AttributeRow editRow(AttributeRow row) {
		if (row == null)
			return null;
		return editRowWithUI(row);
	}

	/**
	 * Returns the live list that updateRows refills, not a copy.
	 */
	public List<AttributeRow> getRows() {
		return rows;
	}

	public ListAdapter<AttributeRow> getAttributeList() {
		return attributes;
	}
}
