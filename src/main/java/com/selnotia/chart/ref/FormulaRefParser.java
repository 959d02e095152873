package com.selnotia.chart.ref;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.StringParser;
import com.selnotia.util.TextBuffer;

import java.util.ArrayList;

/**
 * Reads references to named objects and their children in a text: a name, quoted with ' when it
 * holds other characters, optionally followed by a child in brackets, as Region[East]; or, with
 * error references allowed, an error value such as #REF!. Each reference read becomes an entry.
 * The names, their children and what they stand for come from the subclass.
 */
public abstract class FormulaRefParser {

    /**
     * Lends parsers over texts, read with the settings of the owner.
     */
    public static class Settings {
        private final CacheOwner owner;

        Settings(CacheOwner owner) {
            this.owner = owner;
        }

        public StringParser createParser(TextBuffer text) {
            return this.owner != null ? this.owner.getParser(text.toString()) : parserOf(text);
        }

        public void releaseParser(StringParser parser) {
            if (this.owner != null)
                this.owner.releaseParser(parser);
        }

        private static StringParser parserOf(TextBuffer text) {
            StringParser parser = new StringParser();
            parser.setInput(text.toString());
            return parser;
        }
    }

    private static final String[] ERROR_NAMES = {"#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A"};

    private final Settings settings;
    private final boolean errorRefs;
    private final ArrayList<RefEntry> entries = new ArrayList<RefEntry>();
    private RefTarget target;

    protected FormulaRefParser(CacheOwner owner, boolean errorRefs) {
        this.settings = new Settings(owner);
        this.errorRefs = errorRefs;
    }

    protected Settings getSettings() {
        return this.settings;
    }

    // ---- what the subclass names

    /** Freezes the names, or lets special names be looked up again. */
    abstract void setFrozen(boolean frozen);

    /** The number of names. */
    abstract int getCount();

    abstract TextBuffer getNameAt(int index);

    /** The name of the child at index of the named object. */
    abstract TextBuffer resolveIndex(TextBuffer name, int index);

    abstract boolean contains(TextBuffer name, TextBuffer child);

    /** Whether a name may stand without a child. */
    abstract boolean isOpenEnded();

    /** What the name belongs to. */
    abstract RefTarget findTarget(TextBuffer name);

    /** Called with each name before its reference is read; it may refuse the name. */
    abstract void onBeforeParse(TextBuffer name) throws InvalidRangeException;

    /** Whether the text names an object outside the names, which stops a run of plain words. */
    abstract boolean isSpecial(TextBuffer text);

    /**
     * Whether the text is one of the names.
     */
    boolean isKnown(TextBuffer name) {
        return indexOfName(name) >= 0;
    }

    /**
     * The value of the child of the name, when an entry read it; null when none did.
     */
    FormulaValue findDescriptor(TextBuffer name, TextBuffer child) {
        return null;
    }

    /**
     * What the last reference read stands for: the owner of its name.
     */
    RefObject getCurrentTarget() {
        if (this.entries.isEmpty())
            return null;
        RefEntry entry = this.entries.get(this.entries.size() - 1);
        return findTarget(getNameAt(entry.getSheetRef().getLegacyNewIndex()));
    }

    // ---- entries

    public void clear() {
        this.entries.clear();
        this.target = null;
    }

    protected void clearEntries() {
        this.entries.clear();
    }

    protected int entryCount() {
        return this.entries.size();
    }

    protected RefEntry getEntry(int index) {
        return this.entries.get(index);
    }

    /**
     * Ends the reference read: the index of its entry.
     */
    protected int commit() {
        return this.entries.size() - 1;
    }

    /**
     * The owner all names must belong to, or null for any.
     */
    protected RefTarget getTarget() {
        return this.target;
    }

    protected void setTarget(RefTarget target) {
        this.target = target;
    }

    protected boolean isErrorRefAllowed() {
        return this.errorRefs;
    }

    // ---- reading

    /**
     * Reads an error value at the parser's position as an invalid reference.
     */
    protected boolean parseErrorRef(StringParser parser) {
        for (int i = 0; i < ERROR_NAMES.length; i++) {
            String name = ERROR_NAMES[i];
            if (matchesAt(parser, name)) {
                parser.position += name.length();
                this.entries.add(new RefEntry(-1, -1, true));
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a name and the child in brackets after it; false, the position unchanged, when the
     * text there is no known name.
     */
    protected boolean parseRef(StringParser parser) throws InvalidRangeException {
        int start = parser.position;
        TextBuffer name = readName(parser);
        if (name == null || !isKnown(name)) {
            parser.position = start;
            return false;
        }
        onBeforeParse(name);
        int nameIndex = indexOfName(name);
        if (parser.peek() != '[') {
            if (!isOpenEnded()) {
                parser.position = start;
                return false;
            }
            this.entries.add(new RefEntry(nameIndex, -1, false));
            return true;
        }
        parser.next();
        TextBuffer child = new TextBuffer();
        while (parser.peek() != 0 && parser.peek() != ']')
            child.append(parser.next());
        if (parser.peek() != ']') {
            parser.position = start;
            return false;
        }
        parser.next();
        int childIndex = contains(name, child) ? indexOfChild(name, child) : -1;
        this.entries.add(new RefEntry(nameIndex, childIndex, childIndex < 0));
        return true;
    }

    /**
     * Finds the children that the text names, among the children of every name; each becomes an
     * entry. The number found.
     */
    protected int countMatches(TextBuffer text) {
        this.entries.clear();
        for (int i = 0; i < getCount(); i++) {
            TextBuffer name = getNameAt(i);
            int k = indexOfChild(name, text);
            if (k >= 0)
                this.entries.add(new RefEntry(i, k, false));
        }
        return this.entries.size();
    }

    private int indexOfName(TextBuffer name) {
        for (int i = 0; i < getCount(); i++) {
            TextBuffer known = getNameAt(i);
            if (known != null && known.toString().equalsIgnoreCase(name.toString()))
                return i;
        }
        return -1;
    }

    /**
     * The index of the named child of the name: the children are read from index 0 until one
     * is missing.
     */
    private int indexOfChild(TextBuffer name, TextBuffer child) {
        for (int k = 0; ; k++) {
            TextBuffer known;
            try {
                known = resolveIndex(name, k);
            } catch (RuntimeException e) {
                return -1;
            }
            if (known == null)
                return -1;
            if (known.toString().equalsIgnoreCase(child.toString()))
                return k;
        }
    }

    private static TextBuffer readName(StringParser parser) {
        TextBuffer name = new TextBuffer();
        if (parser.peek() == '\'') {
            parser.next();
            while (parser.peek() != 0) {
                char c = parser.next();
                if (c == '\'') {
                    if (parser.peek() != '\'')
                        return name;
                    parser.next();
                }
                name.append(c);
            }
            return null;
        }
        while (parser.peek() != 0 && !Character.isWhitespace(parser.peek()) && parser.peek() != '[' && parser.peek() != ']')
            name.append(parser.next());
        return name.length() > 0 ? name : null;
    }

    private static boolean matchesAt(StringParser parser, String text) {
        for (int i = 0; i < text.length(); i++)
            if (Character.toUpperCase(parser.peek(i)) != text.charAt(i))
                return false;
        return true;
    }
}
