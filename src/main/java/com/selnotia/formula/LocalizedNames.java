package com.selnotia.formula;

import java.util.HashMap;

/**
 * The names of the analysis functions that are registered without one, by their add-in index.
 */
final class LocalizedNames {
    private static final LocalizedNames ENGLISH = new LocalizedNames();
    private final HashMap<Integer, String> names = new HashMap<>();

    private LocalizedNames() {
        String[] table = {"fd WEEKNUM", "102 BIN2DEC", "103 BIN2HEX", "104 BIN2OCT", "107 DEC2BIN", "108 DEC2HEX",
                "109 DEC2OCT", "10e HEX2BIN", "10f HEX2DEC", "110 HEX2OCT", "122 OCT2BIN", "123 OCT2DEC", "124 OCT2HEX",
                "146 XNPV", "14b ISODD", "14d GCD", "14e LCM"};
        for (String row : table) {
            String[] parts = row.split(" ");
            names.put(Integer.parseInt(parts[0], 16), parts[1]);
        }
    }

    /** The names for a workbook context; the function names are the English ones everywhere. */
    static LocalizedNames forContext(Object context) {
        return ENGLISH;
    }

    /** The name of the given add-in index, or null. */
    String get(int index) {
        return names.get(index & 0xffff);
    }
}
