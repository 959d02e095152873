package com.selnotia.formula;

import java.util.ArrayList;
import java.util.List;

/**
 * A link of a book to another book (an external link part): the path of the part, the names of
 * the other book's sheets, and the names it defines, with the sheets of the linking book they are
 * read against.
 */
public class ExternalLink {

	/** Makes links as a reader reads them. */
	public static class Builder {
		private String partPath;
		private final List<String> sheetNames = new ArrayList<String>();
		private final List<String> definedNames = new ArrayList<String>();
		private com.selnotia.sheet.SheetNames localSheets;

		public void setPartPath(String path) {
			partPath = path;
		}

		/** The names of the linked book's sheets, in their order. */
		public void setValues(List<String> names) {
			sheetNames.clear();
			sheetNames.addAll(names);
		}

		/** The names the linked book defines, read against the sheets of the linking book. */
		public void setNames(com.selnotia.sheet.SheetNames localSheets, List<String> names) {
			this.localSheets = localSheets;
			definedNames.clear();
			definedNames.addAll(names);
		}

		public ExternalLink build() {
			return new ExternalLink(partPath, new ArrayList<String>(sheetNames), new ArrayList<String>(definedNames),
					localSheets);
		}
	}

	private final String partPath;
	private final List<String> sheetNames;
	private final List<String> definedNames;
	private final com.selnotia.sheet.SheetNames localSheets;

	public ExternalLink(String partPath, List<String> sheetNames, List<String> definedNames,
			com.selnotia.sheet.SheetNames localSheets) {
		this.partPath = partPath;
		this.sheetNames = sheetNames;
		this.definedNames = definedNames;
		this.localSheets = localSheets;
	}

	public String getPartPath() {
		return partPath;
	}

	public List<String> getSheetNames() {
		return sheetNames;
	}

	public List<String> getDefinedNames() {
		return definedNames;
	}

	public com.selnotia.sheet.SheetNames getLocalSheets() {
		return localSheets;
	}
}
