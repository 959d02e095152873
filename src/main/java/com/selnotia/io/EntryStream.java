package com.selnotia.io;

import java.io.IOException;

/**
 * The content of a stream entry of a compound file, held in memory while open. Closing a
 * stream that was opened for writing stores the content back into its entry.
 */
public class EntryStream extends MemoryStream {
    private final DirectoryEntry entry;
    private final boolean writable;

    public EntryStream(byte[] bytes) {
        super(bytes);
        entry = null;
        writable = false;
    }

    EntryStream(DirectoryEntry entry, boolean writable) {
        super(entry.content != null ? entry.content.clone() : new byte[0]);
        this.entry = entry;
        this.writable = writable;
    }

    public void write(byte[] buf, int off, int len) throws IOException {
        if (entry != null && !writable)
            throw new IOException("stream " + entry.getName() + " is opened for reading");
        super.write(buf, off, len);
    }

    public String getName() {
        return entry != null ? entry.getName() : null;
    }

    public void flush() {
        if (entry != null && writable)
            entry.content = toByteArray();
    }

    public void close() throws IOException {
        flush();
        super.close();
    }
}
