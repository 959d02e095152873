/*
 * Serializes a GradientFill as DrawingML XML. An a:gradFill element holds an a:gsLst with one a:gs
 * per stop in list order, followed by either an a:lin element carrying the angle or an a:path
 * element with an optional a:fillToRect. Each startTag is matched by an endTag in the same method,
 * so the nesting follows call order.
 */
package com.selnotia.enums;

import com.selnotia.draw.DirtyRect;
import com.selnotia.util.TextBuffer;
import com.selnotia.core.XmlWriter;

public class GradientFillWriter {
    public void writeGradientFill(XmlWriter xmlWriter, GradientFill gradientFill) {
        xmlWriter.startTag("a:gradFill");
        writeGradientStops(xmlWriter, gradientFill);
        xmlWriter.endTag();
    }

    private void writeGradientStops(XmlWriter xmlWriter, GradientFill gradientFill) {
        xmlWriter.startTag("a:gsLst");
        int stops = gradientFill.stops.size();
        for (int i = 0; i < stops; i++)
            writeGradientStop(xmlWriter, gradientFill.stops.get(i));
        xmlWriter.endTag();
        // Any path type other than Liniar takes the a:path branch, whose value is the lower-cased
        // enum name, so Rect becomes rect. A null path type or a null fill-to rectangle throws
        // NullPointerException there.
        if (gradientFill.getPathType() == GradientPathType.Liniar) {
            xmlWriter.startTag("a:lin");
            xmlWriter.attribute("ang", gradientFill.getAngle());
            xmlWriter.attribute("scaled", "1");
            xmlWriter.endTag();
        } else {
            String pathType = gradientFill.getPathType().toString();
            xmlWriter.startTag("a:path");
            xmlWriter.attribute("path", pathType.toLowerCase());
            DirtyRect fillToRect = gradientFill.getFillToRect();
            // The whole a:fillToRect element is left out when all four edges are zero; once it is
            // written, l and t appear only when non-zero, while r and b are always written.
            if (fillToRect.left != 0 || fillToRect.top != 0 || fillToRect.right != 0 || fillToRect.bottom != 0) {
                xmlWriter.startTag("a:fillToRect");
                int left = fillToRect.left;
                if (left != 0)
                    xmlWriter.attribute("l", left);
                int top = fillToRect.top;
                if (top != 0)
                    xmlWriter.attribute("t", top);
                xmlWriter.attribute("r", fillToRect.right);
                xmlWriter.attribute("b", fillToRect.bottom);
                xmlWriter.endTag();
            }
            xmlWriter.endTag();
        }
    }

    private void writeGradientStop(XmlWriter xmlWriter, GradientStop gradientStop) {
        xmlWriter.startTag("a:gs");
        xmlWriter.attribute("pos", gradientStop.getPosition());
        xmlWriter.startTag("a:srgbClr");
        // getRGB includes the alpha channel in its top byte, and toHexColor asks TextBuffer for
        // six hex digits.
        xmlWriter.attribute("val", toHexColor(gradientStop.getColor().getRGB()));
        xmlWriter.endTag();
        xmlWriter.endTag();
    }

    private String toHexColor(int color) {
        TextBuffer textBuffer = new TextBuffer();
        textBuffer.appendHex(color, 6);
        return textBuffer.toString();
    }
}
