// Stand-in for the host's rule-application layer, written from the plug-in's calls.
package com.talmetra.cga;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.RuleFileInfo;

/** Chooses the start rule a derivable is generated with. */
public interface IStartRuleProvider {
	/** The derivable's start rule if the file declares it, else (unless allowBlack) the first one; null if none fits. */
	AbstractRuleFileInfo.CGAEntry getStartRule(RuleFileInfo ruleFile, IDerivable derivable, boolean allowBlack, boolean maxCharactersFirstname);
}
