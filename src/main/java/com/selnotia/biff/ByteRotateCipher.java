/*
 * Reversible in-place byte transform. encrypt rotates each byte left by 5 bits and then XORs it
 * with the key byte at the running position modulo keyLength. decrypt XORs first and then rotates
 * right by 5 bits. Both advance the shared position, so decryption must begin at the same position
 * encryption began at; that position is set by setKey (which resets it to 0), setPosition or skip.
 */
package com.selnotia.biff;

import com.selnotia.encryption.StreamCipher;
import com.selnotia.util.AbstractArray;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;

public class ByteRotateCipher extends AbstractArray implements StreamCipher, Cloneable {

	private int position;
	/**
	 * Only the first keyLength bytes of key are cycled, and the value must be positive for the
	 * modulo to work.
	 */
	private int keyLength;
	private byte key[];

	private ByteRotateCipher() {
	}

	@Override
	public void copy(Constraint v, CopyInfo i) {
		ByteRotateCipher cipher = (ByteRotateCipher) v;
		key = new byte[cipher.key.length];
		System.arraycopy(cipher.key, 0, this.key, 0, key.length);
		keyLength = cipher.keyLength;
		position = cipher.position;
	}

	public ByteRotateCipher(byte key[], int keyLength) {
		setKey(key, keyLength);
	}

	public void setKey(byte key[], int keyLength) {
		this.key = key;
		this.keyLength = keyLength;
		position = 0;
	}

	public void skip(int n) {
		position += n;
	}

	public void encrypt(byte b[], int start, int end) {
		for (int i = start; i < end; i++) {
			// left circular rotate by 5 bits
			int ch = b[i] & 0xFF;
			// The cast to byte drops the bits shifted past bit 7; for example 0x81 becomes 0x1020
			// | 0x10 = 0x1030, which is kept as 0x30 before the XOR.
			b[i] = (byte) (((ch << 5) | (ch >>> 3)) ^ (key[position++ % keyLength]));
		}
	}

	public void decrypt(byte b[], int start, int end) {
		for (int i = start; i < end; i++) {
			// right circular rotate by 5 bits
			int ch = (b[i] ^ (key[position++ % keyLength])) & 0xFF;
			b[i] = (byte) ((ch << 3) | (ch >>> 5));
		}
	}

	public void setPosition(int pos) {
		this.position = pos;
	}

	@Override
	public Copyable2 newInstance(CopyInfo info) {

		return new ByteRotateCipher();
	}

}
