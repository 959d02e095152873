package com.selnotia.xml;

import com.selnotia.util.TextBuffer;
import com.selnotia.util.XmlEscaper;

import java.io.InputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Pull cursor over a StAX reader that keeps one NodeState per open element level. All iterators
 * share the one parser position, so advancing one moves every other iterator on the same document.
 */
class XmlCursor {

    /**
     * Internal state of the cursor for one element level.
     */
    private class NodeState {

        /**
         * The parent node of this node.
         */
        final NodeState parent;
        /**
         * Created on the first entry into a child element and reused afterwards.
         */
        NodeState child = null;
        /**
         * Event type at the current position
         */
        int eventType = -1;

        /**
         * Created if the children were requested.
         */
        ChildIterator children = null;
        /**
         * Iterator over the child element names.
         */
        ChildNameIterator childNames = null;

        /**
         * Must be false when the children are requested. Cleared when the
         * children are exhausted or the element is left.
         */
        boolean textRead = false;

        /**
         * Active if the attributes are iterated.
         */
        AttributeIterator attributes = null;

        /**
         * Active if the attribute names are iterated.
         */
        AttributeNameIterator attributeNames = null;
        /**
         * True while the attributes of this element are being iterated; reset
         * to false once they run out or the element is left.
         */
        boolean inAttributes = false;

        /**
         * True until the end tag of this element has been read.
         */
        boolean active = true;

        /**
         * States form a chain from the root down. A level's state is created once and reused for
         * every later element at the same depth.
         */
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
     * Leaves the reader on the root start tag, so every other method can assume the current state
     * belongs to an element.
     */
    XmlCursor(InputStream stream, XMLInputFactory factory)
            throws XmlException {
        try {
            state = new NodeState(null);
            buffer = new TextBuffer();
            reader = factory.createXMLStreamReader(stream);
            // skip to the top level element here so we don't have to check elsewhere
            int next;
            // Prolog events such as comments, processing instructions and a DOCTYPE are discarded;
            // the loop ends only on a start tag.
            do {
                next = reader.next();
            } while (next != XMLStreamConstants.START_ELEMENT);
            state.eventType = next;
        } catch (XMLStreamException e) {
            throw new XmlException(e);
        }
    }

    void close() throws XmlException {
        try {
            reader.close();
        } catch (XMLStreamException e) {
            throw new XmlException(e);
        }
    }

    /**
     * Iterates the direct children of one element whose names the binding maps to an enum value.
     * After next() returns, the cursor sits inside that child; content left unread there is
     * skipped by the following hasNext().
     */
    private class ChildIterator implements Iterable, Iterator {

        private final NodeState state;
        private XmlBinding mapper;
        private boolean fetched;
        Enum current;
        private Enum filter;

        void reset(XmlBinding mapper, Enum filter) {
            fetched = false;
            this.mapper = mapper;
            this.filter = filter;
        }

        @Override
        public boolean hasNext() {
            try {
                if (!fetched) {
                    // advance() returns this element's state only for its own text events and for
                    // the start tag of a direct child. Events deeper down return a descendant's
                    // state and are passed over. The loop ends at a direct child that maps to an
                    // enum and passes the filter, or when this element's end tag sets active to
                    // false.
                    while (state.active && (advance() != state
                            || state.eventType != XMLStreamConstants.START_ELEMENT
                            || (current = mapper.lookup(reader.getNamespaceURI(), reader.getLocalName()))
                            == null || (filter != null && current != filter))) {
                        // the condition does the work
                    }
                }
                // Caches the lookahead so repeated hasNext() calls don't move the parser.
                fetched = true;
                // Reaching this element's end tag also ends its text-read phase.
                if (!state.active) {
                    state.textRead = false;
                }
                return state.active;
            } catch (XMLStreamException e) {
                // Iterator.hasNext() can't throw checked exceptions, so the parse error travels
                // inside an UndeclaredThrowableException.
                throw new UndeclaredThrowableException(new XmlException(e));
            }
        }

        public Enum nextValue() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // Clearing the flag makes the next hasNext() advance past this child.
            fetched = false;
            return current;
        }

        @Override
        public Enum next() {
            return nextValue();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Iterator iterator() {
            return this;
        }

        ChildIterator(NodeState state, XmlBinding mapper, Enum filter) {
            this.state = state;
            reset(mapper, filter);
        }
    }

    /**
     * Return an iterator over the children. Note: the returned iterator
     * references the parse cursor in its inner state and will therefore be
     * invalidated by accessing any other children of the same parent node.
     */
    Iterable children(XmlBinding mapper) {
        return children(mapper, null);
    }

    /**
     * One ChildIterator per level is reused. reset() only swaps the binding and filter and drops
     * the cached lookahead; it does not rewind the parser.
     */
    Iterable children(XmlBinding mapper, Enum filter) {
        if (state.textRead) {
            throw new AssertionError();
        }
        if (state.children == null) {
            state.children = new ChildIterator(state, mapper, filter);
        } else {
            state.children.reset(mapper, filter);
        }
        return state.children;
    }

    private class ChildNameIterator implements Iterable, Iterator {

        private boolean fetched;
        String name;
        private NodeState state;
        XmlCursor outer;

        @Override
        public boolean hasNext() {
            try {
                if (!fetched) {
                    while (state.active && (outer.advance() != state
                            || state.eventType != XMLStreamConstants.START_ELEMENT
                            || (name = outer.reader.getLocalName()) == null)) {
                        // the condition does the work
                    }
                    String prefix = outer.reader.getPrefix();
                    if (prefix != null && prefix.length() > 0) {
                        // A prefixed name is joined with an underscore, e.g. prefix "w" and local
                        // name "body" give "w_body".
                        name = prefix + '_' + name;
                    }
                }
                fetched = true;
                if (!state.active) {
                    state.textRead = false;
                }
                return state.active;
            } catch (XMLStreamException e) {
                throw new UndeclaredThrowableException(new XmlException(e));
            }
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
    }

    private class AttributeNameIterator implements Iterable, Iterator {

        /**
         * True if we have cached the next name
         */
        protected boolean fetched;
        /**
         * The element node being iterated
         */
        NodeState state;
        /**
         * Index to the attribute.
         */
        int index;
        /**
         * The last retrieved name or null if there are no more.
         */
        String name;
        XmlCursor outer;

        @Override
        public boolean hasNext() {
            if (!fetched) {
                name = null;
                while (++index < outer.reader.getAttributeCount()
                        && (name = outer.reader.getAttributeLocalName(index)) == null) {
                    // the condition does the work
                }
                fetched = true;
            }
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
        public Iterator iterator() {
            return this;
        }

        String currentValue() {
            return outer.reader.getAttributeValue(index);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String next() {
            return nextName();
        }
    }

    private class AttributeIterator implements Iterable, Iterator {

        @Override
        public boolean hasNext() {
            if (!fetched) {
                current = null;
                // index is -1 after reset(), so the first check is attribute 0. Attributes the
                // binding doesn't map, or that don't match the filter, are passed over.
                while (++index < reader.getAttributeCount() && ((current = mapper.lookup(reader.getAttributeNamespace(index), reader.getAttributeLocalName(index)))
                        == null || (filter != null && current != filter))) {
                    // the condition does the work
                }
                fetched = true;
            }
            // No match left: clearing inAttributes ends attribute mode, so text() reads element
            // content again.
            if (current == null) {
                state.inAttributes = false;
            }
            // inAttributes stays true while a match may be pending, and turns false
            // once the attributes run out.
            return state.inAttributes;
        }

        public Enum nextEnum() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            fetched = false;
            return current;
        }

        @Override
        public Enum next() {
            return nextEnum();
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
         * True if we have cached the next value
         */
        private boolean fetched;
        /**
         * The last retrieved value or null if there are no more.
         */
        private Enum current;
        /**
         * Index to the attribute.
         */
        private int index;
        /**
         * The element node being iterated
         */
        private final NodeState state;
        /**
         * If non-null, only attributes mapped to this value are returned.
         */
        private Enum filter;
        /**
         * The mapping from (namespace-uri, name) pairs to enum values
         */
        private XmlBinding mapper;

        void reset(XmlBinding mapper, Enum filter) {
            // Enters attribute mode; while it is set, text() and readTextInto() return the current
            // attribute's value instead of moving the parser.
            state.inAttributes = true;
            fetched = false;
            this.mapper = mapper;
            this.filter = filter;
            index = -1;
            current = null;
        }

        /**
         * index is -1 until the first hasNext(), so this is meant for use after next() has
         * returned an attribute.
         */
        String currentValue() {
            return reader.getAttributeValue(index);
        }

        AttributeIterator(NodeState state, XmlBinding mapper, Enum filter) {
            this.state = state;
            reset(mapper, filter);
        }
    }

    /**
     * Return an iterator over this node's attributes. Note: the returned
     * iterator references the parse cursor in its inner state and will
     * therefore be invalidated by accessing any other node.
     */
    Iterable attributes(XmlBinding mapper) {
        return attributes(mapper, null);
    }

    Iterable attributes(XmlBinding mapper, Enum filter) {
        // A second attributes() call on the same element before the first iteration runs out fails
        // here.
        if (state.inAttributes) {
            throw new AssertionError();
        }
        if (state.attributes == null) {
            state.attributes = new AttributeIterator(state, mapper, filter);
        } else {
            state.attributes.reset(mapper, filter);
        }
        return state.attributes;
    }

    /**
     * Return the text content of this element. While the attributes are being
     * iterated, each call returns the value of the current attribute instead.
     *
     * @returns the text content, or the value of the current attribute.
     */
    String text() throws XmlException {
        // Attribute mode reads from the current start tag and never moves the parser.
        if (state.inAttributes) {
            return state.attributes.currentValue();
        }
        // Consumes the element up to and including its end tag, so the cursor is back at the
        // parent level afterwards.
        readTextInto(buffer);
        return buffer.toString();
    }
    private String[][] entities = {{"&amp;", "&lt;", "&gt;", "&apos;", "&quot;"}, {"&", "<", ">", "'", "\""}};

    /**
     * Returns "" for null. Each of & < > ' " is replaced by its entity before XmlEscaper.escapeXml
     * runs on the result; for example a<b becomes a&lt;b at that point.
     */
    private String escape(String value) {
        if (value == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            boolean escaped = false;
            for (int j = 0; j < entities[1].length; j++) {
                // Each plain form in the second row is one character, so comparing the first
                // character is a full match.
                if (value.charAt(i) == entities[1][j].charAt(0)) {
                    sb.append(entities[0][j]);
                    escaped = true;
                    break;
                }
            }
            if (escaped == false) {
                sb.append(value.charAt(i));
            }
        }
        return XmlEscaper.escapeXml(sb.toString(), true);
    }

    /**
     * Serialize and return the string form of the element at the current
     * position. Values of "r:id" attributes are collected into relationshipIds.
     *
     * @return the markup from the current element's start tag to its end tag.
     */
    String serialize(Iterator manifests, HashMap relationshipIds) throws XmlException {
        // Expects the reader on the element's start tag; on return the cursor has left that
        // element.
        HashMap namespaces = new HashMap();
        String name = reader.getLocalName();
        String namespace = reader.getNamespaceURI();
        String prefix = reader.getPrefix();

        TextBuffer tb = new TextBuffer();
        writeStartTag(tb, namespaces, relationshipIds);
        // children
        int level = 1;
        try {
            // level counts open tags in the fragment, starting at 1 for the start tag already
            // written; it returns to 0 exactly at the element's own end tag.
            while (reader.hasNext() && level > 0) {
                int eventType = reader.next();
                if (eventType == XMLStreamConstants.START_ELEMENT) {
                    level++;
                    writeStartTag(tb, namespaces, relationshipIds);
                }
                if (eventType == XMLStreamConstants.CHARACTERS || eventType == XMLStreamConstants.CDATA) {
                    // Text and CDATA sections are kept as they stand, spaces included: a text can
                    // come in several events (one each side of an entity), and its spaces are its own.
                    String text = reader.getText();
                    if (!text.equals("")) {
                        tb.append(escape(text));
                    }
                }
                if (eventType == XMLStreamConstants.END_ELEMENT) {
                    level--;
                    name = reader.getLocalName();
                    prefix = reader.getPrefix();
                    if (prefix != null && prefix.length() > 0) {
                        name = prefix + ":" + name;
                    }
                    // The end tag carries the same prefix as its start tag so the two match in the
                    // fragment.
                    tb.append("</" + name + ">");
                    if (level == 0) {
                        // The element's end tag was consumed here, so the cursor state is popped
                        // just as readTextInto() does.
                        leaveElement(XMLStreamConstants.END_ELEMENT);
                        break;
                    }
                }
            }
        } catch (XMLStreamException ex) {
            throw new XmlException(ex);
        }
        return tb.toString();
    }

    /**
     * An empty prefix counts as no prefix. A prefixed element redeclares its prefix on its own
     * tag, so prefix bindings in the fragment don't rely on declarations outside it.
     */
    void writeStartTag(TextBuffer tb, HashMap namespaces, HashMap relationshipIds) {
        String name = reader.getLocalName();
        String namespace = reader.getNamespaceURI();
        String prefix = reader.getPrefix();
        if (prefix != null && prefix.length() == 0) {
            prefix = null;
        }

        if (prefix != null) {
            name = prefix + ":" + name;
        }

        tb.append("<" + name);
        // declare the namespace of the element's own prefix
        if (prefix != null) {
            tb.append(" xmlns:" + prefix + "=\"" + namespace + "\"");
            namespaces.put(prefix, namespace);
        } else if (namespace != null && namespace.length() > 0) {
            tb.append(" xmlns=\"" + namespace + "\"");
            namespaces.put("", namespace);
        } else if (namespaces.containsKey("")) {
            tb.append(" xmlns=\"\"");
        }
        writeAttributes(tb, namespaces, relationshipIds);
        tb.append(">");
    }

    void writeAttributes(TextBuffer tb, HashMap namespaces, HashMap relationshipIds) {
        int attributeCount = reader.getAttributeCount();
        String prefix, qName, value, namespace;
        HashSet declared = new HashSet();
        for (int i = 0; i < attributeCount; i++) {
            prefix = reader.getAttributePrefix(i);
            if (prefix != null && prefix.length() == 0) {
                prefix = null;
            }
            qName = reader.getAttributeLocalName(i);
            value = reader.getAttributeValue(i);
            namespace = reader.getAttributeNamespace(i);
            if (prefix != null) {
                // Prefixed attributes declare their prefix once per tag, unless the element already did.
                if (!prefix.equals(reader.getPrefix()) && declared.add(prefix)) {
                    tb.append(" xmlns:" + prefix + "=\"" + namespace + "\"");
                }
                namespaces.put(prefix, namespace);
                qName = prefix + ":" + qName;
            }
            // Compares the prefixed name case-insensitively, so only ids written with the prefix r
            // are collected; the value is used as both key and value.
            if (qName.equalsIgnoreCase("r:id")) {
                relationshipIds.put(value, value);
            }
            tb.append(" " + qName + "=\"" + XmlEscaper.escape(value) + "\"");
        }
    }

    /**
     * Read the text content of this element up to its end tag into the given
     * buffer. Processing instructions and comments are skipped; a nested start
     * tag is an error. While the attributes are being iterated, the value of
     * the current attribute is copied instead.
     */
    void readTextInto(TextBuffer output) throws XmlException {
        try {
            // Element-text mode; the reader must be on the start tag.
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
                // The end tag has been consumed, so the state is popped here; a ChildIterator on
                // the parent continues from the next sibling.
                leaveElement(event);
            } else {
                // Attribute mode copies the current value; if neither iterator exists, output is
                // left unchanged.
                if (state.attributes != null) {
                    output.setText(state.attributes.currentValue());
                } else if (state.attributeNames != null) {
                    output.setText(state.attributeNames.currentValue());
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
        // Other events keep the level and only record their type.
        int next = reader.next();
        switch (next) {
            case XMLStreamConstants.START_ELEMENT:
                return enterElement(next);
            case XMLStreamConstants.END_ELEMENT:
                return leaveElement(next);
            default:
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
    private NodeState leaveElement(int event) {
        // equivalent to a pop
        NodeState child = state;
        // Going inactive ends a ChildIterator loop on this level, and the cleared flags let the
        // state serve the next sibling.
        state.active = false;
        state.eventType = event;
        state.textRead = false;
        state.inAttributes = false;
        state = state.parent;
        return child;
    }
}
