package com.selnotia.formula;

/**
 * A defined name can't be added: the text is not a valid name, or it collides with a reference or
 * a function.
 */
public class NameDefinitionException extends RuntimeException {
    public NameDefinitionException(String name) {
        super("not a valid name: " + name);
    }
}
