package com.selnotia.image;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A kind of image data, told from its first bytes. The code is the picture type: 0 none, 1
 * unknown, 2 EMF, 3 WMF, 4 PICT, 5 JPEG, 6 PNG, 7 DIB (BMP), 8 GIF.
 */
public class ImageFormat
{
    public static final int NONE = 0;
    public static final int UNKNOWN = 1;
    public static final int EMF = 2;
    public static final int WMF = 3;
    public static final int PICT = 4;
    public static final int JPEG = 5;
    public static final int PNG = 6;
    public static final int DIB = 7;
    public static final int GIF = 8;

    public static final ImageFormat JPEG_FORMAT = new ImageFormat(JPEG);
    public static final ImageFormat PNG_FORMAT = new ImageFormat(PNG);
    public static final ImageFormat GIF_FORMAT = new ImageFormat(GIF);
    public static final ImageFormat DIB_FORMAT = new ImageFormat(DIB);

    private final int code;

    public ImageFormat()
    {
        this(UNKNOWN);
    }

    protected ImageFormat(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    /**
     * The format of the bytes from the buffer's position; null when they are none of the
     * bitmap formats.
     */
    public static ImageFormat detect(ByteBuffer buffer)
    {
        if (buffer == null || buffer.remaining() < 4)
            return null;
        int p = buffer.position();
        int b0 = buffer.get(p) & 0xFF, b1 = buffer.get(p + 1) & 0xFF, b2 = buffer.get(p + 2) & 0xFF, b3 = buffer.get(p + 3) & 0xFF;
        if (b0 == 0x89 && b1 == 'P' && b2 == 'N' && b3 == 'G')
            return PNG_FORMAT;
        if (b0 == 0xFF && b1 == 0xD8)
            return JPEG_FORMAT;
        if (b0 == 'G' && b1 == 'I' && b2 == 'F')
            return GIF_FORMAT;
        if (b0 == 'B' && b1 == 'M')
            return DIB_FORMAT;
        return null;
    }

    /**
     * The type code of image bytes from offset: one of the codes above.
     */
    public static int typeOf(byte[] data, int offset)
    {
        if (data == null || data.length - offset < 4)
            return NONE;
        ImageFormat f = detect(ByteBuffer.wrap(data, offset, data.length - offset));
        if (f != null)
            return f.code;
        int b0 = data[offset] & 0xFF, b1 = data[offset + 1] & 0xFF;
        if (b0 == 0xD7 && b1 == 0xCD)
            return WMF;
        if (b0 == 1 && data.length - offset > 44 && data[offset + 41] == 'E' && data[offset + 42] == 'M' && data[offset + 43] == 'F')
            return EMF;
        return UNKNOWN;
    }

    /**
     * Reads the size of the image; throws when the bytes do not hold one this format knows.
     */
    public ImageInfo createInfo(ByteBuffer buffer)
    {
        ByteBuffer b = buffer.duplicate().order(ByteOrder.BIG_ENDIAN);
        int p = b.position();
        final int w, h;
        switch (code)
        {
        case PNG:
            w = b.getInt(p + 16);
            h = b.getInt(p + 20);
            break;
        case GIF:
            b.order(ByteOrder.LITTLE_ENDIAN);
            w = b.getShort(p + 6) & 0xFFFF;
            h = b.getShort(p + 8) & 0xFFFF;
            break;
        case DIB:
            b.order(ByteOrder.LITTLE_ENDIAN);
            int header = b.get(p) == 'B' && b.get(p + 1) == 'M' ? 14 : 0;
            w = b.getInt(p + header + 4);
            h = Math.abs(b.getInt(p + header + 8));
            break;
        case JPEG:
            int[] size = jpegSize(b, p);
            w = size[0];
            h = size[1];
            break;
        default:
            throw new IllegalArgumentException("no image size in this format");
        }
        return new ImageInfo()
        {
            public int getRawWidth()
            {
                return w;
            }

            public int getRawHeight()
            {
                return h;
            }

            public int getPixelWidth()
            {
                return w;
            }

            public int getPixelHeight()
            {
                return h;
            }
        };
    }

    private static int[] jpegSize(ByteBuffer b, int p)
    {
        int i = p + 2;
        while (i + 9 < b.limit())
        {
            if ((b.get(i) & 0xFF) != 0xFF)
                break;
            int marker = b.get(i + 1) & 0xFF;
            int length = b.getShort(i + 2) & 0xFFFF;
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC)
                return new int[] { b.getShort(i + 7) & 0xFFFF, b.getShort(i + 5) & 0xFFFF };
            i += 2 + length;
        }
        throw new IllegalArgumentException("no JPEG frame");
    }
}
