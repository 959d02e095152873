package com.selnotia.model;

/**
 * The values of the text of a chart part: their keys are of their own kind, so that a property
 * set of another kind can tell them apart from its own.
 */
public final class TextProperty
{
    /**
     * A key of a text value.
     */
    public static class Key extends Property.Key
    {
    }

    private TextProperty()
    {
    }
}
