/*
 * Implements the img goal, which scales images as the compressImages setting says and does nothing
 * when it is empty. The setting is parsed into pairs of path regex and size, each turned into a
 * function that scales one file into the same relative path under the target directory. Every png,
 * jpg and jpeg file below the source directory then goes to each function whose regex it matches,
 * with scaled bytes reused from the build cache.
 */
package it.garrinia.web;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.mortennobel.imagescaling.ResampleOp;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Mojo(name = "img", defaultPhase = LifecyclePhase.PACKAGE)
public class ImageProcessorMojo extends AbstractMojo {

	private final Log logger = getLog();

	@Parameter(required = true, property = "sourceDirectory", defaultValue = "${project.basedir}/src/main/webapp/")
	private File sourceDirectory;

	@Parameter(required = true, property = "targetDirectory", defaultValue = "${project.build.directory}/${project.build.finalName}/")
	private File targetDirectory;

	@Parameter(property = "compressImages", defaultValue = "")
	private String compressImages;

	private final BuildCache cache = new BuildCache();

	@Override
	public void execute() throws MojoExecutionException, MojoFailureException {
		if (!Strings.isNullOrEmpty(compressImages)) {
			logger.info("processing images " + compressImages);
			// Items are separated by spaces with an optional comma, so regexes cannot contain
			// spaces: "icons/ 32, thumbs/ 64x48:_small" yields four items, and an odd count fails
			// the precondition.
			List<String> split = Lists.newArrayList(compressImages.split(",? +"));
			Preconditions.checkArgument(split.size() % 2 == 0);
			Iterator<String> iterator = split.iterator();
			Multimap<String, Function<File, Void>> regexMap = LinkedListMultimap.create();
			while (iterator.hasNext()) {
				String regexStr = iterator.next(), config = iterator.next();
				int width, height;
				final String suffix;
				// A size is N for an N by N square, WxH, or WxH:suffix, where the suffix is
				// inserted into the output file name; anything else aborts the goal.
				if (config.matches("^[0-9]+$")) {
					height = width = Integer.valueOf(config);
					suffix = null;
				} else if (config.matches("^[0-9]+x[0-9]+$")) {
					width = Integer.valueOf(config.split("x")[0]);
					height = Integer.valueOf(config.split("x")[1]);
					suffix = null;
				} else if (config.matches("^[0-9]+x[0-9]+:.+$")) {
					width = Integer.valueOf(config.split("[x:]")[0]);
					height = Integer.valueOf(config.split("[x:]")[1]);
					suffix = config.split("[x:]")[2];
				} else {
					throw new UnsupportedOperationException("unsupported image config = " + config);
				}

				final ResampleOp resampleOp = new ResampleOp(width, height);

				regexMap.put(regexStr, new Function<File, Void>() {

					@Override
					public Void apply(File sourceFile) {
						try {
							File targetFile = targetDirectory.toPath().resolve(
									sourceDirectory.toPath().relativize(sourceFile.toPath())).toFile();

							if (!Strings.isNullOrEmpty(suffix)) {
								// The greedy first group splits at the last dot, so logo.png with
								// suffix _small becomes logo_small.png.
								targetFile = new File(targetFile.getParentFile(), targetFile.getName().replaceFirst("(.+)([.].+)",
										"$1" + suffix + "$2"));
							}

							logger.debug("scaling " + sourceFile + " to " + targetFile + " size " + config);
							// The key includes the whole config, suffix too, so each size of a
							// source file has its own entry.
							File result = cache.getResult(sourceFile, "imageProcessing" + config);
							if (result == null) {

								BufferedImage sourceImage = ImageIO.read(sourceFile);

								BufferedImage scaledImage = resampleOp.filter(sourceImage, null);

								targetFile.getParentFile().mkdirs();
								// The format name is the file extension, and the written file is
								// then read back so the cache holds exactly what was written.
								ImageIO.write(scaledImage, sourceFile.getName().replaceFirst("^.*[.]", ""), targetFile);

								cache.cacheResult(sourceFile, "imageProcessing" + config, FileUtils.readFileToByteArray(targetFile));
							} else {
								FileUtils.copyFile(result, targetFile);
							}

						} catch (IOException ex) {
							// I/O failures leave execute as unchecked exceptions rather than
							// MojoExecutionException.
							throw new RuntimeException(ex);
						}
						return null;
					}
				});
			}

			for (File file : FileUtils.listFiles(sourceDirectory, new String[] { "png", "jpg", "jpeg" }, true)) {
				for (Map.Entry<String, Function<File, Void>> entry : regexMap.entries()) {
					// find allows a match anywhere in the path; a file matching several regexes is
					// processed once per match, in the order the pairs were given.
					if (Pattern.compile(entry.getKey()).matcher(file.getPath()).find()) {
						entry.getValue().apply(file);
					}
				}
			}
		}
	}
}
