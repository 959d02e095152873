package com.selnotia.picture;

import com.selnotia.biff.ShapeProps;
import com.selnotia.draw.DirtyRect;
import com.selnotia.util.TextBuffer;

/**
 * A view of a drawing: the editor that keeps its selection, and the renderer of the objects'
 * text.
 */
public class ObjectView extends com.selnotia.drawing.ObjectEditor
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

    // ---- the view of one drawn object, as an editor of the object shown

    /** What the view of an object stands in: the frame of the sheet view showing it on a display. */
    public interface Frame
    {
        com.selnotia.display.Display getDisplay();
    }

    /** The view of the sheet an object's view stands in. */
    public static class ParentView
    {
        public final Frame frame;

        public ParentView(Frame frame)
        {
            this.frame = frame;
        }
    }

    /** The outline of the object a point must fall in, relative to the top left of its bounds. */
    public class Outline
    {
        public boolean hitTest(int x, int y, boolean precise)
        {
            return getHitArea().contains(x, y, precise);
        }
    }

    /** A screen at the resolution shapes are laid out at, for a view not placed in a sheet view. */
    private static final ParentView SCREEN = new ParentView(() -> () -> 96);

    private ParentView parentView = SCREEN;
    private ChildContainer container;
    private final Outline outline = new Outline();

    public ParentView getParentView()
    {
        return parentView;
    }

    public void setParentView(ParentView parentView)
    {
        this.parentView = parentView != null ? parentView : SCREEN;
    }

    /** The container of shape views the object's view is a child of, null for a top-level one. */
    public ChildContainer getContainer()
    {
        return container;
    }

    public Outline getOutline()
    {
        return outline;
    }

    /** The shape the view is attached to. */
    @Override
    public com.selnotia.shape.Shape getModel()
    {
        return (com.selnotia.shape.Shape) super.getModel();
    }

    /** Whether the point x, y of the view falls on the object. */
    public boolean contains(int x, int y)
    {
        return containsPoint(x, y);
    }

    /** The point of the object's unturned frame that the point x, y of the view falls on. */
    public com.selnotia.draw.CellOffset toUnrotated(int x, int y)
    {
        com.selnotia.graphics.Point p = toModelPoint(x, y);
        return new com.selnotia.draw.CellOffset(p.x, p.y);
    }

    /**
     * Attaches the view to a drawn object, a child of container (null for a top-level object),
     * following the changes of events unless ignoreEvents; the object is placed on the view by
     * its bounds.
     */
    public void attach(DrawObject object, boolean ignoreEvents, ChangeSet events, ChildContainer container)
    {
        this.container = container;
        attach(object, ignoreEvents, events, shape -> {
            if (!(shape instanceof DrawObject))
                return null;
            com.selnotia.biff.DoubleRect r = ((DrawObject) shape).getBounds();
            return new com.selnotia.graphics.Session((int) r.getX(), (int) r.getY(), (int) (r.getX() + r.getWidth()),
                (int) (r.getY() + r.getHeight()));
        });
    }

    /** What draws the sizing handles of the object; a plain view has none. */
    public com.selnotia.print.SizingRenderer getSizingView()
    {
        return null;
    }

    /** What lays out the object's contents; a plain view has none. */
    public com.selnotia.print.LayoutRenderer getLayoutView()
    {
        return null;
    }
}
