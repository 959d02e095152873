package com.selnotia.sheet;

import com.selnotia.core.CellNumberFormat;
import com.selnotia.opc.Relationship;
import com.selnotia.pkg.ZipPackage;
import com.selnotia.xml.DomUtil;
import com.selnotia.xml.ElementReader;
import com.selnotia.xml.XmlException;

import java.awt.Color;
import java.io.IOException;
import java.util.HashMap;

/**
 * Base of the readers that load an XLSX package into the workbook of an engine: the package and
 * engine they work on, the lookups the part readers share (theme, differential formats, number
 * formats) and the rules for part paths. Paths are given without the leading '/' unless said.
 */
public abstract class XmlReaderBase {

    protected final ZipPackage pkg;
    protected final SheetEngine engine;
    /**
     * Image relationships of the controls written so far, keyed by sheet name and id, shared by the
     * drawing parts of one package.
     */
    HashMap imageRels = new HashMap();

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
    public abstract com.selnotia.util.NumberFormat getNumFormat(int format);

    public com.selnotia.util.NumberFormat getNumberFormat(int format) { return getNumFormat(format); }

    /** The number of differential formats the styles part holds. */
    protected int getDxfCount() {
        return 0;
    }

    /** The differential format read that equals entry, so that a table style shares it; entry itself when none does. */
    public TableStyleEntry resolveElement(TableStyleEntry entry) {
        if (entry == null)
            return null;
        for (int i = 0; i < getDxfCount(); i++) {
            TableStyleEntry dxf = getDxf(i);
            if (dxf != null && dxf.compare(entry) == 0)
                return dxf;
        }
        return entry;
    }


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

    static final String[] PATTERNS = {"none", "solid", "mediumGray", "darkGray", "lightGray", "darkHorizontal",
            "darkVertical", "darkDown", "darkUp", "darkGrid", "darkTrellis", "lightHorizontal", "lightVertical",
            "lightDown", "lightUp", "lightGrid", "lightTrellis", "gray125", "gray0625"};

    /**
     * The fill pattern code of an ST_PatternType name: none 0, solid 1, mediumGray 2, and so on in
     * the order of the schema up to gray0625 18. Null and unknown names give 0.
     */
    protected static int parsePattern(String patternType) {
        for (int i = 0; patternType != null && i < PATTERNS.length; i++) {
            if (PATTERNS[i].equalsIgnoreCase(patternType)) {
                return i;
            }
        }
        return 0;
    }

    private static final String[] GRADIENTS = {"Horizontal", "Vertical", "Diagonl_Up", "Diagonl_Down", "From_Corner", "From_Center"};

    /**
     * The shading style of a gradient preset: Horizontal 1, Vertical 2, Diagonl_Up 3, Diagonl_Down
     * 4, From_Corner 5 and From_Center 6; 0 for any other name.
     */
    protected static int gradientKey(String name) {
        for (int i = 0; i < GRADIENTS.length; i++) {
            if (GRADIENTS[i].equals(name)) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Sets the shading style and variant of a two-stop linear gradient from its angle: 0 and 180
     * shade vertically, 90 and 270 horizontally, 45 and 225 diagonally up, 135 and 315 diagonally
     * down; the angles of the second half give variant 2. Other angles leave the fill unchanged.
     */
    protected static void applyGradientDegree(FillEntry fill, double degree) {
        int angle = (int) Math.round(degree) % 360;
        String name;
        switch (angle % 180) {
            case 0:
                name = "Vertical";
                break;
            case 90:
                name = "Horizontal";
                break;
            case 45:
                name = "Diagonl_Up";
                break;
            case 135:
                name = "Diagonl_Down";
                break;
            default:
                return;
        }
        fill.gradientName = gradientKey(name);
        fill.gradientType = angle < 180 ? 1 : 2;
    }

    static final String[] CF_TYPES = {"cellIs", "expression", "colorScale", "dataBar", "top10", "uniqueValues",
            "duplicateValues", "containsText", "notContainsText", "beginsWith", "endsWith", "containsBlanks",
            "notContainsBlanks", "containsErrors", "notContainsErrors", "timePeriod", "aboveAverage", "iconSet"};

    /**
     * The rule type of an ST_CfType name: cellIs 1 and expression 2, as in binary files, then the
     * other types from 3 in the order of the schema. Null and unknown names give 2.
     */
    protected static short conditionType(String type) {
        for (int i = 0; type != null && i < CF_TYPES.length; i++) {
            if (CF_TYPES[i].equalsIgnoreCase(type)) {
                return (short) (i + 1);
            }
        }
        return 2;
    }

    static final String[] CF_OPERATORS = {"between", "notBetween", "equal", "notEqual", "greaterThan", "lessThan",
            "greaterThanOrEqual", "lessThanOrEqual", "containsText", "notContains", "beginsWith", "endsWith"};

    /**
     * The comparison code of an ST_ConditionalFormattingOperator name: between 1 to lessThanOrEqual
     * 8, as in binary files, then the text operators from 9. Null and unknown names give 0.
     */
    protected static short conditionOperator(String operator) {
        for (int i = 0; operator != null && i < CF_OPERATORS.length; i++) {
            if (CF_OPERATORS[i].equalsIgnoreCase(operator)) {
                return (short) (i + 1);
            }
        }
        return 0;
    }

    /**
     * A formula as the parser takes it: the prefixes that mark functions newer than the file
     * format, _xlfn. and _xlws., are removed outside string literals. Null stays null.
     */
    protected static String normalizeFormula(String formula) {
        if (formula == null || formula.indexOf("_xl") < 0) {
            return formula;
        }
        StringBuilder sb = new StringBuilder(formula.length());
        boolean quoted = false;
        for (int i = 0; i < formula.length(); i++) {
            char c = formula.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && (formula.startsWith("_xlfn.", i) || formula.startsWith("_xlws.", i))) {
                i += 5;
                continue;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * A palette index from an indexed color: 0 to 63 are palette entries and 64 and 65 the system
     * foreground and background; anything else gives fallback.
     */
    protected static int mapIndexedColor(int indexed, int fallback) {
        return indexed >= 0 && indexed <= 65 ? indexed : fallback;
    }

    /**
     * A color lightened (tint above 0) or darkened (below 0) by the tint of a spreadsheet color, on
     * the luminance of its hue, saturation and luminance form.
     */
    protected static Color applyTint(Color color, double tint) {
        float[] hsl = new float[3];
        float r = color.getRed() / 255f, g = color.getGreen() / 255f, b = color.getBlue() / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        float l = (max + min) / 2, h = 0, sat = 0;
        if (max != min) {
            float d = max - min;
            sat = l > 0.5f ? d / (2 - max - min) : d / (max + min);
            if (max == r) {
                h = (g - b) / d + (g < b ? 6 : 0);
            } else if (max == g) {
                h = (b - r) / d + 2;
            } else {
                h = (r - g) / d + 4;
            }
            h /= 6;
        }
        l = tint < 0 ? (float) (l * (1 + tint)) : (float) (l * (1 - tint) + tint);
        if (sat == 0) {
            int v = Math.round(l * 255);
            return new Color(v, v, v);
        }
        float q = l < 0.5f ? l * (1 + sat) : l + sat - l * sat;
        float p = 2 * l - q;
        return new Color(Math.round(hue(p, q, h + 1f / 3) * 255), Math.round(hue(p, q, h) * 255),
                Math.round(hue(p, q, h - 1f / 3) * 255));
    }

    private static float hue(float p, float q, float t) {
        if (t < 0) {
            t += 1;
        }
        if (t > 1) {
            t -= 1;
        }
        if (t < 1f / 6) {
            return p + (q - p) * 6 * t;
        }
        if (t < 0.5f) {
            return q;
        }
        if (t < 2f / 3) {
            return p + (q - p) * (2f / 3 - t) * 6;
        }
        return p;
    }

    /**
     * An ST_OnOff value as a number: "true" and "on" give 1, "false" and "off" 0, and a number its
     * value.
     */
    protected static int parseOnOff(String value) {
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("on")) {
            return 1;
        }
        if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("off")) {
            return 0;
        }
        return Integer.parseInt(value.trim());
    }

    /**
     * Reads the run properties of a rich text run (the rPr of a shared string or a comment: b, i,
     * strike, outline, shadow, u, sz, color, rFont, charset, vertAlign) onto font. A property the
     * element leaves out keeps the font's setting; a null element changes nothing.
     */
    public void readRunProperties(org.w3c.dom.Element rPr, com.selnotia.format.FontProperties font) {
        if (rPr == null || font == null) {
            return;
        }
        for (org.w3c.dom.Node n = rPr.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof org.w3c.dom.Element)) {
                continue;
            }
            org.w3c.dom.Element e = (org.w3c.dom.Element) n;
            String name = e.getLocalName() != null ? e.getLocalName() : e.getTagName();
            int colon = name.indexOf(':');
            if (colon >= 0) {
                name = name.substring(colon + 1);
            }
            String val = e.hasAttribute("val") ? e.getAttribute("val") : null;
            try {
                switch (name) {
                case "b":
                    font.bold = val == null || parseOnOff(val) != 0;
                    break;
                case "i":
                    font.italic = val == null || parseOnOff(val) != 0;
                    break;
                case "strike":
                    font.strikeout = val == null || parseOnOff(val) != 0;
                    break;
                case "outline":
                    font.outline = val == null || parseOnOff(val) != 0;
                    break;
                case "shadow":
                    font.shadow = val == null || parseOnOff(val) != 0;
                    break;
                case "u":
                    // single is the default; double and doubleAccounting are double lines.
                    font.underline = !"none".equals(val);
                    font.underlineStyle = val == null || val.equals("single") ? 1
                            : val.equals("double") ? 2 : val.equals("singleAccounting") ? 0x21
                            : val.equals("doubleAccounting") ? 0x22 : 0;
                    break;
                case "sz":
                    // points, stored in twentieths of a point
                    if (val != null) {
                        font.size = (int) Math.round(Double.parseDouble(val) * 20);
                    }
                    break;
                case "rFont":
                case "name":
                    if (val != null) {
                        font.setName(val);
                    }
                    break;
                case "charset":
                    if (val != null) {
                        font.setCharset(Integer.parseInt(val.trim()));
                    }
                    break;
                case "vertAlign":
                    font.superscript = "superscript".equals(val);
                    font.subscript = "subscript".equals(val);
                    break;
                case "color":
                    font.setColor(parseColor(e));
                    break;
                default:
                    break;
                }
            } catch (NumberFormatException ignored) {
                // a malformed value leaves the property as it was
            }
        }
    }

    /**
     * The color a spreadsheet color element gives: automatic, a palette index (indexed) or an RGB
     * value (rgb) with its nearest palette index. The XLSX reader also resolves theme colors and
     * tints.
     */
    com.selnotia.format.ColorRecord parseColor(org.w3c.dom.Element colorEl) {
        if ("1".equals(colorEl.getAttribute("auto")) || "true".equals(colorEl.getAttribute("auto"))) {
            return new com.selnotia.format.ColorRecord(true);
        }
        if (colorEl.hasAttribute("indexed")) {
            return new com.selnotia.format.ColorRecord(
                    mapIndexedColor(Integer.parseInt(colorEl.getAttribute("indexed").trim()), 0));
        }
        int rgb = -1;
        boolean hasRgb = colorEl.hasAttribute("rgb");
        if (hasRgb) {
            rgb = (int) Long.parseLong(colorEl.getAttribute("rgb").trim(), 16);
        }
        if (colorEl.hasAttribute("theme") && getTheme() != null) {
            Color c = getTheme().getColorByIndex(Integer.parseInt(colorEl.getAttribute("theme").trim()));
            if (c != null) {
                rgb = c.getRGB();
                hasRgb = true;
            }
        }
        if (hasRgb && colorEl.hasAttribute("tint")) {
            rgb = applyTint(new Color(rgb), Double.parseDouble(colorEl.getAttribute("tint"))).getRGB();
        }
        if (!hasRgb) {
            return new com.selnotia.format.ColorRecord(true);
        }
        int index = engine != null && engine.getWorkbook() != null
                ? engine.getWorkbook().getTable().findColorIndex(rgb, 8) : 8;
        return new com.selnotia.format.ColorRecord(rgb, index);
    }

    /**
     * The boolean attribute of the current element, or dflt when the element does not carry it.
     */
    protected static boolean readBoolean(ElementReader reader, Enum name, boolean dflt) throws XmlException {
        String value = DomUtil.getAttribute(reader, name);
        return value == null ? dflt : parseOnOff(value) != 0;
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
