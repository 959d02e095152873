/*
 * Holds one static descriptor, pictureKey, built once at class initialization from ObjectResources
 * and a fixed resource code.
 */
package com.selnotia.picture;

import com.selnotia.util.Descriptors;
import com.selnotia.util.KeyConstants;

/**
 * 图片辅助类
 */
public class ObjectTypes extends KeyConstants
{
	public static final Descriptors.ErrorDescriptor pictureKey;

	public ObjectTypes()
	{
	}

	static
	{
		pictureKey = new Descriptors.ErrorDescriptor(ObjectResources.class, 0x4000000e);
	}
}
