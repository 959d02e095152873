package com.selnotia.format;

import com.selnotia.util.TextBuffer;

/**
 * The text of a shape, a comment or a chart title: its characters, its formatting runs, and the
 * layout of the text in the shape.
 */
public class TextBody {

	private TextBuffer buffer = new TextBuffer();
	private ParagraphMarks marks;
	private final BodyProperties bodyProperties = new BodyProperties();
	private int horizontalAlign;
	private int verticalAlign;

	public TextBuffer getBuffer() {
		return buffer;
	}

	public void setBuffer(TextBuffer buffer) {
		this.buffer = buffer;
	}

	/** Takes text as the characters of the body. */
	public void setText(TextBuffer text) {
		this.buffer = text;
	}

	public String getText() {
		return buffer.toString();
	}

	public ParagraphMarks getParagraphMarks() {
		return marks;
	}

	public void setParagraphMarks(ParagraphMarks marks) {
		this.marks = marks;
		bodyProperties.setParagraphMarks(marks);
	}

	public void setParagraphs(ParagraphMarks marks) {
		setParagraphMarks(marks);
	}

	public ParagraphMarks getFormatRuns() {
		return marks;
	}

	public ParagraphMarks getRuns() {
		return marks;
	}

	public int getRunCount() {
		return marks != null ? marks.getCount() : 0;
	}

	/** The font of run index. */
	public FontProperties getFont(int index) {
		return marks != null && index < marks.getCount() ? marks.getFont(index) : marks != null ? marks.getFont(-1) : null;
	}

	/** The text with its runs. */
	public TextBuffer getRichText() {
		return new TextBuffer(buffer, marks);
	}

	public BodyProperties getBodyProperties() {
		return bodyProperties;
	}

	/** The horizontal alignment: 0 general, 1 left, 2 centre, 3 right, 4 justified. */
	public int getHorizontalAlign() {
		return horizontalAlign;
	}

	public void setHorizontalAlign(int align) {
		horizontalAlign = align;
	}

	/** The vertical alignment: 0 top, 1 centre, 2 bottom, 3 justified. */
	public int getVerticalAlign() {
		return verticalAlign;
	}

	public void setVerticalAlign(int align) {
		verticalAlign = align;
	}

	public int getRotation() {
		return bodyProperties.getRotation();
	}

	/** The flow of the text: 0 across, 1 down (vertical), as the body's vertical setting. */
	public int getTextFlow() {
		return bodyProperties.getVertical();
	}

	public void setTextFlow(int flow) {
		bodyProperties.setVertical(flow);
	}

	/** The font of run index (as getFont). */
	public FontProperties getFontProperties(int index) {
		return getFont(index);
	}

	public FontProperties fontAt(int index) {
		return getFont(index);
	}

	/** Takes alignment as the horizontal alignment of the text. */
	public void apply(int alignment) {
		setHorizontalAlign(alignment);
	}

	public void setVAlignment(int alignment) {
		setVerticalAlign(alignment);
	}

	/** The font the text's runs start from. */
	public void setFont(FontProperties font) {
		if (marks == null)
			setParagraphMarks(new ParagraphMarks());
		marks.setDefaultFont(font);
	}

	/** Options of the text (bit 1: locked against editing), set one by one. */
	private int flags;

	public void setFlag(int flag) {
		flags |= flag;
	}

	public int getFlags() {
		return flags;
	}
}
