/*
 * Holds the settings and encrypted values of a password key encryptor, parsed from the
 * keyEncryptors part of the encryption XML and written back as a keyEncryptor element. Reading
 * descends through three levels, from keyEncryptors to each keyEncryptor to each p_encryptedKey
 * element, whose attributes fill the public fields. Fields the XML leaves unset keep their
 * defaults. writeXml emits the current values whatever their source, so a parsed object can be
 * written back with its settings.
 */
package com.selnotia.encryption;

import com.selnotia.util.Base64Util;
import com.selnotia.xml.ElementReader;
import com.selnotia.xml.XmlException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class PasswordKeyEncryptor
{
    public String keyDataCipher = "AES";
    public String keyDataChaining = "ChainingModeCBC";
    public String keyDataHash = "SHA1";
    public int keyDataHashSize = 20;
    public int keyDataKeyBits = 128;
    public int keyDataSpinCount = 100000;
    /**
     * The blockSize attribute is read into and written from this field.
     */
    public int keyDataBlockSize = 16;
    public String cipherAlgorithm = "AES";
    public String cipherChaining = "ChainingModeCBC";
    /**
     * This array, saltValue and the two verifier arrays have no default; they hold only what the
     * XML or the caller supplied.
     */
    public byte[] encryptedKeyValue;
    public String hashAlgorithm = "SHA1";
    public int hashSize = 20;
    public int keyBits = 128;
    public int saltSize = 16;
    public byte[] saltValue;
    public int spinCount = 100000;
    public byte[] encryptedVerifierHashInput;
    public byte[] encryptedVerifierHashValue;

    public PasswordKeyEncryptor()
    {
    }

    /**
     * Processes only keyEncryptor children; when the XML holds several, each reads into the same
     * fields, so the values of the last one remain.
     */
    public void readKeyEncryptors(ElementReader reader) throws XmlException
    {
        for (Object element : reader.elements())
        {
            switch ((EncryptionInfo2.EncryptionElement) element)
            {
                case keyEncryptor:
                    readKeyEncryptor(reader);
                    break;
            }
        }

    }

    /**
     * Descends into each p_encryptedKey child of the current keyEncryptor; other children, and the
     * keyEncryptor's own attributes such as uri, are ignored.
     */
    public void readKeyEncryptor(ElementReader reader) throws XmlException
    {
        for (Object element : reader.elements())
        {
            switch ((EncryptionInfo2.EncryptionElement) element)
            {
                case p_encryptedKey:
                    readKeyEncryptorAttributes(reader);
                    break;
            }
        }

    }

    /**
     * Copies each recognized attribute into its field: integers through intValue, names as text,
     * and binary values base64-decoded. An absent attribute leaves its field as it was, so
     * defaults survive partial XML, and unknown attributes are skipped.
     */
    public void readKeyEncryptorAttributes(ElementReader reader) throws XmlException
    {
        for (Object attributeName : reader.attributes())
        {
            switch ((EncryptionInfo2.EncryptionAttribute) attributeName)
            {
                case spinCount:
                    spinCount = reader.intValue();
                    break;
                case saltSize:
                    saltSize = reader.intValue();
                    break;
                // The blockSize attribute maps to keyDataBlockSize rather than to a field of its
                // own; writeXml writes the same field back, so the value survives a round trip.
                case blockSize:
                    keyDataBlockSize = reader.intValue();
                    break;
                case keyBits:
                    keyBits = reader.intValue();
                    break;
                case hashSize:
                    hashSize = reader.intValue();
                    break;
                case cipherAlgorithm:
                    cipherAlgorithm = reader.stringValue();
                    break;
                case cipherChaining:
                    cipherChaining = reader.stringValue();
                    break;
                case hashAlgorithm:
                    hashAlgorithm = reader.stringValue();
                    break;
                case saltValue:
                    saltValue = Base64Util.decode(reader.stringValue());
                    break;
                case encryptedVerifierHashInput:
                    encryptedVerifierHashInput = Base64Util.decode(reader.stringValue());
                    break;
                case encryptedVerifierHashValue:
                    encryptedVerifierHashValue = Base64Util.decode(reader.stringValue());
                    break;
                case encryptedKeyValue:
                    encryptedKeyValue = Base64Util.decode(reader.stringValue());
                    break;
            }
        }
    }

    /**
     * Writes a keyEncryptor element carrying the password uri and one nested p:encryptedKey
     * element whose attributes are the current field values; the two writeEndElement calls close
     * both, leaving the caller's keyEncryptors element open.
     */
    public void writeXml(XMLStreamWriter xmlWriter) throws XMLStreamException
    {
        xmlWriter.writeStartElement("keyEncryptor");
        xmlWriter.writeAttribute("uri", "http://schemas.microsoft.com/office/2006/keyEncryptor/password");
        xmlWriter.writeStartElement("p", "encryptedKey", "http://schemas.microsoft.com/office/2006/keyEncryptor/password");
        xmlWriter.writeAttribute("spinCount", String.valueOf(spinCount));
        xmlWriter.writeAttribute("saltSize", String.valueOf(saltSize));
        xmlWriter.writeAttribute("blockSize", String.valueOf(keyDataBlockSize));
        xmlWriter.writeAttribute("keyBits", String.valueOf(keyBits));
        xmlWriter.writeAttribute("hashSize", String.valueOf(hashSize));
        xmlWriter.writeAttribute("cipherAlgorithm", String.valueOf(cipherAlgorithm));
        xmlWriter.writeAttribute("cipherChaining", String.valueOf(cipherChaining));
        xmlWriter.writeAttribute("hashAlgorithm", String.valueOf(hashAlgorithm));
        // Byte arrays are base64-encoded, the inverse of the decoding done when reading.
        xmlWriter.writeAttribute("saltValue", Base64Util.encode(saltValue));
        xmlWriter.writeAttribute("encryptedVerifierHashInput", Base64Util.encode(encryptedVerifierHashInput));
        xmlWriter.writeAttribute("encryptedVerifierHashValue", Base64Util.encode(encryptedVerifierHashValue));
        xmlWriter.writeAttribute("encryptedKeyValue", Base64Util.encode(encryptedKeyValue));
        xmlWriter.writeEndElement();
        xmlWriter.writeEndElement();
    }
}
