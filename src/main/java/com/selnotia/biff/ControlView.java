package com.selnotia.biff;

/** The view a sheet's view makes to show a form control (WidgetFactory.createControlView). */
public interface ControlView {
}
