/*
 * Builds a checkbox control from a VML shape element. setContext must be called first, since it
 * stores the sheet that importControl reads. importControl creates a combo editor, gives it the
 * checkbox control type, adds it to the book, keeps the element's serialized markup as its value,
 * and then reads style, fill, textbox layout and client data through the base class. The two
 * overrides replace base-class hooks: one maps FmlaLink, Checked and NoThreeD onto the model, and
 * the other stores caption text in the shape's hyperlink target with a text flow of 1.
 */
package com.selnotia.sheet;

import com.selnotia.shape.Shape;
import com.selnotia.xml.XmlException;
import com.selnotia.xml.DomUtil;
import com.selnotia.xml.ReadContext;

import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Reads checkbox controls from VML
 */
public class CheckboxImporter extends ImporterBase {

    /**
     * Only records the sheet and returns no shape; importControl builds the shape itself.
     */
    public Shape setContext(Element elem, SheetModel sheetModel) {
        sheet = sheetModel;
        return null;
    }


    public boolean importControl(Element elem, Shape shape, ReadContext context, String rid) throws XmlException {

        int controlIndex = parseControlIndex(elem);
        BookEditor book = sheet.getBook();

        ChartAnchor geom = new ChartAnchor();
        // A history action is begun before the control is created and added to the book.
        book.getHistory().beginAction();
        ComboEditor comboBox = null;
        try {
            // A result of -1 from parseControlIndex selects the constructor that takes the fresh
            // anchor instead of an index.
            if (controlIndex != -1) {
                comboBox = new ComboEditor(sheet, controlIndex);
            } else {
                comboBox = new ComboEditor(sheet, geom);
            }
        } catch (Exception e) {
            // Construction failure is printed and returns false before anything has been added to
            // the book.
            e.printStackTrace();
            return false;
        }
        // The same anchor object is attached in both cases, so later geometry reads land in geom.
        comboBox.setAnchor(geom);
        comboBox.controlType = 11;
        comboBox.initialize();
        comboBox.initFormat();

        book.addObject(comboBox);
        book.refresh();

        StringWriter tw = new StringWriter();
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource source = new DOMSource(elem);

            StreamResult result = new StreamResult(tw);
            transformer.transform(source, result);
            String xml = tw.toString();

            // The serializer output starts with an XML declaration, and cutting after the first
            // "?>" keeps only the element markup; serialization errors are only printed and the
            // import continues.
            comboBox.setValue(xml.substring(xml.indexOf("?>") + 2));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (elem.hasAttribute("style"))
            readStyle(elem, comboBox);

        if (DomUtil.hasChild(elem, "fillColor"))
            readFill(elem, comboBox);

        Element textboxElem = DomUtil.findChild(elem, "v:textbox");
        if (textboxElem != null) {
            readShapeLayout(textboxElem, comboBox);
        }

        /*read client data element */
        Element clientDataElem = DomUtil.findChild(elem, "x:ClientData");
        if (clientDataElem != null) {
            readClientData(clientDataElem, comboBox);
        }
        return true;
    }


    @Override
    protected void readControlAttributes(Element elem, Shape shape) {
        ComboEditor comboBox = (ComboEditor) shape;
        CellModelBase model = (CellModelBase) comboBox.getModel();

        // 3D look unless NoThreeD is present
        model.setThreeD(true);

        /* read FmlaLink and set to linkedCell*/
        Element linkCellElem = DomUtil.findChild(elem, "x:FmlaLink");
        if (linkCellElem != null) {
            comboBox.setFormula(DomUtil.getTextContent(linkCellElem));
        }

        /*read checked state */
        Element checkedElem = DomUtil.findChild(elem, "x:Checked");
        if (checkedElem != null) {
            // The Checked number is narrowed through int to byte, so a fractional value is
            // truncated.
            model.setChecked((byte) (int) DomUtil.getNumber(checkedElem));
        }


        Element no3DElem = DomUtil.findChild(elem, "x:NoThreeD");
        if (no3DElem != null) {
            model.setThreeD(false);
        }

    }

    @Override
    protected void readCaption(Element elem, Shape shape) {
        // Text flow 1 is the case CheckboxVmlWriter writes back as vertical top-to-bottom layout.
        shape.setHyperlink(DomUtil.getTextContent(elem));
        shape.hyperlink.getBody().setTextFlow(1);
    }

}
