package com.selnotia.drawing;

/**
 * An anchor as plain data, apart from the sheet it stands on: what a sheet's host turns an anchor
 * into to keep or copy it, and makes an anchor of again (toAnchorData, toAnchor).
 */
public interface AnchorData
{
}
