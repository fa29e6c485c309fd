/*
 * Runs CssProcessorMojo on files written into a temporary folder and checks its output. LESS is
 * compiled and compressed, plain CSS is copied, and excluded names are skipped. An edited import
 * triggers a rebuild, and a subfolder is merged into one file with its image URLs rewritten and
 * its images copied.
 */
package it.garrinia.web;

import static it.garrinia.web.TestSupport.configure;
import static it.garrinia.web.TestSupport.read;
import static it.garrinia.web.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CssProcessorMojoTest {

	@TempDir
	File dir;

	/**
	 * Every run starts from the same source, target and exclusion settings. The given name-value
	 * pairs are applied afterwards, so they can replace the exclusion pattern.
	 */
	private void run(Object... fields) throws Exception {
		CssProcessorMojo mojo = configure(new CssProcessorMojo(), "sourceCssDirectory", new File(dir, "css"),
				"targetCssDirectory", new File(dir, "out"), "excludedCssRegexp", "^.*[0-9]+.*less$");
		configure(mojo, fields).execute();
	}

	@Test
	void compilesLessCopiesCssAndSkipsExcludedNames() throws Exception {
		write(dir, "css/main.less", "@c: #123456;\n.a {\n  color: @c;\n}\n");
		write(dir, "css/plain.css", ".b { margin: 0 }\n");
		// The digit in old2.less matches the default exclusion pattern, so no old2.css is
		// expected.
		write(dir, "css/old2.less", ".c { color: red }\n");
		run("compressCss", true);
		assertEquals(".a{color:#123456}\n", read(dir, "out/main.css"));
		assertEquals(".b { margin: 0 }\n", read(dir, "out/plain.css"));
		assertFalse(new File(dir, "out/old2.css").exists());

		// an edited import reaches the output although the main file is unchanged
		write(dir, "css/vars.less", "@c: #123456;\n");
		write(dir, "css/main.less", "@import \"vars.less\";\n.a {\n  color: @c;\n}\n");
		// Excluding vars.less keeps it from being compiled into a file of its own while main.less
		// imports it.
		run("compressCss", true, "excludedCssRegexp", "^vars.less$");
		write(dir, "css/vars.less", "@c: #654321;\n");
		// Only the import is made newer than main.less, so the expected new colour can only come
		// from the edited import.
		new File(dir, "css/vars.less").setLastModified(new File(dir, "css/main.less").lastModified() + 10000);
		run("compressCss", true, "excludedCssRegexp", "^vars.less$");
		assertEquals(".a{color:#654321}\n", read(dir, "out/main.css"));
	}

	@Test
	void mergesSubfolderAndRewritesImageUrls() throws Exception {
		write(dir, "css/theme/a.css", ".a { background: url(\"../img/logo.png\") }\n.c { background: url(img/biglogo.png) }\n"
				+ ".d { background: url(img/a+b$c.png) }\n");
		write(dir, "css/theme/b.less", ".b { background: url(img/logo.png) }\n");
		write(dir, "css/theme/img/logo.png", "png");
		write(dir, "css/theme/img/biglogo.png", "big");
		write(dir, "css/theme/img/a+b$c.png", "ab");
		run();
		// The theme subfolder is merged into a file named from a dash and the folder name. Its
		// relative URLs, including the quoted ../img path, are expected with a theme/ prefix, and
		// the + and $ characters are kept as they are.
		String merged = read(dir, "out/-theme.css");
		assertTrue(merged.contains(".a { background: url(\"theme/img/logo.png\") }"), merged);
		assertTrue(merged.contains(".c { background: url(theme/img/biglogo.png) }"), merged);
		assertTrue(merged.contains(".d { background: url(theme/img/a+b$c.png) }"), merged);
		assertTrue(merged.contains("background: url(theme/img/logo.png);"), merged);
		assertEquals("png", read(dir, "out/theme/img/logo.png"));
	}
}
