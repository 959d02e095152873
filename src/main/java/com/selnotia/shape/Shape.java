/*
 * A drawing shape on a ShapeSheet that holds geometry, formatting, text, a hyperlink and numbered
 * properties. Edits go through the parent sheet's manager (beforeChange, then beginEdit and
 * endEdit) and its lock. After a change, touch invalidates each live ShapeRef, and notifyChanged
 * refreshes them before the parent fires its own change. These references are kept weakly in a
 * per-shape linked list. Nodes that have been collected are purged through a reference queue
 * shared by every shape on the same sheet. Copies are made with a CopyContext: some members are
 * shared and others are copied.
 */
package com.selnotia.shape;

import com.selnotia.core.BookException;
import com.selnotia.biff.CopyContext;
import com.selnotia.util.Copyable;
import com.selnotia.util.FormatException;
import com.selnotia.core.PerSheetCache;
import com.selnotia.core.Sheet2;
import com.selnotia.core.Source;
import com.selnotia.graphics.Session;
import com.selnotia.graphics.ShapeListener;
import com.selnotia.sheet.CellAnchor;
import com.selnotia.sheet.EditTarget;
import com.selnotia.sheet.ShapeFormat;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Shape extends ShapeBase {
		
	public Session getPendingBounds() {
		return pendingBounds;
	}
	
	/**
	 * Reads the value through the parent's manager from the current geometry, holding the parent's
	 * lock around that single read.
	 */
	public Value getValue() {
		this.lockSheet();
		Value v = parent.getManager().readValue(this.geometry);
		this.unlockSheet();
		return v;
	}

	/**
	 * The manager builds a geometry from the current one and the new value, and assignGeometry
	 * installs it with the usual notifications. The finally block releases the lock even when
	 * writing or assigning throws.
	 */
	public void setValue(Value value) throws FormatException, ValueException {
		this.lockSheet();
		try {
			assignGeometry(parent.getManager().writeValue(this.geometry, value));
		} finally {
			this.unlockSheet();
		}
	}
		
	public void lockSheet() {		
		parent.lock();
	}
	
	public void unlockSheet() {		
		parent.unlock();
	}

	/**
	 * PerSheetCache creates one ReferenceQueue per sheet on first request; it receives the cleared
	 * WeakNodes of every shape on that sheet.
	 */
	private static final QueueHolder queueHolder = new QueueHolder();

	private static class QueueHolder extends PerSheetCache {
		@Override
		protected Object create(Sheet2 sheetData) {
			return new ReferenceQueue();
		}
	}

	/**
	 * When set, the next markChanged call only clears this flag instead of touching the shape;
	 * clearChanged also resets it.
	 */
	boolean suppressed = false;
		
	// doubly linked list of weakly held references to this shape
	class WeakNode extends WeakReference {
		ShapeRef getTarget() {
			return (ShapeRef) get();
		}

		WeakNode getNext() {
			return next;
		}

		/**
		 * Handles head, middle and tail alike: the head moves on when this node is first, and the
		 * two neighbours are joined. Clearing prev and next makes a repeated unlink change
		 * nothing.
		 */
		void unlink() {
			if (refList == this)
				refList = next;
			if (prev != null)
				prev.next = next;
			if (next != null)
				next.prev = prev;
			next = null;
			prev = null;
		}

		/**
		 * Registers with the sheet's queue and pushes itself onto the head, so the newest
		 * reference is visited first.
		 */
		WeakNode(ShapeRef ref) {
			super(ref, getRefQueue());
			if ((next = refList) != null)
				next.prev = this;
			refList = WeakNode.this;
		}

		private WeakNode prev;
		private WeakNode next;
	}

	private WeakNode refList = null;

	/**
	 * Set by markChanged, cleared by clearChanged and read through isChanged.
	 */
	boolean changed = false;

	private final LabelData labelData;
	final boolean grouped;

	public ShapeFormat lineStyle;

	public EditTarget hyperlink;

	/** The text the shape shows, with its formatting. */
	public EditTarget text = new EditTarget();

	public short shapeType;
	public short groupIndex = -1;
	
	private Attributes extraProps = null;
	
	public boolean flipH = false;
	public boolean flipV = false;

	/**
	 * Both constructors reset it to this same rectangle; copyState copies the source bounds into
	 * the object already held.
	 */
	Session bounds = new Session(0, 0, 21600, 21600);

	private Geometry geometry;

	/**
	 * Bounds held while no geometry is installed. resetGeometry sets them, replaceGeometry and
	 * assignGeometry clear them, and hasGeometry counts either one.
	 */
	private Session pendingBounds;
	public final ShapeSheet parent;
	
	private Attributes attributes;

	private byte[] imageData;
	private CellAnchor imageInfo;

	/**
	 * The parent, attributes and labelData go through copyShared, and lineStyle, hyperlink and
	 * text through copyOf. extraProps and bounds start fresh, and the remaining fields are left
	 * for copyState.
	 */
	protected Shape(Shape _source, CopyContext context) {
		super(_source, context);

		this.extraProps = new Attributes();
		this.bounds = new Session(0, 0, 21600, 21600);

		this.grouped = _source.grouped;

		this.parent = (ShapeSheet) Copier.copyShared(_source.parent,
				context);

		this.lineStyle = (ShapeFormat) Copier.copyOf(_source.lineStyle,
				context);
		this.hyperlink = (EditTarget) Copier.copyOf(_source.hyperlink,
				context);
		this.text = (EditTarget) Copier.copyOf(_source.text, context);

		this.attributes = (Attributes) Copier.copyShared(_source.attributes,
				context);

		this.labelData = (LabelData) Copier.copyShared(_source.labelData,
				context);
	}

	/**
	 * Internal constructor.
	 */
	Shape(ShapeSheet parent, Geometry geom, short type) {
		// Takes the next id from the parent's id source and the parent's default attributes, and
		// marks the shape as not grouped. It then stores a clone of geom made with a null copy
		// context.
		this(parent, parent.getIdSource().nextId(), parent.getDefaultAttributes(), type, false);
		setGeometry((Geometry) geom.clone(null));
	}

	/**
	 * Internal constructor.
	 */
	protected Shape(ShapeSheet parent, int meta, Attributes data,
			final short shapeType, final boolean grouped) {
		super();
		this.extraProps = new Attributes();
		this.bounds = new Session(0, 0, 21600, 21600);
		this.grouped = grouped;
		this.parent = parent;

		// The id is kept both in the label data and, through setId, in the base class.
		labelData = new LabelData(meta);
		setId(meta);

		this.shapeType = shapeType;
		this.attributes = data;
	}

	@Override
	protected Copyable newCopy(CopyContext context) {
		return new Shape(this, context);
	};

	/**
	 * Copies into this existing shape. Formatting, text and geometry go through copyValue, plain
	 * fields are set directly, and extraProps and bounds are copied into the objects already held.
	 * The base class state is copied after these, and attributes are taken shared last.
	 */
	@Override
	protected void copyState(Source _source, CopyContext context) {
		Shape source = (Shape) _source;

		this.lineStyle = (ShapeFormat) Copier
				.copyValue(source.lineStyle, context);
		this.hyperlink = (EditTarget) Copier
				.copyValue(source.hyperlink, context);
		this.text = (EditTarget) Copier.copyValue(source.text, context);

		this.shapeType = source.shapeType;
		this.groupIndex = source.groupIndex;
		this.name = source.name;

		this.flipH = source.flipH;
		this.flipV = source.flipV;

		this.extraProps.copy(source.extraProps, context);
		this.bounds.copyFrom(source.bounds);

		this.geometry = (Geometry) Copier.copyValue(source.geometry,
				context);
		this.pendingBounds = (Session) Copier
				.copyValue(source.pendingBounds, context);

		super.copyState(_source, context);

		this.attributes = (Attributes) Copier.copyShared(source.attributes,
				context);

	}

	public void copyFrom(Shape other, CopyContext context) {
		copyState(other, context);
	}

	/**
	 * With a prototype present, the flag goes onto the prototype, so it is the prototype's next
	 * markChanged that is skipped, not this shape's.
	 */
	void suppressNextChange()
	{
		if (this.getPrototype() == null)
			this.suppressed = true;
		else
			((Shape) this.getPrototype()).suppressed = true;
	}

	void clearChanged() {
		if (suppressed) {
			this.suppressed = false;
		}
		this.changed = false;
	}

	/**
	 * Consumes a pending suppression: after suppressNextChange, the first call only clears the
	 * flag, and the second call touches the shape and marks it changed.
	 */
	void markChanged() {
		if (suppressed) {
			this.suppressed = false;
		} else {
			touch();
			this.changed = true;
		}
	}

	/**
	 * The manager hears of the change before the parent refreshes the shape; unregister refreshes
	 * without that announcement.
	 */
	public void register() throws BookException {
		this.parent.getManager().beforeChange(this);
		this.parent.refreshShape(this);
	}

	public void unregister() throws BookException {
		this.parent.refreshShape(this);
	}

	/**
	 * The order is: tell the manager, invalidate references, flip the flag, then refresh
	 * references and let the parent fire.
	 */
	public void toggleFlipH() throws FormatException {
		this.parent.getManager().beforeChange(this);
		touch();
		this.flipH = !flipH;

		notifyChanged();
	}

	public void toggleFlipV() throws FormatException {
		this.parent.getManager().beforeChange(this);
		touch();
		this.flipV = !flipV;

		notifyChanged();
	}
	
	/**
	 * Returns the geometry of the Shape data
	 * 
	 * @return Geometry
	 * 
	 */
	public Geometry getGeometry() {
		return fetchGeometry(true);
	}

	/**
	 * With edit true, the manager opens an edit on this shape, which commit or commitChange(true)
	 * close through endEdit; peekGeometry reads without opening one.
	 */
	public Geometry fetchGeometry(boolean edit) {
		if (edit)
			parent.getManager().beginEdit(this);
		return geometry;
	}
	
	public Geometry peekGeometry() {
		return geometry;
	}

	/**
	 * @return ShapeFormat
	 * 
	 * @see ShapeFormat
	 */
	public ShapeFormat getLineStyle() {
		return this.lineStyle;
	}

	public int getLabelCount() {
		return labelData.getCount();
	}

	/**
	 * The label text is built lazily: when it is null, refreshText formats the last label index
	 * and stores the result.
	 */
	public String getText() {
		if (labelData.getText() == null)
			refreshText();

		return labelData.getText();
	}

	/**
	 * Gives an empty string for every index in this class, so refreshText stores an empty string
	 * unless a subclass overrides this method.
	 */
	public String formatLabel(int index) {
		return "";
	}
	
	public void refreshText() {
		// With no labels the index is -1; formatLabel here ignores it.
		int index = getLabelCount() - 1;
		labelData.setText(formatLabel(index));
	}
	
	protected Sheet2 getDrawingSheet() {
		return getSheetView().getSheetModel();
	}

	protected ShapeView getSheetView() {
		return parent.view;
	}
	
	public void setText(String value) {
		labelData.setText(value);
	}

	public void setFlag(boolean value) {
		// NO-OP
	}

	/**
	 * Listeners are registered with the manager against the current geometry object rather than
	 * against the shape.
	 */
	public void addShapeListener(ShapeListener listener) {
		parent.getManager().addListener(this.geometry, listener);
	}

	public void removeShapeListener(ShapeListener listener) {
		parent.getManager().removeListener(this.geometry, listener);
	}

	public Attributes getAttributes() {
		return attributes;
	}
	
	public short getShapeType() {
		return this.shapeType;
	}

	public void setGeometry(final Geometry geometry) {
		this.geometry = geometry;
	}

	public void setPendingBounds(final Session pendingBounds) {
		this.pendingBounds = pendingBounds;
	}

	public void setAttributes(final Attributes attributes) {
		this.attributes = attributes;
	}

	/**
	 * Besides the base touch, invalidates every ShapeRef still reachable; getRefHead first purges
	 * nodes whose references were collected.
	 */
	@Override
	public void touch() {
		super.touch();

		for (WeakNode i = getRefHead(); i != null; i = i.getNext()) {
			ShapeRef r = i.getTarget();
			if (r != null)
				r.invalidate();
		}
	}

	/**
	 * Each live ShapeRef is refreshed before the parent fires its change.
	 */
	public void notifyChanged() {
		for (WeakNode i = getRefHead(); i != null; i = i.getNext()) {
			ShapeRef r = i.getTarget();
			if (r != null)
				r.refresh();
		}
		parent.fireChanged();
	}

	/**
	 * Any Throwable from the manager's access check, not only a checked exception, is read as
	 * having no right to edit.
	 */
	public boolean canEdit() {
		try {
			this.parent.getManager().checkAccess(this, (short) 0);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	public boolean isUnrestricted() {
		return !hasProperty((short) 119);
	}

	public boolean isEmbedded() {
		return false;
	}

	public boolean isTextBox() {
		return (shapeType == 4);
	}

	public boolean hasNoFormat() {
		return getAttributes() == null;
	}

	public boolean isDefaultFormat() {
		return hasNoFormat()
				|| attributes.isDefault();
	}

	public boolean hasGeometry() {
		return this.geometry != null || this.pendingBounds != null;
	}

	public boolean hasHyperlink() {
		return this.hyperlink != null;
	}

	public String getHyperlinkUrl() {
		return hasHyperlink() ? hyperlink.getAddress() : null;
	}

	/**
	 * Acts only when isEmbedded is true; this class's isEmbedded returns false, so for a plain
	 * Shape the call changes nothing.
	 */
	public void setHyperlink(String url) {
		if (isEmbedded()) {
			ensureHyperlink();
			this.hyperlink.setAddress(url);
			notifyChanged();
		}
	}

	/**
	 * Creates the hyperlink once through the manager and sets property 139 to 2 along with it. An
	 * existing hyperlink is left untouched.
	 */
	public void ensureHyperlink() {
		if (!hasHyperlink()) {
			hyperlink = parent.getManager().createHyperlink();

			setIntProperty((short) 139, 2);
		}
	}

	public boolean isChanged() {
		return changed;
	}

	public boolean isGrouped() {
		return grouped;
	}

	public boolean hasExtendedData() {
		return hasHyperlink() || hasProperty((short) 443)
				|| hasProperty((short) 447);
	}

	/**
	 * Only a zero value for id 1 changes, and it becomes 1. For example, (1, 0) gives 1, (2, 0)
	 * gives 0 and (1, 5) gives 5.
	 */
	public short normalizeFlag(short id, short value, boolean set) {
		if (value == 0 && id == 1)
			value = id;

		return value;
	}

	public void commit() {
		commitChange(true);
	}

	public void commitChange(boolean update) {
		if (update)
			parent.getManager().endEdit(this);
	}
	
	/**
	 * Drops the geometry but keeps the given bounds, so hasGeometry stays true when bounds is
	 * non-null. No manager call or notification is made.
	 */
	public void resetGeometry(Session bounds) {
		this.geometry = null;
		this.pendingBounds = bounds;
	}
	
	/**
	 * Copies geom into the existing geometry, or clones it when there is none, using the view's
	 * copy context in both cases; assignGeometry, by contrast, stores geom itself. Pending bounds
	 * are cleared only after the edit closes.
	 */
	public void replaceGeometry(Geometry geom) throws FormatException {
		this.parent.getManager().beforeChange(this);
		
		touch();
		this.parent.getManager().beginEdit(this);

		if(this.geometry == null)
			this.geometry = (Geometry)geom.clone(this.parent.view.getCopyContext());
		else
			this.geometry.copy(geom, this.parent.view.getCopyContext());
		
		this.parent.getManager().endEdit(this);
				
		this.pendingBounds = null;
			
		notifyChanged();
	}
	
	public void assignGeometry(Geometry geom) throws FormatException {
		this.parent.getManager().beforeChange(this);
		
		touch();
		this.parent.getManager().beginEdit(this);
		
		this.geometry = geom;
		this.parent.getManager().endEdit(this);
				
		this.pendingBounds = null;
			
		notifyChanged();
	}
	
	public void setRotation(double angle) {
		touch();
		
		// radians to degrees
		this.setDoubleProperty((short) 4, angle * 0x168 / (2 * Math.PI));
		
		notifyChanged();
	}
	
	public int getAngle() {
		return getIntProperty((short) 904);
	}

	/** The shape is not turned: its sides run along the axes of the sheet. */
	public boolean isAxisAligned() {
		return getAngle() == 0;
	}
	
	public boolean isProtected() {
		return hasProperty((short) 507);
	}
	
	public boolean isHidden() {
		return hasProperty((short) 383);
	}
	
	public boolean hasBorder() {
		return hasProperty((short) 380);
	}

	boolean isSelectable() {
		return false;
	}

	boolean isMovable() {
		return true;
	}

	/**
	 * Each registration purges collected nodes and then pushes a new node, so registering the same
	 * reference twice gives two nodes.
	 */
	public void registerRef(ShapeRef i) {
		purgeRefs();
		new WeakNode(i);
	}

	/**
	 * The reference must already be registered: otherwise findRef returns null and the unlink call
	 * throws NullPointerException. Only the first matching node is removed.
	 */
	public void removeRef(ShapeRef i) {
		purgeRefs();
		findRef(i).unlink();
	}

	WeakNode getRefHead() {
		purgeRefs();
		return refList;
	}

	/**
	 * Matches the referent by identity; cleared nodes hold null and so never match a live
	 * reference.
	 */
	private WeakNode findRef(ShapeRef i) {
		WeakNode n = this.refList;
		while (n != null) {
			if (i == n.get())
				return n;
			n = n.next;
		}
		return null;
	}

	/**
	 * The queue is shared by all shapes on the sheet, so this may unlink nodes that belong to
	 * other shapes, each from its own list.
	 */
	private void purgeRefs() {
		ReferenceQueue i = getRefQueue();
		WeakNode n;
		while ((n = (WeakNode) i.poll()) != null)
			n.unlink();
	}

	private ReferenceQueue getRefQueue() {
		Sheet2 sheetData = getDrawingSheet();
		// The queue is looked up by the drawing sheet of the parent's view, so every shape on that
		// sheet gets the same one.
		return (ReferenceQueue) queueHolder.get(sheetData);
	}

	public void flushHyperlink() {
		if (hasHyperlink())
			hyperlink.flush();
	}
	
	public byte[] getImageData() {
		return imageData;
	}

	public CellAnchor getImageInfo() {
		return imageInfo;
	}
	
	/**
	 * Returns the width remembered by setWidthCache while property 385 still holds the stored
	 * value written with it. Otherwise it converts the stored value for display using the host's
	 * palette settings. Converting does not refill the cache.
	 */
	public int getCachedWidth() {
		if(cachedMeasure != null && !cachedMeasure.isExpired()) {
			return this.cachedMeasure.getValue();
		}
		
		int tw = getIntProperty((short) 385); 

		return Copier.toDisplay(this.parent.view.host.getSettingsData(), tw, tw);
	}

	private CachedMeasure cachedMeasure;

	/**
	 * A display width kept with the stored width it was made from; it expires once the stored
	 * width (property 385) changes.
	 */
	private class CachedMeasure {
		private final int value;
		private final int stored;

		CachedMeasure(int value, int stored) {
			this.value = value;
			this.stored = stored;
		}

		int getValue() {
			return value;
		}

		boolean isExpired() {
			return getIntProperty((short) 385) != stored;
		}
	}

	public String name;

	/** The reference that gives the shape's list node. */
	public final ShapeRef handle = new ShapeRef(this);

	/** The rectangle the shape covers in a view, once a view has taken it. */
	public ShapeRect boundingRect;

	public void setName(String name) {
		this.name = name;
		notifyChanged();
	}

	/** Fills the shape with one color, given as 0xRRGGBB. */
	public void setFillColor(int rgb) {
		// Example: 0x123456 is stored as 0x563412, and NO_FILL is removed so the fill is shown.
		setIntProperty(FILL_COLOR, toStoredColor(rgb));
		removeProperty(NO_FILL);
		notifyChanged();
	}

	/** Draws the shape's outline in one color, given as 0xRRGGBB. */
	public void setLineColor(int rgb) {
		setIntProperty(LINE_COLOR, toStoredColor(rgb));
		removeProperty(NO_LINE);
		notifyChanged();
	}

	/** The width of the outline, in points (stored in EMUs, 12700 to the point). */
	public void setLineWidth(int points) {
		// Example: 2 points are stored as 25400.
		setIntProperty(LINE_WIDTH, points * 12700);
		notifyChanged();
	}

	/** A color as the drawing's properties store it: 0x00BBGGRR. */
	private static int toStoredColor(int rgb) {
		// Swaps the red and blue bytes and keeps green, so 0x123456 gives 0x563412; any bits above
		// the low 24 are dropped.
		return (rgb & 0xff) << 16 | rgb & 0xff00 | (rgb & 0xff0000) >>> 16;
	}

	/**
	 * The property ids of the fill and line, as the drawing records number them; NO_FILL and
	 * NO_LINE, when present, hide the fill and the outline.
	 */
	public static final short FILL_COLOR = 385;
	public static final short NO_FILL = 443;
	public static final short LINE_COLOR = 448;
	public static final short LINE_WIDTH = 459;
	public static final short NO_LINE = 508;

	public String getName() {
		return name;
	}
	
	/**
	 * Keeps the display width dx together with its stored form, so getCachedWidth returns dx
	 * unchanged until property 385 is written again.
	 */
	public void setWidthCache(int dx) {
		int dxp = Copier.toStored(this.parent.view.host.getSettingsData(), dx);
		this.cachedMeasure = new CachedMeasure(dx, dxp);
		
		setIntProperty((short) 385, dxp);
	}
	
	/**
	 * Read from property 448 and converted for display with the host's palette settings, like the
	 * width; setDrawOffset keeps no cache.
	 */
	public int getDrawOffset() {
		int tw = getIntProperty((short) 448); 

		return Copier.toDisplay(this.parent.view.host.getSettingsData(), tw, tw);
	}

	public void setDrawOffset(int dy) {
		int dyp = Copier.toStored(this.parent.view.host.getSettingsData(), dy);
		
		setIntProperty((short) 448, dyp);
	}
	
	public int getIndex() {
		return getIntProperty((short) 459);
	}
	
	public void setIndex(int index) {
		setIntProperty((short) 459, index);
	}
	
	/**
	 * The list is made on the first call, and the same object is returned each time, so callers
	 * change it directly.
	 */
	public ArrayList getChildren() {
		if(children == null)
			this.children = new ArrayList();
		return this.children;
	}
	
	private ArrayList children;
	

	/**
	 * Both references are stored as given, without copying.
	 */
	public void setImage(byte[] data, CellAnchor info) {
		this.imageData = data;
		this.imageInfo = info;
	}
	
}
