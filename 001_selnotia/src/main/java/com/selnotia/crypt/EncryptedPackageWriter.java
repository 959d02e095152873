package com.selnotia.crypt;

import com.selnotia.storage.DataSink;
import com.selnotia.storage.DocumentStream;
import com.selnotia.storage.Storage;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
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
        CipherState state = new CipherState(CipherState.mode, key);
        return CryptoUtil.crypt(src, true, key.length, state);
    }

    public void encryptPackage(DocumentStream stream, String password, Storage storage) throws IOException {
        byte[] key = writeEncryptionInfo(storage, password);
        writeDataSpaces(storage);

        //write stream
        DataSink ds;
        ds = storage.createStream("EncryptedPackage", 18);
        // total length without headers
        byte[] bDocumentSizeLe = LittleEndian.getLongBytes(stream.length());
        ds.write(bDocumentSizeLe, 0, 8);
        writeEncryptedStream(stream, key, ds);
        ds.close();

    }

    private void writeEncryptedStream(DocumentStream from, byte[] key, DataSink to) throws IOException {
        CipherState cipherState = new CipherState(CipherState.mode, key);
        byte[] readBuf = new byte[16];
        byte[] resultBuf = new byte[16];
        while (from.read(readBuf, 0, readBuf.length) > 0) {
            cipherState.processBlock(readBuf, resultBuf);
            to.write(resultBuf, 0, resultBuf.length);
        }
    }

    private void writeDataSpaces(Storage root) throws IOException {
        if (root == null) {
            throw new IOException("root");
        }
        Storage dataSpaces = root.createStorage("\u0006DataSpaces",18);
        writeDataSpaceInfo(dataSpaces);
        writeTransformInfo(dataSpaces);
        writeVersionStream(dataSpaces);
        writeDataSpaceMap(dataSpaces);
        dataSpaces.close();
    }

    private byte[] writeEncryptionInfo(Storage storage, String password) throws IOException {
        byte[] keySalt = randomBytes(saltSize);

        byte[] key = CryptoUtil.deriveKey(password, keySalt, 16);

        byte[] vlb = randomBytes(16);

        DataSink s;
        s = storage.createStream("EncryptionInfo", 18);
        try {
            EncryptionInfoBuilder encInfoBuilder = new EncryptionInfoBuilder();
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
                    byte[] vlb_digest_padded = CryptoUtil.concat(vlb_digest, new byte[16 - mod]);
                    vlb_digest = vlb_digest_padded;
                }
                ev.setEncryptedVerifierHash(encryptWithKey(vlb_digest, key));
            }
            encInfoBuilder.write(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        s.close();
        return key;
    }

    protected void writeDataSpaceInfo(Storage dataSpaces) throws IOException {
        Storage infoDirectory = dataSpaces.createStorage("DataSpaceInfo", 18);
        DataSink s = infoDirectory.createStream("StrongEncryptionDataSpace", 18);

        DataSpaceInfoWriter dsrw = new DataSpaceInfoWriter();
        List refs = dsrw.getTransformReferences();
        refs.add("StrongEncryptionTransform");
        dsrw.write(s);
        s.close();
        infoDirectory.close();
    }

    protected void writeDataSpaceMap(Storage storage) throws IOException {
        if (storage == null) {
            throw new IOException("dataSpaces");
        }

        DataSpaceMapWriter dsmw = new DataSpaceMapWriter();
        DataSpaceMapEntry dsme = new DataSpaceMapEntry();
        DataSpaceReference dsre = new DataSpaceReference(0, "EncryptedPackage");
        List dsmel = dsmw.getEntries();
        dsmel.add(dsme);
        List re = dsme.getReferences();
        re.add(dsre);
        dsme.setDataSpaceName("StrongEncryptionDataSpace");

        DataSink s;
        s = storage.createStream("DataSpaceMap", 18);
        dsmw.write(s);
        s.close();
    }

    protected void writeTransformInfo(Storage dataSpaces) throws IOException {
        Storage transformInfo = dataSpaces.createStorage("TransformInfo",18);
        Storage s1
                = transformInfo.createStorage("StrongEncryptionTransform",18);
        DataSink s = s1.createStream("\u0006Primary",18);
        StyleTable st = new StyleTable();
        st.setTransformType(1);
        st.setTransformId("{FF9A3F03-56EF-4613-BDD5-5A41C1D07246}");
        st.setTransformName("Microsoft.Container.EncryptionTransform");
        st.setReaderVersion(1);
        st.setUpdaterVersion(1);
        st.setWriterVersion(1);
        st.write(s);
        CipherNameWriter cipherNameWriter = new CipherNameWriter();
        cipherNameWriter.setCipherName("AES128");
        cipherNameWriter.write(s);
        s.close();
        s1.close();
        transformInfo.close();
    }

    protected void writeVersionStream(Storage dataSpaces) throws IOException {
        if (dataSpaces == null) {
            throw new IOException("dataSpaces");
        }
        DataSink s = dataSpaces.createStream("Version",18);
        VersionWriter versionWriter = new VersionWriter();
        versionWriter.write(s);
        s.close();
    }
}
