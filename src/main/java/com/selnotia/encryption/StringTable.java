/*
 * Reads and writes a counted list of Unicode strings, preceded by a header of header size and
 * count whose default size is 8. Reading skips any extra header bytes; writing always emits the
 * default size and pads each string, so extra header data is not carried over.
 */
package com.selnotia.encryption;

import com.selnotia.io.RandomReader;
import com.selnotia.io.RandomWriter;

import java.io.IOException;
import java.util.ArrayList;

public class StringTable
{
    private static int defaultSize = 8;
    private int headerSize = 8; // will advance to next element youwant to read if not default size
    private ArrayList<String> strings = new ArrayList<String>();

    public StringTable()
    {
    }

    public StringTable(RandomReader stream) throws IOException
    {
        // header
        byte[] buffer = new byte[4];
        headerSize = BinaryIo.readInt32(stream, buffer);
        int stringCount = BinaryIo.readInt32(stream, buffer);

        // optional data
        if (headerSize != defaultSize)
        {
            // Moves past extra header data: a header size of 16 skips 16 - 8 = 8 bytes after the
            // count.
            long headerLength = stream.getPosition() + headerSize - 8;
            stream.seek(headerLength);
        }
        // strings
        for (int iString = 0; iString < stringCount; iString++)
        {
            // Strings are read back to back in table order; a count of zero or less leaves the
            // list empty.
            String s = BinaryIo.readUnicodeString(stream);
            strings.add(s);
        }
    }

    public void write(RandomWriter forest) throws IOException
    {
        BinaryIo.writeInt32(forest, defaultSize);
        int stringCount = strings.size();
        BinaryIo.writeInt32(forest, stringCount);
        for (int iString = 0; iString < stringCount; iString++)
        {
            String s = strings.get(iString);
            BinaryIo.writeUnicodeStringPadded(forest, s);
        }
    }

    /**
     * Returns the live list; strings added to it are written by write.
     */
    public ArrayList<String> getStrings()
    {
        return strings;
    }
}
