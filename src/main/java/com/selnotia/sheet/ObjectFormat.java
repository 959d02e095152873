package com.selnotia.sheet;

import com.selnotia.graphics.Session;
import com.selnotia.ui.BookContext;
import com.selnotia.view.ViewFormat;

public class ObjectFormat extends ViewFormat {

	public static final ViewFormat.Flag flagA = new ViewFormat.Flag();
	public static final ViewFormat.Flag flagB = new ViewFormat.Flag();
	public static final ViewFormat.Flag flagC = new ViewFormat.Flag();
	public static final ViewFormat.Flag flagD = new ViewFormat.Flag();
	public static final ViewFormat.Flag flagE = new ViewFormat.Flag();
	public static final ViewFormat.Flag flagF = new ViewFormat.Flag();
	public static final ViewFormat.Flag flagG = new ViewFormat.Flag();
	public static final ViewFormat.Flag flagH = new ViewFormat.Flag();
	public static final ViewFormat.Flag flagI = new ViewFormat.Flag();
	public static final ViewFormat.Flag flagJ = new ViewFormat.Flag();

	/** What a drag of a selection moves: its cells, whole rows, whole columns, or a picture. */
	public static final ViewFormat.Type CELLS = new ViewFormat.Type();
	public static final ViewFormat.Type ROWS = new ViewFormat.Type();
	public static final ViewFormat.Type COLUMNS = new ViewFormat.Type();
	public static final ViewFormat.Type PICTURE = new ViewFormat.Type();

	/** The kind and the flag of the format of a pivot field's button (its drop-down drawn on the view). */
	public static final com.selnotia.objects.mapping.ExternalMapper DEFAULT_FORMAT = new com.selnotia.objects.mapping.ExternalMapper();
	public static final com.selnotia.objects.mapping.InternalMapper ALTERNATE_FORMAT = new com.selnotia.objects.mapping.InternalMapper();

	protected Workbook book;
	protected SheetCalc format;

	/**
	 * Builds a fresh SheetCalc from the container's environment, so each object starts with a
	 * format of its own.
	 */
	private ObjectFormat(BookContext owner, ViewFormat.Type child) {
		super(owner, child);
		BookHolder context = (BookHolder) owner;
		this.book = context.getContainer().getWorkbook();

		// create a default expression format
		this.format = new SheetCalc(
				context.getContainer().getEnvironment());
	}

	/**
	 * Chains to the private constructor first, which creates the format that source is then copied
	 * into through the book's copy context.
	 */
	public ObjectFormat(BookContext owner, ViewFormat.Type child, SheetCalc source) {
		this(owner, child);

		// give the expression a copy of the source format
		this.format.copy(source, this.book.getCopyContext());
	}

	/**
	 * The format of a drag of the part of a selection hit (edge is CELLS, ROWS, COLUMNS or
	 * PICTURE), over a calculation view of the selection's ranges.
	 */
	public ObjectFormat(BookContext owner, com.selnotia.view.ObjectHandler.Edge edge, RangeSelection selection) {
		this(owner, (ViewFormat.Type) edge, selection.owner.copyFormat((SheetCalc) null));
	}

	/**
	 * This constructor leaves book and format null.
	 */
	public ObjectFormat(Object source, ViewFormat.Type type, ViewFormat.Flag semantics,
			int topRow, int leftColumn, Session driver) {
		super(source, type, semantics, topRow, leftColumn, driver);
	}

}
