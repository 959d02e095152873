package com.selnotia.m;

/**
 * An AWT text field whose text changes are passed to the input handler of a view
 * (AbstractSwingView.onTextChanged).
 */
public class TextInput extends java.awt.TextField {
    public TextInput(String text) {
        super(text);
    }
}
