package com.selnotia.biff;

import com.selnotia.print.CharFormat;
import com.selnotia.print.PageLayout;
import com.selnotia.print.PageSetup;
import com.selnotia.view.HostedWidget;
import com.selnotia.view.LayoutWidget;
import com.selnotia.view.TextEditor;

/**
 * What a sheet's view supplies to the drawing objects shown on it (see SheetContext2): the views
 * of controls and embedded objects, widgets hosted on pages, text editors, and the texts it shows
 * for them. A view that has no widget of a kind answers null.
 */
public interface WidgetFactory {
	LayoutWidget createLayoutWidget(boolean autoSize);

	ControlView createControlView(ControlObj.Descriptor control);

	EmbeddedView createEmbeddedView(EmbeddedObject object);

	/** A widget that shows the pages laid out with the setup. */
	HostedWidget createHostedWidget(PageLayout layout, PageSetup setup);

	TextEditor createTextEditor(EditOwner owner, CharFormat format, int mode, boolean disabled);

	TextEditor createTextEditor(CharFormat format, int mode, boolean disabled);

	/** The text the view shows for a value of an object, or null for the object's own. */
	String getDisplayString(String text, String format, int x, int y, int index, int anchor);
}
