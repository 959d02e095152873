package com.selnotia.encryption;

import com.selnotia.io.RandomReader;
import com.selnotia.io.RandomWriter;

import java.io.IOException;

public class EncryptedPackage
{
    private byte[] salt = new byte[16];
    private byte[] encryptedVerifierHash;
    private byte[] encryptedData;
    private int verifierHashSize;

    public EncryptedPackage()
    {
    }

    public void read(RandomReader input) throws IOException
    {
        byte[] work = new byte[4];
        int verifierLength = BinaryIo.readInt32(input, work);
        if (verifierLength < 0 || verifierLength > input.length() - input.getPosition())
            throw new IOException("Invalid verifier length: " + verifierLength);
        encryptedVerifierHash = new byte[verifierLength];
        input.read(encryptedVerifierHash, 0, verifierLength);
        input.read(salt, 0, salt.length);
        verifierHashSize = BinaryIo.readInt32(input, work);
        // everything left in the stream is the encrypted data
        int encryptedLen = (int)(input.length() - input.getPosition());
        encryptedData = new byte[encryptedLen];
        input.read(encryptedData, 0, encryptedLen);
    }

    public void write(RandomWriter forest) throws IOException
    {
        final int verifierLength = encryptedVerifierHash.length;
        BinaryIo.writeInt32(forest, verifierLength);
        forest.write(encryptedVerifierHash, 0, verifierLength);
        forest.write(salt, 0, salt.length);
        BinaryIo.writeInt32(forest, verifierHashSize);
        int dataLen = encryptedData.length;
        forest.write(encryptedData, 0, dataLen);
    }


    public byte[] getSalt()
    {
        return salt;
    }

    public void setSalt(byte[] salt)
    {
        this.salt = salt;
    }

    public byte[] getEncryptedData()
    {
        return encryptedData;
    }

    public void setEncryptedData(byte[] encryptedData)
    {
        this.encryptedData = encryptedData;
    }


    public byte[] getEncryptedVerifierHash()
    {
        return encryptedVerifierHash;
    }

    public void setEncryptedVerifierHash(byte[] encryptedVerifierHash)
    {
        this.encryptedVerifierHash = encryptedVerifierHash;
    }

    public void setVerifierHashSize(int verifierHashSize)
    {
        this.verifierHashSize = verifierHashSize;
    }
}
