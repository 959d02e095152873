package com.selnotia.ooxml;

import java.io.IOException;
import java.io.InputStream;

/**
 * A package read part by part: the streams of its parts by their paths.
 */
public class PartReader extends com.selnotia.pkg.ZipPackage {

    public PartReader(InputStream in) throws IOException {
        super(in);
    }

    public PartReader(String fileName) throws IOException {
        super(fileName);
    }
}
