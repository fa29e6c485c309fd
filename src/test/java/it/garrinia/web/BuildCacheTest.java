/*
 * Checks that a result cached by one BuildCache instance is found by a fresh instance, but only
 * while the specification string and the source file's modification time both match.
 */
package it.garrinia.web;

import static it.garrinia.web.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuildCacheTest {

	@TempDir
	File dir;

	@Test
	void returnsResultOnlyForSameSourceAndSpecification() throws Exception {
		File source = new File(dir, "a.less");
		write(dir, "a.less", ".a {}");
		new BuildCache().cacheResult(source, "spec", new byte[] { 1, 2 });

		BuildCache nextRun = new BuildCache();
		assertArrayEquals(new byte[] { 1, 2 }, FileUtils.readFileToByteArray(nextRun.getResult(source, "spec")));
		assertNull(nextRun.getResult(source, "other"));
		// Moving the timestamp back a minute makes the source look changed, so the entry no longer
		// applies.
		source.setLastModified(source.lastModified() - 60000);
		assertNull(nextRun.getResult(source, "spec"));
	}
}
