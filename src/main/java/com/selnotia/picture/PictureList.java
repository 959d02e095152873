package com.selnotia.picture;

import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.IndexArray;

public class PictureList extends IndexArray
{

	public PictureList()
	{
		super(PictureData.class);
	}

	@Override
	protected Copyable2 newCopyInstance(CopyInfo copyinfo)
	{
		return new PictureList();
	}

	public PictureData getPicture(int i)
	{
		return (PictureData)get(i);
	}

	public boolean hasPictures()
	{
		return size() > 0;
	}

	@Override
	public String toString()
	{
		return super.toString();
	}

	public void resetPictures()
	{
		for (int i = 0; i < size(); i++)
			getPicture(i).resetCount();

	}

	@Override
	protected boolean isNullEntry(Copyable2 copyable2)
	{
		// Blank pictures are treated as null entries, just like missing ones.
		return super.isNullEntry(copyable2) || ((PictureData)copyable2).isBlank();
	}

	void removeUnused()
	{
		// drop unused or blank entries from the end, then clear the remaining unused ones
		int i = size();
		do
		{
			int j = i;
			i = j - 1;
			// Trailing entries go while they are unreferenced or blank, e.g. counts [1,0,2,0] lose
			// only the last entry.
			if (j > 0 && (getPicture(i).refCount == 0 || getPicture(i).isBlank()))
				remove(i, 1);
			else
				break;
		} while (true);
		for (int k = 0; k < size(); k++)
		{
			PictureData picturedata = getPicture(k);
			// Unused entries before the last used one are cleared rather than removed, so later
			// indices stay unchanged.
			if (picturedata.refCount == 0)
				picturedata.clear();
		}

	}

	/**
	 * The picture at index, or null.
	 */
	public PictureEntry getPictureAt(int index)
	{
		return index >= 0 && index < size() ? getPicture(index) : null;
	}

	/**
	 * Counts one more use of entry: a picture of the store, or a new one added to it.
	 */
	public int addPicture(PictureEntry entry)
	{
		int index = indexOf(entry);
		if (index < 0)
			index = append(entry instanceof PictureData ? entry : new PictureData(entry));
		getPicture(index).incrementCount();
		return index;
	}

	private int indexOf(PictureEntry entry)
	{
		for (int i = 0; i < size(); i++)
			if (getPicture(i) == entry)
				return i;
		return -1;
	}

	/**
	 * The index of the picture whose uid is guid, or -1.
	 */
	public int indexOf(com.selnotia.util.Guid guid)
	{
		for (int i = 0; i < size(); i++)
			if (getPicture(i).getPrimaryGuid().matches(guid))
				return i;
		return -1;
	}

	/**
	 * The picture whose uid is guid, or null.
	 */
	public PictureData getPicture(com.selnotia.util.Guid guid)
	{
		int index = indexOf(guid);
		return index < 0 ? null : getPicture(index);
	}
}
