/*
 * Implements the RC4 stream cipher. setKey runs the key schedule over a 256-byte state. transform
 * and discard then step the keystream generator, and transform XORs each output byte into the
 * buffer. Encrypting and decrypting are the same operation, and copy carries the full generator
 * state so that a copy continues the same keystream.
 */
package com.selnotia.encryption;

import com.selnotia.util.AbstractArray;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;

public class Rc4Cipher extends AbstractArray implements StreamCipher, Cloneable {
    @Override
    public Copyable2 newInstance(CopyInfo info) {
        return new Rc4Cipher();
    }

    /**
     * Copies into this.sbox in place, so the target's own 256-byte array is reused; the key gets a
     * fresh array.
     */
    @Override
    public void copy(Constraint source, CopyInfo info) {
        Rc4Cipher o = (Rc4Cipher) source;
        this.i = o.i;
        this.j = o.j;
        System.arraycopy(o.sbox, 0, this.sbox, 0, this.sbox.length);
        this.key = new byte[o.key.length];
        System.arraycopy(o.key, 0, this.key, 0, this.key.length);
        this.keyLength = o.keyLength;
    }

    /**
     * keyLength must be between 1 and key.length: zero makes the modulus divide by zero, and a
     * larger value indexes past the array. Byte signs do not matter, because every sum is masked
     * to 0..255.
     */
    public void setKey(byte[] key, int keyLength) {
        int i2;
        int j2;
        int i0;
        this.key = key;
        this.keyLength = keyLength;
        for (i0 = 0; i0 < 256; i0++) {
            this.sbox[i0] = (byte) i0;
        }
        j2 = 0;
        for (i2 = 0; i2 < 256; i2++) {
            j2 = ((j2 + this.sbox[i2]) + this.key[i2 % keyLength]) & 255;
            byte temp = this.sbox[i2];
            this.sbox[i2] = this.sbox[j2];
            this.sbox[j2] = temp;
        }
        this.i = 0;
        this.j = 0;
    }

    public void resetStream(int streamOffset) {
    }

    public void discard(int n) {
        for (int k = 0; k < n; k++) {
            this.i = (this.i + 1) & 255;
            this.j = (this.j + this.sbox[this.i]) & 255;
            byte temp = this.sbox[this.i];
            this.sbox[this.i] = this.sbox[this.j];
            this.sbox[this.j] = temp;
        }
    }

    public void transform(byte[] buf, int start, int end) {
        for (int k = start; k < end; k++) {
            this.i = (this.i + 1) & 255;
            this.j = (this.j + this.sbox[this.i]) & 255;
            byte temp = this.sbox[this.i];
            this.sbox[this.i] = this.sbox[this.j];
            this.sbox[this.j] = temp;
            buf[k] = (byte) (buf[k] ^ this.sbox[(this.sbox[this.i] + this.sbox[this.j]) & 255]);
        }
    }

    public void decrypt(byte[] buf, int start, int end) {
        transform(buf, start, end);
    }

    private byte[] sbox = new byte[256];
    private byte[] key;
    private int keyLength;
    private int i;
    private int j;
}
