package com.selnotia.biff;

import com.selnotia.picture.Anchor;
import com.selnotia.picture.DrawObject;
import com.selnotia.picture.Drawing;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;

/**
 * A form control drawn on a sheet (check box, option button, list or drop-down box, scroll bar,
 * spinner): a drawn object whose state (CellData) holds its value, the cell it is linked to and
 * the cells its items come from.
 */
public class ControlObj extends com.selnotia.sheet.CellEditor2 {
	private final CellData state;

	protected ControlObj(Drawing drawing, Anchor anchor, short type, CellData state) {
		super(drawing, anchor, type);
		this.state = state;
		if (state instanceof ListControlState)
			((ListControlState) state).control = this;
	}

	{
		// the control's object record names the control its values are written from
		if (header != null)
			header.control = this;
	}

	/** How the user may handle the control: a locked one can't be moved, sized or deleted by the user. */
	public final Handler handler = new Handler();
	/** The control is the drop-down of a feature of the cells (an auto filter's, a pivot field's). */
	private boolean filterControl;
	private boolean visible = true;

	/** A new list state for control, owned by it. */
	private static ListControlState listOf(ControlObj control) {
		ListControlState list = new ListControlState(new Binding(control.sheet, control));
		list.control = control;
		return list;
	}

	protected ControlObj(ControlObj source, CopyContext context) {
		super(source, context);
		this.state = source.state != null ? (CellData) source.state.clone(context) : null;
		if (state instanceof ListControlState)
			((ListControlState) state).control = this;
		this.filterControl = source.filterControl;
		this.visible = source.visible;
		this.handler.setLocked(source.handler.isLocked());
	}

	@Override
	protected com.selnotia.util.Copyable createCopy(CopyContext context) {
		return new ControlObj(this, context);
	}

	/** The control's text (a check box's label), kept in a text record of its own. */
	@Override
	public void setText(String text) {
		attachText();
		super.setText(text);
		// the caption the files write and read is the control's text frame
		if (hyperlink == null)
			hyperlink = this.text;
		hyperlink.content = new com.selnotia.util.TextBuffer(text != null ? text : "");
		if (hyperlink.getBody().getFont(0) == null)
			hyperlink.getBody().setFont(new com.selnotia.format.FontProperties());
	}

	/** The caption: the text frame's text, as a file read gives it, else the text set. */
	@Override
	public String getText() {
		String caption = hyperlink != null ? hyperlink.getText() : null;
		return caption != null && caption.length() > 0 ? caption : super.getText();
	}

	/** A control's hyperlink is its caption (its text frame), as the files' readers set it. */
	@Override
	public void setHyperlink(String caption) {
		setText(caption);
	}

	/**
	 * The control as the cells it is bound to see it: a shape of its sheet, through which its
	 * state reads its list's range and writes its value into its linked cell. It stands on the
	 * control's drawing without being one of its objects.
	 */
	static final class Binding extends ShapeBase {
		Binding(SheetData sheet, ControlObj control) {
			super(sheet, new com.selnotia.picture.DrawingShape.Descriptor(control.getName(), control.type,
					control.getWorkbook(), control.getAnchor()), control.kind);
		}

		private Binding(Binding source, com.selnotia.util.CopyInfo info) {
			super(source, info);
		}

		@Override
		protected com.selnotia.util.Copyable2 createCopy(com.selnotia.util.CopyInfo info) {
			return new Binding(this, info);
		}
	}

	/** A copy's object record names the copy as its control. */
	@Override
	protected void copyFrom(com.selnotia.util.Constraint source, com.selnotia.util.CopyInfo info) {
		super.copyFrom(source, info);
		if (header != null)
			header.control = this;
	}

	/** A control placed by a sheet (a form control, ComboEditor), with the state of a list. */
	protected ControlObj(com.selnotia.sheet.SheetModel sheet, com.selnotia.record.ShapeSpec spec,
			com.selnotia.record.ObjectCreator creator, short kind, boolean loadExisting) {
		super(sheet, spec, creator, kind, loadExisting);
		this.state = listOf(this);
	}

	/** A control of the kind numbered id in group, on the sheet's drawing. */
	protected ControlObj(com.selnotia.sheet.SheetModel sheet, int id, com.selnotia.picture.ObjectGroup group, short kind) throws Exception {
		super(sheet, id, group, kind);
		this.state = listOf(this);
	}

	/** A control as a file loader hands it in. */
	protected ControlObj(com.selnotia.sheet.SheetModel sheet, com.selnotia.record.Loader.Entry entry, short kind) {
		super(sheet, entry, kind);
		this.state = listOf(this);
	}

	/** A control of the factories' kind 20 on the drawing page of sheet. */
	public ControlObj(SheetData sheet, com.selnotia.picture.DrawingPage page) {
		super(page.getDrawing(), null, (short) 20);
		this.state = listOf(this);
		page.addShape(this);
	}

	/**
	 * A drop-down list (type 20) on the cells of anchor, among the controls of the sheet.
	 */
	public ControlObj(SheetData sheet, AnchorInfo anchor) {
		this(sheet, sheet.getOwner(), anchor, (short) 20, false);
	}

	/**
	 * A control of the given type over the cells of area, drawn on the drawing of the sheet's
	 * controls, with the state of a list; with filterControl it is the drop-down of a feature of
	 * the cells (an auto filter's or a pivot field's), not one the user placed.
	 */
	public ControlObj(SheetData sheet, ControlList controls, AnchorInfo area, short type, boolean filterControl) {
		super(controls.getDrawing(), area, type);
		ListControlState list = new ListControlState(new Binding(sheet, this));
		list.control = this;
		this.state = list;
		this.filterControl = filterControl;
	}

	/** The cells the control is placed on, as its anchor gives them; null for one anchored otherwise. */
	public AnchorInfo getPlan() {
		return getAnchor() instanceof AnchorInfo ? (AnchorInfo) getAnchor() : null;
	}

	/** The state of the control as the list views read it (a list's state is its list model). */
	@Override
	public com.selnotia.view.ViewModel getModel() {
		return state instanceof com.selnotia.view.ViewModel ? (com.selnotia.view.ViewModel) state : null;
	}

	@Override
	public boolean isControl() {
		return true;
	}

	public boolean isFilterControl() {
		return filterControl;
	}

	public void setFilterControl(boolean filterControl) {
		this.filterControl = filterControl;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** The sheet the control is on: the one whose drawing it is drawn on. */
	public SheetData getControlSheet() {
		return getWorkbook() != null ? SheetData.of(getWorkbook().getNameKey()) : null;
	}

	/** True when the control is on none of its sheet's controls (detach took it off, or it never was). */
	public boolean isDetached() {
		SheetData sheet = getControlSheet();
		return sheet == null || !sheet.getOwner().contains(this);
	}

	/** Takes the control off its sheet. */
	public void detach() {
		SheetData sheet = getControlSheet();
		if (sheet != null)
			sheet.getOwner().removeControl(this);
	}

	/** How the user may handle a control. */
	/** The cells the items of the control's list come from, given as a formula ("Sheet1!A1:A5"). */
	public void setSourceRange(String range) {
		setRangeFormula(range);
		if (state != null && state.getRangeFormula() == null)
			bindState(range, false);
	}

	/** The cell the control's value is written to, given as a formula ("Sheet1!B1"). */
	public void setLinkedCell(String cell) {
		setLinkFormula(cell);
		if (state != null && state.getLinkFormula() == null)
			bindState(cell, true);
	}

	/**
	 * The state of the control takes the formula of its linked cell (link) or of its list's
	 * range, as a control whose own model took it (a combo's) leaves it without.
	 */
	private void bindState(String formula, boolean link) {
		try {
			if (link)
				state.setFormula(parse(formula), true);
			else
				state.setValue(parse(formula), true);
		} catch (com.selnotia.util.XlsException e) {
			e.printStackTrace();
		}
	}

	/** Reads the formula of the list's range for the control's sheet; a control of the sheet model reads it there. */
	public void setRangeFormula(String formula) {
		try {
			state.setValue(parse(formula), true);
		} catch (com.selnotia.util.XlsException e) {
			throw new IllegalArgumentException("Cannot set the source range " + formula, e);
		}
	}

	/** Reads the formula of the linked cell for the control's sheet. */
	public void setLinkFormula(String formula) {
		try {
			state.setFormula(parse(formula), true);
		} catch (com.selnotia.util.XlsException e) {
			throw new IllegalArgumentException("Cannot set the linked cell " + formula, e);
		}
	}

	/** A formula read for the control's sheet. */
	private Evaluation parse(String formula) {
		com.selnotia.sheet.Workbook book = sheet.getBook();
		return (Evaluation) book.engine.getParser().parse(formula, book, null, 0, 0, 1048576, null,
				book.getSettings().getSyntax());
	}

	/** What describes a control to the view that shows it (WidgetFactory.createControlView). */
	public interface Descriptor {
	}

	public static class Handler {
		private boolean locked;

		public boolean isLocked() {
			return locked;
		}

		/** A locked control can't be moved, sized or deleted by the user. */
		public void setLocked(boolean locked) {
			this.locked = locked;
		}
	}

	/**
	 * What a control read from a file is built from: the control, the sheet it is on, and whether
	 * its link to a cell is kept. A binder binds it when the control is first needed.
	 */
	public static class Recipe {
		/** The control read. */
		public final ControlObj record;
		/** The sheet of the control, whose link table binds it. */
		public final SheetData owner;
		/** The control keeps its link to a cell. */
		public boolean linked;
		private CellRange2 linkRange;

		public Recipe(SheetData owner, ControlObj record) {
			this.owner = owner;
			this.record = record;
		}

		/**
		 * Finds the cell the control is linked to, from the link formula of its state; none when
		 * the control has no link or the formula refers to no cells.
		 */
		public void prepareLink() {
			linkRange = null;
			Evaluation link = record.getState() != null ? record.getState().getLinkFormula() : null;
			if (link == null || owner.book == null)
				return;
			com.selnotia.formula.CellRange cells = owner.book.getTokenVisitor().resolveRange(link, owner, 0, 0, false);
			if (cells != null && cells.firstRow >= 0)
				linkRange = new CellRange2(cells.firstRow, cells.firstCol, cells.lastRow, cells.lastCol);
		}

		/** Builds the control without its link: it keeps its own value. */
		public void buildUnlinked() {
			linked = false;
			linkRange = null;
		}

		/** The cell the control is linked to, once prepareLink found it; else null. */
		public CellRange2 getLinkRange() {
			return linked ? linkRange : null;
		}
	}

	/** The recipe of a control as the sheet's parts that own controls (its auto filter) bind it. */
	public static class ControlInfo extends Recipe {
		public ControlInfo(SheetData owner, ControlObj record) {
			super(owner, record);
		}
	}

	public CellData getState() {
		return state;
	}

	/** The state of the control, as its record is written from it. */
	public CellData getData() {
		return state;
	}

	/** The control is linked to no cell. */
	public boolean isUnlinked() {
		return state == null || state.getLinkFormula() == null;
	}

	/** The state of a list or drop-down box: how it is drawn and how its list drops down. */
	public static class ListControlState extends CellData implements ListModel {
		private ShapeStyle style = new ShapeStyle(0);
		/** 0 a combo box, 1 a drop-down with edit, 2 a simple drop-down. */
		private int dropStyle;
		private boolean editable;
		private int visibleLines = 8;
		private int dropWidth;

		public ListControlState(ShapeBase owner) {
			super(owner);
		}

		protected ListControlState(ListControlState source, CopyInfo info) {
			super(source, info);
			style = source.style;
			dropStyle = source.dropStyle;
			editable = source.editable;
			visibleLines = source.visibleLines;
			dropWidth = source.dropWidth;
			selectionType = source.selectionType;
			selection = source.selection != null ? source.selection.clone() : null;
			options.flags = source.options.flags;
		}

		@Override
		protected Copyable2 copyWith(CopyInfo info) {
			return new ListControlState(this, info);
		}

		public ShapeStyle getStyle() {
			return style;
		}

		public void setStyle(int kind) {
			style = new ShapeStyle(kind);
		}

		public int getDropStyle() {
			return dropStyle;
		}

		public void setDropStyle(int dropStyle) {
			this.dropStyle = dropStyle;
		}

		public boolean isEditable() {
			return editable;
		}

		public void setEditable(boolean editable) {
			this.editable = editable;
		}

		public int getVisibleLines() {
			return visibleLines;
		}

		public void setVisibleLines(int lines) {
			visibleLines = lines;
		}

		public int getDropWidth() {
			return dropWidth;
		}

		public void setDropWidth(int width) {
			dropWidth = width;
		}

		/** The control whose state this is. */
		ControlObj control;
		/** The view that lays out the lines of the list, or null. */
		private ListControlView list;
		/** 0 one line at a time, 1 several (each click toggles a line), 2 several by extension. */
		public int selectionType;
		/** The lines of a list of several selected lines: true for each line selected. */
		public boolean[] selection;
		private final Options options = new Options();
		/** The selection changed since the control was last shown or its link written. */
		private boolean changed;

		public ControlObj getControl() {
			return control;
		}

		/** The context of the book of the control's sheet (its locale, its texts), or null. */
		public com.selnotia.util.CacheOwner getCacheOwner() {
			SheetData sheet = control != null ? control.getControlSheet() : null;
			return sheet != null && sheet.book != null ? sheet.book.getContext() : null;
		}

		/** The number of lines the drop-down shows at once. */
		public int getVisibleCount() {
			return visibleLines;
		}

		public ListControlView getList() {
			return list;
		}

		/** The view that lays out the lines of the list. */
		public void setList(ListControlView list) {
			this.list = list;
		}

		public int getSelectionMode() {
			return selectionType;
		}

		public void setSelectionMode(int mode) {
			selectionType = mode;
		}

		public boolean isMultiSelect() {
			return selectionType != 0;
		}

		/** Several lines may be selected (mode 1), or one at a time (mode 0). */
		public void setMultiSelect(boolean multi) {
			selectionType = multi ? 1 : 0;
		}

		/** The selection type (as getSelectionMode) and the lines selected, true for each. */
		public void setSelection(int type, boolean[] selected) {
			selectionType = type;
			selection = selected;
			changed = true;
			setExtraFlags(type, selected); // as the XLS writer writes a list's selection
			if (model() != null)
				model().selectMulti(type, selected);
		}

		/** Selects the line at index, as setState. */
		public void setSelectedIndex(int index, boolean changed) {
			setState(index, changed);
		}

		/** The option bits of the list as its record keeps them. */
		public Options getOptions() {
			return options;
		}

		/**
		 * Selects the line at index; with changed the control is marked changed, so that its link
		 * and its views follow.
		 */
		public void setState(int index, boolean changed) {
			setSelectedIndex(index);
			if (changed)
				this.changed = true;
			if (model() != null)
				model().select(index - 1, index <= 0); // index: the item's number from 1, 0 for none
			else
				writeIndexValue(index);
		}

		/**
		 * The model of a control that has one of its own (a form control, ComboEditor): the one place
		 * of its values, which the files are written from and read into; null for other controls.
		 */
		private com.selnotia.sheet.CellModelBase model() {
			return control != null && control.getModel() instanceof com.selnotia.sheet.CellModelBase
					? (com.selnotia.sheet.CellModelBase) control.getModel() : null;
		}

		@Override
		public byte readBoolValue() {
			com.selnotia.sheet.CellModelBase m = model();
			if (m == null)
				return super.readBoolValue();
			m.update();
			return m.getChecked();
		}

		/** The linked cell's formula: the model's, for a control that has one. */
		@Override
		public Evaluation getLinkFormula() {
			com.selnotia.sheet.CellModelBase m = model();
			return m != null && m.getLink() instanceof Evaluation ? (Evaluation) m.getLink() : super.getLinkFormula();
		}

		/** The number of the list's items (cLines of its XLS record): the model's, for a control that has one. */
		@Override
		public int getLineCount() {
			return model() != null ? model().getItemCount() : super.getLineCount();
		}

		/** The formula of the list's items: the model's, for a control that has one. */
		@Override
		public Evaluation getRangeFormula() {
			com.selnotia.sheet.CellModelBase m = model();
			return m != null && m.getRange() instanceof Evaluation ? (Evaluation) m.getRange() : super.getRangeFormula();
		}

		/**
		 * The control is drawn in 3-D, as the XLS writer asks it (its fNo3d flags are the
		 * opposite); a control of its own model answers from there.
		 */
		@Override
		public boolean isChecked() {
			return model() != null ? model().isThreeD() : super.isChecked();
		}

		/** A check box's state (0, 1 checked, 2 mixed), as the XLS writer writes it (ftCblsData). */
		@Override
		public byte getObjectType() {
			return model() != null ? model().getChecked() : super.getObjectType();
		}

		@Override
		public void writeBoolValue(byte v) {
			com.selnotia.sheet.CellModelBase m = model();
			if (m == null)
				super.writeBoolValue(v);
			else
				m.setChecked(v);
		}

		@Override
		public int getSelectedIndex() {
			com.selnotia.sheet.CellModelBase m = model();
			if (m == null)
				return super.getSelectedIndex();
			m.update();
			return m.getSelectedIndex() + 1; // the item's number from 1, 0 for none
		}

		public boolean isChanged() {
			return changed;
		}

		public void clearChanged() {
			changed = false;
		}

		/**
		 * The option bits of a list (its LbsData flags): bit 0 the list belongs to a drop-down, bits
		 * 4 and 5 its selection type, bit 3 drawn flat.
		 */
		public static class Options {
			private short flags;

			public short getFlags() {
				return flags;
			}

			public void setFlag(short flag) {
				flags |= flag;
			}

			public void clearFlag(short flag) {
				flags &= ~flag;
			}

			public boolean hasFlag(short flag) {
				return (flags & flag) != 0;
			}
		}
	}
}
