/*
 * Serializes an ImageFrame into a byte array of length-prefixed, typed and checksummed chunks.
 * encode resets both streams and then runs the steps in a fixed order: choose a mode and bit
 * depth, write a fixed header, a header chunk, an optional palette chunk, a compressed pixel-data
 * chunk and an empty closing chunk. Each chunk is first built in codeStream and then copied into
 * byteStream by writeChunk, which takes the chunk's length from codeStream's position. For that
 * reason every writer resets codeStream's position first. All three fields are cleared when encode
 * ends, and encode returns null if any step throws.
 */
package com.selnotia.gif;

import com.selnotia.util.ByteStream;

/**
 * Encodes an image frame into a byte array made of chunks.
 */
public class GifEncoder extends ImageEncoder {

//
// Inputs & Outputs
//

    ImageFrame frame;
    ByteStream byteStream;
    ByteStream codeStream;

//
// Parameters
//

    int mode;         // image type
    int bitDepth;     // bits per pixel

    @Override
    public byte[] encode(ImageFrame imageframe) {
        byte[] image = null;
        try {
            frame = imageframe;
            byteStream = new ByteStream(256, 256);
            byteStream.reset();
            codeStream = new ByteStream(8192, 16384);
            codeStream.reset();
            selectMode();
            writeHeader();
            writeImageHeader();
            writePalette();
            writeImageData();
            writeTrailer();
            // Sets the length to the number of bytes written, so toByteArray copies out only the
            // encoded data.
            byteStream.setLength(byteStream.position());
            image=byteStream.toByteArray();
        } catch (Exception exception) {

        } finally {
            codeStream = null;
            byteStream = null;
            frame = null;
        }
        return image;
    }

//
// Mode Selection
//

    void selectMode() throws Exception {
        // The compacted frame decides the type and palette size; it becomes the working frame only
        // for the palette and gray modes.
        ImageFrame frame = this.frame.compact();
        switch (frame.type) {
            case 0:
                mode = 2;        // RGB
                bitDepth = 8;
                break;
            case 1:
                mode = 3;           // palette
                // Chooses the smallest depth that can index the palette, so 10 colors give depth 4
                // and 300 colors fall back to RGB.
                if (frame.reds.length <= 2)
                    bitDepth = 1;
                else if (frame.reds.length <= 4)
                    bitDepth = 2;
                else if (frame.reds.length <= 16)
                    bitDepth = 4;
                else if (frame.reds.length <= 256)
                    bitDepth = 8;
                else {
                    mode = 2;         // RGB fallback due to color count
                    bitDepth = 8;
                }
                // Narrows the depth to the frame's own bits per pixel when that is smaller: 10
                // colors with 2 bits per pixel use depth 2, while 3 bits per pixel keep depth 4.
                if(mode==3 && bitDepth>frame.bitsPerPixel){
                    if(frame.bitsPerPixel<=2)
                        bitDepth = frame.bitsPerPixel;
                    else if(frame.bitsPerPixel<=4)
                        bitDepth = 4;
                }
                break;
            case 2:
                mode = 0;        // gray
                bitDepth = frame.bitsPerPixel;
                break;
            // Any other frame type leaves mode and bitDepth as they were before this call.
            default:
                break;
        }
        // Both true-color modes replace the uncompacted frame with its true-color form, which
        // writeRow reads from pixels rather than samples.
        if (mode == 2 || mode == 6) {
            this.frame = this.frame.toTrueColor();
        } else
            this.frame = frame;
    }

//
// Chunk Writing
//

    void writeHeader() throws Exception {
        for (int i = 0; i < GifTables.HEADER.length; i++)
            byteStream.write(GifTables.HEADER[i], 1);
    }

    void writeImageHeader() throws Exception {
        codeStream.position(0);
        // Writes 13 data bytes: width and height as 4-byte values, then the depth, the mode and
        // three zero bytes.
        codeStream.write(frame.width, 4);
        codeStream.write(frame.height, 4);
        codeStream.write(bitDepth, 1);
        codeStream.write(mode, 1);
        codeStream.write(0, 1);
        codeStream.write(0, 1);
        codeStream.write(0, 1);
        writeChunk(1229472850);
    }

    void writePalette() throws Exception {
        if (mode == 3) {
            codeStream.position(0);
            // Each palette entry takes three bytes, in the order red, green, blue.
            for (int i = 0; i < frame.reds.length; i++) {
                codeStream.write(frame.reds[i], 1);
                codeStream.write(frame.greens[i], 1);
                codeStream.write(frame.blues[i], 1);
            }
            writeChunk(1347179589);
        }
    }

    void writeImageData() throws Exception {
        codeStream.position(0);
        for (int i = 0; i < frame.height; i++) {
            writeRow(i);
        }
        // writeChunk uses codeStream's position as the chunk length, so the length recorded is
        // whatever position deflate leaves.
        codeStream.deflate(codeStream.position());
        writeChunk(1229209940);
    }

    void writeRow(int i) throws Exception {
        // Every row begins with one zero byte before its pixel data.
        codeStream.write(0, 1);
        // Converts the row index into the index of the row's first pixel in the flat sample or
        // pixel array.
        i *= frame.width;
        int j = i;
        int rowEnd = i + frame.width;
        switch (mode) {
            case 0:
            case 3:
                if (bitDepth == 8) {
                    while(j < rowEnd)
                        codeStream.write(frame.samples[j++], 1);
                } else {
                    // pack several pixels of bitDepth bits into each byte
                    int pixelShrinkMaskFor8bit = (1 << bitDepth) - 1;
                    while (j < rowEnd) {
                        int packed = 0;
                        // The first pixel goes into the highest bits. At depth 2 the mask is 3 and
                        // n takes the values 6, 4, 2 and 0, so four pixels fill one byte; a
                        // 5-pixel row gives two bytes, and the second byte holds its single pixel
                        // in bits 7-6 with zeros below.
                        for (int n = 8; (n -= bitDepth) >= 0 && j < rowEnd; ) {
                            packed |= (frame.samples[j++] & (pixelShrinkMaskFor8bit)) << n;
                        }
                        codeStream.write(packed, 1);
                    }
                }
                break;
            case 2:
                while (j < rowEnd) {
                    int pixel = frame.pixels[j++];
                    // The shifts take the bytes at bits 23-16, 15-8 and 7-0 in that order.
                    codeStream.write(pixel >>> 16, 1);
                    codeStream.write(pixel >>> 8, 1);
                    codeStream.write(pixel, 1);
                }
                break;
            case 6:
                while (j < rowEnd) {
                    int pixel = frame.pixels[j++];
                    codeStream.write((pixel >>> 16), 1);
                    codeStream.write((pixel >>> 8), 1);
                    codeStream.write(pixel, 1);
                    // After the three color bytes, the top byte of the pixel is written as a
                    // fourth byte.
                    codeStream.write((pixel >>> 24), 1);
                }
                break;
            case 4:
                while (j < rowEnd) {
                    int pixel = frame.pixels[j++];
                    codeStream.write(pixel, 1);
                    codeStream.write((pixel >>> 16), 1);
                }
                break;
            default:
                break;
        }
    }

    void writeTrailer() throws Exception {
        // With the position at 0, the closing chunk has length 0 and no data.
        codeStream.position(0);
        writeChunk(1229278788);
    }

    // length, chunk type, chunk data, then a checksum over the last length + 4 bytes
    void writeChunk(int type) throws Exception {
        // The checksum offset -length - 4 reaches back over the 4-byte type and the data just
        // written, but not over the length field.
        int length = codeStream.position();
        byteStream.write(length, 4);
        byteStream.write(type, 4);
        byteStream.write(codeStream, 0, length);
        byteStream.write((int) byteStream.crc(-length - 4), 4);
    }

}
