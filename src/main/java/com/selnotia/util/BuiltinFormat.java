package com.selnotia.util;

/**
 * A number format built into the file formats: its id and its format code, as a book for the
 * en-US locale shows it.
 */
public class BuiltinFormat {

	/** The format codes by id; ids without a code of their own are null. */
	private static final String[] CODES = new String[50];

	static {
		CODES[0] = "General";
		CODES[1] = "0";
		CODES[2] = "0.00";
		CODES[3] = "#,##0";
		CODES[4] = "#,##0.00";
		CODES[5] = "\"$\"#,##0_);\\(\"$\"#,##0\\)";
		CODES[6] = "\"$\"#,##0_);[Red]\\(\"$\"#,##0\\)";
		CODES[7] = "\"$\"#,##0.00_);\\(\"$\"#,##0.00\\)";
		CODES[8] = "\"$\"#,##0.00_);[Red]\\(\"$\"#,##0.00\\)";
		CODES[9] = "0%";
		CODES[10] = "0.00%";
		CODES[11] = "0.00E+00";
		CODES[12] = "# ?/?";
		CODES[13] = "# ??/??";
		CODES[14] = "m/d/yyyy";
		CODES[15] = "d-mmm-yy";
		CODES[16] = "d-mmm";
		CODES[17] = "mmm-yy";
		CODES[18] = "h:mm AM/PM";
		CODES[19] = "h:mm:ss AM/PM";
		CODES[20] = "h:mm";
		CODES[21] = "h:mm:ss";
		CODES[22] = "m/d/yyyy h:mm";
		CODES[37] = "#,##0_);(#,##0)";
		CODES[38] = "#,##0_);[Red](#,##0)";
		CODES[39] = "#,##0.00_);(#,##0.00)";
		CODES[40] = "#,##0.00_);[Red](#,##0.00)";
		CODES[41] = "_(* #,##0_);_(* \\(#,##0\\);_(* \"-\"_);_(@_)";
		CODES[42] = "_(\"$\"* #,##0_);_(\"$\"* \\(#,##0\\);_(\"$\"* \"-\"_);_(@_)";
		CODES[43] = "_(* #,##0.00_);_(* \\(#,##0.00\\);_(* \"-\"??_);_(@_)";
		CODES[44] = "_(\"$\"* #,##0.00_);_(\"$\"* \\(#,##0.00\\);_(\"$\"* \"-\"??_);_(@_)";
		CODES[45] = "mm:ss";
		CODES[46] = "[h]:mm:ss";
		CODES[47] = "mm:ss.0";
		CODES[48] = "##0.0E+0";
		CODES[49] = "@";
	}

	private static final BuiltinFormat[] FORMATS = new BuiltinFormat[CODES.length];

	private final short id;
	private final String code;

	private BuiltinFormat(short id, String code) {
		this.id = id;
		this.code = code;
	}

	/** The format code of id, or null when id has none. */
	public static String formatCode(int id) {
		return id >= 0 && id < CODES.length ? CODES[id] : null;
	}

	/** The built-in format id, or null when id has no code. */
	public static synchronized BuiltinFormat get(short id) {
		String code = formatCode(id);
		if (code == null)
			return null;
		if (FORMATS[id] == null)
			FORMATS[id] = new BuiltinFormat(id, code);
		return FORMATS[id];
	}

	/** The id of the built-in format with code, or -1. */
	public static int indexOf(String code) {
		for (int i = 0; i < CODES.length; i++)
			if (CODES[i] != null && CODES[i].equals(code))
				return i;
		return -1;
	}

	public short getId() {
		return id;
	}

	public String getCode() {
		return code;
	}

	@Override
	public String toString() {
		return code;
	}
}
