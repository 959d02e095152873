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
}
