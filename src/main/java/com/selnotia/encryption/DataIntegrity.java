/*
 * Holds the two base64-encoded attributes of the dataIntegrity XML element, filling them from an
 * ElementReader during parsing and writing them back as a dataIntegrity element through a StAX
 * writer.
 */
package com.selnotia.encryption;

import com.selnotia.util.Base64Util;
import com.selnotia.xml.ElementReader;
import com.selnotia.xml.XmlException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class DataIntegrity
{
    public byte[] encryptedHmacKey;
    public byte[] encryptedHmacValue;

    public DataIntegrity()
    {
    }

    /**
     * Walks the attributes of the element the reader is positioned on; each matching attribute's
     * text is base64-decoded into its field, and any other attribute is ignored, leaving the
     * fields unchanged.
     */
    public void readFields(ElementReader reader) throws XmlException
    {
        for (Object attributeName : reader.attributes())
        {
            switch ((EncryptionInfo2.EncryptionAttribute) attributeName)
            {
                case encryptedHmacKey:
                    encryptedHmacKey = Base64Util.decode(reader.stringValue());
                    break;
                case encryptedHmacValue:
                    encryptedHmacValue = Base64Util.decode(reader.stringValue());
                    break;
            }
        }
    }

    /**
     * Emits an empty dataIntegrity element whose two attributes are the base64 text of the current
     * byte arrays, key before value.
     */
    public void writeXml(XMLStreamWriter xmlWriter) throws XMLStreamException
    {
        xmlWriter.writeStartElement("dataIntegrity");
        xmlWriter.writeAttribute("encryptedHmacKey", Base64Util.encode(encryptedHmacKey));
        xmlWriter.writeAttribute("encryptedHmacValue", Base64Util.encode(encryptedHmacValue));
        xmlWriter.writeEndElement();
    }
}
