package com.selnotia.core;

/**
 * The fields of a format (the font's name, the horizontal alignment, the top border...), each
 * known by a kind. A format group records which of its fields are set, and whether a field read
 * from several cells has one value in all of them.
 */
public final class FormatFields {

	private FormatFields() {
	}

	/** A field of a format. */
	public abstract static class Field {

		protected Field() {
		}
	}

	/** A field known by its name; its changes are numbered in turn. */
	public static final class Kind extends Tagged.Tag {
		private final String name;
		private int count;

		public Kind(String name) {
			this.name = name;
		}

		@Override
		public int next() {
			return ++count;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
