package com.selnotia.sheet;

import com.selnotia.draw.RunList;
import com.selnotia.util.TextBuffer;
import com.selnotia.view.EditorListener;
import com.selnotia.view.PopupEditor;
import com.selnotia.view.TextControl;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

/**
 * The input of the text of the active cell: what the user types into the editor over the cell
 * (the popup) or into the formula bar (the external editor), the text and its runs, the state the
 * view is put back to when the edit ends, and where references picked with the mouse go.
 */
public class EditInput implements InputSource {
	final CellEditor editor;
	/** Arrow keys move the selection, picking cells into a formula that waits for an operand (the edit began by typing), rather than the caret (F2). */
	public boolean editMode;
	/** The formula bar field the text is also shown in, or null. */
	public TextControl externalEditor;
	/** The text is offered to the cell (a formula shifted from the one above), not typed. */
	public boolean offered;
	/** A typed '%' steps over the one the cell's percent format put at the end. */
	public boolean percentEntry;
	/** The characters of the reference inserted last, or -1. */
	public int refStart = -1, refEnd = -1;
	private final TextBuffer text = new TextBuffer();
	private final CellEditor.EditState saved;
	private final ArrayList<Object> styles = new ArrayList<Object>();
	private RunList runs;
	private int alignment;
	private Object context;
	private boolean active;
	private TextControl target;
	private PopupEditor popup;

	EditInput(CellEditor editor) {
		this.editor = editor;
		this.saved = editor.newEditState();
	}

	/** The selection, selected sheets and sheet the edit started on. */
	public CellEditor.EditState getSavedState() {
		return saved;
	}

	/** The sheet view the edit started in. */
	public DrawingContainer getOwner() {
		return editor.owner;
	}

	public TextBuffer getTextBuffer() {
		return text;
	}

	/** The editor the text is typed into now, or null. */
	public TextControl getEditor() {
		return target;
	}

	public void setTarget(TextControl target) {
		this.target = target;
	}

	/** Makes control the editor typed into, showing the text; null stops typing into any. */
	public boolean activate(TextControl control) {
		if (control != null && control != target)
			control.setText(text.toString());
		target = control;
		return true;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/** True while the text is typed into the cell rather than into the formula bar. */
	public boolean isInCell() {
		return target == null || target == popup;
	}

	/** Takes the text of the editor typed into. */
	public void syncText() {
		if (target != null)
			text.set(target.getText());
	}

	/**
	 * The text to edit; the styles of the former text are dropped. The editor shows it once it is
	 * activated (activate): the editor typed into keeps its own text until syncText takes it.
	 */
	public void setText(String value) {
		text.set(value);
		styles.clear();
		runs = null;
		refStart = refEnd = -1;
		percentEntry = value.endsWith("%");
	}

	public void select(int start, int end) {
		if (target != null)
			target.select(start, end);
	}

	/** A style of the cell (its number format, font, indent, alignment) the text is edited in. */
	public void applyStyle(Object style) {
		styles.add(style);
	}

	/** 1 left, 2 center, 3 right. */
	public void setAlignment(int alignment) {
		this.alignment = alignment;
		if (popup instanceof CellTextEditor)
			((CellTextEditor) popup).setAlignment(alignment);
	}

	public RunList getRuns() {
		return runs;
	}

	public void setRuns(RunList runs) {
		this.runs = runs;
	}

	/** The context the text is read in when it is stored. */
	public void setContext(Object context) {
		this.context = context;
	}

	public Object getContext() {
		return context;
	}

	/**
	 * True while the text is a formula that waits for an operand at the caret (after '=', an
	 * operator, a parenthesis or a separator), so that cells picked go into it as references.
	 */
	public boolean isReferenceMode() {
		return editMode && awaitsOperand();
	}

	/** True while the text is a formula that waits for an operand at the caret, whatever the mode. */
	public boolean awaitsOperand() {
		TextControl control = target;
		String s = control != null ? control.getText() : text.toString();
		if (s.length() == 0 || "=+-".indexOf(s.charAt(0)) < 0)
			return false;
		int caret = control != null ? control.getSelectionStart() : s.length();
		if (control != null && caret == control.getSelectionEnd() && caret == refEnd)
			return true;
		int i = Math.min(caret, s.length()) - 1;
		while (i > 0 && s.charAt(i) == ' ')
			i--;
		return i >= 0 && "=+-*/^&(,;:<>".indexOf(s.charAt(i)) >= 0;
	}

	public PopupEditor getPopupEditor() {
		return popup;
	}

	/** Makes the editor over the cell; orientation 2 writes right to left. */
	public PopupEditor createPopup(Object context, int orientation) {
		CellTextEditor editorOverCell = new CellTextEditor(this);
		editorOverCell.field.applyComponentOrientation(orientation == 2 ? java.awt.ComponentOrientation.RIGHT_TO_LEFT
				: java.awt.ComponentOrientation.LEFT_TO_RIGHT);
		editorOverCell.setAlignment(alignment);
		popup = editorOverCell;
		return popup;
	}

	/** The editor over the cell is gone. */
	public void releasePopup() {
		if (target == popup)
			target = null;
		popup = null;
	}

	/**
	 * The editor shown over a cell while it is edited: a text field whose keys that end or move
	 * the edit (Enter, Escape, Tab, the arrows in edit mode) go to the cell editor.
	 */
	static class CellTextEditor implements PopupEditor {
		final javax.swing.JTextField field = new javax.swing.JTextField();
		private final EditInput input;
		private final ArrayList<EditorListener> listeners = new ArrayList<EditorListener>();
		private EditorListener listener;
		private final int[] cellBounds = new int[4];
		private final int[] clip = new int[4];

		CellTextEditor(EditInput input) {
			this.input = input;
			field.setBorder(javax.swing.BorderFactory.createLineBorder(java.awt.Color.darkGray));
			field.getDocument().putProperty("filterNewlines", Boolean.FALSE); // a cell's line breaks (Alt+Enter) are kept
			field.addKeyListener(new java.awt.event.KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					int code = e.getKeyCode();
					boolean ends = code == KeyEvent.VK_ENTER || code == KeyEvent.VK_ESCAPE || code == KeyEvent.VK_TAB
							|| code == KeyEvent.VK_F2 || code == KeyEvent.VK_F4 || code == KeyEvent.VK_F9;
					boolean moves = CellTextEditor.this.input.editMode && (code == KeyEvent.VK_UP || code == KeyEvent.VK_DOWN
							|| code == KeyEvent.VK_LEFT || code == KeyEvent.VK_RIGHT);
					if ((ends || moves) && CellTextEditor.this.input.editor.keyPressed(null, code))
						e.consume();
				}
			});
			// the field takes in the cells on its right as the text outgrows it (or gives them back)
			field.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
				public void insertUpdate(javax.swing.event.DocumentEvent e) {
					fit();
				}

				public void removeUpdate(javax.swing.event.DocumentEvent e) {
					fit();
				}

				public void changedUpdate(javax.swing.event.DocumentEvent e) {
				}
			});
			field.addFocusListener(new java.awt.event.FocusAdapter() {
				@Override
				public void focusGained(java.awt.event.FocusEvent e) {
					if (listener != null)
						listener.editorActivated(CellTextEditor.this);
					for (EditorListener l : new ArrayList<EditorListener>(listeners))
						l.editorActivated(CellTextEditor.this);
				}
			});
		}

		private void fit() {
			input.offered = false;
			com.selnotia.graphics.Bounds b = new com.selnotia.graphics.Bounds();
			b.set(field.getX(), field.getY(), field.getPreferredSize().width, field.getHeight());
			if (field.isShowing() && input.editor.resizeEditorToFit(b))
				field.setBounds(b.x, b.y, b.width, b.height);
		}

		void setAlignment(int alignment) {
			field.setHorizontalAlignment(alignment == 3 ? javax.swing.JTextField.RIGHT
					: alignment == 2 ? javax.swing.JTextField.CENTER : javax.swing.JTextField.LEFT);
		}

		public Component getComponent() {
			return field;
		}

		public Dimension getPreferredSize() {
			return field.getPreferredSize();
		}

		public void setBounds(int x, int y, int width, int height) {
			field.setBounds(x, y, width, height);
		}

		public void setCellBounds(int left, int top, int right, int bottom) {
			cellBounds[0] = left;
			cellBounds[1] = top;
			cellBounds[2] = right;
			cellBounds[3] = bottom;
		}

		/** The part of the view the field may take; it is kept within it. */
		public void setClip(int x, int y, int width, int height) {
			clip[0] = x;
			clip[1] = y;
			clip[2] = width;
			clip[3] = height;
			java.awt.Rectangle r = field.getBounds();
			java.awt.Rectangle c = new java.awt.Rectangle(x, y, width - x, height - y);
			if (!r.isEmpty() && !c.isEmpty() && !c.contains(r))
				field.setBounds(r.intersection(c));
		}

		public void setEditable(boolean editable) {
			field.setEditable(editable);
		}

		public void setListener(EditorListener listener) {
			this.listener = listener;
		}

		public String getText() {
			return field.getText();
		}

		public void setText(String text) {
			field.setText(text);
		}

		public void insert(String text) {
			field.replaceSelection(text);
		}

		public int getSelectionStart() {
			return field.getSelectionStart();
		}

		public int getSelectionEnd() {
			return field.getSelectionEnd();
		}

		public void select(int start, int end) {
			field.select(start, end);
		}

		public void setCaret(int position) {
			field.setCaretPosition(Math.max(0, Math.min(position, field.getText().length())));
		}

		public int indexOf(char ch) {
			return field.getText().indexOf(ch);
		}

		public boolean hasFocus() {
			return field.hasFocus();
		}

		public void requestFocus() {
			field.requestFocusInWindow();
		}

		public void addListener(EditorListener listener) {
			listeners.add(listener);
		}

		public void removeListener(EditorListener listener) {
			listeners.remove(listener);
		}
	}
}
