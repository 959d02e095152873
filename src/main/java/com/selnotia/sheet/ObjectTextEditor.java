package com.selnotia.sheet;

import com.selnotia.ui.InPlaceHandler;
import com.selnotia.util.TextBuffer;
import com.selnotia.view.EditorControl;
import com.selnotia.view.EditorHost;
import com.selnotia.view.ViewComponent;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The in-place editor of the text of an object of the sheet (a text box, a comment): a Swing text
 * area laid over the object. Escape, or leaving the area, ends the edit and keeps the text.
 */
public class ObjectTextEditor implements EditorControl {

	/** Makes the in-place editors of a sheet view. */
	public static class Factory {
		/** An editor for owner; flags bit 0 wraps the lines. */
		public EditorControl create(InPlaceHandler owner, int flags, boolean inPlace) {
			return new ObjectTextEditor(owner, (flags & 1) != 0, inPlace);
		}
	}

	private final InPlaceHandler owner;
	private final boolean inPlace;
	private final boolean wrap;
	private JTextArea area;
	private JScrollPane pane;
	private EditorHost host;
	private boolean detached;

	ObjectTextEditor(InPlaceHandler owner, boolean wrap, boolean inPlace) {
		this.owner = owner;
		this.wrap = wrap;
		this.inPlace = inPlace;
	}

	public void init() {
		area = new JTextArea();
		area.setLineWrap(wrap);
		area.setWrapStyleWord(wrap);
		area.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE && !detached) {
					e.consume();
					owner.stop(true);
				}
			}
		});
		area.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				if (!detached && !e.isTemporary() && owner.isActive())
					owner.stop(true);
			}
		});
		pane = new JScrollPane(area, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				wrap ? JScrollPane.HORIZONTAL_SCROLLBAR_NEVER : JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		pane.setBorder(inPlace ? BorderFactory.createEmptyBorder() : BorderFactory.createLineBorder(java.awt.Color.darkGray));
	}

	public Component getComponent() {
		return pane;
	}

	/** The editor takes its input through its own text area, not a view component. */
	public ViewComponent getView() {
		return null;
	}

	public void setHost(EditorHost host) {
		this.host = host;
	}

	public EditorHost getHost() {
		return host;
	}

	public void detach(EditorHost host) {
		detached = true;
		if (this.host == host)
			this.host = null;
	}

	/** The editor has no tools of its own: with the toolbar shown it is framed as a floating editor. */
	public void setToolbarVisible(boolean visible) {
		pane.setBorder(visible || !inPlace ? BorderFactory.createLineBorder(java.awt.Color.darkGray) : BorderFactory.createEmptyBorder());
	}

	public void applyDefaults(Font font) {
		if (font != null)
			area.setFont(font);
	}

	public void loadText(TextBuffer text) {
		area.setText(text.toString());
	}

	public void storeText(TextBuffer text) {
		text.setText(area.getText());
	}

	public int getCursor() {
		return area.getCaretPosition();
	}

	public void setCursor(int position) {
		area.setCaretPosition(Math.max(0, Math.min(position, area.getDocument().getLength())));
	}

	/** The editor covers the object, kept within the selection's area when it sticks out of it. */
	public void layout(int x, int y, int width, int height, int selX, int selY, int selWidth, int selHeight) {
		int left = Math.max(x, selX), top = Math.max(y, selY);
		int right = Math.min(x + width, selX + selWidth), bottom = Math.min(y + height, selY + selHeight);
		if (right <= left || bottom <= top) {
			left = x;
			top = y;
			right = x + width;
			bottom = y + height;
		}
		pane.setBounds(left, top, right - left, bottom - top);
		pane.revalidate();
	}

	public void requestFocus() {
		area.requestFocusInWindow();
	}
}
