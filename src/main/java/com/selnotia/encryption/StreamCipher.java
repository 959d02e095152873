package com.selnotia.encryption;

/**
 * A cipher that works on a stream of bytes, as the binary file formats use.
 */
public interface StreamCipher {
    void setKey(byte[] key, int keyLength);

    /** Decrypts buf[start..end) in place. */
    void decrypt(byte[] buf, int start, int end);
}
