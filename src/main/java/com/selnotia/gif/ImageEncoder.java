package com.selnotia.gif;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import javax.imageio.ImageIO;

/**
 * Encodes images: converts image data that the Java image readers can read into the encoder's
 * format.
 */
public abstract class ImageEncoder {

    /** The image type of a device-independent bitmap: a BMP file without its file header. */
    public static final short DIB = 7;

    public abstract byte[] encode(ImageFrame frame);

    /**
     * Reads the image in data from offset, as a DIB when type is DIB, else in the format its bytes
     * show, and encodes it; null when it cannot be read.
     */
    public byte[] convert(byte[] data, int offset, short type) {
        try {
            byte[] bytes = data;
            int start = offset;
            if (type == DIB) {
                bytes = withFileHeader(data, offset);
                start = 0;
            }
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes, start, bytes.length - start));
            return image != null ? encode(ImageFrame.fromImage(image)) : null;
        }
        catch (Exception e) {
            return null;
        }
    }

    /** The BMP file of a DIB: the 14-byte file header, then the DIB. */
    private static byte[] withFileHeader(byte[] dib, int offset) {
        int length = dib.length - offset;
        int headerSize = le32(dib, offset);
        int bitCount = le16(dib, offset + 14);
        int colors = le32(dib, offset + 32);
        if (colors == 0 && bitCount <= 8)
            colors = 1 << bitCount;
        int compression = le32(dib, offset + 16);
        int masks = compression == 3 && headerSize == 40 ? 12 : 0;
        int pixelOffset = 14 + headerSize + masks + colors * 4;
        byte[] out = new byte[14 + length];
        out[0] = 'B';
        out[1] = 'M';
        put32(out, 2, out.length);
        put32(out, 10, pixelOffset);
        System.arraycopy(dib, offset, out, 14, length);
        return out;
    }

    private static int le16(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }

    private static int le32(byte[] b, int i) {
        return le16(b, i) | le16(b, i + 2) << 16;
    }

    private static void put32(byte[] b, int i, int v) {
        b[i] = (byte) v;
        b[i + 1] = (byte) (v >> 8);
        b[i + 2] = (byte) (v >> 16);
        b[i + 3] = (byte) (v >> 24);
    }
}
