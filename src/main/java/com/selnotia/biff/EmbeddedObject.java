package com.selnotia.biff;

/** An object embedded in a sheet that a view shows through a view of its own (EmbeddedView). */
public interface EmbeddedObject {
}
