package it.garrinia.web;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * Sets a Mojo's parameter fields by name, as Maven does, and writes and reads the tests' files.
 */
final class TestSupport {

	static <T> T configure(T mojo, Object... namesAndValues) throws Exception {
		for (int i = 0; i < namesAndValues.length; i += 2) {
			Field field = mojo.getClass().getDeclaredField((String) namesAndValues[i]);
			field.setAccessible(true);
			field.set(mojo, namesAndValues[i + 1]);
		}
		return mojo;
	}

	static void write(File dir, String path, String text) throws Exception {
		FileUtils.write(new File(dir, path), text, StandardCharsets.UTF_8);
	}

	static String read(File dir, String path) throws Exception {
		return FileUtils.readFileToString(new File(dir, path), StandardCharsets.UTF_8);
	}
}
