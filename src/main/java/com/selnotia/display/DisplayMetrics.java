package com.selnotia.display;

import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

/**
 * The size of a character of the default font on the screen, in pixels, as column widths and
 * row heights are measured in it.
 */
public class DisplayMetrics {
	private final int width;
	private final int height;

	private DisplayMetrics(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** The metrics of the default font of the module's locale. */
	public static DisplayMetrics of(com.selnotia.util.Module module) {
		java.util.Locale locale = module != null ? module.getLocale() : java.util.Locale.getDefault();
		String name = com.selnotia.util.Environment.getDefaultFontName(locale);
		int size = (int) Math.round(com.selnotia.util.Environment.getDefaultFontSize(locale) * 96 / 72);
		BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		try {
			FontMetrics fm = g.getFontMetrics(new java.awt.Font(name, java.awt.Font.PLAIN, size));
			return new DisplayMetrics(fm.charWidth('0'), fm.getHeight());
		} finally {
			g.dispose();
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
