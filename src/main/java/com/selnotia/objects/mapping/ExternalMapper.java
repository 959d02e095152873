package com.selnotia.objects.mapping;

/**
 * How a format of an object of a view maps the object out to what the view shows: the kind of the
 * format (the format of a pivot field's button is one).
 */
public class ExternalMapper extends com.selnotia.view.ViewFormat.Type {
}
