package com.selnotia.chart;

/**
 * Anchor for a fixed size shape bound to a range.
 */
public class FixedRangeAnchor extends RangeAnchor
{
  public FixedRangeAnchor()
  {
  }

  @Override
  public com.selnotia.util.Copyable2 newInstance(com.selnotia.util.CopyInfo copyInfo)
  {
    return new FixedRangeAnchor();
  }

  @Override
  public void copy(com.selnotia.util.Constraint context, com.selnotia.util.CopyInfo copyInfo)
  {
    // Only the rect is taken from the source. scalable keeps this anchor's own value, which is
    // false on a new instance.
    super.setFrom((FixedRangeAnchor)context);
  }    

  /**
   * A fixed size anchor is never resized.
   */
  @Override
  public boolean isResizable()
  {
    return false;
  }
}
