package com.selnotia.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The base of the byte streams that files are read from and written to: a memory buffer, a file,
 * a wrapped java.io stream or an entry of a compound file. Seekable kinds can be read and written
 * at any position.
 */
public abstract class InputSource implements RandomReader, RandomWriter, DataSink {
    private boolean buffered;

    /** Reads up to len bytes; returns the count read, or -1 at the end. */
    public abstract int read(byte[] buf, int off, int len) throws IOException;

    public void write(byte[] buf, int off, int len) throws IOException {
        throw new IOException("stream is read-only");
    }

    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
    }

    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    public boolean isSeekable() {
        return true;
    }

    public void seek(long pos) throws IOException {
        throw new IOException("stream is not seekable");
    }

    public abstract long getPosition() throws IOException;

    public long position() throws IOException {
        return getPosition();
    }

    public long length() throws IOException {
        throw new IOException("length unknown");
    }

    public void flush() throws IOException {
    }

    public void close() throws IOException {
    }

    /** Reads the whole content (for a stream that can't seek, what is left of it). */
    public byte[] toByteArray() throws IOException {
        if (isSeekable())
            seek(0L);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = read(buf, 0, buf.length)) > 0)
            bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    /** The whole content as a java.io stream. */
    public InputStream getInput() throws IOException {
        byte[] bytes = toByteArray();
        return new ByteArrayInputStream(bytes);
    }

    /** The whole content as a stream that can seek. */
    public EntryStream getEntryStream() throws IOException {
        return new EntryStream(toByteArray());
    }

    public boolean isBuffered() {
        return buffered;
    }

    public void setBuffered(boolean buffered) {
        this.buffered = buffered;
    }

    /** Reads a java.io stream to its end into memory. */
    public static InputSource fromStream(InputStream in) throws IOException {
        return new MemoryStream(in);
    }

    /** The document at a URL, read when first used. */
    public static InputSource fromUrl(java.net.URL url) {
        return new StreamSource(url);
    }

    /** A file, opened for reading when first used. */
    public static InputSource fromPath(String path) {
        return new RandomAccessSource(new File(path), "r");
    }
}
