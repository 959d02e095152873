package com.selnotia.sheet;

import com.selnotia.util.TextBuffer;

/**
 * A hook an application adds to the cell editor: it may take over an edit before it starts
 * (matches), refuse the text when it is committed (rejects), and take keys (handleKey).
 */
public interface EditHook {
	/** True when the hook takes over the edit of text; the editor then does not open. */
	boolean matches(TextBuffer text, boolean typed);

	/** True when text may not be stored; the editor then stays open. */
	boolean rejects(TextBuffer text, boolean typed);

	/** True when the hook handled the key. */
	boolean handleKey(String key, int keyCode);
}
