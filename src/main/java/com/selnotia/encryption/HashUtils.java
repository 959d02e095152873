package com.selnotia.encryption;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    public static byte[] hashWithIterations(byte[] password, byte[] salt, byte[] blockKey, int iterations, int length) {    	
        byte[] hash = sha1(CryptoUtils.concat(salt, password));

        for (int i = 0; i < iterations; i += 1) {
            hash = sha1(CryptoUtils.concat(ByteUtils.toBytes(i), hash));
        }

        byte[] finalHash = sha1(CryptoUtils.concat(hash, blockKey));
        return padTo(finalHash, length, (byte) 0x36);
    }
    
    public static byte[] hashWithIterationsSha512(byte[] password, byte[] salt, byte[] blockKey, int iterations, int length) {
        byte[] hash = sha512(CryptoUtils.concat(salt, password));

        for (int i = 0; i < iterations; i += 1) {
            hash = sha512(CryptoUtils.concat(ByteUtils.toBytes(i), hash));
        }

        byte[] finalHash = sha512(CryptoUtils.concat(hash, blockKey));
        return padTo(finalHash, length, (byte) 0x36);
    }
	
	public static byte[] decryptAgile(byte[] data, byte[] key, byte[] iv, int blockSize, int newSize) {        
        byte[] array = new byte[data.length];
        int offset, add;
        offset = 0;
        add = 0;
		BlockCipher cipher = new BlockCipher(BlockCipher.AES_128, key);        
    	byte[] block = new byte[blockSize];
    	System.arraycopy(data, offset, block, 0, block.length);
        offset += block.length;
    	byte[] decrypted = new byte[blockSize];    	    	
        cipher.decrypt(block, decrypted);
        byte[] plain =  xorWithKey(decrypted, iv);
        System.arraycopy(plain, 0, array, add, plain.length);
        add += plain.length;            
        byte[] previous = block;
        int limit = data.length - offset;
        while (offset <= limit) {
        	block = new byte[blockSize];
        	System.arraycopy(data, offset, block, 0, block.length);
            offset += block.length;
        	decrypted = new byte[blockSize];
            cipher.decrypt(block, decrypted);
            plain =  xorWithKey(decrypted, previous);
            System.arraycopy(plain, 0, array, add, plain.length);
            add += plain.length;
            previous = block;
        }                                    
        
        padTo(array, newSize, (byte) 0x00);
        return array;
	}
	
	public static byte[] decryptStandard(byte[] data, byte[] key, byte[] iv, int blockSize, int newSize) {
        byte[] array = new byte[data.length];
        int offset = 0, add = 0;
        int algoType = BlockCipher.AES_128;
        if (key.length == 32)
        	algoType = BlockCipher.AES_256;
		BlockCipher cipher = new BlockCipher(algoType, key);                                
    	byte[] block = new byte[blockSize];        
    	int count = Math.min(data.length, blockSize);
    	int i = 0;
    	if (i < blockSize) {
    		System.arraycopy(data, offset, block, i, count);
    		i += count;
    	}
    	byte[] decrypted = new byte[blockSize];
        cipher.decrypt(block, decrypted);
        byte[] plain =  xorWithKey(decrypted, iv);
        count = Math.min(plain.length, array.length);
        System.arraycopy(plain, 0, array, add, count);
        add += count;            
        offset += count;
        byte[] previous = block;
        int limit = data.length - offset;
        while (offset <= limit) {
        	block = new byte[blockSize];       	
        	System.arraycopy(data, offset, block, 0, block.length);        	
            offset += block.length;
        	decrypted = new byte[blockSize];
            cipher.decrypt(block, decrypted);
            plain =  xorWithKey(decrypted, previous);
            System.arraycopy(plain, 0, array, add, plain.length);
            add += plain.length;
            previous = block;
        }
                                    
        padTo(array, newSize, (byte) 0x00);
        return array;
	}
	
    public static byte[] deriveBlockKey(byte[] data, int index) {
        byte[] hash = sha1(CryptoUtils.concat(data, ByteUtils.toBytes(index)));
        byte[] blockKey = new byte[16];        
        System.arraycopy(hash, 0, blockKey, 0, blockKey.length);
        return blockKey;
    }
    
    public static byte[] deriveBlockKeySha512(byte[] data, int index) {
        byte[] hash = sha512(CryptoUtils.concat(data, ByteUtils.toBytes(index)));
        byte[] blockKey = new byte[16];        
        System.arraycopy(hash, 0, blockKey, 0, blockKey.length);
        return blockKey;
    }

    // SHA1.
    public static byte[] deriveKey16(byte[] salt, byte[] blockKey) {        
    	byte[] all = CryptoUtils.concat(salt, blockKey);
        byte[] hash = sha1(all);
        byte[] key = new byte[16];
        System.arraycopy(hash, 0, key, 0, key.length);        
        return key;
    }
    
    public static byte[] deriveKey16Sha512(byte[] salt, byte[] blockKey) {        
    	byte[] all = CryptoUtils.concat(salt, blockKey);
        byte[] hash = sha512(all);
        byte[] key = new byte[16];
        System.arraycopy(hash, 0, key, 0, key.length);        
        return key;
    }

    public static byte[] sha1(byte[] bytes) {
        try {
        	MessageDigest digest = MessageDigest.getInstance("SHA-1");
            return digest.digest(bytes);
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    public static byte[] sha512(byte[] bytes) {
        try {
        	MessageDigest digest = MessageDigest.getInstance("SHA-512");
            return digest.digest(bytes);
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static byte[] sha1Safe(byte[] bytes) {
        try {
            return sha1(bytes);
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
