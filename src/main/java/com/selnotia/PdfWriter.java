package com.selnotia;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;

import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.OutputStream;
import java.util.Map;

/**
 * A printer job that writes the printed pages as a PDF document to a stream. Each page gets the
 * size of its PageFormat; the drawing is turned into PDF by OpenPDF. The stream is not closed.
 */
public class PdfWriter extends CustomPrinterJob {
    private final OutputStream out;
    private final PdfFontMap fontMap;

    /**
     * @param out the stream the document is written to
     * @param fontMap the map from AWT fonts to PDF fonts
     * @param fontEncodeMap font names to PDF encodings, or null to keep the defaults
     */
    public PdfWriter(OutputStream out, PdfFontMap fontMap, Map fontEncodeMap) {
        this.out = out;
        this.fontMap = fontMap;
        if (fontEncodeMap != null)
            fontMap.setEncodings(fontEncodeMap);
    }

    public void print() throws PrinterException {
        Pageable pages = getPageable();
        int count = pages.getNumberOfPages();
        Document doc = null;
        com.lowagie.text.pdf.PdfWriter pdf = null;
        try {
            for (int i = 0; count == Pageable.UNKNOWN_NUMBER_OF_PAGES || i < count; i++) {
                if (isCancelled())
                    break;
                PageFormat format = pages.getPageFormat(i);
                float width = (float) format.getWidth(), height = (float) format.getHeight();
                Rectangle size = new Rectangle(width, height);
                if (doc == null) {
                    doc = new Document(size, 0, 0, 0, 0);
                    pdf = com.lowagie.text.pdf.PdfWriter.getInstance(doc, out);
                    pdf.setCloseStream(false);
                    doc.open();
                } else {
                    doc.setPageSize(size);
                    doc.newPage();
                }
                PdfContentByte cb = pdf.getDirectContent();
                Graphics2D g = cb.createPrinterGraphics(width, height, fontMap, this);
                int result;
                try {
                    result = pages.getPrintable(i).print(g, format, i);
                } finally {
                    g.dispose();
                }
                if (result == Printable.NO_SUCH_PAGE) {
                    if (i > 0)
                        cb.reset();
                    break;
                }
            }
            if (doc == null)
                throw new PrinterException("no pages to print");
        } catch (DocumentException e) {
            throw new PrinterException(e.getMessage());
        } finally {
            if (doc != null)
                doc.close();
        }
    }
}
