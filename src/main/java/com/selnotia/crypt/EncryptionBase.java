package com.selnotia.crypt;

import com.selnotia.encryption.BlockCipher;
import com.selnotia.encryption.CryptoUtils;
import com.selnotia.encryption.EncryptionInfo2;
import com.selnotia.encryption.EncryptionVerifier;
import com.selnotia.encryption.HashUtils;
import com.selnotia.encryption.ByteUtils;
import com.selnotia.io.DirectoryEntry;
import com.selnotia.io.EntryStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Reads a password-protected package with standard encryption: the EncryptionInfo stream of the
 * compound file gives the key's salt and a verifier, and the EncryptedPackage stream holds the
 * package's size followed by the package encrypted with AES, block by block.
 */
public class EncryptionBase {
    protected EncryptionInfo2 encryptionInfo;
    protected DirectoryEntry storage;
    protected byte[] secretKey;

    public void load(DirectoryEntry root) throws IOException {
        storage = root;
        EntryStream info = root.openStream("EncryptionInfo", 16);
        try {
            encryptionInfo = new EncryptionInfo2(info);
        }
        finally {
            info.close();
        }
    }

    public boolean verifyPassword(String password) {
        return setPassword(password);
    }

    public ByteArrayOutputStream decrypt() throws IOException {
        return decryptPackage();
    }

    /**
     * Derives the key from the password and keeps it when it decrypts the verifier to a value
     * whose SHA-1 hash is the decrypted verifier hash.
     */
    public boolean setPassword(String password) {
        EncryptionVerifier verifier = encryptionInfo.verifier;
        byte[] key = CryptoUtils.deriveKey(password, verifier.getSalt(), encryptionInfo.header.getKeySize() / 8);
        if (key == null)
            return false;
        BlockCipher cipher = new BlockCipher(BlockCipher.AES_128, key);
        byte[] plain = CryptoUtils.transform(verifier.getEncryptedVerifier(), false, 16, cipher);
        byte[] hash = CryptoUtils.transform(verifier.getEncryptedVerifierHash(), false, 16, cipher);
        byte[] expected = HashUtils.sha1(plain);
        if (hash.length < expected.length || !regionEquals(expected, 0, hash, 0, expected.length))
            return false;
        secretKey = key;
        return true;
    }

    public ByteArrayOutputStream decryptPackage() throws IOException {
        EntryStream stream = storage.openStream("EncryptedPackage", 16);
        int length;
        byte[] data;
        try {
            byte[] size = new byte[8];
            stream.read(size, 0, 8);
            length = ByteUtils.toInt32(size, 0);
            data = new byte[(int) stream.length() - 8];
            stream.read(data, 0, data.length);
        }
        finally {
            stream.close();
        }
        byte[] plain = CryptoUtils.transform(data, false, 16, new BlockCipher(BlockCipher.AES_128, secretKey));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(plain, 0, Math.min(length, plain.length));
        return out;
    }

    public static boolean bytesEqual(byte[] a, byte[] b) {
        return a != null && b != null && a.length == b.length && regionEquals(a, 0, b, 0, a.length);
    }

    public static boolean regionEquals(byte[] a, int aOff, byte[] b, int bOff, int len) {
        if (a == null || b == null || aOff + len > a.length || bOff + len > b.length)
            return false;
        for (int i = 0; i < len; i++)
            if (a[aOff + i] != b[bOff + i])
                return false;
        return true;
    }
}
