/*
 * Keeps build outputs as files in a directory under the JVM temp directory, one file per source
 * and specification. getResult and cacheResult both call checkReady, which creates that directory
 * on first use, and do nothing when it reports false.
 */
package it.garrinia.web;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;

public class BuildCache {

	private File cacheDir;

	public boolean checkReady() {
		if (cacheDir == null) {
			File tempDir = new File(System.getProperty("java.io.tmpdir"));
			if (tempDir.isDirectory() && tempDir.canWrite()) {
				cacheDir = new File(tempDir, "a-web-maven-plugin-cache");
				cacheDir.mkdirs();
				return true;
			} else
				return false;
		} else
			return cacheDir.isDirectory() && cacheDir.canWrite();
	}

	/**
	 * The name is a name-based UUID of path, size, modification time and specification, so editing
	 * the source yields a new name; a null specification is hashed as the text null.
	 */
	private String buildId(File file, @Nullable String specification) {
		return UUID.nameUUIDFromBytes(
				(file.getPath() + "|" + file.length() + "|" + file.lastModified() + "|" + specification).getBytes()).toString();
	}

	public void cacheResult(File sourceFile, @Nullable String specification, byte[] result) throws IOException {
		if (checkReady()) {
			String id = buildId(sourceFile, specification);
			FileUtils.writeByteArrayToFile(new File(cacheDir, id), result);
		}
	}

	@Nullable
	public File getResult(File sourceFile, @Nullable String specification) throws IOException {
		if (checkReady()) {
			String id = buildId(sourceFile, specification);
			File file = new File(cacheDir, id);
			if (file.exists())
				return file;
		}
		return null;
	}

}
