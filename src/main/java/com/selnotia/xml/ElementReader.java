package com.selnotia.xml;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Streaming reader over one XML part. children() walks the child elements of the current element
 * and attributes() its attributes, each as enum constants; while the attributes are walked, the
 * value readers return the current attribute's value, otherwise they read the element's text.
 * The names after the core methods are the other names callers use for them.
 */
public interface ElementReader {

    void close() throws XmlException;

    Iterable children();

    Iterable children(Enum filter);

    Iterable attributes();

    Iterable attributes(Enum filter);

    String text() throws XmlException;

    String serialize(Iterator manifests, HashMap relationshipIds) throws XmlException;

    int readInt() throws XmlException, NumberFormatException;

    double readDouble() throws XmlException, NumberFormatException;

    boolean readBoolean() throws XmlException;

    Calendar readDate() throws XmlException, IllegalArgumentException;

    ElementReader derive(XmlMapping newMapping, Class elementEnum, Class attributeEnum) throws XmlException;

    default Iterable elements() { return children(); }

    default Iterable elements(Enum filter) { return children(filter); }

    default Iterable elementsNamed(Enum filter) { return children(filter); }

    default Iterable childElements() { return children(); }

    default Iterable childElements(Enum filter) { return children(filter); }

    default Iterable getElements() { return children(); }

    default Iterable getChildren() { return children(); }

    default Iterable getAttributes() { return attributes(); }

    default String value() throws XmlException { return text(); }

    default String getValue() throws XmlException { return text(); }

    default String getText() throws XmlException { return text(); }

    default String stringValue() throws XmlException { return text(); }

    default String referenceValue() throws XmlException { return text(); }

    default String getStringValue() throws XmlException { return text(); }

    default int intValue() throws XmlException { return readInt(); }

    default int getIntValue() throws XmlException { return readInt(); }

    default int getInt() throws XmlException { return readInt(); }

    default double doubleValue() throws XmlException { return readDouble(); }

    default double getDouble() throws XmlException { return readDouble(); }

    default boolean booleanValue() throws XmlException { return readBoolean(); }

    default boolean getBooleanValue() throws XmlException { return readBoolean(); }

    default boolean getBoolean() throws XmlException { return readBoolean(); }

    default Calendar calendarValue() throws XmlException { return readDate(); }

    default String readXml(Iterator manifests, HashMap relationshipIds) throws XmlException { return serialize(manifests, relationshipIds); }

    default String readRawXml(Iterator manifests, HashMap relationshipIds) throws XmlException { return serialize(manifests, relationshipIds); }

    default String readVector(Iterator manifests, HashMap relationshipIds) throws XmlException { return serialize(manifests, relationshipIds); }

    default ElementReader subReader(XmlMapping m, Class elementEnum, Class attributeEnum) throws XmlException { return derive(m, elementEnum, attributeEnum); }

    default ElementReader createReader(XmlMapping m, Class elementEnum, Class attributeEnum) throws XmlException { return derive(m, elementEnum, attributeEnum); }
}
