// Stand-in for the host's rule-application layer, written from the plug-in's calls.
package com.talmetra.cga;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IAttributeSourceRow;
import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.ICEModelProvider;

import java.util.UUID;

/** A rule attribute: its value is the object's stored one (user or other source), else the rule's default. */
public class CGAAttributeRow implements IAttributeSourceRow, IDefaultValueProvider {
	private final String prefix;
	private final AbstractRuleFileInfo.Attribute attribute;
	/** The declarations the row was last listed from (for the attribute's value in each style). */
	AbstractRuleFileInfo info;

	public CGAAttributeRow(String prefix, AbstractRuleFileInfo.Attribute attribute) {
		this.prefix = prefix;
		this.attribute = attribute;
	}

	@Override public String getName() { return attribute.name; }
	@Override public CGABackendInfo.Type getType() { return attribute.type; }
	@Override public boolean isMutable() { return true; }
	@Override public String getNameWithPrefix() { return prefix.isEmpty() ? attribute.name : prefix + "." + attribute.name; }
	/** The rule's value of the attribute in the style the object uses (its declared default in the default style). */
	@Override public Object getDefaultValue(IAttributeSourceProvider object) {
		object = CEModelUtilities.ruleAttributeHolder(object);
		return info.getStyleValue(CGAAttributeList.getStyle(object, info), attribute);
	}

	private static CEObjectAttributeMap map(IAttributeSourceProvider object) {
		return ((ICEModelProvider) object).getModel().getAttributeMap();
	}

	@Override
	public Object getValue(IAttributeSourceProvider object) {
		object = CEModelUtilities.ruleAttributeHolder(object);
		Object v = layerValue(object);
		if (v == null) v = objectValue(object);
		if (v == null) v = map(object).get(object, getNameWithPrefix());
		return v != null ? v : getDefaultValue(object);
	}

	/** Connected to the object, the value of its object attribute of the same name (a derivable's: its shape's); else null. */
	private Object objectValue(IAttributeSourceProvider object) {
		if (!CEObjectAttributeMap.isObject(CEModelUtilities.getAttributeSource(object, getNameWithPrefix(), map(object)))) return null;
		return map(object).get(object instanceof IDerivable ? ((IDerivable) object).getDerivableSource() : object, attribute.name);
	}

	/** Connected to a layer (its source), the value of the layer's attribute of the same name; else null. */
	private Object layerValue(IAttributeSourceProvider object) {
		UUID source = CEModelUtilities.getAttributeSource(object, getNameWithPrefix(), map(object));
		com.talmetra.cemodel.CELayer layer = CEObjectAttributeMap.isLayer(source) ? ((ICEModelProvider) object).getModel().findLayer(source) : null;
		if (layer == null) return null;
		com.talmetra.cemodel.CEAttribute functions = layer.getFunctionAttribute();
		return (functions != null ? functions : layer.setFunctionAttribute(new com.talmetra.cemodel.CEAttribute(layer))).getAttribute(attribute.name);
	}

	@Override
	public void setSourceAndValue(IAttributeSourceProvider object, UUID source, Object value) {
		object = CEModelUtilities.ruleAttributeHolder(object);
		CEObjectAttributeMap map = map(object);
		CEModelUtilities.setAttributeSourceNoUpdate(object, getNameWithPrefix(), source, map);
		if (value == null || CEObjectAttributeMap.RULE_UUID.equals(source)) map.removeNoUpdate(object, getNameWithPrefix());
		else map.putNoUpdate(object, getNameWithPrefix(), value);
	}

	@Override
	public void setValue(IAttributeSourceProvider object, Object value) {
		object = CEModelUtilities.ruleAttributeHolder(object);
		setSourceAndValue(object, CEObjectAttributeMap.USER_UUID, value);
		((ICEModelProvider) object).getModel().getAttributeMap().put(object, getNameWithPrefix(), value);
	}

	/** Rule, User, Object or Shape; for a layer source the layer's name. */
	@Override
	public String getSourceLabel(com.talmetra.cemodel.CEModel model, UUID source) {
		if (CEObjectAttributeMap.isDefault(source))
			return "Rule";
		if (CEObjectAttributeMap.isUser(source))
			return "User";
		if (CEObjectAttributeMap.isObject(source))
			return "Object";
		if (CEObjectAttributeMap.isShape(source))
			return "Shape";
		com.talmetra.cemodel.CELayer layer = model == null ? null : model.findLayer(source);
		return layer == null ? source.toString() : layer.getLabel();
	}

	@Override
	public java.util.List<String> getSourceLabels(com.talmetra.cemodel.CEModel model) {
		java.util.List<String> labels = new java.util.ArrayList<>(java.util.List.of("Rule", "User", "Object", "Shape"));
		if (model != null)
			for (com.talmetra.cemodel.CELayer layer : model.getLayers())
				labels.add(layer.getLabel());
		return labels;
	}

	@Override
	public String getDefaultValueLabel() {
		return "Rule default (" + formatValue(attribute.defaultValue) + ")";
	}

	/** The range annotation of the attribute; the stand-in rule files declare no ranges or units, so an undefined (invalid) range. */
	public com.esri.lang.cga.ast.Annotation.FloatRange getAnnotationOrUnitOrUndefFloatRange() {
		com.esri.lang.cga.ast.Annotation.FloatRange range = getAnnotationFloatRange();
		return range != null ? range : new com.esri.lang.cga.ast.Annotation.FloatRange(Double.NaN, Double.NaN);
	}

	/** The unit of the attribute (null: none). */
	public String getUnit() {
		return null;
	}

	/** The factor between stored and shown values (the unit's; 1 without unit). */
	public double getDisplayFactor() {
		return 1;
	}

	public boolean isCGAAttributeRowWithUnit() {
		return getUnit() != null;
	}

	/** The groups the attribute sits in, outermost first; the stand-in rule files declare no groups. */
	public String[] getGroupPath() {
		return new String[0];
	}

	/** The name qualified by the style that declares it; stand-in attributes are declared in the default style. */
	public String getNameWithStyle() {
		return getNameWithPrefix();
	}

	private com.esri.lang.cga.ast.Annotation.EnumRange enumRange;

	/** The range last set, else that of the attribute's @Enum values; null for neither. */
	@Override
	public com.esri.lang.cga.ast.Annotation.EnumRange getEnumRange() {
		return enumRange != null || attribute.enumValues == null ? enumRange
				: new com.esri.lang.cga.ast.Annotation.EnumRange(attribute.enumValues, com.esri.lang.cga.ast.Annotation.EnumRange.Restricted.UNDEFINED, null);
	}

	public void setEnumRange(com.esri.lang.cga.ast.Annotation.EnumRange enumRange) {
		this.enumRange = enumRange;
	}
}
