package com.selnotia.objects.mapping;

/**
 * How a format of an object of a view maps what the view shows back into the object: a flag of
 * the format, compared by identity.
 */
public class InternalMapper extends com.selnotia.view.ViewFormat.Flag {
}
