package com.selnotia.formula;

import com.selnotia.util.IndexEntry;

/**
 * A sheet name of a workbook in the link table, with the index it has in the file being read or
 * written.
 */
class LegacyIndexMapping extends IndexEntry {
    TokenVisitor owner;
    public String name;

    LegacyIndexMapping() {
    }

    LegacyIndexMapping(TokenVisitor owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    @Override
    public int compare(com.selnotia.util.Constraint other) {
        return name.compareToIgnoreCase(((LegacyIndexMapping) other).name);
    }
}
