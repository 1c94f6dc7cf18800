/*
 * Writes a 7z archive named building.rpk with Commons Compress, holding one rule file and one
 * asset. It loads the archive through RPKInspector.loadFrom and uses the returned Zip7InputStream
 * as a tree content and label provider. The checks cover the top-level folders, a folder's
 * children addressed by full path, and a label that is the last path segment.
 */
package com.talmetra.ceui.inspectors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.corebounce.zip7.Zip7InputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RPKInspectorTest {

	@Test
	void aRulePackageShowsItsEntriesAsATree(@TempDir Path dir) throws Exception {
		File rpk = dir.resolve("building.rpk").toFile();
		try (SevenZOutputFile out = new SevenZOutputFile(rpk)) {
			for (String name : new String[] { "rules/building.cga", "assets/roof.obj" }) {
				// Each entry's content is first written to a flat temp file whose name has the
				// slashes replaced by underscores and whose text is the entry name. That file is
				// then copied into the archive under the slashed path.
				Path content = Files.writeString(dir.resolve(name.replace('/', '_')), name);
				out.putArchiveEntry(out.createArchiveEntry(content.toFile(), name));
				out.write(Files.readAllBytes(content));
				out.closeArchiveEntry();
			}
		}
		Zip7InputStream tree = new RPKInspector().loadFrom(rpk);
		// "assets" comes before "rules" although it was written second, so the roots are expected
		// in sorted order.
		assertArrayEquals(new Object[] { "assets", "rules" }, tree.getElements(tree));
		assertArrayEquals(new Object[] { "rules/building.cga" }, tree.getChildren("rules"));
		assertEquals("building.cga", tree.getText("rules/building.cga"));
	}
}
