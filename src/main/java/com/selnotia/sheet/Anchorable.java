package com.selnotia.sheet;

/**
 * An item of a sheet object that is bound to cells of the sheet by a formula (CellAnchorItem).
 */
public interface Anchorable
{
}
