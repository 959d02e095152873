package com.selnotia.biff;

import com.selnotia.picture.DrawObject;
import com.selnotia.picture.PictureObj;
import com.selnotia.util.AbstractArray;
import com.selnotia.util.XlsException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * A handle to a drawing object of a sheet.
 */
public class RecordHandle extends AbstractArray {
	private DrawObject record;
	private SheetData sheetModel;
	private FormatCache formatter;

	/** A handle for the same record. */
	public com.selnotia.util.Copyable newInstance(com.selnotia.util.CopyInfo info) {
		return record != null ? new RecordHandle(record) : new RecordHandle();
	}

	/** no-arg constructor */
	public RecordHandle() {
	}

	/**
	 * Construct a handle for a drawing object.
	 * 
	 * @param record
	 *            the drawing object.
	 */
	public RecordHandle(DrawObject record) {
		this.record = record;
		// sheetModel is found through the owner's name key. The no-arg constructor leaves both
		// fields null.
		this.sheetModel = SheetData.of(record.owner.getNameKey());
	}

	/**
	 * A handle to a shape of a sheet, which is a drawing object with a record or a shape of its
	 * own (then the handle has no record and no sheet model).
	 */
	protected RecordHandle(Object shape) {
		this.record = shape instanceof DrawObject ? (DrawObject) shape : null;
		this.sheetModel = record != null ? SheetData.of(record.owner.getNameKey()) : null;
	}

	/**
	 * Get the data object represented by the handle.
	 * 
	 * @return the data object represented by the handle.
	 */
	public DrawObject getRecord() {
		return record;
	}

	/**
	 * Get the row index of the object represented by the handle.
	 * 
	 * @return the row index.
	 */
	public int getIndex() {
		return getHeader().index;
	}

	/**
	 * Set the row header index of the object represented by the handle.
	 * 
	 * @param index index of the row.
	 */
	public void setIndex(int index) {
		getHeader().index = index;
	}

	/**
	 * Get the title of the object.
	 * 
	 * @return the title.
	 */
	public String getSheetName() {
		return record.getTitle();
	}

	/**
	 * Get the handle stored at the row index of this object.
	 * 
	 * @return the handle
	 */

	public RecordHandle getRowHandle() {
		// Every lockBook here is paired with a commit that unlocks the book.
		lockBook();

		RecordHandle ref = sheetModel.recordAt(getHeader().index);

		commit();

		return ref;

	}

	/**
	 * Get object anchor information of the object represented by the handle.
	 * 
	 * @return the object anchor information.
	 */
	public ObjectAnchor getRangeInfo() {
		// An object that is not anchored throws before the book is locked.
		if (!record.isAnchored())
			throw new UnsupportedOperationException();
		lockBook();
		DoubleRect box = record.getBounds();
		ObjectAnchor a = new ObjectAnchor(box.getX(), box.getWidth(), box.getY(), box.getHeight());
		commit();

		return a;
	}

	/**
	 * Get the data object represented by the handle.
	 * 
	 * @return the data object represented by the handle.
	 */
	public DrawObject getRecordRef() {
		return record;
	}

	/**
	 * Returns the cell type.
	 * 
	 * @return the cellType.
	 */
	public short getCellType() {
		lockBook();
		// Only the type is read under the lock. The mapping below runs after the unlock.
		short objType = record.type;
		commit();

		// Type 1 with subtypes 0, 1, 2 and 3 maps to 1, 2, 0 and 5. Other subtypes and type 2 give
		// 4 for a Book and 7 otherwise, and unknown types throw.
		switch (objType) {

		case 1:
			switch (record.subType) {
			case 0:
				return 1;
			case 1:
				return 2;
			case 2:
				return 0;
			case 3:
				return 5;
			default:
				break;
			}
			break;

		case 2:
			break;

		case 3:
			return 7;

		case 4:
			return 12;

		default:
			throw new UnsupportedOperationException();
		}

		if (record instanceof Book)
			return 4;
		return 7;
	}

	/**
	 * Returns true if cellType matches recognized type values.
	 * 
	 * @param cellType the cell type to be validated
	 */
	public static boolean isValidType(short cellType) {
		// Values 0 through 13 are accepted and all others are rejected.
		switch (cellType) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
			return true;
		default:
			break;
		}
		return false;
	}

	/**
	 * Set the image or media data
	 * 
	 * @param buffer data buffer
	 */
	public void setData(byte[] buffer) throws XlsException {
		// Only a record of type 3 takes data. Any other type throws before the book is locked.
		if (record.type != 3)
			throw new XlsException((short) 37);

		lockBook();
		try {
			((PictureObj) record).setData(buffer);
		} finally {
			commit();
		}
	}

	/**
	 * Load an image from a file
	 * 
	 * @param fileName image file name
	 */
	public void loadFile(String fileName) throws XlsException {
		if (record.type != 3)
			throw new XlsException((short) 37);

		// A missing file clears the picture data instead of throwing.
		lockBook();
		try {
			((PictureObj) record).readFrom(new FileInputStream(fileName));
		} catch (FileNotFoundException e) {
			((PictureObj) record).setData((byte[]) null);
		} finally {
			commit();
		}

	}

	/**
	 * Set object text.
	 * 
	 * @param text the text string to be set.
	 */
	public void setText(String text) {
		record.setTitle(text);
	}

	/**
	 * Allow to set properties for the picture
	 */
	public FormatCache getFormatter() throws XlsException {
		// The formatter is created once per handle but attached to the record on every call.
		if (null == formatter) {
			formatter = sheetModel.getBook().getFormatCache(record.owner.formatKey);
		}
		formatter.attach(record);

		return formatter;
	}

	public void applyFormat() {
		// getFormatter must have been called first, or formatter is still null here.
		formatter.apply(record);
	}

	private void lockBook() {
		sheetModel.book.lock();
	}

	private void commit() {
		sheetModel.book.unlock();
	}

	private RowHeader getHeader() {
		return record.header;
	}
}
