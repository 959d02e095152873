package com.selnotia.io.compound;

import com.selnotia.io.DirectoryEntry;
import com.selnotia.io.InputSource;
import com.selnotia.io.MemoryStream;
import com.selnotia.storage.compound.CompoundStorage;

import java.io.IOException;

/**
 * Opening and making compound files, and telling an encrypted package from the others.
 */
public class CompoundFiles {
    private CompoundFiles() {
    }

    public static DirectoryEntry openRoot(InputSource source, int mode) throws IOException {
        return CompoundStorage.open(source, mode);
    }

    public static DirectoryEntry createRoot(InputSource target, int mode) {
        return CompoundStorage.create(target, mode);
    }

    public static boolean hasSignature(byte[] header, int len) {
        return CompoundStorage.hasSignature(header, len);
    }

    /**
     * True when the source is a compound file holding the EncryptionInfo and EncryptedPackage
     * streams of a password-protected package.
     */
    public static boolean isEncrypted(InputSource source) throws IOException {
        byte[] head = new byte[8];
        if (source.isSeekable())
            source.seek(0L);
        if (source.read(head, 0, 8) != 8 || !hasSignature(head, 8))
            return false;
        // a stream that can't seek is opened from the signature read and what follows it
        DirectoryEntry root = CompoundStorage.open(source.isSeekable() ? source : new MemoryStream(head, 8, source), 16);
        return root.hasEntry("EncryptionInfo") && root.hasEntry("EncryptedPackage");
    }

    public static boolean isEncryptedStream(InputSource stream) throws IOException {
        try {
            return isEncrypted(stream);
        }
        finally {
            if (stream.isSeekable())
                stream.seek(0L);
        }
    }
}
