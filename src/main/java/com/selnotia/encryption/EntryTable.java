/*
 * Reads and writes a table of Section records, preceded by a header holding the header size and
 * the record count. Reading skips any header bytes beyond the default 8, while writing always
 * emits an 8-byte header, so such extra bytes are dropped on a round trip.
 */
package com.selnotia.encryption;

import com.selnotia.io.RandomReader;
import com.selnotia.io.RandomWriter;

import java.io.IOException;
import java.util.ArrayList;

public class EntryTable
{
    private static int defaultSize = 8;
    private int headerSize = 8; // will advance to next element youwant to read if not default size
    private ArrayList<Section> entries = new ArrayList<Section>();

    public EntryTable()
    {
    }

    public EntryTable(RandomReader stream) throws IOException
    {
        // header
        byte[] buffer = new byte[4];
        headerSize = BinaryIo.readInt32(stream, buffer);
        int entryCount = BinaryIo.readInt32(stream, buffer);

        // entries
        if (entries.size() < entryCount)
        {
        }
        // optional data
        if (headerSize != defaultSize)
        {
            // A header size of 12, for example, means 4 extra bytes after the count, so the reader
            // moves ahead by 12 - 8 = 4.
            long headerLength = stream.getPosition() + headerSize - 8;
            stream.seek(headerLength);
        }

        // Each Section reads itself in turn, so the stream must be at the first record here; a
        // count of zero or less reads nothing.
        for (int iEntry = 0; iEntry < entryCount; iEntry++)
        {
            Section entry = new Section(stream);
            entries.add(entry);
        }
    }

    public void write(RandomWriter forest) throws IOException
    {
        // Extra header data is not kept, so the header size written is always the default.
        BinaryIo.writeInt32(forest, defaultSize);
        int entryCount = entries.size();
        BinaryIo.writeInt32(forest, entryCount);
        for (int iEntry = 0; iEntry < entryCount; iEntry++)
        {
            Section entry = entries.get(iEntry);
            entry.write(forest);
        }
    }

    public ArrayList<Section> getEntries()
    {
        return entries;
    }
}
