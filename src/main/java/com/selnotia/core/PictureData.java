package com.selnotia.core;

/**
 * The data of a picture of a book, as the pictures of its shapes refer to it (a picture.PictureData).
 */
public interface PictureData {
}
