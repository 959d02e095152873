package com.selnotia.print;

import com.selnotia.draw.LayoutUtil;
import com.selnotia.util.XlsException;

/**
 * The pages a printer prints and how they are laid out. Sizes and margins are in points; a value
 * below zero is not set and gets the printer's default.
 */
public interface PageLayout {
    boolean isValid();

    void setValid(boolean valid);

    double getPageWidth();

    void setPageWidth(double width) throws XlsException;

    double getPageHeight();

    void setPageHeight(double height) throws XlsException;

    double getLeftMargin();

    void setLeftMargin(double margin);

    double getTopMargin();

    void setTopMargin(double margin);

    double getRightMargin();

    void setRightMargin(double margin);

    double getBottomMargin();

    void setBottomMargin(double margin);

    int getPagesWide();

    void setPagesWide(int pages);

    /** 1 for landscape, 0 for portrait, below zero when not set. */
    int getOrientation();

    void setOrientation(int orientation);

    /** The paper size asked for, or zero or less to take the printer's. */
    double getPaperWidth();

    double getPaperHeight();

    int getCopies();

    void setCopies(int copies);

    boolean isPrintDialogUsed();

    void setPrintDialogUsed(boolean used);

    /** The first and last page to print; below zero for the first and the last page. */
    int getFirstPage();

    void setFirstPage(int page);

    int getLastPage();

    void setLastPage(int page);

    int countPages(LayoutUtil canvas);

    void printPage(LayoutUtil canvas, int page);

    void setError(Throwable error);
}
