package com.selnotia;

import com.selnotia.draw.DirtyRect;
import com.selnotia.draw.RegionSet;

import java.applet.Applet;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * This extension to the RepaintManager class attempts to
 * minimize the amount of drawing that is required.
 * We keep track of dirty regions per component.
 */
public class DirtyRegionRepaintManager extends RepaintManager
        implements Runnable
{
    /**
     * Maps each JComponent to the RegionSet collected since the last paint. It is only read or
     * written while holding this object's lock.
     */
    Hashtable currentRegions;
    /**
     * Holds the regions being painted. Between the swap and the final clear, only the painting
     * thread touches this table.
     */
    Hashtable paintRegions;
    /**
     * True from the invokeLater call until paintDirtyRegions swaps the tables, so at most one
     * run() waits in the event queue.
     */
    boolean repaintQueued;
    /**
     * While this is true, addDirtyRegion still records regions but queues no run().
     */
    boolean paintInProgress;

    /**
     * Reused to avoid an allocation per ancestor. addDirtyRegion is synchronized, so two calls
     * never share it at once.
     */
    Rectangle scratchRect;
    private DirtyRect scratchRegion;
    private boolean needsValidate;//登记了新的 dirty 区域后为true,下次paint时先执行validateInvalidComponents();

    /**
     * Install this repaint manager to replace the default JDK
     * implementation.
     * 设置自己的RepaintManager,替换默认的RepaintManager;
     */
    public static void install()
    {
        // The flag is set before the attempt, so a failed install is not retried and the default
        // manager stays in place.
        if (!installed)
        {
            installed = true;
            try
            {
                RepaintManager.setCurrentManager(new DirtyRegionRepaintManager());
            }
            catch (Throwable e)
            {
                // If anything goes wrong, then we just fall back
                // to the default repaint manager.
                if (isDebug())
                {
                    debugLog("Got exception " + e +
                            " trying to set repaint manager");
                }
            }
        }
    }

    static boolean isDebug()
    {
        return false;
    }

    static void debugLog(String msg)
    {
    }

    private static boolean installed;

    /**
     * No need to construct one of these.  Use install().
     * 不对外开放构造方法,应调用静态方法install();
     */
    DirtyRegionRepaintManager()
    {
        currentRegions = new Hashtable();
        paintRegions = new Hashtable();//重绘时与currentRegions互换
        scratchRect = new Rectangle();
        scratchRegion = new DirtyRect();
    }

    /**
     * Posted by addDirtyRegion through invokeLater, so this runs on the event dispatch thread.
     */
    public void run()
    {
        paintDirtyRegions();//最终执行repaint
    }

    /**
     * 将组件的 dirty 区域裁剪到可见部分,并登记到已有 dirty 区域的最近祖先组件上,
     * 若没有这样的祖先则登记到组件本身,然后安排一次重绘.
     * 组件未显示时不登记.
     *
     * @param component 要重画的组件
     * @param dirtyX 组件要重画的起始x位置
     * @param dirtyY 组件要重画的起始y位置
     * @param dirtyW 组件要重画的宽度
     * @param dirtyH 组件要重画的高度
     */
    @Override
    public synchronized void addDirtyRegion(JComponent component, int dirtyX, int dirtyY, int dirtyW, int dirtyH)
    {
        // Compute the visible part of the dirty region.
        if (component == null)
        {
            return;
        }

        // Used to compute offset to visible part.
        int xA = 0;//component 相对于当前祖先的累计 x 偏移量
        int yA = 0;//component 相对于当前祖先的累计 y 偏移量
        boolean reachedTop = false;//到达窗口、Applet 或最顶层容器时为 true
        // 遍历各个父亲组件,直到获得已经有 dirty 区域的父亲或顶层容器
        Container ancestor = component;
        // A component without a peer, or a hidden one that is not a Window, ends the walk with
        // reachedTop false, so nothing is recorded for undisplayed components.
        while (ancestor.isDisplayable() && (ancestor.isVisible() || ancestor instanceof Window))
        {
            boolean isJComponent = ancestor instanceof JComponent;
            int visX;
            int visY;
            int visW;
            int visH;

            if (isJComponent)
            {
                ((JComponent) ancestor).getBounds(scratchRect);//复用scratchRect获取边界
                // These give the visible part of this component.

                visX = scratchRect.x;//在父容器中的横向偏移量
                visY = scratchRect.y;//在父容器中的纵向偏移量
                visW = scratchRect.width;
                visH = scratchRect.height;
            }
            else
            {
                Rectangle r = ancestor.getBounds();
                visX = r.x;//在父容器中的横向偏移量
                visY = r.y;//在父容器中的纵向偏移量
                visW = r.width;
                visH = r.height;
            }

            // Adjust the dirty region by the avail. region of this comp.
            if (dirtyX < 0)//左边超出时裁掉超出部分
            {
                dirtyW += dirtyX;
                dirtyX = 0;
            }
            if ((dirtyX + dirtyW) > visW)//右边超出时裁掉超出部分
            {
                dirtyW = visW - dirtyX;
            }
            if (dirtyY < 0)
            {
                dirtyH += dirtyY;
                dirtyY = 0;
            }
            if ((dirtyY + dirtyH) > visH)
            {
                dirtyH = visH - dirtyY;
            }

            // If the region is clipped away at any level, nothing is recorded and no repaint is
            // queued.
            if (dirtyW <= 0 || dirtyH <= 0)
            {
                // There's no dirty region.
                return;
            }

            if (isJComponent)
            {
                // The rectangle is already in this ancestor's coordinates, so it merges straight
                // into that ancestor's set.
                RegionSet regions = (RegionSet) currentRegions.get(ancestor);
                if (regions != null)//该祖先已有 dirty 区域,直接并入
                {
                    // Only when debugging, a rectangle already covered by one stored rectangle is
                    // dropped without queueing a repaint.
                    if (isDebug())
                    {
                        for (int i = 0; i < regions.count(); i++)
                        {
                            DirtyRect rect = regions.get(i);
                            if (rect.contains(dirtyX, dirtyY, dirtyX + dirtyW, dirtyY + dirtyH))
                            {
                                return;
                            }
                        }
                        debugLog("cumulative addDirtyRegion(" + component.getClass() +
                                "," + dirtyX + "," + dirtyY + "," + dirtyW + "," + dirtyH + ") dispatch=" + SwingUtilities.isEventDispatchThread());
                    }
                    // Set under the lock so the next paint runs validateInvalidComponents before
                    // painting.
                    needsValidate = true;
                    regions.add(dirtyX, dirtyY, dirtyX + dirtyW, dirtyY + dirtyH);
                    if (!repaintQueued && !paintInProgress)
                    {
                        SwingUtilities.invokeLater(this);//在事件分发线程上执行run()
                        repaintQueued = true;
                    }
                    return;
                }
            }
            else//非JComponent的窗口或Applet即为顶层
            {
                if (ancestor instanceof Window)
                {
                    reachedTop = true;
                    break;
                }
                if (ancestor instanceof Applet)
                {
                    reachedTop = true;
                    break;
                }
            }

            // Regions under a toolbar are recorded on the toolbar itself, so the offsets restart
            // from its origin.
            if (ancestor instanceof JToolBar)
            {
                // 工具栏本身成为登记 dirty 区域的组件,偏移量从工具栏重新计算
                component = (JComponent) ancestor;
                xA = 0;
                yA = 0;
            }

            // We didn't find it. Continue
            ancestor = ancestor.getParent();
            if (ancestor != null)
            {
                // Moving up one level adds this component's position in its parent to both the
                // offset and the dirty rectangle.
                xA += visX;//component 在新祖先中的偏移量
                yA += visY;
                dirtyX += visX;//dirty 区域换算到新祖先的坐标
                dirtyY += visY;
            }
            else
            {
                // A null parent ends the walk as a top level.
                reachedTop = true;
                break;
            }
        }
        if (!reachedTop)
        {
            // 组件未显示,不登记
            return;
        }

        // width and height hold the region's x and y in component's coordinates. With component at
        // x 10 in its ancestor and dirty x 2, dirtyX is 12 and xA is 10, giving 2.
        int width = dirtyX - xA;//dirty 区域在 component 中的 x
        int height = dirtyY - yA;//dirty 区域在 component 中的 y
        needsValidate = true;
        if (isDebug())
        {
            debugLog("new addDirtyRegion(" + component.getClass() +
                    "," + width + "," + height + "," + dirtyW + "," + dirtyH + ") dispatch=" + SwingUtilities.isEventDispatchThread());
        }

        //在 component 上登记 dirty 区域
        RegionSet regions = (RegionSet) currentRegions.get(component);
        if (regions == null)//首次登记
        {
            regions = new RegionSet();
            regions.add(width, height, width + dirtyW, height + dirtyH);
            currentRegions.put(component, regions);
        }
        else
        {
            regions.add(width, height, width + dirtyW, height + dirtyH);
        }
        // Same single-queue rule as for a merge into an ancestor.
        if (!repaintQueued && !paintInProgress)
        {
            SwingUtilities.invokeLater(this);
            repaintQueued = true;
        }
    }

    /**
     * Returns the bounds of the component's dirty regions,
     * or an empty rectangle if there are none.
     */
    @Override
    public synchronized Rectangle getDirtyRegion(JComponent c)
    {
        if (isDebug())
        {
            debugLog("getDirtyRegion(" + c.getClass() + ")");
        }
        // A fresh rectangle is built on each call, so callers may change it. It stays all zero
        // when the component has no entry.
        Rectangle region = new Rectangle(0, 0, 0, 0);
        RegionSet regions = (RegionSet) currentRegions.get(c);
        if (regions != null)
        {
            regions.getBounds(scratchRegion);
            region.x = scratchRegion.left;
            region.y = scratchRegion.top;
            region.width = scratchRegion.getWidth();
            region.height = scratchRegion.getHeight();
        }
        return region;
    }

    /**
     * Removes all dirty regions recorded for the component.
     */
    @Override
    public synchronized void markCompletelyClean(JComponent c)
    {
        if (isDebug())
        {
            debugLog("markCompletelyDirty(" + c.getClass() + ")");
        }
        // Only this component's entry is removed; regions already merged into an ancestor's set
        // remain.
        currentRegions.remove(c);
    }

    /**
     * Delegates to the default implementation.
     */
    @Override
    public boolean isCompletelyDirty(JComponent c)
    {
        return super.isCompletelyDirty(c);
    }

    /**
     * This is called from the Swing thread to force a repaint of
     * all dirty components.
     * <p>First, we flip the current & paint regions hashes.
     * This lets addDirtyRegion continue.
     * Then, for each component, we collect its dirty regions into
     * the nearest ancestor that has dirty regions of its own.
     * For each collected component, check if we ought to use a single
     * rectangular region or a more detailed region set, and paint it.</p>
     */
    @Override
    public void paintDirtyRegions()
    {
        // It's important to invalidate components from the smallest
        // components to the biggest.  It's equally important not
        // to lose repaintManager requests while doing it.
        while (needsValidate)//验证期间可能又登记了新的 dirty 区域
        {
            // Cleared before validating, so regions added during validation force another pass.
            needsValidate = false;
            validateInvalidComponents();//验证所有无效的组件
        }

        // The swap happens under the lock. Afterwards addDirtyRegion fills the cleared table and,
        // since repaintQueued is false, queues the next run while this one paints.
        synchronized (this)
        {
            Hashtable temp = this.currentRegions;//互换两个表,使addDirtyRegion可继续登记
            this.currentRegions = this.paintRegions;
            this.paintRegions = temp;
            this.currentRegions.clear();
            this.repaintQueued = false;
        }
        int cnt = paintRegions.size();//待绘制的组件数
        if (isDebug())
        {
            debugLog("paintDirtyRegions() count=" + cnt);
        }
        if (cnt == 0)
        {
            return;
        }
        Vector cur = new Vector(cnt);//收集后要绘制的组件
        for (Enumeration e = this.paintRegions.keys(); e.hasMoreElements(); )
        {
            JComponent component = (JComponent) e.nextElement();
            // This only adds into existing values of paintRegions and never adds keys, so the
            // enumeration stays valid.
            collectAncestorRegion(this.paintRegions, component, cur);//把 dirty 区域并入最近的已登记祖先
        }
        cnt = cur.size();
        if (isDebug())
        {
            debugLog("paintDirtyRegions() count after collecting=" + cnt);
        }
        for (int index = 0; index < cnt; index++)
        {
            JComponent component = (JComponent) cur.elementAt(index);
            RegionSet rs = (RegionSet) paintRegions.get(component);
            // Each set is clipped to the component's current size before painting.
            rs.clip(0, 0, component.getWidth(), component.getHeight());//裁剪到组件范围内
            int regionCount = rs.count();//dirty 区域个数
            if (regionCount > 1)
            {
                rs.getBounds(scratchRegion);//所有区域的外接矩形
                int regionArea = scratchRegion.getWidth() * scratchRegion.getHeight();//外接矩形面积
                int dirtyArea = 0;
                for (int i = 0; i < regionCount; i++)
                {
                    DirtyRect rect = rs.get(i);
                    dirtyArea += rect.getWidth() * rect.getHeight();//各区域面积之和
                }
                // If the rectangles cover at least half of their bounding box, one bounding-box
                // paint replaces them. Two 10x10 rectangles in a 20x10 box give 200 >= 100; the
                // same two in opposite corners of a 100x100 box give 200 < 5000 and are painted
                // separately. Overlaps count twice.
                if (dirtyArea >= (regionArea / 2))
                {
                    rs.set(scratchRegion);//用外接矩形代替所有区域
                    regionCount = 1;//只画一个矩形
                }
            }
            for (int i = 0; i < regionCount; i++)
            {
                DirtyRect reg = rs.get(i);//相对该组件原点的绘制区域
                if (isDebug())
                {
                    System.out.println("[" + component.getClass() + "]" +
                            ".paintImmediately(" +
                            reg.left + "," +
                            reg.top + "," +
                            reg.getWidth() + "," +
                            reg.getHeight() + ")");
                }
                // Painting is synchronous on the calling thread, which is the event dispatch
                // thread when reached through run().
                component.paintImmediately(reg.left, reg.top, reg.getWidth(), reg.getHeight());//立刻刷新
            }
        }
        // Releases the painted components until the next swap.
        paintRegions.clear();
    }

    /**
     * Clips the component's dirty regions by the bounds of each of its
     * JComponent ancestors and merges them into the highest ancestor that
     * has dirty regions of its own.  That ancestor (or the component itself)
     * is added to the output list once.  Nothing is added if the clipped
     * region is empty.
     *
     * @param regions the paint-regions hashtable on which our work should go
     * @param comp the component for which the region is being collected
     * @param toPaint the vector of components to paint --output param
     */
    private void collectAncestorRegion(Hashtable regions, JComponent comp, Vector toPaint)
    {
        int   lastCoordX        = 0;//comp 在目标祖先中的 x 偏移量
        int   lastCoordY        = 0;//comp 在目标祖先中的 y 偏移量
        int   cmpCoordX         = 0;//comp 在当前祖先中的 x 偏移量
        int   cmpCoordY         = 0;//comp 在当前祖先中的 y 偏移量
        Rectangle r             = null;
        boolean opaque           = false;
        RegionSet resultset     = new RegionSet();
        Container parent        = comp;
        Container gparent       = comp;
        r = parent.getBounds();
        // Works on a copy, so clipping and translating never change the set stored for comp.
        resultset.copyFrom((RegionSet) regions.get(comp));//复制该组件登记的 dirty 区域
        resultset.clip(0, 0, r.width, r.height);//裁剪到组件范围内,原点是 comp
        if (resultset.isEmpty())
        {
            return;
        }

        if (comp.isOpaque())
        {
            opaque = true;
        }
        // Only JComponent ancestors are considered; the walk stops at the first container that is
        // not one.
        for (gparent = parent.getParent(); gparent != null && gparent instanceof JComponent; gparent = gparent.getParent())
        {
            if (((JComponent) gparent).isOpaque())
            {
                opaque = true;
            }
            // cmpCoord is comp's offset in gparent, while lastCoord stays at the offset of the
            // highest ancestor that has its own entry.
            cmpCoordX += r.x;
            cmpCoordY += r.y;
            resultset.translate(r.x, r.y);//换算到父容器的坐标
            r = ((JComponent) gparent).getBounds();
            resultset.clip(0, 0, r.width, r.height);//裁剪到父容器范围内
            if (resultset.isEmpty())
            {
                return;
            }
            // Later matches overwrite earlier ones, so the region goes to the highest registered
            // ancestor.
            if (regions.get(gparent) != null)//父亲组件也登记过 dirty 区域
            {
                parent = gparent;
                lastCoordX = cmpCoordX;
                lastCoordY = cmpCoordY;
            }
        }
        if (comp != parent)
        {
            // resultset is in the topmost visited ancestor's coordinates; shifting by lastCoord
            // minus cmpCoord brings it back to parent's. Example: comp at (5,5) in A, A at (10,0)
            // in B, parent A gives (5,5)-(15,5)=(-10,0).
            resultset.translate(lastCoordX - cmpCoordX, lastCoordY - cmpCoordY);
            ((RegionSet) regions.get(parent)).addAll(resultset);
        }
        // Several descendants can merge into the same ancestor, so it is added and painted once.
        if (!toPaint.contains(parent))//每个组件只加入一次
        {
            toPaint.addElement(parent);
        }
    }
}
