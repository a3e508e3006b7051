// Stand-in for the game client (Minecraft): plain state, no rendering.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import javax.imageio.ImageIO;

/**
 * Keeps pixels in a Java int array, not native memory; reads and writes outside the image or after
 * close give 0 or do nothing, where the game's class throws.
 */
public class NativeImage implements AutoCloseable {
	private final int width;
	private final int height;
	private int[] pixels;

	public NativeImage(int width, int height, boolean calloc) {
		this(Format.RGBA, width, height, calloc);
	}

	public NativeImage(Format format, int width, int height, boolean calloc) {
		this.width = width;
		this.height = height;
		this.pixels = new int[Math.max(0, width) * Math.max(0, height)];
	}

	/** Reads a PNG; pixels are kept as ABGR ints, as the game keeps them. */
	public static NativeImage m_85058_(InputStream in) throws IOException {
		BufferedImage img = ImageIO.read(in);
		if (img == null) {
			throw new IOException("not an image");
		}
		NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				int argb = img.getRGB(x, y);
				out.m_84988_(x, y, (argb & 0xFF00FF00) | (argb & 0xFF) << 16 | (argb >> 16 & 0xFF));
			}
		}
		return out;
	}

	public static NativeImage read(InputStream in) throws IOException {
		return m_85058_(in);
	}

	public int m_84982_() {
		return width;
	}

	public int m_85084_() {
		return height;
	}

	public int m_84985_(int x, int y) {
		if (pixels == null || x < 0 || y < 0 || x >= width || y >= height) {
			return 0;
		}
		return pixels[y * width + x];
	}

	public void m_84988_(int x, int y, int abgr) {
		if (pixels == null || x < 0 || y < 0 || x >= width || y >= height) {
			return;
		}
		pixels[y * width + x] = abgr;
	}

	public void m_84997_(int x, int y, int w, int h, int abgr) {
		for (int j = y; j < y + h; j++) {
			for (int i = x; i < x + w; i++) {
				m_84988_(i, j, abgr);
			}
		}
	}

	public int[] m_266370_() {
		return pixels == null ? new int[0] : pixels.clone();
	}

	/**
	 * Uploads nothing to GL, unlike the game; only the autoClose close is kept.
	 */
	public void m_85045_(int level, boolean autoClose) {
		if (autoClose) {
			close();
		}
	}

	public void m_85013_(int level, int x, int y, int skipX, int skipY, int w, int h, boolean blur, boolean clamp, boolean mipmap, boolean autoClose) {
		if (autoClose) {
			close();
		}
	}

	public void m_85066_(Path path) throws IOException {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int abgr = m_84985_(x, y);
				img.setRGB(x, y, (abgr & 0xFF00FF00) | (abgr & 0xFF) << 16 | (abgr >> 16 & 0xFF));
			}
		}
		ImageIO.write(img, "png", path.toFile());
	}

	@Override
	public void close() {
		pixels = null;
	}

	public enum Format {
		RGBA(4), RGB(3), LUMINANCE_ALPHA(2), LUMINANCE(1);

		private final int components;

		Format(int components) {
			this.components = components;
		}

	}

	public enum InternalGlFormat {
		RGBA, RGB, RG, RED
	}
}
