/*
 * Reads a DrawingML text body element into a TextBody, and through readShape into a TextShape.
 * Body properties from a:bodyPr are read first, then the a:defPPr paragraph defaults, then each
 * a:p paragraph. Each paragraph's runs are appended to one TextBuffer, while ParagraphMarks record
 * the offset at which each run's font begins. Each run font and each a:defRPr font is registered
 * in the workbook's font table, and run colors are resolved by whichever parser was passed as
 * colorSource. The pPrDone flag lasts for one readTextBody call and is reset at its end, so only
 * the first a:pPr of a body is applied.
 */
package com.selnotia.sheet;

import com.selnotia.drawing.TextShape;
import com.selnotia.format.BodyProperties;
import com.selnotia.format.ColorRecord;
import com.selnotia.format.FontProperties;
import com.selnotia.format.ParagraphMarks;
import com.selnotia.format.TextBody;
import com.selnotia.util.TextBuffer;
import com.selnotia.xml.DomUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** This class reads a DrawingML text body [DrawingML §21.1.1] */
public class TextBodyReader {

    /**
     * Supplies the default font, the font table that new fonts are added to, and the color table
     * used for run colors.
     */
    Workbook workbook;

    /**
     * Parser that resolves a:solidFill colors, either a ShapeParser or a ChartXmlReader; with any
     * other object every run color value stays 0.
     */
    Object colorSource;

    /**
     * True once the first a:pPr in the current body has been applied; later a:pPr elements of the
     * same body are skipped until readTextBody resets it.
     */
    private boolean pPrDone;

    private boolean bodyDone;

    private boolean lstDone;

    /**
     * Target of the last readShape call; it is not cleared afterwards, so a later read of a bare
     * TextBody still applies a:defPPr and a:pPr default fonts to that shape.
     */
    TextShape shape;

    public TextBodyReader(Workbook wb, Object colorSource) {
        this.workbook = wb;
        this.colorSource = colorSource;
        this.pPrDone = false;
        this.bodyDone = false;
        this.lstDone = false;
    }

    /** Read this shape's TextBody.
    
        @param shape the shape */
    public void readShape(TextShape shape, Element txBody) {
        this.shape = shape;
        // Reading happens on this scratch body, and its properties and text are then copied back,
        // so a:bodyPr attributes that are absent keep the shape's current values.
        TextBody body = new TextBody();
        // start from the shape's current body properties
        body.getBodyProperties().copy(shape.getBodyProperties(), null);
        readTextBody(body, txBody);
        // store the body properties and text back into the shape
        BodyProperties shapeProp = body.getBodyProperties();
        shape.getBodyProperties().copy(shapeProp, null);
        shape.setText(body.getText());
    }

    /** Read the text properties (c:txPr) of a chart part into it (as readShape). */
    public void read(TextShape shape, Element txBody) {
        readShape(shape, txBody);
    }

    /** Read the given TextBody (as readTextBody). */
    public void read(TextBody body, Element txBody) {
        readTextBody(body, txBody);
    }

    /** Read the given TextBody */
    public void readTextBody(TextBody body, Element txBody) {

        // Alignment and direction from a:defPPr and from the first a:pPr go into the same
        // BodyProperties, so a paragraph's values replace the defaults because they are read
        // later.
        readBodyProps(body.getBodyProperties(), txBody);
        readDefaultParagraph(body, txBody);

        readParagraphs(body, txBody);

        // reset the per-body flags
        this.pPrDone = false;
        this.bodyDone = false;
        this.lstDone = false;
    }

    /**
     * DrawingML angles are in 60000ths of a degree; dividing by this gives whole degrees.
     */
    protected static double ROT_UNIT = 60000.0;

    private void readBodyProps(BodyProperties prop, Element txBody) {
        // Only attributes present on a:bodyPr change prop; without a:bodyPr the properties stay as
        // they were.
        Element info = DomUtil.getChild(txBody, "a:bodyPr");
        if (info != null) {
            if (DomUtil.hasAttribute(info, "anchor")) {
                prop.setAnchor(this.parseAnchor(DomUtil.getAttribute(info, "anchor")));
            }
            if (DomUtil.hasAttribute(info, "vert")) {
                // An unrecognized vert value maps to VERT_EA_VERT and is therefore stored as
                // vertical text.
                int vert = this.parseVertMode(DomUtil.getAttribute(info, "vert"));
                // horizontal is the default
                if (vert != VERT_HORZ) {
                    prop.setVertical(vert);
                }
            }
            if (DomUtil.hasAttribute(info, "rot")) {
                double cust = DomUtil.getNumberAttribute(info, "rot");
                prop.normalizeRotation();
                prop.getRotation();
                prop.getAnchor();
                // The sign is flipped and the fraction is truncated: rot="5400000" gives 90
                // degrees, stored as -90, and rot="2999" gives 0. TextBodyWriter reverses both
                // steps when writing.
                prop.setRotation(-(int) (cust / ROT_UNIT));
                // Marking the rotation as non-default is what makes TextBodyWriter write rot
                // again.
                prop.setRotationDefault(false);
            }
        }
    }

    /**
     * Vertical text modes returned by parseVertMode, which tests the keyword for each without
     * regard to case.
     */
    static int VERT_EA_VERT = 0x00;

    static int VERT_HORZ = 0x01;

    static int VERT_MONGOLIAN = 0x02;

    static int VERT_VERT = 0x03;

    static int VERT_270 = 0x04;

    static int WORD_ART_VERT = 0x05;

    static int WORD_ART_VERT_RTL = 0x06;

    /**
     * Because the comparison ignores case, "VERT270" also gives VERT_270; null or any other
     * keyword falls back to VERT_EA_VERT, not to horizontal.
     */
    private int parseVertMode(String mode) {
        if (mode != null) {
            if (mode.equalsIgnoreCase("eaVert"))
                return VERT_EA_VERT;
            if (mode.equalsIgnoreCase("horz"))
                return VERT_HORZ;
            if (mode.equalsIgnoreCase("mongolianVert"))
                return VERT_MONGOLIAN;
            if (mode.equalsIgnoreCase("vert"))
                return VERT_VERT;
            if (mode.equalsIgnoreCase("vert270"))
                return VERT_270;
            if (mode.equalsIgnoreCase("wordArtVert"))
                return WORD_ART_VERT;
            if (mode.equalsIgnoreCase("wordArtVertRtl"))
                return WORD_ART_VERT_RTL;
        }
        return VERT_EA_VERT;
    }

    /** Maps a DrawingML anchor value to the body anchor code. */
    private int parseAnchor(String info) {

        // These codes match anchorName in TextBodyWriter: t 0, ctr 1, b 2, just 3, dist 4. A null
        // or unknown value gives 0, the same as "t".
        if (info != null) {
            if (info.equalsIgnoreCase("b"))
                return 2;
            if (info.equalsIgnoreCase("ctr"))
                return 1;
            if (info.equalsIgnoreCase("just"))
                return 3;
            if (info.equalsIgnoreCase("dist"))
                return 4;
            if (info.equalsIgnoreCase("t"))
                return 0;
        }

        return 0;
    }

    /**
     * The a:defPPr properties go through the same path as a paragraph's a:pPr, so they set the
     * same body-wide alignment, direction and default fonts.
     */
    private void readDefaultParagraph(TextBody body, Element txBody) {
        Element info = DomUtil.getChild(txBody, "a:defPPr");
        if (info != null) {
            readParagraphProps(body, info);
        }
    }

    /**
     * Writes alignment and direction into the body's shared BodyProperties, then builds one font
     * for each a:defRPr child.
     */
    private void readParagraphProps(TextBody body, Element pPr) {
        BodyProperties prop = body.getBodyProperties();
        // alignment
        if (DomUtil.hasAttribute(pPr, "algn")) {
            int style = this.parseAlign(DomUtil.getAttribute(pPr, "algn"));
            prop.setAlignment(style);

        }
        // direction
        if (DomUtil.hasAttribute(pPr, "rtl")) {
            boolean isMirrored = DomUtil.getBooleanAttribute(pPr, "rtl");
            // A true rtl gives direction 2 and a false one gives 1; TextBodyWriter writes rtl="1"
            // only for direction 2.
            prop.setDirection(isMirrored ? 2 : 1);
        }
        // default run info for this paragraph
        NodeList defTextRuns = DomUtil.getChildren(pPr, "a:defRPr");
        // This is the baseline each a:defRPr starts from: the workbook default font, marked
        // inherited, at size 360, which the sz conversion in readRunProps maps to sz="1800".
        // TextBodyWriter compares against the same baseline, so attributes it leaves out read back
        // as these values.
        FontProperties baseProp = new FontProperties(this.workbook.getDefaultFont());
        baseProp.setInherited(true);
        baseProp.setSize((short) 360);
        // parse information from each default run information tag
        if (defTextRuns != null) {
            for (int i = 0; i < defTextRuns.getLength(); i++) {
                // add to the document's font table
                FontProperties prop2 = new FontProperties(this.workbook.getFontTable());
                prop2.copyFrom(baseProp);
                Element defaultRun = (Element) defTextRuns.item(i);
                this.readRunProps(prop2, defaultRun);
                this.workbook.addFont(prop2);
                if (this.shape != null) {
                    this.shape.applyFont(prop2);
                }
            }
        }
    }

    /** This indicates the alignment for text within this paragraph. */
    private int parseAlign(String info) {

        // alignment
        if (info != null) {
            // These codes match alignName in TextBodyWriter: ctr 2, just and justLow 5, dist and
            // thaiDist 7, r 3, while l, null and unknown values give 0. justLow and thaiDist are
            // written back as just and dist.
            if (info.equalsIgnoreCase("ctr"))
                return 2;
            if (info.equalsIgnoreCase("just") || info.equalsIgnoreCase("justLow"))
                return 5;
            if (info.equalsIgnoreCase("dist") || info.equalsIgnoreCase("thaiDist"))
                return 7;
            if (info.equalsIgnoreCase("dist"))
                return 4;
            if (info.equalsIgnoreCase("l"))
                return 0;
            if (info.equalsIgnoreCase("r"))
                return 3;
        }

        return 0;

    }

    private void readParagraphs(TextBody body, Element txBody) {
        NodeList paragraphs = DomUtil.getChildren(txBody, "a:p");
        if (paragraphs != null) {
            for (int i = 0; i < paragraphs.getLength(); i++) {
                Element paragraph = (Element) paragraphs.item(i);
                if (paragraph == null)
                    break;

                String text = body.getText();
                TextBuffer tb = new TextBuffer();
                ParagraphMarks marks = new ParagraphMarks();
                // A paragraph is joined to earlier text only when the body already has some, so
                // empty leading paragraphs add no line. For paragraphs "Hi" and "there" the buffer
                // becomes "Hi\nthere", and the second paragraph's first run starts at offset 3.
                if (text != null && text.length() != 0) {
                    // append to the existing text and marks
                    tb = body.getBuffer();
                    marks = tb.paragraphs;
                    tb.append("\n");
                }
                Element pPr = DomUtil.getChild(paragraph, "a:pPr");
                if (pPr != null) {
                    // paragraph properties are read only once per body
                    if (!this.pPrDone) {
                        readParagraphProps(body, pPr);
                        pPrDone = true;
                    }
                }
                // Runs and line breaks (a:br) are appended in document order, so each mark offset is
                // the buffer length before that run's text, and a break is a new line where it stands.
                for (Node n = paragraph.getFirstChild(); n != null; n = n.getNextSibling()) {
                    // Takes the local name without its prefix: "a:r" gives "r", and a name with no
                    // colon is kept whole because indexOf returns -1. Text and other non-element
                    // nodes give an empty name and are ignored.
                    String name = n.getNodeType() == Node.ELEMENT_NODE ? n.getNodeName().substring(n.getNodeName().indexOf(':') + 1) : "";
                    if (name.equals("r"))
                        readRun(tb, (Element) n, marks);
                    else if (name.equals("br"))
                        tb.append("\n");
                }

                // default run information for this paragraph
                NodeList paraRuns = DomUtil.getChildren(paragraph, "a:defRPr");
                FontProperties baseProp = new FontProperties(this.workbook.getDefaultFont());
                baseProp.setInherited(true);
                baseProp.setSize((short) 360);
                // parse information from each default run information tag
                if (paraRuns != null) {
                    for (int j = 0; j < paraRuns.getLength(); j++) {
                        // add to the document's font table
                        FontProperties prop = new FontProperties(this.workbook.getFontTable());
                        prop.copyFrom(baseProp);
                        this.readRunProps(prop, (Element) paraRuns.item(j));
                        this.workbook.addFont(prop);
                    }
                }

                // add all paragraph text to the body
                tb.paragraphs = marks;
                body.setBuffer(tb);
                body.setParagraphMarks(marks);
            }
        }
    }

    /**
     * Sets only the attributes present on rPr, so a value already in fp, from the default font or
     * a baseline, survives when its attribute is absent.
     */
    private void readRunProps(FontProperties fp, Element rPr) {
        // bold property
        if (DomUtil.hasAttribute(rPr, "b")) {
            fp.bold = DomUtil.getBooleanAttribute(rPr, "b");
        }
        // italics property
        if (DomUtil.hasAttribute(rPr, "i")) {
            fp.italic = DomUtil.getBooleanAttribute(rPr, "i");
        }
        // strikethru property
        if (DomUtil.hasAttribute(rPr, "strike")) {
            // Any strike value other than noStrike, such as sngStrike or dblStrike, counts as
            // struck out.
            fp.strikeout = DomUtil.getAttribute(rPr, "strike").equalsIgnoreCase("noStrike") ? false : true;
        }
        // text size
        if (DomUtil.hasAttribute(rPr, "sz")) {
            // sz is in hundredths of a point and the stored size is in twentieths: sz="1100" gives
            // 11.0 * 20 = 220. The short cast truncates any fraction.
            fp.setSize((short) (DomUtil.getIntAttribute(rPr, "sz") / 100.0 * 20));
        }
        // underline
        if (DomUtil.hasAttribute(rPr, "u")) {
            // Any u value other than none, such as sng or dbl, counts as underlined.
            fp.underline = DomUtil.getAttribute(rPr, "u").equalsIgnoreCase("none") ? false : true;
        }

        // color
        Element color = DomUtil.getChild(rPr, "a:solidFill");
        if (color != null) {
            this.readSolidFill(fp, color);
        }

        // font face
        Element latin = DomUtil.getChild(rPr, "a:latin");
        if (latin != null) {
            this.readFontFace(fp, latin);
        }

        Element ea = DomUtil.getChild(rPr, "a:ea");
        if (ea != null) {
            this.readFontFace(fp, ea);
        }

        Element cs = DomUtil.getChild(rPr, "a:cs");
        if (cs != null) {
            this.readFontFace(fp, cs);
        }
    }

    private void readSolidFill(FontProperties fp, Element color) {
        // Stays 0 when colorSource is neither parser; the ColorRecord then pairs that value with
        // the color table's entry for the same value.
        int colorValue = 0;
        if (this.colorSource instanceof ShapeParser) {
            ShapeParser shapeParser = (ShapeParser) this.colorSource;
            colorValue = shapeParser.parseColor(color);
        } else if (this.colorSource instanceof ChartXmlReader) {
            ChartXmlReader chartReader = (ChartXmlReader) this.colorSource;
            colorValue = chartReader.parseColor(color);
        }
        ColorRecord colorRecord = new ColorRecord(colorValue, this.workbook.getTable().getColor(colorValue));
        fp.setColor(colorRecord);
    }

    /**
     * Each attribute is set only when it is present, so a face with a typeface but no charset
     * keeps the earlier charset.
     */
    private void readFontFace(FontProperties fp, Element face) {
        if (DomUtil.hasAttribute(face, "typeface")) {
            fp.setTypeface(DomUtil.getAttribute(face, "typeface"));
        }
        if (DomUtil.hasAttribute(face, "charset")) {
            fp.setCharset(DomUtil.getIntAttribute(face, "charset"));
        }
    }

    /** Reads one text run, appending its text and registering its font in the marks. */
    private void readRun(TextBuffer t, Element textRun, ParagraphMarks marks) {
        // The run's start offset is taken before its text is appended: with "Ab\n" already in the
        // buffer, a run "cd" is marked at 3.
        int start = t.length();
        Element runText = DomUtil.getChild(textRun, "a:t");
        if (runText != null) {
            t.append(DomUtil.getText(runText));
        }
        Element runProperties = DomUtil.getChild(textRun, "a:rPr");
        // start from the workbook's default font
        FontProperties defaultFont = this.workbook.getDefaultFont();
        FontProperties prop = new FontProperties(this.workbook.getFontTable());
        prop.copyFrom(defaultFont);

        // set attributes in the new prop
        if (runProperties != null) {
            this.readRunProps(prop, runProperties);
        }

        // register the font in the workbook's font table
        FontProperties registered = this.workbook.addFont(prop);

        // While marks has no entries, the run is recorded with setFirstFont, which takes no
        // offset; otherwise the run's font is added at its start offset.
        if (marks.getCount() == 0)// no mask
        {
            marks.setFirstFont(registered);
        } else
            marks.addFont(registered, start);
    }

}
