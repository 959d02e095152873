/*
 * Holds the properties of one drawing object in a sheet: position, picture data, anchor, kind and
 * index, row and column, z-order, print and move behavior, a border style with two color records,
 * and text properties. The flags selected, hasGeometry, hasText, hasFormat, hasBorder and valid
 * each gate a group of fields, and mergeFrom overlays only the groups whose flags are set on the
 * other record. compare and copyFrom serve the copy framework: a cross-book copy compares by value
 * and translates references into the destination book's tables and palette, while a same-book copy
 * compares by identity. setKind and setIndex adjust each other.
 */
package com.selnotia.sheet;

/**
 * Drawing object base properties
 * @exclude
 */
public class ShapeProperties extends com.selnotia.core.Record {
	/**
	 * textProps is created once here. Within this class it is only filled in place, by initialize,
	 * mergeFrom and copyFrom, and never replaced, so a reference obtained from getTextProps stays
	 * attached to this record.
	 */
	ShapeProperties() {
		this.textProps = new com.selnotia.graphics.TextProperties();
	}

	/**
	 * Sets all shape properties. The parent and the offset are cleared and the
	 * text properties are reset.
	 *
	 * @param position
	 *            Shape position
	 * @param picture
	 *            Picture data
	 * @param drawingObject
	 *            Drawing object
	 * @param printable
	 *            Is printable
	 * @param moveWithCells
	 *            Moves with cells
	 * @param hasFill
	 *            Has fill
	 * @param autoSized
	 *            Has auto size
	 * @param startRow
	 *            Start row
	 * @param linkedShape
	 *            Linked shape
	 * @param kind
	 *            Shape kind
	 * @param index
	 *            Index
	 * @param inGroup
	 *            Is in a group
	 * @param startCol
	 *            Column index
	 * @param rowIndex
	 *            Row index
	 * @param hidden
	 *            Is hidden
	 * @param zIndex
	 *            Z index
	 * @param borderStyle
	 *            Border style
	 * @param nFromOffset
	 *            Start offset color
	 * @param nToOffset
	 *            End offset color
	 * @param flipped
	 *            Is flipped
	 */
	void initialize(com.selnotia.graphics.Position position, com.selnotia.core.PictureData picture, CellAnchorItem drawingObject,
	                boolean printable, boolean moveWithCells, boolean hasFill, boolean autoSized, int startRow,
	                ShapeProperties linkedShape, short kind, int index, boolean inGroup, short startCol, short rowIndex,
	                boolean hidden, short zIndex, boolean selected, boolean hasGeometry, boolean hasText,
	                boolean hasFormat, boolean hasBorder, boolean valid, int borderStyle, int nFromOffset,
	                int nToOffset, boolean flipped) {

		// parent is cleared and offset set to 0 whatever was there before. sizeWithCells, the
		// insets and the raw data keep their previous values.
		this.position = position;
		this.parent = null;
		this.picture = picture;
		this.drawingObject = drawingObject;
		this.offset = 0;
		this.printable = printable;
		this.moveWithCells = moveWithCells;
		this.hasFill = hasFill;
		this.autoSized = autoSized;
		// The int is narrowed to a short, so a value above 32767 wraps; for example 40000 becomes
		// -25536.
		this.startRow = (short) startRow;
		this.linkedShape = linkedShape;
		this.kind = kind;
		this.index = index;
		this.inGroup = inGroup;
		this.flipped = flipped;
		// The startCol argument goes into colIndex, and the startCol field is left unchanged.
		this.colIndex = startCol;
		this.rowIndex = rowIndex;
		this.hidden = hidden;
		this.zIndex = zIndex;
		this.selected = selected;
		this.hasGeometry = hasGeometry;
		this.hasText = hasText;
		this.hasFormat = hasFormat;
		this.hasBorder = hasBorder;
		this.valid = valid;

		// The narrowing casts keep only the low 8 bits; for example a border style of 300 is
		// stored as 44, and nFromOffset and nToOffset are narrowed the same way.
		this.borderStyle = (byte) borderStyle;
		this.offsetX = new com.selnotia.format.ColorRecord((byte) nFromOffset);
		this.offsetY = new com.selnotia.format.ColorRecord((byte) nToOffset);

		// Resets the text properties to zeros and five color records of index 0, with both flags
		// false.
		this.textProps.set(0, 0, 0, 0, 0, new com.selnotia.format.ColorRecord(0), new com.selnotia.format.ColorRecord(0), new com.selnotia.format.ColorRecord(0),
				new com.selnotia.format.ColorRecord(0), new com.selnotia.format.ColorRecord(0), false, false);
	}

	/**
	 * Resolves the object type; a zero kind is derived from the row index.
	 *
	 * @return object type
	 */
	short resolveKind() {
		short nKind = this.kind;
		// A non-zero kind is returned as stored, and kind 0 with rowIndex 0 stays 0.
		if ((nKind == 0) && (this.rowIndex != 0)) {
			// For example, kind 0 with rowIndex 0x5b gives 2, with rowIndex -4 gives 3, and with
			// rowIndex 7 gives 1. The stored kind itself is not changed.
			nKind = (this.rowIndex == 0x5b) ? ((short) 2) : ((this.rowIndex < 0) ? ((short) 3) : ((short) 1));
		}

		return (nKind);
	}

	/**
	 * Transient, so they are not serialized; copyFrom clears both.
	 */
	transient ShapeProperties cacheFirst;
	transient ShapeProperties cacheSecond;

	/**
	 * Whether this is an ungrouped shape without row index of kind 0 to 2 or 6.
	 *
	 * @return true if this is a simple shape
	 */
	boolean isSimpleShape() {
		// kind is a short, so negative kinds also pass the kind <= 2 test.
		return (!this.inGroup && (this.rowIndex == 0) && ((this.kind <= 2) || (this.kind == 6)));
	}

	/**
	 * Whether this is an ungrouped shape without row index of kind 2, 3 or 6.
	 *
	 * @return true if this shape can be grouped
	 */
	boolean isGroupable() {
		return (!this.inGroup && (this.rowIndex == 0) && ((this.kind == 2) || (this.kind == 3) || (this.kind == 6)));
	}

	/**
	 * Merges the values of the given record whose flags are set
	 *
	 * @param rec record to merge
	 */
	void mergeFrom(ShapeProperties rec) {

		// Each flag group is copied only when its flag is set on rec. Flags on this record can
		// only be turned on here, never cleared, so merging several records accumulates their
		// groups. Position, picture, anchor and color records are shared by reference, while the
		// text properties are copied into this record's own instance.
		if (rec.selected) {
			this.selected = true;
			this.picture = rec.picture;
			this.drawingObject = rec.drawingObject;
			this.offset = rec.offset;
		}

		if (rec.hasGeometry) {
			this.hasGeometry = true;
			this.position = rec.position;
		}

		// The text flag carries the placement fields, not the text itself: group membership, kind,
		// index, row, column, hidden, z-order and sizeWithCells.
		if (rec.hasText) {
			this.hasText = true;
			this.inGroup = rec.inGroup;
			this.kind = rec.kind;
			this.index = rec.index;
			this.colIndex = rec.colIndex;
			this.rowIndex = rec.rowIndex;
			this.hidden = rec.hidden;
			this.zIndex = rec.zIndex;
			this.sizeWithCells = rec.sizeWithCells;
		}

		if (rec.hasFormat) {
			this.hasFormat = true;
			this.textProps.copyFrom(rec.textProps);
		}

		if (rec.hasBorder) {
			this.hasBorder = true;
			this.borderStyle = rec.borderStyle;
			this.offsetX = rec.offsetX;
			this.offsetY = rec.offsetY;
		}

		if (rec.valid) {
			this.valid = true;
			this.printable = rec.printable;
			this.moveWithCells = rec.moveWithCells;
		}
	}

	public com.selnotia.graphics.Position getPosition() {
		return this.position;
	}

	public void setPosition(com.selnotia.graphics.Position position) {
		this.position = position;
	}

	public void setKind(short kind) {
		this.kind = kind;
		// Any kind other than 1 or 3 clears the index. Order matters: setKind(7) followed by
		// setIndex(5) leaves kind 7 and index 5, while setIndex(5) followed by setKind(7) leaves
		// index 0.
		if ((this.kind != 1) && (this.kind != 3)) {
			this.index = 0;
		}
	}

	public void setIndex(int index) {
		this.index = index;
		// A non-zero index forces kind 1 unless the kind is already 1, 3 or 7; for example, kind 2
		// followed by setIndex(4) gives kind 1. An index of 0 never changes the kind.
		if ((this.index != 0) && (this.kind != 1) && (this.kind != 3)
				&& (this.kind != 7)) {
			this.kind = 1;
		}
	}

	void setPicture(com.selnotia.core.PictureData picture) {
		this.picture = picture;
	}

	public void setDrawingObject(CellAnchorItem drawingObject) {
		this.drawingObject = drawingObject;
	}

	/**
	 * The int style is narrowed to a byte, and the two color records are stored by reference and
	 * not copied.
	 */
	public void setOffsets(int borderStyle, com.selnotia.format.ColorRecord fromOffset, com.selnotia.format.ColorRecord toOffset) {
		this.borderStyle = (byte) borderStyle;
		this.offsetX = fromOffset;
		this.offsetY = toOffset;
	}

	public com.selnotia.core.PictureData getPicture() {
		return this.picture;
	}

	public void setPictureData(com.selnotia.core.PictureData picture) {
		this.picture = picture;
	}

	public CellAnchorItem getDrawingObject() {
		return this.drawingObject;
	}

	public short getBorderStyle() {
		return (short) this.borderStyle;
	}

	public com.selnotia.format.ColorRecord getFromOffset() {
		return this.offsetX;
	}

	public com.selnotia.format.ColorRecord getToOffset() {
		return this.offsetY;
	}

	public com.selnotia.graphics.TextProperties getTextProps() {
		return this.textProps;
	}

	void clearDirty() {
		this.dirty = false;
	}

	final boolean isDirty() {
		return this.dirty;
	}

	void markDirty() {
		this.dirty = true;
	}

	void clearLocked() {
		this.locked = false;
	}

	final boolean isLocked() {
		return this.locked;
	}

	void markLocked() {
		this.locked = true;
	}

	boolean isAutoSized() {
		return this.autoSized;
	}

	void setAutoSized(boolean autoSize) {
		this.autoSized = autoSize;
	}

	/**
	 * True when raw bytes are flagged or either inset is non-zero; rawBytes itself is not checked.
	 */
	boolean hasExtraData() {
		return this.hasRaw || (this.leftInset != 0) || (this.rightInset != 0);
	}

	// ------------------------------------------------------------------------
	// Instance fields
	// ------------------------------------------------------------------------
	boolean dirty;

	boolean locked;

	public com.selnotia.graphics.TextProperties textProps;

	public com.selnotia.graphics.Position position;

	public com.selnotia.core.PictureData picture;

	ShapeProperties linkedShape;

	short startRow;

	short startCol;

	public ShapeProperties parent;

	public short colIndex;

	public short rowIndex;
	transient CellAnchorItem drawingObject;
	public byte borderStyle;
	public boolean inGroup;
	public boolean flipped;

	private short kind;

	private int index;

	public boolean selected;

	private boolean autoSized;
	short offset;

	public short zIndex;

	public boolean moveWithCells;

	public boolean sizeWithCells;

	public boolean printable;

	boolean hasFill;

	public boolean hidden;
	public boolean hasGeometry;
	public boolean hasText;
	public boolean hasFormat;
	public boolean hasBorder;
	public boolean valid;

	/**
	 * The from and to offset colors; getFromOffset returns offsetX and getToOffset returns
	 * offsetY.
	 */
	public com.selnotia.format.ColorRecord offsetX = new com.selnotia.format.ColorRecord(0);

	public com.selnotia.format.ColorRecord offsetY = new com.selnotia.format.ColorRecord(0);
	public boolean hasRaw = false;
	public int leftInset;
	public int rightInset;

	public byte[] rawBytes = null;
	/** The style a style command gives the format (a number format), and whether it changed it. */
	public com.selnotia.core.ShapeStyle style;
	public boolean modified;
	public boolean dirtyFlag = false;

	@Override
	public com.selnotia.util.CopyableObject createCopy(com.selnotia.biff.CopyContext context) {
		// The new record carries none of this record's values.
		return new ShapeProperties();
	}

	@Override
	public int compare(com.selnotia.util.CopySource r, com.selnotia.biff.CopyContext context) {
		// Returns 0 when the records match and 1 otherwise, never a negative value. context must
		// be a CloneSource or null; a null context counts as a same-book comparison.
		CloneSource ctx = (CloneSource) context;
		ShapeProperties obj = (ShapeProperties) r;
		boolean cx = ((ctx != null) && ctx.isCrossBook());
		// In a cross-book comparison the parents match when both are null or when they are equal.
		// In a same-book comparison the parents must be the same object.
		boolean zcx = cx && (((this.parent == null) && (obj.parent == null))
				|| ((this.parent != null) && (obj.parent != null) && this.parent.equals(obj.parent)));

		// Cross-book comparisons use equals for position, picture and anchor and skip offset.
		// Same-book comparisons need the same objects and the same offset. Colors are compared by
		// the actual palette color, looking up this record's index in the destination palette and
		// obj's index in the source palette. linkedShape must be the copy that
		// FormulaWriter.findCopy finds for obj's linkedShape. dirty, locked, startRow, startCol,
		// the raw data and style are not compared.
		return ((((cx ? this.position.equals(obj.position) && zcx && java.util.Objects.equals(this.picture, obj.picture)
				&& java.util.Objects.equals(this.drawingObject, obj.drawingObject)
				: ((this.position == obj.position) && (this.parent == obj.parent) && (this.picture == obj.picture)
				&& (this.drawingObject == obj.drawingObject) && (this.offset == obj.offset))))
				&& (this.printable == obj.printable)
				&& (this.moveWithCells == obj.moveWithCells) && (this.sizeWithCells == obj.sizeWithCells)
				&& (this.hasFill == obj.hasFill) && (this.autoSized == obj.autoSized)
				&& (this.linkedShape == FormulaWriter.findCopy((com.selnotia.core.SharedObject) obj.linkedShape, context))
				&& (this.inGroup == obj.inGroup) && (this.flipped == obj.flipped) && (this.kind == obj.kind)
				&& (this.index == obj.index) && (this.colIndex == obj.colIndex)
				&& (this.rowIndex == obj.rowIndex)
				&& (this.zIndex == obj.zIndex) && (this.hidden == obj.hidden) && (this.selected == obj.selected)
				&& (this.hasGeometry == obj.hasGeometry) && (this.hasText == obj.hasText)
				&& (this.hasFormat == obj.hasFormat) && (this.hasBorder == obj.hasBorder)
				&& (this.valid == obj.valid) && (this.borderStyle == obj.borderStyle) && (cx
				? ((ctx.getDestination().getPalette().getColor(this.offsetX.getIndex()) == ctx.getSource().getPalette().getColor(obj.offsetX.getIndex()))
				&& (ctx.getDestination().getPalette().getColor(this.offsetY.getIndex()) == ctx.getSource().getPalette().getColor(obj.offsetY.getIndex())))
				: (this.offsetX.sameAs(obj.offsetX) && this.offsetY.sameAs(obj.offsetY)))
				&& this.textProps.sameAs(obj.textProps) && (this.leftInset == obj.leftInset)
				&& (this.rightInset == obj.rightInset)) ? 0 : 1);
	}

	@Override
	public void copyFrom(com.selnotia.util.CopySource r, com.selnotia.biff.CopyContext context) {
		ShapeProperties obj = (ShapeProperties) r;
		// context must be a CloneSource and must not be null, because isCrossBook is called on it
		// further down without a null check.
		CloneSource ctx = (CloneSource) context;

		this.position = obj.position;
		this.parent = obj.parent;
		this.picture = obj.picture;
		this.drawingObject = obj.drawingObject;
		this.offset = obj.offset;
		this.borderStyle = obj.borderStyle;

		this.leftInset = obj.leftInset;
		this.rightInset = obj.rightInset;

		this.offsetX = obj.offsetX;
		this.offsetY = obj.offsetY;
		this.kind = obj.kind;
		this.index = obj.index;
		this.colIndex = obj.colIndex;
		this.rowIndex = obj.rowIndex;
		this.zIndex = obj.zIndex;
		this.hidden = obj.hidden;
		this.textProps.copyFrom(obj.textProps);

		this.startCol = obj.startCol;
		this.printable = obj.printable;
		this.moveWithCells = obj.moveWithCells;
		this.sizeWithCells = obj.sizeWithCells;
		this.hasFill = obj.hasFill;
		this.autoSized = obj.autoSized;
		this.startRow = obj.startRow;
		// The linked shape is copied through the context rather than shared; the other references
		// are shared until the cross-book block below translates them.
		this.linkedShape = (obj.linkedShape != null) ? (ShapeProperties) obj.linkedShape.copy(context) : null;
		this.inGroup = obj.inGroup;
		this.flipped = obj.flipped;
		this.selected = obj.selected;
		this.hasGeometry = obj.hasGeometry;
		this.hasText = obj.hasText;
		this.hasFormat = obj.hasFormat;
		this.hasBorder = obj.hasBorder;
		this.valid = obj.valid;

		// In a cross-book copy, the position, picture and anchor are replaced by their
		// counterparts in the destination book's tables.
		if (ctx.isCrossBook()) {
			this.position = (com.selnotia.graphics.Position) ctx.getDestination().positions.translate(ctx.getSource().positions, this.position,
					ctx);
			this.picture = (com.selnotia.core.PictureData) ctx.getDestination().pictures.translate(ctx.getSource().pictures, this.picture, ctx);

			this.drawingObject = (CellAnchorItem) ctx.getDestination().anchors.translate(ctx.getSource().anchors,
					this.drawingObject, ctx);

			com.selnotia.graphics.Palette palette = ctx.getDestination().getPalette();
			com.selnotia.graphics.Palette targetPalette = ctx.getSource().getPalette();

			// palette is the destination palette and targetPalette is the source palette. A color
			// index is kept only when both palettes give the same color at that index; otherwise
			// it becomes the destination's nearest index to the source color.
			int nColorIndex = targetPalette.getColor(this.offsetX.getIndex());
			if (palette.getColor(this.offsetX.getIndex()) != nColorIndex) {
				this.offsetX = new com.selnotia.format.ColorRecord((byte) palette.nearestIndex(nColorIndex, 1));
			}

			nColorIndex = targetPalette.getColor(this.offsetY.getIndex());
			if (palette.getColor(this.offsetY.getIndex()) != nColorIndex) {
				this.offsetY = new com.selnotia.format.ColorRecord((byte) palette.nearestIndex(nColorIndex, 0));
			}
		}
		// Both cached neighbours are dropped so that no cached value from before the copy stays
		// attached to the new values.
		this.cacheFirst = null;
		this.cacheSecond = null;
	}

	public boolean isValid() {
		return this.valid;
	}

	public short getRowIndex() {
		return this.rowIndex;
	}

	public short getColIndex() {
		return this.colIndex;
	}

	public short getKind() {
		return this.kind;
	}

	public int getIndex() {
		return this.index;
	}

	public boolean isPrintable() {
		return this.printable;
	}

	public boolean isInGroup() {
		return this.inGroup;
	}

	public boolean isHidden() {
		return this.hidden;
	}

	@Override
	public void setUsedIndexFlag() {
		super.setUsedIndexFlag();

		// Marks the parent chain as used as well. A parent that is this record itself is skipped,
		// so a record pointing to itself does not recurse.
		if ((this.parent != null) && (this.parent != this)) {
			this.parent.setUsedIndexFlag();
		}
	}

}
