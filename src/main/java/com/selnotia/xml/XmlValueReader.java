/*
 * Implements ElementReader on top of one XmlCursor, which keeps the per-level parse state.
 * Navigation calls pass the element or attribute binding to the cursor, so the names in the stream
 * come back as enum values. Text reads consume the current element up to its end tag. The
 * exception is while attributes are being iterated, when they copy the current attribute's value
 * instead. The public constructor creates the cursor and owns it. derive reuses the same cursor
 * without owning it, so a derived reader moves the same parse position and must not close it.
 * readInt, readBoolean and readDate share one scratch buffer and one StringParser.
 */
package com.selnotia.xml;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.StringParser;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XmlEscaper;

import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.stream.XMLInputFactory;

/**
 * Reader that uses an event-based parser instead of fully holding the documents
 * in memory.
 */
public final class XmlValueReader implements ElementReader {

    /**
     * The mapping from element names to enums.
     */
    private final XmlBinding elementBinding;
    /**
     * The mapping from attribute names to enums.
     */
    private final XmlBinding attributeBinding;
    /**
     * Parser state.
     */
    private final XmlCursor reader;
    /**
     * True if this reader closes the cursor.
     */
    private final boolean owned;
    /**
     * Reference to the reader factory to create instances of XmlBinding.
     */
    private final XmlReaderFactory factory;
    /**
     * Buffer used for intermediate conversion results.
     */
    private final TextBuffer buffer;
    /**
     * Parser to convert strings to numbers.
     */
    private StringParser numberParser;
    /**
     * Passed to the StringParser and on to every reader made by derive.
     */
    private CacheOwner options;
    /**
     * Used only by text() to unescape the cursor's result.
     */
    private final XmlEscaper helper = new XmlEscaper();
    /**
     * Base mapping that derive combines with a new one.
     */
    private XmlMapping mapping;

    public XmlValueReader(
            XmlReaderFactory factory,
            XmlBinding elementBinding,
            XmlBinding attributeBinding,
            InputStream stream,
            XMLInputFactory f,
            XmlMapping mapping,
            CacheOwner options)
            throws XmlException {

        // The cursor built here is owned, so close() on this reader closes it.
        this(factory, elementBinding, attributeBinding,
                new XmlCursor(stream, f), true, mapping, options);
    }

    private XmlValueReader(
            XmlReaderFactory factory,
            XmlBinding elementBinding,
            XmlBinding attributeBinding,
            XmlCursor reader,
            boolean owned,
            XmlMapping mapping,
            CacheOwner options) {

        buffer = new TextBuffer();
        numberParser = new StringParser(options);
        this.options = options;

        // The attribute binding must report isAttribute and the element binding must not, so
        // swapped arguments fail here before any field is set.
        if (!attributeBinding.isAttribute() || elementBinding.isAttribute()) {
            throw new AssertionError();
        }

        this.factory = factory;
        this.elementBinding = elementBinding;
        this.attributeBinding = attributeBinding;
        this.reader = reader;
        this.owned = owned;
        this.mapping = mapping;
    }

    @Override
    public void close() throws XmlException {
        // Readers made by derive share this cursor with owned false, so only the reader that
        // created the cursor releases it.
        if (owned) {
            reader.close();
        }
    }

    @Override
    public Iterable children() {
        return reader.children(elementBinding);
    }

    @Override
    public Iterable children(Enum filter) {
        return reader.children(elementBinding, filter);
    }

    @Override
    public Iterable attributes() {
        return reader.attributes(attributeBinding);
    }

    @Override
    public Iterable attributes(Enum filter) {
        return reader.attributes(attributeBinding, filter);
    }

    @Override
    public String text() throws XmlException {
        // Only this method unescapes; readDouble reads the same cursor text without unescaping it.
        return helper.unescapeXml(reader.text());
    }

    @Override
    public String serialize(Iterator manifests, HashMap relationshipIds) throws XmlException {
        // The cursor writes the current element from its start tag to its end tag and adds each
        // r:id attribute value to relationshipIds as both key and value.
        return reader.serialize(manifests, relationshipIds);
    }

    @Override
    public int readInt() throws XmlException, NumberFormatException {
        // Reads the element's text up to its end tag into the shared buffer, so the cursor has
        // left the element afterwards.
        reader.readTextInto(buffer);
        numberParser.setInput(buffer);
        if (!numberParser.parseInt()) {
            throw new NumberFormatException();
        }
        return numberParser.intValue;
    }

    @Override
    public double readDouble() throws XmlException, NumberFormatException {
        // Empty content gives NaN. Other text must satisfy Double.parseDouble: "1.5" gives 1.5,
        // and "abc" throws NumberFormatException.
        String v = reader.text();
        if (v.length() == 0) {
            return Double.NaN;
        }
        return Double.parseDouble(v);
    }

    @Override
    public boolean readBoolean() throws XmlException {
        reader.readTextInto(buffer);
        // A single character is true only if it is '1', so "0" and "t" are false without reaching
        // the parser.
        if (buffer.length() == 1) {
            return buffer.charAt(0) == '1';
        }
        if (buffer.textEquals("true")) {
            return true;
        }
        // Text that is neither one character nor "true" is true only if it parses to exactly 1;
        // "10" parses to 10 and gives false, and unparseable text gives false rather than an
        // exception.
        numberParser.setInput(buffer);
        return numberParser.parseInt() && numberParser.intValue == 1;
    }

    /**
     * Parses numberParser's input as an integer into its intValue; text that does not parse as an
     * integer is rejected.
     */
    private void parseIntOrReject() {
        // IllegalArgumentException matches what readDate declares for malformed input.
        if (!numberParser.parseInt()) {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public Calendar readDate() throws XmlException, IllegalArgumentException {
        // tb holds one field slice at a time, while buffer keeps the whole text.
        TextBuffer tb = new TextBuffer();
        reader.readTextInto(buffer);
        // Only the exact form yyyy-MM-ddThh:mm:ss, 19 characters, passes, so a zone suffix or
        // fractional seconds changes the length and is rejected.
        if (buffer.length() != 19) {
            throw new IllegalArgumentException();
        }
        // yyyy
        tb.copyFrom(buffer.slice(0, 4));
        numberParser.setInput(tb);
        parseIntOrReject();
        int year = numberParser.intValue;
        if (year < 0) {
            throw new AssertionError();
        }
        // -
        tb.copyFrom(buffer.slice(4, 5));
        if (tb.getChar(0) != '-') {
            throw new IllegalArgumentException();
        }
        // MM
        tb.copyFrom(buffer.slice(5, 7));
        numberParser.setInput(tb);
        parseIntOrReject();
        int month = numberParser.intValue;
        // Months outside 1 to 12 fail with AssertionError, not IllegalArgumentException.
        if (month < 1) {
            throw new AssertionError();
        }
        if (month > 12) {
            throw new AssertionError();
        }
        // Calendar months start at zero, so a parsed 1 becomes 0.
        month = month - 1;
        // -
        tb.copyFrom(buffer.slice(7, 8));
        if (tb.getChar(0) != '-') {
            throw new IllegalArgumentException();
        }
        // dd
        tb.copyFrom(buffer.slice(8, 10));
        numberParser.setInput(tb);
        parseIntOrReject();
        int day = numberParser.intValue;
        // Day, hour, minute and second are checked only against negatives. A default Calendar is
        // lenient, so day 0 rolls back to the last day of the previous month.
        if (day < 0) {
            throw new AssertionError();
        }
        // T
        tb.copyFrom(buffer.slice(10, 11));
        if (tb.getChar(0) != 'T') {
            throw new IllegalArgumentException();
        }
        // hh
        tb.copyFrom(buffer.slice(11, 13));
        numberParser.setInput(tb);
        parseIntOrReject();
        int hour = numberParser.intValue;
        if (hour < 0) {
            throw new AssertionError();
        }
        // :
        tb.copyFrom(buffer.slice(13, 14));
        if (tb.getChar(0) != ':') {
            throw new IllegalArgumentException();
        }
        // mm
        tb.copyFrom(buffer.slice(14, 16));
        numberParser.setInput(tb);
        parseIntOrReject();
        int minute = numberParser.intValue;
        if (minute < 0) {
            throw new AssertionError();
        }
        // :
        tb.copyFrom(buffer.slice(16, 17));
        if (tb.getChar(0) != ':') {
            throw new IllegalArgumentException();
        }
        // ss
        tb.copyFrom(buffer.slice(17, 19));
        numberParser.setInput(tb);
        parseIntOrReject();
        int second = numberParser.intValue;
        if (second < 0) {
            throw new AssertionError();
        }

        // Starts from the current instant in the default time zone and locale. The set call below
        // overwrites every field down to seconds.
        Calendar c = Calendar.getInstance();
        // Milliseconds are zeroed; the time zone keeps the value
        // Calendar.getInstance() gave it.
        c.set(year, month, day, hour, minute, second);
        // Without this the result would keep the milliseconds of the current time that getInstance
        // captured.
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    @Override
    public ElementReader derive(
            XmlMapping newMapping,
            Class elementEnum,
            Class attributeEnum)
            throws XmlException {

        // The new bindings resolve names through the combined mapping. The derived reader reads
        // from this reader's cursor with owned false, so both readers advance the same stream
        // position.
        XmlMapping combinedMapping = mapping.combine(newMapping);
        return new XmlValueReader(factory,
                factory.createBinding(elementEnum, combinedMapping, false),
                factory.createBinding(attributeEnum, combinedMapping, true),
                reader, false, combinedMapping, options);
    }
}
