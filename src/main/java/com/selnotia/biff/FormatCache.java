package com.selnotia.biff;

import com.selnotia.draw.RGBColor;
import com.selnotia.picture.Anchor;
import com.selnotia.picture.DrawObject;
import com.selnotia.picture.FillFormat;
import com.selnotia.picture.ShapeProperties;

/**
 * The format of a drawn object while it is edited: how it is placed on the cells (its client
 * anchor) and its fill. attach takes them from the object, apply gives them back to it (its
 * drawing properties: fill color 0x0181, fill back color 0x0183, fill booleans 0x01BF).
 */
public class FormatCache {
	static final short FILL_COLOR = 0x0181;
	static final short FILL_BACK_COLOR = 0x0183;
	static final short FILL_BOOLEANS = 0x01BF;
	/** fFilled with its fUsefFilled bit. */
	static final int FILLED = 0x00000010, USE_FILLED = 0x00100000;

	/**
	 * How an object is placed on the cells under it: DoubleRect.emptyBounds free floating,
	 * unitBounds moved but not sized with them, fullBounds moved and sized.
	 */
	public static class ClientAnchor {
		private DoubleRect.Box placement = DoubleRect.fullBounds;

		public DoubleRect.Box getPlacement() {
			return placement;
		}

		public void setPlacement(DoubleRect.Box placement) {
			this.placement = placement;
		}
	}

	/** An anchor by cells that is sized with them or not. */
	private static final class CellAnchor implements Anchor {
		private final boolean resizable;

		CellAnchor(boolean resizable) {
			this.resizable = resizable;
		}

		public boolean isResizable() {
			return resizable;
		}
	}

	private final ClientAnchor clientAnchor = new ClientAnchor();
	private final FillFormat fill = new FillFormat();

	public ClientAnchor getClientAnchor() {
		return clientAnchor;
	}

	public FillFormat getFill() {
		return fill;
	}

	/** Takes the placement and fill of object. */
	public void attach(DrawObject object) {
		// free floating: pinned, or on a sheet's anchor that does not move with its cells (as apply leaves it)
		if (object.isPinned() || object.getAnchor() instanceof com.selnotia.sheet.ChartAnchor
				&& !((com.selnotia.sheet.ChartAnchor) object.getAnchor()).moveWithCells)
			clientAnchor.setPlacement(DoubleRect.emptyBounds);
		else if (object.getAnchor() == null || object.getAnchor().isResizable())
			clientAnchor.setPlacement(DoubleRect.fullBounds);
		else
			clientAnchor.setPlacement(DoubleRect.unitBounds);

		ShapeProperties p = object.properties;
		fill.reset();
		if (p.has(FILL_COLOR))
			fill.setForeColor(fromColorRef(p.getInt(FILL_COLOR)));
		if (p.has(FILL_BACK_COLOR))
			fill.setBackColor(fromColorRef(p.getInt(FILL_BACK_COLOR)));
		if (p.has(FILL_BOOLEANS))
			fill.setFilled((p.getInt(FILL_BOOLEANS) & FILLED) != 0);
	}

	/** Gives object the placement and fill of the cache. */
	public void apply(DrawObject object) {
		DoubleRect.Box placement = clientAnchor.getPlacement();
		object.setPinned(placement == DoubleRect.emptyBounds);
		boolean resizable = placement == DoubleRect.fullBounds;
		if (object.getAnchor() instanceof AnchorInfo)
			((AnchorInfo) object.getAnchor()).fixed = !resizable;
		else if (object.getAnchor() instanceof com.selnotia.sheet.ChartAnchor) {
			// a sheet's anchor keeps its cells; it moves and sizes with them as placed
			((com.selnotia.sheet.ChartAnchor) object.getAnchor()).moveWithCells = placement != DoubleRect.emptyBounds;
			((com.selnotia.sheet.ChartAnchor) object.getAnchor()).sizeWithCells = resizable;
		} else
			object.setAnchor(new CellAnchor(resizable));

		ShapeProperties p = object.properties;
		p.setInt(FILL_COLOR, toColorRef(fill.getForeColor()));
		p.setInt(FILL_BACK_COLOR, toColorRef(fill.getBackColor()));
		p.setInt(FILL_BOOLEANS, USE_FILLED | (fill.isFilled() ? FILLED : 0));
		// the shape's own drawing properties, which the XLSX writer and the painters read
		if (fill.isFilled())
			object.setFillColor(fill.getForeColor().getRGB());
		else
			object.setIntProperty(com.selnotia.shape.Shape.NO_FILL, 1);
		object.invalidate();
	}

	/** An OfficeArt color (0x00BBGGRR) of an RGB color. */
	static int toColorRef(RGBColor color) {
		int rgb = color.getRGB();
		return ((rgb & 0xFF) << 16) | (rgb & 0xFF00) | ((rgb >> 16) & 0xFF);
	}

	static RGBColor fromColorRef(int ref) {
		int rgb = ((ref & 0xFF) << 16) | (ref & 0xFF00) | ((ref >> 16) & 0xFF);
		return new RGBColor(rgb, rgb);
	}
}
