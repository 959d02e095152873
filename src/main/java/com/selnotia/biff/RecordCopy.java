/*
 * A property set that carries the format keys. Its copy constructor and newInstance build a copy
 * of a set, and copy takes values from another set through the base class only.
 */
package com.selnotia.biff;

import com.selnotia.draw.PropertyOwner;
import com.selnotia.draw.PropertySet;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;

public class RecordCopy extends PropertySet implements FormatKeys
{
	protected RecordCopy(RecordCopy src, CopyInfo info)
	{
		super(src, info);
	}

	public RecordCopy(PropertyOwner parent)
	{
		super(parent);
	}

	@Override
	public Copyable2 newInstance(CopyInfo args)
	{
		return new RecordCopy(this, args);
	}

	@Override
	public void copy(Constraint source, CopyInfo args)
	{
		super.copy(source, args);
	}
}
