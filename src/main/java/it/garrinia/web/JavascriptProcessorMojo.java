/*
 * Implements the javascript goal, which turns the source directory's top-level files and each
 * subdirectory's files, recursively, into one concatenated script per directory. For each
 * directory, files inlined by another file through an importFile call are dropped, the output name
 * is derived from the remaining names, and processJsFiles merges them in path order. readFile does
 * the inlining recursively, validates JSON and converts YAML to JSON; the merged text can then be
 * compressed with closure-compiler.
 */
package it.garrinia.web;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.javascript.jscomp.CompilerOptions;
import com.google.javascript.jscomp.SourceFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.yaml.snakeyaml.Yaml;

@Mojo(name = "javascript", defaultPhase = LifecyclePhase.PACKAGE)
public class JavascriptProcessorMojo extends AbstractMojo {

	private final Log logger = getLog();

	@Parameter(required = true, property = "sourceJsDirectory", defaultValue = "${project.basedir}/src/main/javascript")
	private File sourceJsDirectory;

	@Parameter(required = true, property = "targetJsDirectory", defaultValue = "${project.build.directory}/${project.build.finalName}/js")
	private File targetJsDirectory;

	@Parameter(property = "defaultPrefix", defaultValue = "")
	private String defaultPrefix = "";

	@Parameter(property = "compressJs", defaultValue = "false")
	private boolean compressJs;

	@Parameter(property = "validateJson", defaultValue = "true")
	private boolean validateJson;

	@Override
	public void execute() throws MojoExecutionException {
		try {

			logger.info("executing a-web js processor");

			if (!sourceJsDirectory.exists())
				return;

			targetJsDirectory.mkdirs();

			// The source directory comes first and is listed without descending; each immediate
			// subdirectory is listed with all its nested files. Every file is taken, whatever its
			// extension.
			for (File directory : Iterables.concat(Collections.singleton(sourceJsDirectory),
					Arrays.asList(sourceJsDirectory.listFiles(new FileFilter() {

				@Override
				public boolean accept(File file) {
					return file.isDirectory();
				}
			})))) {
				logger.debug("processing js dir = " + directory);

				Collection<File> files = FileUtils.listFiles(directory, TrueFileFilter.INSTANCE, directory
						.equals(sourceJsDirectory) ? null : TrueFileFilter.INSTANCE);

				if (files.isEmpty())
					continue;

				// Imported files are removed from the list because readFile inlines their text
				// into the importing file.
				final Set<String> includedFilesAsCanPath = getIncludedFilesAsCanPath(files);
				files = Lists.newArrayList(Iterables.filter(files, new Predicate<File>() {

					@Override
					public boolean apply(File input) {
						try {
							return !includedFilesAsCanPath.contains(input.getCanonicalPath());
						} catch (IOException ex) {
							throw new RuntimeException(ex);
						}
					}
				}));

				// Names like app_core.js map to their part before the underscore, app; names the
				// pattern does not match, such as data.json, keep their full name as key.
				Multimap<String, File> filesByPrefix = Multimaps.index(files, new Function<File, String>() {

					@Override
					public String apply(File file) {
						return file.getName().replaceFirst("^([a-z0-9-]*)(_.*)?[.](js)$", "$1");
					}
				});

				String prefix;

				// A single non-empty key names the output: app_core.js and app_ui.js give app.js.
				// Otherwise the root uses defaultPrefix, and with defaultPrefix app a subdirectory
				// theme gives app-theme.js.
				if (filesByPrefix.keySet().size() == 1 && !filesByPrefix.keys().iterator().next().isEmpty()) {
					prefix = filesByPrefix.keys().iterator().next().replaceFirst("_$", "");
				} else if (directory.equals(sourceJsDirectory)) {
					prefix = defaultPrefix;
				} else
					prefix = defaultPrefix + "-" + directory.getName();

				// Strips everything from the first dot, so a lone config.json yields config.js.
				prefix = prefix.replaceFirst("[.].*$", "");

				processJsFiles(prefix, files);
			}

			logger.info("executed a-web js processor");
		} catch (IOException ex) {
			throw new MojoExecutionException("IO error", ex);
		}
	}

	/**
	 * Shared by getIncludedFilesAsCanPath and readFile, so the files removed as imports are
	 * exactly those that get inlined.
	 */
	private final Pattern pattern = Pattern.compile(
			"anyplacetools.importFile\\(['\"]([^'\"]+)['\"]\\)"
			, Pattern.DOTALL);

	private final Yaml yaml = new Yaml();
	private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

	/**
	 * Paths are resolved against the importing file's directory and made canonical so they compare
	 * equal to the listed files' canonical paths.
	 */
	private Set<String> getIncludedFilesAsCanPath(Iterable<File> files) throws IOException {
		Set<String> res = Sets.newHashSet();
		for (File file : files) {
			Matcher matcher = pattern.matcher(FileUtils.readFileToString(file));

			while (matcher.find()) {
				String relativePath = Strings.emptyToNull(matcher.group(1));
				Preconditions.checkNotNull(relativePath);
				res.add(new File(file.getParentFile(), relativePath).getCanonicalPath());
			}
		}
		return res;
	}

	private static boolean isJson(File file) {
		return file.getName().endsWith(".json");
	}

	private static boolean isYaml(File file) {
		return file.getName().endsWith(".yml") || file.getName().endsWith(".yaml");
	}

	/**
	 * Each importFile call is replaced by the imported file's own readFile result, so nested
	 * imports and JSON or YAML handling apply to imported files too; an import that does not exist
	 * or is unreadable fails with IllegalArgumentException.
	 */
	private String readFile(File file) throws IOException {
		String data = FileUtils.readFileToString(file);

		Matcher matcher = pattern.matcher(data);

		StringBuffer stringBuffer = new StringBuffer();

		while (matcher.find()) {
			String relativePath = Strings.emptyToNull(matcher.group(1));
			Preconditions.checkNotNull(relativePath);
			File importFile = new File(file.getParentFile(), relativePath);
			Preconditions.checkArgument(importFile.exists() && importFile.canRead(), "file not fount = %s", importFile);
			logger.info("importing " + importFile + " from " + file);
			String importData = readFile(importFile);
			// escape backslashes and dollars so the imported text is inserted literally
			matcher.appendReplacement(stringBuffer, importData.replace("\\", "\\\\").replace("$", "\\$"));
		}

		matcher.appendTail(stringBuffer);

		data = stringBuffer.toString();

		// A JSON parse error is an unchecked exception, which execute does not catch since it
		// handles only IOException. YAML is converted to pretty-printed JSON whatever validateJson
		// says.
		if (isJson(file) && validateJson) {
			logger.debug("validating json");
			JsonParser jsonParser = new JsonParser();
			jsonParser.parse(new StringReader(data));
		} else if (isYaml(file)) {
			Object yamlBean = yaml.load(data);
			data = gson.toJson(yamlBean);
		}

		return data;
	}

	private void processJsFiles(String prefix, Collection<File> files) throws IOException, MojoExecutionException {
		logger.info("processing js = " + prefix);
		// Sorting by path string makes the concatenation order stable between builds.
		files = Ordering.usingToString().sortedCopy(files);

		String targetFileName = prefix + ".js";

		File destFile = new File(targetJsDirectory, targetFileName);

		logger.debug("target file = " + destFile);

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		boolean isLastFileAJson = false;

		for (File srcFile : files) {

			logger.debug("including file = " + srcFile);

			// Consecutive JSON or YAML files are joined with a comma written before the second
			// one's BEGIN marker, so a.json then b.yml read as two comma-separated values.
			if ((isJson(srcFile) || isYaml(srcFile)) && isLastFileAJson) {
				IOUtils.write(",", out);
			}

			String data = readFile(srcFile);

			IOUtils.write("\n\n/** BEGIN FILE " + srcFile.getName() + " **/\n\n", out);
			IOUtils.write(data, out);
			IOUtils.write("\n\n/** END FILE " + srcFile.getName() + " **/\n\n", out);

			isLastFileAJson = isJson(srcFile) || isYaml(srcFile);
		}

		out.close();

		byte[] jsData = out.toByteArray();

		if (compressJs) {
			logger.debug("compressing with closure-compiler");
			com.google.javascript.jscomp.Compiler compiler = new com.google.javascript.jscomp.Compiler();

			CompilerOptions options = new CompilerOptions();

			// An empty extern and default options are used; the name given is the output file
			// name.
			SourceFile inputFile = SourceFile.fromInputStream(targetFileName, new ByteArrayInputStream(jsData));
			SourceFile extern = SourceFile.fromCode("external.js", "");

			// A failed compilation fails the goal instead of writing partial output.
			if (!compiler.compile(extern, inputFile, options).success)
				throw new MojoExecutionException("closure-compiler failed on " + targetFileName);

			jsData = compiler.toSource().getBytes();
		}

		FileUtils.writeByteArrayToFile(destFile, jsData);

	}

}
