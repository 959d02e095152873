package com.selnotia.encryption;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    public static byte[] hashWithIterations(byte[] en1, byte[] content, byte[] array3, int iterations, int length) {    	
        byte[] array4 = sha1(CryptoUtils.concat(content, en1));

        for (int i = 0; i < iterations; i += 1) {
            array4 = sha1(CryptoUtils.concat(ByteUtils.toBytes(i), array4));
        }

        byte[] array5 = sha1(CryptoUtils.concat(array4, array3));
        byte[] array6 = padTo(array5, length, (byte) 0x36);

        return array6;
    }
    
    public static byte[] hashWithIterationsSha512(byte[] en1, byte[] content, byte[] array3, int iterations, int length) {
        byte[] array4 = sha512(CryptoUtils.concat(content, en1));

        for (int i = 0; i < iterations; i += 1) {
            array4 = sha512(CryptoUtils.concat(ByteUtils.toBytes(i), array4));
        }

        byte[] array5 = sha512(CryptoUtils.concat(array4, array3));
        byte[] array6 = padTo(array5, length, (byte) 0x36);

        return array6;
    }
	
	public static byte[] decryptAgile(byte[] data, byte[] key, byte[] iv, int blockSize, int newSize) {        
        byte[] array = new byte[data.length];
        int offset, add;
        offset = 0;
        add = 0;
		BlockCipher cipher = new BlockCipher(BlockCipher.AES_128, key);        
    	byte[] flag2 = new byte[blockSize];
    	System.arraycopy(data, offset, flag2, 0, flag2.length);
        offset += flag2.length;
    	byte[] flag3 = new byte[blockSize];    	    	
        cipher.decrypt(flag2, flag3);
        byte[] etVector =  xorWithKey(flag3, iv);
        System.arraycopy(etVector, 0, array, add, etVector.length);
        add += etVector.length;            
        byte[] flag6;
        byte[] flag4 = flag2;
        int limit = data.length - offset;
        while (offset <= limit) {
        	flag2 = new byte[blockSize];
        	System.arraycopy(data, offset, flag2, 0, flag2.length);
            offset += flag2.length;
        	flag3 = new byte[blockSize];
            cipher.decrypt(flag2, flag3);
            etVector =  xorWithKey(flag3, flag4);
            System.arraycopy(etVector, 0, array, add, etVector.length);
            add += etVector.length;
            flag6 = flag2;
            flag4 = flag6;
        }                                    
        
        padTo(array, newSize, (byte) 0x00);
        return array;
	}
	
	public static byte[] decryptStandard(byte[] data, byte[] key, byte[] iv, int BlockSize, int newSize) {
        byte[] array = new byte[data.length];
        int offset = 0, add = 0;
        int algoType = BlockCipher.AES_128;
        if (key.length == 32)
        	algoType = BlockCipher.AES_256;
		BlockCipher cipher = new BlockCipher(algoType, key);                                
    	byte[] flag2 = new byte[BlockSize];        
    	int count = Math.min(data.length, BlockSize);
    	int i = 0;
    	if (i < BlockSize) {
    		System.arraycopy(data, offset, flag2, i, count);
    		i += count;
    	}
    	byte[] flag3 = new byte[BlockSize];
        cipher.decrypt(flag2, flag3);
        byte[] etVector =  xorWithKey(flag3, iv);
        count = Math.min(etVector.length, array.length);
        System.arraycopy(etVector, 0, array, add, count);
        add += count;            
        offset += count;
        byte[] flag6;
        byte[] flag4 = flag2;
        int limit = data.length - offset;
        while (offset <= limit) {
        	flag2 = new byte[BlockSize];       	
        	System.arraycopy(data, offset, flag2, 0, flag2.length);        	
            offset += flag2.length;
        	flag3 = new byte[BlockSize];
            cipher.decrypt(flag2, flag3);
            etVector =  xorWithKey(flag3, flag4);
            System.arraycopy(etVector, 0, array, add, etVector.length);
            add += etVector.length;
            flag6 = flag2;
            flag4 = flag6;
        }
                                    
        padTo(array, newSize, (byte) 0x00);
        return array;
	}
	
    public static byte[] deriveBlockKey(byte[] data, int key) {
        byte[] array5 = sha1(CryptoUtils.concat(data, ByteUtils.toBytes(key)));
        byte[] array6 = new byte[16];        
        System.arraycopy(array5, 0, array6, 0, array6.length);
        return array6;
    }
    
    public static byte[] deriveBlockKeySha512(byte[] data, int key) {
        byte[] array5 = sha512(CryptoUtils.concat(data, ByteUtils.toBytes(key)));
        byte[] array6 = new byte[16];        
        System.arraycopy(array5, 0, array6, 0, array6.length);
        return array6;
    }

    // SHA1.
    public static byte[] deriveKey16(byte[] array1, byte[] array2) {        
    	byte[] all = CryptoUtils.concat(array1, array2);
        byte[] array3 = sha1(all);
        byte[] array4 = new byte[16];
        System.arraycopy(array3, 0, array4, 0, array4.length);        
        return array4;
    }
    
    public static byte[] deriveKey16Sha512(byte[] array1, byte[] array2) {        
    	byte[] all = CryptoUtils.concat(array1, array2);
        byte[] array3 = sha512(all);
        byte[] array4 = new byte[16];
        System.arraycopy(array3, 0, array4, 0, array4.length);        
        return array4;
    }

    public static byte[] sha1(byte[] bytes) {
        try {
        	MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] thedigest = digest.digest(bytes);            
            return thedigest;
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    public static byte[] sha512(byte[] bytes) {
        try {
        	MessageDigest digest = MessageDigest.getInstance("SHA-512");
            byte[] thedigest = digest.digest(bytes);            
            return thedigest;
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static byte[] sha1Safe(byte[] array1) {
        try {
            return sha1(array1);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] padTo(byte[] data, int length, byte b) {
        byte[] array = new byte[length];
        int needInfill = length - data.length;
        if (needInfill == 0) return data;
        
        if (needInfill < 0) {
        	System.arraycopy(data, 0, array, 0, array.length);
        	return array;
        } 
        
        byte[] infillBytes = {b};
        System.arraycopy(data, 0, array, 0, data.length);
        for (int i = data.length; i < length; i += infillBytes.length) {
            System.arraycopy(infillBytes, 0, array, i, infillBytes.length);
        }
        return array;
    }
    
    public static byte[] xorWithKey(byte[] value, byte[] key) {
        byte[] result = new byte[value.length];
        int offset = 0;
        int count = Math.min(value.length, key.length);
        for (int i = 0; i < count; i += 1) {
        	int index = i;
        	if (i > (key.length - 1))
        		index -= key.length;
        	//xor
            result[i] = (byte) (value[i] ^ key[index]);
        }
        return result;
    }
}
