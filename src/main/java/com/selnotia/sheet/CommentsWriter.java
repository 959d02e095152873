/*
 * Writes a sheet's comments in two formats: XML for the comments part, and binary records through
 * a BinaryWriter. Both use the sheet's LabelShape objects whose groupIndex is 4. Each format runs
 * an authors pass and then a comment-list pass over the same filtered objects. The authors pass
 * fills authorIds and the list pass looks those ids up, so the passes must run in that order with
 * the same filter. authorIds is instance state that each writeComments call clears first, so ids
 * restart at 0 for each sheet.
 */
package com.selnotia.sheet;

import com.selnotia.util.XmlEscaper;
import com.selnotia.core.BookException;
import com.selnotia.picture.LabelShape;
import com.selnotia.shape.Shape;
import com.selnotia.format.FontProperties;
import com.selnotia.format.ParagraphMarks;
import com.selnotia.format.TextBody;
import com.selnotia.pkg.ZipPackage;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Hashtable;

public class CommentsWriter {
	/**
	 * Maps an author name to its id as a decimal string, numbered in first-seen order.
	 */
	Hashtable authorIds = new Hashtable();

	/** The comment's author, a null author under the empty name, as the author passes register it. */
	private static String authorOf(LabelShape comment) {
		return comment.getAuthor() == null ? "" : comment.getAuthor();
	}

	/**
	 * The whole part is built in memory and written as UTF-8 bytes in one call at the end.
	 */
	public void writeComments(ZipPackage pc, SheetModel sm, final String partPath, final XlsxWriter xlsxWriter) throws IOException, BookException {
		this.authorIds.clear();

		final OutputStream output = pc.createPart(partPath, "application/vnd.openxmlformats-officedocument.spreadsheetml.comments+xml");

		final StringWriter xml = new StringWriter();
		xml.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>");
		xml.write("<comments xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\">");
		this.writeAuthors(xml, sm);
		this.writeCommentList(xml, sm, xlsxWriter);
		xml.write("</comments>");
		output.write(xml.toString().getBytes("UTF-8"));
	}

	private void writeCommentList(final StringWriter xml, final SheetModel c, final XlsxWriter xlsxWriter) {
		final int numObjects = c.getObjectPainter().getObjectCount();

		xml.write("<commentList>");
		for (int num = 0; num < numObjects; ++num) {
			final Shape chartObject = c.getObjectPainter().getObject(num);
			if (!(chartObject instanceof LabelShape) || chartObject.groupIndex != 4) {
				continue;
			}
			final LabelShape commentChartObject = (LabelShape)chartObject;
			final String author = authorOf(commentChartObject);
			final short row = commentChartObject.getRow();
			final short col = commentChartObject.getColumn();
			commentChartObject.getHyperlinkUrl();
			final String cellAddr = c.getBook().formatCellReference(row, col, false, false);
			// The lookup finds an id because writeAuthors has already registered the author of
			// every object that passes this same filter.
			final String authorId = (String)this.authorIds.get(author);

			xml.write("<comment ref=\"" + cellAddr + "\" authorId=\"" + authorId + "\">");
			xml.write("<text>");
			this.writeCommentText(commentChartObject, xml, xlsxWriter);
			xml.write("</text>");
			xml.write("</comment>");
		}
		xml.write("</commentList>");
	}

	/**
	 * Writes nothing unless the comment has a hyperlink, whose TextBody holds the text. With runs,
	 * each run spans from its own start to the next run's start, or to the end for the last run.
	 * For "Hello world" with one run starting at 6, the loop begins at -1, writes "Hello " as a
	 * leading run, then writes "world" with run 0's font.
	 */
	private void writeCommentText(final LabelShape commentChartObject,
			final StringWriter xml,
			final XlsxWriter xlsxWriter) {
		if (commentChartObject.hasHyperlink()) {
			TextBody textBody = commentChartObject.hyperlink.getTextBody();
			final String text = textBody.getText();
			final ParagraphMarks paraMarks = textBody.getParagraphMarks();
			// a text without runs of its own is one run in the comment's default font
			if (paraMarks == null || paraMarks.getCount() == 0) {
				// Bare \n line breaks become \r\n; an existing \r\n stays as it is.
				final String plain = text.replaceAll("\r?\n", "\r\n");
				xml.write("<r><t xml:space=\"preserve\">");
				xml.write(XmlEscaper.escapeXml(XmlEscaper.escape(plain), true));
				xml.write("</t></r>");
				return;
			}
			// the text before the first run is a run in the default font (getFont(-1))
			for (int n = paraMarks.getCount(), i = paraMarks.getStart(0) > 0 ? -1 : 0; i < n; ++i) {
				final int startIndex = i < 0 ? 0 : paraMarks.getStart(i);
				String paraText;
				if (i == n - 1) {
					paraText = text.substring(startIndex);
				}
				else {
					paraText = text.substring(startIndex, paraMarks.getStart(i + 1));
				}
				FontProperties fp = paraMarks.getFont(i);

				xml.write("<r>");
				xlsxWriter.writeRunProperties(xml, fp, "rPr");
				final String normPara = paraText.replaceAll("\r?\n", "\r\n");
				// xml:space="preserve" is added only when the run is a single space or begins or
				// ends with a line break. Other leading or trailing spaces get a plain <t>.
				if (!normPara.equalsIgnoreCase(" ") && !normPara.startsWith("\r\n") && !normPara.endsWith("\r\n")) {
					xml.write("<t>");
					xml.write(XmlEscaper.escapeXml(XmlEscaper.escape(normPara), true));
					xml.write("</t>");
				}
				else {
					xml.write("<t xml:space=\"preserve\">");
					xml.write(XmlEscaper.escapeXml(XmlEscaper.escape(normPara), true));
					xml.write("</t>");
				}
				xml.write("</r>");
			}
		}
	}

	/**
	 * Ids are handed out from 0 in the order authors first appear, and repeated authors are
	 * skipped. For comments by "x", by a null author and by "x" again, "x" gets id 0 and the empty
	 * name gets id 1.
	 */
	private void writeAuthors(final StringWriter xml, final SheetModel c) {
		final int numObjects = c.getObjectPainter().getObjectCount();

		int authorId = 0;
		xml.write("<authors>");
		for (int num = 0; num < numObjects; ++num) {
			final Shape chartObject = c.getObjectPainter().getObject(num);
			if (!(chartObject instanceof LabelShape) || chartObject.groupIndex != 4) {
				continue;
			}
			final LabelShape commentChartObject = (LabelShape)chartObject;
			final String author = authorOf(commentChartObject);
			if (this.authorIds.containsKey(author)) {
				continue;
			}
			xml.write("<author");
			// A name that starts or ends with a space or control character gets
			// xml:space="preserve" so its edge characters are kept. The empty name is written as
			// an empty element.
			if (author.length() > 0 && (author.charAt(0) <= ' ' || author.charAt(author.length() - 1) <= ' ')) {
				xml.write(" xml:space=\"preserve\">" + XmlEscaper.escapeXml(XmlEscaper.escape(author), true));
			}
			else {
				xml.write(">" + XmlEscaper.escapeXml(XmlEscaper.escape(author), true));
			}
			xml.write("</author>");
			this.authorIds.put(author, String.valueOf(authorId++));
		}
		xml.write("</authors>");
	}

	/**
	 * The binary form places an authors block and then a comment-list block between record 628 and
	 * record 629, both written with no payload.
	 */
	public void writeComments(final ZipPackage pc, final SheetModel c,
		final String partPath, final BinaryWriter bw) throws IOException, BookException {
		this.authorIds.clear();
		bw.setOutput(pc.createPart(partPath, "application/vnd.ms-excel.comments"));
		bw.setRecordType(628);
		bw.flushBuffer();

		this.writeBinaryAuthors(bw, c);
		this.writeBinaryCommentList(bw, c);

		bw.setRecordType(629);
		bw.flushBuffer();
	}

	private void writeBinaryAuthors(final BinaryWriter bw, final SheetModel c) throws IOException {
		final int numObjects = c.getObjectPainter().getObjectCount();

		int authorId = 0;
		bw.setRecordType(630);
		bw.flushBuffer();

		for (int num = 0; num < numObjects; ++num) {
			final Shape chartObject = c.getObjectPainter().getObject(num);
			if (!(chartObject instanceof LabelShape) || chartObject.groupIndex != 4) {
				continue;
			}
			final LabelShape commentChartObject = (LabelShape)chartObject;
			final String author = authorOf(commentChartObject);
			if (this.authorIds.containsKey(author)) {
				continue;
			}
			bw.setRecordType(632);
			bw.writeUnicodeString(author);
			bw.flushBuffer();

			this.authorIds.put(author, String.valueOf(authorId++));
		}

		bw.setRecordType(631);
		bw.flushBuffer();
	}

	private void writeBinaryCommentList(final BinaryWriter bw, final SheetModel c) throws IOException {
		final int numObjects = c.getObjectPainter().getObjectCount();

		bw.setRecordType(633);
		bw.flushBuffer();

		for (int num = 0; num < numObjects; ++num) {
			final Shape chartObject = c.getObjectPainter().getObject(num);
			if (!(chartObject instanceof LabelShape) || chartObject.groupIndex != 4) {
				continue;
			}
			final LabelShape commentChartObject = (LabelShape)chartObject;
			final String author = authorOf(commentChartObject);
			final short row = commentChartObject.getRow();
			final short col = commentChartObject.getColumn();
			// Integer.parseInt throws on a missing id, so writeBinaryAuthors must have run first
			// with the same filter.
			final int authorId = Integer.parseInt((String)this.authorIds.get(author));

			// Each comment covers a single cell: start and end row are equal, as are start and end
			// column. Four zero values follow them.
			final short startRow = row;
			final short endRow = row;
			final short startCol = col;
			final short endCol = col;
			bw.setRecordType(635);
			bw.writeInt(authorId);
			bw.writeInt(startRow);
			bw.writeInt(endRow);
			bw.writeInt(startCol);
			bw.writeInt(endCol);
			bw.writeInt(0);
			bw.writeInt(0);
			bw.writeInt(0);
			bw.writeInt(0);
			bw.flushBuffer();

			this.writeBinaryCommentText(commentChartObject, bw);

			bw.setRecordType(636);
			bw.flushBuffer();
		}

		bw.setRecordType(634);
		bw.flushBuffer();
	}

	/**
	 * Emits one rich-text record only when the comment has a hyperlink; otherwise the comment gets
	 * no text record.
	 */
	private void writeBinaryCommentText(final LabelShape commentChartObject,
			final BinaryWriter bw) throws IOException {
		if (commentChartObject.hasHyperlink()) {
			TextBody textBody = commentChartObject.hyperlink.getTextBody();
			bw.setRecordType(637);
			bw.writeIndexList(textBody.getRichText());
			bw.flushBuffer();
		}
	}
}
