/*
 * Describes the editable settings of a data series: an axis kind, which the default summary
 * methods read and write as the summary function, a show-as variant, a shown name and a number
 * format view. SeriesTypeValue gives the show-as variants codes 0 to 8, and VALUES lists them in
 * code order, so VALUES[code] is the variant with that code.
 */
package com.selnotia.chart.ref;

import com.selnotia.util.CodedObject;
import com.selnotia.util.XlsException;

public interface SeriesType extends SeriesFormat
{
    void setAxisKind(SeriesFormat.Axis axis) throws XlsException;

    SeriesFormat.Axis getAxisKind();

    /**
     * The number format of the data item's totals, for editing.
     */
    com.selnotia.util.NumberFormatView getNumberFormat();

    //Specialization

    final class SeriesTypeValue extends CodedObject
    {
        /**
         * These codes match the show-as values that SeriesTypeEditor.typeFor maps from an item's
         * valueIndex.
         */
        public static final SeriesTypeValue NORMAL = new SeriesTypeValue((short) 0);
        public static final SeriesTypeValue DIFFERENCE = new SeriesTypeValue((short) 1);
        public static final SeriesTypeValue PERCENT = new SeriesTypeValue((short) 2);
        public static final SeriesTypeValue PERCENT_DIFFERENCE = new SeriesTypeValue((short) 3);
        public static final SeriesTypeValue RUNNING_TOTAL = new SeriesTypeValue((short) 4);
        public static final SeriesTypeValue PERCENT_OF_ROW = new SeriesTypeValue((short) 5);
        public static final SeriesTypeValue PERCENT_OF_COLUMN = new SeriesTypeValue((short) 6);
        public static final SeriesTypeValue PERCENT_OF_TOTAL = new SeriesTypeValue((short) 7);
        public static final SeriesTypeValue INDEX = new SeriesTypeValue((short) 8);

        protected SeriesTypeValue(short code)
        {
            super(code);
        }
    }

    void setTypeValue(SeriesTypeValue variant) throws XlsException;

    /** The name the data field shows. */
    void setCalcName(String name) throws XlsException;

    // ---- the settings as the pivot API names them

    /** The function the data field summarizes with. */
    default SeriesFormat.Axis getSummary()
    {
        // The summary function is stored as the axis kind, so getSummary and getAxisKind return
        // the same value.
        return getAxisKind();
    }

    /**
     * Same as setAxisKind, with the same exceptions.
     */
    default void setSummaryCalc(SeriesFormat.Axis function) throws XlsException
    {
        setAxisKind(function);
    }

    /** How the data field shows its totals. */
    default void setSeriesType(SeriesTypeValue variant) throws XlsException
    {
        setTypeValue(variant);
    }

    /**
     * Kept in code order, NORMAL at index 0 through INDEX at index 8.
     */
    final static SeriesTypeValue[] VALUES =
            {
                    SeriesTypeValue.NORMAL,
            SeriesTypeValue.DIFFERENCE,
            SeriesTypeValue.PERCENT,
            SeriesTypeValue.PERCENT_DIFFERENCE,
            SeriesTypeValue.RUNNING_TOTAL,
            SeriesTypeValue.PERCENT_OF_ROW,
            SeriesTypeValue.PERCENT_OF_COLUMN,
            SeriesTypeValue.PERCENT_OF_TOTAL,
            SeriesTypeValue.INDEX
    };
}
