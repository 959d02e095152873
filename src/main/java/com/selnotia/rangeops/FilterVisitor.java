/*
 * Callback that receives an index inserter together with a filter query.
 */
package com.selnotia.rangeops;

import com.selnotia.util.XlsException;

public interface FilterVisitor
{
    void visit(IndexInserter i, FilterQuery q) throws XlsException;
}
