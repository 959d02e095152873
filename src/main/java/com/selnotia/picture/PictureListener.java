package com.selnotia.picture;

/**
 * What follows the pictures of a chart, such as its selection tracker: the helper that moves and
 * sizes the selected picture works for it.
 */
public interface PictureListener
{
    PictureContext getFrame();
}
