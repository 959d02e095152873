package com.selnotia.decode;

/**
 * How image data is to be decoded: the picture type that the data is stored as (the picture type
 * codes of PictureData), or -1 to tell it from the data.
 */
public class DecodeOptions {
    private final int type;

    public DecodeOptions(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
