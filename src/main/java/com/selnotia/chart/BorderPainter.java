/*
 * Draws chart markers through a LayoutUtil painter. drawStyled and drawBox read a CellStyle and
 * use per-index defaults instead when the style is automatic. drawBorderStyle then outlines and
 * fills the shape for a style code, and drawBoxStyle computes the box the shape occupies around a
 * cell point. One Polyline is reused for every diamond and triangle, so each call overwrites its
 * points.
 */
package com.selnotia.chart;

import com.selnotia.chart.Geometry;
import com.selnotia.draw.LayoutUtil;
import com.selnotia.draw.Polyline;

public class BorderPainter implements com.selnotia.j.PainterFactory
{
  private Polyline polygon = new Polyline();
  
  public void drawStyled(LayoutUtil painter, CellStyle cellStyle, Geometry bounds, int globalBrushIndex)
  {
    // When dirty is set, the shape, line color and fill color come from the defaults for
    // globalBrushIndex, not from the stored angle, top and left fields.
    drawBorderStyle(painter, bounds, 
      cellStyle.dirty ? Util.defaultMarkerStyle(globalBrushIndex) : cellStyle.angle, 
      cellStyle.dirty ? Util.defaultLineColor(globalBrushIndex) : cellStyle.top, 
      cellStyle.dirty ? Util.defaultFillColor(globalBrushIndex) : cellStyle.left);
  }
  
  public void drawBorderStyle(LayoutUtil ctx, Geometry g, short style, int brushIndex, int backgroundBrushIndex)
  {
    Polyline pl = polygon;
    // Codes: 1 rectangle, 8 oval, 2 diamond, 3 and 10 triangles, 6 and 11 half boxes, 7 a whole
    // box, and 4, 5 and 9 boxes with inner lines. Any other code draws nothing.
    switch (style)
    {
    case 1: 
      applyClipping(ctx, brushIndex, backgroundBrushIndex);
      ctx.drawRect(g);
      break;
    case 8: 
      applyClipping(ctx, brushIndex, backgroundBrushIndex);
      ctx.drawOval(g.left, g.top, g.width, g.height);
      break;
    case 6: 
    case 7: 
    case 11: 
      // The line color becomes the brush and the pen is cleared, so these shapes are filled with
      // the line color and have no outline. Style 6 fills the right half, 11 the left.
      applyClipping(ctx, -1, brushIndex);
      if (style == 6) {
        ctx.fillRect(g.centerX(), g.top, g.right() - g.centerX(), g.height);
      } else if (style == 11) {
        ctx.fillRect(g.left, g.top, g.right() - g.centerX(), g.height);
      } else {
        ctx.drawRect(g);
      }
      break;
    case 2: 
      applyClipping(ctx, brushIndex, backgroundBrushIndex);
      pl.count = 4;
      pl.xs[0] = (pl.xs[2] = g.centerX());
      pl.xs[1] = g.left;
      pl.xs[3] = g.right();
      pl.ys[0] = g.top;
      pl.ys[1] = (pl.ys[3] = g.centerY());
      pl.ys[2] = g.bottom();
      ctx.drawPolygon(pl);
      break;
    case 3: 
    case 10: 
      applyClipping(ctx, brushIndex, backgroundBrushIndex);
      pl.count = 3;
      pl.xs[0] = g.centerX();
      pl.xs[1] = g.left;
      pl.xs[2] = g.right();
      // Style 3 puts the apex on the top edge and the base on the bottom edge; style 10 turns it
      // upside down.
      pl.ys[0] = (style != 3 ? g.bottom() : g.top);
      pl.ys[1] = (pl.ys[2] = style != 3 ? g.top : g.top + g.height);
      ctx.drawPolygon(pl);
      break;
    case 4: 
    case 5: 
    case 9: 
      applyClipping(ctx, brushIndex, backgroundBrushIndex);
      // The box is filled with no outline, then the pen is set again for the inner lines.
      ctx.clearPen();
      ctx.drawRect(g);
      applyClipping(ctx, brushIndex, backgroundBrushIndex);
      // Inner lines are inset by scaleX(1) from the left and top edges and by scaleY(2) from the
      // right and bottom edges.
      int dx = ctx.scaleX(1);
      int dy = ctx.scaleY(2);
      
      // Style 4 draws both diagonals only. Style 5 adds the vertical centre line. Style 9 skips
      // the diagonals and draws both centre lines.
      if (style != 9)
      {
        ctx.drawLine(g.left + dx, g.top + dx, g.right() - dy, g.bottom() - dy);
        ctx.drawLine(g.left + dx, g.bottom() - dy, g.right() - dy, g.top + dx);
      }
      switch (style)
      {
      case 4: 
        break;
      default: 
        ctx.drawLine(g.centerX(), g.top + dx, g.centerX(), g.bottom() - dy);
        if (style != 5) {
          ctx.drawLine(g.left + dx, g.centerY(), g.right() - dy, g.centerY());
        }
        break;
      }
    }
  }
  
  public static void drawBox(LayoutUtil painter, CellStyle cellStyle, Geometry rect, int brushIndex, int cellX, int cellY, int borderIndex)
  {
    // The fourth argument is the default marker size when the style is automatic, otherwise the
    // stored height.
    drawBoxStyle(painter, rect, cellStyle.dirty ? Util.defaultMarkerStyle(brushIndex) : cellStyle.angle, cellStyle.dirty ? Util.defaultMarkerSize() : cellStyle.height, cellX, cellY, borderIndex);
  }
  
  public static void drawBoxStyle(LayoutUtil painter, Geometry rect, short style, int brushIndex, int cellX, int cellY, int borderIndex)
  {
    // Style 0 has no marker, so the box collapses to a zero-size point at the cell position.
    if (style == 0)
    {
      setOrigin(rect, cellX, cellY);
      return;
    }
    int limit = painter.markerSize(brushIndex);
    if (borderIndex != -1) {
      limit = Math.min(painter.maxMarkerSize(borderIndex), limit);
    }
    // even sizes for diamonds and triangles, odd sizes for everything else
    switch (style)
    {
    case 2: 
    case 3: 
    case 10: 
      // Example: a limit of 7 becomes 6 here and stays 7 for the other styles. A limit of 8 stays
      // 8 here and becomes 9 for the others.
      limit &= 0xFFFFFFFE;
      break;
    default: 
      limit |= 0x1;
    }
    int dx = painter.scaleX(limit);
    int dy = 0;
    switch (style)
    {
    case 6: 
    case 7: 
    case 11: 
      // These styles get a thin height of a tenth of the limit, made odd and at least 3. A limit
      // of 41 gives 41*10/100 = 4, then 4|1 = 5. A limit of 7 gives 0|1 = 1, which is raised to 3.
      dy = painter.scaleX(Math.max(limit * 10 / 100 | 0x1, 3));
      break;
    default: 
      dy = dx;
    }
    rect.setBounds(painter.offsetX(cellX, dx, false), painter.offsetY(cellY, dy, false), dx, dy);
  }
  
  public static void setOrigin(Geometry rect, int paramInt1, int paramInt2)
  {
    rect.setBounds(paramInt1, paramInt2, 0, 0);
  }
  
  private void applyClipping(LayoutUtil ctx, int brushIndex, int backgroundBrushIndex)
  {
    // An index of -1 clears the brush or pen instead of setting it.
    if (backgroundBrushIndex == -1) {
      ctx.clearBrush();
    } else {
      ctx.setBrush(backgroundBrushIndex);
    }
    if (brushIndex == -1) {
      ctx.clearPen();
    } else {
      ctx.setPen(15, brushIndex);
    }
  }
}
