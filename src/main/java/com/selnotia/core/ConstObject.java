package com.selnotia.core;

import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;

/**
 * An object a book shares among the things that use it (a table style, a format): compared with
 * another of its kind by value, 0 when they are the same.
 */
public interface ConstObject extends Copyable2 {

	int compare(ConstObject other, CopyInfo info);
}
