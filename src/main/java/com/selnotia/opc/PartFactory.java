package com.selnotia.opc;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Makes the parts of a package being written: a writer that needs a part of its own, such as the
 * records part a pivot cache definition refers to, asks for a stream to write it to.
 */
public interface PartFactory {

    /**
     * A stream for a new part of the package, named by its path in the package (such as
     * xl/pivotCache/pivotCacheRecords1.xml) and its content type. The part is complete when the
     * package is written.
     */
    OutputStream createStream(String partName, String contentType) throws IOException;
}
