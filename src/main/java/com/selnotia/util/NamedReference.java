/*
 * Pairs a Name with a start and an end index. It orders references by the length of the name's
 * data array.
 */
package com.selnotia.util;

/** Associates a Name with a start and an end index. */
public class NamedReference extends ArrayUtil {

    public NamedReference(Name reference, int startIndex, int endIndex) {
        super();
        this.reference = reference;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public NamedReference(AbstractRangeTable table, String name, int startIndex, int endIndex) {
        this(new Name(table, name), startIndex, endIndex);
    }

    @Override
	public int compare(Constraint t) {
        // Returns the other name's length minus this one's; for lengths 3 here and 5 there, the
        // result is 2.
        return ((NamedReference) t).reference.data.length - reference.data.length;
    }

    public Name getReference() { return reference; }

    public int getStartIndex() { return startIndex; }

    public int getEndIndex() { return endIndex; }

    private final Name reference;
    private final int startIndex;
    private final int endIndex;

}
