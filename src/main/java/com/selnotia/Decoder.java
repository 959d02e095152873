package com.selnotia;

import com.selnotia.decode.DecodeOptions;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/**
 * Decodes the data of a picture into an image. The data is read on the first getImage call; data
 * that no image reader accepts gives a null image.
 */
public class Decoder {
    private final byte[] data;
    private final int type;
    private Image image;
    private boolean decoded;

    public Decoder(ByteBuffer buffer, DecodeOptions options) {
        ByteBuffer b = buffer.duplicate();
        data = new byte[b.remaining()];
        b.get(data);
        type = options == null ? -1 : options.getType();
    }

    public Decoder(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public synchronized Image getImage() {
        if (!decoded) {
            decoded = true;
            try {
                if (data != null)
                    image = ImageIO.read(new ByteArrayInputStream(data));
            } catch (IOException e) {
                image = null;
            }
        }
        return image;
    }
}
