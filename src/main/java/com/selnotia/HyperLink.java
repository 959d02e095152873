/*
 * Wraps a NamedItem as a hyperlink. The getters read the item's own id, name, title and
 * description, while every setter goes through HyperLinkUtil.of(impl).
 */
package com.selnotia;

import com.selnotia.biff.CellRange2;
import com.selnotia.biff.NamedItem;
import com.selnotia.merge.HyperLinkUtil;

public class HyperLink
{
    /**
     * Link kinds; setType hands one of these to HyperLinkUtil, and getType returns the item's id.
     */
    public static final int kRange = 0;//单元格范围
    public static final int kURLAbs = 1;//绝对URL
    public static final int kURLRel = 2;//相对URL
    public static final int kFileAbs = 3;//绝对文件路径
    public static final int kFileRel = 4;//相对文件路径
    public static final int kNet = 5;//网络路径

    private NamedItem impl;

    HyperLink(NamedItem impl)
    {
        this.impl = impl;
    }
    NamedItem getImpl()
    {
        return impl;
    }

    public int getType()
    {
        return impl.getId();
    }

    public void setType(int type)
    {
        HyperLinkUtil.of(impl).setType(type);
    }

    /**
     * Sets/gets the Link URL string.
     */
    public String getLinkURLString()
    {
        // The URL is kept as the item's name.
        return (impl.getName());
    }
    public void setLinkURLString(String value)
    {
        HyperLinkUtil.of(impl).setUrl(value);
    }

    /**
     * Sets/gets the Link Show string.
     */
    public String getLinkShowString()
    {
        return (HyperLinkUtil.of(impl).getShowString());
    }
    public void setLinkShowString(String value)
    {
        HyperLinkUtil.of(impl).setShowString(value);
    }

    /**
     * Sets/gets the ToolTip string.
     */
    public String getToolTipString()
    {
        return (impl.getTitle());
    }
    public void setToolTip(String value)
    {
        HyperLinkUtil.of(impl).setToolTip(value);
    }

    /**
     * Sets/gets the Range string.
     */
    public String getRange()
    {
        return (impl.getDescription());
    }
    /**
     * The numbers go into a CellRange2 in the order row1, col1, row2, col2; getRange returns the
     * item's description string rather than these numbers.
     */
    public void setRange(int row1, int col1, int row2, int col2)
    {
        HyperLinkUtil.of(impl).setRange(new CellRange2(row1, col1, row2, col2));
    }
}
