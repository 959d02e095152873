package com.selnotia.biff;

/**
 * Paths of the parts of a spreadsheet package as the relationships of its drawings name them.
 */
public final class PathUtils {
	/** The folder of the drawing parts, which their relative targets start from. */
	public static final String DRAWINGS = "xl/drawings/";

	private PathUtils() {
	}

	/**
	 * The path of a part in the package: an absolute target loses its leading slash, a relative
	 * one is resolved against the drawings folder, and "." and ".." steps are taken.
	 */
	public static String normalize(String target) {
		String path = target.replace('\\', '/');
		path = path.startsWith("/") ? path.substring(1) : DRAWINGS + path;
		java.util.ArrayList<String> parts = new java.util.ArrayList<String>();
		for (String p : path.split("/")) {
			if (p.isEmpty() || p.equals("."))
				continue;
			if (p.equals("..")) {
				if (!parts.isEmpty())
					parts.remove(parts.size() - 1);
			} else
				parts.add(p);
		}
		return String.join("/", parts);
	}
}
