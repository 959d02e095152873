/*
 * Wraps a CommitAction so that execute runs it and close cleans up afterwards; close releases the
 * held handle only when no action has completed, and disposes of it in either case.
 */
package com.selnotia.pivot;

import com.selnotia.core.BookException;
import com.selnotia.sheet.DrawingContainer;
import com.selnotia.sheet.ObjectHandle;
import com.selnotia.sheet.Workbook;

public class PendingCommit {
	
	 public static interface CommitAction {
		public void perform() throws BookException;
	 }
	 
	 private final CommitAction action;
	
	 private final ObjectHandle session;
	 private boolean done;
	 
	 public static PendingCommit createForWorkbook(CommitAction action, Workbook workbook) {
     	 return new PendingCommit(action, null);
     }
	 
	 /** The same for an edit made through a view of the book. */
	 public static PendingCommit createForWorkbook(CommitAction action, DrawingContainer target) {
     	 return createForTarget(action, target);
     }

	 protected static PendingCommit createForTarget(CommitAction action, DrawingContainer target) {
     	 return new PendingCommit(action, null);
     }
	 
	 private PendingCommit(CommitAction v, ObjectHandle s)
     {
         action = v;
         session = s;
     }
	 
	 public void runAction(CommitAction action) throws BookException {
		 if (action != null)
			 action.perform();
		 // Reached only when perform returns normally or the action is null. An exception leaves
		 // done false, so close will still release the handle.
		 done = true;
	 }
	 
	 public void execute() throws BookException {
		 runAction(action);
	 }
	 
	 public void close() {
		 if (session != null) {
			 if (!done)
				 session.release();
             
			 session.dispose();
		 }
	 }
}
