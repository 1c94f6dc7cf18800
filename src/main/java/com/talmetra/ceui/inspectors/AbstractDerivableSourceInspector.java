/*
 * Shows a collapsed inspector form whose single OID field covers one or more selected derivable
 * sources. The form is kept current by listening for added, removed and changed objects of the
 * input's type. The listener registered in createPartControl is removed in disposeInspectorAdapter
 * before the superclass disposes the rest.
 */
package com.talmetra.ceui.inspectors;

import com.esri.prt.clients.ce.IAttributeObject;
import com.talmetra.cemodel.AbstractDerivableSource;
import com.talmetra.cemodel.CEModelUtilities;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.UUID;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.adapters.ObjectAdapterFactory;
import org.corebounce.caf.AdaptableField;
import org.corebounce.inspectors.IMultiObjectListener;
import org.corebounce.inspectors.Inspector;
import org.corebounce.inspectors.InspectorInput;
import org.corebounce.inspectors.MultiEditInspector;
import org.eclipse.swt.widgets.Composite;

public class AbstractDerivableSourceInspector extends MultiEditInspector<AbstractDerivableSource> implements IMultiObjectListener<AbstractDerivableSource> {

	/**
	 * The annotated getters of this helper become the fields of the form, and updateAll refreshes
	 * them.
	 */
	class DerivableAttributes extends AdaptableHelper {

		@AdaptableField(name=F_OID)
		public String getOID() {
			// An empty input has no OID to show.
			if (getInput().isEmpty()) {
				return null;
			}
			UUID uuid = getInput().getObject().getUUID();
			int subObjId = getInput().getObject().getSubObjId();
			// An OID is returned only when every selected object shares the primary object's UUID
			// and sub-object id. A mixed selection yields null, so the field stays blank; two
			// objects with the same UUID but sub-object ids 0 and 1, for example, give null.
			for (AbstractDerivableSource ds : getInput().getObjects(null)) {
				if (!Objects.equals(ds.getUUID(), uuid) || ds.getSubObjId()!=subObjId) {
					return null;
				}
			}
			// The primary object must also be an IAttributeObject for this cast to succeed.
			return CEModelUtilities.toString((IAttributeObject)getInput().getObject()); 
		}
		
	}
	
	private static final String F_OID = "OID";
	
	DerivableAttributes attrs = new DerivableAttributes();
	
	@Override
	public void createPartControl(Inspector inspector, Composite parent, InspectorInput<AbstractDerivableSource> input) {
		createContent(parent);
		// Fields are generated from the annotated getters of attrs inside the content composite.
		ObjectAdapterFactory.createInputFields(getContent().get(), attrs);
		pack(getContent().get()); // ensure that whole form is visible
		// The listener is only notified about objects of the input's own type.
		input.addMultiObjectListener(this, Collections.singleton(input.getType()));
	}
	
	@Override
	public void disposeInspectorAdapter() {
		getInput().removeMultiObjectListener(this);
		super.disposeInspectorAdapter();
	}
	
	@Override
	public boolean isInitiallyCollapsed() {
		return true;
	}

	@Override
	public void objectsAdded(InspectorInput<AbstractDerivableSource> input, Collection<? extends AbstractDerivableSource> objects) {
		// All three callbacks recompute every field, so the OID follows whatever the selection
		// currently contains.
		attrs.updateAll();
	}

	@Override
	public void objectsRemoved(InspectorInput<AbstractDerivableSource> input, Collection<? extends AbstractDerivableSource> objects) {
		attrs.updateAll();
	}

	@Override
	public void objectsChanged(InspectorInput<AbstractDerivableSource> input) {
		attrs.updateAll();
	}
	
}
