package com.selnotia.view;

/**
 * A picture shown in a section of a page header or footer.
 */
public class HeaderFooterPicture {
    private final ImageData data;

    public HeaderFooterPicture(ImageData data) {
        this.data = data;
    }

    public boolean hasPicture() {
        return data != null && data.getBytes() != null && data.getBytes().length > 0;
    }

    public ImageData getData() {
        return data;
    }
}
