package com.selnotia.storage.compound;

import com.selnotia.io.DirectoryEntry;
import com.selnotia.io.InputSource;
import com.selnotia.io.MemoryStream;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The compound file (structured storage) format: a file of fixed-size sectors chained through a
 * sector allocation table, with a directory of storages and streams; streams under 4096 bytes
 * live in 64-byte sectors of the mini stream. The whole file is read into memory when opened, and
 * written out anew (version 3, 512-byte sectors) when a root opened for writing is closed.
 */
public class CompoundStorage implements DirectoryEntry.Flusher {
    private static final byte[] SIGNATURE = { (byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1 };
    private static final int FREESECT = -1;
    private static final int ENDOFCHAIN = -2;
    private static final int FATSECT = -3;
    private static final int DIFSECT = -4;
    private static final int NOSTREAM = -1;
    private static final int SECTOR = 512;
    private static final int MINI_SECTOR = 64;
    private static final int MINI_CUTOFF = 4096;

    private final InputSource source;
    private final DirectoryEntry root;

    private CompoundStorage(InputSource source, DirectoryEntry root) {
        this.source = source;
        this.root = root;
    }

    /** True when the first len bytes of header start with the compound file signature. */
    public static boolean hasSignature(byte[] header, int len) {
        int n = Math.min(len, SIGNATURE.length);
        for (int i = 0; i < n; i++)
            if (header[i] != SIGNATURE[i])
                return false;
        return n > 0;
    }

    /** Reads the compound file in source and returns its root storage. */
    public static DirectoryEntry open(InputSource source, int mode) throws IOException {
        byte[] file = source.toByteArray();
        DirectoryEntry root = new Reader(file).read();
        if ((mode & DirectoryEntry.WRITE_MASK) != 0)
            root.setOwner(new CompoundStorage(source, root));
        return root;
    }

    /** An empty compound file, written to target when its root is closed. */
    public static DirectoryEntry create(InputSource target, int mode) {
        DirectoryEntry root = new DirectoryEntry("Root Entry", true);
        root.setOwner(new CompoundStorage(target, root));
        return root;
    }

    public void flush() throws IOException {
        byte[] bytes = new Writer(root).write();
        if (source instanceof MemoryStream)
            ((MemoryStream) source).setLength(0);
        if (source.isSeekable())
            source.seek(0L);
        source.write(bytes, 0, bytes.length);
        source.flush();
    }

    static int getInt(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    static int getShort(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8;
    }

    static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    static void putShort(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    private static final class Reader {
        final byte[] file;
        int sectorSize;
        int miniSize;
        int cutoff;
        int[] fat;
        int[] miniFat;
        byte[] miniStream;
        byte[] dir;

        Reader(byte[] file) {
            this.file = file;
        }

        DirectoryEntry read() throws IOException {
            if (file.length < SECTOR || !hasSignature(file, SIGNATURE.length))
                throw new IOException("not a compound file");
            sectorSize = 1 << getShort(file, 30);
            miniSize = 1 << getShort(file, 32);
            int fatCount = getInt(file, 44);
            int firstDir = getInt(file, 48);
            cutoff = getInt(file, 56);
            int firstMiniFat = getInt(file, 60);
            int firstDifat = getInt(file, 68);
            int difatCount = getInt(file, 72);

            // Sectors of the allocation table: 109 in the header, the rest in the DIFAT chain.
            List<Integer> fatSectors = new ArrayList<Integer>();
            for (int i = 0; i < 109 && fatSectors.size() < fatCount; i++) {
                int s = getInt(file, 76 + i * 4);
                if (s >= 0)
                    fatSectors.add(s);
            }
            int per = sectorSize / 4 - 1;
            for (int d = firstDifat, k = 0; d >= 0 && k < difatCount && fatSectors.size() < fatCount; k++) {
                int off = offset(d);
                for (int i = 0; i < per && fatSectors.size() < fatCount; i++) {
                    int s = getInt(file, off + i * 4);
                    if (s >= 0)
                        fatSectors.add(s);
                }
                d = getInt(file, off + per * 4);
            }
            int perFat = sectorSize / 4;
            fat = new int[fatSectors.size() * perFat];
            for (int i = 0; i < fatSectors.size(); i++) {
                int off = offset(fatSectors.get(i));
                for (int j = 0; j < perFat; j++)
                    fat[i * perFat + j] = off + j * 4 + 4 <= file.length ? getInt(file, off + j * 4) : FREESECT;
            }

            dir = readChain(firstDir, -1);
            byte[] mf = firstMiniFat >= 0 ? readChain(firstMiniFat, -1) : new byte[0];
            miniFat = new int[mf.length / 4];
            for (int i = 0; i < miniFat.length; i++)
                miniFat[i] = getInt(mf, i * 4);

            if (dir.length < 128)
                throw new IOException("compound file has no directory");
            miniStream = readChain(getInt(dir, 116), size(0));
            DirectoryEntry root = new DirectoryEntry("Root Entry", true);
            root.setClassId(Arrays.copyOfRange(dir, 80, 96));
            addChildren(root, getInt(dir, 76), 0);
            return root;
        }

        int offset(int sector) throws IOException {
            long off = (long) (sector + 1) * sectorSize;
            if (sector < 0 || off >= file.length)
                throw new IOException("sector " + sector + " outside of the file");
            return (int) off;
        }

        long size(int index) {
            int off = index * 128;
            long low = getInt(dir, off + 120) & 0xffffffffL;
            // Version 3 files keep only 32 bits of the size.
            return sectorSize == 512 ? low & 0x7fffffffL : low | (long) getInt(dir, off + 124) << 32;
        }

        byte[] readChain(int start, long length) throws IOException {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            int guard = fat.length + 1;
            for (int s = start; s >= 0 && guard-- > 0; s = s < fat.length ? fat[s] : ENDOFCHAIN) {
                int off = offset(s);
                out.write(file, off, Math.min(sectorSize, file.length - off));
                if (length >= 0 && out.size() >= length)
                    break;
            }
            byte[] b = out.toByteArray();
            return length >= 0 && b.length > length ? Arrays.copyOf(b, (int) length) : b;
        }

        byte[] readMiniChain(int start, long length) {
            byte[] out = new byte[(int) length];
            int done = 0;
            int guard = miniFat.length + 1;
            for (int s = start; s >= 0 && done < length && guard-- > 0; s = s < miniFat.length ? miniFat[s] : ENDOFCHAIN) {
                int off = s * miniSize;
                int n = (int) Math.min(miniSize, length - done);
                n = Math.min(n, miniStream.length - off);
                if (n <= 0)
                    break;
                System.arraycopy(miniStream, off, out, done, n);
                done += n;
            }
            return out;
        }

        // Walks the tree of siblings under a storage in order.
        void addChildren(DirectoryEntry parent, int index, int depth) throws IOException {
            if (index < 0 || index * 128 + 128 > dir.length || depth > 1000)
                return;
            int off = index * 128;
            addChildren(parent, getInt(dir, off + 68), depth + 1);
            int nameLen = getShort(dir, off + 64);
            String name = new String(dir, off, Math.max(0, Math.min(64, nameLen) - 2), StandardCharsets.UTF_16LE);
            int type = dir[off + 66];
            if (type == 1) {
                DirectoryEntry child = parent.createStorage(name, 18);
                child.setClassId(Arrays.copyOfRange(dir, off + 80, off + 96));
                addChildren(child, getInt(dir, off + 76), depth + 1);
            }
            else if (type == 2) {
                DirectoryEntry child = new DirectoryEntry(name, false);
                long size = size(index);
                int start = getInt(dir, off + 116);
                child.setContent(size < cutoff ? readMiniChain(start, size) : readChain(start, size));
                parent.getEntries().add(child);
            }
            addChildren(parent, getInt(dir, off + 72), depth + 1);
        }
    }

    private static final class Writer {
        final DirectoryEntry root;
        final List<DirectoryEntry> entries = new ArrayList<DirectoryEntry>();
        final List<int[]> links = new ArrayList<int[]>(); // left, right, child
        int[] starts;
        final List<Integer> fat = new ArrayList<Integer>();
        final java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();

        Writer(DirectoryEntry root) {
            this.root = root;
        }

        static int compare(String a, String b) {
            if (a.length() != b.length())
                return a.length() - b.length();
            return a.toUpperCase().compareTo(b.toUpperCase());
        }

        int add(DirectoryEntry e) {
            entries.add(e);
            links.add(new int[] { NOSTREAM, NOSTREAM, NOSTREAM });
            return entries.size() - 1;
        }

        void addTree(DirectoryEntry storage, int index) {
            List<DirectoryEntry> kids = new ArrayList<DirectoryEntry>(storage.getEntries());
            kids.sort(new Comparator<DirectoryEntry>() {
                public int compare(DirectoryEntry a, DirectoryEntry b) {
                    return Writer.compare(a.getName(), b.getName());
                }
            });
            int[] ids = new int[kids.size()];
            for (int i = 0; i < ids.length; i++)
                ids[i] = add(kids.get(i));
            links.get(index)[2] = balance(ids, 0, ids.length - 1);
            for (int i = 0; i < ids.length; i++)
                if (kids.get(i).isStorage())
                    addTree(kids.get(i), ids[i]);
        }

        // Links the sorted siblings into a balanced binary tree; returns its top.
        int balance(int[] ids, int lo, int hi) {
            if (lo > hi)
                return NOSTREAM;
            int mid = (lo + hi) >>> 1;
            links.get(ids[mid])[0] = balance(ids, lo, mid - 1);
            links.get(ids[mid])[1] = balance(ids, mid + 1, hi);
            return ids[mid];
        }

        // Appends data in whole sectors chained in the table; returns the first sector.
        int allocate(byte[] data, int len) {
            if (len == 0)
                return ENDOFCHAIN;
            int first = fat.size();
            int n = (len + SECTOR - 1) / SECTOR;
            for (int i = 0; i < n; i++)
                fat.add(i == n - 1 ? ENDOFCHAIN : first + i + 1);
            body.write(data, 0, len);
            int pad = n * SECTOR - len;
            body.write(new byte[pad], 0, pad);
            return first;
        }

        byte[] write() {
            add(root);
            addTree(root, 0);
            starts = new int[entries.size()];
            java.io.ByteArrayOutputStream mini = new java.io.ByteArrayOutputStream();
            List<Integer> miniFat = new ArrayList<Integer>();
            for (int i = 1; i < entries.size(); i++) {
                DirectoryEntry e = entries.get(i);
                if (e.isStorage())
                    continue;
                byte[] c = e.getContent();
                if (c.length >= MINI_CUTOFF)
                    starts[i] = allocate(c, c.length);
                else if (c.length == 0)
                    starts[i] = ENDOFCHAIN;
                else {
                    int first = miniFat.size();
                    int n = (c.length + MINI_SECTOR - 1) / MINI_SECTOR;
                    for (int k = 0; k < n; k++)
                        miniFat.add(k == n - 1 ? ENDOFCHAIN : first + k + 1);
                    mini.write(c, 0, c.length);
                    int pad = n * MINI_SECTOR - c.length;
                    mini.write(new byte[pad], 0, pad);
                    starts[i] = first;
                }
            }
            byte[] miniBytes = mini.toByteArray();
            starts[0] = allocate(miniBytes, miniBytes.length);

            byte[] dir = new byte[((entries.size() + 3) / 4) * 4 * 128];
            for (int i = 0; i < entries.size(); i++)
                writeEntry(dir, i, i == 0 ? miniBytes.length : entries.get(i).isStorage() ? 0 : entries.get(i).getContent().length);
            for (int i = entries.size(); i < dir.length / 128; i++) {
                putInt(dir, i * 128 + 68, NOSTREAM);
                putInt(dir, i * 128 + 72, NOSTREAM);
                putInt(dir, i * 128 + 76, NOSTREAM);
            }
            int firstDir = allocate(dir, dir.length);

            byte[] mf = new byte[miniFat.size() * 4];
            for (int i = 0; i < miniFat.size(); i++)
                putInt(mf, i * 4, miniFat.get(i));
            int firstMiniFat = miniFat.isEmpty() ? ENDOFCHAIN : allocate(mf, mf.length);
            int miniFatSectors = (mf.length + SECTOR - 1) / SECTOR;

            // The table must also cover its own sectors and those of the DIFAT.
            int data = fat.size();
            int fatCount = 0, difatCount = 0;
            while (true) {
                int total = data + fatCount + difatCount;
                int needFat = (total + SECTOR / 4 - 1) / (SECTOR / 4);
                int needDifat = needFat > 109 ? (needFat - 109 + SECTOR / 4 - 2) / (SECTOR / 4 - 1) : 0;
                if (needFat == fatCount && needDifat == difatCount)
                    break;
                fatCount = needFat;
                difatCount = needDifat;
            }
            int firstFat = data;
            for (int i = 0; i < fatCount; i++)
                fat.add(FATSECT);
            int firstDifat = fat.size();
            for (int i = 0; i < difatCount; i++)
                fat.add(DIFSECT);
            while (fat.size() % (SECTOR / 4) != 0)
                fat.add(FREESECT);

            byte[] header = new byte[SECTOR];
            System.arraycopy(SIGNATURE, 0, header, 0, 8);
            putShort(header, 24, 0x3E);
            putShort(header, 26, 3);
            putShort(header, 28, 0xFFFE);
            putShort(header, 30, 9);
            putShort(header, 32, 6);
            putInt(header, 44, fatCount);
            putInt(header, 48, firstDir);
            putInt(header, 56, MINI_CUTOFF);
            putInt(header, 60, firstMiniFat);
            putInt(header, 64, miniFatSectors);
            putInt(header, 68, difatCount > 0 ? firstDifat : ENDOFCHAIN);
            putInt(header, 72, difatCount);
            for (int i = 0; i < 109; i++)
                putInt(header, 76 + i * 4, i < fatCount ? firstFat + i : FREESECT);

            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            out.write(header, 0, header.length);
            byte[] b = body.toByteArray();
            out.write(b, 0, b.length);
            byte[] sector = new byte[SECTOR];
            for (int i = 0; i < fatCount; i++) {
                for (int j = 0; j < SECTOR / 4; j++)
                    putInt(sector, j * 4, fat.get(i * (SECTOR / 4) + j));
                out.write(sector, 0, SECTOR);
            }
            int per = SECTOR / 4 - 1;
            for (int d = 0; d < difatCount; d++) {
                for (int j = 0; j < per; j++) {
                    int k = 109 + d * per + j;
                    putInt(sector, j * 4, k < fatCount ? firstFat + k : FREESECT);
                }
                putInt(sector, per * 4, d == difatCount - 1 ? ENDOFCHAIN : firstDifat + d + 1);
                out.write(sector, 0, SECTOR);
            }
            return out.toByteArray();
        }

        void writeEntry(byte[] dir, int i, long size) {
            DirectoryEntry e = entries.get(i);
            int off = i * 128;
            String name = e.getName();
            if (name.length() > 31)
                name = name.substring(0, 31);
            byte[] nb = name.getBytes(StandardCharsets.UTF_16LE);
            System.arraycopy(nb, 0, dir, off, nb.length);
            putShort(dir, off + 64, nb.length + 2);
            dir[off + 66] = (byte) (i == 0 ? 5 : e.isStorage() ? 1 : 2);
            dir[off + 67] = 1; // black
            int[] l = links.get(i);
            putInt(dir, off + 68, l[0]);
            putInt(dir, off + 72, l[1]);
            putInt(dir, off + 76, e.isStorage() ? l[2] : NOSTREAM);
            if (e.isStorage() && e.getClassId() != null)
                System.arraycopy(e.getClassId(), 0, dir, off + 80, 16);
            putInt(dir, off + 116, e.isStorage() && i != 0 ? 0 : starts[i]);
            putInt(dir, off + 120, (int) size);
        }
    }
}
