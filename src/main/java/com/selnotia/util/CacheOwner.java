package com.selnotia.util;

import com.selnotia.core.ArrayFormula;
import com.selnotia.core.TaskQueue;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The context that a workbook's objects share: its locale and locale settings, a lock that
 * serializes work on the book, an executor for background work, parsers lent out for reading
 * text, and the cache of locale-dependent entries (resource tables, character sets, formats).
 */
public class CacheOwner {

	/** Largest row and column index of a sheet. */
	public static final int MAX_ROW = 1048575;
	public static final int MAX_COLUMN = 16383;

	/** A date that callers reuse while they hold the lock. */
	public final Date scratchDate = new Date();

	private final int localeId;
	private final Locale locale;
	private final ReentrantLock lock = new ReentrantLock();
	private final ArrayList entries = new ArrayList();
	private final ArrayList freeParsers = new ArrayList();
	private CalendarSystem calendar;
	private ExecutorService executor;
	private TaskQueue taskQueue;
	private int batchDepth;
	private int backgroundJobs;
	private int options;

	public CacheOwner() {
		this(1033, Locale.getDefault());
	}

	public CacheOwner(int localeId, Locale locale) {
		this.localeId = localeId;
		this.locale = locale;
	}

	private int functionSet;

	/**
	 * The set of worksheet functions the formulas of the context are written with, by the file
	 * format version they come from; 0 for the current one.
	 */
	public int getFunctionSet() {
		return functionSet;
	}

	public void setFunctionSet(int functionSet) {
		this.functionSet = functionSet;
	}

	public int getLocaleId() {
		return localeId;
	}

	public Locale getLocale() {
		return locale;
	}

	/** The key that locale-dependent entries of this context are cached under. */
	public int getCacheKey() {
		return getLocaleId();
	}

	public int getMaxRow() {
		return MAX_ROW;
	}

	public int getMaxColumn() {
		return MAX_COLUMN;
	}

	public void lock() {
		lock.lock();
	}

	public boolean tryLock() {
		return lock.tryLock();
	}

	public void unlock() {
		lock.unlock();
	}

	/** Starts a piece of work on the book: the lock is held until end. */
	public void begin() {
		lock();
	}

	public void end() {
		unlock();
	}

	/** Starts a batch of changes; batches nest. */
	public synchronized void beginBatch() {
		batchDepth++;
	}

	public synchronized void endBatch() {
		if (batchDepth > 0)
			batchDepth--;
	}

	public synchronized boolean inBatch() {
		return batchDepth > 0;
	}

	/** Counts a job handed to the executor. */
	public synchronized void beginBackgroundWork() {
		backgroundJobs++;
	}

	public synchronized int getBackgroundJobs() {
		return backgroundJobs;
	}

	/** The queue of tasks run in the background for this context. */
	public synchronized TaskQueue getTaskQueue() {
		if (taskQueue == null)
			taskQueue = new TaskQueue(1, 64);
		return taskQueue;
	}

	/** Forgets the cached entries, which are made anew on their next use. */
	public void clearCaches() {
		synchronized (entries) {
			entries.clear();
		}
	}

	/** Ends the background work and forgets the cached entries. */
	public void dispose() {
		synchronized (this) {
			if (executor != null)
				executor.shutdown();
			executor = null;
		}
		synchronized (entries) {
			entries.clear();
		}
	}

	/** The executor of background work: one daemon thread. */
	public synchronized ExecutorService getExecutor() {
		if (executor == null)
			executor = Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "selnotia-background");
				t.setDaemon(true);
				return t;
			});
		return executor;
	}

	public synchronized boolean getOption(int flag) {
		return (options & flag) != 0;
	}

	public synchronized void setOption(int flag, boolean on) {
		options = on ? options | flag : options & ~flag;
	}

	/** The options entries typed into cells are read with: the option flags of the owner. */
	public synchronized int getEntryMode() {
		return options;
	}

	/** The calendar formulas of the book are read with. */
	public CalendarSystem getFormulaOptions() {
		return getCalendarSystem();
	}

	public synchronized CalendarSystem getCalendarSystem() {
		if (calendar == null)
			calendar = new CalendarSystem(getLocaleId(), getLocale());
		return calendar;
	}

	/** The settings values of the style id are read and written with: the locale's. */
	public CalendarSystem getCalendarSystem(int styleId) {
		return getCalendarSystem();
	}

	/** The date and time formats of this context's locale. */
	public FormatSpec getFormatSpec() {
		return Defaults.getFormatHandler().createFormat(this, getLocaleId(), 0);
	}

	public CalendarSystem getOptions() {
		return getCalendarSystem();
	}

	public CalendarSystem calendarSystemFor(int styleId) {
		return getCalendarSystem(styleId);
	}

	/** The settings number formats of the style id are written with. */
	public CalendarSystem getFormat(int styleId) {
		return getCalendarSystem(styleId);
	}

	/** The built-in number formats of the owner's locale, made on first use. */
	public synchronized com.selnotia.core.FormatTable getFormats() {
		if (formats == null)
			formats = new com.selnotia.core.FormatTable(getLocaleId());
		return formats;
	}

	private com.selnotia.core.FormatTable formats;

	/** A parser over text, to hand back with releaseParser. */
	public StringParser getParser(String text) {
		StringParser parser;
		synchronized (freeParsers) {
			int n = freeParsers.size();
			parser = n > 0 ? (StringParser) freeParsers.remove(n - 1) : new StringParser(this);
		}
		parser.setInput(text);
		return parser;
	}

	/** A parser of this context, kept by its caller. */
	public StringParser getStringParser() {
		return new StringParser(this);
	}

	public void releaseParser(StringParser parser) {
		synchronized (freeParsers) {
			freeParsers.add(parser);
		}
	}

	public StringParser acquireName(String name) {
		return getParser(name);
	}

	public void releaseName(StringParser name) {
		releaseParser(name);
	}

	/** Writes value in the general number style into target. */
	public void formatNumber(double value, ArrayFormula target, int numberStyle) {
		String text = MatrixCell.formatGeneral(value);
		char decimal = getCalendarSystem().decimalSep.value;
		target.append(decimal == '.' ? text : text.replace('.', decimal));
	}

	public CacheEntry findCacheEntry(int type, int variant, int cacheKey) {
		synchronized (entries) {
			for (int i = entries.size(); --i >= 0;) {
				CacheEntry e = (CacheEntry) entries.get(i);
				if (e.matches(type, variant, cacheKey))
					return e;
			}
		}
		return null;
	}

	public CacheEntry findEntry(int type, int variant, int cacheKey) {
		return findCacheEntry(type, variant, cacheKey);
	}

	public CacheEntry get(int type, int variant, int cacheKey) {
		return findCacheEntry(type, variant, cacheKey);
	}

	public CacheEntry lookup(int type, int variant, int cacheKey) {
		return findCacheEntry(type, variant, cacheKey);
	}

	public void addCacheEntry(CacheEntry entry) {
		synchronized (entries) {
			entries.add(entry);
		}
	}

	public void addEntry(CacheEntry entry) {
		addCacheEntry(entry);
	}

	public void register(CacheEntry entry) {
		addCacheEntry(entry);
	}
}
