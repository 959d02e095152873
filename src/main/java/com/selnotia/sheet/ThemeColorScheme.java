/*
 * Holds the colors of a theme's color scheme, keyed by name, and answers lookups by slot index or
 * by name. Two loaders fill the same table: loadFromElement walks a DOM element, and
 * loadFromStream streams the XML through an ElementReader; both go from themeElements to clrScheme
 * to each color slot. Each slot found is stored twice, under an upper-case key used by
 * getColorByIndex and under its short XML name used by getColor and hasColor. tx1 and tx2 are then
 * set from dk1 and dk2. A slot missing from the XML leaves its keys absent.
 */
package com.selnotia.sheet;

import com.selnotia.AbstractSwingView;
import com.selnotia.xml.XmlException;
import com.selnotia.xml.XmlMapping;
import com.selnotia.xml.ElementReader;
import com.selnotia.xml.XmlReaderFactory;
import com.selnotia.xml.DomUtil;

import java.awt.Color;
import java.io.InputStream;
import java.util.Hashtable;

import org.w3c.dom.Element;

public class ThemeColorScheme {
    /**
     * Gives the index order for getColorByIndex: 0 is LIGHT_1, 1 is DARK_1, and so on up to 11,
     * FOLLOWED_HYPERLINK. Entries 12 and 13 repeat LIGHT_1 and LIGHT_2, but getColorByIndex
     * returns white for any index above 11, so it never reads them.
     */
    String[] slotNames = { "LIGHT_1", "DARK_1", "LIGHT_2", "DARK_2", 
                            "ACCENT_1", "ACCENT_2", "ACCENT_3", "ACCENT_4", 
                            "ACCENT_5", "ACCENT_6", "HYPERLINK", "FOLLOWED_HYPERLINK", "LIGHT_1", "LIGHT_2" };

    ThemeColorScheme()
        {

        }
    
    /**
     * Theme name, taken from the root's name attribute. schemeName holds the clrScheme name and is
     * set only by loadFromElement.
     */
    String name;
    String schemeName;
    /**
     * Maps key strings to Color. A Hashtable rejects null values, and getColor supplies black
     * rather than null when tx1 and tx2 are derived.
     */
    Hashtable colors = new Hashtable();
    
    /**
     * Returns quietly on a null element; otherwise it looks for a themeElements child and a
     * clrScheme child under that. Each slot child that is present is parsed and stored under both
     * of its keys, and absent slots are skipped.
     */
    void loadFromElement(Element eClrScheme)
    {
        if (eClrScheme == null) return;
        if (DomUtil.hasAttr(eClrScheme, "name"))
            this.name = DomUtil.getAttr(eClrScheme, "name");
        Element eTheme = DomUtil.findChild(eClrScheme, "a:themeElements");
        Element e = DomUtil.findChild(eTheme, "a:clrScheme");
        if (DomUtil.hasAttr(e, "name"))
            this.schemeName = DomUtil.getAttr(e, "name");
        Element aDk1 = DomUtil.findChild(e, "a:dk1");
        if (aDk1 != null)
        {
            Color color = parseColor(aDk1);
            colors.put("DARK_1", color);
            colors.put("dk1", color);
        }

        Element aLt1 = DomUtil.findChild(e, "a:lt1");
        if (aLt1 != null)
        {
            parseColor(aLt1);
            colors.put("LIGHT_1", parseColor(aLt1));
            colors.put("lt1", parseColor(aLt1));
        }

        Element aDk2 = DomUtil.findChild(e, "a:dk2");
        if (aDk2 != null)
        {
            Color color = parseColor(aDk2);
            colors.put("DARK_2", color);
            colors.put("dk2", color);
        }

        Element aLt2 = DomUtil.findChild(e, "a:lt2");
        if (aLt2 != null)
        {
            Color color = parseColor(aLt2);
            colors.put("LIGHT_2", color);
            colors.put("lt2", color);
        }

        Element aAccent1 = DomUtil.findChild(e, "a:accent1");
        if (aAccent1 != null)
        {
            Color color = parseColor(aAccent1);
            colors.put("ACCENT_1", color);
            colors.put("accent1", color);
        }

        Element aAccent2 = DomUtil.findChild(e, "a:accent2");
        if (aAccent2 != null)
        {
            Color color = parseColor(aAccent2);
            colors.put("ACCENT_2", color);
            colors.put("accent2", color);
        }

        Element aAccent3 = DomUtil.findChild(e, "a:accent3");
        if (aAccent3 != null)
        {
            Color color = parseColor(aAccent3);
            colors.put("ACCENT_3", color);
            colors.put("accent3", color);
        }

        Element aAccent4 = DomUtil.findChild(e, "a:accent4");
        if (aAccent4 != null)
        {
            Color color = parseColor(aAccent4);
            colors.put("ACCENT_4", color);
            colors.put("accent4", color);
        }

        Element aAccent5 = DomUtil.findChild(e, "a:accent5");
        if (aAccent5 != null)
        {
            Color color = parseColor(aAccent5);
            colors.put("ACCENT_5", color);
            colors.put("accent5", color);
        }

        Element aAccent6 = DomUtil.findChild(e, "a:accent6");
        if (aAccent6 != null)
        {
            Color color = parseColor(aAccent6);
            colors.put("ACCENT_6", color);
            colors.put("accent6", color);
        }

        Element aHlink = DomUtil.findChild(e, "a:hlink");
        if (aHlink != null)
        {
            Color color = parseColor(aHlink);
            colors.put("HYPERLINK", color);
            colors.put("hlink", color);
        }

        Element aFollowedlink = DomUtil.findChild(e, "a:folHlink");
        if (aFollowedlink != null)
        {
            Color color = parseColor(aFollowedlink);
            colors.put("FOLLOWED_HYPERLINK", color);
            colors.put("folHlink", color);
        }
        // Runs after all the slots so that tx1 and tx2 copy dk1 and dk2. If either is missing,
        // getColor supplies black, so tx1 and tx2 are always present afterwards.
        colors.put("tx1", getColor("dk1"));
        colors.put("tx2", getColor("dk2"));
    }

    /**
     * sysClr takes precedence over srgbClr. Returns black, Color(0), when the slot has neither child.
     */
    private Color parseColor(Element eSld)
    {
        Element e = DomUtil.findChild(eSld, "a:sysClr");
        if (e != null)
        {
            String c = DomUtil.getAttr(e, "val");
            // window maps to white and windowText to black; any other system color name gets
            // AbstractSwingView.CHART_COLOR.
            if (c.equalsIgnoreCase("window"))
                return new Color(0xFFFFFF);
            else if (c.equalsIgnoreCase("windowText"))
                return new Color(0x000000);
            else
                return AbstractSwingView.CHART_COLOR;
        }
        else
        {
            e = DomUtil.findChild(eSld, "a:srgbClr");
            if (e != null)
            {
                String c = DomUtil.getAttr(e, "val");
                // Parsed as a long so that eight-digit values with the top bit set, such as
                // FFFFFFFF, do not throw. The cast keeps the low 32 bits, and Color(int) uses only
                // the low 24 as opaque RGB. Example: FF8000 gives red 255, green 128, blue 0.
                int intColor = (int) Long.parseLong(c, 16);
                return new Color(intColor);
            }
            else
            {
                return new Color(0);
            }

        }
    }
    
    /**
     * An empty table gives black, and any index above 11 gives white. Other indices pick the
     * upper-case key from slotNames, so a slot the theme lacked returns null, and a negative index
     * throws ArrayIndexOutOfBoundsException.
     */
    public Color getColorByIndex(int idx)
        {
        if (colors.size() == 0)
            {
            return Color.BLACK;
            }
        else if (idx > 11)
            {
            return Color.WHITE;
            }
        else
            {
            return (Color) colors.get(slotNames[idx]);
            }
        }
    /** True when the theme read defines the color of name (dk1, lt1, accent1, hlink, ...). */
    public boolean hasColor(String name)
    {
        return this.colors.containsKey(name);
    }

    /**
     * The lookup is exact and case-sensitive. Only bg1 and bg2, matched ignoring case, have
     * fallbacks, and anything still unresolved becomes black, so the result is never null.
     * Example: bg2 with no lt2 loaded gives black.
     */
    public Color getColor(String name)
    {
        Color color = (Color) this.colors.get(name);
        if(color == null)
        {
            // bg1 and bg2 fall back to the light colors
            if(name.equalsIgnoreCase("bg1"))
            {
                color = (Color)this.colors.get("lt1");
            }
            else if(name.equalsIgnoreCase("bg2"))
            {
                color = (Color)this.colors.get("lt2");
            }
        }

        if(color == null)
        {
            color = Color.BLACK;
        }

        return color;
    }

    /**
     * These constants are passed to XmlReaderFactory and come back from getElements. The switches
     * below dispatch on them, so any element they handle must appear here.
     */
    public enum ThemeElementName {
        theme,  
        themeElements,
        clrScheme,
        dk1,
        lt1,
        dk2,
        lt2,
        accent1,
        accent2,
        accent3,
        accent4,
        accent5,
        accent6,
        hlink,
        folHlink,
        sysClr,
        fontScheme,
        majorFont,
        minorFont,
        latin,
        ea,
        cs,
        font,
        fmtScheme,
        fillStyleLst,
        solidFill,
        schemeCl,
        gradFill,
        gsLst,
        gs,
        schemeClr,
        tint,
        satMod,
        lin,
        lnStyleLst,
        ln,
        effectStyleLst,
        bgFillStyleLst,
        objectDefaults,
        extraClrSchemeLst,
        srgbClr; 
    }
    /**
     * Attribute names the reader may report. loadFromStream handles name and readColor handles
     * val; the switches here do not handle the others.
     */
    public enum ThemeAttributeName{
        name,
        val,
        lastClr,
        typeface,
        script,
        rotWithShape,
        pos,
        ang,
        scaled
    }
    
    /**
     * Reads a theme part in the DrawingML main namespace. Any exception, whether from building the
     * reader, the XML or a color value, is swallowed, so slots stored before the failure stay in
     * the table and the rest stay absent.
     */
    void loadFromStream(InputStream s)
    {
        try
        {
                    
            XmlMapping ns = new XmlMapping("http://schemas.openxmlformats.org/drawingml/2006/main");
            XmlReaderFactory xrb = new XmlReaderFactory();

            ElementReader xr=xrb.build(ns,ThemeElementName.class,ThemeAttributeName.class,s,null);
            
            // Of the root attributes, only name is kept.
            for(ThemeAttributeName a:(Iterable<ThemeAttributeName>) xr.getAttributes())
            {
                switch(a)
                {
                case name :
                    this.name=xr.getText();
                        break;
                }
            }
            // Only themeElements is entered, and within it only clrScheme. Other children such as
            // fontScheme and fmtScheme fall through the switches unhandled.
            for(ThemeElementName e:(Iterable<ThemeElementName>) xr.getElements())
            {
                
                switch(e)
                {
                case themeElements :
                    for(ThemeElementName e1:(Iterable<ThemeElementName>) xr.getElements())
                    {
                        switch(e1)
                        {
                        case clrScheme:
                                readColorScheme(xr);
                                break;
                        }
                    }
                    break;
                }
            }
        }
        catch(Exception exc)
        {
        }
    }
    /**
     * Each recognized slot element is read with readColor and stored under both its upper-case key
     * and its short key, as in loadFromElement. Children the switch does not list are ignored.
     */
    private void readColorScheme(ElementReader xr) throws XmlException
        {
        for(ThemeElementName e:(Iterable<ThemeElementName>) xr.getElements())
            {
            switch(e)
                {
                case dk1 :
                    {
                     Color c=readColor(xr);
                     this.colors.put("DARK_1" ,c);
                     this.colors.put("dk1",c);
                    }
                    break;
                case lt1 :
                {
                   Color c=readColor(xr);
                    this.colors.put("LIGHT_1" ,c);
                    this.colors.put("lt1",c);
                }
                    break;
                case dk2 :
                {
                   Color c=readColor(xr);
                    this.colors.put("DARK_2" ,c);
                    this.colors.put("dk2",c);
                }
                    break;
                case lt2 :
                {
                    Color c=readColor(xr);
                    this.colors.put("LIGHT_2" ,c);
                    this.colors.put("lt2",c);
                }
                    break;
                case accent1 :
                {
                    Color c=readColor(xr);
                    this.colors.put("ACCENT_1" ,c);
                    this.colors.put("accent1",c);
                }
                    break;
                case accent2 :
                {
                    Color c=readColor(xr);
                    this.colors.put("ACCENT_2" ,c);
                    this.colors.put("accent2",c);
                }
                    break;
                case accent3 :
                {
                    Color c=readColor(xr);
                    this.colors.put("ACCENT_3" ,c);
                    this.colors.put("accent3",c);
                }
                    break;
                case accent4 :
                {
                    Color c=readColor(xr);
                    this.colors.put("ACCENT_4" ,c);
                    this.colors.put("accent4",c);
                }
                    break;
                case accent5 :
                {
                    Color c=readColor(xr);
                    this.colors.put("ACCENT_5" ,c);
                    this.colors.put("accent5",c);
                }
                    break;
                case accent6 :
                {
                    Color c=readColor(xr);
                    this.colors.put("ACCENT_6" ,c);
                    this.colors.put("accent6",c);
                }
                    break;
                case hlink :
                {
                    Color c=readColor(xr);
                    this.colors.put("HYPERLINK" ,c);
                    this.colors.put("hlink",c);
                }
                    break;
                case folHlink :
                {
                    Color c=readColor(xr);
                    this.colors.put("FOLLOWED_HYPERLINK" ,c);
                    this.colors.put("folHlink",c);
                }
                    break;
                }
            }
        // Derived after the slots, with the same black fallback as in loadFromElement.
        this.colors.put("tx1", getColor("dk1"));
        this.colors.put("tx2", getColor("dk2"));
        }
    /**
     * Uses the first sysClr or srgbClr child that has a val attribute, with the same mapping as
     * parseColor. Like parseColor it never returns null: with neither child it returns black,
     * Color(0).
     */
    private Color readColor(ElementReader xr) throws XmlException
        {
        // Returns from inside the loops as soon as a val attribute is found, so later children are
        // not examined. A sysClr or srgbClr without val ends its inner loop, and the search moves
        // on to the next child.
        for(ThemeElementName a:(Iterable<ThemeElementName>) xr.getElements())
            {
            switch(a)
                {
                case sysClr:
                        for(ThemeAttributeName name:(Iterable<ThemeAttributeName>) xr.getAttributes())
                            {
                            switch(name)
                                {
                                case val:
                                    {
                                    String c = xr.getText();
                                    if (c.equalsIgnoreCase("window"))
                                        return new Color(0xFFFFFF);
                                    else if (c.equalsIgnoreCase("windowText"))
                                        return new Color(0x000000);
                                    else
                                        return AbstractSwingView.CHART_COLOR;                                    
                                    }
                                }
                            }
                    break;
                case srgbClr:
                        for(ThemeAttributeName name:(Iterable<ThemeAttributeName>) xr.getAttributes())
                            {
                            switch(name)
                                {
                                case val:
                                    {
                                    String c= xr.getText();
                                    // Same hex handling as parseColor: eight-digit values parse,
                                    // and only the low 24 bits become RGB.
                                    int intColor = (int) Long.parseLong(c, 16);
                                    return new Color(intColor);
                                    }
                                }
                            }
                    break;
                }
            }
        return new Color(0);
        }
    }
