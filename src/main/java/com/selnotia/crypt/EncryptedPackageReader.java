/*
 * Decrypts a password-protected package held in the inherited storage, choosing between a SHA-1
 * path and an agile SHA-512 path. setPassword must run first: it sets the agile flag and derives
 * secretKey by checking the password verifier, and every later helper branches on that flag and
 * uses that key. decryptPackage then checks an HMAC over the whole EncryptedPackage stream and
 * reads its 8-byte size prefix. It decrypts the rest in 4096-byte segments, each with its own IV
 * derived from the salt and the segment index, and trims the result to the declared size.
 */
package com.selnotia.crypt;

import com.selnotia.encryption.ByteUtils;
import com.selnotia.encryption.HashUtils;
import com.selnotia.encryption.PasswordKeyEncryptor;
import com.selnotia.io.EntryStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Extends EncryptionBase, which supplies encryptionInfo, storage and secretKey; the only state
 * added here is the agile flag.
 */
public class EncryptedPackageReader extends EncryptionBase {

    public enum ExcelVersion {

        Excel97to2003,
        Excel2007,
        Excel2010
    }
    /**
     * Stays false until setPassword runs, so the decrypt helpers take the SHA-1 path if they are
     * called earlier.
     */
    private boolean agile = false;

    /**
     * Computes HMAC-SHA1 over the stream's bytes, using a key decrypted from hmacKeyData. It then
     * compares that MAC with the decrypted stored value after the stored value is cut or
     * zero-padded to the MAC's 20 bytes. It reads from the stream's current position and leaves
     * the stream at its end.
     */
    public boolean checkIntegrity(EntryStream stream, byte[] key, byte[] keyvData, byte[] hmacKeyData, byte[] hmacValueData)
            throws IOException {

        if (agile) {
            return checkIntegrityAgile(stream, key, keyvData, hmacKeyData, hmacValueData);
        }

        // The HMAC key is cut or zero-padded to the key encryptor's hash size, which
        // decryptSegment uses as its output length.
        byte[] hmacKey = decryptSegment(hmacKeyData, key, keyvData, encryptionInfo.passwordKeyEncryptor.hashSize);
        // The long length is cast to int, so the whole stream must fit in one array.
        byte[] bDocument = new byte[(int) stream.length()];
        stream.read(bDocument, 0, bDocument.length);
        byte[] hmacValue = hmacSha1(hmacKey, bDocument);

        byte[] storedHmac = decryptKeyBlock(hmacValueData, key, keyvData);

        // check values are equal..
        return bytesEqual(HashUtils.padTo(storedHmac, hmacValue.length, (byte) 0), hmacValue);
    }

    /**
     * Follows the same steps as checkIntegrity but uses HMAC-SHA512, so the stored value is sized
     * to 64 bytes.
     */
    public boolean checkIntegrityAgile(EntryStream stream, byte[] key, byte[] keyvData, byte[] hmacKeyData, byte[] hmacValueData)
            throws IOException {
        byte[] hmacKey = decryptSegment(hmacKeyData, key, keyvData, encryptionInfo.passwordKeyEncryptor.hashSize);

        byte[] bDocument = new byte[(int) stream.length()];
        stream.read(bDocument, 0, bDocument.length);
        byte[] hmacValue = hmacSha512(hmacKey, bDocument);

        byte[] storedHmac = decryptKeyBlock(hmacValueData, key, keyvData);

        return bytesEqual(HashUtils.padTo(storedHmac, hmacValue.length, (byte) 0), hmacValue);
    }

    /**
     * Prints the stack trace and returns null instead of throwing when the algorithm is missing,
     * the key is rejected or the Mac is in an illegal state.
     */
    private static byte[] hmacSha512(byte[] keyBytes, byte[] buffer) {

        try {
            SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA512");
            Mac mac;
            mac = Mac.getInstance("HmacSHA512");
            mac.init(signingKey);
            return mac.doFinal(buffer);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Handles errors the same way as hmacSha512 but with HMAC-SHA1, whose result is 20 bytes.
     */
    public static byte[] hmacSha1(byte[] keyBytes, byte[] buffer) {

        try {
            SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");
            Mac mac;
            mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            return mac.doFinal(buffer);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * The agile flag is set before deriving the key, because the verifier helpers choose their
     * hash and cipher by it. For example, keyBits 256 gives 256 / 8 = 32 and, with hashSize 64,
     * selects agile. The method returns false when the verifier check fails and no key is derived.
     */
    @Override
    public boolean setPassword(String password) {
        PasswordKeyEncryptor params = encryptionInfo.passwordKeyEncryptor;
        // 256-bit key with a 64-byte hash means agile encryption
        agile = params.keyBits / 8 == 32 && params.hashSize == 64;
        secretKey = deriveKeyFromPassword(password, params);
        return secretKey != null;
    }

    @Override
    public ByteArrayOutputStream decryptPackage()
            throws IOException {
        int version = encryptionInfo.version;
        EntryStream docStream = storage.openStream("EncryptedPackage", 16);
        byte[] buf;
        int currentPos;
        try {
            if (!checkIntegrity(docStream, secretKey, encryptionInfo.keyData.saltValue,
                    encryptionInfo.dataIntegrity.encryptedHmacKey, encryptionInfo.dataIntegrity.encryptedHmacValue)) {
                throw new IOException("Not a valid encrypted file.");
            }
            // checkIntegrity consumed the stream to its end, so it is rewound before the size
            // prefix is read.
            docStream.seek(0);
            buf = new byte[8];
            docStream.read(buf, 0, 8);
            // total length without headers
            currentPos = ByteUtils.toInt32(buf, 0);

            buf = new byte[(int) (docStream.length() - 8)];
            docStream.read(buf, 0, buf.length);
        } finally {
            docStream.close();
        }
        int segmentLength;
        // figure segment length
        segmentLength = 4096;

        int bytesToRead = buf.length;
        // Rounds the payload up to whole segments. For 10000 bytes: 10000 / 4096 = 2 and the
        // remainder 1808 raises it to 3 blocks, with newLength = 10000 + 4096 - 1808 = 12288.
        int blocks = bytesToRead / segmentLength;
        {
            int mod = bytesToRead % segmentLength;
            if (mod > 0) {
                blocks++;
                int newLength = bytesToRead + segmentLength - mod;
                byte[] paddedBuf = new byte[newLength];
                System.arraycopy(buf, 0, paddedBuf, 0, buf.length);
                HashUtils.padTo(paddedBuf, paddedBuf.length, (byte) 0);
                buf = paddedBuf;
            }
        }
        byte[] decrypted = new byte[buf.length];
        byte[] segment = new byte[segmentLength];
        byte[] plain;
        int offset = 0;
        // Each segment's IV comes only from the salt and the index i, so segment i decrypts
        // without the previous ones; offset advances one full segment per pass.
        for (int i = 0; i < blocks; i++) {
            System.arraycopy(buf, offset, segment, 0, segment.length);
            if (agile) {
                byte[] vector = HashUtils.deriveBlockKeySha512(encryptionInfo.keyData.saltValue, i);
                plain = HashUtils.decryptAgile(segment,
                        secretKey, vector, 16, segmentLength);
            } else {
                byte[] vector = HashUtils.deriveBlockKey(encryptionInfo.keyData.saltValue, i);
                plain = HashUtils.decryptStandard(segment,
                        secretKey, vector, 16,
                        segmentLength);
            }

            System.arraycopy(plain, 0, decrypted, offset, plain.length);
            offset += segment.length;
        }
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        // Cutting to the declared size drops the zero fill added above and any slack in the last
        // cipher block.
        bs.write(HashUtils.padTo(decrypted, currentPos, (byte) 0));
        return bs;

    }

    /**
     * Decrypts the HMAC key. The IV comes from the key-data salt combined with a fixed 8-byte
     * block constant, and the standard path's output length is key.length while the agile path's
     * is 16. The result is cut or zero-padded to length.
     */
    public byte[] decryptSegment(byte[] vlb, byte[] key, byte[] logicalBlockSalt, int length) {
        byte[] keySalt = new byte[]{
            0x72, (byte) 0xbc, (byte) 0x8e, 0x20, 0x17, (byte) 0x9e, (byte) 0xab, (byte) 0x93
        };
        byte[] iv = HashUtils.deriveKey16(logicalBlockSalt, keySalt);

        byte[] spec;
        if (agile) {
            byte[] agileIv = HashUtils.deriveKey16Sha512(logicalBlockSalt, keySalt);
            spec = HashUtils.decryptAgile(vlb, key, agileIv, 16, 16);
        } else {
            spec = HashUtils.decryptStandard(
                    vlb,
                    key,
                    iv,
                    16,
                    key.length);
        }
        return HashUtils.padTo(spec, length, (byte) 0);

    }

    /**
     * Works like decryptSegment but uses a different block constant and returns the decrypted
     * bytes at their natural size; callers pad them themselves.
     */
    public byte[] decryptKeyBlock(byte[] keyBlock, byte[] key, byte[] logicalBlockSalt) {
        byte[] keySalt = new byte[]{
            (byte) 0xf6, 0x32, 0x2f, 0x4C, (byte) 0xf1, 0x4d, (byte) 0xE9, 0x2D
        };
        byte[] iv = HashUtils.deriveKey16(logicalBlockSalt, keySalt);

        byte[] spec;
        if (agile) {
            byte[] agileIv = HashUtils.deriveKey16Sha512(logicalBlockSalt, keySalt);
            spec = HashUtils.decryptAgile(keyBlock, key, agileIv, 16, 16);
        } else {
            spec = HashUtils.decryptStandard(
                    keyBlock,
                    key,
                    iv,
                    16,
                    key.length);
        }
        return spec;

    }

    /**
     * Decrypts the encrypted key value. Its key is hashed from the password bytes and salt over
     * low spin iterations with this method's own constant, and the salt serves as the IV.
     */
    public byte[] decryptKeyBlockSized(byte[] keyBlock, byte[] key, byte[] salt, int low, int high) {
        byte[] keySalt = new byte[]{
            0x2B, 0x0c, 0x67, (byte) 0x8f, (byte) 0x8d, (byte) 0x98, (byte) 0xc0, (byte) 0xf7
        };
        byte[] derivedKey = HashUtils.hashWithIterations(key, salt, keySalt, low, high);
        byte[] spec;
        if (agile) {
            byte[] agileKey = HashUtils.hashWithIterationsSha512(key, salt, keySalt, low, high);
            spec = HashUtils.decryptAgile(keyBlock, agileKey, salt, 16, 16);

        } else {
            spec = HashUtils.decryptStandard(
                    keyBlock,
                    derivedKey,
                    salt,
                    16, high);
        }
        return spec;
    }

    /**
     * Decrypts the verifier hash input with a key derived from its own constant;
     * deriveKeyFromPassword hashes the result and compares it with decryptBlockAlt's output.
     */
    private byte[] decryptBlockInternal(byte[] blockBuffer, byte[] key,
            byte[] salt, int first, int blockSize) {
        byte[] result;
        byte[] keySalt = new byte[]{
            (byte) 0x9c, (byte) 0xf4, (byte) 0x8a, 0x5C, 0x42, 0x7a, (byte) 0xb8, 0x34
        };
        byte[] derivedKey = HashUtils.hashWithIterations(key, salt, keySalt, first, blockSize);
        if (agile) {
            byte[] agileKey = HashUtils.hashWithIterationsSha512(key, salt, keySalt, first, blockSize);
            // the cipher's blocks are 16 bytes, as decryptBlockAlt takes them; blockSize is the key's length
            return HashUtils.decryptAgile(blockBuffer, agileKey,
                    salt, 16, 16);
        } else {
            result = HashUtils.decryptStandard(
                    blockBuffer, derivedKey, salt,
                    16, blockSize);

        }
        return result;
    }

    /**
     * Decrypts the verifier hash value using a different constant from decryptBlockInternal, so
     * the two verifier fields never share a derived key.
     */
    public byte[] decryptBlockAlt(byte[] blockBuffer, byte[] key,
            byte[] salt, int first, int blockSize) {
        byte[] keySalt = new byte[]{
            (byte) 0xf0, (byte) 0x88, 0x13, 0x1e, 0x6F, 0x4B, 0x30, 0x66
        };
        byte[] derivedKey = HashUtils.hashWithIterations(key, salt, keySalt, first, blockSize);
        if (agile) {
            byte[] agileKey = HashUtils.hashWithIterationsSha512(key, salt, keySalt, first, blockSize);
            return HashUtils.decryptAgile(blockBuffer, agileKey, salt, 16, 16);
        } else {
            return HashUtils.decryptStandard(blockBuffer, derivedKey, salt, 16, blockSize);
        }
    }

    /**
     * Encodes the password as UTF-16LE, two bytes per char with the low byte first; for example
     * 'A' (0x0041) becomes 0x41, 0x00. It returns null when the verifier does not match.
     */
    private byte[] deriveKeyFromPassword(String password, PasswordKeyEncryptor params) {
        byte[] result = null;
        byte[] salt = params.saltValue;
        byte[] bytePassword = new byte[password.length() * 2];
        for (int i = 0; i < password.length(); i++) {
            char potentialCharacter = password.charAt(i);
            bytePassword[2 * i] = (byte) potentialCharacter;
            bytePassword[2 * i + 1] = (byte) (potentialCharacter >> 8);
        }
        // Key length in bytes, for example 128 bits gives 16.
        int blockSize = params.keyBits / 8;
        byte[] hash = decryptBlockInternal(params.encryptedVerifierHashInput, bytePassword,
                salt, params.spinCount, blockSize);
        byte[] verifierHash = decryptBlockAlt(params.encryptedVerifierHashValue, bytePassword, salt,
                params.spinCount, blockSize);
        byte[] checkblock = HashUtils.sha1(hash);
        if (agile) {
            checkblock = HashUtils.sha512(hash);
        }

        // Only checkblock.length bytes are compared (20 for SHA-1, 64 for SHA-512), so block
        // padding after the digest in verifierHash does not matter.
        if (regionEquals(checkblock, 0, verifierHash, 0, checkblock.length)) {
            // the key's blocks may run past its length (24 bytes take 32): it is cut to keyBits
            result = HashUtils.padTo(decryptKeyBlockSized(params.encryptedKeyValue, bytePassword,
                    salt, params.spinCount, blockSize), blockSize, (byte) 0);
        }

        return result;
    }
}
