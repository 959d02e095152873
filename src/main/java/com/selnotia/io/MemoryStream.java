package com.selnotia.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream held in a growing byte array; it can be read, written and sought. One made over an
 * OutputSink copies its content there when closed.
 */
public class MemoryStream extends OutputSink {
    protected byte[] data;
    protected int count;
    protected int pos;
    private OutputSink target;

    public MemoryStream() {
        data = new byte[256];
    }

    public MemoryStream(byte[] bytes) {
        data = bytes;
        count = bytes.length;
    }

    public MemoryStream(InputStream in) throws IOException {
        this();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            write(buf, 0, n);
        pos = 0;
    }

    /** The first n bytes of head, followed by what is left of rest. */
    public MemoryStream(byte[] head, int n, InputSource rest) throws IOException {
        this();
        if (n > 0)
            write(head, 0, n);
        byte[] buf = new byte[8192];
        int k;
        while ((k = rest.read(buf, 0, buf.length)) > 0)
            write(buf, 0, k);
        pos = 0;
    }

    public MemoryStream(OutputSink target) {
        this();
        this.target = target;
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        if (pos >= count)
            return len == 0 ? 0 : -1;
        int n = Math.min(len, count - pos);
        System.arraycopy(data, pos, buf, off, n);
        pos += n;
        return n;
    }

    public void write(byte[] buf, int off, int len) throws IOException {
        int end = pos + len;
        if (end > data.length) {
            byte[] grown = new byte[Math.max(end, data.length * 2)];
            System.arraycopy(data, 0, grown, 0, count);
            data = grown;
        }
        if (pos > count)
            java.util.Arrays.fill(data, count, pos, (byte) 0);
        System.arraycopy(buf, off, data, pos, len);
        pos = end;
        if (end > count)
            count = end;
    }

    public void seek(long p) throws IOException {
        if (p < 0)
            throw new IOException("negative position");
        pos = (int) p;
    }

    public long getPosition() {
        return pos;
    }

    public long length() {
        return count;
    }

    public void setLength(int len) {
        if (len > data.length) {
            byte[] grown = new byte[len];
            System.arraycopy(data, 0, grown, 0, count);
            data = grown;
        }
        else if (len > count)
            java.util.Arrays.fill(data, count, len, (byte) 0);
        count = len;
        if (pos > len)
            pos = len;
    }

    public byte[] toByteArray() {
        byte[] copy = new byte[count];
        System.arraycopy(data, 0, copy, 0, count);
        return copy;
    }

    public InputStream getInput() {
        return new ByteArrayInputStream(data, 0, count);
    }

    public void close() throws IOException {
        if (target != null) {
            target.write(data, 0, count);
            target.flush();
            target = null;
        }
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public void flush() throws IOException {
    }
}
