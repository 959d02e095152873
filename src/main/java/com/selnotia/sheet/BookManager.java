package com.selnotia.sheet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * What a workbook keeps of its module: the module's calculation engine (the session's formula
 * evaluator), the books open in the module, which one a reference by name finds, and the hook that
 * is active while a view edits.
 */
public class BookManager {
	/** The books open in each module, held weakly: a book holds its module, which else stays in the map for good. */
	private static final WeakHashMap<Object, ArrayList<WeakReference<Workbook>>> OPEN = new WeakHashMap<Object, ArrayList<WeakReference<Workbook>>>();

	final com.selnotia.util.Module module;
	private Workbook book;
	/** The calculation engine of the module; all its books share it. */
	public final FormulaEvaluator calculator;
	/** The hook of the view that edits the book now, or null. */
	public Hook activeHook;
	public final ChangeTracker changeTracker = new ChangeTracker();

	private BookManager(com.selnotia.util.Module module) {
		this.module = module;
		FormulaEvaluator session = module instanceof com.selnotia.core.Sheet2
				? ManagedWorkbook.forSession((com.selnotia.core.Sheet2) module) : null;
		this.calculator = session != null ? session.getDelegate() : new com.selnotia.formula.impl.DefaultEvaluator();
	}

	/** The manager of a book of the module. */
	public static BookManager of(com.selnotia.util.Module module) {
		return new BookManager(module);
	}

	public void register(Workbook book) {
		this.book = book;
		synchronized (OPEN) {
			ArrayList<WeakReference<Workbook>> books = OPEN.get(module);
			if (books == null)
				OPEN.put(module, books = new ArrayList<WeakReference<Workbook>>());
			if (indexOf(books, book) < 0)
				books.add(new WeakReference<Workbook>(book));
		}
		if (calculator != null)
			calculator.register(book);
	}

	public void unregister(Workbook book) {
		synchronized (OPEN) {
			ArrayList<WeakReference<Workbook>> books = OPEN.get(module);
			int at = books == null ? -1 : indexOf(books, book);
			if (at >= 0)
				books.remove(at);
		}
		if (calculator != null)
			calculator.close(book);
	}

	/** The formula engine of the book. */
	public FormulaEngine getFormulaEngine() {
		return (FormulaEngine) book.getTokenVisitor();
	}

	/** The open book of the module with that file name (or short file name), or null. */
	public BookHandle findBook(String name) {
		synchronized (OPEN) {
			ArrayList<WeakReference<Workbook>> books = OPEN.get(module);
			if (books != null)
				for (WeakReference<Workbook> r : books) {
					Workbook b = r.get();
					if (b != null && (name.equalsIgnoreCase(b.getFileName()) || name.equalsIgnoreCase(b.getShortFileName())))
						return b;
				}
		}
		return null;
	}

	private static int indexOf(ArrayList<WeakReference<Workbook>> books, Workbook book) {
		for (int i = 0; i < books.size(); i++)
			if (books.get(i).get() == book)
				return i;
		return -1;
	}

	/** The book's sheets or structure changed: its formulas are calculated again when due. */
	public void bookChanged() {
		changeTracker.changed();
		if (calculator != null && book != null)
			calculator.contentChanged(book);
	}

	public void namesChanged() {
		bookChanged();
	}

	public BookCopyOptions getCopyOptions() {
		return new BookCopyOptions(book, book);
	}
}
