package com.selnotia.pivot;

import com.selnotia.util.TextBuffer;

/**
 * The tie between a pivot table being placed and the table of a sheet it makes: the name the
 * table is to have, which a table found under that name must not clash with, and the table it
 * ends up bound to.
 */
public class PivotObserver {
    private final PivotTable owner;
    private String name;
    private SheetImpl bound;

    public PivotObserver(PivotTable owner) {
        this.owner = owner;
    }

    public PivotTable getOwner() {
        return this.owner;
    }

    /**
     * The name the table is to have; empty until one is given or taken from a table.
     */
    public String getSource() {
        return this.name != null ? this.name : "";
    }

    /**
     * Gives the table a new name, and the bound table with it.
     */
    public void setText(String text) {
        this.name = text;
        if (this.bound != null && text != null) {
            this.bound.setName(text);
        }
    }

    /**
     * Binds to a table that exists, taking its name.
     */
    public void bindTo(SheetImpl table) {
        this.bound = table;
        this.name = table != null ? table.getName().toString() : null;
    }

    /**
     * Binds to the table the placement made: it takes the name given, or, without one, a name no
     * other table of its sheet has.
     */
    public void rebindTo(SheetImpl table) {
        this.bound = table;
        if (table == null) {
            return;
        }
        if (this.name != null && this.name.length() > 0) {
            table.setName(this.name);
        } else if (table.getName().length() == 0 && table.getDataLayer() instanceof com.selnotia.sheet.SheetImpl) {
            TextBuffer unused = ((com.selnotia.sheet.SheetImpl) table.getDataLayer()).findUnusedKey(null);
            if (unused != null) {
                table.setName(unused.toString());
            }
        }
        this.name = table.getName().toString();
    }

    public SheetImpl getBound() {
        return this.bound;
    }
}
