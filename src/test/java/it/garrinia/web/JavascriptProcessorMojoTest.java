/*
 * Runs JavascriptProcessorMojo on scripts written into a temporary folder and checks how they are
 * joined. Root files go into one output, files sharing a name prefix go into a file named after
 * that prefix, and other subfolders go into dash-prefixed files. It also checks that imports are
 * inlined, JSON is validated, YAML becomes JSON, and Closure Compiler compresses the result.
 */
package it.garrinia.web;

import static it.garrinia.web.TestSupport.configure;
import static it.garrinia.web.TestSupport.read;
import static it.garrinia.web.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import com.google.gson.JsonSyntaxException;

import org.apache.maven.plugin.MojoExecutionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavascriptProcessorMojoTest {

	@TempDir
	File dir;

	/**
	 * Source, target and JSON validation are set first, so the given name-value pairs can turn
	 * validateJson off.
	 */
	private void run(Object... fields) throws Exception {
		JavascriptProcessorMojo mojo = configure(new JavascriptProcessorMojo(), "sourceJsDirectory",
				new File(dir, "js"), "targetJsDirectory", new File(dir, "out"), "validateJson", true);
		configure(mojo, fields).execute();
	}

	@Test
	void joinsFoldersByPrefixAndInlinesImports() throws Exception {
		run(); // a missing source folder does nothing
		write(dir, "js/app_main.js", "var main;");
		write(dir, "js/other.js", "var other;");
		write(dir, "js/widgets/app_b.js", "var b;");
		// app_a is written after app_b but must come first, so joined files are expected in name
		// order.
		write(dir, "js/widgets/app_a.js", "var a;");
		write(dir, "js/lib/main.js", "var part = anyplacetools.importFile(\"part.js\");");
		write(dir, "js/lib/part.js", "'$1 \\\\ z'");
		write(dir, "js/lib/util.js", "var util;");
		run();
		String root = read(dir, "out/.js");
		assertTrue(root.contains("var main;") && root.contains("var other;"), root);
		String widgets = read(dir, "out/app.js");
		assertTrue(widgets.indexOf("var a;") >= 0 && widgets.indexOf("var a;") < widgets.indexOf("var b;"), widgets);
		String lib = read(dir, "out/-lib.js");
		// The imported text holds $1 and backslashes, and it must replace the importFile call
		// unchanged. part.js must not also be joined as a file of its own.
		assertTrue(lib.contains("var part = '$1 \\\\ z';"), lib);
		assertTrue(lib.contains("var util;"), lib);
		assertFalse(lib.contains("BEGIN FILE part.js"), lib);
	}

	@Test
	void validatesJsonAndTurnsYamlIntoJson() throws Exception {
		write(dir, "js/data/a.json", "{\"a\": 1}");
		write(dir, "js/data/b.yml", "b: [1, two]\n");
		run();
		String data = read(dir, "out/-data.js");
		// A joined JSON file is expected to be followed by an END FILE marker and then a comma.
		assertTrue(data.contains("{\"a\": 1}\n\n/** END FILE a.json **/\n\n,"), data);
		assertTrue(data.contains("{\n  \"b\": [\n    1,\n    \"two\"\n  ]\n}"), data);

		write(dir, "js/data/c.json", "{\"c\": ");
		// Broken JSON stops the run with Gson's syntax error. With validation off, the text is
		// joined unchecked.
		assertThrows(JsonSyntaxException.class, () -> run());
		run("validateJson", false);
		assertTrue(read(dir, "out/-data.js").contains("{\"c\": "));
	}

	@Test
	void compressesWithClosureCompiler() throws Exception {
		write(dir, "js/app_a.js", "function hello(name) {\n  // greets\n  return 'hi ' + name;\n}\n");
		run("compressJs", true);
		// Compression adds use strict, drops the comment and whitespace and switches to double
		// quotes. A syntax error is reported as a MojoExecutionException instead.
		assertEquals("'use strict';function hello(name){return\"hi \"+name};", read(dir, "out/app.js"));

		write(dir, "js/app_b.js", "var broken = ;");
		assertThrows(MojoExecutionException.class, () -> run("compressJs", true));
	}
}
