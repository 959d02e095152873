package com.selnotia.sheet;

import java.util.TreeMap;

/**
 * The texts set on rows, or on columns, of a sheet, by index. Lines without a text hold none.
 */
public class RowTextList {

	private final TreeMap<Integer, String> texts = new TreeMap<Integer, String>();

	/** The text of line i, or null. */
	public String get(int i) {
		return texts.get(i);
	}

	/** Sets the text of line i; null removes it. */
	public void set(int i, String text) {
		if (text == null)
			texts.remove(i);
		else
			texts.put(i, text);
	}

	/** Drops the lines that hold an empty text. */
	public void shrink() {
		texts.values().removeIf(t -> t.length() == 0);
	}

	public void clear() {
		texts.clear();
	}

	/** The texts of lines from..from+count-1 go to the lines from to on; the lines left keep none. */
	public void move(int from, int to, int count) {
		if (count <= 0 || from == to)
			return;
		long last = (long) from + count - 1;
		TreeMap<Integer, String> moved = new TreeMap<Integer, String>();
		for (java.util.Iterator<java.util.Map.Entry<Integer, String>> it = texts.entrySet().iterator(); it.hasNext();) {
			java.util.Map.Entry<Integer, String> e = it.next();
			if (e.getKey() >= from && e.getKey() <= last) {
				long target = (long) e.getKey() + (to - from);
				if (target >= 0 && target <= Integer.MAX_VALUE)
					moved.put((int) target, e.getValue());
				it.remove();
			}
		}
		texts.putAll(moved);
	}

	/**
	 * Sets the texts of lines first..last from those of source starting at sourceFirst, repeating
	 * the count source lines.
	 */
	public void copyFrom(int first, int last, RowTextList source, int sourceFirst, int count) {
		for (int i = first; count > 0 && i <= last; i++)
			set(i, source.get(sourceFirst + (i - first) % count));
	}
}
