package com.selnotia.picture;

import com.selnotia.biff.SheetData;
import com.selnotia.io.MemoryStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;

/**
 * Writes drawings as the OfficeArt records an XLS file keeps them in: the drawing of a sheet
 * (its shapes, their anchors, properties, client data and text boxes), the shapes selected on it,
 * and the drawing group of the book with its pictures. Where the OBJ and TXO records of a shape go
 * is told to the record sink as the stream is written.
 */
public class ShapeStreamWriter {
	private final RecordSink sink;
	private MemoryStream out;
	private int shapes;
	private int lastId;
	/** The id of the drawing being written (the sheet's number from 1); shape ids are 1024 to a drawing. */
	private int drawingId = 1;

	public ShapeStreamWriter(RecordSink sink) {
		this.sink = sink;
	}

	// ---- records

	private void header(int verInstance, int type, int length) throws IOException {
		out.write(new byte[] {(byte) verInstance, (byte) (verInstance >> 8), (byte) type, (byte) (type >> 8),
				(byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24)}, 0, 8);
	}

	/** Starts a container; returns where its length is to be patched. */
	private int begin(int instance, int type) throws IOException {
		int at = (int) out.position();
		header(0x0F | instance << 4, type, 0);
		return at;
	}

	private void end(int at) throws IOException {
		int here = (int) out.position();
		int length = here - at - 8;
		out.seek(at + 4);
		out.write(new byte[] {(byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24)}, 0, 4);
		out.seek(here);
	}

	private void int32(int v) throws IOException {
		out.write(new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)}, 0, 4);
	}

	private void int16(int v) throws IOException {
		out.write(new byte[] {(byte) v, (byte) (v >> 8)}, 0, 2);
	}

	private ByteBuffer finish() {
		byte[] b = out.toByteArray();
		out = null;
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
	}

	// ---- a sheet's drawing

	/** The drawing of a sheet (dgContainer); sheet gives the sizes of its rows and columns. */
	public ByteBuffer write(Drawing drawing, Object sheet) throws Exception {
		out = new MemoryStream();
		shapes = 0;
		drawingId = drawingIdOf((SheetData) sheet);
		lastId = drawingId * 1024;
		ObjectGroup root = drawing.getRoot();
		int dg = begin(0, 0xF002);
		int fdg = (int) out.position();
		header(drawingId << 4, 0xF008, 8);
		int32(0);
		int32(0);
		writeGroup(root, (SheetData) sheet, true);
		end(dg);
		int here = (int) out.position();
		out.seek(fdg + 8);
		int32(shapes);
		int32(lastId);
		out.seek(here);
		return finish();
	}

	/** The drawing id of a sheet: its number in its book, from 1. */
	private static int drawingIdOf(SheetData sheet) {
		if (sheet == null || sheet.getBook() == null)
			return 1;
		return Math.max(0, sheet.getBook().indexOf(sheet)) + 1;
	}

	private void writeGroup(ObjectGroup group, SheetData sheet, boolean patriarch) throws Exception {
		int spgr = begin(0, 0xF003);
		int sp = begin(0, 0xF004);
		header(0x01, 0xF009, 16);
		int32(0);
		int32(0);
		int32(0);
		int32(0);
		writeShapeRecord(0, patriarch ? 0x005 : 0x201, group);
		if (!patriarch)
			writeObjectParts(group, sheet);
		end(sp);
		for (int i = 0; i < group.getChildCount(); i++) {
			DrawObject child = group.getChild(i);
			if (child.isGroup())
				writeGroup((ObjectGroup) child, sheet, false);
			else {
				int c = begin(0, 0xF004);
				writeShapeRecord(shapeType(child), 0xA00, child);
				writeObjectParts(child, sheet);
				end(c);
			}
		}
		end(spgr);
	}

	/** FSP: the shape type, id and flags of a shape. */
	private void writeShapeRecord(int type, int flags, DrawObject shape) throws IOException {
		int id = shape.header != null ? shapeId(shape) : lastId + 1;
		lastId = Math.max(lastId, id);
		shapes++;
		header(0x02 | type << 4, 0xF00A, 8);
		int32(id);
		int32(flags);
	}

	/** The id a shape with an object record has in the drawing being written (1024 to a drawing). */
	private int shapeId(DrawObject shape) {
		return drawingId * 1024 + (shape.header.getObjectId() & 1023);
	}

	/** The OfficeArt shape type of a drawn object, by its object type. */
	private static int shapeType(DrawObject shape) {
		switch (shape.header != null ? shape.header.type : shape.type) {
			case 1:
				return 20;
			case 2:
				return 1;
			case 3:
				return 3;
			case 4:
				return 19;
			case 6:
			case 25:
				return 202;
			case 8:
				return 75;
			case 9:
				return 100;
			default:
				return 201;
		}
	}

	/** Properties, anchor, client data (after which the OBJ record goes) and text box of a shape. */
	private void writeObjectParts(DrawObject shape, SheetData sheet) throws Exception {
		ShapeProperties p = shape.properties;
		if (p != null && !p.ids().isEmpty()) {
			java.util.ArrayList<Short> ids = new java.util.ArrayList<Short>(p.ids());
			int fixed = 6 * ids.size(), complex = 0;
			for (Short id : ids)
				if (p.getBuffer(id) != null)
					complex += p.getBuffer(id).remaining();
			header(0x03 | ids.size() << 4, 0xF00B, fixed + complex);
			for (Short id : ids) {
				ByteBuffer b = p.getBuffer(id);
				int16(b != null ? id | 0x8000 : id);
				int32(b != null ? b.remaining() : p.getInt(id));
			}
			for (Short id : ids) {
				ByteBuffer b = p.getBuffer(id);
				if (b != null) {
					byte[] bytes = new byte[b.remaining()];
					b.duplicate().get(bytes);
					out.write(bytes, 0, bytes.length);
				}
			}
		}
		if (shape.topLevel)
			writeAnchor(shape, sheet);
		header(0, 0xF011, 0);
		sink.assignIndex(out, sheet, shape);
		if (shape.hasText()) {
			header(0, 0xF00D, 0);
			sink.assignLinkIndex(out, sheet, shape);
		}
	}

	/**
	 * The cells a shape lies over (ClientAnchor): its bounds, in twips, measured against the
	 * widths of the columns and heights of the rows of its sheet.
	 */
	private void writeAnchor(DrawObject shape, SheetData sheet) throws IOException {
		com.selnotia.biff.DoubleRect r = shape.getBounds();
		int[] from, to;
		double[] c = new double[4];
		if (shape.getAnchor() instanceof com.selnotia.drawing.Anchor && ((com.selnotia.drawing.Anchor) shape.getAnchor()).getCorners(c)) {
			// an anchor tied to cells gives its cells and the offsets within them
			from = new int[] {(int) c[0], (int) Math.min(1023, (c[0] - (int) c[0]) * 1024), (int) c[1], (int) Math.min(255, (c[1] - (int) c[1]) * 256)};
			to = new int[] {(int) c[2], (int) Math.min(1023, (c[2] - (int) c[2]) * 1024), (int) c[3], (int) Math.min(255, (c[3] - (int) c[3]) * 256)};
		} else {
			from = cell(sheet, r.getX(), r.getY());
			to = cell(sheet, r.getX() + r.getWidth(), r.getY() + r.getHeight());
		}
		header(0, 0xF010, 18);
		// free floating (3): pinned, or on a sheet's anchor that does not move with its cells (one read from XLSX)
		boolean free = shape.isPinned() || shape.getAnchor() instanceof com.selnotia.sheet.ChartAnchor
				&& !((com.selnotia.sheet.ChartAnchor) shape.getAnchor()).moveWithCells;
		int16(free ? 3 : shape.getAnchor() != null && shape.getAnchor().isResizable() ? 0 : 2);
		int16(from[0]);
		int16(from[1]);
		int16(from[2]);
		int16(from[3]);
		int16(to[0]);
		int16(to[1]);
		int16(to[2]);
		int16(to[3]);
	}

	/** Column, offset in 1024ths of its width, row, offset in 256ths of its height, of a point. */
	private static int[] cell(SheetData sheet, double x, double y) {
		int col = 0, row = 0;
		double w = colWidth(sheet, 0), h = rowHeight(sheet, 0);
		while (x >= w && col < 255) {
			x -= w;
			w = colWidth(sheet, ++col);
		}
		while (y >= h && row < 65535) {
			y -= h;
			h = rowHeight(sheet, ++row);
		}
		return new int[] {col, (int) Math.min(1023, x * 1024 / w), row, (int) Math.min(255, y * 256 / h)};
	}

	/** A column's width in twips: its size is in 256ths of a character of about 7 pixels. */
	private static double colWidth(SheetData sheet, int col) {
		int size = sheet != null ? sheet.columns.getNode(col).size : 2048;
		return Math.max(1, size * 105.0 / 256);
	}

	private static double rowHeight(SheetData sheet, int row) {
		int size = sheet != null ? sheet.rows.getNode(row).size : 255;
		return Math.max(1, size);
	}

	// ---- selection

	/** The shapes selected on a sheet (FDGSL), the last one in focus. */
	public ByteBuffer write(ShapeSelection selection) throws IOException {
		out = new MemoryStream();
		int n = selection.size();
		header(0, 0xF119, 12 + 4 * n);
		int32(n);
		int32(0);
		int32(n > 0 && selection.get(n - 1).header != null ? shapeId(selection.get(n - 1)) : 0);
		for (int i = 0; i < n; i++)
			int32(selection.get(i).header != null ? shapeId(selection.get(i)) : 0);
		return finish();
	}

	// ---- the book's drawing group

	/** The drawing group of a book (dggContainer): its settings and the store of its pictures. */
	public ByteBuffer write(com.selnotia.graphics.DrawingGroup group) throws Exception {
		out = new MemoryStream();
		int dgg = begin(0, 0xF000);
		// a cluster of 1024 shape ids for each sheet's drawing, drawing ids from 1
		com.selnotia.biff.BiffBook book = sink instanceof com.selnotia.biff.XlsWriter ? ((com.selnotia.biff.XlsWriter) sink).getBook() : null;
		int drawings = book != null ? book.getSheetCount() : 1;
		int saved = 0;
		for (int i = 0; book != null && i < drawings; i++)
			if (book.getSheet(i).getDrawingData() != null)
				saved += book.getSheet(i).getDrawingData().getObjects().size() + 1;
		header(0, 0xF006, 16 + 8 * drawings);
		int32(1024 * (drawings + 1));
		int32(drawings + 1);
		int32(saved);
		int32(drawings);
		for (int i = 1; i <= drawings; i++) {
			int32(i);
			int32(1024);
		}
		int count = group.pictures.size();
		if (count > 0) {
			int store = begin(count, 0xF001);
			for (int i = 0; i < count; i++) {
				PictureData p = group.pictures.getPicture(i);
				if (p != null && p.getData() != null)
					writePicture(p.getData());
			}
			end(store);
		}
		end(dgg);
		return finish();
	}

	/** A picture of the store (FBSE) with its blip: PNG, JPEG, or a device independent bitmap. */
	private void writePicture(byte[] data) throws Exception {
		int kind, recType, instance, skip = 0;
		if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P') {
			kind = 6;
			recType = 0xF01E;
			instance = 0x6E0;
		}
		else if (data.length > 2 && (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xD8) {
			kind = 5;
			recType = 0xF01D;
			instance = 0x46A;
		}
		else {
			kind = 7;
			recType = 0xF01F;
			instance = 0x7A8;
			skip = data.length > 14 && data[0] == 'B' && data[1] == 'M' ? 14 : 0;
		}
		byte[] uid = MessageDigest.getInstance("MD5").digest(data);
		int blipLength = 16 + 1 + data.length - skip;
		header(0x02 | kind << 4, 0xF007, 36 + 8 + blipLength);
		out.write(new byte[] {(byte) kind, (byte) kind}, 0, 2);
		out.write(uid, 0, 16);
		int16(0xFF);
		int32(8 + blipLength);
		int32(1);
		int32(0);
		out.write(new byte[4], 0, 4);
		header(instance << 4, recType, blipLength);
		out.write(uid, 0, 16);
		out.write(new byte[] {(byte) 0xFF}, 0, 1);
		out.write(data, skip, data.length - skip);
	}

	// ---- future records

	/** The drawing data of a book's future record, as it was read. */
	public ByteBuffer write(com.selnotia.biff.DrawingGroup extension) {
		return ByteBuffer.wrap(extension.getData()).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** The drawing data of a sheet's future record, as it was read. */
	public ByteBuffer write(com.selnotia.biff.DrawingGroup extension, SheetData sheet) {
		return write(extension);
	}
}
