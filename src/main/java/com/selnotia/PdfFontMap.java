package com.selnotia;

import com.lowagie.text.pdf.DefaultFontMapper;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

/**
 * Maps the AWT fonts that a sheet is painted with to PDF fonts. The fonts found in the usual
 * font folders of the system and of the Java runtime are known by name; any other font falls back
 * to the standard PDF fonts.
 */
public class PdfFontMap extends DefaultFontMapper {
    private static final String[] FONT_DIRS = {
        System.getProperty("java.home") + File.separator + "lib" + File.separator + "fonts",
        "/usr/share/fonts", "/usr/local/share/fonts", System.getProperty("user.home") + "/.fonts",
        "/Library/Fonts", "/System/Library/Fonts",
        System.getenv("WINDIR") == null ? null : System.getenv("WINDIR") + File.separator + "Fonts"
    };

    public PdfFontMap() {
        for (int i = 0; i < FONT_DIRS.length; i++) {
            if (FONT_DIRS[i] != null)
                insertTree(new File(FONT_DIRS[i]));
        }
    }

    /** The fonts of a folder and of the folders in it (the system's fonts lie a folder or two down). */
    private void insertTree(File dir) {
        if (!dir.isDirectory())
            return;
        insertDirectory(dir.getPath());
        File[] folders = dir.listFiles(File::isDirectory);
        for (int i = 0; folders != null && i < folders.length; i++)
            insertTree(folders[i]);
    }

    /**
     * Sets the PDF encoding of fonts by name, for example "SimSun" to "Identity-H"; a font given an
     * encoding is embedded. Names of fonts that are not known are left out.
     */
    public void setEncodings(Map fontEncodeMap) {
        for (Iterator it = fontEncodeMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            BaseFontParameters p = getBaseFontParameters(String.valueOf(e.getKey()));
            if (p != null && e.getValue() != null) {
                p.encoding = String.valueOf(e.getValue());
                p.embedded = true;
            }
        }
    }
}
