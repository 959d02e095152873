package com.selnotia.view;

/**
 * The model a widget of a view shows, such as the list of a combo box (see ComboEditor.getModel).
 */
public interface ViewModel {
}
