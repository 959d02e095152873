package com.selnotia.chart;

/**
 * Anchor for a shape bound to a range; the shape may be scaled, see {@link #isResizable()} for a fixed size.
 */
public class RangeAnchor extends com.selnotia.draw.DirtyRect implements com.selnotia.picture.Anchor
{
  public boolean scalable;  // can scale

  public RangeAnchor()
  {
  }

  public RangeAnchor(AnchorRange r)
  {
    this();
    copyFrom(r);
  }

  @Override
  public com.selnotia.util.Copyable2 newInstance(com.selnotia.util.CopyInfo copyInfo)
  {
    return new RangeAnchor();
  }

  @Override
  public void copy(com.selnotia.util.Constraint context, com.selnotia.util.CopyInfo copyInfo)
  {
    // toA is the source: its rect and its scalable flag are read into this anchor.
    RangeAnchor toA = (RangeAnchor)context;
    super.setFrom(toA);
    scalable = toA.scalable;
  }

  public void copyFrom(AnchorRange anchorRange)
  {
    super.setFrom(anchorRange);
    scalable = anchorRange.scalable;
  }

  /**
   * When scalable, divides the rect's width and height by the given ratios.
   */
  public void scaleBy(double dxRatio, double dyRatio)
  {
    // Left and top stay fixed and sizes are truncated. For example, a width of 100 with dxRatio 3
    // gives 33, so right becomes left + 33.
    if (scalable)
    {
      int dxUI = (int)((getWidth()) / dxRatio);
      int dyUI = (int)((getHeight()) / dyRatio);
      right = left+dxUI;
      bottom = top + dyUI;
    }
  }

  /**
   * Returns true whatever scalable holds; FixedRangeAnchor returns false.
   */
  public boolean isResizable()
  {
    return true;
  }
}
