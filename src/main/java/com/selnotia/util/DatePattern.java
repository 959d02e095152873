package com.selnotia.util;

/** A date pattern parsed into a sequence of token codes. */
public class DatePattern extends ArrayUtil {

    private static class PatternReader {
        PatternReader skipSpaces() { while (position < text.length() && text.charAt(position) == ' ') { position++; } return this; }
        boolean consume(String s) { if (text.startsWith(s, position)) { position += s.length(); return true; } return false; }
        boolean consume(char c) { if (position < text.length() && text.charAt(position) == c) { ++position; return true; } return false; }
        boolean atEnd() { return position >= text.length(); }
        PatternReader(String text) { this.text = text; position = 0; }

        private final String text;
        private int position;
    }

    /** Returns the bit for the low byte of a token code. */
    public static int bitOf(int i) { return 1 << (i & 255); }

    /** Returns the combined mask of the opcodes of the tokens. */
    public int getCombinedMask() {
        return combinedMask;
    }

    public int getTokenCount() { return tokenCount; }

    public int getTokenCode(int offset) { return tokenCodes[offset]; }

    public boolean hasTimeSpecFlag() { return hasTimeSpec; }

    public boolean hasDateSpecFlag() { return hasDateSpec; }

    public short getFormatId() { return formatId; }

    /** Constructs a date pattern from a normal, non-compact pattern string. */
    public DatePattern(String format, short formatId) { this(format, formatId, false); }

    /** Constructs a date pattern. */
    public DatePattern(String format, short formatId, boolean compact) {
        this.formatId = formatId;
        // Every token consumes at least one character, so the token count never exceeds the format
        // length.
        this.tokenCodes = new int[format.length()];
        int offset = 0, combinedMask = 0;
        boolean timeSpecFlag = false, dateSpecFlag = false;
        PatternReader reader = new PatternReader(format);
        // Only plain spaces are skipped between tokens.
        while (!reader.skipSpaces().atEnd()) {
            int n = 0;
            if      (reader.consume('/')) { n = compact? 8 : 16390; }
            else if (reader.consume(':')) { n = 32778; }
            else if (reader.consume('M')) { n = 512; }
            else if (reader.consume('D')) { n = 256; }
            else if (reader.consume('Y')) { n = 768; }
            else if (reader.consume('E')) { n = 1280; }
            else if (reader.consume('G')) { n = 16386; }
            else if (reader.consume('h')) { n = 1536; }
            else if (reader.consume('m')) { n = 1792; }
            else if (reader.consume('s')) { n = 2048; }
            else if (reader.consume(',')) { n = 7; }
            else if (reader.consume('.')) { n = 8; } // period
            else if (reader.consume("[YYYY]")) { n = 1024; }
            else if (reader.consume("[Month]")) { n = 16385; }
            else if (reader.consume("[M]")) { n = 16387; }
            else if (reader.consume("[D]")) { n = 16388; }
            else if (reader.consume("[Y]")) { n = 16389; }
            else if (reader.consume("[am/pm]")) { n = 32777; }
            else if (reader.consume("[h]")) { n = 32779; }
            else if (reader.consume("[m]")) { n = 32780; }
            else if (reader.consume("[s]")) { n = 32781; }
            else if (reader.consume("[MH]")) { n = 16398; }
            else if (reader.consume("[DH]")) { n = 16399; }
            else if (reader.consume("[YH]")) { n = 16400; }
            // Any unrecognised character or bracket token throws.
            if (n == 0) { throw new AssertionError(); }
            tokenCodes[offset++] = n;
            combinedMask |= bitOf(n);
            timeSpecFlag |= (n & 0x8000) != 0;
            dateSpecFlag |= (n & 0x4000) != 0;
        }
        this.tokenCount = offset;
        this.combinedMask = combinedMask;
        this.hasTimeSpec = timeSpecFlag;
        this.hasDateSpec = dateSpecFlag;
        // Exactly one of the date tag (0x4000) and the time tag (0x8000) must appear. An empty
        // pattern, or one with both or neither, throws.
        if (hasTimeSpec ^ hasDateSpec) return;
        throw new AssertionError();
    }

    /** Orders patterns with more tokens first. With equal token counts,
      * compares the token codes from left to right, ignoring the tag bits.
      * Patterns with the same tokens in different orders do not compare
      * as equal. */
    @Override
	public int compare(Constraint t) {
        // The formatId is not used in comparisons.
        DatePattern other = (DatePattern) t;
        // The result is positive when the other pattern has more tokens, so that pattern sorts
        // first.
        int value = other.tokenCount - tokenCount;
        for (int i = 0; value == 0 && i < tokenCount; i++) {
            // Masking with 0x3fff drops both tag bits. Example: 16390 compares as 6.
            value = (tokenCodes[i] & 0x3fff) - (other.tokenCodes[i] & 0x3fff);
        }
        return value;
    }

    private final int[] tokenCodes;
    private final int tokenCount;
    private final int combinedMask;
    private final short formatId;

    private final boolean hasTimeSpec;
    private final boolean hasDateSpec;

}
