package com.selnotia.biff;

/**
 * The 16-bit password verifier of the binary file formats (sheet and book protection, write
 * reservation): each character, rotated left by its position within 15 bits, is XORed into the
 * hash, which is then XORed with the length and with 0xCE4B.
 */
public final class PasswordHash {
	private PasswordHash() {
	}

	/**
	 * Hashes the first len bytes of password; with unicode they hold UTF-16LE characters and
	 * only the low byte of each counts, else one byte a character.
	 */
	public static short hash(byte[] password, int len, boolean unicode) {
		int step = unicode ? 2 : 1;
		int count = len / step;
		if (count == 0)
			return 0;
		int h = 0;
		for (int i = count; i > 0; i--) {
			int c = password[(i - 1) * step] & 0xff;
			h = ((h >> 14) & 0x01) | ((h << 1) & 0x7fff);
			h ^= c;
		}
		h = ((h >> 14) & 0x01) | ((h << 1) & 0x7fff);
		h ^= count;
		h ^= 0xCE4B;
		return (short) h;
	}
}
