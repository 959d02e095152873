package com.selnotia.biff;

/**
 * What a binary file is written with besides the book: the password that opens it (the file
 * is then encrypted), the salt to encrypt with, and the password that guards changes.
 */
public class WriteContext {
	/** Encrypts the file under this password when set. */
	public String encryptionKey;
	/** The salt of the encryption; a random one when null. */
	public byte[] encryptionSalt;
	/** The password asked for before changes are allowed, or null. */
	public String password;

	public WriteContext() {
	}

	public WriteContext(String encryptionKey, String password) {
		this.encryptionKey = encryptionKey;
		this.password = password;
	}
}
