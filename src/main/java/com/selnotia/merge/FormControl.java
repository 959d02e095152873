/*
 * A form control created with type 12. Its validation can succeed for an editable cell even when
 * the base check fails. Its commit resets the type to 12 after checking the cell.
 */
package com.selnotia.merge;

import com.selnotia.biff.BaseControl;
import com.selnotia.biff.Sheet;
import com.selnotia.biff.Workbook;

public class FormControl extends BaseControl {

	public FormControl(Workbook assoc) {
		super(assoc, (short) 12, false);
	}

	@Override
	public boolean validate() {
		boolean valid = super.validate();
		// Type 3, locked or hidden controls, and controls in a protected workbook keep the base
		// result unchanged.
		if(getType() != 3
				&& !isLocked() && !isHidden()
				&& !((Sheet)getSheet()).getBook().isProtected()) {
			Sheet sheet = (Sheet)getSheet();
			if(sheet.isEditable(getRow(), getCol())) {
				sheet.markDirty();
				valid = true;
			}
		}
		return valid;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean commit() {
		Sheet sheet = (Sheet)getSheet();
		boolean ok = super.commit() && sheet.isEditable(getRow(), getCol());
		// The type is reset whether or not the commit succeeded.
		setType((short) 12);
		return ok;
	}

	@Override
	public String getLabel() {
		return ((Sheet)getSheet()).getText();
	}

}
