package com.selnotia.xml;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.StringParser;
import com.selnotia.util.TextBuffer;

import java.io.InputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Convenience layer that exposes a streaming cursor API based on the stax cursor
 * but with built-in navigation functions.
 */
public class XmlStreamCursor {

    /**
     * Internal state of the cursor for one element level.
     */
    public class NodeState {

        /**
         * Must be false when the children are requested. Cleared when the
         * children are exhausted or the element is left.
         */
        boolean done;
        /**
         * The parent node of this node.
         */
        final NodeState parent;
        /**
         * Created on the first entry into a child element and reused afterwards.
         */
        NodeState child = null;
        /**
         * True while the attributes of this element are being iterated; reset
         * to false once they run out or the element is left.
         */
        boolean inAttributes;
        /**
         * Event type at the current position
         */
        int eventType = -1;

        /**
         * Created if the children were requested.
         */
        ChildNameIterator childNames = null;

        /**
         * Created if the attributes were requested.
         */
        AttributeNameIterator attributes = null;

        /**
         * True until the end tag of this element has been read.
         */
        boolean active = true;

        NodeState(NodeState parent) {
            this.parent = parent;
        }
    }
    private final XMLStreamReader reader;
    private NodeState state;
    /**
     * Scratch buffer used by text().
     */
    private final TextBuffer buffer;

    /**
     * Leaves the reader on the root start tag, so the current state always belongs to an element.
     */
    public XmlStreamCursor(InputStream stream, XMLInputFactory f, CacheOwner options)
            throws XmlException {
        numberParser = new StringParser(options);
        try {
            state = new NodeState(null);
            buffer = new TextBuffer();
            reader = f.createXMLStreamReader(stream);
            // skip to the top level element here so we don't have to check elsewhere
            int next;
            // Prolog events are discarded; the loop ends only on a start tag.
            do {
                next = reader.next();
            } while (next != XMLStreamConstants.START_ELEMENT);
            state.eventType = next;
        } catch (XMLStreamException e) {
            throw new XmlException(e);
        }
    }

    /**
     * Moving this reader directly bypasses the NodeState bookkeeping, so the levels tracked here
     * no longer match its position.
     */
    public XMLStreamReader reader() throws XmlException {
        return reader;
    }

    /**
     * Iterates the local names of all direct children, with no binding or filter. After next()
     * returns, the cursor is inside that child; content left unread is skipped by the next
     * hasNext().
     */
    private class ChildNameIterator implements Iterable, Iterator {

        String name;
        private boolean fetched;
        private final NodeState state;

        void reset() {
            fetched = false;
        }

        @Override
        public boolean hasNext() {
            try {
                if (!fetched) {
                    // Only this element's own events and a direct child's start tag return this
                    // state; deeper events return a descendant and are passed over. This element's
                    // end tag clears active and ends the loop.
                    while (state.active && (advance() != state
                            || state.eventType != XMLStreamConstants.START_ELEMENT
                            || (name = reader.getLocalName()) == null)) {
                        // the condition does the work
                    }
                }
                // Caches the lookahead so repeated hasNext() calls don't move the parser.
                fetched = true;
                if (!state.active) {
                    // done is cleared once this element's end tag is reached.
                    state.done = false;
                }
                return state.active;
            } catch (XMLStreamException e) {
                // Iterator.hasNext() can't throw checked exceptions, so the parse error travels
                // inside an UndeclaredThrowableException.
                throw new UndeclaredThrowableException(new XmlException(e));
            }
        }

        public String nextName() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // Clearing the flag makes the next hasNext() advance past this child.
            fetched = false;
            return name;
        }

        @Override
        public String next() {
            return nextName();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Iterator iterator() {
            return this;
        }

        ChildNameIterator(NodeState state) {
            this.state = state;
            reset();
        }
    }

    /**
     * Return an iterator over the children. Note: the returned iterator
     * references the parse cursor in its inner state and will therefore be
     * invalidated by accessing any other children of the same parent node.
     */
    public Iterable children() {
        // Children may not be requested while done is set, as the field's rule states.
        if (state.done) {
            throw new AssertionError();
        }
        if (state.childNames == null) {
            state.childNames = new ChildNameIterator(state);
        } else {
            // reset() only drops the lookahead; it does not rewind the parser.
            state.childNames.reset();
        }
        return state.childNames;
    }

    private class AttributeNameIterator implements Iterable, Iterator {

        @Override
        public boolean hasNext() {
            if (!fetched) {
                name = null;
                // skip attributes without a local name
                while (++index < reader.getAttributeCount() && ((name = reader.getAttributeLocalName(index))
                        == null)) {
                    // the condition does the work
                }
                fetched = true;
            }
            // No attribute left: clearing inAttributes leaves attribute mode, so text() reads
            // element content again.
            if (name == null) {
                state.inAttributes = false;
            }
            return state.inAttributes;
        }

        public String nextName() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            fetched = false;
            return name;
        }

        @Override
        public String next() {
            return nextName();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Iterator iterator() {
            return this;
        }
        /**
         * True if we have cached the next name
         */
        protected boolean fetched;
        /**
         * The last retrieved name or null if there are no more.
         */
        String name;
        /**
         * Index to the attribute.
         */
        int index;
        /**
         * The element node being iterated
         */
        NodeState state;

        /**
         * index is -1 until the first hasNext(), so this is meant for use after next() has
         * returned a name.
         */
        String currentValue() {
            return reader.getAttributeValue(index);
        }

        void reset() {
            // Enters attribute mode; while it is set, text() and readTextInto() return the current
            // attribute's value.
            state.inAttributes = true;
            fetched = false;
            index = -1;
            name = null;
        }

        AttributeNameIterator(NodeState state) {
            this.state = state;
            reset();
        }
    }

    /**
     * Return an iterator over this node's attributes. Note: the returned
     * iterator references the parse cursor in its inner state and will
     * therefore be invalidated by accessing any other node.
     */
    public Iterable attributes() {
        // A second attributes() call on the same element before the first iteration runs out fails
        // here.
        if (state.inAttributes) {
            throw new AssertionError();
        }
        if (state.attributes == null) {
            state.attributes = new AttributeNameIterator(state);
        } else {
            state.attributes.reset();
        }
        return state.attributes;
    }

    /**
     * Like text(), but returns null in attribute mode when no attribute iterator exists. Outside
     * attribute mode it consumes the element up to its end tag.
     */
    public String optionalText() throws XmlException {
        if (state.inAttributes) {
            if (state.attributes != null) {
                return state.attributes.currentValue();
            } else {
                return null;
            }
        }
        readTextInto(buffer);
        return buffer.toString();
    }

    /**
     * Return the text content of this element. While the attributes are being
     * iterated, each call returns the value of the current attribute instead.
     *
     * @returns the text content, or the value of the current attribute.
     */
    public String text() throws XmlException {
        // Attribute mode reads from the current start tag and never moves the parser.
        if (state.inAttributes) {
            return state.attributes.currentValue();
        }
        readTextInto(buffer);
        return buffer.toString();
    }
    private String[][] entities = {{"&amp;", "&lt;", "&gt;", "&apos;", "&quot;"}, {"&", "<", ">", "'", "\""}};

    /**
     * Read the text content of this element up to its end tag into the given
     * buffer. Processing instructions and comments are skipped; a nested start
     * tag is an error. While the attributes are being iterated, the value of
     * the current attribute is copied instead.
     */
    void readTextInto(TextBuffer output) throws XmlException {
        try {
            if (!state.inAttributes) {
                if (reader.getEventType() != XMLStreamConstants.START_ELEMENT) {
                    throw new XMLStreamException("parser must be on START_ELEMENT to read next text", reader.getLocation());
                }
                output.clear();
                int event;
                exitLoop:
                do {
                    event = reader.next();
                    switch (event) {
                        case XMLStreamConstants.START_ELEMENT:
                            throw new XMLStreamException("element text content may not contain START_ELEMENT", reader.getLocation());
                        case XMLStreamConstants.END_ELEMENT:
                            break exitLoop;
                        case XMLStreamConstants.END_DOCUMENT:
                            throw new XMLStreamException("unexpected end of document when reading element text content", reader.getLocation());
                        case XMLStreamConstants.CHARACTERS:
                        case XMLStreamConstants.CDATA:
                        case XMLStreamConstants.SPACE:
                        case XMLStreamConstants.ENTITY_REFERENCE:
                            // All text-like events are appended, so content split by a comment or
                            // across CDATA sections comes back as one string.
                            output.appendChars(reader.getTextCharacters(), reader.getTextStart(), reader.getTextLength());
                            break;
                        case XMLStreamConstants.PROCESSING_INSTRUCTION:
                        case XMLStreamConstants.COMMENT:
                            // skip these
                            break;
                        default:
                            throw new XMLStreamException("Unexpected event type " + event, reader.getLocation());
                    }
                } while (true);
                // The end tag has been consumed, so the state is popped; a ChildNameIterator on
                // the parent continues from the next sibling.
                leaveElement(event);
            } else {
                // If no attribute iterator exists, output keeps its previous content.
                if (state.attributes != null) {
                    output.setText(state.attributes.currentValue());
                }
            }
        } catch (XMLStreamException e) {
            throw new XmlException(e);
        }
    }

    /**
     * Advances the parser to the next event and updates the current state.
     *
     * @return the state that was current before the event: the parent on a
     * start tag, the left element on an end tag.
     */
    private NodeState advance() throws XMLStreamException {
        int next = reader.next();
        switch (next) {
            case XMLStreamConstants.START_ELEMENT:
                return enterElement(next);
            case XMLStreamConstants.END_ELEMENT:
                return leaveElement(next);
            default:
                // Other events keep the level and only record their type.
                state.eventType = next;
                return state;
        }
    }

    /**
     * Enter the child at its start tag and return the parent.
     *
     * @param event event indicating how we entered the element
     * @return the state of the parent
     */
    private NodeState enterElement(int event) {
        NodeState parent = state;
        parent.eventType = event;
        // The child state is reused for every element at that depth, so states are allocated once
        // per depth reached.
        if (state.child == null) {
            state.child = new NodeState(state);
        }
        state = state.child;
        // A reused state must be reactivated, since leaveElement() left it inactive.
        state.active = true;
        return parent;
    }

    /**
     * Leave the child (at its end tag) and return it.
     *
     * @param event event indicating how we exit the element
     * @return the state of the child
     */
    public NodeState leaveElement(int event) {
        // equivalent to a pop
        NodeState child = state;
        // Going inactive ends a ChildNameIterator loop on this level.
        state.active = false;
        state.eventType = event;
        // Both flags are cleared so the reused state starts the next sibling outside attribute
        // mode.
        state.done = state.inAttributes = false;
        state = state.parent;
        return child;
    }

    // reading methods
    /**
     * Parser to convert strings to numbers.
     */
    private StringParser numberParser;

    /**
     * Read an int.
     *
     * @return primitive int.
     * @throws XmlException if an exception occurs in the StAX parser
     * @throws NumberFormatException if the text content of this element is not
     * an integer
     */
    public int readInt() throws XmlException, NumberFormatException {
        // Consumes the element's text and end tag; in attribute mode the current attribute's value
        // is parsed instead.
        readTextInto(buffer);
        numberParser.setInput(buffer);
        if (!numberParser.parseInt()) {
            throw new NumberFormatException();
        }
        return numberParser.intValue;
    }

    /**
     * Read a double. The standard Java parsing routine is applied, so the
     * format must meet its requirements. The empty string produces NaN.
     *
     * @return primitive double
     * @throw XmlException if an exception occurs in the StAX parser
     * @see Double#parseDouble
     */
    public double readDouble() throws XmlException, NumberFormatException {
        // Empty text gives NaN; any other text must suit Double.parseDouble or
        // NumberFormatException is thrown.
        String v = optionalText();
        if (v.length() == 0) {
            return Double.NaN;
        }
        return Double.parseDouble(v);
    }

    /**
     * Read a boolean. "1" and "true" are true, as is any text that parses to
     * the integer 1; everything else is false.
     *
     * @return primitive boolean
     * @throw XmlException if an exception occurs in the StAX parser
     */
    public boolean readBoolean() throws XmlException {
        readTextInto(buffer);
        // A single character is true only if it is '1', so "0" and "t" are false.
        if (buffer.length() == 1) {
            return (buffer.charAt(0) == '1');
        }
        if (buffer.textEquals("true")) {
            return true;
        }
        numberParser.setInput(buffer);
        return numberParser.parseInt() && numberParser.intValue == 1;
    }

    // the names callers use for the methods above

    public Iterable childElements() { return children(); }

    public Iterable attributeNames() { return attributes(); }

    public String stringValue() throws XmlException { return text(); }

    public String elementText() throws XmlException { return optionalText(); }

    public int intValue() throws XmlException { return readInt(); }

    public double doubleValue() throws XmlException { return readDouble(); }

    public boolean booleanValue() throws XmlException { return readBoolean(); }

    public XMLStreamReader getStreamReader() throws XmlException { return reader(); }

    public void setLastEvent(int event) { leaveElement(event); }
}
