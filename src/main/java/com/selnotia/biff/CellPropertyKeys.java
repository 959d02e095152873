/*
 * Holds four ErrorDescriptor constants for horizontal alignment values. Each pairs StringResources
 * with a numeric resource id, and the constructor passes a descriptor on to ChildErrorType.
 */
package com.selnotia.biff;

import com.selnotia.util.ChildErrorType;
import com.selnotia.util.XlsException.ErrorDescriptor;

/**
 * container class for cell property exception constants
 */
public class CellPropertyKeys extends ChildErrorType {
	
	public CellPropertyKeys(ErrorDescriptor key) {
		super(key);
	}

	public static final ErrorDescriptor ALIGN_LEFT_KEY = new ErrorDescriptor(StringResources.class,
		1073741862);
	public static final ErrorDescriptor ALIGN_CENTER_KEY = new ErrorDescriptor(StringResources.class,
		1073741863);
	public static final ErrorDescriptor ALIGN_RIGHT_KEY = new ErrorDescriptor(StringResources.class,
		1073741861);
	public static final ErrorDescriptor ALIGN_FILL_KEY = new ErrorDescriptor(StringResources.class,
		1073741864);
}
