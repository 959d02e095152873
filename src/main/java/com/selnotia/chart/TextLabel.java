/*
 * A chart text label backed by one matrix cell, which loadCell takes from its source. Its text
 * comes from formatting that cell through the context with the context's locale. Without a cell
 * getText returns null and hasContent false, and a cell that formats to an empty string also
 * counts as no content. It also holds a changed flag and a string buffer that only grows through
 * append.
 */
package com.selnotia.chart;

import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.LocaleInfo;
import com.selnotia.util.MatrixCell;

public class TextLabel extends Options {
    MatrixCell cell;
    
    TextLabel(BookState sheet) {
        super(sheet);
    }
    
    protected TextLabel(TextLabel src, CopyInfo i) {
        super(src, i);
    }
    
    /**
     * Duplication is not supported and always throws.
     */
    public Copyable2 duplicate(CopyInfo t) {
        throw new UnsupportedOperationException();
    }
    public void copySettings (Constraint c, CopyInfo i) {
        super.copySettings(c, i);
    }

    public String getText() {
        return cell != null ? format(context.getLocale()).toString() : null;
    }

    public boolean hasContent() {
        if (cell == null) {
            return false;
        }
        return format(context.getLocale()).length() > 0;
    }
    
    public LocaleInfo format(LocaleInfo h) {
        return context.formatCell(cell, null, h);
    }
    
    Options parentOptions() {
        return context.owner;
    }
    void notifyUpdate() {
        context.update(1536);
    }
    void loadCell() {
        cell = getSource().getCell();
    }
    
   boolean changed = false;
   
   public void setChanged(boolean m)
   {
	  changed = m;
   }
   
   public boolean isChanged()
   {
	   return changed;
   }
   
   private final StringBuffer buffer = new StringBuffer();
   
   public void append(String s)
   {
	   buffer.append(s);
   }
   
   public StringBuffer getBuffer()
   {
	   return buffer;
   }
   
   public Boolean flag = null;
   
}
