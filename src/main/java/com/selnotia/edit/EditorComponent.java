package com.selnotia.edit;

/**
 * An editing pane of a drop-down list (see DropDownList.getEditor).
 */
public interface EditorComponent {
}
