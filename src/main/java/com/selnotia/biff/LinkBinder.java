package com.selnotia.biff;

/**
 * A control binding that keeps the link of its control to a cell (the control's value goes to the
 * cell and follows it), through the link table of the control's sheet.
 */
public interface LinkBinder extends ControlBinding {
}
