package com.selnotia.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A file read and written at any position. The file is opened when first used.
 */
public class RandomAccessSource extends OutputSink {
    private final File file;
    private final String mode;
    private RandomAccessFile raf;

    public RandomAccessSource(File file, String mode) {
        this.file = file;
        this.mode = mode;
    }

    public static RandomAccessSource open(File file, String mode) throws IOException {
        RandomAccessSource src = new RandomAccessSource(file, mode);
        src.file();
        if ("rw".equals(mode))
            src.raf.setLength(0L);
        return src;
    }

    public static RandomAccessSource open(String path, String mode) throws IOException {
        return open(new File(path), mode);
    }

    private RandomAccessFile file() throws IOException {
        if (raf == null)
            raf = new RandomAccessFile(file, mode);
        return raf;
    }

    public File getFile() {
        return file;
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        return file().read(buf, off, len);
    }

    public void write(byte[] buf, int off, int len) throws IOException {
        file().write(buf, off, len);
    }

    public void seek(long pos) throws IOException {
        file().seek(pos);
    }

    public long getPosition() throws IOException {
        return file().getFilePointer();
    }

    public long length() throws IOException {
        return file().length();
    }

    public void close() throws IOException {
        if (raf != null) {
            raf.close();
            raf = null;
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
