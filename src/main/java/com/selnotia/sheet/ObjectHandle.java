package com.selnotia.sheet;

import com.selnotia.ui.ReleaseHandler;

/**
 * Holds a start-state snapshot of the workbook and an undo state, and swaps them on each commit.
 */
public abstract class ObjectHandle implements ReleaseHandler, ShapeUpdateListener {
	DrawingContainer sheetView;
	ObjectListener listener;

	// this is the current model
	Workbook book;
	// remember the name so we can find it in the new model
	String name;

	// we'll use this expression as a template for clones
	SheetCalc format;

	// keep a snapshot of the start state to support undo
	Workbook snapshot;
	Object undoState;

	// listen for a final update
	private ReleaseHandler callback;

	private boolean disposed;

	/**
	 * The format copy is made before the snapshot because copyFrom hands it to the CloneSource.
	 */
	protected ObjectHandle(DrawingContainer sheetView,
			String name) {
		this.sheetView = sheetView;
		this.name = name;

		// remember the current model
		this.book = this.sheetView.getWorkbook();

		// take a copy of the calculation context
		this.format = this.sheetView.copyFormat((SheetCalc) null);

		// listen for changes to this model, to recalc
		this.book.addListener(this);

		// remember the start state (to undo)
		this.snapshot = new Workbook(this.book.getModule(), true);
		this.copyFrom(this.snapshot, this.book, false);

		// support undo
		this.undoState = this.sheetView.saveState(this.book.getCopyContext());
	}

	/**
	 * Subclasses override this to give their own pair of values. copyFrom passes its silent
	 * argument as start.
	 */
	protected short flagCode(boolean start) {
		return start ? (short) 16385 : (short) -32767;
	}

	protected void copyFrom(Workbook target, Workbook source,
			boolean silent) {
		CloneSource context = new CloneSource();
		context.setFormat(this.format);
		context.setFlags(flagCode(silent));

		// replace the model contents
		target.copy(source, context);
	}

	protected void commit() {
		// Steps: end the listener's transaction, save the undo state, copy the current model,
		// restart the listener, silently restore the start state into the model, then keep the
		// copy as the new snapshot.
		try {
			// end the current transaction
			if (this.listener != null)
				this.listener.endTransaction();

			// snapshot the current state (for undo)
			Object currentState = this.sheetView != null ? this.sheetView
					.saveState(this.book.getCopyContext()) : null;

			// snapshot the current state (for recalc)
			Workbook modelCopy = new Workbook(this.book.getModule(), true);
			this.copyFrom(modelCopy, this.book, false);

			// startover
			if (this.listener != null)
				this.listener.restart();

			// copy the start state back to the model
			this.copyFrom(this.book, this.snapshot, true);

			// dispose of the start state
			this.snapshot.dispose();
			// The old snapshot is disposed before it is replaced, so only one start state is held
			// at a time.
			this.snapshot = modelCopy;

			// undo with the current state
			if (currentState != null) {
				// The previous undo state is pushed, and the state saved above becomes the one
				// pushed on the next commit. Undo is left alone when there is no sheet view.
				this.sheetView.pushUndo(this.undoState, this.book
						.getCopyContext());
				this.undoState = currentState;
			}
		} catch (RuntimeException e) {
			// On any RuntimeException or Error the listener is aborted before the throwable is
			// rethrown.
			if (this.listener != null)
				this.listener.abort();
			throw e;
		} catch (Error e) {
			if (this.listener != null)
				this.listener.abort();
			throw e;
		}
	}

	/**
	 * A second call returns at once, so the listener, model registration and snapshot are released
	 * only once.
	 */
	public void dispose() {
		// check if disposed
		if (this.disposed)
			return;

		this.disposed = true;

		if (this.listener != null)
			this.listener.dispose();

		// no longer listen for changes to this model
		this.book.removeListener(this);

		this.snapshot.dispose();
		if (this.chained != null)
			this.chained.dispose();
	}

	public void release() {
		try {
			// suspend periodic view update calculations
			this.book.suspendUpdates();

			// update the model
			this.commit();

			// The callback runs only after commit succeeds. An Exception from either one is not
			// rethrown, but an Error still propagates.
			if (this.callback != null)
				this.callback.release();
			if (this.chained != null)
				this.chained.release();
		} catch (Exception e) {
			// not rethrown, as described above
		} finally {
			// resume periodic view update calculations
			this.book.resumeUpdates();
		}
	}

	/** A handle committed and disposed with this one (the change of another book that goes with it). */
	private ObjectHandle chained;

	public void chainTo(ObjectHandle next) {
		this.chained = next;
	}

	public void setCallback(ReleaseHandler callback) {
		this.callback = callback;
	}


	/**
	 * The snapshot is refreshed before any listener hears of the change.
	 */
	public void update(boolean sizeChanged, boolean fullRefresh,
			boolean markDirty, short affectedTopRow) throws InterruptedException {
		// update the start state
		this.snapshot.refresh(sizeChanged, fullRefresh, null, true, false, markDirty, affectedTopRow);

		// update any listeners
		if (this.listener != null)
			this.listener.update(sizeChanged, fullRefresh, markDirty, affectedTopRow);
	}

	/**
	 * The ByIndex factories resolve the index to a name through the environment's registry and
	 * then defer to the matching ByName factory.
	 */
	public static ObjectHandle plainByIndex(DrawingContainer sheetView, int index) {
		String key = ObjectTypeRegistry.forEnvironment(sheetView.getEnvironment())
				.getName(index);
		return plainByName(sheetView, key);
	}

	/** The undo handle of a change of cells, whose objects follow the cells. */
	public static ObjectHandle forCells(DrawingContainer sheetView, int index) {
		return plainByIndex(sheetView, index);
	}

	/** The undo handle of a change of the book's structure (its sheets). */
	public static ObjectHandle create(DrawingContainer sheetView, int index) {
		return linkedByIndex(sheetView, index);
	}

	/** The undo handle of a change that toggles objects on (such as renaming a sheet). */
	public static ObjectHandle create(DrawingContainer sheetView, int index, boolean on) {
		return toggledByIndex(sheetView, index, on);
	}

	public static ObjectHandle plainByName(DrawingContainer sheetView, String name) {
		return new PlainObjectHandle(sheetView, name);
	}

	/**
	 * Returns an updater for linked objects by index
	 */
	public static ObjectHandle linkedByIndex(DrawingContainer sheetView, int index) {
		String key = ObjectTypeRegistry.forEnvironment(sheetView.getEnvironment())
				.getName(index);
		return linkedByName(sheetView, key);
	}

	/**
	 * Returns an updater for linked objects by assignment name
	 */
	public static ObjectHandle linkedByName(DrawingContainer sheetView, String name) {
		return new LinkedObjectHandle(sheetView, name);
	}

	public static ObjectHandle comboByIndex(DrawingContainer sheetView, int index) {
		String key = ObjectTypeRegistry.forEnvironment(sheetView.getEnvironment())
				.getName(index);
		return comboByName(sheetView, key);
	}

	public static ObjectHandle comboByName(DrawingContainer sheetView, String name) {
		return new ComboObjectHandle(sheetView, name);
	}

	public static ObjectHandle toggledByIndex(DrawingContainer sheetView, int index, boolean on) {
		String key = ObjectTypeRegistry.forEnvironment(sheetView.getEnvironment())
				.getName(index);
		return toggledByName(sheetView, key, on);
	}

	public static ObjectHandle toggledByName(DrawingContainer sheetView, String name, boolean on) {
		return new ToggledObjectHandle(sheetView, name, on);
	}
}
