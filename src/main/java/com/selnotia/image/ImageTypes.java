package com.selnotia.image;

import com.selnotia.picture.PictureData;

/**
 * The image formats of pictures in a book. Bitmaps that an XLS file cannot hold are converted
 * to PNG; chartModel lists the formats by their BLIP type, 0 to 7.
 */
public interface ImageTypes
{
    ImageFormat DIB_FORMAT = ImageFormat.DIB_FORMAT;
    /** Bitmaps that are stored only after conversion. */
    ImageFormat CONVERTIBLE_FORMAT = ImageFormat.GIF_FORMAT;
    /** The format conversions give. */
    ImageFormat CONVERTED_FORMAT = ImageFormat.PNG_FORMAT;

    ImageFormat[] chartModel = { PictureData.NO_FORMAT, PictureData.RAW_FORMAT, PictureData.METAFILE,
        PictureData.PLACEABLE_METAFILE, PictureData.OTHER_METAFILE, ImageFormat.JPEG_FORMAT, ImageFormat.PNG_FORMAT,
        ImageFormat.DIB_FORMAT };
}
