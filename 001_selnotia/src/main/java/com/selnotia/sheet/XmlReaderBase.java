package com.selnotia.sheet;

import com.selnotia.core.CellNumberFormat;
import com.selnotia.opc.Relationship;
import com.selnotia.pkg.ZipPackage;

import java.io.IOException;

/**
 * Base of the readers that load an XLSX package into the workbook of an engine: the package and
 * engine they work on, the lookups the part readers share (theme, differential formats, number
 * formats) and the rules for part paths. Paths are given without the leading '/' unless said.
 */
public abstract class XmlReaderBase {

    protected final ZipPackage pkg;
    protected final SheetEngine engine;

    protected XmlReaderBase(ZipPackage pkg, SheetEngine engine) {
        this.pkg = pkg;
        this.engine = engine;
    }

    /**
     * Loads the whole package into the engine's workbook.
     */
    public abstract void read() throws IOException;

    public abstract ThemeColorScheme getTheme();

    /**
     * @return the differential format at that position of the styles part
     */
    public abstract TableStyleEntry getDxf(int dxfId);

    /**
     * @return the number format the cell formats refer to by that id, or null for -1
     */
    public abstract CellNumberFormat getNumFormat(int format);

    /**
     * The path of a relationship target given relative to the folder base, such as
     * "../drawings/drawing1.xml" from "xl/worksheets", which gives "xl/drawings/drawing1.xml". A
     * target that starts with '/' is already a part path.
     */
    public static String joinPath(String base, String target) {
        if (target.startsWith("/")) {
            return target.substring(1);
        }
        String path = base.endsWith("/") ? base + target : base + "/" + target;
        java.util.ArrayList segments = new java.util.ArrayList();
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals("..")) {
                if (!segments.isEmpty()) {
                    segments.remove(segments.size() - 1);
                }
            } else if (parts[i].length() > 0 && !parts[i].equals(".")) {
                segments.add(parts[i]);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < segments.size(); i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append(segments.get(i));
        }
        return sb.toString();
    }

    /**
     * The relationships part of a part: "xl/worksheets/sheet1.xml" gives
     * "xl/worksheets/_rels/sheet1.xml.rels"; a leading '/' is kept.
     */
    public static String relsPathOf(String path) {
        int slash = path.lastIndexOf('/');
        return path.substring(0, slash + 1) + "_rels/" + path.substring(slash + 1) + ".rels";
    }

    /**
     * The part path, with leading '/', of a target given relative to a folder directly below xl,
     * such as "../charts/chart1.xml" from the drawings, which gives "/xl/charts/chart1.xml".
     */
    public static String normalizePath(String target) {
        return target == null ? null : "/" + joinPath("xl/drawings/", target);
    }

    /**
     * The relationships part, with leading '/', of a part given with or without it.
     */
    public static String partDir(String path) {
        return path == null ? null : relsPathOf(path.startsWith("/") ? path : "/" + path);
    }

    public static String resolvePath(String base, String target) { return joinPath(base, target); }

    public static String relationshipsPath(String path) { return relsPathOf(path); }

    public static String getRelationshipPath(String path) { return relsPathOf(path); }

    public static String readTarget(String target) { return normalizePath(target); }

    public static String toPartPath(String target) { return normalizePath(target); }

    /**
     * A binary part kept as read, such as the VBA project, written back unchanged on save.
     */
    public static class VbaPart {
        public final String name;
        public final byte[] data;

        public VbaPart(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    /**
     * A part a sheet refers to and keeps for saving without reading it: a form control, its
     * properties, a printer settings part; xml holds markup kept as read, such as an
     * mc:AlternateContent block of controls.
     */
    public static class ControlEntry {
        public String rId;
        public Relationship target;
        public int shapeId;
        public String name;
        public String xml;
    }
}
