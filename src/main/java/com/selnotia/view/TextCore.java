/*
 * Text component that TextEditor delegates to: it inserts and styles text, scrolls, and exposes
 * content, format, length, frame and its layout engine.
 */
package com.selnotia.view;

import com.selnotia.draw.DirtyRect;
import com.selnotia.draw.Format;
import com.selnotia.draw.GraphicsContext;
import com.selnotia.draw.LayoutUtil;

public interface TextCore extends TextComponent2 {

    boolean insertText(String text, GraphicsContext g);

    boolean handleEvent(GraphicsContext g, int style, int len);

    boolean scrollTo(int viewIndex);

    String getContent();

    Format getFormat();

    int getLength();

    LayoutUtil getLayoutEngine();

    void setCaretPosition(int position);

    boolean scrollBy(int viewRect);

    DirtyRect getFrame();

    void repaint();
}
