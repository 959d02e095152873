package com.selnotia.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A storage of a compound file: it holds streams and further storages by name (names compare
 * without case). The root storage writes the whole compound file out when it is closed, if it
 * was opened for writing.
 */
public class DirectoryEntry {
    /** Mode bit: opened for writing (STGM_WRITE or STGM_READWRITE). */
    public static final int WRITE_MASK = 3;

    private final String name;
    private final boolean storage;
    private final List<DirectoryEntry> children = new ArrayList<DirectoryEntry>();
    private byte[] classId = new byte[16];
    byte[] content;
    private Flusher owner;

    /** What writes the compound file out when its root is closed. */
    public interface Flusher {
        void flush() throws IOException;
    }

    public DirectoryEntry(String name, boolean storage) {
        this.name = name;
        this.storage = storage;
        if (!storage)
            content = new byte[0];
    }

    public String getName() {
        return name;
    }

    public boolean isStorage() {
        return storage;
    }

    public List<DirectoryEntry> getEntries() {
        return children;
    }

    public byte[] getClassId() {
        return classId;
    }

    public void setClassId(byte[] classId) {
        this.classId = classId;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public void setOwner(Flusher owner) {
        this.owner = owner;
    }

    public DirectoryEntry getEntry(String childName) {
        for (DirectoryEntry e : children)
            if (e.name.equalsIgnoreCase(childName))
                return e;
        return null;
    }

    public boolean hasEntry(String childName) {
        return getEntry(childName) != null;
    }

    private DirectoryEntry find(String childName, boolean wantStorage) throws IOException {
        DirectoryEntry e = getEntry(childName);
        if (e == null || e.storage != wantStorage)
            throw new FileNotFoundException((wantStorage ? "storage " : "stream ") + childName + " not found");
        return e;
    }

    private DirectoryEntry replace(String childName, boolean wantStorage) {
        DirectoryEntry old = getEntry(childName);
        if (old != null)
            children.remove(old);
        DirectoryEntry e = new DirectoryEntry(childName, wantStorage);
        children.add(e);
        return e;
    }

    public EntryStream openStream(String streamName, int mode) throws IOException {
        return new EntryStream(find(streamName, false), (mode & WRITE_MASK) != 0);
    }

    /** Makes a new, empty stream; one of that name that was there is dropped. */
    public EntryStream createStream(String streamName, int mode) throws IOException {
        return new EntryStream(replace(streamName, false), true);
    }

    public DirectoryEntry openStorage(String storageName, int mode) throws IOException {
        return find(storageName, true);
    }

    public DirectoryEntry createStorage(String storageName, int mode) throws IOException {
        return replace(storageName, true);
    }

    public void remove(String childName) {
        DirectoryEntry e = getEntry(childName);
        if (e != null)
            children.remove(e);
    }

    /** Closing the root of a compound file opened for writing writes the file out. */
    public void close() throws IOException {
        if (owner != null) {
            Flusher f = owner;
            owner = null;
            f.flush();
        }
    }
}
