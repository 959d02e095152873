package com.selnotia.picture;

/**
 * Builds the nodes of a view's tree and holds the view's layout and settings.
 */
public class ShapeModel
{
    /**
     * What the view shows.
     */
    public static class Settings
    {
        private boolean objectsShown = true;

        public boolean showsObjects()
        {
            return objectsShown;
        }

        public void setObjectsShown(boolean shown)
        {
            this.objectsShown = shown;
        }
    }

    public final Settings settings = new Settings();
    private final ObjectLayout layout = new ObjectLayout();
    private int preparedCount;

    /**
     * Readies the model for a rebuild of the tree.
     */
    public void prepare()
    {
        preparedCount++;
    }

    public ObjectLayout getLayout()
    {
        return layout;
    }

    /**
     * A group gets a container node, any other object a plain one.
     */
    public ShapeNode createNode(DrawObject object)
    {
        return object instanceof ObjectGroup ? new ChildContainer() : new ShapeNode();
    }
}
