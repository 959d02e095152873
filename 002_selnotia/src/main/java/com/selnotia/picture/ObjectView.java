package com.selnotia.picture;

import com.selnotia.biff.ShapeProps;
import com.selnotia.draw.DirtyRect;
import com.selnotia.util.TextBuffer;

/**
 * A view of a drawing: the editor that keeps its selection, and the renderer of the objects'
 * text.
 */
public class ObjectView
{
    /**
     * How the handles of selected objects are drawn: 0 plain, 1 to 5 the renderer's styles.
     */
    public static class Selection
    {
        private int handleStyle;

        public int getHandleStyle()
        {
            return handleStyle;
        }

        public void setHandleStyle(int handleStyle)
        {
            this.handleStyle = handleStyle;
        }
    }

    /**
     * Edits the objects of the view.
     */
    public static class Editor
    {
        private final Selection selection = new Selection();

        public Selection getSelection()
        {
            return selection;
        }
    }

    /**
     * Draws the text of an object inside its text bounds, aligned as its text box says.
     */
    public static class TextRenderer
    {
        public void drawText(Painter painter, ShapeProps props, DirtyRect bounds)
        {
            String text = props.getText();
            if (text == null || text.length() == 0)
                return;
            long flags = LayoutFlags.forAlignment(props.getTextBox().getAlignment(0)) | Painter.WRAP;
            painter.layoutText(new TextBuffer(text), bounds, null, flags);
        }
    }

    /**
     * Text flags of a painter for a text box alignment: 2 centre, 3 right, else left.
     */
    static final class LayoutFlags
    {
        static long forAlignment(int alignment)
        {
            return alignment == 2 ? Painter.CENTER : alignment == 3 ? Painter.RIGHT : 0;
        }
    }

    public final Editor editor = new Editor();
    private final TextRenderer textRenderer = new TextRenderer();

    public TextRenderer getTextRenderer()
    {
        return textRenderer;
    }
}
