/*
 * Reads and writes a binary container made of a fixed header, a table of sections (each a GUID
 * plus an absolute offset) and one PropertySet per section. Reading rewinds the stream, parses the
 * header into entries in table order, then lets each entry read itself from the same stream.
 * Writing emits the header with zero placeholders for the offsets, then writes each section and
 * patches its offset just before its data. The entries list is the shared state: readHeader builds
 * it, readEntries walks it and write emits it.
 */
package com.selnotia.encryption;

import com.selnotia.io.RandomReader;
import com.selnotia.io.RandomWriter;
import com.selnotia.util.Guid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Container2
{
    private int magic = 0xfffe;
    private int sentinel = -1;

    /**
     * One PropertySet per section, in section-table order; write emits them in this same order.
     */
    private List<PropertySet> entries = new ArrayList<PropertySet>();

    public Container2()
    {

    }

    /**
     * Fails with IOException on a null stream; otherwise seeks to position 0, so the header must
     * start at the beginning of the stream whatever the caller's position was.
     */
    public Container2(RandomReader stream) throws IOException
    {
        if (stream == null)
            throw new IOException("stream");
        stream.seek(0);
        readHeader(stream);
        readEntries(stream);
    }

    /**
     * Must run after readHeader, which creates the entries and gives each its GUID and offset; an
     * empty section table leaves nothing to read.
     */
    private void readEntries(RandomReader stream) throws IOException
    {
        int iEntry = 0;
        PropertySet entry;
        int entryCount = entries.size();
        while (iEntry < entryCount)
        {
            entry = entries.get(iEntry);
            entry.read(stream);
            iEntry++;
        }
    }

    /**
     * Consumes 28 fixed bytes (4 byte order, 2 version, 2 vendor, 16 class id, 4 count), then 20
     * bytes per section: a 16-byte GUID and a 4-byte offset. Version, vendor and class id are read
     * and discarded.
     */
    private void readHeader(RandomReader stream) throws IOException
    {
        byte[] work = new byte[16];

        // Byte order.
        stream.read(work, 0, 4);
        // Any other value stops reading with an IOException before any entry is created.
        if (ByteUtils.toInt32(work, 0) != 0xfffe)
            throw new IOException();

        // Version,vendor
        stream.read(work, 0, 2); //skip
        stream.read(work, 0, 2); //skip

        // Class Id
        stream.read(work, 0, 16); //skip

        // Count of sections.
        stream.read(work, 0, 4);
        int sectionCount = ByteUtils.toInt32(work, 0);

        // Section data.
        for (int index = 0; index < sectionCount; index += 1)
        {
            // FMTID and offset.
            stream.read(work, 0, 16);
            Guid fmtid = new Guid(work);
            // The offset directly follows its GUID in each 20-byte table record.
            int offset = BinaryIo.readInt32(stream, work);
            PropertySet entry = new PropertySet(fmtid, offset);
            entries.add(entry);
        }
    }

    /**
     * Writes from the writer's current position; the offsets stored in the table are absolute
     * positions in that writer, not counted from where the header began.
     */
    public void write(RandomWriter forest) throws IOException
    {
        writeContent(forest);
    }

    /// Write the file header out to a stream.
    private void writeContent(RandomWriter forest) throws IOException
    {
        // Byte order.
        BinaryIo.writeInt32(forest, 0xfffe);

        // Version.
        BinaryIo.writeUInt16(forest, 0x0105);

        // Vendor ID.
        BinaryIo.writeUInt16(forest, 0x0002);

        // Unused, leave it blank
        byte[] work = { 0 };
        for (int index = 0; index < 16; index += 1)
            forest.write(work, 0, 1);

        // Count of sections.
        int sectionCount = entries.size();
        BinaryIo.writeInt32(forest, sectionCount);

        // Section FMTIDs, with placeholders for their offsets.
        ArrayList<Long> offsetPositions = new ArrayList<Long>();
        // Each pass writes the 16 GUID bytes and a zero placeholder, remembering where the
        // placeholder sits so the second loop can patch it.
        for (int index = 0; index < sectionCount; index += 1)
        {
            PropertySet entry = entries.get(index);
            Guid fmtid = entry.getStorage();

            byte[] guidBytes = fmtid.toByteArray();
            forest.write(guidBytes, 0, guidBytes.length);

            // Postpone the offset writing.
            offsetPositions.add(forest.getPosition());
            BinaryIo.writeInt32(forest, 0);
        }

        // Write entries, remember offsets.
        for (int index = 0; index < sectionCount; index += 1)
        {
            PropertySet entry = entries.get(index);

            // Write actual data.
            long position = forest.getPosition();

            // Write the offset.
            forest.seek(offsetPositions.get(index));
            // Patches this section's placeholder with the position where its data is about to
            // start; for example, with two sections written from position 0, the header and table
            // take 28 + 2 * 20 = 68 bytes, so the first offset is 68.
            BinaryIo.writeInt32(forest, (int)position);
            // Returns to the section start so entry.write appends its data right after the
            // previous section.
            forest.seek(position);

            // Write.
            entry.write(forest);
        }
    }

    /**
     * Returns the live list, so a caller's changes decide which sections a later write emits.
     */
    public List<PropertySet> getEntries()
    {
        return entries;
    }
}
