/*
 * Reads and writes a named group of NamedValue items: a 4-byte size, a 4-byte item count, the
 * items, then a Unicode name. Writing reserves the size field, writes the rest, then seeks back to
 * fill in the size.
 */
package com.selnotia.encryption;

import com.selnotia.io.RandomReader;
import com.selnotia.io.RandomWriter;

import java.io.IOException;
import java.util.ArrayList;

public class Section
{
    private ArrayList<NamedValue> items = new ArrayList<NamedValue>();
    private String name;

    public Section()
    {
    }

    public Section(RandomReader stream) throws IOException
    {
        byte[] buffer = new byte[4];
        int headerSize = BinaryIo.readInt32(stream, buffer);
        int itemCount = BinaryIo.readInt32(stream, buffer);

        // Items are read one after another, so the name is reached only after all itemCount items
        // have been consumed.
        for (int iItem = 0; iItem < itemCount; iItem++)
        {
            NamedValue item = new NamedValue(stream);
            items.add(item);
        }
        name = BinaryIo.readUnicodeString(stream);
    }

    public void write(RandomWriter forest) throws IOException
    {
        long start = forest.getPosition();
        BinaryIo.writeInt32(forest, 0);
        int itemCount = items.size();
        BinaryIo.writeInt32(forest, itemCount);
        for (int iItem = 0; iItem < itemCount; iItem++)
        {
            NamedValue item = items.get(iItem);
            item.write(forest);
        }
        BinaryIo.writeUnicodeStringPadded(forest, name);
        long end = forest.getPosition();
        // Unlike EncryptionHeader's size, this one includes the size field itself: items taking 24
        // bytes and a name taking 12 give 4 + 4 + 24 + 12 = 44.
        long size = end - start;

        // go back and fill in the section size
        forest.seek(start);
        BinaryIo.writeInt32(forest, (int)size);
        // Returning to the end lets the next record follow this section.
        forest.seek(end);
    }

    /**
     * Returns the live list; items added to it are written by write.
     */
    public ArrayList<NamedValue> getItems()
    {
        return items;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        name = value;
    }
}
