package com.selnotia.util;

import java.util.ArrayList;
import java.util.Locale;

/** The built-in number formats of a locale: their codes, ids and whether each is built in. */
public class Profile {
	public final String[] formatCodes;
	public final int[] formatIds;
	public final boolean[] builtInFormats;

	private Profile(String[] codes, int[] ids) {
		formatCodes = codes;
		formatIds = ids;
		builtInFormats = new boolean[codes.length];
		java.util.Arrays.fill(builtInFormats, true);
	}

	/** The built-in formats by their ids 0 to 49; ids without a code of their own are General. */
	public static Profile of(Locale locale) {
		ArrayList<String> codes = new ArrayList<String>();
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (int id = 0; id < 50; id++) {
			String code = BuiltinFormat.formatCode(id);
			codes.add(code != null ? code : "General");
			ids.add(id);
		}
		int[] idArray = new int[ids.size()];
		for (int i = 0; i < idArray.length; i++)
			idArray[i] = ids.get(i);
		Profile p = new Profile(codes.toArray(new String[0]), idArray);
		for (int id = 0; id < 50; id++)
			p.builtInFormats[id] = BuiltinFormat.formatCode(id) != null;
		return p;
	}
}
