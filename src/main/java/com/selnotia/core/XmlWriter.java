package com.selnotia.core;

import java.io.Writer;
import java.util.ArrayList;

import com.selnotia.util.XmlEscaper;

/**
 * Writes XML markup element by element onto a character stream. A start tag stays open for
 * attributes until content, a child or its end follows; an element ended while its start tag is
 * still open is written as an empty element. Attribute values and text are written as given, so
 * callers escape them (XmlEscaper.escape) where they may hold markup characters.
 */
public class XmlWriter {

    private final Writer out;
    private final ArrayList open = new ArrayList();
    private boolean tagOpen;

    public XmlWriter(Writer out) {
        this.out = out;
    }

    /**
     * Markup written as it is, at the current place: inside a start tag still open, as the
     * attributes written after it are.
     */
    public void write(String s) {
        try {
            out.write(s);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private void closeStartTag() {
        if (tagOpen) {
            write(">");
            tagOpen = false;
        }
    }

    public void startElement(String name) {
        closeStartTag();
        write("<" + name);
        open.add(name);
        tagOpen = true;
    }

    /**
     * Ends the innermost open element.
     */
    public void endElement() {
        String name = (String) open.remove(open.size() - 1);
        if (tagOpen) {
            write("/>");
            tagOpen = false;
        } else {
            write("</" + name + ">");
        }
    }

    public void emptyElement(String name) {
        startElement(name);
        endElement();
    }

    /**
     * An element with one attribute and no content, such as &lt;c:axPos val="b"/&gt;.
     */
    public void emptyElement(String name, String attribute, String value) {
        startElement(name);
        attribute(attribute, value);
        endElement();
    }

    /**
     * An attribute of the start tag just written; a null value writes nothing.
     */
    public void attribute(String name, String value) {
        if (value != null) {
            write(" " + name + "=\"" + value + "\"");
        }
    }

    public void attribute(String name, int value) {
        attribute(name, String.valueOf(value));
    }

    public void attribute(String name, double value) {
        attribute(name, value == Math.rint(value) && Math.abs(value) < 1e15 ? String.valueOf((long) value) : String.valueOf(value));
    }

    /**
     * A boolean attribute, written as 1 or 0.
     */
    public void attribute(String name, boolean value) {
        attribute(name, value ? "1" : "0");
    }

    public void writeAttribute(String name, String value) {
        attribute(name, value);
    }

    public void writeAttribute(String name, int value) {
        attribute(name, value);
    }

    public void writeAttribute(String name, double value) {
        attribute(name, value);
    }

    public void writeAttribute(String name, boolean value) {
        attribute(name, value);
    }

    /**
     * The attribute unless its value is the default the schema gives it.
     */
    public void writeAttribute(String name, String value, String dflt) {
        if (value != null && !value.equals(dflt)) {
            attribute(name, value);
        }
    }

    public void writeAttribute(String name, int value, int dflt) {
        if (value != dflt) {
            attribute(name, value);
        }
    }

    public void writeAttribute(String name, double value, double dflt) {
        if (value != dflt) {
            attribute(name, value);
        }
    }

    public void writeAttribute(String name, boolean value, boolean dflt) {
        if (value != dflt) {
            attribute(name, value);
        }
    }

    /**
     * A text attribute, its markup characters escaped, unless it is null or the default.
     */
    public void writeTextAttribute(String name, String value, String dflt) {
        if (value != null && !value.equals(dflt)) {
            attribute(name, XmlEscaper.escape(value));
        }
    }

    public void writeOptionalAttribute(String name, boolean value, boolean dflt) {
        writeAttribute(name, value, dflt);
    }

    public void intAttribute(String name, int value) {
        attribute(name, value);
    }

    /**
     * Text content of the current element. With escaped set the text is written as given, as text
     * the caller has escaped; otherwise the markup characters in it are escaped here.
     */
    public void writeCharacters(String text, boolean escaped) {
        closeStartTag();
        if (text != null) {
            write(escaped ? text : XmlEscaper.escape(text));
        }
    }

    public void text(String text) {
        writeCharacters(text, true);
    }

    /**
     * An element holding only text, such as &lt;c:f&gt;Sheet1!$A$1&lt;/c:f&gt;.
     */
    public void textElement(String name, String text) {
        startElement(name);
        text(text);
        endElement();
    }

    /**
     * Markup written as it is, such as an XML declaration.
     */
    public void writeRaw(String markup) {
        closeStartTag();
        write(markup);
    }

    /**
     * A fragment kept from a part read earlier: as markup when raw is set, else escaped as text.
     */
    public void writeFragment(String xml, boolean raw) {
        writeCharacters(xml, raw);
    }

    /**
     * A date as an xsd:dateTime value without zone, such as 2009-01-31T10:20:30.
     */
    public static String formatDate(java.util.Date date) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
    }

    public void startTag(String name) {
        startElement(name);
    }

    public void endTag() {
        endElement();
    }
}
