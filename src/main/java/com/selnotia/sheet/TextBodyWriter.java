/*
 * Writes a TextBody, or a TextShape's text, as DrawingML: a:bodyPr with anchor and rotation, an
 * empty a:lstStyle, and one a:p holding a:pPr and the text runs. The source field, set by each
 * public write call, decides where the default font, end font and fill color come from. The
 * styleWriter field decides whether fills go through TextBoxWriter or ChartXmlWriter. Run
 * boundaries come from the paragraph marks in the body properties. Attributes equal to a baseline
 * font are left out, using the same size units and conversions that TextBodyReader applies when
 * reading.
 */
package com.selnotia.sheet;

import com.selnotia.util.XmlEscaper;
import com.selnotia.drawing.TextShape;
import com.selnotia.format.BodyProperties;
import com.selnotia.format.ColorRecord;
import com.selnotia.format.FontProperties;
import com.selnotia.format.ParagraphMarks;
import com.selnotia.format.TextBody;
import com.selnotia.core.TextUtil;
import com.selnotia.core.XmlWriter;

import java.io.StringWriter;

public class TextBodyWriter {

    Workbook workbook;

    /**
     * Set by writeShapeText and writeTextBody and never cleared. It selects the default font, end
     * font and fill color; when it is null those lookups give null or ColorRecord(0).
     */
    Object source;

    /**
     * The writer that created this one; writeFill dispatches on its type, and with any other
     * object no fill element is written.
     */
    Object styleWriter;

    public TextBodyWriter(Workbook wb, Object writer) {
        this.workbook = wb;
        this.styleWriter = writer;
    }

    /** Write this TextBody */
    public void writeTextBody(TextBody body, StringWriter stream) {
        // source is set to this body, so the default font and fill lookups use the body's own font.
        this.source = body;
        // Unlike writeShapeText, this wraps its output in its own xdr:txBody element.
        XmlWriter writer = new XmlWriter(stream);
        writer.startElement("xdr:txBody");
        writeBodyProps(body.getBodyProperties(), writer);
        writeLstStyle(body, writer);
        writeParagraphs(body, writer);
        writer.endElement();
    }

    /** Write this shape's text body */
    public void writeShapeText(TextShape shape, XmlWriter writer) {
        this.source = shape;

        String text = shape.getText();
        TextBody body = new TextBody();
        // A null shape text leaves the scratch body's buffer empty, which writeParagraphs writes
        // as an a:p with properties but no runs.
        if (text != null) {
            body.getBuffer().append(text);
        }
        // so that this body will have the same flags as the shape
        body.getBodyProperties().copy(shape.getBodyProperties(), null);
        // The shape's own properties are used for a:bodyPr, while a:pPr and the runs use the
        // scratch body's copy.
        writeBodyProps(shape.getBodyProperties(), writer);
        writeLstStyle(body, writer);
        // No enclosing element is written here, so the caller supplies the element around bodyPr,
        // lstStyle and the paragraph.
        writeParagraphs(body, writer);
    }

    /** Write a fill color, depending on which writer created this one */
    private void writeFill(ColorRecord color, XmlWriter writer) {
        if (this.styleWriter instanceof TextBoxWriter) {
            TextBoxWriter boxWriter = (TextBoxWriter) this.styleWriter;
            boxWriter.writeColor(color, writer);
        }
        if (this.styleWriter instanceof ChartXmlWriter) {
            ChartXmlWriter chartWriter = (ChartXmlWriter) this.styleWriter;
            chartWriter.writeSolidFillColor(color, writer);
        }
    }

    /**
     * When the shape uses automatic color, or the body's first run has no color (the automatic
     * one, as writeRun takes it), writeDefaultRunProps writes no fill.
     */
    private boolean isShapeFlagSet() {
        if (this.source instanceof TextShape) {
            TextShape shape = (TextShape) this.source;
            return shape.isAutoColor();
        }
        if (this.source instanceof TextBody) {
            TextBody body = (TextBody) this.source;
            return body.getFont(0).getColor() == null;
        }
        return false;
    }

    /**
     * Gives the font that a:defRPr describes: the shape's default font, or the first font of a
     * TextBody. For any other source it gives null, and writeDefaultRunProps then writes no
     * a:defRPr.
     */
    private FontProperties getDefaultFont() {
        if (this.source instanceof TextShape) {
            TextShape shape = (TextShape) this.source;
            return shape.getDefaultFont();
        }
        if (this.source instanceof TextBody) {
            TextBody body = (TextBody) this.source;
            return body.getFont(0);
        }
        return null;
    }

    /**
     * Only a TextShape has an end font; for a TextBody, writeDefaultRunProps compares against the
     * workbook baseline instead.
     */
    private FontProperties getEndFont() {
        if (this.source instanceof TextShape) {
            TextShape shape = (TextShape) this.source;
            return shape.getEndFont();
        }
        return null;
    }

    /** Returns the fill color of the source's default font */
    private ColorRecord getFillColor() {
        if (this.source instanceof TextShape) {
            TextShape shape = (TextShape) this.source;
            return shape.getDefaultFont().getColor();
        }
        if (this.source instanceof TextBody) {
            TextBody body = (TextBody) this.source;
            return body.getFont(0).getColor();
        }
        // Reached only when source is neither a TextShape nor a TextBody.
        return new ColorRecord(0);
    }

    protected static double ROT_UNIT = 60000.0;

    private void writeBodyProps(BodyProperties prop, XmlWriter writer) {
        writer.startElement("a:bodyPr");
        // The anchor is written only when it is not the default; anchorName gives the keyword that
        // TextBodyReader maps back to the same code.
        if (!prop.isAnchorDefault()) {
            writer.attribute("anchor", this.anchorName(prop.getAnchor()));
        }
        if (!prop.isRotationDefault()) {
            prop.normalizeRotation();
            // The rotation is scaled back to 60000ths of a degree and negated: a stored -90 writes
            // rot="5400000", reversing TextBodyReader.
            int rotation = (int) (prop.getRotation() * ROT_UNIT);
            writer.intAttribute("rot", -rotation);
        }
        writer.endElement();
    }

    /**
     * Inverse of TextBodyReader.parseAnchor for codes 0 to 4; any other code gives null.
     */
    private String anchorName(int anchor) {
        switch (anchor) {
            case 0:
                return "t";
            case 1:
                return "ctr";
            case 2:
                return "b";
            case 3:
                return "just";
            case 4:
                return "dist";
        }
        return null;
    }

    private void writeLstStyle(TextBody body, XmlWriter writer) {
        writer.startElement("a:lstStyle");
        writer.endElement();
    }

    /** Writes the text of the given TextBody and its text properties to the given writer */
    private void writeParagraphs(TextBody body, XmlWriter writer) {
        String text = body.getText();
        // Text that TextUtil.isEmpty reports as empty becomes "", so the paragraph is still
        // written, just with no runs.
        if (TextUtil.isEmpty(text, false)) {
            text = "";
        }
        writeParagraphText(text, body, writer);
    }

    private void writeParagraphText(String text, TextBody body, XmlWriter writer) {
        // The workbook default font is the run baseline here, not the source's default font used
        // for a:defRPr.
        FontProperties defaultFont = this.workbook.getDefaultFont();

        // Exactly one a:p is written whatever the text holds; line feeds stay inside the run text.
        writer.startElement("a:p");
        // send the paragraph properties (pPr) to the writer
        writeParagraphProps(body, writer);
        BodyProperties prop = body.getBodyProperties();
        if (TextUtil.hasText(text, false)) {
            ParagraphMarks marks = prop.getParagraphMarks();
            if (marks != null && marks.getCount() > 0) {
                // each mark starts a run with its own font
                int nMarks = marks.getCount();
                // Mark starts must be non-decreasing and within the text length, or substring
                // throws StringIndexOutOfBoundsException. For "Hello world" with starts 3 and 6,
                // the run "Hel" is written first with no a:rPr, then "lo " with font 0 and "world"
                // with font 1.
                int firstStart = marks.getStart(0);
                if (firstStart > 0)
                    this.writeRun(body, defaultFont, null, text.substring(0, firstStart), writer);
                for (int i = 0; i < nMarks; i++) {
                    int startChar = marks.getStart(i);
                    String pText = "";
                    if (i == nMarks - 1)
                        pText = text.substring(startChar);
                    else
                        pText = text.substring(startChar, marks.getStart(i + 1));
                    this.writeRun(body, defaultFont, marks.getFont(i), pText, writer);
                }
            } else
                this.writeRun(body, defaultFont, null, text, writer);
        }

        writer.endElement();
    }

    private void writeParagraphProps(TextBody body, XmlWriter writer) {
        BodyProperties prop = body.getBodyProperties();
        writer.startElement("a:pPr");
        if (!prop.isAlignmentDefault()) {
            writer.attribute("algn", this.alignName(prop.getAlignment()));
        }
        // Only direction 2 is written, as rtl="1"; direction 1 and any other value leave the
        // attribute out.
        if (prop.getDirection() == 2) {
            writer.attribute("rtl", "1");
        }
        this.writeDefaultRunProps(body, writer);
        writer.endElement();
    }

    /**
     * Codes 0 and 1 both give "l"; codes without a case, such as 4 and 6, give null.
     */
    private String alignName(int align) {
        switch (align) {
            case 0:
            case 1:
                return "l";
            case 2:
                return "ctr";
            case 3:
                return "r";
            case 5:
                return "just";
            case 7:
                return "dist";
        }
        return null;
    }

    private void writeRun(TextBody body, FontProperties defaultFont, FontProperties prop, String text, XmlWriter writer) {
        writer.startElement("a:r");
        // a:rPr is written only for a marked font whose compare with the baseline returns 1. A
        // leading unmarked run, or a font for which compare returns another value, gets a bare
        // a:r.
        if (prop != null && prop.compare(defaultFont) == 1) {
            writer.startElement("a:rPr");
            // write these always as 1 if true or 0 if false
            writer.attribute("b", prop.isBold() ? "1" : "0");
            writer.attribute("i", prop.isItalic() ? "1" : "0");
            boolean strike = prop.isStrikeout();
            if (strike != defaultFont.isStrikeout()) {
                writer.attribute("strike", strike ? "sngStrike" : "noStrike");
            }
            // Once a:rPr is written, b, i and sz are always present, while strike and u appear
            // only when they differ from the baseline. A size of 220 writes sz="1100".
            writer.intAttribute("sz", (short) (prop.getSize() / 20.0 * 100));
            boolean underline = prop.isUnderline();
            if (underline != defaultFont.isUnderline()) {
                writer.attribute("u", underline ? "sng" : "none");
            }
            // color (none where the run's is automatic, as a run read with no fill and the default font keep it)
            ColorRecord color = prop.getColor();
            // A run color with the same index as the baseline's is left out, so it reads back as
            // the default font's color, since TextBodyReader starts each run from that font.
            if (color != null && (defaultFont.getColor() == null || color.getIndex() != defaultFont.getColor().getIndex())) {
                this.writeFill(prop.getColor(), writer);
            }
            // font faces
            this.writeFontElement("a:latin", prop, writer);
            this.writeFontElement("a:ea", prop, writer);
            this.writeFontElement("a:cs", prop, writer);
            writer.endElement();
        }
        String transTxt = XmlEscaper.escape(text);
        writer.startElement("a:t");
        writer.text(transTxt);
        writer.endElement();

        writer.endElement();
    }

    private void writeFontElement(String element, FontProperties font, XmlWriter writer) {
        writer.startElement(element);
        writer.attribute("typeface", font.getFontName());
        int charSet = font.getCharset();
        // Only charsets 0, 1 and 2 are written; any other value leaves the attribute out, and
        // TextBodyReader then keeps the charset of its baseline font.
        if (charSet == 0 || charSet == 1 || charSet == 2) {
            writer.intAttribute("charset", charSet);
        }
        writer.endElement();
    }

    /** Writes the default run properties where they differ from the end or default font */
    private void writeDefaultRunProps(TextBody body, XmlWriter writer) {
        FontProperties defaultFont = this.getDefaultFont();
        FontProperties endFont = this.getEndFont();

        FontProperties font = null;
        // Unless the shape supplies an end font, the comparison baseline matches TextBodyReader's
        // a:defRPr baseline (workbook default, inherited, size 360), so an attribute left out
        // reads back with the baseline's value.
        if (endFont == null) {
            font = new FontProperties(this.workbook.getDefaultFont());
            font.setInherited(true);
            font.setSize((short) 360);
        } else {
            font = new FontProperties(endFont);
        }

        // With no default font from the source, nothing is written, and a:pPr stays without
        // a:defRPr.
        if (defaultFont != null) {
            // send the default properties to the writer
            writer.startElement("a:defRPr");
            // write these always as 1 if true or 0 if false
            boolean b = defaultFont.isBold();
            if (b != font.isBold()) {
                writer.attribute("b", b ? "1" : "0");
            }
            b = defaultFont.isItalic();
            if (b != font.isItalic()) {
                writer.attribute("i", b ? "1" : "0");
            }
            b = defaultFont.isStrikeout();
            if (b != font.isStrikeout()) {
                writer.attribute("strike", b ? "sngStrike" : "noStrike");
            }
            int fontSize = defaultFont.getSize();
            if (fontSize != font.getSize()) {
                // A default size of 220 against the 360 baseline writes sz="1100"; equal sizes
                // write no sz.
                writer.intAttribute("sz", (short) (fontSize / 20.0 * 100));
            }
            b = defaultFont.isUnderline();
            if (b != font.isUnderline()) {
                writer.attribute("u", b ? "sng" : "none");
            }

            // color
            if (!this.isShapeFlagSet()) {
                ColorRecord fill = this.getFillColor();
                this.writeFill(fill, writer);
            }

            // font faces
            this.writeFontElement("a:latin", defaultFont, writer);
            this.writeFontElement("a:ea", defaultFont, writer);
            this.writeFontElement("a:cs", defaultFont, writer);

            writer.endElement();
        }
    }

}
