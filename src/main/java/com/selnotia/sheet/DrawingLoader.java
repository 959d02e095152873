package com.selnotia.sheet;

import com.selnotia.pkg.ZipPackage;

/**
 * Loads the drawing parts a worksheet refers to into the sheet, each through a DrawingPartWriter
 * of the sheet's book. Paths are relationship targets of the worksheet.
 */
final class DrawingLoader {

    private DrawingLoader() {
    }

    /**
     * A VML drawing: comment and control shapes, and their pictures when loadPictures is set.
     */
    static void load(ZipPackage pkg, SheetModel sheet, String path, boolean loadPictures) {
        new DrawingPartWriter(null, sheet.book).loadVmlShapes(pkg, sheet, path, loadPictures);
    }

    /**
     * A comments part, whose comments go to the cells they name.
     */
    static void load(ZipPackage pkg, SheetModel sheet, String path, XmlReaderBase reader) {
        new DrawingPartWriter(reader, sheet.book).loadComments(pkg, sheet, path, reader);
    }

    /**
     * A DrawingML drawing: the anchored pictures, shapes and charts.
     */
    static void load(ZipPackage pkg, SheetModel sheet, String path) {
        new DrawingPartWriter(null, sheet.book).loadDrawingAnchors(pkg, sheet, path);
    }
}
