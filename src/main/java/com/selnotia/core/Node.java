package com.selnotia.core;

import com.selnotia.util.Copyable;

/**
 * A part of a book's object tree, such as a drawing container or a shape host. Nodes take part
 * in copies of the tree.
 */
public interface Node extends Source, Copyable
{
}
