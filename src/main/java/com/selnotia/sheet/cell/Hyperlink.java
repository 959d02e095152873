package com.selnotia.sheet.cell;

import com.selnotia.sheet.CellRect;
import com.selnotia.sheet.HyperlinkRecord;
import com.selnotia.sheet.MergedRange;
import com.selnotia.sheet.SheetModel;
import com.selnotia.sheet.Workbook;

import java.io.File;

/**
 * A hyperlink on a range of cells of a sheet. Its type is one of -1 (none), 0 a range of the
 * book, 1 an absolute URL, 2 a relative URL, 3 an absolute file, 4 a relative file, 5 a network
 * path. It is the sheet's link as the XLS reader and writer see it (HyperLinkUtil keeps its type,
 * address, shown text and tooltip); its range is the sheet's MergedRange.
 */
public class Hyperlink extends com.selnotia.merge.HyperLinkUtil {

	private final SheetModel sheet;
	private final MergedRange range;
	private final String textMark;

	public Hyperlink(SheetModel sheet, int row1, int col1, int row2, int col2, int type, String address,
			String textMark) {
		super(new com.selnotia.biff.CellRange2(row1, col1, row2, col2));
		this.sheet = sheet;
		this.range = new MergedRange(sheet, row1, col1, row2, col2);
		setType(type);
		setUrl(address);
		this.textMark = textMark;
		// the text mark a link is made with is its screen tip (WorkBook's hint; the XLSX and
		// SpreadsheetML readers give it the file's tool tip)
		setToolTip(textMark);
	}

	/** The link a record describes, on the sheet of the book that its range names, or the first. */
	public static Hyperlink create(Workbook book, HyperlinkRecord record) {
		SheetModel sheet = book.getSheet(0);
		Hyperlink h = new Hyperlink(sheet, record.getRow1(), record.getCol1(), record.getRow2(), record.getCol2(),
				record.getId(), record.getName(), record.getTextMark());
		h.setToolTip(record.getTitle());
		return h;
	}

	/** The file a file link names, when it can be found; null otherwise. */
	public static File resolveFile(String address) {
		if (address == null)
			return null;
		// a link may name a file that isn't on this machine (yet); an address that is no path is refused
		try {
			return java.nio.file.Paths.get(address).toFile();
		}
		catch (java.nio.file.InvalidPathException e) {
			return null;
		}
	}

	public SheetModel getOwner() {
		return sheet;
	}

	@Override
	public MergedRange getRange() {
		return range;
	}

	public int getType() {
		return getId();
	}

	public String getAddress() {
		return getName();
	}

	public String getTextMark() {
		return textMark;
	}

	public String getToolTip() {
		return getTitle();
	}

	public String getScreenTip() {
		return getTitle();
	}

	/** The text the cells of the link show, as a file gives it; null when they show their values. */
	public String getDisplayText() {
		return getShowString();
	}

	public void setDisplayText(String displayText) {
		setShowString(displayText);
	}

	public HyperlinkRecord toRecord() {
		return new HyperlinkRecord(getType(), getAddress(), getToolTip(), textMark, range.getFirstRow(), range.getFirstCol(),
				range.getLastRow(), range.getLastCol()).setLink(this);
	}

	/** True when the record stands for this link: same cells and address. */
	public boolean matches(com.selnotia.biff.NamedItem record) {
		return record.getId() == getType() && eq(record.getName(), getAddress())
				&& eq(record.getDescription(), toRecord().getDescription());
	}

	/** Same target, wherever it is. */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Hyperlink))
			return false;
		Hyperlink h = (Hyperlink) o;
		return h.getType() == getType() && eq(h.getAddress(), getAddress()) && eq(h.textMark, textMark);
	}

	@Override
	public int hashCode() {
		return getType() * 31 + (getAddress() == null ? 0 : getAddress().hashCode());
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** The cells of the link, for the style the link gives them. */
	public CellRect getCells() {
		return new CellRect(range);
	}

	/** The look of the link's cells: underlined in the link colour while they are a link. */
	public Style getStyle() {
		return new Style();
	}

	/** Puts the look of a link on the cells of the link's range, or takes it off. */
	public class Style {
		/** The palette index of the link colour. */
		public static final int LINK_COLOR = 12;

		public void apply(SheetModel target, boolean linked) {
			com.selnotia.biff.CellFormat dflt = target.getBook().getDefaultFormat();
			for (int r = range.getFirstRow(); r <= range.getLastRow(); r++) {
				for (int c = range.getFirstCol(); c <= range.getLastCol(); c++) {
					com.selnotia.sheet.Cell cell = target.getCell(r, c);
					if (cell == null || cell.format == null)
						continue;
					com.selnotia.biff.CellFormat f = cell.format.cloneFor(null);
					com.selnotia.draw.GraphicsContext font = new com.selnotia.draw.GraphicsContext();
					if (f.styleInfo != null) {
						font.copyFrom(f.styleInfo);
						font.setForeground(f.styleInfo.getForeground());
					}
					font.underline = linked;
					if (linked)
						font.setForeground(new com.selnotia.draw.RGBColor((byte) LINK_COLOR));
					else if (dflt != null && dflt.styleInfo != null)
						font.setForeground(dflt.styleInfo.getForeground());
					f.styleInfo = font;
					f.applyFont = true;
					cell.format = target.getBook().registerStyle(f);
				}
			}
		}
	}
}
