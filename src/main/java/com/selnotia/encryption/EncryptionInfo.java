/*
 * Carries the key-data parameters of an encryption setup: the salt, block, key and hash sizes, the
 * cipher, the chaining mode, the hash name and the salt bytes. They are read from an XML element's
 * attributes and written back as a keyData element. read overwrites only the fields whose
 * attributes it meets, so absent attributes keep the defaults declared below.
 */
package com.selnotia.encryption;

import com.selnotia.util.Base64Util;
import com.selnotia.xml.ElementReader;
import com.selnotia.xml.XmlException;

import java.util.Iterator;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class EncryptionInfo {
    /**
     * Each value is fetched from the reader right after the iterator yields its attribute.
     * saltValue arrives as Base64 text and is decoded to bytes.
     */
    public void read(ElementReader reader) throws XmlException {
        Iterator it = reader.getAttributes().iterator();
        while (it.hasNext()) {
            EncryptionInfo2.EncryptionAttribute attr = (EncryptionInfo2.EncryptionAttribute) it.next();
            switch (attr) {
                case saltSize:
                    this.saltSize = reader.getIntValue();
                    break;
                case blockSize:
                    this.blockSize = reader.getIntValue();
                    break;
                case keyBits:
                    this.keyBits = reader.getIntValue();
                    break;
                case hashSize:
                    this.hashSize = reader.getIntValue();
                    break;
                case cipherAlgorithm:
                    this.cipherAlgorithm = reader.getStringValue();
                    break;
                case cipherChaining:
                    this.cipherChaining = reader.getStringValue();
                    break;
                case hashAlgorithm:
                    this.hashAlgorithm = reader.getStringValue();
                    break;
                case saltValue:
                    this.saltValue = Base64Util.decode(reader.getStringValue());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Writes all eight attributes in a fixed order, whichever ones read saw. saltValue is
     * Base64-encoded, the form that read decodes.
     */
    public void writeXml(XMLStreamWriter o) throws XMLStreamException {
        o.writeStartElement("keyData");
        o.writeAttribute("saltSize", String.valueOf(this.saltSize));
        o.writeAttribute("blockSize", String.valueOf(this.blockSize));
        o.writeAttribute("keyBits", String.valueOf(this.keyBits));
        o.writeAttribute("hashSize", String.valueOf(this.hashSize));
        o.writeAttribute("cipherAlgorithm", String.valueOf(this.cipherAlgorithm));
        o.writeAttribute("cipherChaining", String.valueOf(this.cipherChaining));
        o.writeAttribute("hashAlgorithm", String.valueOf(this.hashAlgorithm));
        o.writeAttribute("saltValue", Base64Util.encode(this.saltValue));
        o.writeEndElement();
    }

    /**
     * The defaults describe 128-bit AES in CBC mode with a 16-byte salt and block, and the 20-byte
     * SHA-1 hash.
     */
    public int blockSize = 16;
    public String cipherAlgorithm = "AES";
    public String cipherChaining = "ChainingModeCBC";
    public String hashAlgorithm = "SHA1";
    public int hashSize = 20;
    public int keyBits = 128;
    public int saltSize = 16;
    public byte[] saltValue;
}
