/*
 * Imports legacy VML shape elements into a sheet. parseVmlShape passes Checkbox, Drop and List
 * client types to control importers and returns. Every other shape becomes a ComboEditor added to
 * the sheet's object painter with object type 20, and its serialized XML is kept as its value.
 * Style, image data, client data (type and anchor) and the text box are then applied in turn.
 * computeSizes turns pixel offsets into anchor offsets scaled to 1024 across a column and 256 down
 * a row. Errors in the XML copy and anchor steps are printed and skipped, so the shape is still
 * added.
 */
package com.selnotia.sheet;

import com.selnotia.core.BookException;
import com.selnotia.layout.CellExtents;
import com.selnotia.graphics.Session;
import com.selnotia.xml.DomUtil;
import com.selnotia.opc.Relationship;

import java.io.StringWriter;
import java.util.Hashtable;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

public class VmlShapeParser {
    public void parseLegacyId(Element item, SheetModel sheet, DrawingPartWriter context) throws BookException {
        String drawingId = DomUtil.getAttribute(item, "id");
        sheet.getObjectPainter();
        // The element's id goes into the context's shape type table under a fixed type string.
        context.shapeTypes.put(drawingId, "201");
    }

    public void parseVmlShape(Element source, SheetModel sheet, Hashtable images) throws BookException {
        String objectType = getObjectType(source);
        if (objectType != null) {
            // Type names match without regard to case, so "checkbox" and "CHECKBOX" both go to the
            // importer.
            if (objectType.equalsIgnoreCase("Checkbox")) {
                // checkbox
                CheckboxImporter importer = new CheckboxImporter();
                importer.setContext(source, sheet);
                importer.importControl(source, null, null, null);
                return;
            } else if (objectType.equalsIgnoreCase("Drop") || objectType.equalsIgnoreCase("List")) {
                // listbox
                ListBoxImporter importer = new ListBoxImporter();
                importer.setContext(source, sheet);
                importer.importControl(source, null, null, null);
                return;
            }
        }

        ObjectPainter objectView = sheet.getObjectPainter();
        ChartAnchor chartAnchor = new ChartAnchor();
        // The drawing is prepared before the new object is built and added to it.
        objectView.getDrawing().prepare();

        ComboEditor newObj = new ComboEditor(sheet, chartAnchor);
        // initialize ShapeFormat
        newObj.initFormat();

        // add to model
        objectView.add(newObj);

        // update the id
        objectView.updateIds();

        // set object type
        newObj.objectType = 20;

        // save xml
        StringWriter output = new StringWriter();
        try {
            // With the transformer's default settings, the output starts with an XML declaration.
            TransformerFactory.newInstance().newTransformer()
                    .transform(new DOMSource(source), new StreamResult(output));
            String xml = output.toString();
            // Only the text after the first "?>" is kept, which drops that declaration.
            newObj.setValue(xml.substring(xml.indexOf("?>") + 2));
        } catch (Exception e) {
            // A failed serialization leaves the value unset, but the remaining steps still run.
            e.printStackTrace();
        }

        // The order matters for the anchor: applyClientData sets it after the object is already in
        // the painter, where measure can use it.
        applyStyle(newObj, source);

        applyMeta(newObj, source);

        applyImageData(newObj, source, images);

        applyClientData(newObj, source);

        applyTextBox(newObj, source);
    }

    // 添加图片记录
    private void applyImageData(ComboEditor newObj, Element source, Hashtable images) {
        Element imageData = DomUtil.getChild(source, "v:imagedata");
        if (imageData == null)
            return;

        // The relationship id picks the image out of the table the caller built, and the editor's
        // own map stores it under the same id.
        String imageId = DomUtil.getAttribute(imageData, "o:relid");
        if (imageId != null) {
            Relationship drawing = (Relationship) images.get(imageId);
            // 将填充图片放入ComboEditor的图片Map
            newObj.getImages().put(imageId, drawing);
        }
    }

    private String getObjectType(Element source) {
        Element clientData = DomUtil.getChild(source, "x:ClientData");
        if (clientData == null)
            return null;

        // Null when there is no x:ClientData child or it has no ObjectType attribute.
        return DomUtil.getAttribute(clientData, "ObjectType");
    }

    private void applyTextBox(ComboEditor newObj, Element source) {
        Element textBox = DomUtil.getChild(source, "v:textbox");
        if (textBox == null)
            return;

        // The text box style string is split into key and value pairs the same way as the shape's
        // own style.
        Hashtable style = parseStyle(DomUtil.getAttribute(textBox, "style"));
        applyLayoutFlow(newObj, style);

    }

    private void applyLayoutFlow(ComboEditor newObj, Hashtable style) {
        String layoutFlowAlt = (String) style.get("mso-layout-flow-alt");
        String layoutFlow = (String) style.get("layout-flow");
        if (layoutFlowAlt != null || layoutFlow == null) {
            return;
        }

        boolean vertical = layoutFlow.equalsIgnoreCase("vertical");
        if (vertical) {
            return;
        }

    }

    private void applyClientData(ComboEditor newObj, Element source) {
        Element clientData = DomUtil.getChild(source, "x:ClientData");
        if (clientData == null)
            return;

        String objectType = DomUtil.getAttribute(clientData, "ObjectType");
        if (objectType != null) {
            ShapeFormat format = newObj.format;
            if (objectType.equalsIgnoreCase("Button")) {
                // no equivalent

            } else if (objectType.equalsIgnoreCase("Checkbox")) {
                // A Checkbox client type sets both the object type and the format kind to 11; a
                // Button leaves them as they were.
                newObj.objectType = 11;
                format.kind = 11;
            }

        }

        // semantics
        DomUtil.getChild(clientData, "x:MoveWithCells");

        // semantics
        DomUtil.getChild(clientData, "x:SizeWithCells");

        // Any exception inside applyAnchor is caught and printed there, so a bad or missing anchor
        // does not stop the import.
        Element anchor = DomUtil.getChild(clientData, "x:Anchor");
        applyAnchor(newObj, anchor);

        Element textHAlign = DomUtil.getChild(clientData, "x:TextHAlign");
        if (textHAlign != null) {
            // no equivalent
        }

        Element textVAlign = DomUtil.getChild(clientData, "x:TextVAlign");
        if (textVAlign != null) {
            // no equivalent
        }

    }

    /**
     * Each cell size s becomes s / 1440 * 96 before dividing; for columns that result is truncated
     * to int, for rows it is not. For example, leftColumnWidth 1440 gives 96, and session.left 48
     * gives 48 * 1024 / 96 = 512. A zero size gives offset 0 instead of dividing.
     */
    public void computeSizes(ChartAnchor anchor, CellExtents metrics, Session session) {
        // scale
        if (metrics.leftColumnWidth == 0)
            anchor.col1Offset = 0;
        else
            anchor.col1Offset = (short) (int) (((session.left * 1024.) / (int) (metrics.leftColumnWidth / 1440. * 96.)));

        if (metrics.rightColumnWidth == 0)
            anchor.col2Offset = 0;
        else
            anchor.col2Offset = (short) (int) ((session.right * 1024.) / (int) (metrics.rightColumnWidth / 1440. * 96.));

        // Rows scale to 256: topRowHeight 300 gives 20, so session.top 10 becomes 10 * 256 / 20 =
        // 128.
        if (metrics.topRowHeight == 0)
            anchor.row1Offset = 0;
        else
            anchor.row1Offset = (short) (int) ((session.top * 256.) / (metrics.topRowHeight / 1440. * 96.));

        if (metrics.bottomRowHeight == 0)
            anchor.row2Offset = 0;
        else
            anchor.row2Offset = (short) (int) ((long) (session.bottom * 256.) / (metrics.bottomRowHeight / 1440. * 96.));
    }

    private void applyAnchor(ComboEditor newObj, Element source) {
        try {
            String value = DomUtil.getText(source);
            // The text holds eight comma-separated numbers: left column and offset, top row and
            // offset, right column and offset, then bottom row and offset. With fewer than eight,
            // an ArrayIndexOutOfBoundsException goes to the catch below.
            String[] data = value.trim().split(",");

            ChartAnchor anchor = (ChartAnchor) newObj.getAnchor();
            int rowTop = Integer.parseInt(data[2].trim());
            int colLeft = Integer.parseInt(data[0].trim());

            int rowBottom = Integer.parseInt(data[6].trim());
            int colRight = Integer.parseInt(data[4].trim());

            anchor.setTopRow(rowTop);
            anchor.setLeftColumn(colLeft);
            anchor.setBottomRow(rowBottom);
            anchor.setRightColumn(colRight);

            Session excelSize = new Session();
            short topOffset = (short) Integer.parseInt(data[3].trim());
            // Offsets are parsed as int and cast to short, so a value outside the short range
            // wraps.
            short leftOffset = (short) Integer.parseInt(data[1].trim());
            short bottomOffset = (short) Integer.parseInt(data[7].trim());
            excelSize.set(leftOffset, topOffset, (short) Integer.parseInt(data[5].trim()), bottomOffset);

            CellExtents rectangle = new CellExtents();
            ((ObjectPainter) newObj.painter).measure(anchor, rectangle);
            computeSizes(anchor, rectangle, excelSize);

            // The anchor is stored back only after its offsets are scaled.
            newObj.setAnchor(anchor);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void applyMeta(ComboEditor newObj, Element source) {
    }

    private void applyStyle(ComboEditor newObj, Element source) {
        Hashtable properties = parseStyle(DomUtil.getAttribute(source, "style"));
        applyVisibility(newObj, properties);
    }

    private void applyVisibility(ComboEditor newObj, Hashtable properties) {
        String visibility = (String) properties.get("visibility");
    }

    /**
     * Splits on ';' and, in each part, at the first ':' only, trimming the key and value. Parts
     * without ':' are skipped, a repeated key keeps its last value, and a null style gives an
     * empty table. For example, "position:absolute; visibility:hidden" gives position=absolute and
     * visibility=hidden.
     */
    private Hashtable parseStyle(String style) {
        Hashtable properties = new Hashtable();
        if (style != null) {
            String[] parts = style.split(";");
            for (int i = 0; i < parts.length; i++) {
                int pos = parts[i].indexOf(':');
                if (pos >= 0) {
                    // parse key:value pair
                    String key = parts[i].substring(0, pos).trim();
                    String value = parts[i].substring(pos + 1).trim();
                    properties.put(key, value);
                }
            }
        }

        return properties;
    }
}
