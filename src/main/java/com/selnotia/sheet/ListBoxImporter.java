/*
 * Builds a list or combo control from a VML element. setContext must be called before
 * importControl, since it supplies the sheet. importControl creates a combo editor with an initial
 * control type, adds it to the book, stores the element's markup as its value and passes the style
 * to applyStyle. It then hands the x:ClientData child to readClientData. readClientData maps
 * client data elements onto the editor, its format, anchor and model: linked cell, source range,
 * selected entry, drop lines, visibility and multi-selection. parseLength and toPixels turn
 * CSS-like lengths in the style into pixels.
 */
package com.selnotia.sheet;

import com.selnotia.shape.Shape;
import com.selnotia.xml.XmlException;
import com.selnotia.xml.DomUtil;
import com.selnotia.xml.ReadContext;

import java.io.StringWriter;
import java.util.HashMap;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

public class ListBoxImporter extends ImporterBase {

    public ListBoxImporter() {
    }

    @Override
    protected boolean readClientData(Element clientDataElem, Shape shape) {
        // A missing ClientData element fails the import, since importControl returns this result.
        if (clientDataElem == null)
            return false;

        ComboEditor comboBox = (ComboEditor) shape;
        ComboEditor.ComboModel model = (ComboEditor.ComboModel) comboBox.getModel();
        ShapeFormat format = comboBox.format;
        ChartAnchor geom = (ChartAnchor) comboBox.getGeometry();

        // ObjectType is matched case-insensitively; List sets both the control type and the format
        // type to 18 and reattaches the format, while other values keep the type set in
        // importControl.
        String objType = DomUtil.getAttribute(clientDataElem, "ObjectType");
        if (objType.equalsIgnoreCase("List")) {
            comboBox.controlType = 18;
            //reset format type for list box, and the type its OBJ record is written as
            format.type = 18;
            format.attachShape(comboBox);
        }
        // Both flags default to true and turn false only when the element has text other than
        // true; an empty element keeps true.
        geom.moveWithCells = true;
        geom.sizeWithCells = true;

        Element moveElem = DomUtil.findChild(clientDataElem, "x:MoveWithCells");
        if (moveElem != null) {
            String text = DomUtil.getTextContent(moveElem);
            geom.moveWithCells = ((text == null || text.length() == 0) || text.equalsIgnoreCase("true"));
        }
        Element sizeElem = DomUtil.findChild(clientDataElem, "x:SizeWithCells");
        if (sizeElem != null) {
            String text = DomUtil.getTextContent(sizeElem);
            geom.sizeWithCells = ((text == null || text.length() == 0) || text.equalsIgnoreCase("true"));
        }

        Element fmlaLinkElem = DomUtil.findChild(clientDataElem, "x:FmlaLink");
        if (fmlaLinkElem != null) {
            comboBox.setFormula(DomUtil.getTextContent(fmlaLinkElem));
        }

        Element fmlarangeElem = DomUtil.findChild(clientDataElem, "x:FmlaRange");
        if (fmlarangeElem != null) {
            comboBox.setDisplayFormula(DomUtil.getTextContent(fmlarangeElem));
        }

        Element anchorElem = DomUtil.findChild(clientDataElem, "x:Anchor");
        if (anchorElem != null) {
            readAnchor(comboBox, anchorElem);
        }

        Element autoLineElem = DomUtil.findChild(clientDataElem, "x:AutoLine");
        if (autoLineElem != null) {
            String text = DomUtil.getTextContent(autoLineElem);
            model.autoLine = ((text == null || text.length() == 0) || text.equalsIgnoreCase("true"));
        }

        int lastId = 0;
        Element selElem = DomUtil.findChild(clientDataElem, "x:Sel");
        if (selElem != null) {
            // Sel is read as a number and truncated to int before that entry is selected.
            int id = (int) DomUtil.getNumber(selElem);
            model.selectEntry(id, false);
            lastId = id;
        }
        Element dropLineElem = DomUtil.findChild(clientDataElem, "x:DropLines");
        if (dropLineElem != null) model.setDropLines((int) DomUtil.getNumber(dropLineElem));

        // Visibility defaults to true, and the presence of x:NoThreeD2 sets it false whatever its
        // content.
        model.setVisible(true);
        Element no3DElem = DomUtil.findChild(clientDataElem, "x:NoThreeD2");
        if (no3DElem != null) model.setVisible(false);


        // 0 single, 1 multi, 2 extend
        int mode = 0;
        Element selTypeElem = DomUtil.findChild(clientDataElem, "x:SelType");
        if (selTypeElem != null) {
            String text = DomUtil.getTextContent(selTypeElem);
            // SelType values other than Multi and Extend, compared case-insensitively, leave mode
            // 0.
            if (text.equalsIgnoreCase("Multi")) {
                mode = 1;
            } else if (text.equalsIgnoreCase("Extend"))
                mode = 2;
        }
        Element multiSelElem = DomUtil.findChild(clientDataElem, "x:MultiSel");
        if (multiSelElem != null) {
            // MultiSel is a comma list of 1-based entry numbers, marked at index number minus 1;
            // blank tokens and numbers below 1 are skipped. The array starts at the token count
            // and grows to the largest number. Example: "2, 5" starts at length 2, then grows to
            // 5, marking indexes 1 and 4.
            String[] array = DomUtil.getTextContent(multiSelElem).trim().split(",");
            boolean[] selected = new boolean[array.length];
            for (int i = 0; i < array.length; i++) {
                String token = array[i].trim();
                if (token.length() == 0) {
                    continue;
                }
                int id = Integer.parseInt(token);
                if (id < 1) {
                    continue;
                }
                if (id <= selected.length) {
                    selected[id - 1] = true;
                } else {
                    boolean[] dim = new boolean[id];
                    System.arraycopy(selected, 0, dim, 0, selected.length);
                    selected = dim;
                    selected[id - 1] = true;
                }
            }
            // The mode from SelType is applied only here, so SelType has effect only when MultiSel
            // exists.
            model.selectMulti(mode, selected);
        }

        return true;
    }

    /**
     * import VmlListBox element
     */
    public boolean importControl(Element elem, Shape shape, ReadContext context, String rid) throws XmlException {

        int controlIndex = parseControlIndex(elem);
        BookEditor book = sheet.getBook();

        ChartAnchor geom = new ChartAnchor();
        book.getHistory().beginAction();
        ComboEditor comboBox = null;
        try {
            if (controlIndex != -1) {
                comboBox = new ComboEditor(sheet, controlIndex);
            } else {
                comboBox = new ComboEditor(sheet, geom);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        comboBox.setAnchor(geom);
        // Starts as control type 20; readClientData changes it to 18 when ObjectType is List.
        comboBox.controlType = 20;
        comboBox.initialize();
        comboBox.initFormat();

        book.addObject(comboBox);
        book.refresh();

        StringWriter xml = new StringWriter();
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource source = new DOMSource(elem);

            StreamResult result = new StreamResult(xml);
            transformer.transform(source, result);
            String xmlString = xml.toString();
            // Cutting after the XML declaration keeps only the element markup; serialization
            // errors are printed and the import continues.
            comboBox.setValue(xmlString.substring(xmlString.indexOf("?>") + 2));

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (elem.hasAttribute("style"))
            applyStyle(DomUtil.getAttribute(elem, "style"), comboBox);

        /*read client data element */
        Element clientDataElem = DomUtil.findChild(elem, "x:ClientData");
        // Returns false when there is no x:ClientData child, even though the control is already in
        // the book.
        return readClientData(clientDataElem, comboBox);
    }

    /*read position and size from a VML style*/
    private void applyStyle(String style, Shape shape) {
        ChartAnchor geom = (ChartAnchor) shape.getGeometry();

        //read width, height, left and top from style
        HashMap params = parseStyle(style);

        // Properties missing from the style give 0 through parseLength.
        int left = (int) parseLength(params, "margin-left");
        int top = (int) parseLength(params, "margin-top");
        int width = (int) parseLength(params, "width");
        int height = (int) parseLength(params, "height");
    }

    //in px
    private double parseLength(HashMap params, String property) {
        // The last two characters decide the unit: mm means Millimeter, pt means Point, anything
        // else Pixel. If the first of them parses as a number, the text has no suffix and stays
        // whole; otherwise both are removed. Examples: "12pt" gives 16 pixels, "96px" gives 96,
        // "150" gives 150.
        double value = 0;
        Object obj = params.get(property);
        if (obj == null) return value;

        String text = (String) obj;
        String unitName = "Pixel";
        boolean isValue = false;
        if (text.length() >= 2) {
            String unit = text.substring(text.length() - 2);
            //a digit there means the value has no unit suffix
            try {
                Double.parseDouble(unit.substring(0, 1));
                isValue = true;
            } catch (Exception e) {
            }
            if (!isValue)
                text = text.substring(0, text.length() - 2);

            if (unit != null) {
                if (unit.equals("mm"))
                    unitName = "Millimeter";
                else if (unit.equals("pt"))
                    unitName = "Point";
            }

        }

        value = toPixels(Double.parseDouble(text), unitName);

        return value;
    }

    /**
     * Names are compared ignoring case, and unknown names fall back to index 0, the same as
     * Display.
     */
    static int unitIndex(String type) {
        int index = 0;
        if (type.equalsIgnoreCase("Display")) index = 0;
        else if (type.equalsIgnoreCase("Document")) index = 1;
        else if (type.equalsIgnoreCase("Inch")) index = 2;
        else if (type.equalsIgnoreCase("Millimeter")) index = 3;
        else if (type.equalsIgnoreCase("Centimeter")) index = 4;
        else if (type.equalsIgnoreCase("Pixel")) index = 5;
        else if (type.equalsIgnoreCase("Point")) index = 6;
        else if (type.equalsIgnoreCase("EMU")) index = 7;

        return index;
    }

    static double toPixels(double value, String unit) {
        double dpi = 96.0;

        // The scales are ordered to match unitIndex and assume 96 pixels per inch. Example: 10 mm
        // gives 10 * 96 / 25.4, about 37.8 pixels.
        double[] scales = new double[]{dpi / 75.0, //Display
                dpi / 300.0, //Document
                dpi, //Inch
                dpi / 25.4, //Millimeter
                dpi / 2.54, //Centimeter
                1.0, //Pixel
                dpi / 72.0, //Point
                dpi / 72.0 / 12700.0}; //EMU

        return value * scales[unitIndex(unit)];
    }

    /**
     * Only records the sheet and returns no shape; importControl builds the shape itself.
     */
    public Shape setContext(Element elem, SheetModel sheetModel) {
        sheet = sheetModel;
        return null;
    }


}
