package com.selnotia.cell;

import com.selnotia.sheet.CellBase;
import com.selnotia.sheet.CellEditor;
import com.selnotia.sheet.DrawingContainer;

/**
 * Text cell whose owner is a drawing container.
 */
public class TextCell extends CellBase {

    public TextCell(CellEditor owner) {
        // finishEdit restores type 12 after every edit.
        super(owner, (short) 12, false);
    }

    /**
    * Refreshes the cell and marks the owner modified when it holds a cell at this position.
    * @return the result of the base refresh, or true if the owner was marked modified
    */
    @Override
    public boolean refresh () {
        boolean result = super.refresh();
        // The owner must be a DrawingContainer. It is marked modified only when state is not 3,
        // the cell is neither locked nor busy and the book is unprotected.
        if (getState() != 3 && !isLocked() && !isBusy() && !getOwner().getBook().isProtected()) {
            DrawingContainer owner = getOwner();
            if (owner.hasCellAt(getRow(), getCol())) {
                owner.markModified();
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean canEdit() {
        return true;
    }

    @Override
    public boolean finishEdit() {
        DrawingContainer owner = getOwner();
        // hasCellAt is checked only when the base finishEdit succeeds. The type is reset either
        // way.
        boolean result = super.finishEdit() && owner.hasCellAt(getRow(), getCol());
        setType((short) 12);
        return result;
    }

    @Override
    public String getText() {
        DrawingContainer owner = getOwner();
        return owner.getDisplayText();
    }
}
