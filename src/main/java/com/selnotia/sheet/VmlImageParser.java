/*
 * Reads a VML image shape and adds it to a sheet as a picture. It takes the shape id, and from the
 * v:imagedata child the relationship id and an optional title. It then resolves the relationship
 * to a part path, reads that part's bytes from the package and adds them through the sheet's chart
 * builder, storing the title as a property. parsePictureRef remembers the sheet and records the
 * shape's id in the writer context.
 */
package com.selnotia.sheet;

import com.selnotia.opc.Relationship;
import com.selnotia.xml.DomUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import org.w3c.dom.Element;

/**
 * Parser for VML image shapes
 * @exclude
 */
public class VmlImageParser {
    public VmlImageParser() {
    }

    public boolean parseImage(com.selnotia.pkg.ZipPackage pack,
                              Element eleShape, SheetModel model,
                              Hashtable relations) {
        String shapeId = null;
        // A missing id, relid or title attribute leaves its variable null.
        if (DomUtil.hasAttribute(eleShape, "id"))
            shapeId = DomUtil.getAttribute(eleShape, "id");

        Element eleImageData = DomUtil.getChild(eleShape, "v:imagedata");

        String relId = null;
        if (DomUtil.hasAttribute(eleImageData, "o:relid"))
            relId = DomUtil.getAttribute(eleImageData, "o:relid");

        // image alternate text
        String imageAltText = null;
        if (DomUtil.hasAttribute(eleImageData, "o:title"))
            imageAltText = DomUtil.getAttribute(eleImageData, "o:title");

        // The relationship id is the key into the relations table, and the relationship's target
        // is turned into a path inside the package.
        Relationship imageRel = (Relationship) relations.get(relId);
        String imageLocation = imageRel.getTarget();
        String filePath = XmlReaderBase.toPartPath(imageLocation);

        byte[] binary = null;
        InputStream stream = null;
        try {
            stream = pack.openStream(filePath);
            binary = new byte[stream.available()];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            byte[] buffer = new byte[2048];

            int len = 0;

            // Reads in 2048-byte chunks until end of stream, so the stored bytes come from the
            // full read and not from available(). A read failure is printed, not thrown, and the
            // picture is still added.
            while ((len = stream.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }

            binary = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Metafiles are detected by extension, ignoring case.
        String lowerPath = filePath.toLowerCase(java.util.Locale.ROOT);
        // For example, xl/media/Image1.EMF counts as a metafile.
        boolean isMetafile = lowerPath.endsWith(".emf") || lowerPath.endsWith(".wmf");
        com.selnotia.picture.PictureObj image = ((SheetImpl) model).getChartBuilder().addPicture(shapeId, binary, -1, isMetafile);
        if (imageAltText != null)
            image.setProperty((short) 0x0105, imageAltText);
        return true;
    }

    public com.selnotia.shape.Shape parsePictureRef(Element ele, SheetModel model, DrawingPartWriter context) {
        this.sheet = model;
        String shapeId = DomUtil.getAttribute(ele, "id");
        // Records the shape id in the context's shapeTypes map and returns null in every case.
        context.shapeTypes.put(shapeId, "75");

        return null;
    }

    protected SheetModel sheet;
}
