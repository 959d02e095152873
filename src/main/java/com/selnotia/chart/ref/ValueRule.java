/*
 * Abstract array-backed rule whose package-private hooks match a sheet or row range, compare
 * rules, apply to an evaluation context and reset; empty values and optionality default to false.
 */
package com.selnotia.chart.ref;

import com.selnotia.util.AbstractArray;

import com.selnotia.pivot.SheetImpl;
public abstract class ValueRule
    extends AbstractArray
{

    abstract Disposable kind();

    abstract boolean matches( SheetImpl parent );

    abstract boolean commit();

    protected boolean allowsEmpty()
    {
        return false;
    }

    abstract boolean matchesRange( SheetImpl parent, int startRow, int endRow );

    abstract boolean sameAs( ValueRule other );

    abstract boolean applyTo( EvalContext ctx, EvalEntry.Mode mode, int pos );

    abstract void reset();

    protected boolean isOptional()
    {
        return false;
    }

}
