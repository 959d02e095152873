/*
 * Collects static helpers used across the package: byte-array fill and comparison, null-tolerant
 * equality, array growth, case-insensitive wildcard matching, reflective construction and methods
 * that throw error codes. Reflective construction tries an exact public constructor first and
 * falls back to findConstructor, which keeps the single most specific applicable one. The class
 * also acts as a base Constraint whose equals overloads are defined through compare. Its inner
 * Wrapper forwards each Constraint call to the enclosing instance, unwrapping Wrapper arguments to
 * their outer objects.
 */
package com.selnotia.util;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Static helpers for raw arrays, wildcard string matching, reflection and error reporting,
 * plus a default implementation of {@link Constraint}.
 */
public class ArrayUtil implements Constraint {
	
	/**
	 * Static final boolean constants, so a branch that tests one of them is resolved at compile
	 * time.
	 */
	public static final boolean s_bOlap = true;
	public static final boolean s_bTimer = false;
	public static final boolean s_bBidi = false;
	public static final boolean useBackgroundThread = true;
	
	/**
	 * Counts a colon as a separator alongside forward and back slashes.
	 */
	public static boolean isPathSeparator(final char ch) {
		return ch == '/' || ch ==  '\\' || ch == ':';
	}
	
	public static final String emptyString = "";
	public static final char SLASH = '/';
	public static final char BACKSLASH = '\\';
	
	public static String[] m_timerStrings;
	public static long[] m_timerTickStarts;
	public static long[] m_timerTickEnds;
	public static int m_nTimerTicks;
	
	protected void assertValidImpl() {}
	
	/**
	 * Object.clone declares a checked CloneNotSupportedException but this override does not, so
	 * the refusal for a non-Cloneable subclass is wrapped in an unchecked
	 * UndeclaredThrowableException. A Cloneable subclass goes through clone(CopyInfo) with a null
	 * CopyInfo.
	 */
	public final Object clone() {
		if (this instanceof Cloneable)
			return clone(null);
		else
			throw new UndeclaredThrowableException(new CloneNotSupportedException());
	}
	
	/**
	 * The base version refuses, so a Cloneable subclass must override it for clone() to succeed.
	 */
	public Constraint clone(CopyInfo copyInfo) {
		throw new UnsupportedOperationException();
	}
	
	public void dispose() {}
	
	/**
	 * The collation info is ignored here; the result comes from the one-argument compare.
	 */
	public int compare(final Constraint o, CollateInfo collateInfo) {
		return compare(o);
	}
	
	public int compare(final Constraint o, CopyInfo copyInfo) {
		return compare(o);
	}
	
	/**
	 * The cast picks the CopyInfo overload, because a bare null would match both two-argument
	 * compare methods and not compile.
	 */
	public int compare(final Constraint o) {
		return compare(o, (CopyInfo)null);
	}
	
	/**
	 * This overloads rather than overrides Object.equals, so it is chosen only when the argument's
	 * static type is Constraint.
	 */
	public boolean equals(Constraint o) {
		return compare(o) == 0;
	}
	
	public boolean equals(Constraint o, CopyInfo copyInfo) {
		return compare(o, copyInfo) == 0;
	}
	
	public boolean isEmpty() {
		return false;
	}	
	
	/**
	 * Inner class bound to an enclosing ArrayUtil: each Constraint call is forwarded to that outer
	 * instance, and clone results pass through wrap so the caller gets a wrapper back.
	 */
	protected abstract class Wrapper implements Constraint {
		
		protected abstract Object wrap(final Object impl);
		
		/**
		 * Arguments must themselves be Wrapper instances, or the cast throws ClassCastException;
		 * null passes through as null.
		 */
		private ArrayUtil unwrap(final Constraint o) {
			return o != null ? ((Wrapper)o).getOuter() : null;
		}
		
		private ArrayUtil getOuter() {
			return ArrayUtil.this;
		}

		public Constraint clone(final CopyInfo copyInfo) {
			return (Constraint)wrap(ArrayUtil.this.clone(copyInfo));
		}
		
		public int compare(final Constraint o) {
			return ArrayUtil.this.compare(unwrap(o));
		}
		
		public int compare(final Constraint o, final CollateInfo collateInfo) {
			return ArrayUtil.this.compare(unwrap(o), collateInfo);
		}
		
		public boolean equals(Constraint o) {
			return ArrayUtil.this.equals(unwrap(o));
		}
		
		public boolean equals(Constraint o, CopyInfo copyInfo) {
			return ArrayUtil.this.equals(unwrap(o), copyInfo);
		}		
		
		public boolean isEmpty() {
			return ArrayUtil.this.isEmpty();
		}
		
		public void dispose() {
			ArrayUtil.this.dispose();
		}
	}

	/**
	 * Fills from the last position backwards, and a count of zero or less writes nothing. E.g.
	 * offset 2 and count 3 write indexes 4, 3 and 2.
	 */
	public static void memset(byte[] bytes, int offset, int count, final byte value) {
		while (count-- > 0)
			bytes[offset + count] = value;
	}
	
	public static void memzero(final byte[] bytes, int offset, int count) {
		while (count-- > 0)
			bytes[offset + count] = 0;
	}
	
	/**
	 * Null equals only null; otherwise the lengths must match and elements are compared from the
	 * last index down.
	 */
	public static boolean equals(final boolean[] a1, final boolean[] a2) {
		if (a1 == null)
			return a2 == null;
		if (a2 == null || a1.length != a2.length)
			return false;
		int i = a1.length;
		while (--i >= 0)
		if (a1[i] != a2[i])
			return false;
		return true;
	}

	public static boolean equals(final byte[] a1, final byte[] a2) {
		if (a1 == null)
			return a2 == null;
		if (a2 == null || a1.length != a2.length)
			return false;
		int i = a1.length;
		while (--i >= 0)
		if (a1[i] != a2[i])
			return false;
		return true;
	}
	
	public static boolean equals(final Constraint a1, final Constraint a2) {
		return a1 != null ? a1.equals(a2) : a2 == null;
	}
	
	/**
	 * Checking reference equality first makes two nulls equal; otherwise both must be non-null and
	 * o1.equals decides.
	 */
	public static boolean equals(final Object o1, final Object o2) {
		return o1 == o2 || (o1 != null && o2 != null && o1.equals(o2));
	}

	/**
	 * The same array reference, both null included, is equal without looking at elements; elements
	 * are compared with the null-tolerant Object overload.
	 */
	public static boolean equals(final Object[] a1, final Object[] a2) {
		if (a1 != a2) {
			if (a1 == null || a2 == null || a1.length != a2.length)
				return false;
			int i = a1.length;
			while (--i >= 0)
			if (!equals(a1[i], a2[i]))
				return false;
		}
		return true;
	}
	
	/**
	 * Copies the shorter of the two lengths, so growing pads with zeros and shrinking drops the
	 * tail. E.g. 3 values realloced to length 5 copies 3 and leaves two zeros.
	 */
	public static int[] realloc(int[] values, int length) {
		int[] newValues = new int[length];
		System.arraycopy(values, 0, newValues, 0, length < values.length ? length : values.length);
		return newValues;
	}

	/**
	 * Returns the same array when it already has nMustSize slots. Otherwise it makes a new array
	 * of type members whose length is the current length plus initIncrement, e.g. 4 + 8 = 12, and
	 * copies the old elements to the front. A null array counts as length 0.
	 */
	public static Object[] checkSize(final Class members, Object[] array, final int nMustSize, final int initIncrement) {
		int nSize = array != null ? array.length : 0;
		if (nMustSize > nSize) {
			final Object[] newArray = (Object[])Array.newInstance(members, nSize + initIncrement);
			if (nSize > 0)
				System.arraycopy(array, 0, newArray, 0, nSize);
			array = newArray;
		}
		return array;
	}
	
	/**
	 * Stores the low 16 bits little-endian: 0x1234 puts 0x34 at index and 0x12 at index+1, and
	 * higher bits are dropped.
	 */
	public static void putWord(final byte[] record, final int index, final int value) {
		record[index  ] = (byte)value;
		record[index+1] = (byte)(value >> 8);
	}

	public static void arraycopy(final byte[] src, final int srcOff, final byte[] dst, final int dstOff, final int count) {
		System.arraycopy(src, srcOff, dst, dstOff, count);
	}
	
	public static void arraycopy(final char[] src, final int srcOff, final char[] dst, final int dstOff, final int count) {
		System.arraycopy(src, srcOff, dst, dstOff, count);
	}
	
	public static int getHScrollWidth() { return 16; }
	
	public static int getHScrollHeight() { return 16; }

	public static int getVScrollWidth() { return 16; }
	
	/**
	 * Two nulls are equal; a null and a non-null never are.
	 */
	public static boolean strEqual(String s1, String s2) {
		boolean bEqual = s1 == null && s2 == null;
		if (!bEqual)
			bEqual = s1 != null && s1.equals(s2);
		return bEqual;
	}
	
	/**
	 * Case-insensitive wildcard match in which ? stands for any one character, but not the end,
	 * and * stands for any run, empty included. Both parsers are read up to a zero character from
	 * next, which both must reach together. On failure both positions are restored; on success
	 * they are left where matching stopped. E.g. pattern A*C against ABC: A matches, then * tries
	 * the rest, C, against BC, which fails and restores, and then against C, which matches through
	 * to both ends.
	 */
	public static boolean strMatch(final StringParser pattern, final StringParser filename) {
		final int pOriginal = pattern.position;
		final int fOriginal = filename.position;
		for (;;) {
			// Handle case insensitivity
			char patternChar = Character.toUpperCase(pattern.next());
			final int fBefore = filename.position;
			char fileChar = Character.toUpperCase(filename.next());
	
			if (patternChar == '?') {
				if (fileChar != '\0')
					continue;
			}
			else {
				if (patternChar == '*') {
					if (pattern.peek() == '\0')		// end of mask--must
						return true;				// match the rest of the file
					// Rewinds the character just read so the rest of the pattern is tried at every
					// split point, starting with * matching nothing; each failed recursive call
					// puts both parsers back where it began.
					filename.position = fBefore;
					while (!filename.atEnd()) {
						if (strMatch(pattern, filename))
							return true;
						filename.advance();
					}
				}
				if (patternChar == fileChar) {
					if (patternChar == '\0')
						return true;
					continue;
				}
			}
			pattern.position = pOriginal;
			filename.position = fOriginal;
			return false;
		}
	}

	/**
	 * Converts both parsers to strings and delegates to the String overload.
	 */
	public static boolean strMatch1(StringParser pattern, StringParser filename) {
		String name = filename.toString();
		return strMatch(pattern.toString(), name);
	}

	public static boolean strMatch(String pattern, String filename) {
		// WildcardMatcher takes the filename first and the pattern second.
		return new WildcardMatcher().matches(filename, pattern);
	}

	/**
	 * The boolean result of File.delete is discarded, so callers cannot tell whether the file was
	 * removed.
	 */
	public static void deleteFile(String fileName) {
		new File(fileName).delete();
	}
	
	public static long getTickCount() {
		return System.currentTimeMillis();
	}
	
	/**
	 * Compares the first len1 chars of c1 with the first len2 chars of c2 by char value, and a
	 * proper prefix sorts first. E.g. ab against ac returns 'b' - 'c' = -1, and ab against abc
	 * returns -1.
	 */
	public static int directCompare(final char[] c1, final int len1, final char[] c2, final int len2) {
		int offset = 0;
		while (offset != len1)
			if (offset == len2)
				return 1;
			else if (c1[offset] != c2[offset])
				return c1[offset] - c2[offset];
			else
				offset++;
		if (offset != len2)
			return -1;
		else
			return 0;
	}
	
	public static Class getMapperClass(String className) throws ClassNotFoundException {
		return Class.forName(className);
	}
	
	/**
	 * True when the lengths match and each type in the first list accepts the type at the same
	 * position in the second. It is used both to test arguments against a constructor and to rank
	 * two constructors.
	 */
	public static boolean isAssignableFrom(Class[] parameterTypes1, Class[] parameterTypes2) {
		if (parameterTypes1.length != parameterTypes2.length)
			return false;
		for (int i=0; i<parameterTypes1.length; ++i)
			if (!parameterTypes1[i].isAssignableFrom(parameterTypes2[i]))
				return false;
		return true;
	}
	
	public static boolean isAssignableFrom(Constructor cons1, Constructor cons2) {
		return isAssignableFrom(cons1.getParameterTypes(), cons2.getParameterTypes());
	}
	
	/**
	 * Returns the single most specific public constructor whose parameters accept the given
	 * argument types, or null if there is none or the choice is ambiguous.
	 */
	private static Constructor findConstructor(Class mapper, Class[] argTypes) {
		// Entries of the local constructors array are nulled to mark constructors that cannot take
		// the arguments; hits counts those that remain.
		Constructor[] constructors = mapper.getConstructors();
		int hits = 0;
		for (int i=0; i<constructors.length; ++i) {
			Class[] ctorTypes = constructors[i].getParameterTypes();
			if (isAssignableFrom(ctorTypes, argTypes)) {
				++hits;
			}
			else {
				constructors[i] = null;
			}
		}
		if (hits == 0)
			return null;
		// When several apply, a constructor whose parameters accept another's is the more general
		// one and is dropped. E.g. for a String argument, ctor(Object) accepts ctor(String)'s
		// types, so ctor(Object) is removed and one hit remains. Unrelated survivors leave hits
		// above 1, and the result is null.
		if (hits > 1) {
			for (int i=0; i<constructors.length; ++i) {
				Constructor a = constructors[i];
				if (a==null)
					continue;
				for (int j=0; j<constructors.length; ++j) { if (j==i) continue;
					Constructor b = constructors[j];
					if (b==null)
						continue;
					if (isAssignableFrom(a, b)) {
						constructors[i] = null;
						--hits;
						// Once a is dropped it is not compared with the rest.
						break;
					}
					else
					if (isAssignableFrom(b, a)) {
						constructors[j] = null;
						--hits;
					}
				}
			}
		}
		if (hits == 1) {
			for (int i=0; i<constructors.length; ++i) {
				Constructor a = constructors[i];
				if (a != null)
					return a;
			}
			return null;
		}
		else {
			return null;
		}
	}
	
	/**
	 * The runtime class of each argument forms the signature, so args must hold no null. An exact
	 * public constructor is tried first. If that throws anything, the most specific applicable
	 * constructor is used, and when there is none the first failure is rethrown. Runtime
	 * exceptions and errors propagate unchanged; other throwables are wrapped in
	 * UndeclaredThrowableException.
	 */
	public static Object getInstance(Class mapper, Object[] args) throws ClassNotFoundException {
		Class[] argTypes = new Class[args.length];
		for (int i=0; i<args.length; ++i) {
			argTypes[i] = args[i].getClass();
		}
		try {
			return mapper.getConstructor(argTypes).newInstance(args);
		}
		catch (Throwable e) {
			try {
				Constructor cons = findConstructor(mapper, argTypes);
				if (cons==null)
					throw e;
				else
					return cons.newInstance(args);
			}
			catch (RuntimeException x) {
				throw x;
			}
			catch (Error x) {
				throw x;
			}
			catch (Throwable x) {
				throw new UndeclaredThrowableException(x);
			}
		}
	}
	
	public static void throwSXException(final short code) throws XlsException {
		throw new XlsException(code);
	}
	
	public static void throwBadArgument() throws DefaultErrorType {
		throw new DefaultErrorType();
	}
	
	public static void throwGeneralException() throws XlsException {
		throwSXException((short) 1);
	}

	public static void throwInvalidSelection() throws XlsException {
		throwSXException((short) 35);
	}
	
	public static void throwInvalidObjectType() throws XlsException {
		throwSXException((short) 37);
	}
	
	public static boolean throwInvalidObjectTypeBool() throws XlsException {
		throwInvalidObjectType();
		return false; // never actually reached
	}
	
	public static short throwInvalidObjectTypeInt() throws XlsException {
		throwInvalidObjectType();
		return 0; // never actually reached
	}
	
	public static void throwBadFormula() throws XlsException {
		throwSXException((short) 4);
	}
	
	/**
	 * Resizes through ensureCapacity with an exact fit. When growing, each new slot from the old
	 * size up gets its own empty NestedArray of componentType.
	 */
	public static void setArrayOfArrays(final NestedArray array, final Class componentType, final int newSize) {
		final int size = array.size();
		if (size != newSize) {
			array.ensureCapacity(newSize, true);
			for (int i = size; i < newSize; ++i)
				array.setRaw(i, new NestedArray(componentType));
		}
	}
	
	public static Object[] toArray(Vector v) {
		return toArray(v, new Object[0]);
	}
	
	/**
	 * Like Collection.toArray: args is reused when it is long enough, and otherwise a new array of
	 * its component type and the vector's size is made. Each element's class must equal that
	 * component type exactly, so a subclass instance throws ArrayStoreException and a null element
	 * throws NullPointerException. When args is longer, the slot after the last element is set to
	 * null; e.g. length 5 with 3 elements nulls args[3].
	 */
	public static Object[] toArray(Vector v, Object[] args) {
		if (args.length < v.size())
			args = (Object[])Array.newInstance(args.getClass().getComponentType(), v.size());
		int i = 0;
		for (Enumeration elements = v.elements(); elements.hasMoreElements(); ) {
			final Object element = elements.nextElement();
			if (!element.getClass().equals(args.getClass().getComponentType())) {
				throw new ArrayStoreException();
			}
			else {
				args[i++] = element;
			}
		}
		if (args.length > v.size())
			args[i] = null;
		return args;
	}
	
	public static final String versionString = "  Sheetware For Java 2.1.0  \n\nCopyright 2003-2009 Sheetware Inc.";
	
}
