// Stand-in for the host's rule-application layer, written from the plug-in's calls.
package com.talmetra.cga;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IAttributeSourceRow;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.ICEModelProvider;

import java.util.UUID;

/** A rule attribute: its value is the object's stored one (user or other source), else the rule's default. */
public class CGAAttributeRow implements IAttributeSourceRow, IDefaultValueProvider {
	private final String prefix;
	private final AbstractRuleFileInfo.Attribute attribute;

	public CGAAttributeRow(String prefix, AbstractRuleFileInfo.Attribute attribute) {
		this.prefix = prefix;
		this.attribute = attribute;
	}

	@Override public String getName() { return attribute.name; }
	@Override public CGABackendInfo.Type getType() { return attribute.type; }
	@Override public boolean isMutable() { return true; }
	@Override public String getNameWithPrefix() { return prefix.isEmpty() ? attribute.name : prefix + "." + attribute.name; }
	@Override public Object getDefaultValue(IAttributeSourceProvider object) { return attribute.defaultValue; }

	private static CEObjectAttributeMap map(IAttributeSourceProvider object) {
		return ((ICEModelProvider) object).getModel().getAttributeMap();
	}

	@Override
	public Object getValue(IAttributeSourceProvider object) {
		Object v = map(object).get(object, getNameWithPrefix());
		return v != null ? v : attribute.defaultValue;
	}

	@Override
	public void setSourceAndValue(IAttributeSourceProvider object, UUID source, Object value) {
		CEObjectAttributeMap map = map(object);
		CEModelUtilities.setAttributeSourceNoUpdate(object, getNameWithPrefix(), source, map);
		if (value == null || CEObjectAttributeMap.RULE_UUID.equals(source)) map.removeNoUpdate(object, getNameWithPrefix());
		else map.putNoUpdate(object, getNameWithPrefix(), value);
	}
}
