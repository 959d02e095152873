package com.selnotia.picture;

import com.selnotia.biff.DoubleRect;
import com.selnotia.biff.TextRecord;
import com.selnotia.sheet.ChartAnchor;
import com.selnotia.sheet.EditTarget;
import com.selnotia.graphics.Palette;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.ParseContext;
import com.selnotia.util.XlsException;

/**
 * Drawn object whose kind selects its default name, its style defaults and whether it holds text.
 */
public class LabelShape extends DrawObject {
    private short textAlign;
    private short textRotation;
    private String text;
    private String caption;
    public boolean enabled;

    public LabelShape(Drawing _sheet, Anchor _anchor, short _type) {
        // The superclass always receives type 1; the actual kind is then set by setKind.
        super(_sheet, _anchor, (short) 1);

        setKind(_type);
        attachTextFrame();
    }

    public LabelShape(Drawing _sheet, int _index, ObjectGroup _group, short _type, ParseContext ctx) throws Exception {
        super(_sheet, _index, _group, (short) 1, false);
        setKind(_type);
        attachTextFrame();
    }

    protected LabelShape(LabelShape org, CopyInfo info) {
        super(org, info);
        attachTextFrame();
    }

    /**
     * The object's text frame is the edit target its text is edited in (the shape's text, which
     * the sheet checks before an edit and readers fill in): one object under all three names.
     */
    private void attachTextFrame() {
        if (hyperlink == null)
            hyperlink = ((com.selnotia.shape.Shape) this).text;
        textFrame = hyperlink;
    }

    @Override
    protected Copyable2 createCopy(CopyInfo info) {
        return new LabelShape(this, info);
    }

    /**
     * A new text box (the TXO record an XLS file keeps the text in) holds the text frame's body:
     * one text, however it was set or read, for every file the shape is written to.
     */
    @Override
    protected void attachText() {
        boolean made = textBox == null;
        super.attachText();
        attachTextFrame();
        if (made && textFrame != null)
            textBox.body = textFrame.getTextBody();
    }

    @Override
    protected void copyFrom(Constraint org, CopyInfo info) {
        super.copyFrom(org, info);
        LabelShape pro = (LabelShape) org;
        textAlign = pro.textAlign;
        textRotation = pro.textRotation;
        text = pro.text;
        caption = pro.caption;
        row = pro.row;
        column = pro.column;
        author = pro.author;
        visible = pro.visible;
        alwaysShown = pro.alwaysShown;
        frameXml = pro.frameXml;
        chartData = pro.chartData;
    }

    @Override
    public String getDefaultName(int startIdx) {
        Messages fetcher = Messages.forBook(getBook());
        // Kinds 0 to 3 have their own message key, and every other kind uses this one. startIdx is
        // passed as a decimal string.
        int keyIdx = 1073741872;
        switch (kind) {
            case 0:
                keyIdx = 1073741873;
                break;
            case 1:
                keyIdx = 1073741874;
                break;
            case 2:
                keyIdx = 1073741875;
                break;
            case 3:
                keyIdx = 1073741876;
                break;
        }

        return fetcher.format(keyIdx, Integer.toString(startIdx));
    }

    public void applyStyle() {
        Palette p = Painter.defaults.colorScheme.getPalette();
        // Sets per-kind property defaults, with palette entries 1 and 0 stored through
        // ColorRefs.encodeRef.
        switch (kind) {
            case 2:
                setBoolProperty((short) 188, true);
                setIntProperty((short) 324, 4);
                setBoolProperty((short) 383, false);
                setBoolProperty(NO_FILL, false);
                setIntProperty(LINE_COLOR, ColorRefs.encodeRef(p, 0));
                setBoolProperty((short) 507, true);
                break;
            case 4:
                setIntProperty(FILL_COLOR, ColorRefs.encodeRef(p, 1));
                setIntProperty(LINE_COLOR, ColorRefs.encodeRef(p, 0));
                setIntProperty((short) 447, 0x100010);
                setIntProperty((short) 959, 0x20002);
                break;
            case 9:
                setBoolProperty((short) 188, true);
                setIntProperty(FILL_COLOR, ColorRefs.encodeRef(p, 1));
                setIntProperty(LINE_COLOR, ColorRefs.encodeRef(p, 0));
                // The preset is applied after the colours are set.
                applyPreset();
                break;
            case 19:
                setBoolProperty((short) 188, true);
                setIntProperty(FILL_COLOR, ColorRefs.encodeRef(p, 1));
                setIntProperty((short) 447, 0x100000);
                setIntProperty(LINE_COLOR, ColorRefs.encodeRef(p, 0));
                break;
            default:
                setBoolProperty((short) 188, true);
                setIntProperty(FILL_COLOR, ColorRefs.encodeRef(p, 1));
                setIntProperty(LINE_COLOR, ColorRefs.encodeRef(p, 0));
                break;
        }
    }

    @Override
    public boolean isTextCapable() {
        // Kind 2 is not text capable.
        return kind == 0 || kind == 1 || kind == 3 || kind == 4;
    }

    private void setKind(short _type) {
        kind = _type;
        groupIndex = _type;
        if (header != null)
            header.type = objectTypeOf(_type);
        // Kinds 3 and 4 get a text record attached as soon as the kind is set; invalidate runs for
        // every kind.
        if (_type == 3 || _type == 4) {
            attachText();
        }
        invalidate();
    }

    public void setTextAlign(short halign) {
        textAlign = halign;
    }

    public short getTextAlign() {
        return textAlign;
    }

    public void setTextRotation(short rotation) {
        textRotation = rotation;
    }

    public short getTextRotation() {
        return textRotation;
    }

    public void setText(String _text) {
        text = _text;
        // the text frame holds the text as the file writers and readers take it
        attachTextFrame();
        textFrame.content = new com.selnotia.util.TextBuffer(_text != null ? _text : "");
        textFrame.flush();
        // The text is kept even if updating the record fails; the failure is only printed.
        try {
            TextRecord textObj = getTextRecord();
            textObj.setBounds(DoubleRect.fullBounds);
            setTextRecord(textObj);
        } catch (XlsException e) {
            e.printStackTrace();
        }
    }

    /** The text as set, else the text of the text frame (as a file reader fills it in). */
    public String getText() {
        if (text == null && textFrame != null && textFrame.getBody().getText().length() > 0)
            return textFrame.getBody().getText();
        return text;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String _caption) {
        caption = _caption;
    }

    private short row;
    private short column;
    private String author;
    /** Whether a comment is shown, not only its marker. */
    public boolean visible;
    /** Whether a comment stays shown when the cell is not hovered. */
    public boolean alwaysShown;
    /** The text frame of a comment or text box. */
    public EditTarget textFrame;
    private String frameXml;
    private Object chartData;

    public short getRow() {
        return row;
    }

    public void setRow(short row) {
        this.row = row;
    }

    public short getColumn() {
        return column;
    }

    public void setColumn(short column) {
        this.column = column;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * The DrawingML graphic frame this object was read from, kept to be written back as it was.
     */
    public String getFrameXml() {
        return frameXml;
    }

    public void setXml(String xml) {
        this.frameXml = xml;
    }

    /**
     * The chart this object shows, or null when it is no chart.
     */
    public Object getChartData() {
        return chartData;
    }

    public void setChartData(Object chartData) {
        this.chartData = chartData;
    }

    /**
     * Places the object at the anchor.
     */
    /**
     * Places the object at a copy of anchor (a reader passes the one it reads every anchor
     * into): its geometry, as the writers read it, and its anchor, as the API does.
     */
    public void setChartAnchor(ChartAnchor anchor) {
        ChartAnchor own = (ChartAnchor) anchor.newInstance(null);
        own.copy(anchor, null);
        setGeometry(own);
        setAnchor(own);
        invalidate();
    }

    /**
     * Gives a drawn polygon the preset geometry of its kind (property 324).
     */
    private void applyPreset() {
        setIntProperty((short) 324, kind);
    }

    /**
     * The object type a file records for a label shape of a kind: 0 rectangle, 1 oval, 2 line,
     * 3 text box, 4 comment (a note).
     */
    private static short objectTypeOf(short kind) {
        switch (kind) {
            case 0:
                return 2;
            case 1:
                return 3;
            case 2:
                return 1;
            case 3:
                return 6;
            case 4:
                return 25;
            default:
                return 30;
        }
    }
}
