package com.selnotia.sheet;

import com.selnotia.format.TextBody;
import com.selnotia.util.AbstractArray;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;
import com.selnotia.util.TextBuffer;

/**
 * The text of a shape as it is edited: the text being edited (content), the formatted text body
 * it goes into on flush, the address of the hyperlink the shape carries, and whether the shape's
 * text and link are locked.
 */
public class EditTarget extends AbstractArray
{
    public boolean locked = true;
    public boolean lockText = true;
    public TextBuffer content = new TextBuffer();
    private final TextBody body = new TextBody();
    private String address;
    private Workbook book;

    /**
     * Ties the text to the book it is formatted in.
     */
    public void init(Workbook book)
    {
        this.book = book;
    }

    public Workbook getBook()
    {
        return book;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public String getText()
    {
        return content.toString();
    }

    public TextBody getTextFormat()
    {
        return body;
    }

    public TextBody getBody()
    {
        return body;
    }

    public TextBody getTextBody()
    {
        return body;
    }

    /**
     * Puts the edited text into the text body.
     */
    public void flush()
    {
        body.setBuffer(new TextBuffer(content.toString()));
    }

    /**
     * Ends an edit: the edited text goes into the text body, through the context of the sheet the
     * text is edited on (cleared for the next commit).
     */
    public void commit(com.selnotia.biff.CopyContext context)
    {
        context.clear();
        flush();
    }

    @Override
    public Copyable newInstance(CopyInfo copyInfo)
    {
        return new EditTarget();
    }

    @Override
    public void copy(Constraint source, CopyInfo copyInfo)
    {
        EditTarget other = (EditTarget) source;
        locked = other.locked;
        lockText = other.lockText;
        content = new TextBuffer(other.content.toString());
        address = other.address;
        book = other.book;
        body.setBuffer(new TextBuffer(other.body.getText() == null ? "" : other.body.getText()));
        // its runs with their fonts, and its layout in the shape
        body.setParagraphMarks(other.body.getParagraphMarks());
        body.setHorizontalAlign(other.body.getHorizontalAlign());
        body.setVerticalAlign(other.body.getVerticalAlign());
        body.setTextFlow(other.body.getTextFlow());
    }
}
