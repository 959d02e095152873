package com.selnotia.ui;

/**
 * The styles a sheet's shapes are drawn with (see WorkSheet.getStyleModel).
 */
public interface StyleModel {
}
