/*
 * Copies the rule attributes of a single derivable object to the clipboard under the
 * RULE_ATTRIBUTES transfer, one RuleFileAttributes entry per attribute list of the object. The
 * command is enabled only when the object has at least one attribute list.
 */
package com.talmetra.ceui.commands.attributes;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cga.CGAAttributeList;

import org.corebounce.adapters.ListAdapter;
import org.eclipse.core.commands.ExecutionEvent;

/**
 * Copies the rule attributes to the clipboard to be pasted onto other objects.
 */
public class CopyRuleAttributesHandler extends AbstractCopyAttributesHandler<IDerivable> {

	@Override
	protected AttributesTransfer.IAttributesProvider<?> createAttributesProvider(final IDerivable object, final ExecutionEvent event) {
		return new RuleAttributesProvider(object);
	}

    @Override
    protected boolean isEnabled(final IDerivable object, final Object evaluationContext) {
        return object.getNumAttributeLists() > 0;
    }

    @Override
	protected AttributesTransfer.Type getType(final ExecutionEvent event) {
		return AttributesTransfer.Type.RULE_ATTRIBUTES;
	}

	static class RuleAttributesProvider implements AttributesTransfer.IAttributesProvider<RuleFileAttributes> {

		private IDerivable derivable;

		public RuleAttributesProvider(final IDerivable derivable) {
			this.derivable = derivable;
		}

		@Override
		public int getNumAttributeLists() {
			// The transfer loops over indices from 0 to this count minus one, calling
			// createAttributes once per index.
			return derivable.getNumAttributeLists();
		}

		@Override
		public RuleFileAttributes createAttributes(final int index) {
			final ListAdapter listAdapter = derivable.getAttributeList(index);
			// Only a CGAAttributeList is turned into RuleFileAttributes, which reads the rule
			// file, prefix, style and rows from it. Any other kind of list yields null for that
			// index.
			return (Object) listAdapter instanceof CGAAttributeList ? new RuleFileAttributes((CGAAttributeList) (Object) listAdapter, derivable) : null;
		}
	}
}
