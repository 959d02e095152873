/*
 * A format object placed at a column and row in a session, extending ObjectFormat only with an
 * owner reference set through the protected setOwner.
 */
package com.selnotia.pivot;

import com.selnotia.graphics.Session;
import com.selnotia.objects.mapping.ExternalMapper;
import com.selnotia.objects.mapping.InternalMapper;
import com.selnotia.sheet.ObjectFormat;

public class PivotFieldBase extends ObjectFormat {
	private PivotOwner owner;
	
	public PivotFieldBase(Object nativeObject, ExternalMapper toExternal, InternalMapper toInternal, int col, int row, Session session) {
		super(nativeObject, toExternal, toInternal, col, row, session);
	}
	
	protected void setOwner(PivotOwner pivot) {
		owner = pivot;
	}
}
