package com.selnotia.xml;

import com.selnotia.util.CacheOwner;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;

/**
 * The cursor the SpreadsheetML reader walks a document with: the stream cursor over a document
 * read from a stream.
 */
public class XmlReaderWrapper extends XmlStreamCursor {

    public XmlReaderWrapper(InputStream stream, XMLInputFactory factory, CacheOwner options) throws XmlException {
        super(stream, factory, options);
    }

    /** A text as the SpreadsheetML writer escapes it (XmlWriter.escape): each character XML can't hold as _xHHHH_. */
    @Override
    public String text() throws XmlException {
        return com.selnotia.util.XmlEscaper.unescapeXml(super.text());
    }
}
