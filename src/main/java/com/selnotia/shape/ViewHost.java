package com.selnotia.shape;

import com.selnotia.Decoder;
import com.selnotia.decode.DecodeOptions;
import com.selnotia.graphics.Session;

import java.nio.ByteBuffer;

/**
 * The host that shows shapes: it decodes their images and makes the cached items they are drawn
 * with.
 */
public interface ViewHost {
    Decoder createImage(ByteBuffer data, DecodeOptions options);

    CachedItem createRenderer(Shape shape, Session session);
}
