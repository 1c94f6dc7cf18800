/*
 * Adapts model tree elements for attribute search. Besides the fields declared by the given
 * content types, it exposes two extra attributes that read the attribute store of the model's
 * attribute map, keyed by an object's UUID and sub-object ID. Other attributes fall back to the
 * element's field info, or to its label when no content types were given.
 */
package com.talmetra.ceui.editors;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.IAttributeObject;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelTreeAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.corebounce.caf.AttributesAdapter;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.IAdaptableObject;

public class ModelTreeAttributesAdapter extends AttributesAdapter
{

	private static final long	serialVersionUID	= 5999267819076799050L;

	private final CEModel		model;
	CEModelTreeAdapter	treeAdapter;

	/**
	 * Field names from all content types are merged into a set, so shared names appear once; a
	 * null array switches the adapter to label-only mode.
	 */
	public ModelTreeAttributesAdapter(CEModel model, CEModelTreeAdapter treeAdapter, IAdaptableObject... contentTypes)
	{
		super(/* DUMMY */new IAdaptableObject[] {});

		this.model = model;
		this.treeAdapter = treeAdapter;

		if (contentTypes != null)
		{
			Set<String> set = new HashSet<>();
			for(IAdaptableObject contentType : contentTypes)	
			for(FieldInfo info : contentType.getFieldInfos())
				set.add(info.getField());
			set.add("AttributeStoreNames");
			set.add("AttributeStoreValues");	
			attributes = set.toArray(new String[set.size()]);
		}
		else
		{
			attributes = LABEL_ATTR;
		}
	}
	
	private Set<String> getAttributeNames(IAttributeObject element)
	{
		HashSet<String> namesSet = new HashSet<>();
		UUID uuid = element.getUUID();
		int subObjId = element.getSubObjId();
		model.getAttributeMap().getNames(uuid, subObjId, namesSet);
		return namesSet;
	}
	
	@Override
	public Object getAttributeValue(Object object, String attributeName)
	{
		// Both store attributes apply only to attribute objects; for any other object the lookup
		// continues below as an ordinary field.
		if(attributeName.equals("AttributeStoreNames"))
		{
			if (object instanceof IAttributeObject)
				return reduceAttributesArrays(getAttributeNames((IAttributeObject) object)).toArray();
		}
		else if(attributeName.equals("AttributeStoreValues"))
		{
			List<Object> result = new ArrayList<>();
			if (object instanceof IAttributeObject)
			{
				Set<String> set = getAttributeNames((IAttributeObject) object);
				for (String attrName : set)
				{
					CGABackendInfo.SimpleType type = model.getAttributeMap().getType((IAttributeObject)object, attrName);
					// Values are turned into strings, and attributes of any type other than
					// boolean, float or string are left out.
					if(type.equals(CGABackendInfo.SimpleType.BOOL))
						result.add(Boolean.toString(model.getAttributeMap().getBooleanVal((IAttributeObject)object, attrName)));
					else if(type.equals(CGABackendInfo.SimpleType.FLOAT))
						result.add(Double.toString(model.getAttributeMap().getFloatVal((IAttributeObject)object, attrName)));
					else if(type.equals(CGABackendInfo.SimpleType.STR))
						result.add(model.getAttributeMap().getStringVal((IAttributeObject)object, attrName));
				}
				return result.toArray();
			}
		}
		// In label mode every attribute name returns the label, and the object must be an
		// IAdaptableObject.
		if (attributes == LABEL_ATTR)
		{
			return ((IAdaptableObject) object).getLabel();
		}
		else if (object instanceof IAdaptableObject)
		{
			FieldInfo info = ((IAdaptableObject) object).getFieldInfo(attributeName);
			if (info == null)
				return null;
			return info.get();
		}
		return null;
	}

	private HashSet<String> reduceAttributesArrays(Set<String> set)
	{
		HashSet<String> nameArray = new HashSet<>();
		for (int i = 0; i < set.size(); i++)
		{
			String name = (String) set.toArray()[i];
			// A name longer than one character that ends in a NUL character loses its first and
			// last characters, so a 5-character name keeps its middle 3; names that then become
			// equal are merged by the set.
			if (name.length() > 1 && name.charAt(name.length() - 1) == 0)
			{
				name = name.substring(1, name.length() - 1);
				nameArray.add(name);
			}
			else
				nameArray.add(name);
		}
		return nameArray;
	}

	
	public CEModelTreeAdapter getTreeAdapter()
	{
		return treeAdapter;
	}

	public CEModel getModel()
	{
		return model;
	}

	
}
