package com.selnotia.crypt;

import com.selnotia.encryption.BlockCipher;
import com.selnotia.encryption.ByteUtils;
import com.selnotia.encryption.CryptoUtils;
import com.selnotia.encryption.DataSpaceInfo;
import com.selnotia.encryption.EncryptionHeader;
import com.selnotia.encryption.EncryptionInfo2;
import com.selnotia.encryption.EncryptionVerifier;
import com.selnotia.encryption.EntryTable;
import com.selnotia.encryption.NamedValue;
import com.selnotia.encryption.ProviderInfo;
import com.selnotia.encryption.Section;
import com.selnotia.encryption.StringTable;
import com.selnotia.encryption.SummaryHeader;
import com.selnotia.io.DirectoryEntry;
import com.selnotia.io.EntryStream;
import com.selnotia.io.InputSource;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

public class EncryptedPackageWriter {

    private static int cipherAlgId = 0x660E;
    private static String providerName = "Microsoft Enhanced RSA and AES Cryptographic Provider (Prototype)";
    private static int headerFlags = 0x00000024;
    private static int keyFlags = 24;
    private static int versionNumber = 131075;
    private static int saltSize = 16;
    private static int hashAlgId = 32772;   /*CALG_SHA1*/

    protected byte[] randomBytes(int len) {
        byte[] bytes;
        bytes = new byte[len];
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < bytes.length; i++) {
            int byt = random.nextInt(256);
            bytes[i] = (byte) byt;
        }
        return bytes;
    }

    private byte[] encryptWithKey(byte[] src, byte[] key) {
        BlockCipher state = new BlockCipher(BlockCipher.AES_128, key);
        return CryptoUtils.transform(src, true, key.length, state);
    }

    public void encryptPackage(InputSource stream, String password, DirectoryEntry storage) throws IOException {
        byte[] key = writeEncryptionInfo(storage, password);
        writeDataSpaces(storage);

        //write stream
        EntryStream ds;
        ds = storage.createStream("EncryptedPackage", 18);
        // total length without headers
        byte[] bDocumentSizeLe = ByteUtils.toBytes(stream.length());
        try {
            ds.write(bDocumentSizeLe, 0, 8);
            writeEncryptedStream(stream, key, ds);
        } finally {
            ds.close();
        }

    }

    private void writeEncryptedStream(InputSource from, byte[] key, EntryStream to) throws IOException {
        BlockCipher cipherState = new BlockCipher(BlockCipher.AES_128, key);
        byte[] readBuf = new byte[16];
        byte[] resultBuf = new byte[16];
        int n;
        while ((n = from.read(readBuf, 0, readBuf.length)) > 0) {
            // a short read is filled up from the source, and the last block padded with zeros
            int k;
            while (n < readBuf.length && (k = from.read(readBuf, n, readBuf.length - n)) > 0)
                n += k;
            Arrays.fill(readBuf, n, readBuf.length, (byte) 0);
            cipherState.encrypt(readBuf, resultBuf);
            to.write(resultBuf, 0, resultBuf.length);
        }
    }

    private void writeDataSpaces(DirectoryEntry root) throws IOException {
        if (root == null) {
            throw new IOException("root");
        }
        DirectoryEntry dataSpaces = root.createStorage("\u0006DataSpaces",18);
        writeDataSpaceInfo(dataSpaces);
        writeTransformInfo(dataSpaces);
        writeVersionStream(dataSpaces);
        writeDataSpaceMap(dataSpaces);
        dataSpaces.close();
    }

    private byte[] writeEncryptionInfo(DirectoryEntry storage, String password) throws IOException {
        byte[] keySalt = randomBytes(saltSize);

        byte[] key = CryptoUtils.deriveKey(password, keySalt, 16);

        byte[] vlb = randomBytes(16);

        EntryStream s;
        s = storage.createStream("EncryptionInfo", 18);
        try {
            EncryptionInfo2 encInfoBuilder = new EncryptionInfo2();
            encInfoBuilder.version = versionNumber;
            encInfoBuilder.flags = headerFlags;
            {
                EncryptionHeader eh = encInfoBuilder.header;
                eh.setFlags(headerFlags);
                eh.setAlgId(cipherAlgId);
                eh.setAlgIdHash(hashAlgId);
                eh.setKeySize(128);  //  AES 128
                eh.setProviderType(keyFlags);
                eh.setReserved1(0);
                eh.setReserved2(0);
                eh.setCspName(providerName);
            }
            {
                EncryptionVerifier ev = encInfoBuilder.verifier;
                ev.setSalt(keySalt);
                ev.setEncryptedVerifier(encryptWithKey(vlb, key));
                MessageDigest md = MessageDigest.getInstance("SHA");
                byte[] vlb_digest = md.digest(vlb);
                int mod = vlb_digest.length % 16;
                ev.setVerifierHashSize(vlb_digest.length);
                if (mod != 0) {
                    byte[] vlb_digest_padded = CryptoUtils.concat(vlb_digest, new byte[16 - mod]);
                    vlb_digest = vlb_digest_padded;
                }
                ev.setEncryptedVerifierHash(encryptWithKey(vlb_digest, key));
            }
            encInfoBuilder.write(s);
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            s.close();
        }
        return key;
    }

    protected void writeDataSpaceInfo(DirectoryEntry dataSpaces) throws IOException {
        DirectoryEntry infoDirectory = dataSpaces.createStorage("DataSpaceInfo", 18);
        EntryStream s = infoDirectory.createStream("StrongEncryptionDataSpace", 18);

        StringTable dsrw = new StringTable();
        List refs = dsrw.getStrings();
        refs.add("StrongEncryptionTransform");
        dsrw.write(s);
        s.close();
        infoDirectory.close();
    }

    protected void writeDataSpaceMap(DirectoryEntry storage) throws IOException {
        if (storage == null) {
            throw new IOException("dataSpaces");
        }

        EntryTable dsmw = new EntryTable();
        Section dsme = new Section();
        NamedValue dsre = new NamedValue(0, "EncryptedPackage");
        List dsmel = dsmw.getEntries();
        dsmel.add(dsme);
        List re = dsme.getItems();
        re.add(dsre);
        dsme.setName("StrongEncryptionDataSpace");

        EntryStream s;
        s = storage.createStream("DataSpaceMap", 18);
        dsmw.write(s);
        s.close();
    }

    protected void writeTransformInfo(DirectoryEntry dataSpaces) throws IOException {
        DirectoryEntry transformInfo = dataSpaces.createStorage("TransformInfo",18);
        DirectoryEntry s1
                = transformInfo.createStorage("StrongEncryptionTransform",18);
        EntryStream s = s1.createStream("\u0006Primary",18);
        SummaryHeader st = new SummaryHeader();
        st.setFormatVersion(1);
        st.setName("{FF9A3F03-56EF-4613-BDD5-5A41C1D07246}");
        st.setDescription("Microsoft.Container.EncryptionTransform");
        st.setFlags(1);
        st.setCodePage(1);
        st.setReserved(1);
        st.write(s);
        ProviderInfo cipherNameWriter = new ProviderInfo();
        cipherNameWriter.setName("AES128");
        cipherNameWriter.write(s);
        s.close();
        s1.close();
        transformInfo.close();
    }

    protected void writeVersionStream(DirectoryEntry dataSpaces) throws IOException {
        if (dataSpaces == null) {
            throw new IOException("dataSpaces");
        }
        EntryStream s = dataSpaces.createStream("Version",18);
        DataSpaceInfo versionWriter = new DataSpaceInfo();
        versionWriter.write(s);
        s.close();
    }
}
