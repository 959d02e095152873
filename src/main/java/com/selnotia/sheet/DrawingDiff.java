package com.selnotia.sheet;

import com.selnotia.picture.DrawObject;

/**
 * Counts how two drawings of a sheet differ: the objects of one the other lacks or holds otherwise
 * (another kind or another place), as a compare of a sheet with a copy of it reports them.
 */
class DrawingDiff {

	/** The number of differences. */
	final int count;

	/**
	 * Compares the primary drawing of sheet (or first, when the sheet has none) with second;
	 * mode 1 compares kinds only, any other mode kinds and places. With filtered, hidden objects
	 * are left out.
	 */
	DrawingDiff(int mode, SheetModel sheet, Drawing first, Drawing second, boolean deep, boolean filtered) {
		Drawing a = sheet.hasDrawing() ? sheet.getPrimaryDrawing() : first;
		int n = 0;
		int na = a != null ? a.getObjects().size() : 0;
		int nb = second != null ? second.getObjects().size() : 0;
		for (int i = 0; i < Math.max(na, nb); i++) {
			DrawObject x = i < na ? a.getObjects().get(i) : null;
			DrawObject y = i < nb ? second.getObjects().get(i) : null;
			if (x == null || y == null) {
				if (!filtered || !(x != null ? x : y).isHidden())
					n++;
				continue;
			}
			if (filtered && (x.isHidden() || y.isHidden()))
				continue;
			if (x.kind != y.kind || mode != 1 && !samePlace(x, y))
				n++;
		}
		count = n;
	}

	private static boolean samePlace(DrawObject x, DrawObject y) {
		com.selnotia.biff.DoubleRect p = x.getBounds(), q = y.getBounds();
		return p.getX() == q.getX() && p.getY() == q.getY() && p.getWidth() == q.getWidth() && p.getHeight() == q.getHeight();
	}
}
