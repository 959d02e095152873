package com.selnotia.sheet;

/**
 * The anchor of a picture as a drawing part names how it is tied to the cells: moved and sized
 * with them (two cell), moved only (one cell), or neither (absolute).
 */
public interface Anchor extends com.selnotia.picture.Anchor {

	/** How an anchor is tied to the cells. */
	final class Kind {
		private final boolean moves, sizes;
		private final String name;

		private Kind(String name, boolean moves, boolean sizes) {
			this.name = name;
			this.moves = moves;
			this.sizes = sizes;
		}

		public boolean movesWithCells() {
			return moves;
		}

		public boolean sizesWithCells() {
			return sizes;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	Kind TWO_CELL = new Kind("twoCell", true, true);
	Kind ONE_CELL = new Kind("oneCell", true, false);
	Kind ABSOLUTE = new Kind("absolute", false, false);

	void setKind(Kind kind);

	/** How the anchor is tied to its cells now. */
	Kind getAnchorKind();
}
