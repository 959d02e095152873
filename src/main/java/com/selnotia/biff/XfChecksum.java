package com.selnotia.biff;

/**
 * The checksum of the XF records that the XFCRC record carries: a CRC-32 with the polynomial
 * 0x04C11DB7, most significant bit first, started at 0.
 */
public class XfChecksum {
	private static final int[] TABLE = new int[256];

	static {
		for (int i = 0; i < 256; i++) {
			int c = i << 24;
			for (int k = 0; k < 8; k++)
				c = (c & 0x80000000) != 0 ? (c << 1) ^ 0x04C11DB7 : c << 1;
			TABLE[i] = c;
		}
	}

	/** Goes on from the checksum crc over len bytes of data; returns the new checksum. */
	public int append(int crc, byte[] data, int len) {
		for (int i = 0; i < len; i++)
			crc = (crc << 8) ^ TABLE[((crc >>> 24) ^ data[i]) & 0xff];
		return crc;
	}
}
