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
}
