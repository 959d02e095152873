/*
 * Writes a data-space version record: the name as a count-prefixed, 4-byte-padded string of
 * low-byte-first UTF-16 units, then the major, minor and revision numbers, each preset to 1.
 */
package com.selnotia.encryption;

import com.selnotia.io.RandomWriter;

import java.io.IOException;

public class DataSpaceInfo {
    public DataSpaceInfo() {
    }

    public void write(RandomWriter stm) throws IOException {
        BinaryIo.writeUnicodeStringPadded(stm, this.dataSpaceName);
        BinaryIo.writeInt32(stm, this.majorVersion);
        BinaryIo.writeInt32(stm, this.minorVersion);
        BinaryIo.writeInt32(stm, this.revision);
    }

    private int majorVersion = 1;
    private int minorVersion = 1;
    private int revision = 1;
    private String dataSpaceName = "Microsoft.Container.DataSpaces";
}
