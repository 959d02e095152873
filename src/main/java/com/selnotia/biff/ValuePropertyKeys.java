/*
 * Holds the font and color ErrorDescriptor constants, each pairing StringResources with a numeric
 * resource id, under ChildErrorType.
 */
package com.selnotia.biff;

import com.selnotia.util.ChildErrorType;
import com.selnotia.util.XlsException.ErrorDescriptor;

/**
 * container class for valued cell property exception constants.
 */
public class ValuePropertyKeys extends ChildErrorType {
	
	public ValuePropertyKeys(ErrorDescriptor key) {
		super(key);
	}

	public static final ErrorDescriptor FONT_KEY = new ErrorDescriptor(StringResources.class,
		1073741859);
	public static final ErrorDescriptor COLOR_KEY = new ErrorDescriptor(StringResources.class,
		1073741860);
}
