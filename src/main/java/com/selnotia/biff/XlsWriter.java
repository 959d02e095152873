package com.selnotia.biff;

import com.selnotia.biff.merge.CellWriter;
import com.selnotia.merge.HyperLinkUtil;
import com.selnotia.encryption.BuiltInPropertySet;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Hashtable;

public class XlsWriter extends BiffRecordWriter implements com.selnotia.picture.RecordSink {
	private CellWriter cellWriter;
	private com.selnotia.biff.pivot.PivotWriter pivotWriter;
	Hashtable stringIndex;
	boolean autoRecalc;
	com.selnotia.io.DirectoryEntry storage;

	CellRange2 rowBlocks[] = new CellRange2[256];

	final WorkbookModel book;
	SharedRangeMap mergeRanges;

	com.selnotia.picture.ShapeStreamWriter objWriter, drawWriter;
	int recordBytes;
	boolean hasObjects;

	public class StringNode {
		com.selnotia.util.TextBuffer sharedString;
		int index;
		StringNode next;
	}

	XlsWriter(BiffBook biff, com.selnotia.io.DirectoryEntry storage, com.selnotia.io.EntryStream stream,
			boolean canWriteMoreFormats, boolean autoRecalc, boolean hasObjects, WriteContext wCtx) throws Exception {

		super(biff, stream, canWriteMoreFormats, true, wCtx);
		WorkbookModel model = null;
		book = model != null && model.getBiff() == biff ? model : biff.getWorkbookModel();

		this.storage = storage;
		this.autoRecalc = autoRecalc;
		this.hasObjects = hasObjects;
	}

	private CellWriter getCellWriter() {
		if (cellWriter == null) {
			cellWriter = new CellWriter(this);
		}
		return cellWriter;
	}

	private com.selnotia.biff.pivot.PivotWriter getPivotWriter() {
		if (pivotWriter == null) {
			pivotWriter = new com.selnotia.biff.pivot.PivotWriter(this);
		}
		return pivotWriter;
	}

	public com.selnotia.io.DirectoryEntry getStorage() {
		return storage;
	}

	/**
	 * Writes a BOF record.
	 */
	public void writeSheetHeader(short build, boolean fixedBuild) throws Exception {
		beginRecord(2057);

		writeShort((short) 0x0600);
		writeShort(build);

		if (!fixedBuild) {
			writeShort((short) 0x1faa);
			writeShort((short) 0x07cd);
			writeShort((short) 0x00c9);
			writeShort((short) 0x0001);
		}

		writeInt(1030);

		endRecord();
	}

	/**
	 * Writes the workbook globals followed by all sheets.
	 */
	void writeSheetBody() throws Exception {
		int splitIndex = -1;

		prepareWrite();

		biff.flushNames();
		biff.flushPending();

		biff.fontTable.flush();
		biff.styleTable.flush();
		biff.nameTable.flush();
		biff.sheetTable.close();
		biff.externalTable.flush();
		if (biff.hasCharts()) {
			biff.getChartBook().flush();
		}

		writeSheetHeader((short) 0x0005, false);

		// FILEPASS.
		if (encryptionKey != null && encryptionKey.length() > 0) {
			encryptor = new CipherBase(encryptionSpec,
					(int) (output.position() + 4L), encryptionKey);
			beginRecord(47);
			position += encryptor.encrypt(buffer, position);
			endRecord();
			filePassSet = true;

			biff.encryption.key = encryptionKey;
			biff.encryption.salt = encryptionSpec;
		}

		beginRecord(225);
		writeShort((short) 0x04b0);
		endRecord();

		beginRecord(193);
		writeByte((byte) 0x00);
		writeByte((byte) 0x00);
		endRecord();

		beginRecord(226);
		endRecord();

		// WRITEACCESS, padded to its fixed length.
		beginRecord(92);
		writeString(biff.getUserName());
		while (position < 0x74) {
			writeByte((byte) 0x20);
		}
		endRecord();

		if (password != null && password.length() != 0) {
			if (biff.encryption.hash == 0 ||
					!biff.encryption.matches(password)) {
				byte buf[] = new byte[password.length() * 2];
				for (int i = 0; i < password.length(); i++) {
					buf[2 * i] = (byte) password.charAt(i);
					buf[2 * i + 1] = (byte) (password.charAt(i) >> 8);
				}
				biff.encryption.hash = PasswordHash.hash(buf, buf.length, true);
				biff.encryption.hashBytes = biff.getUserName();
			}
			beginRecord(91);
			writeShort((short) 0);
			writeShort(biff.encryption.hash);
			writeString(biff.encryption.getHashBytes());
			endRecord();
		}
		else {
			biff.encryption.hash = 0;
			biff.encryption.hashBytes = null;
		}

		beginRecord(66);
		writeShort((short) 0x04b0);
		endRecord();

		beginRecord(353);
		writeShort((short) (autoRecalc ? 1 : 0));
		endRecord();

		beginRecord(448);
		endRecord();

		if (hasObjects) {
			beginRecord(211);
			endRecord();

			if (biff.hasFilterRecord) {
				beginRecord(445);
				endRecord();
			}
		}

		beginRecord(442);
		writeString(biff.codeName);
		endRecord();

		PrintRecords printRecs = getPrintRecords();

		// WINDOWPROTECT.
		beginRecord(25);
		writeShort((short) (biff.useWindowOptions
				&& (biff.getFlags() & 0x40000000)
				!= 0 ? 1 : 0));
		endRecord();

		// PROTECT.
		beginRecord(18);
		writeShort((short) (biff.useWindowOptions
				&& (biff.getFlags() & 0x80000000)
				!= 0 ? 1 : 0));
		endRecord();

		// PASSWORD.
		beginRecord(19);
		writeShort(biff.useWindowOptions ? biff.windowOptionValue : (short) 0);
		endRecord();

		int activeSheet = 0, selected = 0;

		for (int sheetNo = biff.getSheetCount(); sheetNo-- > 0; ) {
			SheetView group = biff.getSheet(sheetNo).getView(book);
			selected += toInt(group.isSelected());
			if (group.getVerticalScroll() != 0)
				activeSheet |= 0x10;
			if (group.getHorizontalScroll() != 0)
				activeSheet |= 8;
		}

		com.selnotia.draw.DirtyRect bounds;
		int width, height;

		if (book.hasHidden())
			activeSheet |= 1;
		if (book.hasScroll())
			activeSheet |= 2;
		if (book.getOptions() != 0)
			activeSheet |= 0x20;

		// WINDOW1.
		beginRecord(61);

		bounds = book.getWindowBounds();
		width = bounds.right - bounds.left;
		height = bounds.bottom - bounds.top;
		if (width == 0 || height == 0) {
			height = 4320;
			width = 7200;
		}

		writeShort((short) bounds.left);
		writeShort((short) bounds.top);
		writeShort((short) width);
		writeShort((short) height);
		writeShort((short) activeSheet);
		// the sheet the book's view shows (the window keeps the one last picked, not where sheets inserted or moved took it)
		writeShort((short) (biff instanceof com.selnotia.sheet.Workbook
				? com.selnotia.sheet.DrawingContainer.forWorkbook((com.selnotia.sheet.Workbook) biff).getSheet().getSheetNumber() : book.getSelectedTab()));
		writeShort((short) book.getFirstTab());
		// the sheets selected (ctabSel), then the tabs' share of the scroll bar (wTabRatio, in thousandths)
		writeShort((short) Math.max(1, selected));
		writeShort((short) book.getTabRatio());
		endRecord();

		beginRecord(34);
		writeShort((short) 0);
		endRecord();

		beginRecord(14);
		writeShort((short) toInt(!biff.precisionFlag));
		endRecord();

		// Fonts; index 4 is never written.
		for (int n = 0; n < biff.fontTable.size(); n++) {
			com.selnotia.draw.FontRecord context = biff.fontTable.get(n);
			if (n == 4)
				continue;
			short fillFlags = 0;
			if (context.hidden)
				fillFlags |= 2;
			if (context.locked)
				fillFlags |= 4;
			if (context.collapsed)
				fillFlags |= 8;
			if (context.outlineFlag)
				fillFlags |= 0x10;
			if (context.summaryFlag)
				fillFlags |= 0x20;
			beginRecord(49);
			writeShort((short) context.minIndex);
			writeShort(fillFlags);

			int flID = context.getFont().getIndex();
			if (flID == 0) {
				flID = 32767;
			}
			writeShort((short) flID);

			writeShort((short) (context.wide ? 700 : 400));
			int clrFlags = 0;
			if (context.thin)
				clrFlags |= 1;
			else if (context.hasBorder)
				clrFlags |= 2;
			writeShort((short) clrFlags);
			writeByte((byte) (context.locked ? Math.max(1, context.underlineStyle) : 0));
			writeByte((byte) 0);
			writeByte((byte) context.outlineLevel);
			writeByte((byte) 0);
			writeByte((byte) mapPaletteIndex(context.name, 255));
			finishFormula();
			endRecord();
		}

		// Number formats.
		// Built-in formats are known by their index and need no record, but the currency ones, which depend on the
		// locale (5 to 8, 41 to 44): other programs read those from the file
		for (int n = 0; n < biff.getFormatCount(); n++) {
			com.selnotia.util.FormatWriter fm = biff.getFormat(n);
			boolean currency = fm != null && (fm.index >= 5 && fm.index <= 8 || fm.index >= 41 && fm.index <= 44);
			if (fm == null || fm.isBuiltIn() && !currency || fm.formatString == null || fm.formatString.length() == 0) continue;
			beginRecord(1054);
			writeShort((short) fm.index);
			writeString(fm.formatString);
			endRecord();
		}

		// Cell formats (XF).
		int c2 = biff.getXfCount();

		int clrOffset = 8;
		int pos = 0;
		XfChecksum it = new XfChecksum();

		for (int n = 0; n < c2; n++) {
			CellFormat fmt = biff.getCellFormat(n);

			for (int m = 0; m < clrOffset; m++) flagBytes[m] = 0;

			if (fmt.isLocked())
				flagBytes[0] |= 1;
			if (fmt.hidden)
				flagBytes[0] |= 2;
			if (fmt.calcFlag)
				flagBytes[0] |= 4;
			if (fmt.isCustomFlag())
				flagBytes[0] |= 8;

			int ps = 0;

			if (fmt.parentFormat == null) {
				if (fmt.calcFlag)
					ps = 4095;
			}
			else
				ps = fmt.parentFormat.getLegacyNewIndex();

			if (!fmt.calcFlag && ps > 20)
				ps = 0;

			flagBytes[0] |= ps << 4;

			flagBytes[1] = fmt.getValueType();
			if (fmt.hiddenRow)
				flagBytes[1] |= 8;
			if (fmt.wrapText) // the model's wrap flag
				flagBytes[1] |= 8;

			flagBytes[1] |= fmt.fontIndex << 4;
			int ind = fmt.orientation;
			if (ind == 91)
				ind = 255;
			else if (ind < 0)
				ind = 90 - ind;
			flagBytes[1] |= ind << 8;

			if (fmt.shrinkToFit)
				flagBytes[2] |= 0x10;
			if (fmt.applyNumberFormat)
				flagBytes[2] |= 0x400;
			if (fmt.applyFont)
				flagBytes[2] |= 0x800;
			if (fmt.applyAlignment)
				flagBytes[2] |= 0x1000;
			if (fmt.applyBorder)
				flagBytes[2] |= 0x2000;
			if (fmt.applyFill)
				flagBytes[2] |= 0x4000;
			if (fmt.applyProtection)
				flagBytes[2] |= 0x8000;

			int fgFlags = 65;
			int bgFlags = 64;

			byte fillPattern = fmt.borderStyle;
			if (fillPattern == 51) {
				fillPattern = 1;
			}
			if (fmt.isDate() && fillPattern == 51) {
				fillPattern = 1;
			}
			if (fillPattern == 0 || com.selnotia.draw.PatternUtil.isSolidPattern(fillPattern)) {
				fgFlags = 64;
				bgFlags = 65;
			}

			// the fill's colour is the pattern's (foreground) colour, a solid fill's too, as the model keeps it
			int fillFg = fmt.fillColor.getIndex(), fillBg = fmt.borderColor.getIndex();

			com.selnotia.draw.BorderSet bd = fmt.extraProps;

			flagBytes[2] |= (short) (fmt.getValueExtra() & 0x0f | fmt.hAlign << 6 & 0x0c0);

			flagBytes[3] = (short) (bd.leftStyle
					| bd.rightStyle << 4
					| bd.topStyle << 8
					| bd.bottomStyle << 12);
			flagBytes[4] = (short) (mapColorIndex((short) bd.leftStyle, (short) bd.leftColor.getIndex())
					| mapColorIndex((short) bd.rightStyle, (short) bd.rightColor.getIndex()) << 7
					| (bd.diagUp ? 16384 : 0)
					| (bd.diagDown ? 32768 : 0));

			int flg0 = mapColorIndex((short) bd.topStyle, (short) bd.topColor.getIndex())
					| mapColorIndex((short) bd.bottomStyle, (short) bd.bottomColor.getIndex()) << 7
					| mapColorIndex((short) bd.diagStyle, (short) bd.diagColor.getIndex()) << 14
					| bd.diagStyle << 21
					| fillPattern << 26;

			if (fmt.isDate()) {
				flg0 |= 0x2000000;
			}

			flagBytes[5] = (short) flg0;
			flagBytes[6] = (short) (flg0 >>> 16);

			flagBytes[7] = (short) (mapPaletteIndex(fillFg, fgFlags)
					| mapPaletteIndex(fillBg, bgFlags) << 7);

			if (fmt.pivotButton) {
				flagBytes[7] |= 0x4000;
			}

			beginRecord(224);
			writeShort((short) fmt.styleInfo.getLegacyNewIndex());
			writeShort((short) fmt.border.getLegacyNewIndex());
			writeShorts(flagBytes, 0, clrOffset);

			// Checksum over the record body.
			byte b[] = new byte[position - 4];
			System.arraycopy(buffer, 4, b, 0, position - 4);
			pos = it.append(pos, b, b.length);
			endRecord();
		}

		// Extended formats.
		int xc = 0;
		for (int n = 0; n < c2; n++) {
			CellFormat fmt = biff.getCellFormat(n);
			if (fmt.rawData != null
					|| fmt.extraA != 0
					|| fmt.extraB != 0)
				xc++;
		}

		if (xc > 0) {
			beginRecord(2172);
			writeShort((short) 0);
			writeShort((short) 0);
			writeInt(0);
			writeShort((short) 0);
			writeShort((short) 0);
			writeShort((short) c2);
			writeInt(pos);
			endRecord();

			int xid;
			byte ext[];

			for (int n = 0; n < c2; n++) {
				CellFormat fmt = biff.getCellFormat(n);

				xid = n;
				if ((ext = fmt.rawData) != null) {
					beginRecord(2173);
					ext[14] = (byte) (xid);
					ext[15] = (byte) (xid >> 8);
					writeBytes(ext, 2, ext.length - 2);
				}
				else if (fmt.extraA != 0 || fmt.extraB != 0) {
					beginRecord(2173);
					writeInt(0);
					writeInt(0);
					writeShort((short) 0);
					writeShort((short) 0);
					writeShort((short) xid);
					writeShort((short) 0);
					writeShort((short) 1);
					writeBorder(fmt);
				}
				else {
					continue;
				}

				endRecord();
			}
		}

		// Built-in styles.
		{
			beginRecord(659);
			writeShort((short) 0x8010);
			writeShort((short) 0xff03);
			endRecord();
			beginRecord(659);
			writeShort((short) 0x8011);
			writeShort((short) 0xff06);
			endRecord();
			beginRecord(659);
			writeShort((short) 0x8012);
			writeShort((short) 0xff04);
			endRecord();
			beginRecord(659);
			writeShort((short) 0x8013);
			writeShort((short) 0xff07);
			endRecord();
			beginRecord(659);
			writeShort((short) 0x8000);
			writeShort((short) 0xff00);
			endRecord();
			beginRecord(659);
			writeShort((short) 0x8014);
			writeShort((short) 0xff05);
			endRecord();
		}

		// Color palette.
		com.selnotia.graphics.Palette pa = biff.getPalette();
		boolean keep = pa.commit();
		if (!keep) {
			beginRecord(146);
			writeShort((short) 56);
			int n;
			for (n = 8; n <= 63; n++) {
				int v = pa.paletteColor(n);
				writeByte((byte) com.selnotia.graphics.Palette.red(v));
				writeByte((byte) com.selnotia.graphics.Palette.green(v));
				writeByte((byte) com.selnotia.graphics.Palette.blue(v));
				writeByte((byte) 0x00);
			}
			endRecord();
		}

		if (biff.hasCharts() && biff.getChartBook().count() > 0) {
			getPivotWriter().write();
		}

		// Boundsheets.
		for (int n = 0; n < biff.getSheetCount(); n++) {
			SheetData sheet = biff.getSheet(n);

			// Store the position so that the offset can be patched later.
			sheet.streamOffset = streamOffset();

			beginRecord(133);
			writeInt(0);
			writeByte((byte) sheet.outlineLevel);

			int code = 0;
			switch (sheet.sheetType) {
				case 1:
					code = 2;
					break;

				case 2:
					code = 1;
					break;

				case 6:
					code = 6;
					break;

				default:
					break;
			}
			writeByte((byte) code);
			writeByte((byte) mapPaletteIndex(sheet.getName(), 255));

			finishFormula();
			endRecord();
		}

		stringIndex = new Hashtable<>();
		StringNode firstNode = null, lastNode = null;

		// Country.
		beginRecord(140);
		writeShort((short) biff.country);
		writeShort((short) biff.systemCountry);
		endRecord();

		if (printRecs != null) {
			printRecs.prepare();
			printRecs.writeTo(this);
		}

		writeStyles();

		beginRecord(449);
		writeShort((short) 449);
		writeShort((short) 0x0000);
		writeShort((short) 0xbe22);
		writeShort((short) 0x0001);
		endRecord();

		if (biff.hasBookExtension() && !biff.getBookExtension().isEmpty()) {
			beginRecord(2150);
			writeShort((short) 2150);
			writeShort((short) 0x0000);
			writeInt(0);
			writeInt(0);
			writeByte((byte) 0x02);
			writeByte((byte) 0x00);

			com.selnotia.picture.ShapeStreamWriter wDrawWriter = getDrawWriter();
			ByteBuffer buf = wDrawWriter.write(biff.getBookExtension());
			writeBuffer(buf, buf.limit(), true);

			endRecord();
		}

		// MSODRAWINGGROUP.
		if (biff.hasDrawingGroup() && !biff.getDrawingGroup().isEmpty()) {
			beginRecord(235);
			com.selnotia.picture.ShapeStreamWriter wObjWriter = getObjWriter();
			ByteBuffer buf = wObjWriter.write(biff.getDrawingGroup());
			writeBuffer(buf, buf.limit());
			endRecord();
		}

		// Shared string table.
		if (!biff.useSharedStrings) {
			stringIndex.clear();

			int nstr = 0;

			for (int sheetOffset = 0; sheetOffset < biff.getSheetCount(); sheetOffset++) {
				SheetData sh = biff.getSheet(sheetOffset);
				for (int n = 0; n < sh.getRowCount(); n++) {
					if (n > maxRowIndex) {
						markTruncated();
						break;
					}

					RowCells r = sh.getRow(n);
					if (r == null) continue;

					int mincol = r.getFirstCol();
					int maxcol = r.getLastCol();
					if (mincol == -1) continue;

					for (int m = mincol; m <= maxcol; m++) {
						CellRecord cell = r.getCell(m);
						if (m > maxColIndex) {
							markTruncated();
							break;
						}

						if (cell == null) continue;
						if (cell.isFormula()) continue;
						if (!cell.isString()) continue;

						nstr++;
						if (stringIndex.get(cell.text) != null) continue;

						StringNode ref = new StringNode();
						ref.sharedString = runsOf(cell) != null ? new com.selnotia.util.TextBuffer(cell.text, runsOf(cell)) : cell.text;
						ref.next = null;
						if (lastNode == null) {
							ref.index = 0;
							lastNode = ref;
							firstNode = ref;
						}
						else {
							ref.index = lastNode.index + 1;
							lastNode.next = ref;
							lastNode = ref;
						}
						stringIndex.put(cell.text, ref);
					}
				}
			}

			int uniqueCount = lastNode != null ? lastNode.index + 1 : 0;

			// Bucket count for EXTSST.
			int bc = uniqueCount != 0 ? (uniqueCount + 14) / 15 : 1;
			if (bc > 127)
				bc = 127;

			// Strings per bucket.
			int bkt = (uniqueCount + bc - 1) / bc;
			if (bkt < 8)
				bkt = 8;
			if (uniqueCount != 0) {
				bc = (uniqueCount + bkt - 1) / bkt;
			}

			int bucketPos[] = new int[bc];
			int rel[] = new int[bc];
			int n;

			beginRecord(252);
			writeInt(nstr);
			writeInt(uniqueCount);

			StringNode rb = firstNode;
			bucketPos[0] = streamOffset() + position;
			rel[0] = position;

			while (rb != null) {
				if ((rb.index % bkt) == 0) {
					int b = rb.index / bkt;
					bucketPos[b] = streamOffset() + position;
					rel[b] = position;
				}

				int len = rb.sharedString.length() * 2 + 3;
				com.selnotia.format.ParagraphMarks sr = com.selnotia.util.TextBuffer.getFormatRuns(rb.sharedString);
				if (sr != null && sr.count() != 0)
					len += 2 + sr.count() * 4;
				if (blockSize - position < len)
					flushBlock();
				writeShort((short) sharedStringIndex(rb.sharedString));
				finishFormula();
				rb = rb.next;
			}
			endRecord();

			beginRecord(255);
			writeShort((short) bkt);
			for (n = 0; n < bc; n++) {
				writeInt(bucketPos[n]);
				writeShort((short) rel[n]);
				writeShort((short) 0);
			}

			endRecord();
		}

		// EOF of the globals.
		beginRecord(10);
		endRecord();

		for (int n = 0; n < biff.getSheetCount(); n++) {
			SheetData sheet = biff.getSheet(n);
			sheet.streamOffsetB = streamOffset();

			int pane = 16;
			switch (sheet.sheetType) {
				case 1:
					pane = 32;
					break;

				case 2:
					pane = 64;
					break;

				default:
					break;
			}

			writeSheetHeader((short) pane, false);

			if (pane == 32) {
				// Chart sheet.
				writeSheetDrawing(sheet);
			}
			else {
				writeSheetData(sheet, false);
			}

			beginRecord(10);
			endRecord();
		}

		// Patch in the boundsheet offsets.
		for (int n = 0; n < biff.getSheetCount(); n++) {
			SheetData sheet = biff.getSheet(n);
			output.seek(sheet.streamOffset + 4);
			position = 0;
			writeInt(sheet.streamOffsetB);
			output.write(buffer, 0, 4);
			position = 0;
		}

		if (compressor != null) {
			compressor.finish();
			while (!compressor.finished()) {
				int e = compressor.deflate(compressBuffer);
				if (e > 0) {
					output.write(compressBuffer, 0, e);
				}
			}
		}

		if (splitIndex > 0) {
			biff.trimSheets(splitIndex,
					biff.getSheetCount() -
							splitIndex);
		}

		if (printRecs != null && printRecs.hasPending())
			markTruncated();

		if (biff.hasDocumentProperties()) {
			writeDocumentProperties();
		}
	}

	void writeDocumentProperties() throws IOException {
		BuiltInPropertySet sprops = biff.getSummaryProperties();

		// custom properties alone are written beside empty built-in ones
		if (sprops == null) {
			sprops = new BuiltInPropertySet();
		}
		com.selnotia.encryption.CustomPropertySet docProps = biff.getCustomProperties();

		com.selnotia.encryption.Container2 psi = new com.selnotia.encryption.Container2();

		com.selnotia.encryption.PropertySet ps = new com.selnotia.encryption.PropertySet(sprops.summarySetId, -1);
		psi.getEntries().add(ps);

		com.selnotia.encryption.Container2 dpsi = new com.selnotia.encryption.Container2();
		com.selnotia.encryption.PropertySet dp = new com.selnotia.encryption.PropertySet(sprops.customSetId, -1);
		com.selnotia.encryption.PropertySet dup = new com.selnotia.encryption.PropertySet(docProps.propertySetId, -1);
		dpsi.getEntries().add(dp);
		dpsi.getEntries().add(dup);

		sprops.save(ps, dp);
		docProps.save(dup);
		// each section names the code page of its 8-bit texts (the names of the custom properties)
		for (com.selnotia.encryption.PropertySet section : new com.selnotia.encryption.PropertySet[] { ps, dp, dup }) {
			com.selnotia.encryption.Property codePage = new com.selnotia.encryption.Property();
			codePage.setPropertyId(1);
			codePage.trySetValue(Integer.valueOf(1252), com.selnotia.encryption.VariantType.Int16);
			section.getProperties().add(0, codePage);
		}

		com.selnotia.io.EntryStream st;
		try {
			st = storage.openStream("\u0005SummaryInformation", 18);
		}
		catch (Exception ex) {
			st = storage.createStream("\u0005SummaryInformation", 18);
		}

		com.selnotia.io.MemoryStream bos = new com.selnotia.io.MemoryStream();
		psi.write(bos);
		byte[] by = bos.toByteArray();
		st.write(by, 0, by.length);
		st.close();

		com.selnotia.io.EntryStream dst;
		try {
			dst = storage.openStream("\u0005DocumentSummaryInformation", 18);
		}
		catch (Exception ex) {
			dst = storage.createStream("\u0005DocumentSummaryInformation", 18);
		}

		com.selnotia.io.MemoryStream dbos = new com.selnotia.io.MemoryStream();
		dpsi.write(dbos);
		byte[] dby = dbos.toByteArray();
		dst.write(dby, 0, dby.length);
		dst.close();
	}

	/**
	 * Writes the content of a chart sheet.
	 */
	void writeSheetDrawing(SheetData sheet) throws Exception {
		ChartBook chart = sheet.getChart();
		if (chart != null) {
			new BookRecordWriter(chart, this, true).write();
		}
	}

	/**
	 * Finds blocks of at least 8 cells sharing one formula and records them as shared ranges.
	 */
	public void collectSharedRanges(SheetData sheet) {
		int rw = 16, rh = 16;

		if (mergeRanges == null)
			mergeRanges = new SharedRangeMap();
		else
			mergeRanges.clear();

		RowCells r = sheet.getRow(0), r2;

		for (int n = 0; n < sheet.getRowCount(); n++) {
			r2 = r;
			if (n >= sheet.getRowLimit()) {
				r = null;
			}
			else {
				r = sheet.getRow(n + 1);
			}

			if (r2 == null) continue;

			int c1 = r2.getFirstCol();
			int c2 = r2.getLastCol();

			int d1, d2;

			d1 = r != null ? r.getFirstCol() : -1;
			d2 = r != null ? r.getLastCol() : -1;

			if (c1 == -1) continue;

			for (int m = c1; m <= c2; m++) {
				CellRecord src = r2.getCell(m);
				if (src == null) continue;
				if (!src.hasValueFormula()) continue;

				Evaluation f = src.getFormula();
				if (f.isCalculated()) continue;

				// Expand horizontally.
				int sc = m;

				int nc = m + 1;
				for (int rb = m + rw;
					 nc <= c2 && nc < rb; nc++) {
					CellRecord q = r2.getCell(nc);
					if (q == null || !q.hasValueFormula() || q.getFormula() != f)
						break;
				}
				// nc is one past the last one.
				nc--;

				// Expand vertically.
				int rc, sr = n;

				rc = sr;

				quit:
				do {
					if (sc < d1 || nc > d2) break;
					CellRecord u = r.getCell(sc);
					if (u == null || !u.hasValueFormula() || u.getFormula() != f)
						break;
					if (nc > sc) {
						u = r.getCell(nc);
						if (u == null || !u.hasValueFormula() ||
								u.getFormula() != f)
							break;
						for (int q = sc + 1;
							 q < nc; q++) {
							u = r.getCell(q);
							if (u == null || !u.hasValueFormula() ||
									u.getFormula() != f)
								break quit;
						}
					}
					rc++;
				} while (false);

				if (rc > sr) {
					int rb = rc + rh;
					rows:
					for (rc = rc + 1;
						 rc <= sheet.getRowCount() && rc < rb; rc++) {
						RowCells t = sheet.getRow(rc);
						if (t == null || sc < t.getFirstCol() || nc > t.getLastCol())
							break;
						CellRecord u = t.getCell(sc);
						if (u == null || !u.hasValueFormula() || u.getFormula() != f)
							break;

						if (nc > sc) {
							u = t.getCell(nc);
							if (u == null || !u.hasValueFormula() ||
									u.getFormula() != f)
								break;

							for (int q = sc + 1;
								 q < nc; q++) {
								u = t.getCell(q);
								if (u == null || !u.hasValueFormula() ||
										u.getFormula() != f)
									break rows;
							}
						}
					}
					// rc is one past the last one.
					rc--;
				}

				if ((nc - sc + 1) * (rc - sr + 1) < 8) continue;

				for (int q = sr; q <= rc; q++) {
					RowCells rr = sheet.getRow(q);
					for (int rb = sc;
						 rb <= nc; rb++) {
						rr.getCell(rb).markIdle();
					}
				}
				mergeRanges.add(new CellRange2(sr, sc,
						rc, nc));
				m = nc;
			}
		}
	}

	/**
	 * Writes the substream of a worksheet.
	 */
	void writeSheetData(SheetData sheet, boolean writingIndex) throws Exception {
		collectSharedRanges(sheet);

		if (rowBlocks != null) {
			for (int n = rowBlocks.length; n-- > 0; )
				rowBlocks[n] = null;
		}

		PageSetup sst = sheet.settings;
		SheetView prefs = sheet.getView(book);

		beginRecord(13);
		writeShort((short) toInt(biff.autoCalc));
		endRecord();

		beginRecord(12);
		writeShort((short) biff.calcCount);
		endRecord();

		beginRecord(15);
		writeShort((short) 1);
		endRecord();

		beginRecord(17);
		writeShort((short) toInt(biff.iterate));
		endRecord();

		beginRecord(16);
		writeDouble(biff.delta);
		endRecord();

		beginRecord(95);
		writeShort((short) toInt(biff.recalcBeforeSave));
		endRecord();

		beginRecord(42);
		writeShort((short) toInt(sst.printRowHeadings()
				|| sst.printColumnHeadings()));
		endRecord();

		beginRecord(43);
		writeShort((short) toInt(sst.printGridlines));
		endRecord();

		// GUTS.
		beginRecord(128);
		short xrs = 0, xcs = 0;

		short maxrs = (short) sheet.rows.maxLevel;
		short maxcs = (short) sheet.columns.maxLevel;

		if (maxrs > 0) {
			maxrs++;
			xrs = (short) (4 + maxrs * 13);
		}
		if (maxcs > 0) {
			maxcs++;
			xcs = (short) (4 + maxcs * 13);
		}

		writeShort(xrs);
		writeShort(xcs);
		writeShort(maxrs);
		writeShort(maxcs);
		endRecord();

		RowList rl = sheet.rows;

		// The most common row height becomes the default.
		int defaultValue = rl.getDefaultSize();
		boolean defaultState = rl.visible;
		int widestRun = 0;

		for (RowNode cl = rl.first; cl != null; cl = cl.next) {
			int w = cl.getLastRow() - cl.getFirstRow();
			if (w > widestRun) {
				widestRun = w;
				defaultValue = cl.size;
				defaultState = cl.autoHeight;
			}
		}

		int lastIsDefault = 0;
		beginRecord(549);
		short defaultRowFlags = 0;
		if (!defaultState)
			defaultRowFlags |= 1;
		RowNode tail = sheet.rows.getNode(CellRange2.MAX_ROW);
		if (tail.getFirstRow() <= 536870911 && tail.isHidden()) {
			defaultRowFlags |= 2;
			lastIsDefault = 1;
		}
		writeShort(defaultRowFlags);
		writeShort((short) defaultValue);
		endRecord();

		// WSBOOL.
		beginRecord(129);

		int val = sst.fitToPage ? 1281 : 1025;

		if (!sheet.rows.summaryFirst)
			val |= 0x40;
		if (!sheet.columns.summaryFirst)
			val |= 0x80;
		if (sheet.alternateExpression)
			val |= 0x4000;

		writeShort((short) val);
		endRecord();

		writeIndexList(sst.rowBreaks, 27, maxColIndex);
		writeIndexList(sst.columnBreaks, 26, maxRowIndex);

		beginRecord(20);
		if (sst.header != null &&
				sst.header.length() > 0) {
			String str = sst.header;
			if (str.length() > 255) {
				str = str.substring(0, 255);
				markTruncated();
			}
			writeString(str);
		}
		endRecord();

		beginRecord(21);
		if (sst.footer != null &&
				sst.footer.length() > 0) {
			String str = sst.footer;
			if (str.length() > 255) {
				str = str.substring(0, 255);
				markTruncated();
			}
			writeString(str);
		}
		endRecord();

		beginRecord(131);
		writeShort((short) toInt(sst.centerHorizontally));
		endRecord();

		beginRecord(132);
		writeShort((short) toInt(sst.centerVertically));
		endRecord();

		beginRecord(38);
		writeDouble(sst.leftMargin);
		endRecord();
		beginRecord(39);
		writeDouble(sst.rightMargin);
		endRecord();
		beginRecord(40);
		writeDouble(sst.topMargin);
		endRecord();
		beginRecord(41);
		writeDouble(sst.bottomMargin);
		endRecord();

		// Print settings.
		short ps = 0;

		if (sst.pageOrder != 0)
			ps |= 1;
		if (!sst.landscape)
			ps |= 2;
		if (sst.noPrintSettings)
			ps |= 4;
		if (sst.blackAndWhite)
			ps |= 8;
		if (!sst.autoFirstPageNumber())
			ps |= 0x80;

		beginRecord(161);

		writeShort(sst.paperSize);
		writeShort(sst.zoomPercent);
		writeShort(sst.autoFirstPageNumber() ? 1 : sst.firstPageNumber);
		writeShort((short) sst.pagesWide);
		writeShort((short) sst.pagesTall);
		writeShort(ps);
		writeShort(sst.horizontalResolution);
		writeShort(sst.verticalResolution);
		writeDouble(sst.headerMargin);
		writeDouble(sst.footerMargin);
		writeShort((short) sst.copies);

		endRecord();

		if (sheet.protectedSheet) {
			beginRecord(18);
			writeShort((short) (sheet.protectedSheet ? 1 : 0));
			endRecord();
			if (!sheet.isAllowed(1)) {
				beginRecord(99);
				writeShort((short) (sheet.protectedSheet ? 1 : 0));
				endRecord();
			}
		}

		if (sheet.passwordHash != 0) {
			beginRecord(19);
			writeShort(sheet.passwordHash);
			endRecord();
		}

		PageSetup.HeaderFooter hf = sst.getHeaderFooter();

		int sp = 2204; // the future record header starts with the record's type
		short hfFlags = 0;

		boolean differentOddEven = hf.differentOddEven;
		if (differentOddEven)
			hfFlags |= 1;
		boolean differentFirst = hf.differentFirst;
		if (differentFirst)
			hfFlags |= 2;
		boolean scaleWithDoc = hf.scaleWithDoc;
		if (scaleWithDoc)
			hfFlags |= 4;
		boolean alignMargins = hf.alignMargins;
		if (alignMargins)
			hfFlags |= 8;
		short evenHeaderLength = (short) (hf.evenHeader == null ? 0 :
				hf.evenHeader.length());
		short evenFooterLength = (short) (hf.evenFooter == null ? 0 :
				hf.evenFooter.length());
		short firstHeaderLength = (short) (hf.firstHeader == null ? 0 :
				hf.firstHeader.length());
		short firstFooterLength = (short) (hf.firstFooter == null ? 0 :
				hf.firstFooter.length());

		hf.differentOddEven = differentOddEven;
		hf.differentFirst = differentFirst;
		hf.scaleWithDoc = scaleWithDoc;
		hf.alignMargins = alignMargins;

		// HEADERFOOTER.
		beginRecord(2204);
		writeShort((short) sp);
		writeShort((short) 0);
		writeInt(0);
		writeInt(0);
		writeInt(0);
		writeInt(0);
		writeInt(0);
		writeInt(0);
		writeShort(hfFlags);
		writeShort(evenHeaderLength);
		writeShort(evenFooterLength);
		writeShort(firstHeaderLength);
		writeShort(firstFooterLength);
		if (evenHeaderLength > 0)
			writeString(hf.evenHeader);
		if (evenFooterLength > 0)
			writeString(hf.evenFooter);
		if (firstHeaderLength > 0)
			writeString(hf.firstHeader);
		if (firstFooterLength > 0)
			writeString(hf.firstFooter);
		endRecord();

		// DEFCOLWIDTH.
		beginRecord(85);
		writeShort((short) 8);
		endRecord();

		if (sheet.hasAutoFilter()) {
			if (sheet.getAutoFilter().hasSelection()) {
				beginRecord(155);
				endRecord();
			}
			sheet.getAutoFilter().write(this);
		}

		// Row and column limits.
		CellRange2 bounds = new CellRange2();

		sheet.getBounds(bounds);
		updateBounds(sheet, bounds);

		if (bounds.getFirstRow() == -1) {
			bounds.setFirstRow(0);
			bounds.setFirstCol(0);
		}

		beginRecord(512);
		if (bounds.getLastRow() > maxRowIndex) {
			markTruncated();
			bounds.setLastRow(maxRowIndex);
		}

		if (bounds.getLastCol() > maxColIndex) {
			markTruncated();
			bounds.setLastCol(maxColIndex);
		}

		writeInt(0);
		writeInt(bounds.getLastRow() + 1);

		writeShort((short) 0x0000);
		writeShort((short) (bounds.getLastCol() + 1));
		writeShort((short) 0x0000);
		endRecord();

		sheet.rows.merge();
		sheet.columns.merge();

		// Column definitions.
		int colBase = 0;

		for (RowNode cl = sheet.columns.first; cl != null;
			 cl = cl.next) {
			short colFlags = (short) (cl.level << 8);
			int ext = cl.size;

			if (cl.isHidden())
				colFlags |= 1;
			if (cl.collapsed)
				colFlags |= 0x1000;

			if (!cl.isDefault || cl.format != biff.getDefaultFormat() ||
					colFlags != 0) {
				if (biff.convertRefs) {
					ext = new RefConverter(3, sheet, prefs, prefs, false,
							sheet.getSheetNumber()).convert(ext, false);
				}
				if (colBase <= maxColIndex) {
					beginRecord(125);
					writeColumn(colBase);
					writeBoundedIndex(cl.lastIndex, true);
					writeShort((short) ext);
					writeShort((short) cl.format.getLegacyNewIndex());
					writeShort(colFlags);
					writeShort((short) 0);
					endRecord();
				}
				else {
					markTruncated();
				}
			}
			colBase = cl.lastIndex + 1;
		}

		// Rows holding cells or non-default settings.
		int rn;
		for (rn = 0; rn < sheet.getRowCount(); rn++) {
			if (rn < sheet.getBlockStart()) {
				continue;
			}

			RowNode cl = rl.getNode(rn);
			short rowFlags = (short) cl.level;
			short xf = (short) biff.getDefaultFormat().getLegacyNewIndex();
			if (cl.collapsed)
				rowFlags |= 0x10;
			if (cl.isHidden())
				rowFlags |= 0x20;
			if (cl.format != biff.getDefaultFormat() && sheet.usesFormat(cl.format)) {
				xf = (short) cl.format.getLegacyNewIndex();
				rowFlags |= 0x80;
			}

			colBase = 0;
			int len = -1;

			RowCells r = sheet.getRow(rn);
			if (r != null) {
				colBase = r.getFirstCol();
				len = r.getLastCol();
				if (colBase == -1)
					colBase = 0;
			}

			boolean omitParams = cl.isDefault || sameFlags(defaultState, defaultValue, cl.autoHeight, cl.size);

			if (r != null || !omitParams || rowFlags != 0) {
				if (!cl.autoHeight)
					rowFlags |= 0x40;

				if (rn > maxRowIndex) {
					markTruncated();
					break;
				}

				beginRecord(520);
				writeRow(rn);
				writeShort((short) limitToByte(colBase));
				writeShort((short) (limitToByte(len) + 1));
				writeShort((short) (cl.size | 0));
				writeShort((short) 0x0000);
				writeShort((short) 0x0000);
				writeShort((short) (0x100 | rowFlags));
				writeShort(xf);
				endRecord();
			}
		}

		// Blank rows up to the sheet limit.
		RowNode lastNode = rl.getNode(CellRange2.MAX_ROW);
		RowNode rm;
		for (; rn <= maxRowIndex; rn = rm.getLastRow() + 1) {
			rm = rl.getNode(rn);
			short rowFlags = (short) rm.level;
			short xf = 15;
			if (rm.collapsed)
				rowFlags |= 0x10;
			if (rm.isHidden())
				rowFlags |= 0x20;
			if (rm.format != biff.getDefaultFormat() && sheet.usesFormat(rm.format)) {
				xf = (short) rm.format.getLegacyNewIndex();
				rowFlags |= 0x80;
			}

			if ((!sameFlags(defaultState, defaultValue, rm.autoHeight, rm.size)
					|| rowFlags != 0 || rn < lastNode.getFirstRow() && lastIsDefault != 0)
					&& (rm != lastNode || lastIsDefault == 0)) {
				if (!rm.autoHeight)
					rowFlags |= 0x40;

				for (; rn <= rm.getLastRow(); rn++) {
					if (rn > maxRowIndex) {
						markTruncated();
						break;
					}

					beginRecord(520);
					writeRow(rn);
					writeShort((short) 0);
					writeShort((short) 0);
					writeShort((short) (rm.size | 0));
					writeShort((short) 0x0000);
					writeShort((short) 0x0000);
					writeShort((short) (0x100 | rowFlags));
					writeShort(xf);
					endRecord();
				}
			}
		}

		if (biff.abortWrite) {
			throw new Exception();
		}

		int[] cellAttrs = new int[1];

		for (int rw = 0; rw < sheet.getRowCount(); rw++) {
			if (rw > maxRowIndex) {
				markTruncated();
				break;
			}

			RowCells r = sheet.getRow(rw);
			if (r == null) continue;

			int mincol = r.getFirstCol();
			int maxcol = r.getLastCol();

			if (maxcol >= rowBlocks.length) {
				int n = rowBlocks.length;
				while (n <= maxcol)
					n += 256;
				CellRange2[] tmp = new CellRange2[n];
				System.arraycopy(rowBlocks, 0, tmp, 0, rowBlocks.length);
				rowBlocks = tmp;
			}

			if (mincol == -1)
				continue;

			for (int col = mincol; col <= maxcol; col++) {
				CellRecord r2 = r.getCell(col);

				if (col > maxColIndex) {
					markTruncated();
					break;
				}

				if (r2 == null)
					continue;

				if (r2.isFormula()) {
					Evaluation f = r2.getFormula();
					short recalc = 0;

					if (r2.isRecalc())
						recalc |= 1;

					// FORMULA.
					beginRecord(6);
					writeRow(rw);
					writeColumn(col);
					writeShort((short) r2.format.getLegacyNewIndex());
					r2.writeTo(buffer, position);
					position += 8;

					boolean shared = f.isError();

					boolean isString = r2.isStringResult();

					if (!shared && isString) {
						recalc |= 8;
					}

					writeShort(recalc);

					writeInt(0);

					if (shared) {
						writeShort((short) 5);
						writeByte((byte) 0x01);
						writeRow(f.getRow());
						writeColumn(f.getColumn());
						endRecord();

						// ARRAY.
						if (rw == f.getRow() &&
								col == f.getColumn()) {
							beginRecord(545);
							writeRow(f.getRow());
							writeRow(f.getEndRow());
							writeByte((byte) f.getColumn());
							writeByte((byte) f.getEndColumn());
							writeShort(recalc);
							writeInt(0);
							writeShort((short) compileFormula(f, rw, col, 8192));
							finishFormulaBody();
							endRecord();
						}
					}
					else if (isString) {
						CellRange2 n = rowBlocks[col];
						if (n == null || !n.contains(rw, col)) {
							boolean found = false;
							if (col > 0) {
								n = rowBlocks[col - 1];
								found = n != null && n.contains(rw, col);
								if (found)
									rowBlocks[col] = n;
							}
							if (!found)
								n = rowBlocks[col] =
										mergeRanges.find(rw, col, null);
						}
						writeShort((short) 5);
						writeByte((byte) 0x01);
						writeRow(n.getFirstRow());
						writeColumn(n.getFirstCol());
						endRecord();

						// SHRFMLA.
						if (rw == n.getFirstRow() && col == n.getFirstCol()) {
							beginRecord(1212);
							writeRow(n.getFirstRow());
							writeRow(n.getLastRow());
							writeByte((byte) n.getFirstCol());
							writeByte((byte) n.getLastCol());
							writeShort((short) 0);
							writeShort((short)
									compileFormula(f, 0, 0, 0));
							finishFormulaBody();
							endRecord();
						}
					}
					else {
						writeShort((short) compileFormula(f, rw, col, 8192));
						finishFormulaBody();
						endRecord();
					}
					if (r2.isString()) {
						// STRING.
						beginRecord(519);
						writeShort((short) sharedStringIndex(r2.text));
						finishFormula();
						endRecord();
					}
				}
				else if (r2.isNumber()) {
					if (r2.isArrayFirst(cellAttrs)) {
						int ff = cellAttrs[0];
						CellRecord nxt = null;
						if (col < maxcol && col < maxColIndex)
							nxt = r.getCell(col + 1);
						if (nxt != null &&
								!nxt.isFormula() &&
								nxt.isArrayFirst(cellAttrs)) {
							// MULRK.
							beginRecord(189);
							writeRow(rw);
							writeColumn(col);
							writeShort((short)
									r2.format.getLegacyNewIndex());
							writeInt(ff);
							writeShort((short)
									nxt.format.getLegacyNewIndex());
							writeInt(cellAttrs[0]);

							col++;
							CellRecord r3;
							while (col < maxcol && col < maxColIndex
									&& (r3 = r.getCell(col + 1)) != null
									&& !r3.isFormula()
									&& r3.isArrayFirst(cellAttrs)) {
								writeShort((short)
										r3.format.getLegacyNewIndex());
								writeInt(cellAttrs[0]);
								col++;
							}
							writeShort((short) col);
						}
						else {
							// RK.
							beginRecord(638);
							writeRow(rw);
							writeColumn(col);
							writeShort((short)
									r2.format.getLegacyNewIndex());
							writeInt(ff);
						}
					}
					else {
						// NUMBER.
						beginRecord(515);
						writeRow(rw);
						writeColumn(col);
						writeShort((short)
								r2.format.getLegacyNewIndex());
						writeDouble(r2.number);
					}
					endRecord();
				}
				else if (r2.isString()) {
					if (!biff.useSharedStrings) {
						StringNode node = (StringNode)
								stringIndex.get(r2.text);

						// LABELSST.
						beginRecord(253);
						writeRow(rw);
						writeColumn(col);
						writeShort((short)
								r2.format.getLegacyNewIndex());
						writeInt(node.index);
						endRecord();
					}
					else {
						// LABEL.
						beginRecord(516);
						writeRow(rw);
						writeColumn(col);
						writeShort((short)
								r2.format.getLegacyNewIndex());

						writeShort((short) sharedStringIndex(r2.text));
						finishFormula();
						endRecord();
					}
				}
				else if (r2.isBoolCell() || r2.isErrorCell()) {
					// BOOLERR.
					beginRecord(517);
					writeRow(rw);
					writeColumn(col);
					writeShort((short)
							r2.format.getLegacyNewIndex());

					if (r2.isBoolCell()) {
						writeByte((byte) toInt(r2.getBoolValue()));
						writeByte((byte) 0);
					}
					else {
						writeByte((byte) com.selnotia.util.MatrixCell.errorToBiff(r2.getErrorCode()));
						writeByte((byte) 1);
					}

					endRecord();
				}
				else {
					CellRecord r3 = null;
					if (col < maxcol && col < maxColIndex)
						r3 = r.getCell(col + 1);
					if (r3 == null ||
							r3.isFormula() ||
							!r3.isEmpty()) {
						// BLANK.
						beginRecord(513);
						writeRow(rw);
						writeColumn(col);
						writeShort((short)
								r2.format.getLegacyNewIndex());
					}
					else {
						// MULBLANK.
						beginRecord(190);
						writeRow(rw);
						writeColumn(col);
						writeShort((short)
								r2.format.getLegacyNewIndex());
						writeShort((short)
								r3.format.getLegacyNewIndex());

						col++;
						while (col < maxcol && col < maxColIndex
								&& (r3 = r.getCell(col + 1)) != null
								&& !r3.isFormula()
								&& r3.isEmpty()) {
							writeShort((short)
									r3.format.getLegacyNewIndex());
							col++;
						}
						writeShort((short) col);
					}
					endRecord();
				}
			}
		}

		if (sheet.getDrawingData() != null) {
			Selection shPrefs = prefs.getSelection();
			writeImage(sheet.getDrawingData(),
					shPrefs.hasShapes() ?
							shPrefs.getShapeSelection()
							: null, sheet);
			writeTextObjects(sheet);
		}

		if (sheet.hasExtension()) {
			DrawingGroup root = sheet.getExtension();

			beginRecord(2150);
			writeShort((short) 2150);
			writeShort((short) 0);
			writeInt(0);
			writeInt(0);
			writeByte((byte) 0x01);
			writeByte((byte) 0x00);

			com.selnotia.picture.ShapeStreamWriter wDrawWriter = getDrawWriter();
			ByteBuffer buf = wDrawWriter.write(root, sheet);
			int addLen = buf.limit() - 0;

			writeBuffer(buf, addLen);

			if (getRecordSize() > 4) {
				endRecord();
			}
		}

		for (int i = 0; i < sheet.getPivotRangeCount(); i++) {
			getPivotWriter().write(sheet.getPivotRange(i));
		}

		writeRowInfo(sheet, false);

		// PANE.
		if (prefs.isGridSet()) {
			beginRecord(65);
			// frozen panes are split after the columns and rows the top left pane shows, from WINDOW2's top left cell
			int px = prefs.getGridRow() - (prefs.isGridSplit() && prefs.getGridRow() > 0 ? prefs.firstVisibleCol : 0);
			int py = prefs.getGridCol() - (prefs.isGridSplit() && prefs.getGridCol() > 0 ? prefs.firstVisibleRow : 0);
			writeShort((short) px);
			writeShort((short) py);
			writeRow(prefs.getGridFirst());
			writeColumn(prefs.getGridLast());

			if (prefs.isGridSplit()) {
				writeShort((short) (prefs.isGridPane() ?
						(prefs.isGridActive() ? 0 : 1) : 2));
			}
			else
				writeShort((short) prefs.getGridPane());
			endRecord();
		}

		// SELECTION for each pane.
		for (int m = 0; m < 4; m++) {
			if (!prefs.hasFilter(m)) continue;
			Selection sys =
					prefs.getFilterSelection(
							prefs.isGridSplit() ?
									prefs.getGridPane() : m);

			if (sys.getSelectionCount() == 0) {
				sys = new Selection(prefs);
				sys.selectCell(0, 0);
			}
			final int selectionCount = sys.getSelectionCount();
			int max = (blockSize - 13) / 6;
			int b;

			for (int n = 0; n < selectionCount; n += b) {
				beginRecord(29);
				writeByte((byte) m);
				writeRow(sys.getActiveRow());
				writeColumn(sys.getActiveCol());
				writeShort((short) sys.getActiveIndex());

				b = selectionCount - n;
				if (b > max)
					b = max;
				writeShort((short) b);

				for (int s = 0; s < b; s++) {
					CellRange r = sys.getRange(n + s);
					writeShort((short) r.getFirstRow());
					writeShort((short) r.getLastRow());
					writeByte((byte) r.getFirstCol());
					writeByte((byte) r.getLastCol());
				}
				endRecord();
			}
		}

		if (sheet.enhancedProtection) {
			beginRecord(2151);
			writeShort((short) 2151); // the future record header starts with the record's type
			writeShort((short) 0x0000);
			writeInt(0);
			writeInt(0);
			writeShort((short) 0x02);
			writeByte((byte) 0x01);
			writeInt(0xffffffff);
			writeInt(sheet.protectionFlags);
			endRecord();
		}

		writeSheetPrefs(prefs);

		// GCW: one bit per column for the first 256 columns.
		int bff = 32;
		beginRecord(171);
		writeShort((short) bff);
		com.selnotia.util.ArrayUtil.memset(buffer, position,
				bff, (byte) -1);

		int hin = 0;

		for (RowNode cl = sheet.columns.first; cl != null;
			 cl = cl.next) {
			if (!cl.isDefault || cl.isHidden()) {
				for (int n = hin; n <= cl.lastIndex && n < 256; n++)
					buffer[position + n / 8] &= ~(1 << (n & 7));
			}
			hin = cl.lastIndex + 1;
		}
		position += bff;
		endRecord();

		// STANDARDWIDTH.
		beginRecord(153);
		int namf = sheet.columns.getDefaultSize();
		if (biff.convertRefs) {
			RefConverter rc = new RefConverter(3,
					sheet, prefs, prefs,
					false,
					sheet.getSheetNumber());
			namf = rc.convert(namf, false);
		}
		writeShort((short) namf);
		endRecord();

		// Merged cells, at most 1023 to a record.
		int count = sheet.mergeCount();
		int done = 0;
		while (done < count) {
			int end = done + 1023;
			if (end > count)
				end = count;
			beginRecord(229);
			writeShort((short) (end - done));
			for (; done < end; done++) {
				CellRange2 node = sheet.getMergeRange(done);
				writeRow(node.getFirstRow());
				writeRow(node.getLastRow());
				writeColumn(node.getFirstCol());
				writeColumn(node.getLastCol());
			}
			endRecord();
		}

		int c3 = sheet.getConditionalFormatCount();
		if (c3 > 0) {
			if (c3 > 32767) {
				c3 = 32767;
				markTruncated();
			}

			for (int q = 0; q < c3; q++) {
				writeConditionalFormat(sheet.getConditionalFormat(q), 0);
			}
		}

		writeSheetFooter(sheet);

		int noi = sheet.getValidationCount();

		if (noi > 0) {
			// Data validations.
			writeObjects(noi, sheet);
		}

		beginRecord(442);
		writeString(sheet.getCodeName());
		endRecord();

		byte[] cci = sheet.getExtensionData();
		com.selnotia.draw.RGBColor tabColor = sheet.getTabColor();
		if (cci != null) {
			beginRecord(2146);
			writeBytes(cci, 2, cci.length - 2);
			endRecord();
		}
		else if (tabColor.getIndex() != 0) {
			beginRecord(2146);
			// the future record header: the record type again, then flags and reserved bytes
			writeShort((short) 2146);
			writeInt(0);
			writeInt(0);
			writeShort((short) 0);
			writeInt(20);
			writeInt(tabColor.getIndex());
			endRecord();
		}
	}

	private void updateBounds(SheetData sheet, CellRange2 bounds) {
		RowList rl = sheet.rows;

		int defaultValue = rl.getDefaultSize();
		boolean defaultState = rl.visible;
		int widestRun = 0;

		for (RowNode cl = rl.first; cl != null; cl = cl.next) {
			int w = cl.getLastRow() - cl.getFirstRow();
			if (w > widestRun) {
				widestRun = w;
				defaultValue = cl.size;
				defaultState = cl.autoHeight;
			}
		}

		int lastIsDefault = 0;
		RowNode cl = sheet.rows.getNode(CellRange2.MAX_ROW);
		if (cl.getFirstRow() <= 536870911 && cl.isHidden()) {
			lastIsDefault = 1;
		}
		RowList rows = sheet.rows;
		RowNode tail = rows.getNode(CellRange2.MAX_ROW);
		int last = sheet.getLastRow();

		if (last < 0) {
			last = 0;
		}
		int updateLast = last;
		RowNode node;
		for (; last <= maxRowIndex; last = node.getLastRow() + 1) {
			node = rows.getNode(last);

			short rowFlags = (short) node.level;
			if (node.collapsed)
				rowFlags |= 0x10;
			if (node.isHidden())
				rowFlags |= 0x20;
			if (node.format != biff.getDefaultFormat() && sheet.usesFormat(node.format))
				rowFlags |= 0x80;

			if ((!sameFlags(defaultState, defaultValue, node.autoHeight, node.size)
					|| rowFlags != 0 || last < tail.getFirstRow() && lastIsDefault != 0)
					&& (node != tail || lastIsDefault == 0)) {
				if (!node.autoHeight) {
					short hiddenFlags = (short) (rowFlags | 0x40);
				}

				for (; last <= node.getLastRow() && last <= maxRowIndex; last++) {
					updateLast = last;
				}
			}
		}
		if (updateLast > bounds.getLastRow()) {
			bounds.setLastRow(updateLast);
		}
	}

	private void writeObjects(int nrec, SheetData sheet) throws Exception {
		CountRecord cr = new CountRecord();
		cr.setType((short) 0x0004);
		cr.setCount(nrec);
		cr.writeTo(this);

		for (int n = 0;
			 n < nrec; n++) {
			ValidationRecord rec = sheet.getValidation(n);
			try {
				rec.writeTo(this);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private void writeSheetFooter(SheetData sheet) throws Exception {
		int c = sheet.getHyperlinkCount();

		for (int n = 0;
			 n < c; n++) {
			HyperLinkUtil hl = sheet.getHyperlink(n);
			getCellWriter().write(hl);
		}
	}

	/**
	 * Writes a CONDFMT record with up to three CF records per call, splitting large range lists.
	 */
	private void writeConditionalFormat(ConditionalFormat cf, int firstCondition) throws Exception {
		int n = cf.getRangeCount();

		if (n == 0) return;

		if (n > 1024) {
			ConditionalFormat copy = cf.clone(getBiffBook().getCalcEngine());
			int e;
			for (int i = n; i > 0; i = e) {
				int s = i < 1024 ? i : 1024;
				e = i - s;

				ConditionalFormat f = s != 1024 ?
						copy :
						copy.clone(getBiffBook().getCalcEngine());

				for (int j = e - 1; j >= 0; j--) {
					f.includeRange(f.getRangeAt(j), false);
				}

				writeConditionalFormat(f, 0);

				for (int j = i - 1; j >= e; j--) {
					copy.includeRange(copy.getRangeAt(j), false);
				}
			}
			return;
		}

		int c = cf.getConditionCount();
		int nhs = 0;

		for (int i = 0; i < c; i++) {
			if (cf.getCondition(i).getType() <= 2)
				nhs++;
		}

		beginRecord(432);
		writeShort((short) (nhs - firstCondition < 3 ?
				nhs - firstCondition : 3));
		writeShort((short) ((cf.priority << 1)
				+ (cf.isChanged() ? 1 : 0)));

		CellRange cr = cf.getBoundingRange();
		writeRow(cr.getFirstRow());
		writeRow(cr.getLastRow());
		writeColumn(cr.getFirstCol());
		writeColumn(cr.getLastCol());

		writeShort((short) n);

		for (int i = 0; i < n; i++) {
			CellRange2 rc = cf.getRangeAt(i);
			writeRow(rc.getFirstRow());
			writeRow(rc.getLastRow());
			writeColumn(rc.getFirstCol());
			writeColumn(rc.getLastCol());
		}

		endRecord();

		// the formulas keep their relative references as offsets from the first range's top left cell (ptgRefN,
		// ptgAreaN), as the shared formulas do
		for (int i = firstCondition; i < c && i < firstCondition + 3; i++) {
			FormatCondition cnd = cf.getCondition(i);

			short act = cnd.getType();
			short op = cnd.getOperator();

			com.selnotia.formula.AddinState eng = new com.selnotia.formula.AddinState();
			eng.firstToken = new com.selnotia.formula.ConstantToken(new com.selnotia.util.MatrixCell(0), 0);

			if (act <= 2) {
				beginRecord(433);
				writeByte((byte) act);
				writeByte((byte) op);
				final int hp = position;

				// Formula sizes, patched below.
				writeInt(0);

				writeCondition(cnd);

				if (cnd.operand1 != null) {
					int s = compileFormula(cnd.operand1.expression !=
							null ? cnd.operand1.expression :
							eng, 0, 0, 0);
					buffer[hp] = (byte) s;
					buffer[hp + 1] = (byte) (s >> 8);

					finishFormulaBody();
				}

				if (cnd.operand2 != null) {
					int s = compileFormula(cnd.operand2.expression, 0, 0, 0);
					buffer[hp + 2] = (byte) s;
					buffer[hp + 3] = (byte) (s >> 8);

					finishFormulaBody();
				}

				endRecord();
			}
		}

		int i;
		for (i = firstCondition; i < c && i < firstCondition + 3; i++) {
			FormatCondition cond = cf.getCondition(i);

			if (cond.getType() <= 2) {
				writeCf12(cf, cond, i - firstCondition);
			}
		}

		if (i < c) {
			writeConditionalFormat(cf, i);
		}
	}

	short mapColorIndex(short style, short color) {
		return (short) (style == 0 ? 0 :
				mapPaletteIndex((int) color, 64));
	}

	@Override
	protected int mapPaletteIndex(int index, int max) {
		if (index < 8)
			index = max;
		return getBiffBook().getPalette().toPaletteIndex(index);
	}

	void writeIndexList(PageBreakList dc, int subtype, int limit) throws Exception {
		int n = dc.count;
		if (n != 0) {
			beginRecord(subtype);
			writeShort((short) n);

			for (int m = 0; m < n; m++) {
				writeShort((short) dc.indices[m]);

				writeShort((short) 0);
				writeShort((short) limit);
			}
			endRecord();
		}
	}

	int limitToByte(int len) throws Exception {
		if (len > 255) {
			markTruncated();
			len = 255;
		}
		return len;
	}

	/** The built-in names, by the code a NAME record gives them (as XlsReader reads them). */
	private static final String[] BUILT_IN_NAMES = {"Consolidate_Area", "Auto_Open", "Auto_Close", "Extract",
			"Database", "Criteria", "Print_Area", "Print_Titles", "Recorder", "Data_Form", "Auto_Activate",
			"Auto_Deactivate", "Sheet_Title", "_FilterDatabase"};

	/** A built-in name is written as its code, one character; an unknown one as it is. */
	private static String builtInCode(String name) {
		for (int i = 0; i < BUILT_IN_NAMES.length; i++)
			if (BUILT_IN_NAMES[i].equalsIgnoreCase(name))
				return String.valueOf((char) i);
		return name;
	}

	/**
	 * Writes the NAME records.
	 */
	void writeStyles() throws Exception {
		for (int n = 0; n < biff.getNameCount(); n++) {
			BookName name = biff.getName(n);
			boolean special = name.special;
			// a name of a built-in name's text is that name (the print area and titles set through the book, or read from XLSX)
			name.builtIn |= builtInCode(name.getName()) != name.getName();

			short opts = 0;
			if (name.hidden)
				opts |= 1;
			if (name.function)
				opts |= 2;
			if (name.procedure)
				opts |= 4;
			if (name.macro)
				opts |= 8;
			if (name.complex)
				opts |= 0x10;
			if (name.builtIn)
				opts |= 0x20;

			opts = (short) (opts | name.functionGroup << 6);

			beginRecord(24);
			writeShort(opts);
			writeByte(name.shortcutKey);

			writeByte((byte) mapPaletteIndex(name.builtIn ? builtInCode(name.getName()) : name.getName(), 255));

			writeShort((short) compileFormula(special ? null : name.getFormula(),
					0, 0, 0));
			writeShort((short) 0);

			writeShort((short) (name.getSheetIndex() + 1));
			writeByte((byte) 0);
			writeByte((byte) 0);
			writeByte((byte) 0);
			writeByte((byte) 0);
			finishFormula();
			finishFormulaBody();
			endRecord();
		}
	}

	/**
	 * Writes the WINDOW2 record.
	 */
	void writeRowInfo(SheetData sheet, boolean index) throws Exception {
		SheetView prefs = sheet.getView(book);
		prefs.setOutlineState(prefs.showOutline());

		short params = (short)
				(toInt(prefs.showFormulas()) |
						(toInt(prefs.showGridlines()) << 1) |
						(toInt(prefs.showRowHeaders()
								|| prefs.showColumnHeaders()) << 2) |
						(toInt(prefs.isGridSplit()) << 3) |
						(toInt(prefs.showZeros()) << 4) |
						(toInt(prefs.defaultGridColor()) << 5) |
						(toInt(prefs.rightToLeft()) << 6) |
						(toInt(prefs.showOutline()) << 7) |
						(toInt(prefs.frozenNoSplit()) << 8) |
						(sheet.tabState < 0 ?
								0 :
								(toInt(prefs.isSelected()) << 9)) |
						(toInt(prefs.isActive()) << 10) |
						(toInt(prefs instanceof com.selnotia.sheet.SheetView && ((com.selnotia.sheet.SheetView) prefs).getViewMode() == 2) << 11));

		beginRecord(574);
		writeShort(params);
		writeRow(prefs.getFirstVisibleRow());
		writeColumn(prefs.getFirstVisibleCol());
		writeShort((short) 64);
		writeShort((short) 0);

		if (!index) {
			writeShort((short) 0);
			writeShort((short) 0);
			writeInt(0);
		}

		endRecord();

		if (prefs.hasPageLayoutSettings()
				|| prefs.isPageLayoutView()) {
			beginRecord(2187);
			writeShort((short) 2187);
			writeShort((short) 0);
			writeShort((short) 0);
			writeShort((short) 0);
			writeShort((short) 0);
			writeShort((short) 0);
			writeShort(prefs.getPageLayoutZoom());
			writeShort((short) toInt(prefs.isPageLayoutView()));
			endRecord();
		}
	}

	void writeSheetPrefs(SheetView prefs) throws Exception {
		beginRecord(160);
		writeShort((short) prefs.getZoom());
		writeShort((short) 100);
		endRecord();
	}

	com.selnotia.picture.ShapeStreamWriter getObjWriter() {
		if (objWriter == null)
			objWriter = new com.selnotia.picture.ShapeStreamWriter(this);
		return objWriter;
	}

	com.selnotia.picture.ShapeStreamWriter getDrawWriter() {
		if (drawWriter == null)
			drawWriter = new com.selnotia.picture.ShapeStreamWriter(this);
		return drawWriter;
	}

	void writeImage(com.selnotia.picture.Drawing blip, com.selnotia.picture.ShapeSelection shape, Object stack) throws Exception {

		resetObjectOffsets(blip.getRoot());

		beginRecord(236);
		ByteBuffer buf = getObjWriter().write(blip, stack);
		int prefixLen = writeObjectOffsets(blip.getRoot(), buf, 0);
		int addLen = buf.limit() - prefixLen;
		writeBuffer(buf, addLen);

		if (getRecordSize() > 4) {
			endRecord();
		}
		if (shape != null) {
			ByteBuffer textBuf = getObjWriter().write(shape);

			while (textBuf.hasRemaining()) {
				beginRecord(237);
				writeBuffer(textBuf, Math.min(textBuf.remaining(), getLimit() - getRecordSize()));
				endRecord();
			}
		}
	}

	/**
	 * Writes a NOTE record for each comment shape.
	 */
	private void writeTextObjects(SheetData sheet) throws Exception {
		for (com.selnotia.picture.DrawObject ro = sheet.getDrawingData().getObjects().first(); ro != null; ro = ro.next()) {
			com.selnotia.picture.DrawObject aar = ro.getShape();
			ObjectHeader arr = aar.header;
			if (arr.type == 25) {
				short row = ((com.selnotia.picture.LabelShape) aar).getRow();
				short column = ((com.selnotia.picture.LabelShape) aar).getColumn();
				int tv = 0;

				short rf = (short) arr.getObjectId();
				String author = ((com.selnotia.picture.LabelShape) aar).getAuthor();
				beginRecord(28);
				writeShort(row);
				writeShort(column);
				writeShort((short) tv);
				writeShort(rf);
				writeString(author);
				writeByte((byte) 0);

				endRecord();
			}
		}
	}

	/**
	 * Resets the stream positions in the object tree.
	 */
	private void resetObjectOffsets(com.selnotia.picture.ObjectGroup group) throws Exception {
		for (int n = 0;
			 n < group.getChildCount(); n++) {
			com.selnotia.picture.DrawObject child =
					group.getChild(n);
			child.header.offset = -1;
			if (child.hasText())
				child.textBox.offset = -1;

			if (child.isGroup())
				resetObjectOffsets((com.selnotia.picture.ObjectGroup) child);
		}
	}

	private int writeObjectOffsets(com.selnotia.picture.ObjectGroup group,
								   ByteBuffer buf, int cur) throws Exception {
		for (int count = 0;
			 count < group.getChildCount(); count++) {
			com.selnotia.picture.DrawObject child =
					group.getChild(count);
			int off = (int) child.getObjectHeader().offset;
			if (off >= 0) {
				writeBuffer(buf, off - cur);
				cur = off;
				writeShape(child);
			}

			if (child.hasText()) {
				int textOff = (int) child.textBox.offset;
				if (textOff >= 0) {
					writeBuffer(buf, textOff - cur);
					cur = textOff;
					writeDrawing(child);
				}
			}

			if (child.isGroup())
				cur = writeObjectOffsets((com.selnotia.picture.ObjectGroup) child,
						buf, cur);
		}
		return cur;
	}

	public void writeStyleProps(com.selnotia.io.DataSink loc, Object ctx, com.selnotia.picture.ShapeProperties props,
			com.selnotia.picture.ChartFrame frame) throws Exception {
		ShapeProps prop = (ShapeProps) props;
		SheetData.attach(frame);

		int flags = 0x0000;
		if (prop.primary)
			flags |= 0x0001;
		if (prop.secondary)
			flags |= 0x0002;
		loc.write((short) flags);
		loc.write((short) prop.getFirstSize());
		loc.write(prop.firstData);
		loc.write((short) prop.getSecondSize());
		loc.write(prop.secondData);
		loc.write((short) prop.getThirdSize());
		loc.write(prop.thirdData);
		loc.write((short) prop.getFourthSize());
		loc.write(prop.fourthData);
	}

	void updateRecordSize() throws Exception {
		recordBytes += position - 4;
		endRecord();
	}

	void padToBlock() throws Exception {
		if (recordBytes < 8228) {
			writeRecordPadding(236, 0, 8228 - recordBytes);
		}
		else beginRecord(CONTINUE);
	}

	public void assignIndex(com.selnotia.io.DataSink loc, Object ctx, com.selnotia.picture.DrawObject obj) throws Exception {
		obj.header.offset = loc.position();
	}

	/**
	 * Writes the OBJ record of a shape.
	 */
	public void writeShape(com.selnotia.picture.DrawObject obj) throws Exception {
		updateRecordSize();
		ObjectHeader arr = obj.header;
		beginRecord(93);
		writeShort((short) 0x0015);
		writeShort((short) 0x0012);

		writeShort(arr.type);
		writeShort((short) arr.id);
		int opt = 0x0000;
		if (arr.locked)
			opt |= 0x0001;
		if (arr.isPrintable())
			opt |= 0x0010;
		if (arr.uiObject)
			opt |= 0x0100;
		if (arr.autoFill)
			opt |= 0x2000;
		if (arr.autoLine)
			opt |= 0x4000;

		writeShort((short) opt);

		writePadding(12);

		if (obj.isGroup()) {
			writeShort((short) 0x0006);
			writeInt(2);
		}
		if (!writeCellValue(obj)) {
			writeShort((short) 0x0000);
			writeShort((short) 0x0000);
		}

		endRecord();

		switch (arr.type) {
			case 5: {
				ChartBook chart = (ChartBook) obj;
				new BookRecordWriter(chart, this, false).write();
				break;
			}
			default:
				break;
		}

		padToBlock();
	}

	boolean writeCellValue(com.selnotia.picture.DrawObject obj) throws Exception {
		ObjectHeader arr = obj.header;

		switch (arr.type) {
			case 8:
				if (obj instanceof com.selnotia.picture.PictureObj) {
					CellData cd = ((com.selnotia.picture.PictureObj) obj).getLinkData();
					if (cd == null) {
						writeShort((short) 0x0007);
						writeShort((short) 0x0002);
						writeShort((short) 0xFFFF);
						writeShort((short) 0x0008);
						writeShort((short) 0x0002);
						writeShort((short) 0x0001);
						return false;
					}
					return writeStringFormula(cd);
				}
				return writeNumberFormula((short) 11, obj);
			case 11:
				return writeBoolFormula((short) 11, obj);
			case 16:
				writeFormulaMeta(arr.type, obj);
				writeBlobValue(obj);
				writeFormulaPrefix((short) 14, obj);
				return false;
			case 18:
			case 20:
				writeFormulaMeta(arr.type, obj);
				writeBlobValue(obj);
				writeFormulaPrefix((short) 14, obj);
				return writeFormulaRecord((short) 20, obj);
			case 19:
				writeShort((short) 0x000F);
				writeShort((short) 0x0006);
				writeInt(0);
				writeShort((short) 0x0001);
				return false;
			case 25:
				return writeErrorFormula((short) 26, obj);
			default:
				writeBlobValue(obj);
				return false;
		}
	}

	boolean writeStringFormula(CellData data) throws Exception {
		String str = data.getPrompt();
		writeShort((short) 0x0007);
		writeShort((short) 0x0002);
		writeShort((short) 0xFFFF);
		writeShort((short) 0x0008);
		writeShort((short) 0x0002);
		writeShort((short) 0x0000);

		int len = measureString(str);
		int pad = (len & 1) != 0 ? 0 : 1;
		int sl = 15 + len + pad;
		int hl = sl + 6;
		writeShort((short) 0x0009);
		writeShort((short) hl);
		writeShort((short) sl);

		writeShort((short) 0x0005);
		writeInt(72957360);
		writeByteValue((byte) 0x02);
		writeInt(15355904);
		writeByteValue((byte) 0x03);

		writeString(str);
		writePadding(pad);
		writeInt(data.getObjectFlags());
		writeInt(0);
		return true;
	}

	boolean writeNumberFormula(short div, com.selnotia.picture.DrawObject obj) throws Exception {
		CellData data = obj.header.control.getData();
		Evaluation lContext = data.getLinkFormula();
		Evaluation rContext = data.getRangeFormula();
		String prompt = data.getPrompt();

		writeShort((short) 0x0007);
		writeShort((short) 0x0002);
		writeShort((short) 0x0002);
		writeShort((short) 0x0008);
		writeShort((short) 0x0002);
		writeShort((short) 0x0031);

		int len = measureString(prompt);
		int pad = (len & 1) != 0 ? 0 : 1;
		int sl = 15 + len + pad;

		int minSize = lContext != null ? compileFormula(lContext, 0, 0, 8192) + 7 & 0xFFFE : 0;
		int maxSize = rContext != null ? compileFormula(rContext, 0, 0, 8192) + 7 & 0xFFFE : 0;

		int hl = sl + minSize + maxSize + 18;

		writeShort((short) 0x0009);
		writeShort((short) hl);
		writeShort((short) sl);

		writeShort((short) 0x0005);
		writeInt(0);
		writeByteValue((byte) 0x02);
		writeInt(0);
		writeByteValue((byte) 0x03);

		writeString(prompt);
		writePadding(pad);

		writeInt(data.getObjectFlags());
		writeInt(0);
		writeInt(0);

		if (minSize > 0) {
			writeFormulaOperand(lContext);
		}
		else {
			writeShort((short) 0);
		}

		if (maxSize > 0) {
			writeFormulaOperand(rContext);
		}
		else {
			writeShort((short) 0);
		}
		return false;
	}

	void writeFormulaOperand(Evaluation fa) throws Exception {
		com.selnotia.formula.FormulaToken ve = ((com.selnotia.formula.AddinState) fa).firstToken;
		if (ve.getTokenId() == 68)
			ve.setTokenId((short) 36);
		else if (ve.getTokenId() == 69)
			ve.setTokenId((short) 37);
		int n = compileFormula(fa, 0, 0, 8192);
		// Pad the formula to an even length.
		int m = (n & 1) != 0 ? 1 : 0;
		int op = 6 + n;
		if (m != 0) {
			op++;
		}
		writeShort((short) op);
		writeShort((short) n);
		writeShort((short) 0);
		writeShort((short) 0);
		finishFormulaBody();
		if (m != 0) {
			writeByte((byte) 0x00);
		}
	}

	void writeBlobValue(com.selnotia.picture.DrawObject obj) throws Exception {
		ObjectHeader oar = obj.header;
		byte[] blob = oar.getMacroData();
		if (blob != null) {
			int n = compileFormula(oar.getMacroFormula(), 0, 0, 0);
			int m = (n & 1) != 0 ? 1 : 0;
			int op = 6 + n;
			if (m != 0) {
				op++;
			}
			writeShort((short) 0x0004);
			writeShort((short) op);
			writeShort((short) n);
			writeBytes(blob);
			finishFormulaBody();
			if (m != 0) {
				writeByte((byte) 0x00);
			}
		}
	}

	void writeFormulaMeta(int div, com.selnotia.picture.DrawObject obj) throws Exception {
		writeShort((short) 0x000C);
		writeShort((short) 0x0014);

		CellData cd = null;
		ObjectHeader ao = obj.header;
		if (ao.control != null)
			cd = ao.control.getData();
		if (cd == null) // no control, or one of no data: its values are 0, written as the defaults below
			cd = new CellData(null);

		int value = cd.value;
		int min = cd.lowBound;
		int max = cd.highBound;
		int inc = cd.stepSize;
		int page = cd.page;
		int horiz = cd.horizontal;
		int dx = cd.scrollWidth;

		if (div == 18) {
			int pageSize = page == 0 ? 5 : page;
			writeInt(59284100);
			writeShort((short) value);
			writeShort((short) min);
			writeShort((short) max);
			writeShort((short) inc);
			writeShort((short) pageSize);
			writeShort((short) horiz);
			writeShort((short) dx);
			writeShort((short) 0x0000);
		}
		else if (div == 20 || div == 16) {
			int maxValue = max == 0 ? 64 : max;
			int pageSize = page == 0 ? 10 : page;
			int width = dx == 0 ? 16 : dx;

			writeInt(0);
			writeShort((short) value);
			writeShort((short) min);
			writeShort((short) maxValue);
			writeShort((short) inc);
			writeShort((short) pageSize);
			writeShort((short) horiz);
			writeShort((short) width);
			writeShort((short) 0x0001);
		}
	}

	boolean writeBoolFormula(short div, com.selnotia.picture.DrawObject obj) throws Exception {
		boolean bChecked = false;
		byte chObjType = 0x00;
		ObjectHeader arr = obj.header;
		if (arr.control != null) {
			CellData xlo = arr.control.getData();
			bChecked = xlo.isChecked();
			chObjType = xlo.getObjectType();
		}

		writeShort((short) 0x000A);
		writeShort((short) 0x000C);

		writeInt(0);
		writeInt(0);
		writeShort((short) 0x0000);
		writeShort((short) 0x0001);

		writeBlobValue(obj);

		writeFormulaPrefix((short) 20, obj);

		writeShort((short) 0x0012);
		writeShort((short) 0x0008);
		writeByteValue(chObjType);
		writeByteValue((byte) 0x00);
		writeShort((short) 0x0000);
		writeShort((short) 0x0000);
		writeShort((short) (bChecked ? 0x0000 : 0x0001));

		return false;
	}

	boolean writeErrorFormula(short div, com.selnotia.picture.DrawObject obj) throws Exception {
		writeShort((short) 0x000D);
		writeShort((short) 0x0016);

		writeInt(0);
		writeInt(0);
		writeInt(0);
		writeInt(0);
		writeShort((short) 0x0000);
		writeShort((short) 0x0010);
		writeShort((short) 0x0000);
		return false;
	}

	void writeFormulaPrefix(short div, com.selnotia.picture.DrawObject obj) throws Exception {
		if (obj.header.control == null || obj instanceof ControlObj && ((ControlObj) obj).isUnlinked()) return;
		Evaluation fExpr = obj.header.control.getData().getLinkFormula();

		writeShort(div);

		if (fExpr != null) {
			com.selnotia.formula.FormulaToken ve = ((com.selnotia.formula.AddinState) fExpr).firstToken;
			if (ve.getTokenId() == 68)
				ve.setTokenId((short) 36);
			else if (ve.getTokenId() == 69)
				ve.setTokenId((short) 37);
			writeFormulaOperand(fExpr);
		}
		else {
			writeShort((short) 0x0000);
		}
	}

	boolean writeFormulaRecord(short div, com.selnotia.picture.DrawObject obj) throws Exception {
		ObjectHeader arr = obj.header;
		CellData xlo = arr.control.getData();

		writeShort((short) 0x0013);
		writeShort((short) (blockSize - position));
		Evaluation fExpr = xlo.getRangeFormula();
		if (fExpr == null) {
			writeShort((short) 0x0000);
		}
		else {
			writeFormulaOperand(fExpr);
		}

		writeShort((short) xlo.getLineCount());
		writeShort((short) xlo.getSelectedIndex());
		int flCtlt = 0;

		if (!xlo.isChecked()) {
			flCtlt |= 0x0008;
		}

		int cParas = xlo.flagValue;
		boolean[] rgfRadio = xlo.flags;

		ControlObj.ListControlState lc = (ControlObj.ListControlState) xlo;
		ShapeStyle shapeStyle = lc.getStyle();

		int flags = flCtlt | (shapeStyle.getKind() & 0x00FF) << 8;

		if (shapeStyle.getKind() != 0) {
			flags |= 0x0001;
		}

		if (cParas != 0) {
			flags |= cParas << 4 & 0x3f;
		}

		writeShort((short) flags);
		writeShort((short) 0x0000);

		switch (arr.type) {
			case 20: {
				int style = 0 | lc.getDropStyle();
				if (lc.isEditable()) style |= 0x0008;

				writeShort((short) style);
				writeShort((short) lc.getVisibleLines());
				writeShort((short) lc.getDropWidth());
				writeInt(0);
				break;
			}
			default:
				break;
		}

		if (cParas != 0 && rgfRadio != null) {
			for (boolean t : rgfRadio) {
				writeByteValue((byte) (t ? 0x01 : 0x00));
			}
		}

		return true;
	}

	public void assignLinkIndex(com.selnotia.io.DataSink loc, Object ctx, com.selnotia.picture.DrawObject obj) throws Exception {
		obj.textBox.offset = loc.position();
	}

	/**
	 * Writes the TXO record of a shape.
	 */
	public void writeDrawing(com.selnotia.picture.DrawObject obj) throws Exception {
		updateRecordSize();
		TextRecord ash = obj.textBox;
		com.selnotia.format.TextBody sp = ash.body;

		beginRecord(438);
		writeShapeInfo(ash);

		writePadding(6);
		int len = measureString(sp.getText());
		writeShort((short) len);

		int runCount = sp.getRunCount();
		writeShort((short) (len != 0 ? (runCount + 1) * 8 : 0));

		if (obj.getTextLink() == null) {
			writePadding(4);
		}
		else {
			writePadding(2);

			int n = compileFormula(obj.getTextLinkFormula(), 0, 0, 8192);
			int m = (n & 1) != 0 ? 1 : 0;
			int op = 6 + n;
			if (m != 0) {
				op++;
			}
			writeShort((short) op);
			writeShort((short) n);
			writeShort((short) 0);
			writeShort((short) 0);
			finishFormulaBody();
			if (m != 0) {
				writeByte((byte) 0x00);
			}
		}

		endRecord();

		if (len > 0) {
			// Text and formatting runs follow in CONTINUE records.
			beginRecord(CONTINUE);
			finishFormula();
			endRecord();
			beginRecord(CONTINUE);
			writeShapePoints(ash, len);
			endRecord();
		}
		else
			formulaCache = null;

		padToBlock();
	}

	private void writeShapeInfo(TextRecord ash) throws Exception {
		com.selnotia.format.TextBody sp = ash.body;
		short flags = (short) ((short) (0 | com.selnotia.draw.TextAlign.toHorizontalCode(sp.getHorizontalAlign()) << 1)
				| com.selnotia.draw.TextAlign.toVerticalCode(sp.getVerticalAlign()) << 4);

		if (ash.locked)
			flags |= 0x0200;
		writeShort(flags);
		writeShort((short) sp.getRotation());
	}

	private void writeShapePoints(TextRecord ash, int len) throws Exception {
		com.selnotia.format.TextBody sp = ash.body;

		int n = sp.getRunCount();
		for (int i = 0; i < n; i++) {
			com.selnotia.format.ParagraphMarks p = sp.getRuns();
			writeShort((short) p.getPosition(i));
			// a run without a font of its own (the text after a formatted part) is in the book's default font
			if (p.getFont(i) == null)
				writeShort((short) 0);
			else
			writeShort((short) p.getFont(i).getLegacyNewIndex());
			writePadding(4);
		}

		writeShort((short) len);
		writeShort((short) 0);
		writePadding(4);
	}

	/**
	 * Writes a CF12 record for a condition.
	 */
	public void writeCf12(ConditionalFormat format, FormatCondition condition, int index) throws Exception {
		int count = format.priority;
		if (count > 0 && !condition.getStyle().isDefault()) {
			CellRange cm = format.getBoundingRange();
			int nativeSubtype = 1;
			int ver = 0;
			int ft = 0;
			int reserved = 1;
			int iPriority = condition.priority;
			int type = 3;
			int options = 1;
			beginRecord(2171);

			writeInteger(Integer.valueOf(nativeSubtype));

			writeRow(cm.getFirstRow());
			writeRow(cm.getLastRow());
			writeColumn(cm.getFirstCol());
			writeColumn(cm.getLastCol());

			writeInt(ver);
			writeInteger(Integer.valueOf(count));
			writeInteger(Integer.valueOf(index));

			writeByte((byte) ft);
			writeByte((byte) reserved);
			writeInteger(Integer.valueOf(iPriority));

			writeByte((byte) type);
			writeByte((byte) options);

			// Size placeholder, patched below.
			int pos = position;

			writeInt(0);

			writeCondition(condition);

			writeInteger(Integer.valueOf(0));
			writeInteger(Integer.valueOf(-1));
			writeInteger(Integer.valueOf(0));
			writeInteger(Integer.valueOf(1));
			writeInteger(Integer.valueOf(5));
			writeInteger(Integer.valueOf(20));
			writeInteger(Integer.valueOf(2));
			writeInteger(Integer.valueOf(0));

			int color = condition.getStyle().getColor();
			int blu = color & 0xFF;
			int grn = color >> 8 & 0xFF;
			int red = color >> 16 & 0xFF;
			int alpha = color >> 24 & 0xFF;

			writeByteValue((byte) red);
			writeByteValue((byte) grn);
			writeByteValue((byte) blu);
			writeByteValue((byte) alpha);

			writeInt(0);
			writeInt(0);

			int s = position - pos - 4;
			buffer[pos + 0] = (byte) s;
			buffer[pos + 1] = (byte) (s >> 8);
			buffer[pos + 2] = (byte) (s >> 16);
			buffer[pos + 3] = (byte) (s >> 24);

			writeInt(16);
			writeInt(0);
			writeInt(0);
			writeInt(0);
			writeInt(0);

			endRecord();
		}
	}

	public void writeChartPart(ChartModel ch_ctx) throws Exception {
		convertChartOptions(getBiffBook(), ch_ctx, true).writeTo(this);
	}

	public static com.selnotia.biff.chart.ChartStyle convertChartOptions(BiffBook biff, ChartModel ch_ctx,
			boolean swapIfChartType) throws IOException {

		com.selnotia.biff.chart.ChartStyle op = new com.selnotia.biff.chart.ChartStyle();
		op.numberFormat.format = ch_ctx.hasNumberFormat() ? ch_ctx.getNumberFormat() : null;

		op.font.name = null;

		op.font.style.sizeTwips = ch_ctx.hasFontColor() ? Integer.valueOf(ch_ctx.getFontColor()) : null;
		op.font.style.effects.italic = ch_ctx.hasItalic() ? Boolean.valueOf(ch_ctx.isItalic()) : null;
		op.font.style.effects.strikeout = ch_ctx.hasStrikeout() ? Boolean.valueOf(ch_ctx.isStrikeout()) : null;
		op.font.style.bold = ch_ctx.hasBold() ? Boolean.valueOf(ch_ctx.isBold()) : null;
		op.font.style.underline = ch_ctx.hasUnderline() ? Integer.valueOf(ch_ctx.getUnderline()) : null;

		op.font.style.outline = null;
		op.font.style.shadow = null;

		op.font.color = ch_ctx.hasColor() ?
				new com.selnotia.draw.RGBColor(ch_ctx.getColor().getIndex()) :
				null;

		op.alignment.horizontal = ch_ctx.hasHorizontalAlign() ?
				Short.valueOf((short) ch_ctx.getHorizontalAlign()) : null;
		op.alignment.wrap = ch_ctx.hasWrap() ? Boolean.valueOf(ch_ctx.isWrap()) : null;
		op.alignment.vertical = ch_ctx.hasVerticalAlign() ?
				Short.valueOf((short) ch_ctx.getVerticalAlign()) : null;
		op.alignment.rotation = ch_ctx.hasRotation() ?
				Short.valueOf((short) ch_ctx.getRotation()) : null;
		op.alignment.indent = ch_ctx.hasIndent() ? Integer.valueOf(ch_ctx.getIndent()) : null;
		op.alignment.shrink = ch_ctx.hasShrink() ? Boolean.valueOf(ch_ctx.isShrink()) : null;
		op.alignment.justifyLastLine = null;
		op.alignment.readingOrder = ch_ctx.hasReadingOrder() ?
				Short.valueOf((short) ch_ctx.getReadingOrder()) : null;
		op.alignment.relativeIndent = null;

		com.selnotia.draw.BorderSet borders = ch_ctx.getBorders();

		op.border.leftStyle = ch_ctx.hasLeftBorder() ? Integer.valueOf(borders.leftStyle) : null;
		op.border.leftColor = ch_ctx.hasLeftBorder() ?
				new com.selnotia.draw.RGBColor(convertColor(biff, borders.leftColor.getIndex(), 64)) : null;

		op.border.rightStyle = ch_ctx.hasRightBorder() ? Integer.valueOf(borders.rightStyle) : null;
		op.border.rightColor = ch_ctx.hasRightBorder() ?
				new com.selnotia.draw.RGBColor(convertColor(biff, borders.rightColor.getIndex(), 64)) : null;

		op.border.topStyle = ch_ctx.hasTopBorder() ? Integer.valueOf(borders.topStyle) : null;
		op.border.topColor = ch_ctx.hasTopBorder() ?
				new com.selnotia.draw.RGBColor(convertColor(biff, borders.topColor.getIndex(), 64)) : null;

		op.border.bottomStyle = ch_ctx.hasBottomBorder() ? Integer.valueOf(borders.bottomStyle) : null;
		op.border.bottomColor = ch_ctx.hasBottomBorder() ?
				new com.selnotia.draw.RGBColor(convertColor(biff, borders.bottomColor.getIndex(), 64)) : null;

		op.border.diagonalStyle = borders.diagStyle != 0 ?
				Integer.valueOf(borders.diagStyle)
				: null;
		op.border.diagonalColor = borders.diagStyle != 0 ?
				new com.selnotia.draw.RGBColor(convertColor(biff, borders.diagColor.getIndex(), 64)) : null;

		op.border.diagonalUp = borders.diagUp ?
				Boolean.TRUE :
				null;
		op.border.diagonalDown = borders.diagDown ?
				Boolean.TRUE :
				null;

		op.fill.pattern = ch_ctx.hasFill() ? Integer.valueOf(ch_ctx.getPattern()) : null;

		Integer ibits = op.fill.pattern;
		com.selnotia.draw.RGBColor foreground = ch_ctx.getPatternForeground();
		com.selnotia.draw.RGBColor background = ch_ctx.getPatternBackground();
		// Solid fills store their colors the other way round.
		if (swapIfChartType && ibits != null && ibits.intValue() == 1) {
			com.selnotia.draw.RGBColor tmp = foreground;
			foreground = background;
			background = tmp;
		}

		foreground.setIndex(convertColor(biff, foreground.getIndex(), 0));
		op.fill.foreground = new com.selnotia.draw.RGBColor(foreground);

		background.setIndex(convertColor(biff, background.getIndex(), 1));
		op.fill.background = new com.selnotia.draw.RGBColor(background);

		op.protection.locked = ch_ctx.hasLocked() ? Boolean.valueOf(ch_ctx.isLocked()) : null;
		op.protection.hidden = ch_ctx.hasHiddenFlag() ? Boolean.valueOf(ch_ctx.isHidden()) : null;

		return op;
	}

	private static int convertColor(BiffBook book, int index, int maxFix) {
		if (index < 8)
			index = maxFix;
		return book.getPalette().toPaletteIndex(index);
	}

	public void writeChartAxes(ChartModel ch_ctx) throws Exception {
		short flag;

		flag = 0;
		if (!ch_ctx.hasHorizontalAlign()) flag |= 0x0001;
		if (!ch_ctx.hasVerticalAlign()) flag |= 0x0002;
		if (!ch_ctx.hasWrap()) flag |= 0x0004;
		if (!ch_ctx.hasRotation()) flag |= 0x0008;
		if (!ch_ctx.hasJustifyLast()) flag |= 0x0010;
		if (!ch_ctx.hasIndent()) flag |= 0x0020;
		if (!ch_ctx.hasShrink()) flag |= 0x0040;

		writeByte((byte) (short) (flag | 0x80));

		flag = 192;
		if (!ch_ctx.hasLocked()) flag |= 0x01;
		if (!ch_ctx.hasHiddenFlag()) flag |= 0x02;
		if (!ch_ctx.hasLeftBorder()) flag |= 0x04;
		if (!ch_ctx.hasRightBorder()) flag |= 0x08;
		if (!ch_ctx.hasTopBorder()) flag |= 0x10;
		if (!ch_ctx.hasBottomBorder()) flag |= 0x20;
		writeByte((byte) flag);

		flag = 56;
		if (!ch_ctx.hasPattern()) flag |= 0x01;
		if (!ch_ctx.hasForeground() || ch_ctx.hasPattern() && ch_ctx.getPattern() == 0) flag |= 0x02;
		if (!ch_ctx.hasBackground() || ch_ctx.hasPattern() && ch_ctx.getPattern() == 0) flag |= 0x04;
		writeByte((byte) flag);

		flag = 0;
		if (ch_ctx.hasNumberFormat())
			flag |= 0x02;
		if (ch_ctx.hasFont())
			flag |= 0x04;
		if (ch_ctx.hasAlignment())
			flag |= 0x08;
		if (ch_ctx.hasBorder())
			flag |= 0x10;
		if (ch_ctx.hasFill())
			flag |= 0x20;
		if (ch_ctx.hasProtection())
			flag |= 0x40;

		writeByte((byte) flag);

		flag = 2;
		if (ch_ctx.isCustomNumberFormat()) flag |= 0x0001;
		writeShort(flag);

		if (ch_ctx.hasNumberFormat()) {
			com.selnotia.util.FormatWriter fmt = ch_ctx.getNumberFormat();

			if (ch_ctx.isCustomNumberFormat()) {
				writeShort((short) (fmt.formatString.length() + 2));
				writeString(fmt.formatString);
			}
			else {
				writeByte((byte) 0);
				writeByte((byte) fmt.index);
			}
		}

		// Font block.
		if (ch_ctx.hasFont()) {
			writePadding(10);
			writeShort((short) 16352);
			writePadding(6);
			writeShort((short) 16352);
			writeShort((short) 1);
			writeShort((short) 80);
			writeShort((short) 83);
			writePadding(28);
			writeShort((short) 1025);
			writeInt(14418944);
			writeInt(1595080884);

			if (ch_ctx.hasFontColor()) {
				writeInt(ch_ctx.getFontColor());
			}
			else {
				writeInt(-1);
			}

			short flags = 0;
			if (ch_ctx.isItalic())
				flags |= 0x02;
			if (ch_ctx.isStrikeout())
				flags |= 0x80;

			writeByte((byte) flags);
			writeByte((byte) 0);
			writeShort((short) 0);

			writeShort((short) (ch_ctx.isBold() ? 700 : 400));

			writeShort((short) 0);

			writeByte((byte) ch_ctx.getUnderline());
			writePadding(3);

			writeInt(ch_ctx.hasColor() ?
					mapPaletteIndex(ch_ctx.getColor().getIndex(), 0) :
					-1);
			writeInt(0);

			short options = 24;
			if (!ch_ctx.hasStyle())
				options |= 0x02;
			if (!ch_ctx.hasStrikeout())
				options |= 0x80;
			writeByte((byte) options);
			writeByte((byte) 0);
			writeShort((short) 0);

			writeInt(1);
			writeInt(ch_ctx.hasUnderline() ? 0 : 1);
			writeInt(0);
			writeInt(1);
			writeInt(0);
			writeInt(Integer.MAX_VALUE);
			writeShort((short) 1);
		}

		// Alignment block.
		if (ch_ctx.hasAlignment()) {
			short align = 0;
			if (ch_ctx.hasHorizontalAlign())
				align |= (short) ch_ctx.getHorizontalAlign();
			if (ch_ctx.hasWrap())
				align |= 8;
			if (ch_ctx.hasVerticalAlign())
				align |= (short) ch_ctx.getVerticalAlign() << 4;
			if (ch_ctx.hasRotation())
				align |= (short) ch_ctx.getRotation() << 8;

			writeShort(align);

			short indent = 0;
			if (ch_ctx.hasIndent())
				indent |= (short) ch_ctx.getIndent();
			if (ch_ctx.hasShrink() && ch_ctx.isShrink())
				indent |= 0x10;

			writeShort(indent);
			writeShort((short) 0);
			writeShort((short) 0);
		}

		// Border block.
		if (ch_ctx.hasBorder()) {
			com.selnotia.draw.BorderSet ln = ch_ctx.getBorders();
			short styles = (short) (ln.leftStyle | ln.rightStyle << 4
					| ln.topStyle << 8 | ln.bottomStyle << 12);

			short cidx2 = (short) (mapColorIndex((short) ln.leftStyle, (short) ln.leftColor.getIndex())
					| mapColorIndex((short) ln.rightStyle, (short) ln.rightColor.getIndex()) << 7);

			if (ln.diagDown)
				cidx2 |= 0x8000;
			if (ln.diagUp)
				cidx2 |= 0x4000;

			int cidx = mapColorIndex((short) ln.topStyle, (short) ln.topColor.getIndex())
					| mapColorIndex((short) ln.bottomStyle, (short) ln.bottomColor.getIndex()) << 7
					| mapColorIndex((short) ln.diagStyle, (short) ln.diagColor.getIndex()) << 14
					| ln.diagStyle << 21;

			writeShort(styles);
			writeShort(cidx2);
			writeInt(cidx);
		}

		// Fill block.
		if (ch_ctx.hasFill()) {
			writeShort((short) (ch_ctx.getPattern() << 10));
			writeShort((short) (mapPaletteIndex(ch_ctx.getPatternBackground().getIndex(), 1)
					| mapPaletteIndex(ch_ctx.getPatternForeground().getIndex(), 0) << 7));
		}

		// Protection block.
		if (ch_ctx.hasProtection()) {
			short prot = 0;
			if (ch_ctx.hasLocked() && ch_ctx.isLocked())
				prot |= 0x0001;
			if (ch_ctx.hasHiddenFlag() && ch_ctx.isHidden())
				prot |= 0x0002;

			writeShort(prot);
		}
	}

	/**
	 * Writes the gradient fill of an extended format.
	 */
	private void writeBorder(CellFormat fmt) throws Exception {
		int params = 0;
		double flm = 0.0;
		double fx0 = 0.0;
		double fx1 = 0.0;
		double fy0 = 0.0;
		double fy1 = 0.0;

		int hc0 = fmt.getStartColor().getRgb();
		int hc1 = fmt.getEndColor().getRgb();

		int hv = packColor(hc0);
		int hv2 = packColor(hc1);

		int direction = fmt.extraB;
		int dev = fmt.extraA;
		if (dev != 5 && dev != 4) {
			if (direction == 3) {
				switch (dev) {
					case 0:
						flm = 90.0;
						break;
					case 2:
						flm = 45.0;
						break;
					case 3:
						flm = 135.0;
						break;
					default:
						break;
				}

				writeShort((short) 6);
				writeShort((short) 118);
				writeInt(params);
				writeDouble(flm);
				writeDouble(fx0);
				writeDouble(fx1);
				writeDouble(fy0);
				writeDouble(fy1);

				writeInt(3);

				writeShort((short) 2);
				writeInt(hv);
				writeDouble(0.0);
				writeDouble(0.0);

				writeShort((short) 2);
				writeInt(hv2);
				writeDouble(0.5);
				writeDouble(0.0);

				writeShort((short) 2);
				writeInt(hv);
				writeDouble(1.0);
				writeDouble(0.0);

				return;
			}

			switch (dev) {
				case 0:
					flm = direction == 1 ? 90.0 : 270.0;
					break;
				case 1:
					flm = direction == 1 ? 0.0 : 180.0;
					break;
				case 2:
					flm = direction == 1 ? 45.0 : 225.0;
					break;
				case 3:
					flm = direction == 1 ? 135.0 : 315.0;
					break;
				default:
					break;
			}
		}
		else {
			if (dev == 5) {
				fy1 = 0.5;
				fy0 = 0.5;
				fx1 = 0.5;
				fx0 = 0.5;
			}
			else {
				switch (direction) {
					case 2:
						fy1 = 1.0;
						fy0 = 1.0;
						break;
					case 3:
						fx1 = 1.0;
						fx0 = 1.0;
						break;
					case 4:
						fy1 = 1.0;
						fy0 = 1.0;
						fx1 = 1.0;
						fx0 = 1.0;
						break;
					default:
						break;
				}
			}
			params = 1;
		}

		writeShort((short) 6);
		writeShort((short) 96);
		writeInt(params);
		writeDouble(flm);
		writeDouble(fx0);
		writeDouble(fx1);
		writeDouble(fy0);
		writeDouble(fy1);

		writeInt(2);

		writeShort((short) 2);
		writeInt(hv);
		writeDouble(0.0);
		writeDouble(0.0);

		writeShort((short) 2);
		writeInt(hv2);
		writeDouble(1.0);
		writeDouble(0.0);
	}

	/**
	 * Swaps the lowest and the third byte of a color.
	 */
	private int packColor(int color) {
		int result = 0;
		byte blue = (byte) ((color >> 16) & 0xFF);
		byte green = (byte) ((color >> 8) & 0xFF);
		byte red = (byte) (color & 0xFF);
		byte alpha = (byte) ((color >> 24) & 0xFF);
		result |= blue & 0xff;
		result |= green << 8 & 0xff00;
		result |= red << 16 & 0xff0000;
		result |= alpha << 24 & ~0xffffff;
		return result;
	}

	// ---- what the link table, the names and the references of other books write

	/** The encoded path of a book a formula refers to, as the SUPBOOK record holds it. */
	public final com.selnotia.io.ByteEncoder textBuffer = new com.selnotia.io.ByteEncoder();
	private int blockStart = -1;

	PrintRecords getPrintRecords() {
		return new PrintRecords(biff.getFormulaWriter());
	}

	/** The options of an EXTERNNAME record: bit 0 for a built-in name. */
	public static int nameOptions(boolean builtin) {
		return builtin ? 1 : 0;
	}

	/** The sheet an external name is local to (0 for a global one) and the reserved word after it. */
	public void writeKeyShortcut(int sheet) throws IOException {
		writeShort((short) sheet);
		writeShort((short) 0);
	}

	/** Keeps s pending, cut to max characters; returns its length. */
	public int measureString(String s, int max) {
		return mapPaletteIndex(s, max);
	}

	/** The formula follows: the pending name before it is written now. */
	public void markFormulaStart() throws IOException {
		finishFormula();
	}

	/**
	 * Compiles a formula, whose tokens the next finishFormula writes; returns their length, 0 for
	 * no formula.
	 */
	public int writeFormula(com.selnotia.formula.AddinState formula, int row, int col, int options) throws IOException {
		return compileFormula(formula, row, col, options);
	}

	public void writeOpcode(int id) {
		beginRecord(id);
	}

	/** A column index of one byte, cut to the last column of the format. */
	public void writeCol(int col) throws IOException {
		if (col > 255) {
			markTruncated();
			col = 255;
		}
		writeByte((byte) col);
	}

	public void putByte(byte b) throws IOException {
		writeByte(b);
	}

	public BiffBook getBook() {
		return biff;
	}

	/** Keeps s pending for the end of the block, cut to max characters; returns its length. */
	public int writeTextBuffer(com.selnotia.util.TextBuffer s, int max) {
		return mapPaletteIndex(s, max);
	}

	/** What is written from here to endBlock goes after the pending string. */
	public void beginBlock() {
		blockStart = position;
	}

	/** Writes the pending string, then what was written since beginBlock. */
	public void endBlock() throws IOException {
		byte[] tail = new byte[position - blockStart];
		System.arraycopy(buffer, blockStart, tail, 0, tail.length);
		position = blockStart;
		blockStart = -1;
		finishFormula();
		writeBytes(tail);
	}

	/** The row settings equal the sheet's default: the same automatic height and the same size. */
	boolean sameFlags(boolean defaultAuto, int defaultSize, boolean auto, int size) {
		return defaultAuto == auto && defaultSize == size;
	}

	/** The last index of a run of columns (col) or rows, cut to the last one the format has. */
	void writeBoundedIndex(int index, boolean col) throws IOException {
		writeShort((short) Math.min(index, col ? maxColIndex : maxRowIndex));
	}

	/** The format block of a CF record: the cell format the cells take while the condition holds. */
	void writeCondition(FormatCondition condition) throws Exception {
		writeChartAxes(new ChartModel.OfFormat(condition.getCellFormat()));
	}

	@Override
	protected void prepareWrite() {
		super.prepareWrite();
		prepareFormats();
	}

	/**
	 * Numbers the fonts and number formats of the book's cell formats as the file does and puts
	 * them into the tables the globals are written from: a font record for each font (index 4 left
	 * out), the number formats at their indexes (built-in ones keep theirs, the others get 164 on).
	 * A missing cell format, font or number format takes the default one.
	 */
	void prepareFormats() {
		java.util.ArrayList<com.selnotia.format.FontProperties> fonts = new java.util.ArrayList<com.selnotia.format.FontProperties>();
		CellFormat dflt = biff.getDefaultFormat();
		com.selnotia.draw.GraphicsContext defaultFont = dflt != null && dflt.styleInfo != null ? dflt.styleInfo : new com.selnotia.draw.GraphicsContext();
		java.util.ArrayList<com.selnotia.util.FormatWriter> numberFormats = new java.util.ArrayList<com.selnotia.util.FormatWriter>();
		int nextCustom = 164;
		for (int i = 0; i < biff.getXfCount(); i++) {
			CellFormat f = biff.getCellFormat(i);
			if (f == null) {
				f = new CellFormat();
				if (dflt != null)
					f.copyValues(dflt, null);
				biff.styleTable.set(i, f);
			}
			if (f.styleInfo == null)
				f.styleInfo = defaultFont;
			numberFont(fonts, f.styleInfo);
			com.selnotia.util.FormatWriter nf = f.numberFormat != null ? f.numberFormat : f.border;
			if (nf == null)
				nf = new com.selnotia.util.NumberFormat(0, true);
			// a built-in format that stands twice (the book's and one read from a file) is one format of the file
			for (com.selnotia.util.FormatWriter o : numberFormats)
				if (nf.isBuiltIn() && o.isBuiltIn() && o.index == nf.index)
					nf = o;
			f.border = nf;
			if (!numberFormats.contains(nf)) {
				if (!nf.isBuiltIn()) {
					boolean taken = nf.index < 164;
					for (com.selnotia.util.FormatWriter o : numberFormats)
						taken |= o.index == nf.index;
					if (taken)
						nf.index = nextCustom;
					nextCustom = Math.max(nextCustom, nf.index + 1);
				}
				numberFormats.add(nf);
			}
		}
		// the fonts of the runs of rich texts, which the shared strings name by their numbers
		for (int i = 0; i < biff.getSheetCount(); i++)
			for (int row = 0; row < biff.getSheet(i).getRowCount(); row++) {
				RowCells r = biff.getSheet(i).getRow(row);
				for (int col = r == null ? 0 : r.getFirstCol(); r != null && col >= 0 && col <= r.getLastCol(); col++) {
					CellRecord cell = r.getCell(col);
					com.selnotia.format.ParagraphMarks runs = cell == null || cell.isFormula() || !cell.isString() ? null : runsOf(cell);
					for (int k = 0; runs != null && k < runs.count(); k++)
						if (runs.getFont(k) != null)
							numberFont(fonts, runs.getFont(k));
				}
			}
		// and of the texts of the drawn objects (a comment's), which their TXO records name by their numbers
		for (int i = 0; i < biff.getSheetCount(); i++)
			for (com.selnotia.picture.DrawObject o = biff.getSheet(i).getDrawingData() != null ? biff.getSheet(i).getDrawingData().getObjects().first() : null; o != null; o = o.next()) {
				com.selnotia.format.ParagraphMarks runs = o.getShape().textBox != null ? o.getShape().textBox.body.getRuns() : null;
				for (int k = 0; runs != null && k < runs.count(); k++)
					if (runs.getFont(k) != null)
						numberFont(fonts, runs.getFont(k));
			}
		biff.fontTable.clear();
		for (com.selnotia.format.FontProperties font : fonts)
			biff.fontTable.add(toFontRecord(biff, font != null ? font : defaultFont));
		biff.formatTable.clear();
		for (com.selnotia.util.FormatWriter nf : numberFormats) {
			while (biff.formatTable.size() <= nf.index)
				biff.formatTable.add(null);
			biff.formatTable.set(nf.index, nf);
		}
	}

	/** The runs of a cell's rich text, which a cell of the sheet keeps beside its text; null for none. */
	private static com.selnotia.format.ParagraphMarks runsOf(CellRecord cell) {
		return cell instanceof com.selnotia.sheet.Cell ? ((com.selnotia.sheet.Cell) cell).getParagraphMarks() : null;
	}

	/** Numbers font as the file's fonts are numbered (4 left out); a font equal to one numbered before takes its number. */
	private static void numberFont(java.util.ArrayList<com.selnotia.format.FontProperties> fonts, com.selnotia.format.FontProperties font) {
		if (fonts.indexOf(font) < 0) {
			if (fonts.size() == 4)
				fonts.add(null);
			font.setLegacyNewIndex(fonts.size());
			fonts.add(font);
		}
		else
			font.setLegacyNewIndex(fonts.indexOf(font));
	}

	/** The FONT record of a font: XlsWriter writes its fields as the record's. */
	static com.selnotia.draw.FontRecord toFontRecord(BiffBook biff, com.selnotia.format.FontProperties font) {
		com.selnotia.draw.FontRecord r = new com.selnotia.draw.FontRecord();
		r.name = font.name;
		r.minIndex = font.size;
		r.hidden = font.italic;
		r.locked = font.underline;
		r.underlineStyle = font.underlineStyle;
		r.collapsed = font.strikeout;
		r.outlineFlag = font.outline;
		r.summaryFlag = font.shadow;
		r.wide = font.bold;
		r.thin = font.superscript;
		r.hasBorder = font.subscript;
		r.outlineLevel = font.charset;
		int color = font.getColor() != null ? font.getColor().getIndex()
				: font instanceof com.selnotia.draw.GraphicsContext && ((com.selnotia.draw.GraphicsContext) font).getForeground() != null
						? ((com.selnotia.draw.GraphicsContext) font).getForeground().getIndex() : 0;
		r.setFont(new com.selnotia.draw.RGBColor(biff.getPalette().toPaletteIndex(color)));
		return r;
	}

	/**
	 * A writer of book into the Workbook stream of a compound file (storage), which also gets the
	 * document property streams. context gives the passwords: the open password encrypts the file.
	 */
	public static XlsWriter create(BiffBook book, com.selnotia.io.DirectoryEntry storage, com.selnotia.io.EntryStream stream,
			WriteContext context) throws Exception {
		return new XlsWriter(book, storage, stream, true, book.autoRecalc, false, context);
	}

	/** Writes the whole book; true when something had to be cut to fit the format. */
	public boolean write() throws Exception {
		writeSheetBody();
		return isTruncated();
	}
}
