package com.selnotia.core;

/**
 * The types of the records a record factory makes.
 */
public final class RecordType {

	private RecordType() {
	}

	/**
	 * A type of record: the class whose message table names it, the id of its name there, and the
	 * record's code.
	 */
	public static final class Key {
		private final Class<?> owner;
		private final int nameId;
		private final short code;

		public Key(Class<?> owner, int nameId, short code) {
			this.owner = owner;
			this.nameId = nameId;
			this.code = code;
		}

		public Class<?> getOwner() {
			return owner;
		}

		public int getNameId() {
			return nameId;
		}

		public short getCode() {
			return code;
		}
	}
}
