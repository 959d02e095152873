package com.selnotia.picture;

/**
 * Works on the selected picture of a chart for the listener that follows the selection: it
 * knows the frame the picture is shown in.
 */
public class PictureHelper
{
    private final PictureListener listener;

    public PictureHelper(PictureListener listener)
    {
        this.listener = listener;
    }

    public PictureListener getListener()
    {
        return listener;
    }

    public PictureContext getFrame()
    {
        return listener.getFrame();
    }
}
