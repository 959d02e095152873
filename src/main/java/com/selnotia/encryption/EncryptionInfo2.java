/*
 * Reads and writes an encryption-info block whose first two integers, version and flags, choose
 * between two layouts. When version is 0x00040004 (agile mode), the rest of the stream is an XML
 * document that is parsed into key data, data integrity and password key encryptor objects and
 * written back through StAX. Any other version uses a binary EncryptionHeader followed by an
 * EncryptionVerifier. Write mirrors the stream constructor, so a block that was read is written
 * back in the layout it came in. The two enums list the element and attribute names the parsers
 * switch on.
 */
package com.selnotia.encryption;

import com.selnotia.io.RandomReader;
import com.selnotia.io.RandomWriter;
import com.selnotia.xml.ElementReader;
import com.selnotia.xml.XmlException;
import com.selnotia.xml.XmlMapping;
import com.selnotia.xml.XmlReaderFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

public class EncryptionInfo2
{
    /**
     * keyData, passwordKeyEncryptor and dataIntegrity are used only in agile mode; the stream
     * constructor leaves each null unless the XML holds the matching element.
     */
    public EncryptionInfo keyData;
    public PasswordKeyEncryptor passwordKeyEncryptor;
    public DataIntegrity dataIntegrity;
    /**
     * Header and verifier are used only in standard mode; they start as empty objects so either
     * constructor can fill or write them.
     */
    public EncryptionHeader header = new EncryptionHeader();
    public int flags;
    /**
     * Defaults to 0, so an object built with the no-argument constructor takes the standard branch
     * in write until this is set to 0x00040004.
     */
    public int version;
    public EncryptionVerifier verifier = new EncryptionVerifier();

    public EncryptionInfo2()
    {
        passwordKeyEncryptor = new PasswordKeyEncryptor();
        dataIntegrity = new DataIntegrity();
        keyData = new EncryptionInfo();
    }

    /**
     * Reads version, then flags, each 4 bytes, before deciding how to read the rest.
     */
    public EncryptionInfo2(RandomReader stream) throws IOException
    {
        byte[] buffer = new byte[4];
        this.version = BinaryIo.readInt32(stream, buffer);
        this.flags = BinaryIo.readInt32(stream, buffer);

        if (this.version == 0x00040004) //Agile mode
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int length = 1024;
            byte[] buf = new byte[length];
            int offset = 0;
            int read;
            // Reads in 1024-byte chunks until read reports no more bytes, so the XML is taken to
            // run to the end of the stream.
            while ((read = stream.read(buf, 0, length)) > 0)
            {
                bos.write(buf, 0, read);
            }
            try
            {
                parseXml(bos.toByteArray());
            }
            catch (XmlException e)
            {
                // Parse failures surface as IOException, the only checked exception this
                // constructor declares.
                throw new IOException(e);
            }
        }
        else //Standard mode
        {
            // The header must be read before the verifier, since header.read leaves the position
            // just past the header, where the verifier starts.
            this.header.read(stream);
            this.verifier.read(stream);
        }
    }

    /**
     * Walks the document's elements; for each keyData, dataIntegrity or keyEncryptors element it
     * replaces the field with a fresh object, which reads from the reader at that element. Other
     * elements are ignored, and a repeated element replaces the earlier result.
     */
    private void parseXml(byte[] data) throws XmlException
    {
        ByteArrayInputStream bios = new ByteArrayInputStream(data);
        XmlReaderFactory rf = new XmlReaderFactory();
        // Sets the default namespace for the document, with the prefix p bound to the password key
        // encryptor namespace.
        XmlMapping mapping = new XmlMapping("http://schemas.microsoft.com/office/2006/encryption");
        mapping.addNamespace("p", "http://schemas.microsoft.com/office/2006/keyEncryptor/password");
        ElementReader reader = rf.createReader(mapping, EncryptionElement.class, EncryptionAttribute.class, bios, null);
        for (Object element : reader.elements())
        {
            switch ((EncryptionElement) element)
            {
                case keyData:
                    keyData = new EncryptionInfo();
                    keyData.read(reader);
                    break;
                case dataIntegrity:
                    dataIntegrity = new DataIntegrity();
                    dataIntegrity.readFields(reader);
                    break;
                case keyEncryptors:
                    passwordKeyEncryptor = new PasswordKeyEncryptor();
                    passwordKeyEncryptor.readKeyEncryptors(reader);
                    break;
            }

        }
    }

    /**
     * Writes version and flags first, in the order the stream constructor reads them.
     */
    public void write(RandomWriter forest) throws IOException
    {
        BinaryIo.writeInt32(forest, this.version);
        BinaryIo.writeInt32(forest, this.flags);
        if (this.version == 0x00040004)//agile mode
        {

            XMLStreamWriter xmlWriter = null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try
            {
                // The XML is built in memory and copied to the writer only once complete, so a
                // failure part-way writes none of the document.
                xmlWriter = (XMLOutputFactory.newInstance()).createXMLStreamWriter(bos, "UTF-8");
                xmlWriter.writeStartDocument();
                xmlWriter.writeStartElement("", "encryption", "http://schemas.microsoft.com/office/2006/encryption");
                xmlWriter.writeDefaultNamespace("http://schemas.microsoft.com/office/2006/encryption");
                xmlWriter.writeNamespace("p", "http://schemas.microsoft.com/office/2006/keyEncryptor/password");

                keyData.writeXml(xmlWriter);

                // dataIntegrity is optional; when it is null the element is left out.
                if (dataIntegrity != null)
                {
                    dataIntegrity.writeXml(xmlWriter);
                }

                xmlWriter.writeStartElement("keyEncryptors");
                passwordKeyEncryptor.writeXml(xmlWriter);
                xmlWriter.writeEndElement();
                // writeEndDocument also closes the still-open encryption root element.
                xmlWriter.writeEndDocument();
                // Flushes so that all buffered XML reaches bos before its bytes are taken.
                xmlWriter.flush();
                byte[] buffer = bos.toByteArray();
                forest.write(buffer, 0, buffer.length);
            }
            catch (Throwable t)
            {
                // Any failure, including runtime errors, is reported as IOException.
                throw new IOException(t);
            }
        }
        else//standard mode
        {
            // Uses the same order as the stream constructor: header, then verifier.
            this.header.write(forest);
            this.verifier.write(forest);
        }
    }

    /**
     * Element names the parsers switch on; the writeXml methods emit the same names, with
     * encryptedKey written under the p prefix.
     */
    public enum EncryptionElement
    {
        keyData,
        dataIntegrity,
        keyEncryptors,
        keyEncryptor,
        p_encryptedKey
    }

    /**
     * Attribute names the parsers switch on; only those named in a switch are stored, and the rest
     * are passed over.
     */
    public enum EncryptionAttribute
    {
        saltSize,
        blockSize,
        keyData,
        keyBits,
        hashSize,
        cipherAlgorithm,
        cipherChaining,
        hashAlgorithm,
        saltValue,
        encryptedHmacKey,
        encryptedHmacValue,
        spinCount,
        encryptedVerifierHashInput,
        encryptedVerifierHashValue,
        encryptedKeyValue,
        dataIntegrity
    }
}
