package com.selnotia.biff;

import com.selnotia.encryption.Rc4Cipher;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * RC4 encryption of a binary workbook stream under a password. The key of each 1024-byte block
 * of the stream is the MD5 hash of the password key and the block's number, so a byte is encrypted
 * by its offset in the stream; the FILEPASS record carries the salt and a verifier of the password.
 */
public class CipherBase {
	private static final int BLOCK = 1024;

	private final byte[] salt;
	private final byte[] passwordKey;
	private final Rc4Cipher rc4 = new Rc4Cipher();
	private int block = -1;
	private int offset;
	/**
	 * The bytes of the key of a block with CryptoAPI RC4 (a file of Excel 2002 and later: SHA-1
	 * hashes, a key of 40 to 128 bits), 0 for the RC4 of version 1.1 (MD5 hashes).
	 */
	private final int cryptoKeyBytes;

	/**
	 * A CryptoAPI RC4 cipher (FILEPASS versions 2 to 4) for the password with the salt and a key of
	 * keyBits bits (40 when the file gives 0).
	 */
	public CipherBase(byte[] salt, String password, int keyBits) {
		this.salt = salt;
		this.cryptoKeyBytes = (keyBits > 0 ? keyBits : 40) / 8;
		MessageDigest sha = sha1();
		sha.update(salt);
		sha.update(utf16(password));
		this.passwordKey = sha.digest();
		this.offset = 0;
	}

	private static MessageDigest sha1() {
		return digest("SHA-1");
	}

	private static MessageDigest digest(String algorithm) {
		try {
			return MessageDigest.getInstance(algorithm);
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] utf16(String password) {
		byte[] pw = new byte[password.length() * 2];
		for (int i = 0; i < password.length(); i++) {
			pw[2 * i] = (byte) password.charAt(i);
			pw[2 * i + 1] = (byte) (password.charAt(i) >> 8);
		}
		return pw;
	}

	/** The RC4 key of block n: hashed from the password key and n; 40-bit keys padded to 128 bits. */
	private byte[] blockKey(int n) {
		byte[] number = { (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24) };
		if (cryptoKeyBytes == 0) {
			MessageDigest md = md5();
			md.update(passwordKey);
			md.update(number);
			return md.digest();
		}
		MessageDigest sha = sha1();
		sha.update(passwordKey);
		sha.update(number);
		byte[] hash = sha.digest();
		byte[] key = new byte[cryptoKeyBytes == 5 ? 16 : cryptoKeyBytes];
		System.arraycopy(hash, 0, key, 0, cryptoKeyBytes);
		return key;
	}

	/**
	 * A cipher for the password with the salt (random when null); streamOffset is where the
	 * FILEPASS record's content starts.
	 */
	public CipherBase(byte[] salt, int streamOffset, String password) {
		if (salt == null) {
			salt = new byte[16];
			new SecureRandom().nextBytes(salt);
		}
		this.salt = salt;
		this.passwordKey = passwordKey(password, salt);
		this.offset = streamOffset;
		this.cryptoKeyBytes = 0;
	}

	private static MessageDigest md5() {
		return digest("MD5");
	}

	/** The 5-byte key of the password: hashed, cut, and hashed sixteen times with the salt. */
	static byte[] passwordKey(String password, byte[] salt) {
		byte[] pw = utf16(password);
		MessageDigest md = md5();
		byte[] h0 = md.digest(pw);
		for (int i = 0; i < 16; i++) {
			md.update(h0, 0, 5);
			md.update(salt, 0, salt.length);
		}
		byte[] h1 = md.digest();
		byte[] key = new byte[5];
		System.arraycopy(h1, 0, key, 0, 5);
		return key;
	}

	private void startBlock(int n) {
		byte[] key = blockKey(n);
		rc4.setKey(key, key.length);
		block = n;
	}

	/** Moves the key stream to a stream offset. */
	public void seek(int streamOffset) {
		int n = streamOffset / BLOCK;
		if (n != block || streamOffset < offset) {
			startBlock(n);
			rc4.discard(streamOffset % BLOCK);
		}
		else
			rc4.discard(streamOffset - offset);
		offset = streamOffset;
	}

	/**
	 * Encrypts buf[start..end) in place as the bytes at streamOffset of the stream; count bytes
	 * from the start are left plain but use up key stream all the same.
	 */
	public void encrypt(byte[] buf, int start, int end, int streamOffset, int plain) {
		seek(streamOffset);
		for (int i = start; i < end;) {
			int n = Math.min(end - i, BLOCK - offset % BLOCK);
			if (i - start < plain) {
				n = Math.min(n, plain - (i - start));
				rc4.discard(n);
			}
			else
				rc4.transform(buf, i, i + n);
			i += n;
			offset += n;
			if (offset % BLOCK == 0)
				startBlock(offset / BLOCK);
		}
	}

	/**
	 * Writes the content of the FILEPASS record at buf[pos]: RC4, version 1.1, the salt, and a
	 * random verifier with its MD5 hash, both encrypted with the key of block 0. Returns the number
	 * of bytes written.
	 */
	public int encrypt(byte[] buf, int pos) {
		byte[] verifier = new byte[16];
		new SecureRandom().nextBytes(verifier);
		byte[] hash = md5().digest(verifier);
		int p = pos;
		buf[p++] = 1; // RC4
		buf[p++] = 0;
		buf[p++] = 1; // version 1.1
		buf[p++] = 0;
		buf[p++] = 1;
		buf[p++] = 0;
		System.arraycopy(salt, 0, buf, p, 16);
		p += 16;
		Rc4Cipher v = new Rc4Cipher();
		MessageDigest md = md5();
		md.update(passwordKey);
		md.update(new byte[4]);
		byte[] key = md.digest();
		v.setKey(key, key.length);
		v.transform(verifier, 0, 16);
		v.transform(hash, 0, 16);
		System.arraycopy(verifier, 0, buf, p, 16);
		p += 16;
		System.arraycopy(hash, 0, buf, p, 16);
		p += 16;
		return p - pos;
	}

	/**
	 * True when the verifier and its hash of a FILEPASS record, decrypted with the key of block 0,
	 * agree: the password is the one the file was encrypted with.
	 */
	public boolean verify(byte[] verifier, byte[] verifierHash) {
		// the verifier and its hash (SHA-1 under CryptoAPI, else MD5) are decrypted as one run of block 0's key
		Rc4Cipher v = new Rc4Cipher();
		byte[] key = blockKey(0);
		v.setKey(key, key.length);
		byte[] plain = verifier.clone(), hash = verifierHash.clone();
		v.transform(plain, 0, plain.length);
		v.transform(hash, 0, hash.length);
		if (cryptoKeyBytes == 0)
			return java.util.Arrays.equals(md5().digest(plain), hash);
		byte[] expected = sha1().digest(plain);
		return java.util.Arrays.equals(expected, java.util.Arrays.copyOf(hash, expected.length));
	}
}
