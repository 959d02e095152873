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
    		byte[] src = new byte[password.length() * 2];
    		for(int i = 0; i < password.length(); i++) {
    			char c = password.charAt(i);    			
    			src[i * 2] = (byte)(c & 0xFF);
    			src[i * 2 + 1] = (byte)(c >> 8);
    		}
    		byte[] src2 = new byte[saltValue.length + src.length];
    		System.arraycopy(saltValue, 0, src2, 0, saltValue.length);
    		System.arraycopy(src, 0, src2, saltValue.length, src.length);
    		MessageDigest instance = MessageDigest.getInstance("SHA");

			byte[] src3 = instance.digest(src2);
			byte[] src4 = new byte[4 + src3.length];
			for(int i = 0; i < 50000; i++) {
				byte[] src5 = ByteUtils.toBytes(i);
				System.arraycopy(src5, 0, src4, 0, src5.length);
				System.arraycopy(src3, 0, src4, src5.length, src3.length);
				src3 = instance.digest(src4);
			}
			
			byte[] src5 = ByteUtils.toBytes(0);
			System.arraycopy(src3, 0, src4, 0, src3.length);
			System.arraycopy(src5, 0, src4, src3.length, src5.length);
			
			src3 = instance.digest(src4);
			
			byte[] x1 = new byte[64];
			for(int i = 0; i < x1.length; i++) {
				x1[i] = 0x36;
			}			
			
			for(int i = 0, countx = src3.length; i < countx; i++) {
				x1[i] ^= src3[i];				
			}
			
			src5 = instance.digest(x1);			
			
			src4 = x1;
			
			for(int i = 0, countx = src4.length; i < countx; i++) {
				src4[i] = 0x5C;
			}
			
			for(int i = 0, countx = src3.length; i < countx; i++) {
				src4[i] ^= src3[i];				
			}
			
			byte[] x2 = instance.digest(src4);

			// Keys longer than one hash take the second hash as well.
			if (keySize > src5.length) {
				src5 = concat(src5, x2);
			}
			byte[] src6 = new byte[keySize];
			System.arraycopy(src5, 0, src6, 0, keySize);
			return src6;
    	} catch(Exception x) {
    		x.printStackTrace();
    	}		
		return null;		
    }
	
    public static byte[] transform(byte[] data, boolean encrypt, int blockSize, BlockCipher cipher) {
        int offset = 0;
        int length = data.length;
        byte[] output = new byte[encrypt ? ((length + blockSize - 1) / blockSize) * blockSize : length];
        byte[] flag = new byte[blockSize];
        byte[] flag2 = new byte[blockSize];        
        while (offset < length) {
            int i = Math.min(length - offset, blockSize);
            System.arraycopy(data, offset, flag, 0, i);
            Arrays.fill(flag, i, blockSize, (byte) 0);
            if (encrypt) {
                cipher.encrypt(flag, flag2);
            }
            else {
                cipher.decrypt(flag, flag2);
            }
            System.arraycopy(flag2, 0, output, offset, Math.min(blockSize, output.length - offset));
            offset += blockSize;
        }
        return output;
    }

}
