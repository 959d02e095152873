/*
 * Moves drawing objects between a workbook package and a sheet model. On load it parses comment
 * parts, VML drawings and DrawingML drawing parts into comment shapes, pictures, charts and other
 * shapes of a SheetModel. On save it writes drawing XML, VML and relationship parts, then flushes
 * the chart and picture parts queued in chartParts, chartRelParts and pictureParts, which are
 * looked up by id in drawingRels. The anchor and offset fields are scratch state reused for every
 * anchor read, and each read clears them first. Each write method sets outputPackage, and
 * registerImage writes through it, so image registration depends on one of those methods having
 * run first.
 */
package com.selnotia.sheet;

import com.selnotia.util.XmlEscaper;
import com.selnotia.core.ArrayFormula;
import com.selnotia.core.BookException;
import com.selnotia.core.CellRefParser;
import com.selnotia.core.FontContext;
import com.selnotia.util.FormatException;
import com.selnotia.media.PictureData;
import com.selnotia.model.AnchorOffsets;
import com.selnotia.model.CellAxis;
import com.selnotia.model.Extent;
import com.selnotia.model.Font;
import com.selnotia.format.ParagraphMarks;
import com.selnotia.format.TextBody;
import com.selnotia.format.TextRun;
import com.selnotia.xml.DomUtil;
import com.selnotia.pkg.ZipPackage;
import com.selnotia.opc.Relationship;
import com.selnotia.opc.Relationships;
import com.selnotia.shape.CellPosition;
import com.selnotia.picture.LabelShape;
import com.selnotia.shape.Shape;
import com.selnotia.picture.PictureObj;
import com.selnotia.sheet.control.ControlPainter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * DrawingPartWriter reads and writes the drawing, VML and comment parts of a workbook package.
 */
public class DrawingPartWriter {
	/**
	 * Scratch offsets shared by the anchor readers: readShapeAnchor clears it before filling from
	 * and to offsets, and readChartFrame zeroes only its from-offsets, since absolute anchors
	 * carry no cells.
	 */
	private AnchorOffsets offset = new AnchorOffsets();
	/**
	 * Scratch anchor shared by the read methods. Each anchor read clears it, fills the from and to
	 * cells and, when the anchor gives an extent, a pixel size, then attaches it to the new shape
	 * with setChartAnchor.
	 */
	private ChartAnchor anchor = new ChartAnchor();

	Relationships vmlRels;
	/**
	 * writeChartParts and writePictureParts resolve their target part names here by relationship
	 * id, so entries must be added before those run; writeDrawingRels writes the set out and
	 * empties it.
	 */
	Relationships drawingRels;            // Drawing relationships
	/**
	 * Set at the start of each write method; registerImage adds content types through it and the
	 * part flushers create parts in it.
	 */
	ZipPackage outputPackage;        // Output package
	String drawingPath;                 // Drawing part path
	int drawingIndex;                   // Index in drawing paths
	int chartIndex;
	/**
	 * Keyed by the decimal string of drawingIndex. writeDrawing, writeDrawingXml and
	 * writeDrawingRels fetch the current part name with that key, so nextDrawingPath must run for
	 * a sheet before those calls.
	 */
	Hashtable drawingPaths = new Hashtable(); // Drawing paths used in this document

	String sheetName;                   // Current sheet name
	int vmlIndex;                       // Index in VML paths
	private Hashtable vmlPaths = new Hashtable();   // VML paths used in this document
	int imageIndex;                     // Index in image paths
	private Hashtable imagePaths = new Hashtable(); // Image paths used in this document
	/** File names of images already in the workbook, skipped when numbering new image paths. */
	ArrayList imageNames = new ArrayList();
	String lastPath;
	int tableIndex;
	private Hashtable tablePaths = new Hashtable();

	/**
	 * Picture objects by relationship id; writePictureParts takes each target part name from
	 * drawingRels under the same id, writes the bytes, then empties this table.
	 */
	Hashtable pictureParts = new Hashtable();       // Pictures to write
	/**
	 * Chart XML buffers (StringWriter) by relationship id, written and emptied by writeChartParts.
	 */
	Hashtable chartParts = new Hashtable();         // Charts to write in the package
	/**
	 * Per chart id, a list: element 0 is a StringWriter holding the chart's relationships; when
	 * present, element 1 is a list of Relationship and element 2 is a part name, with a leading
	 * slash, that receives them.
	 */
	Hashtable chartRelParts = new Hashtable();      // Chart relationships to write
	/**
	 * applyShapes reads it with the shape's type reference minus its first character as key;
	 * readShapeTypes passes this object to the shapetype parsers before that lookup takes place.
	 */
	Hashtable shapeTypes = new Hashtable();         // Shape type ids mapped to their o:spt values

	/**
	 * Counter for nextCommentPath; unlike the other counters, the paths it produces are not
	 * recorded.
	 */
	int commentIndex;

	protected XmlReaderBase workbook;
	private Workbook book;
	private boolean pending = false;

	public DrawingPartWriter(XmlReaderBase workbook, Workbook wb) {
		this.workbook = workbook;
		this.book = wb;
		vmlRels = new Relationships();
		drawingRels = new Relationships();
	}

	public XmlReaderBase getWorkbook() {
		return workbook;
	}

	/** The reader of the book being read (its theme gives the scheme colors), as getWorkbook. */
	public XmlReaderBase getBookReader() {
		return workbook;
	}

	/**
	 * Loads comments from comment part and associate them with corresponding cells.
	 */
	public void loadComments(ZipPackage package_, SheetModel sc, String path,
	                         XmlReaderBase workbook) {
		// The relative path is joined onto xl/worksheets/ and opened as a package part name with a
		// leading slash.
		String fullPath = XmlReaderBase.joinPath("xl/worksheets/", path);
		try {
			Document document = DomUtil.parseDocument(package_.open("/" + fullPath));
			Element comments = document.getDocumentElement();
			// Author names in document order; each comment's authorId is a zero-based index into
			// this list.
			ArrayList authors = readAuthors(comments);
			Element commentList = DomUtil.child(comments, "commentList");
			loadCommentList(commentList, sc, authors, workbook);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 18.7.3 commentList (List of Comments)
	 *
	 * @throws BookException
	 */
	private void loadCommentList(Element commentList, SheetModel sc, ArrayList authors,
	                             XmlReaderBase reader) throws BookException {
		Workbook wb = this.book;
		// Each run's font starts as a copy of the workbook default, and only the properties
		// present in rPr override it.
		Font defFont = wb.getDefaultFont();
		NodeList comments = DomUtil.findAllChildren(commentList, "comment");
		int n = comments.getLength();
		for (int i = 0; i < n; i++) {
			Element comment = (Element) comments.item(i);
			String ref = DomUtil.attr(comment, "ref");
			// ref names the comment's cell; its row and column pick out the comment shape that
			// must already be on the sheet.
			CellRect rect = new CellRefParser().parse(ref);
			LabelShape commentShape = findComment(sc, rect.getRow(), rect.getCol());
			// authorId is parsed as an integer index into the list built by readAuthors.
			commentShape.setAuthor((String) authors.get(Integer.parseInt(DomUtil.attr(comment, "authorId"))));
			TextBody tp = commentShape.textFrame.getTextBody();
			Element text = DomUtil.child(comment, "text");
			NodeList runs = DomUtil.findAllChildren(text, "r");
			int runCount = runs.getLength();
			// The text of all runs goes into this one buffer; each run records only the offset
			// where it begins.
			ArrayFormula buffer = tp.getBuffer();
			TextRun[] runList = new TextRun[runCount];
			// each run starts at the current end of the text
			for (int j = 0; j < runs.getLength(); j++) {
				runList[j] = new TextRun();
				Element run = (Element) runs.item(j);
				Element rPr = DomUtil.child(run, "rPr");
				Font font = new Font((FontContext) null);
				font.copyFrom(defFont);
				reader.readRunProperties(rPr, font);
				// Interning makes equal fonts share one workbook instance instead of one copy per
				// run.
				font = wb.internFont(font);
				runList[j].font = font;
				// Worked example: runs "Bob:" and " hi" get starts 0 and 4, and the buffer ends as
				// "Bob: hi".
				runList[j].start = buffer.length();
				Element t = DomUtil.child(run, "t");
				// a character XML can't hold is written as _xHHHH_
				buffer.append(XmlEscaper.unescapeXml(DomUtil.textOf(t)));
			}
			// a text of one plain t, without runs (as other programs write it)
			Element plain = DomUtil.child(text, "t");
			// Read only when there is no r element, so a bare t beside runs is not added twice.
			if (runCount == 0 && plain != null)
				buffer.append(XmlEscaper.unescapeXml(DomUtil.textOf(plain)));
			// The run array, empty when the text was a single plain t, becomes the paragraph marks
			// of the comment body.
			tp.setParagraphs(new ParagraphMarks(runList));
		}
	}

	private LabelShape findComment(SheetModel sc, int row, int col) {
		ObjectPainter ps = sc.getObjectPainter();
		int groupCount = ps.size();
		for (int i = 0; i < groupCount; i++) {
			Shape shape = ps.get(i);
			// Comment shapes are LabelShape entries with groupIndex 4, the same test the writers
			// use to send comments to the VML part; the first match at the given row and column is
			// returned.
			if (shape instanceof LabelShape && shape.groupIndex == 4) {
				short rw = ((LabelShape) shape).getRow();
				short col1 = ((LabelShape) shape).getColumn();
				if (row == rw && col == col1)
					return (LabelShape) shape;
			}
		}
		// Returned when no comment shape sits at the requested cell.
		return null;
	}

	/**
	 * Reads Comment Author List from comments part.
	 */
	private ArrayList readAuthors(Element comments) {
		ArrayList authors = new ArrayList();
		Element authorEl = DomUtil.child(comments, "authors");
		NodeList authorNodes = DomUtil.findAllChildren(authorEl, "author");
		for (int i = 0; i < authorNodes.getLength(); i++) {
			Element author = (Element) authorNodes.item(i);
			String name = XmlEscaper.unescapeXml(DomUtil.textOf(author));
			authors.add(name);
		}
		return authors;
	}

	/**
	 * Loads Shapes from vml drawing part.
	 */
	public void loadVmlShapes(ZipPackage pkg, SheetModel sc, String path, boolean loadPictures) {
		// Part naming matches loadComments; the VML part's own rels are read first so the picture
		// and shape parsers can resolve their relationship ids.
		String fullPath = XlsxReader.joinPath("xl/worksheets/", path);
		try {
			String relPath = XlsxReader.relsPathOf(fullPath);
			Hashtable rels = readRelationships(pkg, "/" + relPath);
			Document document = DomUtil.parseDocument(pkg.open("/" + fullPath));
			Element vml = document.getDocumentElement();
			// Order matters: shapetypes must be read before applyShapes, which maps each shape's
			// type reference through shapeTypes.
			readShapeLayout(sc, vml);
			readShapeTypes(vml, sc);
			applyShapes(sc, pkg, vml, rels, loadPictures);
		} catch (Exception e) {
			// Failures are printed and swallowed; the sheet keeps whatever shapes were applied
			// before the error.
			e.printStackTrace();
		}
	}

	/**
	 * Applies parsed shapes to sheet.
	 */
	private void applyShapes(SheetModel sc, ZipPackage pkg, Element vml, Hashtable rels, boolean loadPictures) throws FormatException {
		Workbook wb = this.book;
		// Parse and apply regular shapes defined by vml shape elements.
		NodeList runs = DomUtil.findAllChildren(vml, "v:shape");
		for (int i = 0; i < runs.getLength(); i++) {
			Element shape = (Element) runs.item(i);
			String type = DomUtil.attr(shape, "type");
			// A shape without a type reference cannot be matched to a shapetype and is skipped.
			if (type == null || type.length() == 0) {
				continue;
			}
			// Drops the first character of the reference, the '#' of a VML type reference, leaving
			// the shapetype id used as key; a type "#abc" looks up "abc".
			String spTypeID = type.substring(1);
			String shapeID = (String) shapeTypes.get(spTypeID);
			// Shapes whose type id was not registered while reading shapetypes are dropped.
			if (shapeID != null) {
				if (shapeID.equalsIgnoreCase("202")) { // Text box
					new TextBoxParser().parse(shape, sc);
				} else if (shapeID.equalsIgnoreCase("75") && !loadPictures) { // Picture
					new VmlImageParser().parseImage(pkg, shape, sc, rels);
				} else if (shapeID.equalsIgnoreCase("201")) {
					new VmlShapeParser().parseVmlShape(shape, sc, rels);
				} else {
					new VmlShapeParser().parseVmlShape(shape, sc, rels);
				}
			}
		}
		PictureList charts = sc.getChartBuilder();
		// Charts from the chart builder are moved into the painter only when pictures were not
		// requested and at least one chart is pending.
		if (!loadPictures && charts.size() > 0) {
			ObjectPainter ps = sc.getCallbackState();
			for (int i = 0; i < charts.size(); i++) {
				PictureObj cp = charts.get(i);
				ps.add(cp);
				CellPosition pos = cp.getPosition();
				int firstCol = -1;
				int firstRow = -1;
				// A position is applied only when both its column and row are nonzero; otherwise
				// the chart's anchor keeps the from cell it already has.
				if (pos != null && pos.col != 0 && pos.row != 0) {
					firstCol = PictureData.toIndex(pos.col);
					firstRow = PictureData.toIndex(pos.row);
				}
				// Charts in this list carry a ChartAnchor as their geometry, which the cast relies
				// on.
				ChartAnchor anchor = (ChartAnchor) cp.getGeometry();
				if (firstCol != -1) {
					anchor.setFromCol(firstCol);
				}
				if (firstRow != -1) {
					anchor.setFromRow(firstRow);
				}
			}
			// Marks the workbook's window state dirty, then installs the callback-state painter,
			// now holding the added charts, as the sheet's object painter.
			wb.getWindowState().dirty = true;
			sc.setObjectPainter(ps, null, false);
		}
	}

	/**
	 * Read shapelayout.
	 */
	private void readShapeLayout(SheetModel sheet, Element vml) throws FormatException {
		// The shapelayout element is kept as serialized text without its XML declaration so
		// writeVml can emit it again unchanged when the sheet has VML shapes.
		sheet.shapeLayout = serializeElement(DomUtil.descendant(vml, "shapelayout"));
	}

	/**
	 * Parses shapetypes.<br>
	 * Shape types will be applied when parsing shapes of them.
	 */
	private void readShapeTypes(Element vml, SheetModel sc) throws FormatException {
		// Only direct v:shapetype children are read; an o:spt other than 202, 201 or 75 is passed
		// to no parser.
		NodeList nodes = DomUtil.findAllChildren(vml, "v:shapetype");
		for (int j = 0; j < nodes.getLength(); j++) {
			Element shapeType = (Element) nodes.item(j);
			String shapeId = DomUtil.attr(shapeType, "o:spt");
			if (shapeId != null) {
				if (shapeId.equalsIgnoreCase("202")) { // Text box
					new TextBoxParser().parseShapeType(shapeType, sc, this);
				} else if (shapeId.equalsIgnoreCase("201")) {
					new VmlShapeParser().parseLegacyId(shapeType, sc, this);
				} else if (shapeId.equalsIgnoreCase("75")) { // Picture
					new VmlImageParser().parsePictureRef(shapeType, sc, this);
				}
			}
		}
	}

	/**
	 * Loads shape anchors and embedded objects from drawing part.
	 */
	public void loadDrawingAnchors(ZipPackage pkg, SheetModel sc, String path) {
		String fullPath = XlsxReader.joinPath("xl/worksheets/", path);
		try {
			int index = path.lastIndexOf('/');
			String relPath = XlsxReader.relsPathOf(fullPath);
			Hashtable rels = readRelationships(pkg, "/" + relPath);
			Document document = DomUtil.parseDocument(pkg.open("/" + fullPath));
			Element root = document.getDocumentElement();
			// Two-cell and one-cell anchors share readShapeAnchor; absolute anchors go to
			// readChartFrame, which reads only chart frames.
			NodeList anchors = DomUtil.findAllChildren(root, "xdr:twoCellAnchor");
			Element anchor;
			int n = anchors.getLength();
			for (int i = 0; i < n; i++) {
				anchor = (Element) anchors.item(i);
				readShapeAnchor(pkg, anchor, sc, rels);
			}
			anchors = DomUtil.findAllChildren(root, "xdr:oneCellAnchor");
			n = anchors.getLength();
			for (int i = 0; i < n; i++) {
				anchor = (Element) anchors.item(i);
				readShapeAnchor(pkg, anchor, sc, rels);
			}
			anchors = DomUtil.findAllChildren(root, "xdr:absoluteAnchor");
			n = anchors.getLength();
			for (int i = 0; i < n; i++) {
				anchor = (Element) anchors.item(i);
				readChartFrame(pkg, anchor, sc, rels);
			}
			// Markup-compatibility blocks are searched anywhere in the tree. Each Choice gives at
			// most one cell anchor, two-cell preferred over one-cell, plus at most one absolute
			// anchor, all resolved with the same rels; Fallback content is not read.
			NodeList nodes = root.getElementsByTagNameNS("http://schemas.openxmlformats.org/markup-compatibility/2006", "AlternateContent");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element alternate = (Element) nodes.item(i);
				NodeList choices = alternate.getElementsByTagNameNS("http://schemas.openxmlformats.org/markup-compatibility/2006", "Choice");
				for (int j = 0; j < choices.getLength(); j++) {
					Element choice = (Element) choices.item(j);
					Element twoCellAnchor = DomUtil.descendant(choice, "twoCellAnchor");
					if (twoCellAnchor == null) {
						twoCellAnchor = DomUtil.descendant(choice, "oneCellAnchor");
					}
					if (twoCellAnchor != null) {
						readShapeAnchor(pkg, twoCellAnchor, sc, rels);
					}
					Element absoluteAnchor = DomUtil.descendant(choice, "absoluteAnchor");
					if (absoluteAnchor != null) {
						readChartFrame(pkg, absoluteAnchor, sc, rels);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads shape's relationships from a relationships part.
	 */
	public static Hashtable readRelationships(ZipPackage pkg, String relPath) {
		// Maps each relationship Id to a Relationship; a TargetMode of External in any letter case
		// marks it external.
		Hashtable rels = new Hashtable();

		try {
			InputStream stream = pkg.open(relPath);
			Document document = DomUtil.parseDocument(stream);
			// If the parser yields no document the result is null; an exception while opening or
			// parsing is printed, and the table gathered so far, possibly empty, is returned.
			if (document == null)
				return null;
			Element relRoot = document.getDocumentElement();
			NodeList relList = DomUtil.findAllChildren(relRoot, "Relationship");
			for (int k = 0; k < relList.getLength(); k++) {
				Element rel = (Element) relList.item(k);
				String type = DomUtil.attr(rel, "Type");
				String id = DomUtil.attr(rel, "Id");
				String target = DomUtil.attr(rel, "Target");
				String targetMode = DomUtil.attr(rel, "TargetMode");
				boolean isExternal = (targetMode != null && targetMode.equalsIgnoreCase("External"));
				// For a repeated Id the later entry replaces the earlier one, as Hashtable.put
				// does.
				rels.put(id, new Relationship(target, type, id, isExternal));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rels;
	}

	/**
	 * Reads a chart graphic frame in an absoluteAnchor.<br>
	 * Applies offsets from anchor given, reads frame extent from the anchor.
	 */
	private void readChartFrame(ZipPackage package_, Element anchor,
	                            SheetModel sheet, Hashtable rels) throws BookException {
		// Absolute anchors have no from or to cells, so the scratch anchor is cleared and its
		// from-offsets zeroed before the frame is placed.
		offset.fromColOffset = offset.fromRowOffset = 0;
		this.anchor.clear();
		Element position = DomUtil.child(anchor, "xdr:ext");
		Extent ext = new Extent();
		// Without xdr:ext the extent stays zero and no explicit size is applied below.
		if (position != null) {
			ext.cx = DomUtil.intAttr(position, "cx");
			ext.cy = DomUtil.intAttr(position, "cy");
		}
		Element frame = DomUtil.child(anchor, "xdr:graphicFrame");
		if (frame == null) {
			return;
		}
		Element graphic = DomUtil.child(frame, "a:graphic");
		if (graphic != null) {
			Element gd = DomUtil.child(graphic, "a:graphicData");
			if (gd != null) {
				Element chartElem = DomUtil.child(gd, "c:chart");
				if (chartElem != null) {
					// The r:id is looked up in the drawing's rels, and the target gives the chart
					// part to read.
					String chartRelId = DomUtil.attr(chartElem, "r:id");
					Relationship crel = (Relationship) rels.get(chartRelId);
					String chartPath = crel.getTarget();
					WorkSheet cs = new WorkSheet(sheet, new ChartAnchor());
					ObjectPainter ps = sheet.getObjectPainter();
					ps.add(cs);
					// The position comes from the scratch anchor before any size is set; the
					// anchor, sized afterwards, is then attached with setChartAnchor.
					cs.parent.setPosition(this.anchor, offset);
					// A size is applied only when both cx and cy are nonzero.
					if (ext.cx != 0 && ext.cy != 0) {
						// EMUs to pixels at 9525 EMUs per pixel (914400 per inch over 96 dpi): cx
						// 952500 becomes 100, and the long cast drops any fraction.
						double emu = 1. / 9525;
						this.anchor.extCx = (long) (ext.cx * emu);
						this.anchor.extCy = (long) (ext.cy * emu);
						this.anchor.explicitSize = true;
						this.anchor.fixedSize = false;
						this.anchor.applyExtent(sheet);
					}
					cs.setChartAnchor(this.anchor);
					ChartXmlReader reader = new ChartXmlReader();

					// The chart part is read into the new chart shape only after its anchor is in
					// place.
					reader.readChart(this, cs, package_, XmlReaderBase.normalizePath(chartPath));
				}
			}
		}
	}

	/**
	 * 20.5.2.32 twoCellAnchor (Two Cell Anchor Shape Size), also used for oneCellAnchor.
	 */
	private void readShapeAnchor(ZipPackage package_, Element anchor,
	                             SheetModel sheet, Hashtable rels) throws BookException {
		Object picture = null;
		// editAs says how the object moves and resizes with its cells: absolute, oneCell or
		// twoCell.
		String editAs = DomUtil.attr(anchor, "editAs");
		Element from = DomUtil.child(anchor, "xdr:from");
		// A oneCellAnchor has no xdr:to, so only the from cell is filled and its size comes from
		// xdr:ext.
		this.anchor.clear();
		offset.clear();
		if (from != null) {
			readFromAnchor(this.anchor, offset, from);
		}
		Element to = DomUtil.child(anchor, "xdr:to");
		if (to != null) {
			readToAnchor(this.anchor, offset, to);
		}
		Element extentElem = DomUtil.child(anchor, "xdr:ext");
		Extent ext = new Extent();
		if (extentElem != null) {
			ext.cx = DomUtil.intAttr(extentElem, "cx");
			ext.cy = DomUtil.intAttr(extentElem, "cy");
		}

		// Any other type of shapes
		boolean isGroup = false, isShape = false;
		// Dispatch order: a picture, else a graphic frame holding a chart, else a plain, connector
		// or group shape.
		Element pic = DomUtil.child(anchor, "xdr:pic");
		if (pic != null) {
			picture = readPicture(package_, pic, rels, ext, editAs, sheet);
		} else {
			Element frame = DomUtil.child(anchor, "xdr:graphicFrame");
			if (frame != null) { // Chart frame
				Element nvFrame = DomUtil.child(frame, "xdr:nvGraphicFramePr");
				Element nvFrameProps = DomUtil.child(nvFrame, "xdr:cNvPr");
				String id = DomUtil.attr(nvFrameProps, "id");
				String name = DomUtil.attr(nvFrameProps, "name");
				String descr = DomUtil.attr(nvFrameProps, "descr");
				Element graphic = DomUtil.child(frame, "a:graphic");
				if (graphic != null) {
					Element gd = DomUtil.child(graphic, "a:graphicData");
					if (gd != null) {
						Element chartElem = DomUtil.child(gd, "c:chart");
						if (chartElem != null) {
							String chartRelId = DomUtil.attr(chartElem, "r:id");
							Relationship crel = (Relationship) rels.get(chartRelId);
							String chartPath = crel.getTarget();
							WorkSheet cs = new WorkSheet(sheet, new ChartAnchor());
							ObjectPainter ps = sheet.getObjectPainter();
							ps.add(cs);
							cs.parent.setPosition(this.anchor, offset);
							if (ext.cx != 0 && ext.cy != 0) {
								double emu = 1. / 9525;
								this.anchor.extCx = (long) (ext.cx * emu);
								this.anchor.extCy = (long) (ext.cy * emu);
								this.anchor.explicitSize = true;
								this.anchor.fixedSize = false;
								this.anchor.applyExtent(sheet);
							}
							cs.setChartAnchor(this.anchor);
							// The frame's cNvPr name becomes the chart shape's text.
							cs.setText(name);
							ChartXmlReader reader = new ChartXmlReader();
							reader.readChart(this, cs, package_, XmlReaderBase.normalizePath(chartPath));
						}
					}
				}
			} else {
				// Lookup order is sp, then cxnSp, then grpSp; isShape is set whenever there is no
				// sp, and isGroup whenever there is neither sp nor cxnSp, so a group has both
				// flags set.
				Element shape = DomUtil.child(anchor, "xdr:sp");
				if (shape == null) {
					shape = DomUtil.child(anchor, "xdr:cxnSp");
					isShape = true;
				}
				if (shape == null) {
					shape = DomUtil.child(anchor, "xdr:grpSp");
					isGroup = true;
				}
				if (shape != null) {
					boolean textBox = isTextBox(shape);
					// Worked cases: txBox "1" gives 5; a connector (isShape without isGroup) or
					// prst "line" gives 0; prst "ellipse" gives 2; anything else, groups included,
					// keeps 1.
					int shapeType = 1;
					if (textBox) {
						shapeType = 5;
					} else {
						// an oval or a line (a connector) by its preset, as the API's types: 2 oval, 0 line
						String preset = DomUtil.attr(DomUtil.child(DomUtil.child(shape, "xdr:spPr"), "a:prstGeom"), "prst");
						if (isShape && !isGroup || "line".equals(preset))
							shapeType = 0;
						else if ("ellipse".equals(preset))
							shapeType = 2;
					}
					// The shape is created through the sheet with bounds 0, 0, 1, 1; its real
					// place comes from the anchor set just below.
					Shape element = sheet.addGRObject((short) shapeType, 0.0, 0.0, 1.0, 1.0).getShape();
					LabelShape chart = (LabelShape) element;
					chart.parent.setPosition(this.anchor, offset);
					if (ext.cx != 0 && ext.cy != 0) {
						double emu = 1. / 9525;
						this.anchor.extCx = (long) (ext.cx * emu);
						this.anchor.extCy = (long) (ext.cy * emu);
						this.anchor.explicitSize = true;
						this.anchor.fixedSize = false;
						this.anchor.applyExtent(sheet);
					}
					// how it moves and sizes with its cells, as a picture's anchor
					if (editAs != null)
						this.anchor.setKind(editAs.equalsIgnoreCase("absolute") ? Anchor.ABSOLUTE
								: editAs.equalsIgnoreCase("oneCell") ? Anchor.ONE_CELL : Anchor.TWO_CELL);
					chart.setChartAnchor(this.anchor);
					// The shape's XML is kept verbatim, declaration removed, so
					// TwoCellAnchorWriter can write it back for shapes without chart data.
					StringWriter writer = new StringWriter();
					try {
						Transformer t = TransformerFactory.newInstance().newTransformer();
						t.transform(new DOMSource(shape), new StreamResult(writer));
						String xmlString = writer.toString();
						xmlString = xmlString.substring(xmlString.indexOf("?>") + 2);
						chart.setXml(xmlString);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The text body, fill and line are parsed after the raw XML is stored.
					new ShapeParser(this).parse(element, shape);
					// For a group, the image and hyperlink relationships inside it are recorded on
					// the shape so writeDrawingXml can copy them back into the drawing's rels.
					if (isGroup) {
						readGroupImages(book, element, shape, rels);
					}
				}
				Element clientData = DomUtil.child(anchor, "xdr:clientData");
			}
		}
	}

	/**
	 * 20.1.9.14 grpSp (Shape Group)
	 */
	private void readGroupImages(Workbook wb, Shape group, Element element, Hashtable rels) {
		// xdr:pic(picture frame)
		NodeList pics = DomUtil.findAllChildren(element, "xdr:pic");
		// Each embedded picture's target is joined onto xl/drawings and added to the workbook user
		// list, where collectImageNames later keeps its file name from being reused; a copy of the
		// Relationship goes among the group's children.
		for (int i = 0; i < pics.getLength(); i++) {
			Element pic = (Element) pics.item(i);
			Element fillBlip = DomUtil.child(pic, "xdr:blipFill");
			if (fillBlip != null) {
				Element blip = DomUtil.child(fillBlip, "a:blip");
				if (blip != null) {
					String relaId = DomUtil.attrNS(blip, "embed",
							"http://schemas.openxmlformats.org/officeDocument/2006/relationships");
					Relationship imageRel = (Relationship) rels.get(relaId);
					String path = XmlReaderBase.joinPath("xl/drawings", imageRel.getTarget());
					wb.getUserList().add(path);
					group.getChildren().add(new Relationship(imageRel));
				}
			}
		}
		// recursive
		NodeList groups = DomUtil.findAllChildren(element, "xdr:grpSp");
		// Nested groups recurse with the same top-level shape, so all their relationships collect
		// on one group.
		for (int i = 0; i < groups.getLength(); i++) {
			Element groupEl = (Element) groups.item(i);
			readGroupImages(wb, group, groupEl, rels);
		}
		// a:hlinkClick
		NodeList shapes = DomUtil.findAllChildren(element, "xdr:sp");
		// Only direct sp children whose cNvPr has a click hyperlink contribute; shapes missing
		// nvSpPr or cNvPr are skipped.
		for (int i = 0; i < shapes.getLength(); i++) {
			Element shape = (Element) shapes.item(i);
			Element nvSp = DomUtil.child(shape, "xdr:nvSpPr");
			if (nvSp == null)
				continue;
			Element cNvPr = DomUtil.child(nvSp, "xdr:cNvPr");
			if (cNvPr == null)
				continue;
			Element link = DomUtil.child(cNvPr, "a:hlinkClick");
			if (link != null) {
				String relaId = DomUtil.attrNS(link, "id",
						"http://schemas.openxmlformats.org/officeDocument/2006/relationships");
				Relationship linkRel = (Relationship) rels.get(relaId);
				// Hyperlink targets get the same path join and user-list entry as images.
				String path = XmlReaderBase.joinPath("xl/drawings", linkRel.getTarget());
				wb.getUserList().add(path);
				group.getChildren().add(new Relationship(linkRel));
			}
		}
	}

	/**
	 * Returns the element's XML text without the declaration; a transform failure is printed and
	 * gives null.
	 */
	private String serializeElement(Element element) {
		StringWriter writer = new StringWriter();
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.transform(new DOMSource(element), new StreamResult(writer));
			String xmlString = writer.toString();
			return xmlString.substring(xmlString.indexOf("?>") + 2);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * True only when cNvSpPr has a txBox attribute equal to "1"; a missing nvSpPr or cNvSpPr gives
	 * false.
	 */
	private boolean isTextBox(Element shape) {
		Element nvSp = DomUtil.child(shape, "xdr:nvSpPr");
		if (nvSp == null)
			return false;
		Element cNvSpPr = DomUtil.child(nvSp, "xdr:cNvSpPr");
		if (cNvSpPr == null) {
			return false;
		}
		if (DomUtil.hasAttr(cNvSpPr, "txBox")
				&& DomUtil.attr(cNvSpPr, "txBox").equalsIgnoreCase("1")) {
			return true;
		}
		return false;
	}

	/**
	 * Parse a pic element.
	 *
	 * @return the parsed picture or null
	 */
	private Shape readPicture(ZipPackage package_, Element pic, Hashtable rels, Extent ext, String editAs, SheetModel sheet) throws FormatException {
		PictureObj picture;
		// When present, the macro attribute becomes the picture's name field below.
		String macro = DomUtil.attr(pic, "macro");
		Element nvPicPr = DomUtil.child(pic, "xdr:nvPicPr");
		Element cNvPr = DomUtil.child(nvPicPr, "xdr:cNvPr");

		String id = DomUtil.attr(cNvPr, "id");
		String name = DomUtil.attr(cNvPr, "name");
		String descr = DomUtil.attr(cNvPr, "descr");
		Element cNvPicPr = DomUtil.child(nvPicPr, "xdr:cNvPicPr");

		String blip = DomUtil.attrNS(DomUtil.child(DomUtil.child(pic, "xdr:blipFill"), "a:blip"), "embed",
				"http://schemas.openxmlformats.org/officeDocument/2006/relationships");
		// Without an embedded blip reference there is no image to load, so no picture is made.
		if (blip == null) {
			return null;
		}
		Relationship imageRel = (Relationship) rels.get(blip);
		String targetName = imageRel.getTarget();
		// The relationship target is joined onto xl/drawings/ and opened with a leading slash.
		String path = XlsxReader.joinPath("xl/drawings/", targetName);
		try {
			InputStream bin = package_.open("/" + path);
			// The buffer is sized from available(), and the loop reads until it is full or the
			// stream reports end of data.
			int blen = bin.available();
			int offset = 0, readed = 0;
			byte[] imageBytes = new byte[blen];
			while (offset < blen && (readed = bin.read(imageBytes, offset, blen - offset)) >= 0) {
				offset += readed;
			}
			bin.close();
			// The picture is created through the sheet as object type 7 holding the image bytes,
			// and its shape is the PictureObj configured below.
			GRObject grObject = sheet.addGRObject((short) 7, 0.0, 0.0, 1.0, 1.0);
			grObject.setImage(imageBytes);
			picture = (PictureObj) grObject.getShape();

			// Assign shape name (its title, which ShapeObj.getName reads)
			if (name != null && name.length() > 0)
				picture.setTitle(name);
			// A target ending in emf marks the picture as a metafile.
			if (path.endsWith("emf"))
				picture.setMetafile(true);
			if (macro != null) {
				picture.name = macro;
			}

			// The local int named offset shadows the scratch field here, so the field is reached
			// through this.offset.
			picture.parent.setPosition(this.anchor, this.offset);
			if (ext.cx != 0 && ext.cy != 0) {
				double emu = 1. / 9525;
				this.anchor.extCx = (long) (ext.cx * emu);
				this.anchor.extCy = (long) (ext.cy * emu);
				this.anchor.explicitSize = true;
				this.anchor.fixedSize = false;
				this.anchor.applyExtent(sheet);
			}
			picture.setChartAnchor(this.anchor);
			Anchor anchor = (Anchor) picture.getAnchor();
			// oneCell maps to ONE_CELL, absolute to ABSOLUTE, and twoCell or any other value to
			// TWO_CELL; without editAs the anchor kind is left unchanged.
			if (editAs != null) {
				Anchor.Kind kind = Anchor.TWO_CELL;
				if (editAs.equalsIgnoreCase("oneCell")) {
					kind = Anchor.ONE_CELL;
				} else if (editAs.equalsIgnoreCase("twoCell")) {
					kind = Anchor.TWO_CELL;
				} else if (editAs.equalsIgnoreCase("absolute")) {
					kind = Anchor.ABSOLUTE;
				}
				anchor.setKind(kind);
				picture.setAnchor(anchor);
			}
			return picture;
		} catch (Exception e) {
			e.printStackTrace();
			// Any read or setup failure is printed and gives null.
			return null;
		}
	}

	/**
	 * Reads a from anchor of an &lt;xdr:from&gt; element and sets it to
	 * anchor.
	 */
	private void readFromAnchor(ChartAnchor anchor, AnchorOffsets anchorExt, Element from) {
		// In both pairs first holds the column and second the row, copied into the anchor's from
		// cell and the from offsets.
		CellAxis col = new CellAxis(), colOff = new CellAxis();
		readCellOffset(col, colOff, from);
		anchor.setFromCol(col.first);
		anchor.setFromRow(col.second);
		anchorExt.fromColOffset = colOff.first;
		anchorExt.fromRowOffset = colOff.second;
	}

	/**
	 * Read a to anchor, for element &lt;xdr:to&gt;.
	 */
	private void readToAnchor(ChartAnchor anchor, AnchorOffsets anchorExt, Element from) {
		// Same as readFromAnchor, but filling the to cell and the to offsets.
		CellAxis col = new CellAxis(), colOff = new CellAxis();
		readCellOffset(col, colOff, from);
		anchor.setToCol(col.first);
		anchor.setToRow(col.second);
		anchorExt.toColOffset = colOff.first;
		anchorExt.toRowOffset = colOff.second;
	}

	/**
	 * Reads the column and row with their offsets from an anchor position element.
	 *
	 * @param cell receives the column and row
	 * @param off  receives the column and row offsets
	 * @param pos  the element containing xdr:col, xdr:colOff, xdr:row and xdr:rowOff
	 */
	private void readCellOffset(CellAxis cell, CellAxis off, Element pos) {
		// All four children are parsed with parseInt; non-numeric text throws
		// NumberFormatException, which propagates to the catch in the load method. Offsets are
		// DrawingML EMUs.
		Element col = DomUtil.child(pos, "xdr:col"); // zero-based
		String colStr = DomUtil.textOf(col);
		cell.first = Integer.parseInt(colStr);
		Element colOff = DomUtil.child(pos, "xdr:colOff");
		String colOffStr = DomUtil.textOf(colOff);
		off.first = Integer.parseInt(colOffStr);
		Element row = DomUtil.child(pos, "xdr:row"); // zero-based
		String rowStr = DomUtil.textOf(row);
		cell.second = Integer.parseInt(rowStr);
		Element rowOff = DomUtil.child(pos, "xdr:rowOff");
		String rowOffStr = DomUtil.textOf(rowOff);
		off.second = Integer.parseInt(rowOffStr);
	}

	public String nextCommentPath(boolean isBin) {
		// The first call with isBin false gives xl/comments1.xml and the next gives
		// xl/comments2.xml; these paths are not recorded or checked.
		int i = ++commentIndex;
		String path = "xl/comments" + i + (isBin ? ".bin" : ".xml");
		return path;
	}

	/**
	 * Each call advances vmlIndex and records the new path under that index as a string.
	 */
	public String nextVmlPath() {
		String path;
		do {
			int i = ++vmlIndex;
			path = "xl/drawings/vmlDrawing" + i + ".vml";
		} while (vmlPaths.containsKey(path)); /* until a new path */
		vmlPaths.put(String.valueOf(vmlIndex), path); /* remember it */
		return path;
	}

	/**
	 * Same numbering as nextVmlPath for table parts, with binExcel choosing the .bin or .xml
	 * extension.
	 */
	public String nextTablePath(boolean binExcel) {
		String path;
		do {
			int i = ++tableIndex;
			path = "xl/tables/table" + i + (binExcel ? ".bin" : ".xml");
		} while (tablePaths.containsKey(path)); /* until a new path */
		tablePaths.put(String.valueOf(tableIndex), path); /* remember it */
		return path;
	}

	/**
	 * The entry stored under drawingIndex is what writeDrawing, writeDrawingXml and
	 * writeDrawingRels read back, so call this before them for each sheet.
	 */
	public String nextDrawingPath() {
		String path;
		do {
			int i = ++drawingIndex;
			path = "xl/drawings/drawing" + i + ".xml";
		} while (drawingPaths.containsKey(path)); /* until a new path */
		drawingPaths.put(String.valueOf(drawingIndex), path);
		/* remember it */
		return path;
	}

	/**
	 * Type codes map to extensions as the switch shows (5 jpeg, 3 wmf, 2 emf, -1 gif, 7 bmp,
	 * anything else png); each adds a package Default content type, so outputPackage must already
	 * be set.
	 */
	public String registerImage(int type) {
		String extension;
		switch (type) {
			case 5:
				extension = "jpeg";
				outputPackage.addDefault("jpeg", "image/jpeg");
				break;
			case 3:
				extension = "wmf";
				outputPackage.addDefault("wmf", "image/wmf");
				break;
			case 2:
				extension = "emf";
				outputPackage.addDefault("emf", "image/emf");
				break;
			case -1:
				extension = "gif";
				outputPackage.addDefault("gif", "image/gif");
				break;
			case 7:
				extension = "bmp";
				outputPackage.addDefault("bmp", "image/bmp");
				break;
			default: /* png */
				extension = "png";
				outputPackage.addDefault("png", "image/png");
				break;
		}
		String path, fileName;
		// File names in imageNames are skipped: with image1.png listed and imageIndex 0, the loop
		// rejects image1.png and returns xl/media/image2.png. The comparison includes the
		// extension, so a listed image1.png does not block image1.jpeg.
		do {
			int i = ++imageIndex;
			path = "xl/media/image" + i + "." + extension;
			fileName = "image" + i + "." + extension;
		} while (imagePaths.containsKey(path) || imageNames.indexOf(fileName) != -1);
		/* until a new path */
		imagePaths.put(String.valueOf(imageIndex), path);
		/* remember it */
		return path;
	}

	/**
	 * Writes the drawing part of a chart sheet.
	 */
	public void writeDrawing(ZipPackage package_, SheetModel sheet) throws IOException, BookException {
		// The package is kept for registerImage and the part flushers called at the end.
		this.outputPackage = package_;
		Workbook wb = this.book;
		// Names of images already in the workbook are gathered before any writer registers new
		// image paths.
		collectImageNames(wb);
		String path = (String) drawingPaths.get(String.valueOf(this.drawingIndex));
		OutputStream stream = package_.createPart(path,
				"application/vnd.openxmlformats-officedocument.drawing+xml");
		StringWriter writer = new StringWriter();
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		writer.write("<xdr:wsDr xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\" xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">");
		// A chart sheet's drawing holds only the sheet's chart, written by ChartWriter.
		WorkSheet chartSheet = sheet.getChartSheetChart();
		int count = sheet.getObjectPainter().size();

		new ChartWriter().writeChartSheet(writer, chartSheet, this);

		writer.write("</xdr:wsDr>");
		stream.write(writer.toString().getBytes("UTF-8"));
		// Order matters: chart and picture parts resolve their names from drawingRels by id, and
		// writeDrawingRels clears it after writing the rels part.
		writeChartParts();
		writePictureParts();
		writeDrawingRels();
	}

	/**
	 * Collects the file names of the paths in the workbook's user list, so that
	 * new image paths do not reuse them.
	 *
	 * @param wb
	 */
	private void collectImageNames(Workbook wb) {
		ArrayList userList = wb.getUserList();
		for (int i = 0; i < userList.size(); i++) {
			String path = (String) userList.get(i);
			// The file name is the text after the last slash: "xl/media/image3.png" adds
			// "image3.png".
			String fileName = path.substring(path.lastIndexOf("/") + 1);
			imageNames.add(fileName);
		}
	}

	/**
	 * Writes the drawing part.
	 */
	public void writeDrawingXml(ZipPackage package_, SheetModel sheet) throws IOException, BookException {
		this.outputPackage = package_;
		Workbook wb = this.book;
		collectImageNames(wb);
		String path = (String) drawingPaths.get(String.valueOf(this.drawingIndex));
		OutputStream stream = package_.createPart(path, "application/vnd.openxmlformats-officedocument.drawing+xml");
		StringWriter writer = new StringWriter();
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		writer.write("<xdr:wsDr xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\" xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">");
		int count = sheet.getObjectPainter().size();
		// Copy the relationships of the shapes' children into the drawing relationships.
		for (int i = 0; i < count; i++) {
			Shape element = sheet.getObjectPainter().get(i);
			ArrayList list = element.getChildren();
			for (int j = 0; j < list.size(); j++) {
				Relationship child = (Relationship) list.get(j);
				// Keyed by the child's id, so a later child with the same id replaces an earlier
				// one.
				drawingRels.add(child.getId(), new Relationship(child));
			}
		}
		for (int i = 0; i < count; i++) {
			Shape element = sheet.getObjectPainter().get(i);
			// Shapes that belong to a group are skipped at this level.
			if (element.isGrouped()) {
				continue;
			}
			if (element instanceof LabelShape) {
				// Comments are written in the VML part
				if (element.groupIndex == 4) {
					continue;
				}
				// A LabelShape with chart data becomes a chart frame unless the workbook hides
				// drawings; a write failure is printed and the loop goes on.
				if (((LabelShape) element).getChartData() != null && !wb.hideDrawings) { // Excel chart
					try {
						new ChartFrameWriter().writeShape(writer, element, this);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (element.groupIndex == 3) {
					new TextBoxWriter().writeShape(writer, element, this);
				}

			}
			// A shape read from a drawing and kept as its XML (no chart, text box or comment) is
			// written back as it was read.
			if (element instanceof LabelShape && ((LabelShape) element).getChartData() == null
					&& element.groupIndex != 3 && element.groupIndex != 4
					&& ((LabelShape) element).getFrameXml() != null) {
				new TwoCellAnchorWriter().writeShape(writer, element, this);
			}
			// An auto shape drawn through the API (a line, rectangle or oval) is written as a shape of
			// its preset.
			if (!(element instanceof PictureObj) && !(element instanceof WorkSheet) && !(element instanceof ComboEditor)
					&& AutoShapeWriter.isAutoShape(element)) {
				new AutoShapeWriter().writeShape(writer, element, this);
			}
			if (element instanceof PictureObj) {
				new PictureWriter().writeShape(writer, element, this);
			} else if (element instanceof WorkSheet) {
				new ChartWriter().writeShape(writer, element, this);
			}
		}

		writer.write("</xdr:wsDr>");
		stream.write(writer.toString().getBytes("UTF-8"));
		writeChartParts();
		writePictureParts();
		writeDrawingRels();
	}

	/**
	 * Writes chart parts in the drawing.<br>
	 * Clears chartParts.
	 */
	private void writeChartParts() {
		// For each queued chart the part name comes from drawingRels; the leading slash is
		// dropped, so "/xl/charts/chart1.xml" is written to "xl/charts/chart1.xml" with rels at
		// "xl/charts/_rels/chart1.xml.rels".
		Iterator iter = chartParts.keySet().iterator();
		while (iter.hasNext()) {
			String id = (String) iter.next();
			StringWriter str = (StringWriter) chartParts.get(id);
			Relationship rel = (Relationship) drawingRels.getRelations().get(id);
			String chartPath = rel.getTarget();
			try {
				String pathWithoutSlash = chartPath.substring(1);
				OutputStream out = outputPackage.createPart(pathWithoutSlash,
						"application/vnd.openxmlformats-officedocument.drawingml.chart+xml");
				out.write(str.toString().getBytes("UTF-8"));
				// Write chart relationships.
				ArrayList relObjects = (ArrayList) chartRelParts.get(id);
				// A chart with no entry in chartRelParts gets no rels part.
				if (relObjects == null)
					continue;
				StringWriter relStream = (StringWriter) relObjects.get(0);
				// Chart rels path
				int slashPos = pathWithoutSlash.lastIndexOf('/');
				String chartRelPath = pathWithoutSlash.substring(0, slashPos) +
						"/_rels/" + pathWithoutSlash.substring(slashPos + 1) + ".rels";
				out = outputPackage.openPart(chartRelPath);
				out.write(relStream.toString().getBytes("UTF-8"));
				// Write the relationships of the extended part.
				if (relObjects.size() > 1) {
					ArrayList relList = (ArrayList) relObjects.get(1);
					// Extended part path
					pathWithoutSlash = ((String) relObjects.get(2)).substring(1);
					out = outputPackage.openPart(pathWithoutSlash);
					StringWriter relUserPart = new StringWriter();
					relUserPart.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
					relUserPart.write("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
					for (int j = 0; j < relList.size(); j++) {
						Relationship relItem = (Relationship) relList.get(j);
						relUserPart.write("<Relationship Id=\"" + relItem.getId() + "\" " + "Type=\""
								+ relItem.getType() + "\" " + "Target=\"" + relItem.getTarget() + "\" ");
						if (relItem.isExternal())
							relUserPart.write("TargetMode=\"External\" ");
						relUserPart.write("/>");
					}
					relUserPart.write("</Relationships>");
					out.write(relUserPart.toString().getBytes("UTF-8"));
				}
			} catch (IOException e) {
				// An I/O failure is printed, and the loop goes on to the next chart.
				e.printStackTrace();
			}
		}
		// Emptied so the next drawing part starts with no queued charts.
		chartParts.clear();
		chartRelParts.clear();
	}

	/**
	 * Writes picture parts in the drawing.<br>
	 * Clears pictureParts.
	 */
	private void writePictureParts() {
		Iterator iter = pictureParts.keySet().iterator();
		while (iter.hasNext()) {
			String id = (String) iter.next();
			PictureObj pic = (PictureObj) pictureParts.get(id);
			Relationship rel = (Relationship) drawingRels.getRelations().get(id);
			String path = rel.getTarget();
			try {
				// Picture targets carry a leading slash, removed to form the part name; the bytes
				// come from PictureData.
				String pathWithoutSlash = path.substring(1);
				OutputStream out = outputPackage.openPart(pathWithoutSlash);
				PictureData pd = new PictureData(pic);
				out.write(pd.toBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		pictureParts.clear();
	}

	/**
	 * Writes the drawing relationships.<br>
	 * Clears drawingRels.<br>
	 * Must be called after relationships of pictures and charts have been
	 * written.
	 */
	private void writeDrawingRels() throws IOException, BookException {
		// With no relationships no rels part is written, but drawingRels is still cleared below.
		if (drawingRels.size() > 0) {
			String drawingPath = (String) drawingPaths.get(String.valueOf(this.drawingIndex));
			int slashPos = drawingPath.lastIndexOf('/');
			// "xl/drawings/drawing1.xml" gives "xl/drawings/_rels/drawing1.xml.rels".
			String relsPath = drawingPath.substring(0, slashPos) + "/_rels/" + drawingPath.substring(slashPos + 1) + ".rels";
			OutputStream stream = outputPackage.openPart(relsPath);
			StringWriter writer = new StringWriter();
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
			writer.write("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
			Hashtable rels = drawingRels.getRelations();
			Iterator iter = rels.keySet().iterator();
			while (iter.hasNext()) {
				String id = (String) iter.next();
				Relationship rel = (Relationship) rels.get(id);
				writer.write("<Relationship Id=\"" + id + "\" " + "Type=\""
						+ rel.getType() + "\" " + "Target=\"" + XmlEscaper.escape(rel.getTarget()) + "\" ");
				if (rel.isExternal())
					writer.write("TargetMode=\"External\" ");
				writer.write("/>");
			}
			writer.write("</Relationships>");
			stream.write(writer.toString().getBytes("UTF-8"));
		}
		drawingRels.clear();
	}

	private void writeRels(Relationships relations, String vmlPath) throws IOException, BookException {
		// Writes a rels part beside the given part but does not clear the set; writeCommentVml
		// clears drawingRels itself afterwards.
		if (relations.size() > 0) {
			int slashPos = vmlPath.lastIndexOf('/');
			// "xl/drawings/vmlDrawing1.vml" gives "xl/drawings/_rels/vmlDrawing1.vml.rels".
			String relsPath = vmlPath.substring(0, slashPos) + "/_rels/" + vmlPath.substring(slashPos + 1) + ".rels";

			OutputStream stream = outputPackage.openPart(relsPath);
			StringWriter writer = new StringWriter();
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");

			writer.write("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");

			Hashtable rels = relations.getRelations();
			Iterator iter = rels.keySet().iterator();

			while (iter.hasNext()) {
				String id = (String) iter.next();
				Relationship rel = (Relationship) rels.get(id);
				writer.write("<Relationship Id=\"" + id + "\" Type=\"" + rel.getType() + "\" Target=\""
						+ rel.getTarget() + "\" ");

				if (rel.isExternal())
					writer.write("TargetMode=\"External\" ");

				writer.write("/>");
			}

			writer.write("</Relationships>");

			stream.write(writer.toString().getBytes("UTF-8"));
		}
	}

	/**
	 * Write comment and control shapes in vml package part.
	 */
	public void writeVml(ZipPackage package_, SheetModel sc, String path) throws IOException, BookException {
		this.outputPackage = package_;
		Workbook wb = sc.book;
		// Registers the Default content type for the .vml extension before the part is opened.
		package_.addDefault("vml", "application/vnd.openxmlformats-officedocument.vmlDrawing");
		OutputStream stream = package_.openPart(path);
		StringWriter writer = new StringWriter();
		writer.write("<xml xmlns:v=\"urn:schemas-microsoft-com:vml\"");
		writer.write(" xmlns:o=\"urn:schemas-microsoft-com:office:office\"");
		writer.write(" xmlns:x=\"urn:schemas-microsoft-com:office:excel\">");
		// The stored shape layout is emitted only when countVmlShapes finds at least one comment
		// or control.
		if (countVmlShapes(sc) > 0) {
			String layoutStr = sc.shapeLayout;
			if (layoutStr != null)
				writer.write(layoutStr);
		}

		int count = sc.getObjectPainter().size();
		// The reader's shared image map; control images are added under the sheet name plus id, so
		// "Sheet1" and "rId1" give "Sheet1rId1", keeping equal ids of different sheets apart.
		HashMap imageRels = workbook.imageRels;
		// Image relationships of the controls, written as relationships of the VML part
		Relationships imageRelations = new Relationships();
		for (int i = 0; i < count; i++) {
			Shape element = sc.getObjectPainter().get(i);
			if (element.isGrouped()) {
				continue;
			}
			// Comment shapes go to the VML writer; anything that is not a ComboEditor is then
			// passed over.
			if (element instanceof LabelShape && element.groupIndex == 4) {

				new ChartVmlWriter().writeShape(writer, element, this);
			}
			if (!(element instanceof ComboEditor)) {
				continue;
			}
			ComboEditor combo = (ComboEditor) element;
			// Dirty controls and those whose model data is a ControlPainter are left out;
			// countVmlShapes applies the same test, so keep the two in step.
			if (combo.isDirty() || ((ComboEditor.ComboModel) combo.getModel()).getData() instanceof ControlPainter) {
				continue;
			}
			// a control made through the API has no format yet; a list or drop-down's format is of its type
			if (combo.format == null) {
				// A control made through the API gets its format here, before any field of it is
				// read.
				combo.initFormat();
			}
			// For types 18 and 20 the format type is set to the control type.
			if (combo.controlType == 18 || combo.controlType == 20) {
				combo.format.type = combo.controlType;
			}
			// Without a hyperlink, the shape's text is used in its place.
			if (combo.hyperlink == null) {
				combo.hyperlink = ((Shape) combo).text;
			}
			HashMap val = combo.getImages();
			if (val != null && val.size() > 0) {
				Iterator itor = val.keySet().iterator();
				while (itor.hasNext()) {
					String id = (String) itor.next();
					Relationship r = (Relationship) val.get(id);
					imageRelations.add(id, r);
					if (!imageRels.containsKey(id))
						imageRels.put(sc.getName() + id, r);
					else
						imageRels.put(sc.getName() + id, r);
				}
			}
			// A control with a formula, unless drawings are hidden, is written as a combo;
			// otherwise types 18 and 20 use the form-control writer, type 11 the checkbox writer,
			// and other types are not written.
			if (combo.getFormula() != null && !wb.hideDrawings) /* combo */ {
				XmlWriterBase shapeWriter = new ComboVmlWriter();
				shapeWriter.writeShapeType(writer);
				shapeWriter.writeShape(writer, element, this);
			} else if (combo.controlType != 20 && combo.controlType != 18) {
				if (combo.controlType == 11) {
					XmlWriterBase shapeWriter = new CheckboxVmlWriter();
					shapeWriter.writeShapeType(writer);
					shapeWriter.writeShape(writer, element, this);
				}
			} else {
				XmlWriterBase shapeWriter = new FormControlVmlWriter();
				shapeWriter.writeShapeType(writer);
				shapeWriter.writeShape(writer, element, this);
			}
		}
		writer.write("</xml>");
		stream.write(writer.toString().getBytes("UTF-8"));
		// Relationships from the controls' images form the VML part's rels; nothing is written
		// when there are none.
		writeRels(imageRelations, path);
	}

	/**
	 * Counts the comment and control shapes written in the VML part.
	 *
	 * @return the count of VML shapes
	 */
	int countVmlShapes(SheetModel sc) {
		// Applies the same skips as writeVml for grouped shapes, dirty controls and ControlPainter
		// models; writeVml uses a nonzero count only to decide whether to emit the shape layout.
		int vmlCount = 0;
		int count = sc.getObjectPainter().size();
		HashMap imageRels = workbook.imageRels;
		Relationships imageRelations = new Relationships();
		for (int i = 0; i < count; i++) {
			Shape element = sc.getObjectPainter().get(i);
			if (element.isGrouped()) {
				continue;
			}
			if (element instanceof LabelShape && element.groupIndex == 4) {
				vmlCount++;
			}
			if (!(element instanceof ComboEditor)) {
				continue;
			}
			ComboEditor combo = (ComboEditor) element;
			if (combo.isDirty() || ((ComboEditor.ComboModel) combo.getModel()).getData() instanceof ControlPainter) {
				continue;
			}
			vmlCount++;
		}
		return vmlCount;
	}

	/**
	 * Writes picture shapes of the given list in a VML part, with their
	 * relationships and picture parts.
	 *
	 * @param path Part name, xl/drawings/vmlDrawing3.vml
	 * @throws IOException
	 * @throws BookException
	 */
	public void writeCommentVml(ZipPackage package_, SheetModel sc, PictureList comments, String path) throws IOException, BookException {
		// Each entry gets its shape type and then its shape written by PictureVmlWriter.
		this.outputPackage = package_;
		package_.addDefault("vml", "application/vnd.openxmlformats-officedocument.vmlDrawing");
		OutputStream stream = package_.openPart(path);
		StringWriter writer = new StringWriter();
		writer.write("<xml xmlns:v=\"urn:schemas-microsoft-com:vml\"");
		writer.write(" xmlns:o=\"urn:schemas-microsoft-com:office:office\"");
		writer.write(" xmlns:x=\"urn:schemas-microsoft-com:office:excel\">");
		int size = comments.size();
		for (int i = 0; i < size; i++) {
			PictureObj entry = comments.get(i);
			PictureVmlWriter shapeWriter = new PictureVmlWriter();
			shapeWriter.writeShapeType(writer);
			shapeWriter.writeShape(writer, entry, this);
		}
		writer.write("</xml>");
		stream.write(writer.toString().getBytes("UTF-8"));
		// Write rels and pictures.
		writeRels(drawingRels, path);
		writePictureParts();
		drawingRels.clear();
	}

}
