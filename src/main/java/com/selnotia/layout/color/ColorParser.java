package com.selnotia.layout.color;

import com.selnotia.xml.DomUtil;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a DrawingML color (the srgbClr, schemeClr, sysClr, prstClr, scrgbClr or hslClr child of a
 * fill or line element) as 0xRRGGBB, with its lumMod, lumOff, tint and shade changes applied.
 * Scheme colors are looked up in the parser's scheme, which starts as the standard theme's.
 */
public class ColorParser
{
    private static final ColorParser DEFAULT = new ColorParser();

    private final HashMap<String, Integer> scheme = new HashMap<String, Integer>();

    private ColorParser()
    {
        scheme.put("lt1", 0xFFFFFF);
        scheme.put("dk1", 0x000000);
        scheme.put("lt2", 0xEEECE1);
        scheme.put("dk2", 0x1F497D);
        scheme.put("accent1", 0x4F81BD);
        scheme.put("accent2", 0xC0504D);
        scheme.put("accent3", 0x9BBB59);
        scheme.put("accent4", 0x8064A2);
        scheme.put("accent5", 0x4BACC6);
        scheme.put("accent6", 0xF79646);
        scheme.put("hlink", 0x0000FF);
        scheme.put("folHlink", 0x800080);
        scheme.put("bg1", 0xFFFFFF);
        scheme.put("tx1", 0x000000);
        scheme.put("bg2", 0xEEECE1);
        scheme.put("tx2", 0x1F497D);
        scheme.put("phClr", 0x4F81BD);
    }

    /** A parser with the scheme of another. */
    public ColorParser(ColorParser base)
    {
        scheme.putAll(base.scheme);
    }

    /** Takes rgb (0xRRGGBB) as the color of a scheme name (accent1, dk1, lt1, tx1, bg1, ...). */
    public void setSchemeColor(String name, int rgb)
    {
        scheme.put(name, rgb & 0xFFFFFF);
    }

    /** The parser of the standard theme. */
    public static ColorParser getDefault()
    {
        return DEFAULT;
    }

    /** The color the element holds, as 0xRRGGBB; -1 when it holds none. */
    public int parse(Element parent)
    {
        if (parent == null)
            return -1;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;
            Element e = (Element) n;
            int rgb = baseColor(e);
            if (rgb >= 0)
                return transform(rgb, e);
        }
        return -1;
    }

    private int baseColor(Element e)
    {
        String name = e.getNodeName();
        name = name.substring(name.indexOf(':') + 1);
        String val = DomUtil.attr(e, "val");
        if (name.equals("srgbClr"))
            return parseHex(val);
        if (name.equals("schemeClr"))
        {
            Integer rgb = val != null ? scheme.get(val) : null;
            return rgb != null ? rgb.intValue() : 0;
        }
        if (name.equals("sysClr"))
        {
            String last = DomUtil.attr(e, "lastClr");
            if (last != null)
                return parseHex(last);
            return "window".equals(val) ? 0xFFFFFF : 0x000000;
        }
        if (name.equals("prstClr"))
        {
            java.awt.Color c = presetColor(val);
            return c != null ? c.getRGB() & 0xFFFFFF : 0;
        }
        if (name.equals("scrgbClr"))
        {
            int r = percentToByte(DomUtil.attr(e, "r"));
            int g = percentToByte(DomUtil.attr(e, "g"));
            int b = percentToByte(DomUtil.attr(e, "b"));
            return r << 16 | g << 8 | b;
        }
        if (name.equals("hslClr"))
        {
            double h = number(DomUtil.attr(e, "hue")) / 60000.0 / 360.0;
            double s = number(DomUtil.attr(e, "sat")) / 100000.0;
            double l = number(DomUtil.attr(e, "lum")) / 100000.0;
            return hslToRgb(h, s, l);
        }
        return -1;
    }

    /** Applies the color's change elements in document order. */
    private int transform(int rgb, Element color)
    {
        for (Node n = color.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;
            Element e = (Element) n;
            String name = e.getNodeName();
            name = name.substring(name.indexOf(':') + 1);
            double v = number(DomUtil.attr(e, "val")) / 100000.0;
            if (name.equals("lumMod") || name.equals("lumOff"))
            {
                double[] hsl = rgbToHsl(rgb);
                hsl[2] = name.equals("lumMod") ? hsl[2] * v : hsl[2] + v;
                hsl[2] = Math.max(0, Math.min(1, hsl[2]));
                rgb = hslToRgb(hsl[0], hsl[1], hsl[2]);
            }
            else if (name.equals("tint"))
                rgb = mix(rgb, 0xFFFFFF, 1 - v);
            else if (name.equals("shade"))
                rgb = mix(rgb, 0x000000, 1 - v);
        }
        return rgb;
    }

    /** Moves each channel of rgb toward target by amount (0 keeps rgb, 1 gives target). */
    private static int mix(int rgb, int target, double amount)
    {
        int result = 0;
        for (int shift = 16; shift >= 0; shift -= 8)
        {
            int c = rgb >> shift & 0xFF;
            int t = target >> shift & 0xFF;
            int m = (int) Math.round(c + (t - c) * amount);
            result |= Math.max(0, Math.min(255, m)) << shift;
        }
        return result;
    }

    private static double[] rgbToHsl(int rgb)
    {
        double r = (rgb >> 16 & 0xFF) / 255.0, g = (rgb >> 8 & 0xFF) / 255.0, b = (rgb & 0xFF) / 255.0;
        double max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        double l = (max + min) / 2, h = 0, s = 0;
        if (max != min)
        {
            double d = max - min;
            s = l > 0.5 ? d / (2 - max - min) : d / (max + min);
            if (max == r)
                h = (g - b) / d + (g < b ? 6 : 0);
            else if (max == g)
                h = (b - r) / d + 2;
            else
                h = (r - g) / d + 4;
            h /= 6;
        }
        return new double[] { h, s, l };
    }

    private static int hslToRgb(double h, double s, double l)
    {
        if (s == 0)
        {
            int v = (int) Math.round(l * 255);
            return v << 16 | v << 8 | v;
        }
        double q = l < 0.5 ? l * (1 + s) : l + s - l * s;
        double p = 2 * l - q;
        int r = (int) Math.round(hue(p, q, h + 1.0 / 3) * 255);
        int g = (int) Math.round(hue(p, q, h) * 255);
        int b = (int) Math.round(hue(p, q, h - 1.0 / 3) * 255);
        return r << 16 | g << 8 | b;
    }

    private static double hue(double p, double q, double t)
    {
        if (t < 0)
            t += 1;
        if (t > 1)
            t -= 1;
        if (t < 1.0 / 6)
            return p + (q - p) * 6 * t;
        if (t < 0.5)
            return q;
        if (t < 2.0 / 3)
            return p + (q - p) * (2.0 / 3 - t) * 6;
        return p;
    }

    private static int parseHex(String value)
    {
        try
        {
            return value != null ? Integer.parseInt(value, 16) & 0xFFFFFF : 0;
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    private static double number(String value)
    {
        if (value == null)
            return 0;
        try
        {
            return Double.parseDouble(value.endsWith("%") ? value.substring(0, value.length() - 1) : value);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    private static int percentToByte(String value)
    {
        double v = value != null && value.endsWith("%") ? number(value) / 100.0 : number(value) / 100000.0;
        return (int) Math.round(Math.max(0, Math.min(1, v)) * 255);
    }

    /** The preset colors DrawingML names the same as the AWT color constants. */
    private static java.awt.Color presetColor(String name)
    {
        if (name == null)
            return null;
        String n = name.toLowerCase();
        if (n.equals("black")) return java.awt.Color.BLACK;
        if (n.equals("white")) return java.awt.Color.WHITE;
        if (n.equals("red")) return java.awt.Color.RED;
        if (n.equals("green")) return new java.awt.Color(0x008000);
        if (n.equals("lime")) return java.awt.Color.GREEN;
        if (n.equals("blue")) return java.awt.Color.BLUE;
        if (n.equals("yellow")) return java.awt.Color.YELLOW;
        if (n.equals("cyan") || n.equals("aqua")) return java.awt.Color.CYAN;
        if (n.equals("magenta") || n.equals("fuchsia")) return java.awt.Color.MAGENTA;
        if (n.equals("gray") || n.equals("grey")) return new java.awt.Color(0x808080);
        if (n.equals("silver")) return new java.awt.Color(0xC0C0C0);
        if (n.equals("orange")) return new java.awt.Color(0xFFA500);
        if (n.equals("pink")) return new java.awt.Color(0xFFC0CB);
        if (n.equals("navy")) return new java.awt.Color(0x000080);
        if (n.equals("maroon")) return new java.awt.Color(0x800000);
        if (n.equals("olive")) return new java.awt.Color(0x808000);
        if (n.equals("purple")) return new java.awt.Color(0x800080);
        if (n.equals("teal")) return new java.awt.Color(0x008080);
        return null;
    }
}
