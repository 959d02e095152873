package com.selnotia.biff;

/**
 * An add-in a workbook calls: the class that implements it and the macro sheet it runs from, if
 * any.
 */
public class AddinInstance {
    private final String className;
    private final SheetData macroSheet;

    public AddinInstance(String className, SheetData macroSheet) {
        this.className = className;
        this.macroSheet = macroSheet;
    }

    public String getClassName() {
        return className;
    }

    public SheetData getMacroSheet() {
        return macroSheet;
    }
}
