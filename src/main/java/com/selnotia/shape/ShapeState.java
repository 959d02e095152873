/*
 * Records the state of shape sheets under a name so that it can be snapshotted and restored. The
 * constructor resolves the snapshot source and a recalculation listener through the view's host.
 * It may narrow the state to the active sheet or to a list of shapes, and then takes a first
 * snapshot. Each snapshot stamps sheets and shapes through a CopyContext, clones the state, and
 * keeps that clone as the backup. release detaches the listener and disposes the backup.
 */
package com.selnotia.shape;

import com.selnotia.util.Releasable;
import com.selnotia.biff.CopyContext;
import com.selnotia.core.Stamp;
import com.selnotia.sheet.ShapeRecalcListener;

public class ShapeState implements Releasable {

	/**
	 * The state comes from the container's snapshot, or from the owner itself when there is none.
	 * With all set, the state is narrowed to the active sheet. memento starts an empty shape array
	 * and takes precedence over data, which takes the owner's current shape list.
	 */
	public ShapeState(ShapeOwner owner, String n, boolean all, boolean data, boolean memento) {
		this(n);
		state = owner.getContainer().getSnapshot();
		if(state == null)
			state = owner;
		ShapeView view = state.getView();
		shapeState = view.host.resolveState(this);
								
		if(all)
			singleShape = owner.getContainer().getActiveSheet();		
		
		if(memento)
			shapes = new Shape[0];
		else if(data)
			shapes = owner.getShapeList().getShapes();		
		
		snapshot();
	}

	ShapeState(String n) {
		name = n;
	}

	public ShapeView getSheetView() {
		return state.getView();
	}

	private String name;
	private Snapshot state;
	private Snapshot backup;
	private ShapeRecalcListener shapeState;

	private ShapeSheet singleShape;
	private Shape[] shapes;
	
	/**
	 * When one sheet is chosen, i is ignored and that sheet is returned, and getShapeCount reports
	 * 1.
	 */
	public ShapeSheet getShapeAt(int i) {
		return singleShape != null ? singleShape
				: state.getView().getShapeSheet(i);
	}

	public int getShapeCount() {
		return singleShape == null ? state.getView().getShapeSheetCount() : 1;
	}	
	
	protected void updateShapes(CopyContext ctx) {
		int stamp = ctx.getCurrentStamp();
		// Uses the backup's view when a backup exists, and the live view otherwise; each sheet is
		// swapped for its copy in ctx when one exists.
		ShapeView state = this.backup == null ? this.state.getView(): this.backup.getView();
										
		if(singleShape != null) {
			for(int i = 0; i < state.getShapeSheetCount(); i++) {
				ShapeSheet shape = state.getShapeSheet(i);
				ShapeSheet mapped = (ShapeSheet)shape.findCopy(ctx);
				if(mapped != null)
					shape = mapped;
				if(shape != singleShape) 
					shape.setStamp(stamp);
			}
		}
		
		if(shapes != null) {
			for(int i = 0; i < state.getShapeSheetCount(); i++) {
				ShapeSheet shape = state.getShapeSheet(i);
				ShapeSheet mapped = (ShapeSheet)shape.findCopy(ctx);
				if(mapped == null)
					mapped = shape;
				// the stamp is read from the copy, the children from the original sheet
				if(mapped.getStamp() != stamp) {
    				for(int ii = 0; ii < shape.getChildCount(); ii++) {
    					Shape child = shape.getChild(ii);
    					Shape mappedChild = (Shape)child.findCopy(ctx);
    					if(mappedChild != null)
    						child = mappedChild;					
    					child.setStamp(stamp);				
    				}
				}		
			}
			// Entries of the shapes array get stamp 0 last, overriding any stamp the loop above
			// gave them.
			for(int ii = 0; ii < shapes.length; ii++) 
				shapes[ii].setStamp(0);
		}
	}
	
	/**
	 * Stamps, then clones the state into a new snapshot. If a backup exists, it re-stamps with a
	 * reset stamp, copies the old backup into the live state and disposes it. The new clone
	 * becomes the backup.
	 */
	protected void snapshot() {
		state.getView();
		Stamp all = new Stamp(ShapeView.COPY_SCOPE);
		this.updateShapes(all);
		
		Snapshot snap = (Snapshot)this.state.clone(all);
		
		if(this.backup != null) {
			all.reset();
			this.updateShapes(all);
					
			this.state.copy(backup, all);
					
			backup.dispose();
		}
		backup = snap;
	}
	
	/**
	 * Either part may be absent; a state built with only the name constructor has neither.
	 */
	public void release() {
		if(shapeState != null)
			shapeState.detach();
		if(backup != null)
			backup.dispose();
	}
	
	/**
	 * The snapshot runs between the view's beginUpdate and endUpdate; endUpdate is not reached if
	 * the snapshot throws.
	 */
	public void restore() {
		this.getSheetView().beginUpdate();
				
		this.snapshot();
		
		this.getSheetView().endUpdate();
	}
	
	public static ShapeState createByIndex(ShapeOwner owner, int i) {
		return createByName(owner, Names.of(owner.getDocument()).getName(i));
	}

	/**
	 * createByName sets all, data and memento, while the shallow variant leaves memento off, so
	 * its state holds the owner's current shape list. The index variants look the name up in the
	 * document's names.
	 */
	public static ShapeState createByName(ShapeOwner owner, String n) {
		return new ShapeState(owner, n, true, true, true);
	}

	public static ShapeState createShallowByIndex(ShapeOwner owner, int i) {
		return createShallowByName(owner, Names.of(owner.getDocument()).getName(i));
	}

	public static ShapeState createShallowByName(ShapeOwner owner, String n) {
		return new ShapeState(owner, n, true, true, false);
	}
}
