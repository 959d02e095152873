package com.selnotia.view;

/**
 * The data of a picture with its picture type (the type codes of PictureData).
 */
public class ImageData {
    private final byte[] bytes;
    private final int type;

    public ImageData(byte[] bytes, int type) {
        this.bytes = bytes;
        this.type = type;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getType() {
        return type;
    }
}
