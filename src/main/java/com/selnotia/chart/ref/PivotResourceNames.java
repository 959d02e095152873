package com.selnotia.chart.ref;

/**
 * Resource strings for pivot tables.
 */
public class PivotResourceNames
extends com.selnotia.util.ResourceTable
implements com.selnotia.util.ResourceTable.StringSource {
  protected static final String[] resourceKeys =
  {
    "rscDefaultField",
    "rscDefaultFormula",
    "rscMemberBlank",
    "",
    "rscEmptyAreaGT",
    "rscMultiDataGT",
    "",
    "",
    "rscMultiDataST",
    "rscCalculatedField",
    "rscCalculatedItem",
    "rscSolveOrder",
    "rscField",
    "",
    "rscFormula",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "rscDataString",
    "rscSubtotalAreaTitles",
    "rscSummarySumTitle",
    "rscSummaryCountTitle",
    "rscSummaryAverageTitle",
    "rscSummaryMaxTitle",
    "rscSummaryMinTitle",
    "rscSummaryProductTitle",
    "rscSummaryCountATitle",
    "rscSummaryStdDevTitle",
    "rscSummaryStdDevpTitle",
    "rscSummaryVarTitle",
    "rscSummaryVarpTitle",
    "rscOlapMinutesMask",
    "rscOlapHoursMask",
    "rscOlapDaysMask",
    "rscOlapMonthsMask",
    "rscOlapQuartersMask",
    "rscOlapYearsMask",
    "rscOlapGroupMask",
  };

  protected static final String[] noStrings = new String[0];

  private static final String[] names = {
/*0000*/    "",
/*0001*/    "",
/*0002*/    "",
/*0003*/    "",
/*0004*/    "",
/*0005*/    "",
/*0006*/    "",
/*0007*/    "",
/*0008*/    "",
/*0009*/    "",
/*0010*/    "",
/*0011*/    "",
/*0012*/    "",
/*0013*/    "",
/*0014*/    "",
/*0015*/    "",
/*0016*/    "",
/*0017*/    "",
/*0018*/    "",
/*0019*/    "",
/*0020*/    "",
/*0021*/    "",
/*0022*/    "",
/*0023*/    "",
/*0024*/    "",
/*0025*/    "",
/*0026*/    "",
/*0027*/    "",
/*0028*/    "",
/*0029*/    "",
/*0030*/    "",
/*0031*/    "",
/*0032*/    "",
/*0033*/    "",
/*0034*/    "",
/*0035*/    "",
/*0036*/    "",
/*0037*/    "",
/*0038*/    "",
/*0039*/    "",
/*0040*/    "",
/*0041*/    "",
/*0042*/    "",
/*0043*/    ""
  };

  /** The id of the first summary function title, sum; the others follow in function order. */
  public static final int SUMMARY_TITLES = 0x4000001A;

  /**
   * The string with the given id, empty when the table has none (or the id is past its end).
   */
  public String getString(int id) {
    // ids past the table (the area labels) have no string here
    String text = findIndex(id, 1073741824) < names.length ? lookup(id) : null;
    return text != null ? text : "";
  }

  /**
   * Puts the argument into the pattern at its {0}; a pattern without one gets the argument
   * appended.
   */
  public static String format(String pattern, String argument) {
    if (pattern == null || pattern.length() == 0)
      return argument;
    int at = pattern.indexOf("{0}");
    if (at < 0)
      return pattern + argument;
    return pattern.substring(0, at) + argument + pattern.substring(at + 3);
  }

  @Override
  public String lookup(int id) {
    int pos = findIndex(id, 1073741824);
    return pos >= 0 ? names[pos] : null;
 }

  private static int defaultFlags = computeDefaultFlags();

  public PivotResourceNames() {
    super(defaultFlags);
  }

  private static com.selnotia.util.ObjectCache pool = new com.selnotia.util.ObjectCache(4);

  /**
   * Get the instance for the context, from the pool when not registered there.
   */
  public static PivotResourceNames getInstance(com.selnotia.util.CacheOwner context) {
    return getInstance(context, context != null ? context.getCacheKey() : 0);
  }

  public static PivotResourceNames getInstance(com.selnotia.util.CacheOwner context, int key) {
    if (key == 0)
      key = com.selnotia.util.Defaults.defaultKey();

    PivotResourceNames res = null;
    com.selnotia.util.CacheEntry holder =
      (context == null ? null : context.get(defaultFlags, 0, key));

    if (holder == null) {
      synchronized (pool) {
        holder = pool.find(0, key);

        if (holder == null) {
          try {
            res = (PivotResourceNames)factory.create(PivotResourceNames.class, key);
          }
          catch (Throwable what) {
            res = new PivotResourceNames();
          }

          res.cacheKey = key;
          pool.add(res);
        }
        else
          res = (PivotResourceNames)holder;
      }

      if (context != null)
        context.register(res);
    }
    else
      res = (PivotResourceNames)holder;

    return res;
  }
}
