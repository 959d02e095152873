package com.selnotia.biff;

/**
 * The passwords of a book as its file keeps them: the key it is encrypted with and its salt, and
 * the write-reservation password by its 16-bit hash with the name of who reserved it.
 */
public class BookEncryption {
	public String key;
	public byte[] salt;
	public short hash;
	public String hashBytes;

	/** The reservation password is password. */
	public boolean matches(String password) {
		byte[] buf = new byte[password.length() * 2];
		for (int i = 0; i < password.length(); i++) {
			buf[2 * i] = (byte) password.charAt(i);
			buf[2 * i + 1] = (byte) (password.charAt(i) >> 8);
		}
		return PasswordHash.hash(buf, buf.length, true) == hash;
	}

	public String getHashBytes() {
		return hashBytes;
	}
}
