/*
 * Reads a drawing shape element into a Shape. parse first sets the sheet and book from the shape's
 * parent, then applies the non-visual name, the shape properties and the text body, each only when
 * its child element is present. Shape properties run gradient fill, line, pattern fill and solid
 * fill in that order. The book field is read by parseTextBody, so a parse call must set it first.
 */
package com.selnotia.sheet;

import com.selnotia.format.TextBody;
import com.selnotia.layout.color.ColorParser;
import com.selnotia.picture.DrawObject;
import com.selnotia.util.XlsException;
import com.selnotia.xml.DomUtil;

import org.w3c.dom.Element;

public class ShapeParser {
    DrawingPartWriter context;
    SheetModel sheet;
    Workbook book;

    public ShapeParser(DrawingPartWriter context) {
        this.context = context;
    }

    public void parse(com.selnotia.shape.Shape target, Element source) {
        // Both fields are reset on every call, so one parser can read shapes from different
        // sheets.
        sheet = SheetModel.forSheet(target.parent.getSheet());
        book = sheet.getBook();

        Element nonVisual = DomUtil.getChild(source, "xdr:nvSpPr");
        if (nonVisual != null) {
            applyShapeName(target, nonVisual);
        }

        Element shapeProperties = DomUtil.getChild(source, "xdr:spPr");
        if (shapeProperties != null) {
            applyShapeProperties(target, shapeProperties);
        }

        Element textBody = DomUtil.getChild(source, "xdr:txBody");
        if (textBody != null) {
            parseTextBody(target, textBody);
        }

        Element style = DomUtil.getChild(source, "xdr:style");
        if (style == null) {
            return;
        }
    }

    private void applyShapeProperties(com.selnotia.shape.Shape target, Element source) {
        Element gradientFill = DomUtil.getChild(source, "a:gradFill");
        if (gradientFill != null) {
            applyGradientFill(target, gradientFill);
        }

        Element lineProperties = DomUtil.getChild(source, "a:ln");
        if (lineProperties != null) {
            applyLineProperties(target, lineProperties);
        }

        Element noFill = DomUtil.getChild(source, "a:noFill");
        if (noFill != null) {
        }

        Element patternFill = DomUtil.getChild(source, "a:pattFill");
        if (patternFill != null) {
            applyPatternFill(target, patternFill);
        }

        Element solidFill = DomUtil.getChild(source, "a:solidFill");
        if (solidFill != null) {
            target.setFillColor(parseColor(solidFill));
        }
    }

    private static void applyShapeName(com.selnotia.shape.Shape target, Element source) {
        Element cNvPr = DomUtil.getChild(source, "xdr:cNvPr");
        if (cNvPr != null) {
            // Without a name attribute the shape keeps whatever name it already had.
            if (DomUtil.hasAttribute(cNvPr, "name"))
                target.setName(DomUtil.getAttribute(cNvPr, "name"));
        }
    }

    public int parseColor(Element parent) {
        // A new parser built from the default is used for each color element.
        return new ColorParser(
                ColorParser.getDefault()).parse(parent);
    }

    private void applyLineProperties(com.selnotia.shape.Shape target, Element source) {
        if (DomUtil.hasAttribute(source, "w")) {
            // DrawingML gives line width in EMU, 12700 to a point; for example w=19050 gives 1.5,
            // which Math.round makes 2.
            target.setLineWidth((int) Math.round(DomUtil.getNumber(source, "w") / 12700.0));
        }

        Element lineFill = DomUtil.getChild(source, "a:solidFill");
        if (lineFill != null) {
            target.setLineColor(parseColor(lineFill));
        }

        Element prstDash = DomUtil.getChild(source, "a:prstDash");
        if (prstDash != null) {
        }
    }

    private void applyPatternFill(com.selnotia.shape.Shape target, Element source) {
    }

    private void applyGradientFill(com.selnotia.shape.Shape target, Element gradientFill) {
    }

    private void parseTextBody(com.selnotia.shape.Shape target, Element source) {
        TextBody dest = target.text.getBody();
        // The reader gets the book and this parser, and fills the shape's existing text body in
        // place.
        TextBodyReader prop = new TextBodyReader(book, this);
        prop.read(dest, source);
        // A rectangle or an oval showing text gets its text box (the frame's body, LabelShape.attachText), which
        // the XLS writer writes for it.
        if (target instanceof DrawObject && ((DrawObject) target).isTextCapable() && dest.getText().length() > 0) {
            // getTextRecord is called only for its effect; an XlsException is printed, not
            // rethrown, so the shape keeps its parsed text.
            try {
                ((DrawObject) target).getTextRecord();
            } catch (XlsException e) {
                e.printStackTrace();
            }
        }
    }
}
