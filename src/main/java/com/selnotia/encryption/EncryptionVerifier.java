package com.selnotia.encryption;

import com.selnotia.io.RandomReader;
import com.selnotia.io.RandomWriter;

import java.io.IOException;

public class EncryptionVerifier
{
    private byte[] salt = new byte[16];
    private byte[] encryptedVerifier = new byte[16];
    private byte[] encryptedVerifierHash;
    private int verifierHashSize;

    public EncryptionVerifier()
    {
    }

    public void read(RandomReader input) throws IOException
    {
        byte[] work = new byte[4];
        int saltSize = BinaryIo.readInt32(input, work);
        if (saltSize < 0 || saltSize > input.length() - input.getPosition())
            throw new IOException("Invalid salt size: " + saltSize);
        salt = new byte[saltSize];
        input.read(salt, 0, saltSize);
        input.read(encryptedVerifier, 0, encryptedVerifier.length);
        verifierHashSize = BinaryIo.readInt32(input, work);
        // everything left in the stream is the encrypted verifier hash
        int hashLen = (int)(input.length() - input.getPosition());
        encryptedVerifierHash = new byte[hashLen];
        input.read(encryptedVerifierHash, 0, hashLen);
    }

    public void write(RandomWriter forest) throws IOException
    {
        final int saltSize = salt.length;
        BinaryIo.writeInt32(forest, saltSize);
        forest.write(salt, 0, saltSize);
        forest.write(encryptedVerifier, 0, encryptedVerifier.length);
        BinaryIo.writeInt32(forest, verifierHashSize);
        int hashLen = encryptedVerifierHash.length;
        forest.write(encryptedVerifierHash, 0, hashLen);
    }


    public byte[] getSalt()
    {
        return salt;
    }

    public void setSalt(byte[] salt)
    {
        this.salt = salt;
    }

    public byte[] getEncryptedVerifier()
    {
        return encryptedVerifier;
    }

    public void setEncryptedVerifier(byte[] encryptedVerifier)
    {
        this.encryptedVerifier = encryptedVerifier;
    }


    public byte[] getEncryptedVerifierHash()
    {
        return encryptedVerifierHash;
    }

    public void setEncryptedVerifierHash(byte[] encryptedVerifierHash)
    {
        this.encryptedVerifierHash = encryptedVerifierHash;
    }

    public int getVerifierHashSize()
    {
        return verifierHashSize;
    }

    public void setVerifierHashSize(int verifierHashSize)
    {
        this.verifierHashSize = verifierHashSize;
    }
}
