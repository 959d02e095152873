package com.selnotia.encryption;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES on single 16-byte blocks (no chaining); callers chain the blocks themselves.
 */
public class BlockCipher {
    public static final int AES_128 = 128;
    public static final int AES_192 = 192;
    public static final int AES_256 = 256;

    private final Cipher encryptor;
    private final Cipher decryptor;

    /**
     * A key of 16, 24 or 32 bytes sets the key size itself; a key of another length is cut or
     * zero-padded to the size that algorithm names.
     */
    public BlockCipher(int algorithm, byte[] key) {
        int size = key.length == 16 || key.length == 24 || key.length == 32 ? key.length : algorithm / 8;
        byte[] k = new byte[size];
        System.arraycopy(key, 0, k, 0, Math.min(size, key.length));
        try {
            SecretKeySpec spec = new SecretKeySpec(k, "AES");
            encryptor = Cipher.getInstance("AES/ECB/NoPadding");
            encryptor.init(Cipher.ENCRYPT_MODE, spec);
            decryptor = Cipher.getInstance("AES/ECB/NoPadding");
            decryptor.init(Cipher.DECRYPT_MODE, spec);
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getBlockSize() {
        return 16;
    }

    public void encrypt(byte[] in, byte[] out) {
        run(encryptor, in, out);
    }

    public void decrypt(byte[] in, byte[] out) {
        run(decryptor, in, out);
    }

    private static void run(Cipher cipher, byte[] in, byte[] out) {
        try {
            cipher.doFinal(in, 0, 16, out, 0);
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
