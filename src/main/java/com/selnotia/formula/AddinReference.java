/*
 * Holds one reference to an add-in function by class name, with a shared flag, an index of a macro
 * sheet and the EXTERNNAME options, and resolves it either to a registered function or to an
 * add-in the book loads. load stores the name, flag and index, then calls resolve without
 * remapping the index. resolve looks in the function table when class loading is enabled, and
 * otherwise asks the book's loadAddin. compare, copy and hashCode let the entry be matched and
 * duplicated: equality goes through the visitor's name matcher, and the hash upper-cases each
 * character.
 */
package com.selnotia.formula;

import com.selnotia.util.IndexEntry;

import com.selnotia.biff.AddinInstance;
import com.selnotia.biff.CopyContext;
import com.selnotia.biff.SheetData;

/**
 * Reference to an add-in function by class name.
 */
class AddinReference
        extends IndexEntry {
    TokenVisitor context;

    boolean shared;

    String className;

    AddinInstance addinInstance;

    AddinState state;

    BaseFunction addin;

    int legacyIndex;

    /** The name is a built-in name of the other book (EXTERNNAME option). */
    boolean builtin;

    /** The other options of the name as its EXTERNNAME record keeps them. */
    int flags;

    @Override
    public com.selnotia.util.Copyable2 newInstance(com.selnotia.util.CopyInfo copyinfo) {
        // A copy made for a CopyContext takes the target book's token visitor, so its name
        // comparisons use that book's matcher; any other copy keeps this entry's visitor.
        return new AddinReference((copyinfo instanceof CopyContext) ?
                ((CopyContext) copyinfo).getBook().getTokenVisitor()
                : context);
    }

    @Override
    public int compare(com.selnotia.util.Constraint constraint) {
        AddinReference other = (AddinReference) constraint;
        // Returns 0 only when the names match by the visitor's matcher and the shared flag and
        // legacy index are equal, and 1 otherwise. builtin, flags and state play no part, and no
        // ordering is given, so the result serves only as an equality test.
        return ((!context.nameMatcher.namesEqual(className, other.className) || shared != other.shared ||
                legacyIndex != other.legacyIndex) ? 1 : 0);
    }

    @Override
    public void copy(com.selnotia.util.Constraint constraint, com.selnotia.util.CopyInfo copyinfo) {
        AddinReference other = (AddinReference) constraint;
        shared = other.shared;
        // The resolved add-in instance is not carried over; only resolve assigns it again.
        addinInstance = null;
        className = other.className;
        legacyIndex = other.legacyIndex;
        builtin = other.builtin;
        flags = other.flags;
        // Under a CopyContext the state is copied through copyWith, and null stays null; otherwise
        // both entries share the same state object.
        if (copyinfo instanceof CopyContext)
            state = (other.state == null) ? null :
                    other.state.copyWith((CopyContext) copyinfo);
        else
            state = other.state;
    }

    @Override
    public int hashCode() {
        int hashValue = 0;
        if (className != null) {
            int length = className.length();
            for (int current = 0; current < length; ++current)
                hashValue = ((hashValue * 0x1f + Character.toUpperCase(className.charAt(current))));
        }
        return hashValue;
    }

    AddinReference(TokenVisitor context) {
        this.context = context;
        // -1 marks no macro-sheet index; resolve looks up a sheet only for indexes of 0 or more.
        legacyIndex = -1;
    }

    void load(com.selnotia.util.CacheOwner cacheOwner, String className,
              int legacyIndex, boolean shared, LoadOptions option) {
        this.className = className;
        this.shared = shared;
        this.legacyIndex = legacyIndex;
        // false keeps the given legacy index as it is instead of remapping it through the load
        // options.
        resolve(cacheOwner, option, false);
    }

    void resolve(com.selnotia.util.CacheOwner cacheOwner, LoadOptions options, boolean useLegacyIndex) {
        if (options.classLoadEnabled) {
            String name = className;
            // At most two lookups: the first may miss because the class is not loaded yet. Loading
            // is tried once per options object, guarded by loadAttempted, so later misses stop at
            // once.
            for (int i = 1; i <= 2; i++) {
                addin = BaseFunction.getAddin(FuncTable.forLocale(cacheOwner, null), name, cacheOwner);
                if (addin != null)
                    break;
                else if (options.loadAttempted)
                    break;
                else {
                    try {
                        // loading the class registers the add-in, so the lookup is retried once
                        options.loadAttempted = true;
                        // initialize is false, so the class is checked to extend BaseFunction
                        // before an instance is made; any Throwable ends the loop with addin left
                        // null.
                        Class<?> addinClass = Class.forName(className, false,
                                AddinReference.class.getClassLoader());
                        if (!BaseFunction.class.isAssignableFrom(addinClass))
                            break;
                        addinClass.newInstance();
                    } catch (Throwable e) {
                        break;
                    }
                }
            }
            // With class loading enabled, the book path below is skipped and addinInstance keeps
            // its value.
            return;
        }
        addinInstance = null;
        com.selnotia.biff.BiffBook book = options.book;
        if (book != null) {
            SheetData macroSheet = null;
            if (legacyIndex >= 0) {
                // Remapping replaces the stored index with the mapping's new index, or with -1
                // when there is no mapping or it is negative; the field itself is overwritten.
                if (useLegacyIndex) {
                    LegacyIndexMapping mapping = options.legacyMapping(this.legacyIndex);
                    legacyIndex = (mapping == null) ? -1 : mapping.getLegacyNewIndex();
                    if (legacyIndex < 0)
                        legacyIndex = -1;
                }
                if (legacyIndex >= 0)
                    macroSheet = book.findSheetData(legacyIndex);
            }
            // macroSheet stays null when there is no valid index, and loadAddin is still called
            // with the class name.
            addinInstance = book.loadAddin(className, macroSheet);
        }
    }
}
