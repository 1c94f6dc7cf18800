// Stand-in for the host's procedural runtime client, written from the plug-in's calls.
package com.esri.prt.clients.ce;

import java.util.Collection;
import java.util.Set;

/** Told about generations: contexts disposed, reports set, contexts derived (on the SWT thread). */
public interface ICGAListener {
	void disposed(Collection<DerivationContext> disposedCtxs);

	void setReports(Set<DerivationContext> changed);

	void derivedOnSWTThread(Set<DerivationContext> changed);
}
