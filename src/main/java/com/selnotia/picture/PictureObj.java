package com.selnotia.picture;

import com.selnotia.shape.CellPosition;
import com.selnotia.shape.Geometry;
import com.selnotia.sheet.ChartAnchor;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;

import java.util.TreeMap;

/**
 * A picture on a sheet: its image bytes, whether they hold a metafile, and the text properties
 * of the picture, such as the source it was loaded from.
 */
public class PictureObj extends DrawObject
{
    /** The BIFF object type of a picture. */
    public static final short TYPE_PICTURE = 8;

    private boolean metafile;
    private TreeMap<Short, String> textProperties = new TreeMap<Short, String>();

    public PictureObj(Drawing book, Anchor anchor)
    {
        super(book, anchor, TYPE_PICTURE);
        this.groupIndex = 7;
    }

    protected PictureObj(PictureObj source, CopyInfo info)
    {
        super(source, info);
    }

    @Override
    protected Copyable2 createCopy(CopyInfo info)
    {
        return new PictureObj(this, info);
    }

    @Override
    protected void copyFrom(Constraint source, CopyInfo info)
    {
        super.copyFrom(source, info);
        PictureObj other = (PictureObj) source;
        metafile = other.metafile;
        textProperties = new TreeMap<Short, String>(other.textProperties);
        // the copy shows the cells through link data of its own, as a control copies its state
        linkData = other.linkData != null ? (com.selnotia.biff.CellData) other.linkData.clone(info) : null;
        setImage(other.getImageData(), other.getImageInfo());
    }

    private com.selnotia.biff.CellData linkData;

    /** The cells a picture of cells shows, or null for a picture of its own. */
    public com.selnotia.biff.CellData getLinkData()
    {
        return linkData;
    }

    public void setLinkData(com.selnotia.biff.CellData data)
    {
        linkData = data;
    }

    /** The bytes of the picture, as setData takes them. */
    public void setBytes(byte[] data)
    {
        setData(data);
    }

    public byte[] getData()
    {
        return getImageData();
    }

    public void setData(byte[] data)
    {
        setImage(data, getImageInfo());
        storePicture(data);
        invalidate();
    }

    /** The property of a picture shape naming its picture in the book's store, counted from 1. */
    public static final short PICTURE_INDEX = 0x104;

    /**
     * The picture joins the store of its book's drawing group, which files write the pictures
     * from, and the shape names its place there.
     */
    private void storePicture(byte[] data)
    {
        com.selnotia.biff.SheetData sheet = owner != null ? com.selnotia.biff.SheetData.of(owner.getNameKey()) : null;
        if (data == null || sheet == null || sheet.getBook() == null)
            return;
        com.selnotia.biff.BiffBook book = sheet.getBook();
        if (book.getDrawingGroup() == null)
            book.setDrawingGroup(new com.selnotia.graphics.DrawingGroup(null));
        int index = book.getDrawingGroup().pictures.addPicture(new PictureData(data, false));
        properties.setInt(PICTURE_INDEX, index + 1);
    }

    /**
     * Takes the picture's bytes from a stream, read to its end and closed; a failed read is a
     * book error.
     */
    public void readFrom(java.io.InputStream in)
    {
        try
        {
            try
            {
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0;)
                    bytes.write(buffer, 0, n);
                setData(bytes.toByteArray());
            }
            finally
            {
                in.close();
            }
        }
        catch (java.io.IOException e)
        {
            throw new com.selnotia.util.XlsException(e);
        }
    }

    public boolean isMetafile()
    {
        return metafile;
    }

    public void setMetafile(boolean metafile)
    {
        this.metafile = metafile;
    }

    public String getProperty(short id)
    {
        return textProperties.get(id);
    }

    public void setProperty(short id, String value)
    {
        textProperties.put(id, value);
    }

    /**
     * Places the picture at the anchor.
     */
    /**
     * Places the object at a copy of anchor (a reader passes the one it reads every anchor
     * into): its geometry, as the writers read it, and its anchor, as the API does.
     */
    public void setChartAnchor(ChartAnchor anchor)
    {
        ChartAnchor own = (ChartAnchor) anchor.newInstance(null);
        own.copy(anchor, null);
        setGeometry(own);
        setAnchor(own);
        invalidate();
    }

    /**
     * The cell at the top left corner of the picture, or null when it is not anchored to cells.
     */
    public CellPosition getPosition()
    {
        Geometry g = peekGeometry();
        if (g instanceof ChartAnchor)
            return new CellPosition(((ChartAnchor) g).getFirstRow(), ((ChartAnchor) g).getFirstCol());
        return null;
    }

    @Override
    public String getDefaultName(int index)
    {
        return Messages.of(getWorkbook()).format(1073741878, Integer.toString(index));
    }
}
