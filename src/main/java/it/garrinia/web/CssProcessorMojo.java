/*
 * Implements the css goal: each top-level file in the source directory is compiled or copied alone
 * to the target directory, and each subdirectory's css and less files are merged into one file
 * named after it. Less files go through a shared compiler and a build cache, while plain css is
 * read as is. While merging, every other file beside a stylesheet is copied to the target, and
 * references to it inside the stylesheet are rewritten to the new location.
 */
package it.garrinia.web;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.NotFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.lesscss.LessCompiler;
import org.lesscss.LessException;
import org.lesscss.LessSource;

@Mojo(name = "css", defaultPhase = LifecyclePhase.PACKAGE)
public class CssProcessorMojo extends AbstractMojo {

	private final Log logger = getLog();

	@Parameter(required = true, property = "sourceCssDirectory", defaultValue = "${project.basedir}/src/main/css")
	private File sourceCssDirectory;

	@Parameter(required = true, property = "targetCssDirectory", defaultValue = "${project.build.directory}/${project.build.finalName}/css")
	private File targetCssDirectory;

	@Parameter(property = "defaultPrefix", defaultValue = "")
	private String defaultPrefix = "";

	@Parameter(property = "compressCss", defaultValue = "false")
	private boolean compressCss;

	/**
	 * Matched against the whole file name; with the default, names such as grid12.less are skipped
	 * at the top level, while files inside subdirectories are not filtered by it.
	 */
	@Parameter(property = "excludedCssRegexp", defaultValue = "^.*[0-9]+.*less$")
	private String excludedCssRegexp;

	private LessCompiler lessCompiler;

	private final BuildCache cache = new BuildCache();

	@Override
	public void execute() throws MojoExecutionException, MojoFailureException {
		logger.info("executing a-web css processor");
		try {
			if (sourceCssDirectory.exists()) {

				targetCssDirectory.mkdirs();

				for (File file : sourceCssDirectory.listFiles(new FileFilter() {

					@Override
					public boolean accept(File file) {
						return file.isFile();
					}
				})) {
					if (!file.getName().matches(excludedCssRegexp)) {
						processCssFile(file);
					}
				}

				for (File directory : sourceCssDirectory.listFiles(new FileFilter() {

					@Override
					public boolean accept(File file) {
						return file.isDirectory();
					}
				})) {
					// With defaultPrefix app and a directory theme the output is app-theme.css;
					// with the empty default it is -theme.css.
					String prefix = defaultPrefix + "-" + directory.getName();
					processCssFiles(prefix, FileUtils.listFiles(directory, cssFileFilter, TrueFileFilter.INSTANCE));
				}
			}
		} catch (Exception ex) {
			throw new MojoExecutionException("error processing css", ex);
		}
	}

	/**
	 * Created once per mojo, so compressCss is read only on first use.
	 */
	private LessCompiler getLessCompiler() {
		if (lessCompiler == null) {
			lessCompiler = new LessCompiler();
			lessCompiler.setCompress(compressCss);
		}
		return lessCompiler;
	}

	/**
	 * Matches by name only; it picks the stylesheets to merge and, negated, the resource files to
	 * copy beside them.
	 */
	private final IOFileFilter cssFileFilter = new RegexFileFilter("^.*[.](css|less)$");

	private void processCssFile(File inputFile) throws LessException, IOException {
		String data = processCssFileToString(inputFile);
		if (data != null) {
			// Only the last extension is replaced, so main.less becomes main.css and a.min.css
			// stays a.min.css.
			File outputFile = new File(targetCssDirectory, inputFile.getName().replaceFirst("[.][^.]+$", ".css"));
			FileUtils.write(outputFile, data);
		}
	}

	@Nullable
	private String processCssFileToString(File inputFile) throws LessException, IOException {
		String data;
		// The key includes compressCss so that compressed and uncompressed compilations never
		// share a cache entry, and for less files the newest modification time of their imports,
		// so that editing an imported file selects a new entry.
		String cacheKey = "lessCompilation" + compressCss;
		if (inputFile.getName().endsWith(".less")) {
			logger.debug("processing less file = " + inputFile);
			cacheKey = cacheKey + new LessSource(inputFile).getLastModifiedIncludingImports();
			File result = cache.getResult(inputFile, cacheKey);
			if (result != null) {
				data = FileUtils.readFileToString(result);
			} else {
				data = getLessCompiler().compile(inputFile);
				cache.cacheResult(inputFile, cacheKey, data.getBytes());
			}
		} else if (inputFile.getName().endsWith(".css")) {
			logger.debug("processing css file = " + inputFile);
			data = FileUtils.readFileToString(inputFile);
		} else
			data = null;

		return data;
	}

	/**
	 * Each input arrives already filtered to css or less by the caller, so its text is never null
	 * here.
	 */
	private void processCssFiles(String prefix, Iterable<File> inputFiles) throws LessException, IOException {

		File targetFile = new File(targetCssDirectory, prefix + ".css");

		logger.debug("processing css files to = " + targetFile);

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		for (File inputFile : inputFiles) {

			String data = processCssFileToString(inputFile);

			// Walks the input's own directory recursively, so resources are copied and rewritten
			// once per stylesheet in that directory.
			for (File resourceFile : FileUtils.listFiles(inputFile.getParentFile(), new NotFileFilter(cssFileFilter),
					TrueFileFilter.INSTANCE)) {

				// The resource sits below the stylesheet's directory, so its path starts with
				// cssPath and the remainder is the subpath: for theme/main.css and
				// theme/img/a.png, relativePath is /img.
				String cssPath = inputFile.getParentFile().getCanonicalPath(), resourcePath = resourceFile.getParentFile().getCanonicalPath(), relativePath = resourcePath
						.substring(cssPath.length());

				logger.debug("css path = " + cssPath + " , resource path = " + resourcePath + " , relative path = "
						+ relativePath);

				// Resources are placed under a folder named after the stylesheet's directory,
				// giving target/theme/img and the URL theme/img/a.png.
				String newResourceDirName = inputFile.getParentFile().getName();

				String newResourceUrl = newResourceDirName;

				File resourceDir = new File(targetCssDirectory, newResourceDirName);
				if (!relativePath.isEmpty()) {
					resourceDir = new File(resourceDir, relativePath);
					newResourceUrl = newResourceUrl + relativePath;
				}

				newResourceUrl = newResourceUrl + "/" + resourceFile.getName();

				// Every reference whose last path part is the resource's file name is rewritten to
				// the new URL, along with any path characters before it. For example,
				// "../img/a.png" becomes "theme/img/a.png".
				data = data.replaceAll("(?<![a-zA-Z0-9._/-])([a-zA-Z0-9._/-]*/)?" + Pattern.quote(resourceFile.getName()),
						Matcher.quoteReplacement(newResourceUrl));
				logger.debug("copying css resource = " + resourceFile + " to dir = " + resourceDir);
				FileUtils.copyFileToDirectory(resourceFile, resourceDir);
			}

			// Markers name each source file in the merged output, which is held in memory and
			// written once after every input is done.
			IOUtils.write("\n\n/** BEGIN FILE " + inputFile.getName() + " **/\n\n", out);
			IOUtils.write(data, out);
			IOUtils.write("\n\n/** END FILE " + inputFile.getName() + " **/\n\n", out);
		}

		FileUtils.writeByteArrayToFile(targetFile, out.toByteArray());
	}

}
