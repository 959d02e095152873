package com.selnotia.formula;

import com.selnotia.util.FuncName;

import java.util.Arrays;
import java.util.HashMap;

/**
 * The names of the worksheet functions for the parser: the built-in ones, sorted by their first
 * character so that matching can stop early, and the functions called by name.
 */
final class FuncTable {
    private static FuncTable english;

    FuncName[] names;
    BaseFunction[] funcs;
    private final HashMap<String, BaseFunction> byName = new HashMap<>();

    private FuncTable() {
        BaseFunction[] all = BaseFunction.allFunctions();
        Arrays.sort(all, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        java.util.ArrayList<BaseFunction> builtins = new java.util.ArrayList<>();
        for (BaseFunction f : all) {
            byName.put(f.getName().toUpperCase(), f);
            if (!f.isAddin() && f.m_eFuncNum != 255) {
                builtins.add(f);
            }
        }
        funcs = builtins.toArray(new BaseFunction[0]);
        names = new FuncName[funcs.length];
        for (int i = 0; i < funcs.length; i++) {
            names[i] = new FuncName(funcs[i].getName().toUpperCase());
        }
    }

    /** The table for a locale; the function names are the English ones everywhere. */
    static synchronized FuncTable forLocale(Object environment, java.util.Locale locale) {
        if (english == null) {
            english = new FuncTable();
        }
        return english;
    }

    /**
     * The table of a workbook context for the set of functions its files were written with; the
     * functions are the same in every set.
     */
    static FuncTable create(Object context, int functionSet) {
        return forLocale(context, null);
    }

    /** The function of the given upper-case name, or null. */
    BaseFunction find(String upperName) {
        return byName.get(upperName);
    }
}
