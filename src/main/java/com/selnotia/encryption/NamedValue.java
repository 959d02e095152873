/*
 * Holds one integer key with a Unicode string value: read as an int32 followed by a Unicode
 * string, and written as the int32 followed by a padded Unicode string.
 */
package com.selnotia.encryption;

import com.selnotia.io.RandomReader;
import com.selnotia.io.RandomWriter;

import java.io.IOException;

public class NamedValue
{
    private int key;
    private String value;

    public NamedValue(RandomReader stream) throws IOException
    {
        byte[] buffer = new byte[4];
        this.key = BinaryIo.readInt32(stream, buffer);
        value = BinaryIo.readUnicodeString(stream);
    }

    public NamedValue(int key, String value)
    {
        this.key = key;
        this.value = value;
    }

    public void write(RandomWriter forest) throws IOException
    {
        BinaryIo.writeInt32(forest, key);
        BinaryIo.writeUnicodeStringPadded(forest, value);
    }
}
