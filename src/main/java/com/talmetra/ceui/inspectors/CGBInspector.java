/*
 * Loads binary rule files for display in a tree inspector, handing over the parsed rule file info
 * as the inspector's input.
 */
package com.talmetra.ceui.inspectors;

import com.esri.prt.clients.ce.RuleFileInfo;
import com.talmetra.cga.CERuleFile;

import java.io.File;
import java.io.IOException;

import org.corebounce.io.XFile;

public class CGBInspector extends AbstractTreeInspector<RuleFileInfo> {
	private static final String[] SUPPORTED_TYPES = { "application/x-cgb" };
	public CGBInspector() {
		super(SUPPORTED_TYPES);
	}

	@Override
	public RuleFileInfo loadFrom(File file) throws IOException {
		{
			// Any throwable from lookup or parsing is wrapped so callers see only the declared
			// IOException.
			try {
				return CERuleFile.get(XFile.get(file)).getInfo();
			} catch (Throwable e) {
				throw new IOException(e);
			}
		}
	}
	

}
