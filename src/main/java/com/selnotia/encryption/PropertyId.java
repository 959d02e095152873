package com.selnotia.encryption;

/**
 * The built-in document properties. Ids below 1000 are those of the summary information set;
 * ids from 1000 up are those of the document summary information set, moved up by 998.
 */
public enum PropertyId {
    Title(2),
    Subject(3),
    Author(4),
    Keywords(5),
    Comments(6),
    Template(7),
    LastAuthor(8),
    EditTime(10),
    LastPrinted(11),
    CreationDate(12),
    LastSaveDate(13),
    PageCount(14),
    WordCount(15),
    CharCount(16),
    ApplicationName(18),
    Category(1000),
    PresentationTarget(1001),
    ByteCount(1002),
    LineCount(1003),
    ParagraphCount(1004),
    SlideCount(1005),
    NoteCount(1006),
    HiddenCount(1007),
    MultimediaClipCount(1008),
    Manager(1012),
    Company(1013);

    public final int id;

    private PropertyId(int id) {
        this.id = id;
    }

    public static PropertyId fromId(int id) {
        for (PropertyId p : values())
            if (p.id == id)
                return p;
        return null;
    }
}
