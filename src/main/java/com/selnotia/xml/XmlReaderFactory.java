/*
 * Builds the readers for an XML stream. createReader turns the element and attribute enum classes
 * into bindings over the same mapping, with the attribute flag false for elements and true for
 * attributes, creates a new StAX input factory for each call, and hands these with the stream and
 * options to an XmlValueReader. build and open delegate to createReader unchanged. createBinding
 * is also used by readers that derive new bindings later.
 */
package com.selnotia.xml;

import com.selnotia.util.CacheOwner;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;

public class XmlReaderFactory {

    /**
     * Creates the StAX input factory, falling back to the implementation
     * visible to this class loader.
     */
    private XMLInputFactory createFactory() {
        XMLInputFactory factory;
        try {
            factory = XMLInputFactory.newInstance();
        } catch (Throwable t1) {
            // Any Throwable from the default lookup, such as a configuration error, falls back to
            // resolving the factory through this class's own class loader.
            factory = XMLInputFactory.newInstance(
                    "javax.xml.stream.XMLInputFactory", getClass().getClassLoader());
        }
        // do not process DTDs or resolve external entities
        if (factory.isPropertySupported(XMLInputFactory.SUPPORT_DTD)) {
            // Each property is set only when the factory reports support for it, because
            // setProperty rejects properties it does not know with IllegalArgumentException.
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        }
        if (factory.isPropertySupported(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES)) {
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        }
        return factory;
    }

    public ElementReader createReader(
            XmlMapping mapping,
            Class element,
            Class attribute,
            InputStream stream,
            CacheOwner options)
            throws XmlException {

        // The element binding goes first and the attribute binding second; the reader's
        // constructor fails with AssertionError if their attribute flags come in the other order.
        return new XmlValueReader(this, createBinding(element, mapping, false),
                createBinding(attribute, mapping, true), stream, createFactory(),
                mapping, options);

    }

    public ElementReader build(XmlMapping mapping, Class element, Class attribute, InputStream stream, CacheOwner options)
            throws XmlException {
        return createReader(mapping, element, attribute, stream, options);
    }

    public ElementReader open(XmlMapping mapping, Class element, Class attribute, InputStream stream, CacheOwner options)
            throws XmlException {
        return createReader(mapping, element, attribute, stream, options);
    }

    public XmlBinding createBinding(
            Class enumClass,
            XmlMapping mapping,
            boolean isAttribute) {

        return new XmlBinding(enumClass, mapping, isAttribute);
    }
}
