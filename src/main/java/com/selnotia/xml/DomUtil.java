package com.selnotia.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Helpers over DOM trees of package parts. A name such as "c:ser" matches an element or attribute
 * of that qualified name, or of the same local name under another prefix, so "shapelayout" also
 * finds "o:shapelayout". A missing element or attribute gives null, 0 or false, and a null
 * element is treated as one without children or attributes. The names after the core methods are
 * the other names callers use for them.
 */
public class DomUtil {

    protected DomUtil() {
    }

    /**
     * Parses a part namespace-aware, with DTDs and external entities turned off. A null stream
     * gives null.
     */
    public static Document parse(InputStream in) throws IOException, SAXException, ParserConfigurationException {
        if (in == null) {
            return null;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setExpandEntityReferences(false);
        try {
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // a parser without these features still parses
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        try {
            return builder.parse(in);
        } finally {
            in.close();
        }
    }

    private static String local(String name) {
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(colon + 1);
    }

    private static boolean matches(Node node, String name) {
        String nodeName = node.getNodeName();
        return nodeName.equals(name) || local(nodeName).equals(local(name));
    }

    /**
     * @return the first child element of that name, or null
     */
    public static Element child(Element element, String name) {
        if (element == null) {
            return null;
        }
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && matches(n, name)) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * @return the child elements of that name, in document order
     */
    public static NodeList children(Element element, String name) {
        final ArrayList found = new ArrayList();
        if (element != null) {
            for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE && matches(n, name)) {
                    found.add(n);
                }
            }
        }
        return new NodeList() {
            public Node item(int index) {
                return index >= 0 && index < found.size() ? (Node) found.get(index) : null;
            }

            public int getLength() {
                return found.size();
            }
        };
    }

    /**
     * @return the first element of that name below element at any depth, in document order, or
     * null
     */
    public static Element descendant(Element element, String name) {
        if (element == null) {
            return null;
        }
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if (matches(n, name)) {
                    return (Element) n;
                }
                Element found = descendant((Element) n, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Node attributeNode(Element element, String name) {
        if (element == null) {
            return null;
        }
        Node node = element.getAttributeNode(name);
        if (node == null && name.indexOf(':') >= 0) {
            // the part may bind another prefix to the same namespace
            org.w3c.dom.NamedNodeMap all = element.getAttributes();
            for (int i = 0; i < all.getLength(); i++) {
                Node a = all.item(i);
                if (a.getNodeName().indexOf(':') >= 0 && matches(a, name)) {
                    return a;
                }
            }
        }
        return node;
    }

    public static boolean hasAttribute(Element element, String name) {
        return attributeNode(element, name) != null;
    }

    /**
     * @return the attribute's value, or null when the attribute is missing
     */
    public static String attr(Element element, String name) {
        Node node = attributeNode(element, name);
        return node == null ? null : node.getNodeValue();
    }

    /**
     * @return the attribute as an int, or 0 when missing; "1.0" gives 1
     */
    public static int intAttr(Element element, String name) {
        String value = attr(element, name);
        if (value == null || value.length() == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return (int) Double.parseDouble(value.trim());
        }
    }

    /**
     * @return the attribute as a double, or 0 when missing
     */
    public static double doubleAttr(Element element, String name) {
        String value = attr(element, name);
        return value == null || value.length() == 0 ? 0 : Double.parseDouble(value.trim());
    }

    /**
     * @return true for "1", "true" and "on", ignoring case; false otherwise and when missing
     */
    public static boolean boolAttr(Element element, String name) {
        return parseBoolean(attr(element, name));
    }

    static boolean parseBoolean(String value) {
        return value != null && (value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("on"));
    }

    /**
     * Reads an xsd:dateTime such as 2009-01-31T10:20:30, with optional fraction and zone, which
     * are ignored. A missing attribute gives null.
     */
    public static Calendar calendarAttr(Element element, String name) {
        return parseCalendar(attr(element, name));
    }

    static Calendar parseCalendar(String value) {
        if (value == null || value.length() < 10) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        int hour = 0, minute = 0, second = 0;
        if (value.length() >= 19) {
            hour = Integer.parseInt(value.substring(11, 13));
            minute = Integer.parseInt(value.substring(14, 16));
            second = Integer.parseInt(value.substring(17, 19));
        }
        c.set(Integer.parseInt(value.substring(0, 4)), Integer.parseInt(value.substring(5, 7)) - 1,
                Integer.parseInt(value.substring(8, 10)), hour, minute, second);
        return c;
    }

    /**
     * @return the attribute in namespace uri with that local name, or null
     */
    public static String attrNS(Element element, String localName, String uri) {
        if (element == null || !element.hasAttributeNS(uri, localName)) {
            return null;
        }
        return element.getAttributeNS(uri, localName);
    }

    /**
     * @return the element's text content, or null for a null element
     */
    public static String text(Element element) {
        return element == null ? null : element.getTextContent();
    }

    /**
     * @return the element's text as a double, or 0 when it is missing or empty
     */
    public static double number(Element element) {
        String value = text(element);
        return value == null || value.trim().length() == 0 ? 0 : Double.parseDouble(value.trim());
    }

    /**
     * Value of one attribute of the current element of a streaming reader; null when missing.
     */
    public static String getAttribute(ElementReader reader, Enum name) throws XmlException {
        String value = null;
        for (Iterator it = reader.attributes(name).iterator(); it.hasNext();) {
            it.next();
            value = reader.text();
        }
        return value;
    }

    public static Document parseDocument(InputStream in) throws IOException, SAXException, ParserConfigurationException { return parse(in); }

    public static Element getChild(Element element, String name) { return child(element, name); }

    public static Element findChild(Element element, String name) { return child(element, name); }

    public static boolean hasChild(Element element, String name) { return child(element, name) != null; }

    public static NodeList getChildren(Element element, String name) { return children(element, name); }

    public static NodeList findAllChildren(Element element, String name) { return children(element, name); }

    public static NodeList getElements(Element element, String name) { return children(element, name); }

    public static boolean hasAttr(Element element, String name) { return hasAttribute(element, name); }

    public static boolean hasAttributeNS(Element element, String localName, String uri) { return attrNS(element, localName, uri) != null; }

    public static String getAttribute(Element element, String name) { return attr(element, name); }

    public static String attribute(Element element, String name) { return attr(element, name); }

    public static String getAttr(Element element, String name) { return attr(element, name); }

    public static String getString(Element element, String name) { return attr(element, name); }

    public static String getStringAttribute(Element element, String name) { return attr(element, name); }

    public static String getAttributeNS(Element element, String localName, String uri) { return attrNS(element, localName, uri); }

    public static int intAttribute(Element element, String name) { return intAttr(element, name); }

    public static int getIntAttribute(Element element, String name) { return intAttr(element, name); }

    public static int getInt(Element element, String name) { return intAttr(element, name); }

    public static double doubleAttribute(Element element, String name) { return doubleAttr(element, name); }

    public static double getDouble(Element element, String name) { return doubleAttr(element, name); }

    public static double getDoubleAttribute(Element element, String name) { return doubleAttr(element, name); }

    public static double getNumber(Element element, String name) { return doubleAttr(element, name); }

    public static double getNumberAttribute(Element element, String name) { return doubleAttr(element, name); }

    public static boolean booleanAttribute(Element element, String name) { return boolAttr(element, name); }

    public static boolean getBoolean(Element element, String name) { return boolAttr(element, name); }

    public static boolean getBooleanAttribute(Element element, String name) { return boolAttr(element, name); }

    public static Calendar getCalendar(Element element, String name) { return calendarAttr(element, name); }

    public static Calendar getDateAttribute(Element element, String name) { return calendarAttr(element, name); }

    public static String getText(Element element) { return text(element); }

    public static String getTextContent(Element element) { return text(element); }

    public static String textOf(Element element) { return text(element); }

    public static double getNumber(Element element) { return number(element); }

    public static double numberText(Element element) { return number(element); }

    public static Document parseXml(InputStream in) throws IOException, SAXException, ParserConfigurationException { return parse(in); }

    public static NodeList childList(Element element, String name) { return children(element, name); }

    public static String attrText(Element element, String name) { return attr(element, name); }

    public static String attrNs(Element element, String localName, String uri) { return attrNS(element, localName, uri); }

    public static int attrInt(Element element, String name) { return intAttr(element, name); }

    public static double attrDouble(Element element, String name) { return doubleAttr(element, name); }

    public static boolean attrBool(Element element, String name) { return boolAttr(element, name); }

    public static double readDouble(Element element) { return number(element); }
}
