package com.selnotia.chart.ref;

import com.selnotia.util.CodedObject;

/**
 * How a data item summarises its field.
 */
public interface SeriesFormat
{
    /**
     * The summary function of a data item, by its code: 0 sum, 1 count, 2 average, 3 max, 4 min,
     * 5 product, 6 count of numbers, 7 stdDev, 8 stdDevP, 9 var, 10 varP.
     */
    final class Axis extends CodedObject
    {
        public static final Axis SUM = new Axis((short) 0);
        public static final Axis COUNT = new Axis((short) 1);
        public static final Axis AVERAGE = new Axis((short) 2);
        public static final Axis MAX = new Axis((short) 3);
        public static final Axis MIN = new Axis((short) 4);
        public static final Axis PRODUCT = new Axis((short) 5);
        public static final Axis COUNT_NUMS = new Axis((short) 6);
        public static final Axis STDDEV = new Axis((short) 7);
        public static final Axis STDDEVP = new Axis((short) 8);
        public static final Axis VAR = new Axis((short) 9);
        public static final Axis VARP = new Axis((short) 10);
        /** The function a new data item starts with. */
        public static final Axis DEFAULT = SUM;

        public static final Axis[] VALUES = { SUM, COUNT, AVERAGE, MAX, MIN, PRODUCT, COUNT_NUMS, STDDEV, STDDEVP, VAR, VARP };

        private Axis(short code)
        {
            super(code);
        }

        /** The code of the function, its place in VALUES. */
        public int getCalcType()
        {
            return getCode();
        }
    }
}
