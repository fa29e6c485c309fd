/*
 * Writes blank PNG images into a temporary webapp folder and runs ImageProcessorMojo with a
 * compressImages specification. It checks the pixel sizes of the written images and the exceptions
 * raised by two malformed specifications.
 */
package it.garrinia.web;

import static it.garrinia.web.TestSupport.configure;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageProcessorMojoTest {

	@TempDir
	File dir;

	private void run(String compressImages) throws Exception {
		configure(new ImageProcessorMojo(), "sourceDirectory", new File(dir, "webapp"), "targetDirectory",
				new File(dir, "out"), "compressImages", compressImages).execute();
	}

	private void assertSize(int width, int height, String path) throws Exception {
		BufferedImage image = ImageIO.read(new File(dir, path));
		assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight(), path);
	}

	@Test
	void scalesMatchedImagesIntoNewFolders() throws Exception {
		new File(dir, "webapp/img/icons").mkdirs();
		ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "webapp/img/icons/star.png"));
		ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "webapp/img/moon.png"));
		// With this specification, star 8 gives an 8x8 star and moon 12x6 gives a 12x6 moon. star
		// 10x5:_small adds a second, 10x5 star with _small before the extension, and the star
		// stays in the icons subfolder.
		run("star 8, moon 12x6 star 10x5:_small");
		assertSize(8, 8, "out/img/icons/star.png");
		assertSize(10, 5, "out/img/icons/star_small.png");
		assertSize(12, 6, "out/img/moon.png");

		// An unknown size letter and a name without a size are expected to fail with different
		// exception types.
		assertThrows(UnsupportedOperationException.class, () -> run("star 8y"));
		assertThrows(IllegalArgumentException.class, () -> run("star 8 moon"));
	}
}
