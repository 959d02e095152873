package com.selnotia.picture;

/**
 * The view pictures of a chart are shown in (the chart's view); a picture's listener finds its
 * frame through it.
 */
public interface PictureContext
{
}
