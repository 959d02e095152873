/*
 * Writes a checkbox shape as VML markup into a StringWriter, mirroring what CheckboxImporter
 * reads. writeShape emits a v:shape that refers to the shape type written by writeShapeType, with
 * a style taken from the hyperlink body's text flow. Inside it go a textbox with the label text
 * and an x:ClientData block, which carries the anchor, alignment, checked state, linked cell and
 * 3D flag from the combo editor's model and geometry. Some elements are left out when they hold a
 * default: alignments of 1, false move and size flags, and a true 3D flag.
 */
package com.selnotia.sheet;

import com.selnotia.format.BodyProperties;
import com.selnotia.format.FontProperties;
import com.selnotia.shape.Shape;

import java.io.StringWriter;

/**
 * Checkbox version of ShapeVmlWriter
 */
public class CheckboxVmlWriter extends XmlWriterBase {
    protected CheckboxVmlWriter() {
    }

    /*build text rotation style*/
    private String buildDirectionStyle(Shape shp) {
        // The base style always holds the auto direction, and each text flow case appends to it.
        // Example: flow 2 gives
        // mso-direction-alt:auto;layout-flow:vertical;mso-layout-flow-alt:bottom-to-top. Other
        // values, or a shape without a hyperlink target, keep only the base style.
        String style = "mso-direction-alt:auto";

        EditTarget target = shp.hyperlink;
        if (target != null) {
            int textFlow = target.getBody().getTextFlow();
            switch (textFlow) {
                case 1:
                    style += ";layout-flow:vertical";
                    style = style + ";mso-layout-flow-alt:top-to-bottom";
                    break;
                case 2:
                    style += ";layout-flow:vertical";
                    style = style + ";mso-layout-flow-alt:bottom-to-top";
                    break;
                case 3:
                    style += ";layout-flow:vertical";
                    break;
            }

        }

        return style;
    }

    /**
     * Generates VmlShape Element for the shape using template
     */
    @Override
    public void writeShape(StringWriter buffer, Shape shp, DrawingPartWriter dpw) {

        int shapeid = shp.getId();
        String style;
        style = buildDirectionStyle(shp);
        // The id is the shape id after a fixed prefix, and the type reference must match the id
        // that writeShapeType writes; fill and stroke are turned off.
        buffer.write("<v:shape id=\"_x0000_s" + shapeid + "\" type=\"#_x0000_t201\" style=\"" + style + "\" filled=\"f\" stroked=\"f\" o:insetmode=\"auto\">");

        writeTextbox(buffer, shp);
        writeClientData(buffer, shp);

        buffer.write("</v:shape>");
    }

    private void writeTextbox(StringWriter buffer, Shape shp) {
        buffer.write("<v:textbox style=\"mso-direction-alt:auto\">");
        buffer.write("<div style=\"text-align:left\">");

        EditTarget target = shp.hyperlink;
        String text = target.getText();
        // Null or empty text still writes the empty textbox and div; the font name and size come
        // from the body's first font properties.
        if (text != null && text.length() > 0) {
            FontProperties fp = target.getBody().getFontProperties(0);
            buffer.write("<font face=\"" + fp.name + "\" size=\"" + fp.size + "\" color=\"auto\">" + com.selnotia.util.XmlEscaper.escape(text) + "</font>");
        }

        buffer.write("</div>");
        buffer.write("</v:textbox>");
    }

    private void writeClientData(StringWriter buffer, Shape shp) {
        ComboEditor comboBox = (ComboEditor) shp;
        CellModelBase model = (CellModelBase) comboBox.getModel();
        ChartAnchor geom = (ChartAnchor) comboBox.getGeometry();

        boolean threeD = model.isThreeD();
        byte checked = model.getChecked();

        EditTarget target = shp.hyperlink;

        buffer.write("<x:ClientData ObjectType=\"Checkbox\">");


        // Each flag element is written only when true; a false flag produces no element at all.
        buffer.write(geom.moveWithCells ? "<x:MoveWithCells>true</x:MoveWithCells>" : "");
        buffer.write(geom.sizeWithCells ? "<x:SizeWithCells>true</x:SizeWithCells>" : "");

        String anchor = buildAnchor(shp);
        buffer.write("<x:Anchor>" + anchor + "</x:Anchor>");

        // An alignment of 1 is skipped, so each alignment element appears only when the converted
        // value differs from 1.
        int align = BodyProperties.toHorizontalAlignment(target.getBody().getHorizontalAlign());
        if (align != 1) {
            String alignName = horizontalAlignName(align);
            buffer.write("<x:TextHAlign>" + alignName + "</x:TextHAlign>");
        }

        align = BodyProperties.toVerticalAlignment(target.getBody().getVerticalAlign());
        if (align != 1) {
            String alignName = verticalAlignName(align);
            buffer.write("<x:TextVAlign>" + alignName + "</x:TextVAlign>");
        }

        // AutoFill and AutoLine are always written as False, and Checked is written as the model's
        // byte value in decimal.
        buffer.write("<x:AutoFill>False</x:AutoFill>");
        buffer.write("<x:AutoLine>False</x:AutoLine>");
        buffer.write("<x:Checked>" + checked + "</x:Checked>");

        String fmlaLink = comboBox.getFormula();
        if (fmlaLink != null) {
            buffer.write("<x:FmlaLink>" + fmlaLink + "</x:FmlaLink>");
        }

        // Only a false 3D flag is written, as an empty NoThreeD element, which CheckboxImporter
        // reads back as threeD false.
        if (!threeD) {
            buffer.write("<x:NoThreeD />");
        }
        buffer.write("</x:ClientData>");
    }

    /*convert horizontal alignment to name for VML only*/
    String horizontalAlignName(int align) {
        // Values outside the listed cases, such as 5 or 6, fall back to Center.
        String alignName = "Center";
        switch (align) {
            case 1: {
                alignName = "left";
                break;
            }
            case 2: {
                alignName = "Center";
                break;
            }
            case 3: {
                alignName = "Right";
                break;
            }
            case 4: {
                alignName = "Justify";
                break;
            }
            case 7: {
                alignName = "Distributed";
                break;
            }

        }

        return alignName;
    }

    /*convert vertical alignment to name for VML only*/
    private String verticalAlignName(int align) {
        // As with the horizontal names, unlisted values such as 5 or 6 fall back to Center.
        String alignName = "Center";
        switch (align) {
            case 1: {
                alignName = "Top";
                break;
            }
            case 2: {
                alignName = "Center";
                break;
            }
            case 3: {
                alignName = "Bottom";
                break;
            }
            case 4: {
                alignName = "Justify";
                break;
            }
            case 7: {
                alignName = "Distributed";
                break;
            }

        }

        return alignName;
    }

    @Override
    public void writeShapeType(StringWriter buffer) {
        // The id and o:spt must stay equal to the type reference used in writeShape; the path
        // draws a rectangle over the 21600 by 21600 coordinate space.
        buffer.write("<v:shapetype id=\"_x0000_t201\" coordsize=\"21600,21600\" o:spt=\"201\"");
        buffer.write(" path=\"m,l,21600r21600,l21600,xe\">");
        buffer.write(" <v:stroke joinstyle=\"miter\"/>");
        buffer.write(" <v:path shadowok=\"f\" o:extrusionok=\"f\" strokeok=\"f\" fillok=\"f\" o:connecttype=\"rect\"/>");
        buffer.write(" <o:lock v:ext=\"edit\" shapetype=\"t\"/>");
        buffer.write(" </v:shapetype>");
    }

}
