package com.selnotia;

import com.selnotia.biff.RecordHandle;

/**
 * The <code>AutoShape</code> class provides in handling the shape information.
 *
 * <p>
 * Use <code>ShapeObj</code> for the common geometry info of a shape, such as position, size and rotation, etc.
 * <code>AutoShape</code> provides the text of the shape.
 *
 * @see ShapeObj
 */
public class AutoShape extends ShapeObj {
    /**The default shape type of the new AutoShape
     */
    public static final short Rectangle=0;
    /**The oval shape type of the new AutoShape
     */
    public static final short Oval=1;
    
    /**The line shape type of the new AutoShape
     */
    public static final short Line=2;
    
    /**The textBox shape type of the new AutoShape
     */
    public static final short TextBox=3;
    
    /**
     * mode starts at 20 and this class never changes it. setText accepts text only while it equals
     * 20.
     */
    int mode=20;
    
    
    AutoShape(RecordHandle sObj, short type) {
        super(sObj,type);
    }
    
    /**
     * Get the text of the auto shape.
     *
     */
    public String getText() {
        // The text is read from the underlying record each time, not cached.
        return grObject.getRecord().getText();
    }
    
    /**
     * Set the text of the auto shape.
     * @param text the text of the auto shape  
     */
    public void setText(String text) {
        // When mode is anything else, the text is silently ignored and no exception is raised.
        if (mode != 20){// only the default mode accepts text
            return;
        }
        grObject.getRecord().setText(text);
    }
    
}
