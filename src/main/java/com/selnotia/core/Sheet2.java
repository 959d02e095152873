/*
 * Keeps the shared state of one calculation session: its locale, code page, context and engine,
 * its format tables, and pools of tokens, lexers and text buffers that it reuses. It also acts as
 * a reentrant lock keyed on an owner object, counting nested holds, and fires release
 * notifications to listeners when the last hold is given up. Each constructed instance is recorded
 * in a static weak registry that findCurrent searches. Named instances are also kept in a static
 * linked list, so switchTo can move a sink onto a shared named instance and carry the caller's
 * hold count across. All static state is guarded by LOCK.
 */
package com.selnotia.core;

import com.selnotia.biff.CopyContext;
import com.selnotia.util.Copyable;
import com.selnotia.util.TextBuffer;
import java.util.Date;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Locale;

public class Sheet2 extends Replicable implements CalcContext, com.selnotia.util.Module {
	/**
	 * Guards the static named list, the weak registry, the slot counter and creation of the shared
	 * queue; the per-instance lock state uses the instance's own monitor instead.
	 */
	private static final Object LOCK = new Object();
	/**
	 * Top of a singly linked list of named instances, chained through next; pushInstance adds at
	 * the front and removeInstance unlinks.
	 */
	private static Sheet2 head;
	/**
	 * Both constructors replace this with a new node for the new instance, placed in front of the
	 * pruned previous list; findCurrent walks it.
	 */
	private static WeakList weakRegistry;
	/**
	 * Volatile so that the unlocked first check in initQueue sees a fully published queue.
	 */
	private static volatile TaskQueue sharedQueue;
	/**
	 * Incremented by nextId; setSlot also reads it to decide how far to grow the slots array.
	 */
	private static int slotCounter;

	private final Notifier releaser;
	private final int localeId;
	private final int codePage;
	private final short charset;
	private final Context context;
	private final Engine engine;
	private final Dispatcher listeners;
	private final SinkList sinks;
	private final Registry registry;
	private final ObjectPool objectPool;
	private final boolean initialized;

	final Slot[] workers = new Slot[4];
	final Encoder encoder;
	final Date created;
	final Counters counters;
	final ArrayFormula keyBuffer;
	final ArrayFormula valueBuffer;
	public final Pool sharedPool = new Pool();
	final Formatter scratchFormatter = new Formatter();
	final Pool tempPool = new Pool();
	private final Formatter numberFormatter;
	public final Settings settings;
	public final FormatTable fonts;
	public final FormatTable formats;
	private Object[] slots;
	private Sheet2 next;
	private TextBuffer freeStrings;
	private TextBuffer freeBuffers;
	private Object owner;
	/**
	 * Number of nested holds by owner: a repeat lock by the owner adds one, and unlock clears
	 * owner when the count reaches zero.
	 */
	private int holdCount;
	private String name;
	private String prefix;
	private String userName;
	/**
	 * Number of threads blocked in lock's wait; unlock notifies only when it is nonzero, and
	 * checkInterrupted throws while it is positive.
	 */
	private int waiting;
	private TaskQueue queue;
	private int openCount;
	private short mode;
	private int revision;
	private ParseOptions parseOptions;
	/**
	 * Stack of returned lexers, guarded by synchronizing on the list itself rather than on the
	 * instance.
	 */
	private final java.util.ArrayList freeLexers = new java.util.ArrayList();
	public boolean ready;
	public boolean autoCalc;

	/** The built-in number formats of the file formats, by their index (General at 0). */
	public static final class Builtins {
		public final com.selnotia.util.BuiltinFormat[] entries;

		/** One entry an index up to the last built-in format; the indices without one hold null. */
		Builtins() {
			// Two passes: the first finds the highest index below 256 that has a format code, so
			// the array is sized to it; a last code at index 49 gives count 50.
			int count = 0;
			for (int i = 0; i < 256; i++)
				if (com.selnotia.util.BuiltinFormat.formatCode(i) != null)
					count = i + 1;
			entries = new com.selnotia.util.BuiltinFormat[count];
			for (short i = 0; i < count; i++)
				entries[i] = com.selnotia.util.BuiltinFormat.get(i);
		}
	}

	private static final Builtins BUILTINS = new Builtins();

	/** The built-in number formats, which the formats of the session's books number past. */
	public Builtins getBuiltins() {
		return BUILTINS;
	}

	public Sheet2() {
		// Zero for both values makes the main constructor fall back to the locale defaults.
		this(0, 0);
	}

	/**
	 * Order matters here: Locales.init runs before any locale lookup, the locale id and code page
	 * are resolved before the context and engine are built from them, and the registry is created
	 * before the font and format tables that take it.
	 */
	public Sheet2(int codePage, int localeId) {
		this.slots = new Object[32];
		this.listeners = new Dispatcher();
		this.sinks = new SinkList(Sink.class);
		this.objectPool = new ObjectPool(16);
		this.created = new Date();
		this.counters = new Counters();
		this.keyBuffer = new ArrayFormula();
		this.valueBuffer = new ArrayFormula();
		this.numberFormatter = new Formatter();
		this.releaser = new Notifier(this) {
			@Override
			protected void deliver(Listener listener) {
				listener.release();
			}
		};
		this.mode = 2;
		this.ready = true;
		synchronized(LOCK) {
			weakRegistry = new WeakList(this, WeakList.prune(weakRegistry));
		}
		Locales.init();
		for (int i = 0; i < 4; ++i) {
			this.workers[i] = new Slot(this);
		}
		this.localeId = (localeId != 0) ? localeId : Locales.defaultLocale();
		// A zero code page falls back to the default locale value, and any value Locales.isValid
		// rejects is replaced by the fixed fallback below.
		int requested = (codePage != 0) ? codePage : Locales.defaultLocale();
		this.codePage = (Locales.isValid(requested)) ? requested : 1415342;
		this.context = this.getContextFor(this.localeId, this.codePage);
		this.engine = this.getEngineFor(this.localeId, this.codePage);
		this.charset = Locales.charsetFor(this.codePage);
		// Starts from the auto-calculation setting of the context just built for this locale and
		// code page.
		this.autoCalc = this.getContext().autoCalc;
		Factory factory = Factory.create(this);
		this.settings = this.context.settings;
		this.encoder = Locales.encoderFor(this);
		this.registry = Registry.create(this);
		this.fonts = factory.create(this.registry, 1073741871);
		this.formats = factory.create(this.registry, 1073741870);
		this.initialized = true;
	}

	/**
	 * The copy shares the source's locale, context, engine, settings and format tables by
	 * reference, but gets its own pools, listeners, registry and lock state. It joins the weak
	 * registry but not the named list; mode, autoCalc and ready are taken over later by copy.
	 */
	protected Sheet2(Sheet2 source, CopyContext copyInfo) {
		super(source, copyInfo);
		this.slots = new Object[32];
		this.listeners = new Dispatcher();
		this.sinks = new SinkList(Sink.class);
		this.objectPool = new ObjectPool(16);
		this.created = new Date();
		this.counters = new Counters();
		this.keyBuffer = new ArrayFormula();
		this.valueBuffer = new ArrayFormula();
		this.numberFormatter = new Formatter();
		this.releaser = new Notifier(this) {
			@Override
			protected void deliver(Listener listener) {
				listener.release();
			}
		};
		this.mode = 2;
		this.ready = true;
		synchronized(LOCK) {
			weakRegistry = new WeakList(this, WeakList.prune(weakRegistry));
		}
		this.localeId = source.localeId;
		this.codePage = source.codePage;
		this.charset = source.charset;
		this.context = source.context;
		this.engine = source.engine;
		this.formats = source.formats;
		this.fonts = source.fonts;
		this.settings = source.settings;
		this.encoder = Locales.encoderFor(this);
		this.registry = Registry.create(this);
		for (int i = 0; i < 4; ++i) {
			this.workers[i] = new Slot(this);
		}
		this.initialized = true;
	}

	@Override
	protected Instance newInstance(CopyContext copyInfo) {
		return new Sheet2(this, copyInfo);
	}


	@Override
	protected void copy(Copyable source,CopyContext copyInfo) {
		Sheet2 other = (Sheet2)source;
		this.mode = other.mode;
		this.autoCalc = other.autoCalc;
		this.ready = other.ready;
		super.copy(source, copyInfo);
	}

	// all instances share one queue, created on first use
	/** Starts a batch of set-up work on the sheet (as beginBatch); endInit ends it. */
	public void beginInit() {
		beginBatch();
	}

	public void endInit() {
		endBatch();
	}

	/** A worker of the session is about to start on the session's executor. */
	public void prepareWorker() {
		beginBackgroundWork();
	}

	/**
	 * Double-checked creation: the first instance to call this makes the TaskQueue, and every
	 * later caller reuses it; getQueue returns null until this has run.
	 */
	public void initQueue() {
		if (queue == null) {
			if (sharedQueue == null) {
				synchronized(LOCK) {
					if (sharedQueue == null) {
						sharedQueue = new TaskQueue(1,64);
					}
				}
			}
			queue = sharedQueue;
		}
	}

	public TaskQueue getQueue() {
		return queue;
	}


	/**
	 * Front insertion under LOCK; switchTo sets the name right after pushing, still inside the
	 * same lock.
	 */
	private static void pushInstance(Sheet2 instance) {
		synchronized(LOCK) {
			instance.next = head;
			head = instance;
		}
	}

	public synchronized void addSink(Sink sink) {
		sinks.add(sink);
		sink.attach(this);
	}

	/**
	 * When the last sink leaves a named instance, the instance is unlinked from the named list,
	 * but its name stays set.
	 */
	public synchronized void removeSink(Sink sink) {
		sink.attach(null);
		sinks.remove(sink);
		if (sinks.size() == 0 && name != null) {
			Sheet2.removeInstance(this);
		}
	}

	/**
	 * An empty name counts as null. With a name, the named list is searched. If no match is found,
	 * this instance takes the name when the caller's sink is its only one; otherwise a new named
	 * instance is made. With a null name, a named instance keeps the sink only if it has just that
	 * one. When the target differs, the sink moves and the holds move with it: with 3 holds,
	 * target.lock gives 1, releaseAllHeld returns 3, relock raises it to 4, and the final unlock
	 * leaves 3.
	 */
	public Sheet2 switchTo(String name, Sink sink) throws BookException {
		Sheet2 target = this;
		Object obj = owner;
		if (name != null && name.length() == 0) {
			name = null;
		}
		if (name != null) {
			synchronized(LOCK) {
				target = head;
				while(true) {
					if (target == null) {
						// A single sink is the one being switched, so this instance can be renamed
						// in place instead of making a new one.
						if (sinks.size() == 1) {
							target = this;
							if (this.name == null) {
								Sheet2.pushInstance(this);
							}
							this.name = name;
						}
						else {
							target = new Sheet2();
							Sheet2.pushInstance(target);
							target.name = name;
						}
						break;
					}
					if (target.name.equals(name)) {
						break;
					}
					target = target.next;
				}
			}
		}
		else if (this.name != null) {
			synchronized(LOCK) {
				if (sinks.size() == 1) {
					this.name = null;
					Sheet2.removeInstance(this);
				}
				else {
					target = new Sheet2();
				}
			}
		}
		if (target != this) {
			target.lock(obj);
			try {
				this.removeSink(sink);
				target.relock(obj, this.releaseAllHeld());
				target.addSink(sink);
			}
			finally {
				target.unlock();
			}
		}

		return target;
	}

	public boolean isCurrentThread() {
		return this.owner == Thread.currentThread();
	}

	public boolean isOwnedBy(Object obj) {
		return this.owner == obj;
	}

	public void lock() {
		this.lock(Thread.currentThread());
	}

	public boolean tryLock() {
		return this.tryLock(Thread.currentThread());
	}

	/**
	 * Returns false only when a different owner holds the lock; otherwise it takes the lock or
	 * adds a nested hold.
	 */
	public boolean tryLock(Object obj) {
		if(this.owner != null && this.owner != obj) {
			return false;
		}
		this.lock(obj);
		return true;
	}

	/**
	 * The owner can be any object, not only a thread. A repeat call by the owner only adds to
	 * holdCount. Otherwise it waits on the instance monitor until owner is null; an interrupt is
	 * printed and the loop waits again, so this returns only once the lock is held.
	 */
	public void lock(Object obj) {
		if (obj == this.owner) {
			++this.holdCount;
			return;
		}
		while(true) {
			synchronized(this) {
				if (this.owner != null) {
					try {
						++this.waiting;
						this.wait();
					}
					catch(InterruptedException e) {
						e.printStackTrace();
					}
					finally {
						--this.waiting;
					}
					continue;
				}
				this.owner = obj;
				this.holdCount = 1;
			}

			return;
		}
	}

	public void unlock() {
		this.unlock(Thread.currentThread());
	}

	/**
	 * On the last hold the release listeners run while the lock is still owned; after that the
	 * owner is cleared and one waiter is woken.
	 */
	public void unlock(Object obj) {
		if (this.holdCount == 1) {
			this.dispatchRelease();
		}
		if (--this.holdCount == 0) {
			synchronized(this) {
				this.owner = null;
				if (waiting != 0) {
					this.notify();
				}
			}
		}
	}

	public int releaseAllHeld() {
		return this.releaseAll(Thread.currentThread());
	}

	/**
	 * Collapses the holds to one and unlocks, so the lock is fully released and listeners are
	 * notified. It returns the previous count for relock or acquire, or 0 when obj is not the
	 * owner.
	 */
	public int releaseAll(Object obj) {
		int held = 0;
		if (this.isOwnedBy(obj)) {
			held = this.holdCount;
			this.holdCount = 1;
			this.unlock(obj);
		}

		return held;
	}

	/**
	 * Restores count holds for the current thread: lock gives one hold (or one more), and the rest
	 * is added, so count 3 leaves three more holds than before.
	 */
	public void acquire(int count) {
		if (count > 0) {
			this.lock(Thread.currentThread());
			this.holdCount += count - 1;
		}
	}

	public void relock(Object obj, int count) {
		if(count > 0) {
			this.lock(obj);
			this.holdCount += count - 1;
		}

	}

	/**
	 * Lets a long-running owner give way: it throws whenever any other thread is blocked waiting
	 * for this lock.
	 */
	public void checkInterrupted() throws InterruptedException {
		if(this.waiting > 0) {
			throw new InterruptedException();
		}
	}

	/**
	 * The instance is expected to be on the list; the walk stops at its predecessor and links past
	 * it.
	 */
	private static void removeInstance(Sheet2 instance) {
		synchronized(LOCK) {
			if (Sheet2.head == instance) {
				Sheet2.head = instance.next;
			}
			else {
				Sheet2 previous = Sheet2.head;
				while(previous.next != instance) {
					previous = previous.next;
				}
				previous.next = instance.next;
			}
			instance.next = null;
		}
	}

	public final int getLocaleId() {
		return this.localeId;
	}

	public final int getCodePage() {
		return this.codePage;
	}

	public final Locale getLocale() {
		// Built from the code page, not the locale id: the first two letters of its language plus
		// its country.
		return new Locale(Locales.language(this.codePage).substring(0, 2),Locales.country(this.codePage));
	}

	public final short getCharset() {
		return this.charset;
	}

	public final Token newToken(int first, int second,int third) {
		return this.objectPool.acquire(first, second, third);
	}

	public final void release(Token token) {
		this.objectPool.release(token);
	}

	public final Context getContext() {
		return this.context;
	}

	public final Context getContextFor(int id) {
		return Locales.contextFor(this, id, id);
	}

	public final Context getContextFor(int localeId,int codePage) {
		return Locales.contextFor(this, localeId, codePage);
	}

	public final Engine getEngine() {
		return this.engine;
	}

	public final Engine getEngineFor(int localeId,int codePage) {
		return Locales.engineFor(this, localeId, codePage);
	}

	public final Encoder getEncoder() {
		return this.encoder;
	}

	/**
	 * Loads both strings into the instance's two reusable buffers and compares them with
	 * ArrayFormula.matches, so no buffer is allocated per call.
	 */
	public boolean textEquals(String first, String second) {
		this.keyBuffer.setText(first);
		this.valueBuffer.setText(second);
		return this.keyBuffer.matches(this.valueBuffer);
	}

	/** A lexer over text; hand it back with releaseLexer. */
	public Lexer createLexer(String text) {
		Lexer lexer = borrowLexer();
		lexer.setText(text);
		return lexer;
	}

	/** A lexer over text, from the pool; hand it back with release. */
	public Lexer acquire(String text) {
		return createLexer(text);
	}

	/** A builder of the links of a book to other books, as the readers read them. */
	public com.selnotia.formula.ExternalLink.Builder createBuilder() {
		return new com.selnotia.formula.ExternalLink.Builder();
	}

	/** A lexer over text, from the pool (as acquire); hand it back with release. */
	public Lexer obtain(String text) {
		return createLexer(text);
	}

	/** A lexer from the pool; hand it back with releaseLexer. */
	public Lexer newLexer() {
		return borrowLexer();
	}

	/** A lexer from the pool. */
	public Lexer borrowLexer() {
		// Last in, first out; when the pool is empty, a new Lexer bound to this instance is made.
		synchronized (freeLexers) {
			int n = freeLexers.size();
			return n > 0 ? (Lexer) freeLexers.remove(n - 1) : new Lexer(this);
		}
	}

	public void releaseLexer(Lexer lexer) {
		synchronized (freeLexers) {
			freeLexers.add(lexer);
		}
	}

	public Lexer tokenize(String text) {
		return createLexer(text);
	}

	public void release(Lexer lexer) {
		releaseLexer(lexer);
	}

	/** The options formulas are read with for a use, as a book's callers look them up. */
	public ParseOptions lookup(int use) {
		return getParseOptions(use);
	}

	/** Gives up the hold of the current thread, as a view does that is taken away in an update. */
	public void release() {
		if (isCurrentThread())
			unlock();
	}

	/** The options formulas are read and written with; every use has the invariant ones. */
	/** The parse options of a use (as getParseOptions), such as 0x40000004 for a file's texts. */
	public ParseOptions getSetting(int use) {
		return getParseOptions(use);
	}

	/**
	 * The locale id texts of a use are written in: a file's (0x40000004) in the invariant English
	 * form (1033), others in the book's own.
	 */
	public int getInt(int use) {
		return use == 0x40000004 ? 1033 : getLocaleId();
	}

	/**
	 * One ParseOptions object, created on first call, serves every use; the use argument is not
	 * consulted.
	 */
	public ParseOptions getParseOptions(int use) {
		if (parseOptions == null)
			parseOptions = new ParseOptions(this);
		return parseOptions;
	}

	public ParseOptions getParseOptions() {
		return getParseOptions(0);
	}

	public ParseOptions parseOptions(int use) {
		return getParseOptions(use);
	}

	public short getMode() {
		return this.mode;
	}

	public final Registry getRegistry() {
		return this.registry;
	}

	/**
	 * Pops from the freeBuffers stack; buffers made here are not marked pooled, so recycle sends
	 * them back to this stack.
	 */
	public TextBuffer takeBuffer() {
		TextBuffer buffer = null;
		if (this.freeBuffers != null) {
			buffer = this.freeBuffers;
			this.freeBuffers = buffer.next;
			buffer.next = null;
		}
		else {
			buffer = new TextBuffer();
		}
		return buffer;
	}

	/**
	 * Buffers made here are marked pooled, so recycle returns them to freeStrings; reused and new
	 * buffers alike get the text set.
	 */
	public TextBuffer takeStringBuffer(String s) {
		TextBuffer buffer = null;
		if(this.freeStrings != null) {
			buffer = this.freeStrings;
			this.freeStrings = buffer.next;
			buffer.next = null;
		}
		else {
			buffer = new TextBuffer();
			buffer.pooled = true;
		}
		buffer.setText(s);
		return buffer;
	}

	/**
	 * Pooled buffers go back without clearing, because takeStringBuffer overwrites their text; the
	 * others are cleared before reuse.
	 */
	public void recycle(TextBuffer buffer) {
		if (buffer.pooled) {
			buffer.next = freeStrings;
			freeStrings = buffer;
		}
		else {
			buffer.clear();
			buffer.next = freeBuffers;
			freeBuffers = buffer;
		}
	}

	public TextBuffer bufferOf(char[] chars,int offset, int length) {
		TextBuffer buffer = takeBuffer();
		buffer.append(chars, offset, length);
		return buffer;
	}

	public TextBuffer copyOf(TextBuffer source) {
		TextBuffer buffer = takeBuffer();
		buffer.append(source);
		return buffer;
	}

	public TextBuffer bufferOf(ArrayFormula source) {
		TextBuffer buffer = takeBuffer();
		buffer.load(source);
		return buffer;
	}

	public void formatNumber(double value, ArrayFormula target,Settings settings) {
		this.numberFormatter.format(value, target, settings);
	}

	public void formatNumberCleared(double value, ArrayFormula target,Settings settings) {
		// Same as formatNumber, but the target is emptied first.
		target.clear();
		this.numberFormatter.format(value, target, settings);
	}

	/**
	 * Drops both free lists, so the next take allocates a new buffer.
	 */
	public void resetBuffers() {
		this.freeStrings = null;
		this.freeBuffers = null;
	}

	public String getPrefix() {
		if (this.prefix == null) {
			this.prefix = "SX";
		}
		return this.prefix;
	}

	public String getUserName() {
		if (this.userName == null) {
			// Cached after the first call; an absent property becomes the empty string.
			this.userName = System.getProperty("user.name");
			if(this.userName == null) {
				this.userName = "";
			}
		}
		return this.userName;
	}

	/**
	 * Prunes the registry, stores the result, and returns the first live instance in list order
	 * that the calling thread owns or, when ownedOnly is false, that nobody owns. For a list of A
	 * (unowned) then B (owned by the caller) with ownedOnly false, A is returned.
	 */
	public static Sheet2 findCurrent(boolean ownedOnly) {
		Object lockObj = LOCK;
		synchronized(lockObj) {
			Thread current = Thread.currentThread();
			for(WeakList entry = weakRegistry = WeakList.prune(weakRegistry);entry != null;entry = entry.next) {
				Sheet2 candidate = (Sheet2)entry.get();
				if(candidate != null) {
					if(candidate.owner == current) {
						return candidate;
					}
					if(candidate.owner == null && !ownedOnly) {
						return candidate;
					}
				}
			}

			return null;
		}
	}

	public void beginOp() {
		++this.openCount;
	}

	public void endOp() {
		--this.openCount;
		// Every ended operation bumps the revision, even when the open count is unbalanced.
		++this.revision;
	}

	/**
	 * Counts the operations ended so far, so a view can tell whether the book changed since it
	 * last looked.
	 */
	public int getRevision() {
		return this.revision;
	}

	/**
	 * Makes the shared state ready for a view that has just locked it: the task queue exists.
	 */
	public void validate() {
		this.initQueue();
	}

	/**
	 * Hands out ids from 0 upward under LOCK.
	 */
	static int nextId() {
		Object lockObj = LOCK;
		synchronized(lockObj) {
			return slotCounter++;
		}
	}

	Object getSlot(int i) {
		// An index past the array reads as null instead of throwing.
		return i >= this.slots.length ? null : this.slots[i];
	}

	Object setSlot(int index,Object obj) {
		if(index >= this.slots.length) {
			// Grows by doubling until the size reaches the number of ids handed out: length 32
			// with slotCounter 70 gives 64, then 128. Existing entries are copied over.
			int size = this.slots.length * 2;
			while(slotCounter > size) {
				size *= 2;
			}
			Object[] temp = new Object[size];
			System.arraycopy(this.slots, 0, temp, 0, this.slots.length);
			this.slots = temp;
		}
		this.slots[index] = obj;
		return obj;
	}

	/**
	 * Each listener's release is called through the releaser. Failures are swallowed so that
	 * unlock still clears the owner, and flush runs afterwards either way.
	 */
	private void dispatchRelease() {
		try {
			this.listeners.fire(this.releaser);
		}
		catch(Throwable e) {
			// listener failures are ignored
		}
		this.listeners.flush();
	}

	public void addListener(Listener listener) {
		this.listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Casts each event to Notifier and lets it pick which listener method to call.
	 */
	private static class Dispatcher extends Multicaster {

		@Override
		protected void dispatch(EventListener listener, EventObject event) {
			((Notifier)event).deliver((Listener)listener);
		}



	}

	/**
	 * An event that carries the call to make on each listener in its deliver method.
	 */
	private static abstract class Notifier extends EventObject {
		protected abstract void deliver(Listener listener);

		Notifier(Sheet2 source) {
			super(source);
		}
	}
}
