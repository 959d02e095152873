/*
 * Writes an Excel drawing text box as a twoCellAnchor holding an xdr:sp marked txBox="1", with its
 * non-visual properties, shape properties and text body. writeShape sets the workbook from the
 * shape's sheet first, and the color helpers rely on it to turn color-table indexes into six-digit
 * hex through rgbHex. The text body is handed to a TextBodyWriter created with this object as its
 * style writer, so text colors come back through writeColor. The remaining helpers map pattern and
 * dash codes to DrawingML preset names and write solid, pattern, no-fill and line elements as raw
 * strings.
 */
package com.selnotia.sheet;

import com.selnotia.shape.IndexedColorSource;
import com.selnotia.shape.Shape;
import com.selnotia.drawing.FillInfo;
import com.selnotia.format.ColorRecord;
import com.selnotia.format.FillSource;
import com.selnotia.format.LineProperties;
import com.selnotia.format.PatternFillSource;
import com.selnotia.format.TextBody;
import com.selnotia.core.ArrayFormula;
import com.selnotia.core.XmlWriter;

import java.io.StringWriter;

/** This class writes the DrawingML for an Excel text box [DrawingML §21]. */
public class TextBoxWriter extends DrawingXmlWriter {

    /**
     * Set at the start of each writeShape call; colorHex, and through it writeColor and the fill
     * helpers, read it, so they must run after writeShape has set it.
     */
    Workbook workbook;

    /** Writes the text box shape as a two-cell anchor. */
    @Override
    public void writeShape(StringWriter stream, Shape paintable, DrawingPartWriter writer) {
        // The workbook is looked up before anything is written, because the text body writer and
        // colorHex both read it.
        this.workbook = SheetModel.lookup(paintable.parent.getSheet()).getBook();

        // Elements are written in the order anchor, sp (nvSpPr, spPr, txBody), then clientData,
        // which is the order the twoCellAnchor content takes.
        stream.write("<xdr:twoCellAnchor editAs=\"" + PictureWriter.editAs(paintable) + "\">");

        this.writeAnchor(paintable, stream, writer);
        // drawing shape = text box
        stream.write("<xdr:sp macro=\"\" textlink=\"\">");

        this.writeNvSpPr(stream, paintable, writer);

        this.writeSpPr(stream, paintable, writer);

        // write the text box body
        this.writeTextBoxBody(paintable.hyperlink.getTextBody(), stream);

        stream.write("</xdr:sp>");

        stream.write("<xdr:clientData />");
        stream.write("</xdr:twoCellAnchor>");

    }

    private void writeSpPr(StringWriter writer, Shape paintable, DrawingPartWriter partWriter) {

        writer.write("<xdr:spPr>");

        // The transform is written with fixed offset and extent values, whatever the shape's size.
        writer.write("<a:xfrm>");
        writer.write("<a:off x=\"0\" y=\"1\" />");
        writer.write("<a:ext cx=\"2076450\" cy=\"1557338\" />");
        writer.write("</a:xfrm>");

        // Always a rectangle preset with an empty adjust-value list.
        writer.write("<a:prstGeom prst=\"rect\">");
        writer.write("<a:avLst />");
        writer.write("</a:prstGeom>");

        // the fill and outline the shape's properties keep (colors as 0x00BBGGRR, as the painter
        // and the reader take them), as an auto shape's
        AutoShapeWriter.writeFillAndLine(writer, paintable, true);

        writer.write("</xdr:spPr>");
    }

    /** Writes the non-visual shape properties of a text box */
    private void writeNvSpPr(StringWriter writer, Shape paintable, DrawingPartWriter partWriter) {
        writer.write("<xdr:nvSpPr>");
        this.writeNonVisualProps(writer, paintable, partWriter);
        // txBox="1" is what marks this sp as a text box rather than an ordinary shape.
        writer.write("<xdr:cNvSpPr txBox=\"1\" />");
        writer.write("</xdr:nvSpPr>");
    }

    /** Write a fill depending on the kind of fill it is. */
    private void writeFill(FillInfo fill, StringWriter writer) {
        // writes a solid, pattern or no fill
        if (!fill.isEmpty()) {
            if (fill.getFillType().isSolid()) {
                this.writeSolidFill(fill.getForeground(), writer);
            } else if (fill.getFillType().isPattern()) {
                // pattern fill has two colors
                this.writePatternFill(fill, writer);
            } else if (fill.getFillType().isNone()) {
                this.writeNoFill(writer);
            }
        }
    }

    private void writeLine(LineProperties line, StringWriter writer) {
        writer.write("<a:ln ");
        if (line.getWeight() != 0) {
            writer
                    .write("w=\"" + line.getWidth() + "\"");
        }
        writer.write(">");
        // A line marked none gets a:noFill and no dash; otherwise it gets a solid fill from the
        // color's table index followed by prstDash.
        if (line.isNone()) {
            this.writeNoFill(writer);
        } else {
            // fill with a line color from a solid fill
            ColorRecord color = line.getColor();
            this.writeSolidFill(color.getIndex(), writer);

            // dash type
            short patternVal = (short) line.getDashStyle();
            writer.write("<a:prstDash val=\"" + dashName(patternVal) + "\"></a:prstDash>");
        }
        writer.write("</a:ln>");
    }

    private void writeNoFill(StringWriter writer) {
        writer.write("<a:noFill>");
        writer.write("</a:noFill>");
    }

    /** Write a solid fill with the color of the given table index */
    protected void writeSolidFill(int index, StringWriter writer) {
        writer.write("<a:solidFill>");
        // The index is looked up in the workbook color table, so writeShape must have set workbook
        // first.
        writer.write("<a:srgbClr val=\"" + colorHex(index) + "\"></a:srgbClr>");
        writer.write("</a:solidFill>");
    }

    /** Write a fill color for a text box */
    protected void writeColor(ColorRecord color, XmlWriter writer) {
        // TextBodyWriter.writeFill calls this for run and default-run colors of bodies written
        // through writeTextBoxBody.
        writer.startElement("a:solidFill");
        writer.startElement("a:srgbClr");
        // Indexed colors pass their table index, which colorHex looks up in the workbook table;
        // others write their color value directly.
        if (color.isIndexed())
            writer.attribute("val", colorHex(color.getIndex()));
        else
            writer.attribute("val", rgbHex(color.getColorValue()));
        writer.endElement();
        writer.endElement();
    }

    /** Write the hex (always six digits) color for the given table index in tag with the given name. This writes for both
        fill and line colors. */
    private void writeSrgbElement(String name, int table, StringWriter writer) {
        // name is written as given, so it must be a qualified element name such as a:fgClr.
        writer.write("<" + name + ">");
        writer.write("<a:srgbClr val=\"" + colorHex(table) + "\"></a:srgbClr>");
        writer.write("</" + name + ">");
    }

    private String rgbHex(int colorVal) {
        // set the HEX color
        ArrayFormula hex = new ArrayFormula();
        // Only the low 24 bits are kept: 0x1FF0000 is masked to 0xFF0000 before formatting.
        hex.appendHex((colorVal & 0xFFFFFF), 6);
        return hex.toString();
    }

    private String colorHex(int table) {
        // Maps a table index to its RGB value through the workbook table, then formats that value
        // as hex.
        return rgbHex(this.workbook.getTable().getRgb(table));
    }

    /** Writes a pattern fill with its foreground and background colors. */
    private void writePatternFill(FillInfo fill, StringWriter writer) {
        writer.write("<a:pattFill prst=");
        // getFillIndex gives -1 for a fill type that is neither an IndexedColorSource nor a
        // PatternFillSource; -1 has no case in patternName, which then returns null.
        int fillPattern = this.getFillIndex(fill.getFillType());
        writer.write(patternName(fillPattern) + ">");

        // a:fgClr
        this.writeSrgbElement("a:fgClr", fill.getForeground(), writer);
        // a:bgClr
        this.writeSrgbElement("a:bgClr", fill.getBackground(), writer);

        writer.write("</a:pattFill>");
    }

    private int getFillIndex(FillSource fillRecord) {
        if (fillRecord instanceof IndexedColorSource)
            return ((IndexedColorSource) fillRecord).getPattern();
        else if (fillRecord instanceof PatternFillSource)
            return ((PatternFillSource) fillRecord).getPattern();
        return -1;
    }

    private String patternName(int patternFill) {
        // Codes outside the listed cases give null.
        switch (patternFill) {
            case 1:
                return "pct50";

            case 25:
                return "pct75";

            case 24:
                return "pct25";

            case 47:
                return "solidDmnd";

            case 8:
                return "pct10";

            case 16:
                return "pct20";

            case 32:
                return "pct30";

            case 40:
                return "pct40";

            case 0:
                return "pct5";

            case 9:
                return "pct60";

            case 17:
                return "pct70";

            case 33:
                return "pct80";

            case 41:
                return "pct90";

            case 18:
                return "dkDnDiag";

            case 43:
                return "dkHorz";

            case 26:
                return "dkUpDiag";

            case 35:
                return "dkVert";

            case 22:
                return "dotDmnd";

            case 14:
                return "dotGrid";

            case 11:
                return "horz";

            case 29:
                return "horzBrick";

            case 27:
                return "narHorz";

            case 19:
                return "narVert";

            case 3:
                return "vert";

            case 34:
                return "wdDnDiag";

            case 42:
                return "wdUpDiag";

            case 6:
                return "divot";

            case 4:
                return "dashDnDiag";

            case 20:
                return "dashHorz";

            case 12:
                return "dashUpDiag";

            case 28:
                return "dashVert";

            case 21:
                return "diagBrick";

            case 31:
                return "lgCheck";

            case 44:
                return "lgConfetti";

            case 15:
                return "lgGrid";

            case 2:
                return "ltDnDiag";

            case 10:
                return "ltUpDiag";

            case 39:
                return "openDmnd";

            case 45:
                return "plaid";

            case 30:
                return "shingle";

            case 23:
                return "smCheck";

            case 36:
                return "smConfetti";

            case 7:
                return "smGrid";

            case 46:
                return "sphere";

            case 38:
                return "trellis";

            case 13:
                return "wave";

            case 37:
                return "weave";

            case 5:
                return "zigZag";
        }
        return null;
    }

    /** Line dash style codes. */
    static int LNE_DASH_SOLID = 0x0001;

    static int LNE_DASH_ROUND_DOT = 0x0002;

    static int LNE_DASH_DASH_SYS = 0x0003;

    static int LNE_DASH = 0x0004;

    static int LNE_DASH_DOT = 0x0005;

    static int LNE_DASH_LONG = 0x0006;

    static int LNE_DASH_LONG_DASH_DOT = 0x0007;

    static int LNE_DASH_LONG_DASH_DOT_DASH = 0x0008;

    static int LNE_DASH_DASH_SYS_DASH_DOT_DOT = 0x0009;

    /**
     * Compares against the LNE_DASH constants 1 to 9; any other code gives null.
     */
    private String dashName(int patternVal) {
        if (patternVal == LNE_DASH_SOLID)
            return "solid";
        if (patternVal == LNE_DASH_ROUND_DOT)
            return "dot";
        if (patternVal == LNE_DASH_DASH_SYS)
            return "sysDash";
        if (patternVal == LNE_DASH)
            return "dash";
        if (patternVal == LNE_DASH_DOT)
            return "dashDot";
        if (patternVal == LNE_DASH_LONG)
            return "lgDash";
        if (patternVal == LNE_DASH_LONG_DASH_DOT)
            return "lgDashDot";
        if (patternVal == LNE_DASH_LONG_DASH_DOT_DASH)
            return "lgDashDotDot";
        if (patternVal == LNE_DASH_DASH_SYS_DASH_DOT_DOT)
            return "sysDashDotDot";

        return null;
    }

    /** Write the text box body, including rotation and font styles. */
    private void writeTextBoxBody(TextBody body, StringWriter stream) {
        // Passing this object as the style writer makes TextBodyWriter send text fills to
        // writeColor, and the workbook set by writeShape is passed along to it.
        TextBodyWriter bodyWriter = new TextBodyWriter(this.workbook, this);
        bodyWriter.writeTextBody(body, stream);

    }

}
