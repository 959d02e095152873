package com.selnotia.format;

/**
 * The formatting runs of a rich text, in order of their start positions. Each run's font applies
 * from its start up to the next run; text before the first run has the default font.
 */
public class ParagraphMarks implements com.selnotia.sheet.MarkerList {

	private TextRun[] runs;
	private int count;
	private FontProperties defaultFont;

	public ParagraphMarks() {
		runs = new TextRun[4];
	}

	public ParagraphMarks(TextRun[] runs) {
		this.runs = runs.clone();
		this.count = runs.length;
	}

	public ParagraphMarks(ParagraphMarks source) {
		this();
		copyFrom(source);
	}

	public void copyFrom(ParagraphMarks source) {
		runs = new TextRun[Math.max(source.count, 4)];
		for (int i = 0; i < source.count; i++)
			runs[i] = new TextRun(source.runs[i].start, source.runs[i].font);
		count = source.count;
		defaultFont = source.defaultFont;
	}

	public int getCount() {
		return count;
	}

	public int count() {
		return count;
	}

	public int getRunCount() {
		return count;
	}

	public int runCount() {
		return count;
	}

	public int getStart(int index) {
		return runs[index].start;
	}

	public int getRunStart(int index) {
		return getStart(index);
	}

	public int getPosition(int index) {
		return getStart(index);
	}

	/**
	 * The font of run index; index -1 gives the default font.
	 */
	public FontProperties getFont(int index) {
		return index < 0 ? defaultFont : runs[index].font;
	}

	public FontProperties getRunFont(int index) {
		return getFont(index);
	}

	public FontProperties fontAt(int index) {
		return getFont(index);
	}

	public FontProperties getMark(int index) {
		return getFont(index);
	}

	public void setFont(int index, FontProperties font) {
		runs[index].font = font;
	}

	public void setMark(int index, FontProperties font) {
		setFont(index, font);
	}

	public void setDefaultFont(FontProperties font) {
		defaultFont = font;
	}

	public void setBaseFont(FontProperties font) {
		setDefaultFont(font);
	}

	/**
	 * Starts the runs with font at position 0.
	 */
	public void setFirstFont(FontProperties font) {
		addFont(font, 0);
	}

	/**
	 * The index of the run that holds position, or -1 when it lies before the first run.
	 */
	public int runAt(int position) {
		int i = count;
		while (--i >= 0 && runs[i].start > position)
			;
		return i;
	}

	/**
	 * Starts a run with font at start; a run that started there is replaced.
	 */
	public void addFont(FontProperties font, int start) {
		int i = runAt(start);
		if (i >= 0 && runs[i].start == start) {
			runs[i].font = font;
			return;
		}
		insert(i + 1, new TextRun(start, font));
	}

	/**
	 * Gives the length characters at start the font; the text after them keeps the font it had.
	 * textLength is the length of the whole text.
	 */
	public void addRun(FontProperties font, int start, int length, int textLength) {
		int end = start + length;
		FontProperties after = getFont(runAt(end));
		int i = 0;
		while (i < count) {
			if (runs[i].start >= start && runs[i].start <= end)
				remove(i);
			else
				i++;
		}
		addFont(font, start);
		if (end < textLength)
			addFont(after, end);
	}

	/**
	 * Appends the runs of other, their starts moved by offset.
	 */
	public void appendShifted(ParagraphMarks other, int offset) {
		for (int i = 0; i < other.count; i++)
			addFont(other.runs[i].font, other.runs[i].start + offset);
	}

	/**
	 * Drops runs that repeat the font before them, and runs that a later run at the same start
	 * overrides.
	 */
	public void normalize() {
		int i = 0;
		while (i < count) {
			boolean hidden = i + 1 < count && runs[i + 1].start == runs[i].start;
			FontProperties before = getFont(i - 1);
			boolean same = before != null && before.equals(runs[i].font);
			if (hidden || same)
				remove(i);
			else
				i++;
		}
	}

	private void insert(int index, TextRun run) {
		if (count == runs.length) {
			TextRun[] grown = new TextRun[count * 2 + 4];
			System.arraycopy(runs, 0, grown, 0, count);
			runs = grown;
		}
		System.arraycopy(runs, index, runs, index + 1, count - index);
		runs[index] = run;
		count++;
	}

	private void remove(int index) {
		System.arraycopy(runs, index + 1, runs, index, count - index - 1);
		runs[--count] = null;
	}
}
