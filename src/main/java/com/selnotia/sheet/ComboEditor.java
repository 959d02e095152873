/*
 * Provides a drop-down form control on a sheet. ComboEditor holds the control's ComboModel, its
 * linked-cell and list-range formulas, a value string and extra data, and keeps a singly linked
 * list of the DropButton views that show it. Each DropButton joins that list when built and leaves
 * it in dispose, and refresh repaints every listed button before updating the model. A
 * ButtonHandler offers its ClickAction when nothing else takes the input, and the action hit-tests
 * the button and presses it. ComboModel forwards list entries and selection to a CellData, while
 * its base methods reach the inherited behaviour.
 */
package com.selnotia.sheet;

import com.selnotia.core.ArrayFormula;
import com.selnotia.core.BookException;
import com.selnotia.biff.CopyContext;
import com.selnotia.util.Copyable;
import com.selnotia.core.Duplicable;
import com.selnotia.core.TextUtil;
import com.selnotia.graphics.Bounds;
import com.selnotia.graphics.Canvas;
import com.selnotia.format.FontProperties;
import com.selnotia.graphics.Palette;
import com.selnotia.graphics.Session;
import com.selnotia.record.Loader;
import com.selnotia.record.ObjectCreator;
import com.selnotia.record.ShapeSpec;
import com.selnotia.util.ByteUtils;
import com.selnotia.view.InputHandler;
import com.selnotia.view.InputState;
import com.selnotia.view.ViewModel;
import com.selnotia.view.ViewWrapper;

import java.util.HashMap;

public class ComboEditor extends com.selnotia.biff.ControlObj implements CellValueSource {
	/**
	 * State of a ButtonHandler: isOver tests whether the pointer is on the button, and activate
	 * presses the button at that point.
	 */
	public static class ClickAction extends InputState {
		@Override
		public boolean activate() {
			// While inactive or in phase 3 the click is not taken, and the parent handler's
			// default handling gives the result instead.
			if (isInactive() || getPhase() == 3)
				return handler.getParentHandler().handleDefault();
			((DropButton) getTarget()).press(getX(), getY());
			return true;
		}

		@Override
		public boolean usesHighlight() {
			return true;
		}

		@Override
		public boolean bypassesCache() {
			return true;
		}

		@Override
		public boolean isOver() {
			if (isInactive())
				return false;
			DropButton button = (DropButton) getTarget();
			// Attributes are set again on every hit test, 12 in any mode but 2 and 0 in mode 2, so
			// they follow a change of mode.
			setAttributes((button.getComboModel().getMode() != 2)
					? (short) 12
					: (short) 0);
			// The hit test is the button's own isInside, so in mode 2 only the corner box counts.
			return button.isInside(getX(), getY());
		}

		ClickAction(ButtonHandler owner) {
			super(owner, (short) 12, false);
		}
	}

	public static class ButtonHandler extends InputHandler {
		DropButton owner;
		protected ClickAction action;

		@Override
		protected final Duplicable createCopy(CopyContext context) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected final void copyFrom(Copyable source, CopyContext context) {
			throw new UnsupportedOperationException();
		}

		/**
		 * The click action is offered only when the inherited search finds nothing and the pointer
		 * is over the button; it is written to slot 0, so states needs at least one element.
		 */
		@Override
		protected boolean findState(InputState[] states) {
			boolean found = super.findState(states);
			if (!found && action.isOver()) {
				states[0] = action;
				found = true;
			}
			return found;
		}

		/**
		 * Overridable, so a subclass can give the handler its own ClickAction; the constructor
		 * calls it once.
		 */
		public ClickAction createAction() {
			return new ClickAction(this);
		}

		public ButtonHandler(DropButton button) {
			super(button);
			owner = button;
			action = createAction();
		}
	}

	/**
	 * One on-screen view of a ComboEditor inside a ShapeEditor host, painted as a field with a
	 * drop arrow or, in mode 2, only as a corner box.
	 */
	public static class DropButton extends ViewWrapper {
		/**
		 * Link in the owner's singly linked list of buttons, whose head is the owner's buttonHead.
		 */
		public DropButton nextButton;
		public ComboEditor owner;
		public ShapeEditor host;
		public ChangeListener listener;
		/**
		 * While true the button is drawn pressed and the arrow shifts one pixel right and down.
		 */
		public boolean pressed = false;
		FontProperties label;
		/**
		 * Rectangle reused by paintText on each draw.
		 */
		Bounds textPainter = new Bounds();

		@Override
		protected Duplicable createCopy(CopyContext context) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected final void copyFrom(Copyable source, CopyContext context) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void dispose() {
			// Unlinking first keeps the owner's refresh from repainting a disposed button.
			owner.removeButton(this);
			super.dispose();
		}

		/** The control the button belongs to. */
		public ComboEditor getComponent() {
			return owner;
		}

		public ComboModel getComboModel() {
			return (ComboModel) getViewModel();
		}

		@Override
		public Palette getPalette() {
			return host.getParent().view.getPalette();
		}

		public FontProperties getFont() {
			return label;
		}

		public Session getSession() {
			return host.getSession();
		}

		/**
		 * Outside mode 2 the whole session area is a hit; in mode 2 only the bottom-right square
		 * of getBoxSize pixels. With a 100 by 20 session and box size 16, a hit needs x from 84 to
		 * 99 and y from 4 to 19.
		 */
		public boolean isInside(int x, int y) {
			int w = getSession().width(), h = getSession().height();
			if (getComboModel().getMode() != 2)
				return (x >= 0) && (y >= 0) && (x < w) && (y < h);
			int size = getBoxSize();
			return (x >= w - size) && (y >= h - size) && (x < w) && (y < h);
		}

		/**
		 * Repaints only when the state actually changes, but the listener hears of every release.
		 */
		public void release() {
			if (pressed) {
				pressed = false;
				repaint();
			}
			if (listener != null)
				listener.buttonReleased();
		}

		/**
		 * Repaints the whole container as well as the button before telling the listener where it
		 * was pressed.
		 */
		public void press(int x, int y) {
			pressed = true;
			repaint();
			host.container.repaintAll();
			if (listener != null)
				listener.buttonPressed(x, y);
		}

		/**
		 * The default font size times the layout scale over 1440, rounded half up by adding 0.5
		 * before truncation: size 200 at scale 96 gives 13.33 + 0.5, so 13.
		 */
		public int getScaledSize() {
			return (int) ((double) owner.sheet.defaultFont.getSize() * getPageLayout().scale / 1440.0 + 0.5);
		}

		public PageLayout getPageLayout() {
			return host.container.getLayout(host.container.getActiveView().getIndex(),
					123);
		}

		@Override
		public void paint(Canvas ca, int x, int y, int w, int h) {
			// offset is the gap from the right and bottom edges to the button: 1 for a plain
			// field, 2 with a frame, 0 in mode 2.
			int offset = 1;
			// h1 is fixed while offset is still 1, so with a frame the square stays height − 2 and
			// only its position moves by one.
			int h1 = getSession().height() - offset * 2;
			int lnw = getComboModel().getMode();
			int inset = getInset(lnw);
			if (lnw != 2) {
				if (((ComboModel) getViewModel()).hasBorder()) {
					ca.drawFrame(0, 0, getSession().width(), getSession().height(), false, 1);
					offset = 2;
				} else {
					ca.setLineColor(4);
					ca.setFillColor(1);
					ca.drawRect(0, 0, getSession().width(), getSession().height());
				}
				paintText(ca, x, y, w, h);
			} else {
				// Mode 2 paints no background or text, only a square of getBoxSize flush with the
				// corner.
				h1 = getBoxSize();
				offset = 0;
			}

			// A framed 100 by 20 field gives h1 18, ox 100 − 2 − 18 = 80 and oy 0; in mode 2 with
			// box 16 and inset 1, ox is 85 and oy is 5.
			int ox = getSession().width() - offset - h1 + inset;
			int oy = getSession().height() - offset - h1 + inset;
			ca.drawButton(ox, oy, h1, h1, pressed);
			// down-pointing arrow inside the button box
			int as = (h1 - 4) / 4 * 2 | 1;
			// Centres the arrow in the box; for the framed example ox = 80 + (18 − 7 − 1)/2 = 85
			// and oy = 0 + (18 − 4)/2 + 1 = 8.
			ox += (h1 - as - 1) / 2;
			oy += (h1 - (as + 1) / 2) / 2 + 1;
			if (pressed) {
				ox++;
				oy++;
			}
			// The polygon runs left top, the tip half a width further right and down, right top,
			// then back to the start: with ox 85, oy 8 and width 7 that is (85,8), (89,12),
			// (93,8), (85,8).
			xPoints[3] = xPoints[0] = ox;
			yPoints[3] = yPoints[0] = oy;
			xPoints[1] = ox + (as + 1) / 2;
			yPoints[1] = oy + (as + 1) / 2;
			xPoints[2] = ox + as + 1;
			yPoints[2] = oy;
			// Fill and outline use the same colour: the sheet highlight when enabled, 3 otherwise.
			int lw = getComboModel().getArrowColor();
			ca.setLineColor(lw);
			ca.setFillColor(lw);
			ca.fillPolygon(xPoints, yPoints, 4);
			ca.drawPolygon(xPoints, yPoints, 4);
			// The base paint runs last, over the field and arrow.
			super.paint(ca, x, y, w, h);
		}

		/**
		 * Text goes in the given area shrunk by 8 at the sides and by dy, half the spare height,
		 * then widened by one; h 20 with font height 12 gives dy 4.
		 */
		void paintText(Canvas ca, int x, int y, int w, int h) {
			ca.setFont(getFont());
			int dy = (h - ca.getFontHeight()) / 2;
			textPainter.set(x, y, w, h);
			textPainter.grow(-8, -dy);
			textPainter.width++;
			ca.drawText(getComboModel().getEntry(getComboModel().getSelectedIndex(), true), textPainter, 0L);
		}

		/**
		 * 1 only in mode 2, moving the corner box one pixel further in.
		 */
		protected int getInset(int lnw) {
			return (lnw != 2 ? 0 : 1);
		}

		protected int getBoxSize() {
			return ByteUtils.scaleToFit(getSession().width(), getSession().height(), getScaledSize());
		}

		/**
		 * Point arrays reused across paints for the four-point arrow.
		 */
		int[] xPoints = new int[4];
		int[] yPoints = new int[4];

		/**
		 * host.model must be a ComboEditor; the button joins that editor's list here and leaves it
		 * in dispose, and its label carries the control's display name.
		 */
		public DropButton(ShapeEditor host) {
			super(((CellEditor2) host.getEditor()).getModel(), host.props);
			label = new FontProperties(host.props.getFont());
			this.host = host;
			owner = (ComboEditor) host.model;
			owner.addButton(this);
			this.listener = host.container.createListener(this);
			handler = new ButtonHandler(this);
			handler.setContext(host.container.getControl().getContext());
			String name = TextUtil.toDisplayText(getComponent().getName());
			label.set(160, name, false, false);
		}

	}

	/**
	 * An inner class, so each model is tied to one ComboEditor. Entries, count, selection and
	 * update go to data, while the base methods reach the inherited CellModelBase versions.
	 */
	public class ComboModel extends CellModelBase {
		int arrowSize = 8, padding = 0, mode = 0;
		CellData data;
		boolean enabled = false;

		@Override
		protected Duplicable createCopy(CopyContext context) {
			// The copy is made as an inner instance of the editor that findCopy returns for
			// context, so it belongs to the copied editor.
			return ((ComboEditor) ComboEditor.this.findCopy(context)).new ComboModel(this, context);
		}

		@Override
		protected void copyFrom(Copyable source, CopyContext context) {
			ComboModel cell = (ComboModel) source;
			arrowSize = cell.arrowSize;
			padding = cell.padding;
			mode = cell.mode;
			enabled = cell.enabled;
			// data is cloned through the same context, and super.copyFrom runs after these fields
			// are set.
			data = (CellData) cell.data.clone(context);
			super.copyFrom(source, context);
		}

		@Override
		public ArrayFormula getEntry(int ref, boolean add) {
			return data.getEntry(ref, add);
		}

		public int getArrowColor() {
			// Used for the drop arrow.
			return (isEnabled() ? SheetModel.getHighlightColor() : 3);
		}

		public CellData getData() {
			return data;
		}

		public int getStart() {
			return data.getStart();
		}

		public int getEnd() {
			return data.getEnd();
		}

		@Override
		public int getItemCount() {
			return data.getItemCount();
		}

		@Override
		public int getSelectedIndex() {
			return data.getSelectedIndex();
		}

		public int getMode() {
			return mode;
		}

		public boolean isEnabled() {
			return enabled;
		}

		@Override
		public void update() {
			data.update();
		}

		public void setData(CellData data) {
			this.data = data;
		}

		/** A new list for a control made in a book of the settings: empty until read from its cells. */
		public void setData(Workbook.Settings settings) {
			setData(new CellData(this));
		}

		public void setArrowSize(int size) {
			arrowSize = size;
		}

		public void setPadding(int pad) {
			padding = pad;
		}

		@Override
		public void select(int ref, boolean delete) {
			data.select(ref, delete);
		}

		public void setMode(int mode) {
			// Values outside 0 to 3 become 0, so 5 or −1 store 0.
			if (mode < 0 || mode > 3)
				mode = 0;
			this.mode = mode;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		/**
		 * Reaches the inherited entry lookup, bypassing getEntry's forwarding to data; the other
		 * base methods do the same for count, selection, update and select.
		 */
		public ArrayFormula getBaseEntry(int ref, boolean add) {
			return super.getEntry(ref, add);
		}

		public int getArrowSize() {
			return arrowSize;
		}

		public int getPadding() {
			return padding;
		}

		public int getBaseCount() {
			return super.getItemCount();
		}

		public int getBaseSelection() {
			return super.getSelectedIndex();
		}

		public void baseUpdate() {
			super.update();
		}

		public void baseSelect(int ref, boolean delete) {
			super.select(ref, delete);
		}

		protected ComboModel(ComboModel cell, CopyContext context) {
			super(cell, context);
		}

		public ComboModel(CellEditor2 owner) {
			super(owner);
			// Data is set at once so the forwarding methods have a list from the start.
			setData(new CellData(this));
		}

	}

	/** The sheet the drop-down is on, whose protection says what its user may do with it. */
	public SheetModel permissions;

	protected ComboEditor(ComboEditor source, CopyContext context) {
		super(source, context);
		// The copy shares the source's sheet reference.
		permissions = source.permissions;
	}

	public ComboEditor(SheetModel s, ObjectCreator creator) {
		// Builds a drop-down of type 20 from the sheet's shape spec, without loading an existing
		// one.
		this(s, s.getShapeSpec(), creator, (short) 20, false);
	}

	public ComboEditor(SheetModel s, int flag) throws Exception {
		super(s, flag, s.getShapeSpec().getFlags(),
				(short) 20);
		permissions = s;

		// Each constructor but the copy one builds a fresh model and gives it data the same way,
		// after the base constructor.
		model = new ComboModel(this);
		model.setData(s.book.getSettings());
	}

	public ComboEditor(SheetModel s, ShapeSpec spec, ObjectCreator creator, short type,
			boolean loadExisting) {
		super(s, spec, creator, type, loadExisting);
		permissions = s;
		model = new ComboModel(this);
		model.setData(s.book.getSettings());
	}

	ComboEditor(SheetModel s, Loader.Entry entry) {
		super(s, entry, (short) 20);
		permissions = s;
		model = new ComboModel(this);
		model.setData(s.book.getSettings());
	}

	@Override
	protected Duplicable createCopy(CopyContext context) {
		return new ComboEditor(this, context);
	}

	@Override
	protected void copyFrom(Copyable source, CopyContext context) {
		ComboEditor other = (ComboEditor) source;
		// model is replaced before the inherited copy runs; extras entries are added into this
		// copy's own map, while value and dirty are taken over as they are.
		model = (ComboModel) FormulaWriter.copy((Copyable) other.model,
				context);
		super.copyFrom(source, context);
		value = other.value;
		if (other.extras != null)
			getExtras().putAll(other.extras);
		dirty = other.dirty;
	}

	private void addButton(DropButton button) {
		// Prepends, so the newest button is visited first.
		button.nextButton = buttonHead;
		buttonHead = button;
	}

	private DropButton buttonHead;

	@Override
	public CellValueSource getValueSource() {
		return this;
	}

	@Override
	public String getValueText(int i) {
		return "";
	}

	public int getFontSize() {
		return sheet.defaultFont.getSize();
	}

	public int getDefaultFontSize() {
		return sheet.defaultFont.getSize();
	}

	public boolean isAnchorCell(int column, int row) {
		// Only in mode 2 can a cell be the anchor: true when it matches the shape anchor's column
		// and row.
		if (model.getMode() != 2)
			return false;
		ChartAnchor anchor = shape.getAnchor();
		return column == anchor.getColumn() && row == anchor.getRow();
	}

	@Override
	public ViewModel getModel() {
		return model;
	}
	private ComboModel model;

	@Override
	public boolean isSelectable() {
		// Mode 2 controls cannot be selected.
		return model.getMode() != 2;
	}

	@Override
	public void refresh() {
		// Buttons repaint first, then the model updates its list, then the inherited refresh runs.
		for (DropButton button = buttonHead; button != null; button = button.nextButton)
			button.repaint();
		model.update();
		super.refresh();
	}

	private void removeButton(DropButton button) {
		// Unlinks the first match only; a button not in the list leaves it unchanged.
		if (buttonHead != button) {
			for (DropButton prev = buttonHead; prev != null; prev = prev.nextButton) {
				if (prev.nextButton == button) {
					prev.nextButton = button.nextButton;
					break;
				}
			}
		} else {
			buttonHead = button.nextButton;
		}
	}

	@Override
	public CellAnchor getCellAnchor(int flag) {
		return model.getCellAnchor(flag);
	}

	@Override
	public Anchorable getAnchorable(int flag) {
		return model.getAnchorable(flag);
	}

	@Override
	public int getAnchorCount() {
		return model.getAnchorCount();
	}

	public void setRangeFormula(String formulastr) {
		Workbook _book = sheet.getBook();
		try {
			// On a parse error the stack trace is printed and the range stays as it was; other
			// exceptions are not caught here.
			CellAnchor anchor = _book.engine.getParser().parse(formulastr, _book, null, 0, 0, 12288,
					null, _book.getSettings().getSyntax());
			model.setRange(anchor, true);
		} catch (FormulaException e1) {
			e1.printStackTrace();
		} catch (BookException e2) {
			e2.printStackTrace();
		}
	}

	public String getRangeFormula() {
		Workbook _book = sheet.getBook();
		try {
			CellAnchor anchor = model.getRange();
			// null both when no range is set and when formatting throws.
			if (anchor == null)
				return null;
			return _book.getCalcEngine().format(anchor, _book, null, 0, 0, _book
					.getSettings().getSyntax()).toString();
		} catch (Exception e) {
			return null;
		}
	}

	public void setLinkFormula(String formulastr) {
		Workbook _book = sheet.getBook();
		try {
			// Same as setRangeFormula but with flag 1048576; any exception is caught and printed,
			// leaving the link unchanged.
			CellAnchor anchor = _book.engine.getParser().parse(formulastr, _book, null, 0, 0,
					1048576, null, _book.getSettings().getSyntax());
			model.setLink(anchor, true);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

	public String getLinkFormula() {
		Workbook _book = sheet.getBook();
		try {
			// null when no link is set or formatting fails.
			CellAnchor anchor = model.getLink();
			if (anchor == null)
				return null;
			return _book.getCalcEngine().format(anchor, _book, null, 0, 0, _book
					.getSettings().getSyntax()).toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Set only by setValue and copyFrom; not derived from the model.
	 */
	private String value;

	@Override
	public boolean isControl() {
		return true;
	}

	public String getValueString() {
		return value;
	}

	public void setValue(String v) {
		value = v;
	}

	// Extra key/value data, created on first use.
	private HashMap extras;

	public HashMap getExtras() {
		// Created on the first call, so getExtras never returns null.
		if (extras == null) {
			extras = new HashMap();
		}
		return extras;
	}

	/**
	 * Changed only by setDirty and copyFrom.
	 */
	private boolean dirty = false;

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	/** The formula of the cell linked to the control's value (a check box's FmlaLink). */
	public String getFormula() {
		// Same result as getLinkedCell: both read the link formula.
		return getLinkFormula();
	}

	public void setFormula(String formula) {
		setLinkFormula(formula);
	}

	/** The format of the control: its fill and line, and its control type (18 a list, 20 a drop-down). */
	public ShapeFormat format;
	/** The OBJ record type of the control, as the files give it. */
	public short objectType;
	/** What measures the control on its sheet for a file reader (the cells its anchor covers). */
	public Object painter;

	/** Gives the control its format: the shape's own, of the control's kind. */
	public void initFormat() {
		// An existing lineStyle is reused; format then refers to the same object, and its type and
		// objectType both take kind.
		if (lineStyle == null)
			lineStyle = new ShapeFormat(this);
		format = lineStyle;
		format.attachShape(this);
		format.type = kind;
		objectType = kind;
	}

	/** The id of the control among the sheet's shapes. */
	public int getShapeId() {
		return getId();
	}

	/** The formula of the linked cell (FmlaLink). */
	public String getLinkedCell() {
		return getLinkFormula();
	}

	/** The formula of the range of the list's items (FmlaRange). */
	public String getListRange() {
		return getRangeFormula();
	}

	public void setDisplayFormula(String formula) {
		setRangeFormula(formula);
	}

	/** The pictures the control is filled with, by relation id: kept with its extra data. */
	public java.util.HashMap getImages() {
		// The same map as getExtras, so images and extra data share keys.
		return getExtras();
	}

	/** Sets the control up once it is placed: it joins the sheet's drawing and reads its cells. */
	public void initialize() {
		// The object is registered before the model reads its cells.
		registerObject();
		model.update();
	}
}
