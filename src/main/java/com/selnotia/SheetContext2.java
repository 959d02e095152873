/*
 * Builds view widgets for a sheet whose owner is a SheetHost. Layout requests are resolved through
 * that host. Each hosted widget is a new WorkbookPanel with its own fresh context, attached to a
 * page layout and setup.
 */
package com.selnotia;

import com.selnotia.chart.SheetInfo;
import com.selnotia.print.PageSetup;
import com.selnotia.biff.ControlView;
import com.selnotia.biff.EmbeddedObject;
import com.selnotia.biff.EmbeddedView;
import com.selnotia.biff.ControlObj;
import com.selnotia.biff.EditOwner;
import com.selnotia.biff.WidgetFactory;
import com.selnotia.view.Peer;
import com.selnotia.view.Model;
import com.selnotia.view.TextEditor;
import com.selnotia.view.LayoutWidget;
import com.selnotia.view.LayoutRequest;
import com.selnotia.view.HostedWidget;
import com.selnotia.print.PageLayout;
import com.selnotia.print.CharFormat;

/**
 * SheetContext2 - a sheet context which builds a WorkbookPanel
 */
public class SheetContext2 extends AbstractSwingView implements WidgetFactory {

    @Override
    public void updateLayout(LayoutRequest request) {
        // Returns nothing, so the resolved target is seen only through the changed request object.
        request.target = getHost().resolve(request.target);
    }

    @Override
    public LayoutWidget createLayoutWidget(boolean autoSize) {
        return null;
    }

    public SheetInfo getSheetInfo() {
        return getHost();
    }

    private SheetHost getHost() {
        // Casts the owner, so an owner that is not a SheetHost fails with ClassCastException here
        // and in every caller.
        return (SheetHost) getOwner();
    }

    @Override
    public Peer createPeer(Model model) {
        return null;
    }

    public ControlView createControlView(ControlObj.Descriptor control) {
        return null;
    }

    public EmbeddedView createEmbeddedView(EmbeddedObject object) {
        return null;
    }

    @Override
    public HostedWidget createHostedWidget(PageLayout layout, PageSetup setup) {
        // Each call builds a separate panel and context, and the layout and setup go to that
        // panel's host, not this one's.
        WorkbookPanel p = new WorkbookPanel(new SheetContext2());
        p.getHost().attach(layout, setup);
        return p;
    }

    public TextEditor createTextEditor(EditOwner owner,CharFormat format,int mode,boolean disabled) {
        return null;
    }

    @Override
    public TextEditor createTextEditor(CharFormat format,int mode,boolean disabled) {
        return null;
    }
    
    @Override
    public String getDisplayString(String text,String format,int x,int y,int index,int anchor) {
    	return null;
    }

}
