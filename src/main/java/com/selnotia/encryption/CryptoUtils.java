package com.selnotia.encryption;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Storage names and key derivation helpers for encrypted documents.
 */
public class CryptoUtils {
	private static String dataSpaceInfo = "DataSpaceInfo";
	private static String dataSpaceMap = "DataSpaceMap";
	private static String dataSpaces = "\u0006DataSpaces";
	private static String encryptedPackage = "EncryptedPackage";
	private static String encryptionInfo = "EncryptionInfo";
	private static String strongEncryptionDataSpace = "StrongEncryptionDataSpace";
	private static String strongEncryptionTransform = "StrongEncryptionTransform";
	private static String transformInfo = "TransformInfo";
	private static String primary = "\u0006Primary";
	private static String version = "Version";
	
    public static byte[] concat(byte[] array1, byte[] array2) {
        byte[] result = new byte[array1.length + array2.length];
        System.arraycopy( array1, 0, result, 0, array1.length);
        System.arraycopy( array2, 0, result, array1.length, array2.length);
        return result;
    }
    
	/**
	 * Derives the key from a password and salt.
	 */
    public static byte[] deriveKey(String password, byte[] saltValue, int keySize) {
    	try {
    		//password as UTF-16LE bytes
    		byte[] passwordBytes = new byte[password.length() * 2];
    		for(int i = 0; i < password.length(); i++) {
    			char c = password.charAt(i);    			
    			passwordBytes[i * 2] = (byte)(c & 0xFF);
    			passwordBytes[i * 2 + 1] = (byte)(c >> 8);
    		}
    		byte[] saltedPassword = new byte[saltValue.length + passwordBytes.length];
    		System.arraycopy(saltValue, 0, saltedPassword, 0, saltValue.length);
    		System.arraycopy(passwordBytes, 0, saltedPassword, saltValue.length, passwordBytes.length);
    		MessageDigest instance = MessageDigest.getInstance("SHA");

			byte[] hash = instance.digest(saltedPassword);
			byte[] buffer = new byte[4 + hash.length];
			for(int i = 0; i < 50000; i++) {
				byte[] iterator = ByteUtils.toBytes(i);
				System.arraycopy(iterator, 0, buffer, 0, iterator.length);
				System.arraycopy(hash, 0, buffer, iterator.length, hash.length);
				hash = instance.digest(buffer);
			}
			
			byte[] derived = ByteUtils.toBytes(0);
			System.arraycopy(hash, 0, buffer, 0, hash.length);
			System.arraycopy(derived, 0, buffer, hash.length, derived.length);
			
			hash = instance.digest(buffer);
			
			byte[] x1 = new byte[64];
			for(int i = 0; i < x1.length; i++) {
				x1[i] = 0x36;
			}			
			
			for(int i = 0, count = hash.length; i < count; i++) {
				x1[i] ^= hash[i];				
			}
			
			derived = instance.digest(x1);			
			
			buffer = x1;
			
			for(int i = 0, count = buffer.length; i < count; i++) {
				buffer[i] = 0x5C;
			}
			
			for(int i = 0, count = hash.length; i < count; i++) {
				buffer[i] ^= hash[i];				
			}
			
			byte[] x2 = instance.digest(buffer);

			// Keys longer than one hash take the second hash as well.
			if (keySize > derived.length) {
				derived = concat(derived, x2);
			}
			byte[] key = new byte[keySize];
			System.arraycopy(derived, 0, key, 0, keySize);
			return key;
    	} catch(Exception x) {
    		x.printStackTrace();
    	}		
		return null;		
    }
	
    public static byte[] transform(byte[] data, boolean encrypt, int blockSize, BlockCipher cipher) {
        int offset = 0;
        int length = data.length;
        byte[] output = new byte[encrypt ? ((length + blockSize - 1) / blockSize) * blockSize : length];
        byte[] block = new byte[blockSize];
        byte[] transformed = new byte[blockSize];        
        while (offset < length) {
            int i = Math.min(length - offset, blockSize);
            System.arraycopy(data, offset, block, 0, i);
            Arrays.fill(block, i, blockSize, (byte) 0);
            if (encrypt) {
                cipher.encrypt(block, transformed);
            }
            else {
                cipher.decrypt(block, transformed);
            }
            System.arraycopy(transformed, 0, output, offset, Math.min(blockSize, output.length - offset));
            offset += blockSize;
        }
        return output;
    }

}
