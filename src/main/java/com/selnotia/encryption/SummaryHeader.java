/*
 * Reads and writes a header record made of a size word, a format version, a name, a description
 * and three int32 fields. Reading skips the size word. Writing patches it in after the name.
 */
package com.selnotia.encryption;

import com.selnotia.io.RandomReader;
import com.selnotia.io.RandomWriter;

import java.io.IOException;

public class SummaryHeader {
    public SummaryHeader(RandomReader f) throws IOException {
        byte[] buf = new byte[4];
        BinaryIo.readInt32(f, buf);
        this.formatVersion = BinaryIo.readInt32(f, buf);
        this.name = BinaryIo.readUnicodeString(f);
        this.description = BinaryIo.readUnicodeString(f);
        this.flags = BinaryIo.readInt32(f, buf);
        this.codePage = BinaryIo.readInt32(f, buf);
        this.reserved = BinaryIo.readInt32(f, buf);
    }

    /**
     * The leading zero is a placeholder. After the padded name is written, the writer seeks back
     * to store the byte count from the start through the name, then returns to the end. For the
     * name "AB" that count is 4+4+4+4 = 16, and the description and later fields lie outside it.
     * name and description must be non-null, since both are turned into char arrays.
     */
    public void write(RandomWriter stm) throws IOException {
        long startOffset = stm.getPosition();
        BinaryIo.writeInt32(stm, 0);
        BinaryIo.writeInt32(stm, this.formatVersion);
        BinaryIo.writeUnicodeStringPadded(stm, this.name);
        long endOffset = stm.getPosition();
        int size = (int) (endOffset - startOffset);
        stm.seek(startOffset);
        BinaryIo.writeInt32(stm, size);
        stm.seek(endOffset);
        BinaryIo.writeUnicodeStringPadded(stm, this.description);
        BinaryIo.writeInt32(stm, this.flags);
        BinaryIo.writeInt32(stm, this.codePage);
        BinaryIo.writeInt32(stm, this.reserved);
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFormatVersion(int formatVersion) {
        this.formatVersion = formatVersion;
    }

    public void setCodePage(int codePage) {
        this.codePage = codePage;
    }

    public void setReserved(int reserved) {
        this.reserved = reserved;
    }

    private int flags = 1;
    private int formatVersion = 1;
    private int codePage = 1;
    private int reserved = 1;
    private String name;
    private String description;

    public SummaryHeader() {
    }
}
