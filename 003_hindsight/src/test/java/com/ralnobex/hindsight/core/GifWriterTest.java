/*
 * Writes GIFs with GifWriter from RGBA byte frames and reads them back with ImageIO's GIF reader.
 * It checks the header, looping extension, trailer, frame count, size and colours. Colours are
 * mapped to a palette of 6 red, 7 green and 6 blue levels. A plain colour therefore comes back
 * within half a level step, and colours already on those levels come back exactly. A large noisy
 * frame makes sure overflow of the LZW code table still decodes correctly.
 */
package com.ralnobex.hindsight.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GifWriterTest {

	@TempDir
	Path dir;

	private static byte[] rgba(int[] rgb) {
		// Four bytes per pixel in R, G, B, A order; alpha is left at 0.
		byte[] out = new byte[rgb.length * 4];
		for (int i = 0; i < rgb.length; i++) {
			out[i * 4] = (byte) (rgb[i] >> 16);
			out[i * 4 + 1] = (byte) (rgb[i] >> 8);
			out[i * 4 + 2] = (byte) rgb[i];
		}
		return out;
	}

	private static BufferedImage[] read(Path file) throws IOException {
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		try (ImageInputStream in = ImageIO.createImageInputStream(file.toFile())) {
			reader.setInput(in);
			// getNumImages(true) scans the whole stream to count the frames.
			BufferedImage[] frames = new BufferedImage[reader.getNumImages(true)];
			for (int i = 0; i < frames.length; i++) {
				frames[i] = reader.read(i);
			}
			return frames;
		} finally {
			// The reader is disposed even if reading fails, and the stream is closed by
			// try-with-resources.
			reader.dispose();
		}
	}

	@Test
	void writesALoopingGifThatReadsBackFrameByFrame() throws IOException {
		Path file = dir.resolve("a.gif");
		int[] colours = {0xFF0000, 0x6496C8, 0x0AFA1E};
		try (GifWriter gif = new GifWriter(file, 12, 7, 20)) {
			for (int c : colours) {
				int[] rgb = new int[12 * 7];
				java.util.Arrays.fill(rgb, c);
				gif.frame(rgba(rgb));
			}
		}
		// Closing the writer completes the file, so the bytes are read only after the try block.
		byte[] bytes = Files.readAllBytes(file);
		assertEquals("GIF89a", new String(bytes, 0, 6, StandardCharsets.US_ASCII));
		// The NETSCAPE2.0 application extension is what makes a GIF loop.
		assertTrue(new String(bytes, StandardCharsets.ISO_8859_1).contains("NETSCAPE2.0"));
		// 0x3B is the GIF trailer, the last byte of a complete file.
		assertEquals(0x3B, bytes[bytes.length - 1]);

		BufferedImage[] frames = read(file);
		assertEquals(3, frames.length);
		assertEquals(12, frames[2].getWidth());
		assertEquals(7, frames[2].getHeight());
		for (int f = 0; f < 3; f++) {
			int got = frames[f].getRGB(11, 6);
			// The nearest of 6 red, 7 green and 6 blue levels is never more than half a step off.
			for (int shift = 0; shift <= 16; shift += 8) {
				// Red and blue levels are 51 apart, so half a step is 25.5, hence the limit of 26.
				// Green steps are smaller.
				assertTrue(Math.abs((got >> shift & 0xFF) - (colours[f] >> shift & 0xFF)) <= 26, "frame " + f);
			}
		}
	}

	@Test
	void noisyFrameOverflowingTheCodeTableDecodesExactly() throws IOException {
		// Colours on the palette's own levels come back exactly; runs now and then give long strings too.
		int[] rb = {0, 51, 102, 153, 204, 255}, g = {0, 42, 85, 127, 170, 212, 255};
		Random random = new Random(42);
		int[] want = new int[200 * 200];
		for (int i = 0; i < want.length; ) {
			int c = rb[random.nextInt(6)] << 16 | g[random.nextInt(7)] << 8 | rb[random.nextInt(6)];
			// About one pixel in twenty starts a run of up to 299 pixels. A run of 0 writes
			// nothing, and that colour is dropped.
			for (int run = random.nextInt(20) == 0 ? random.nextInt(300) : 1; run > 0 && i < want.length; run--) {
				want[i++] = c;
			}
		}
		Path file = dir.resolve("noise.gif");
		try (GifWriter gif = new GifWriter(file, 200, 200, 10)) {
			gif.frame(rgba(want));
		}
		int[] got = read(file)[0].getRGB(0, 0, 200, 200, null, 0, 200);
		for (int i = 0; i < got.length; i++) {
			// getRGB puts alpha in the top byte, and masking it off leaves the RGB that want
			// holds.
			got[i] &= 0xFFFFFF;
		}
		assertArrayEquals(want, got);
	}
}
