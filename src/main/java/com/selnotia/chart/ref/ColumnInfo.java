package com.selnotia.chart.ref;

import com.selnotia.biff.CellRange2;

/**
 * column style interface
 * <p>
 * size and format information
 */
public interface ColumnInfo {
	
	/** a column style
	 * <p>
	 * most setters do nothing, getters return constants */
	abstract class Adapter implements ColumnInfo {

		/**
		 * setStyleIndex, setFormat and setStart throw here. The other setters ignore their
		 * argument.
		 */
		public void setStyleIndex(int ix) { throw new UnsupportedOperationException(); }
		public int getLevel() { return -1; }
		public void setLevel(int level) {}
		/**
		 * Defaults: one column, level -1, visible, phonetic on, showing off.
		 */
		public int getRepeat() { return 1; }
		public void setVisible(boolean z) {}
		public boolean isVisible() { return true; }
		public void setCollapsed(boolean flag) {}
		public boolean isCollapsed() { return false; }
		public void setThick(boolean thick) {}
		public boolean isThick() { return false; }
		public void setLocked(boolean locked) {}
		public boolean isLocked() { return false; }
		public void setCustom(boolean custom) {}
		public boolean isCustom() { return false; }
		public void setPhonetic(boolean phonetic) {}
		public boolean isPhonetic() { return true; }
		
		public void setFormat(CellRange2 range) { throw new UnsupportedOperationException(); }

		public void setShowing(boolean showing) {}
		public boolean isShowing() { return false; }
		public void setIndent(int indent) {}
		public int getIndent() { return 0; }
		
		public void setStart(int start) { throw new UnsupportedOperationException(); }
		public int getEnd() { return 0; }

		/**
		 * Package-private, so only classes in this package can extend it. Subclasses must supply
		 * getStart, findEntry and getEntry.
		 */
		Adapter() {}
	}

	/** returns the level */
	public int getLevel();
	
	/** sets the level */
	public void setLevel(int level);
	
	/** return the number of columns this style is applied to */
	public int getRepeat();
	
	/** sets the visible flag */
	public void setVisible(boolean flag);
	
	/** returns the visible flag */
	public boolean isVisible();
	
	/** sets the collapsed flag */
	public void setCollapsed(boolean collapsed);
	
	/** returns the collapsed flag */
	public boolean isCollapsed();	

	/** sets the thick flag */
	public void setThick(boolean thick);
	/**
	 * returns the thick flag
	 */
	public boolean isThick();

	/** sets the locked flag */
	public void setLocked(boolean locked);
	
	/** returns the locked flag */
	public boolean isLocked();
	
	/** sets the custom flag */
	public void setCustom(boolean custom);
	
	/** returns the custom flag */
	public boolean isCustom();
	
	/** sets whether to show phonetic data */
	public void setPhonetic(boolean phonetic);	
	
	/** returns whether to show phonetic data */
	public boolean isPhonetic();
	
	/** sets the showing flag */
	public void setShowing(boolean showing);
	
	/** returns the showing flag */
	public boolean isShowing();
		
	/** sets the indentation */
	public void setIndent(int indent);
	
	/** returns the indentation */
	public int getIndent();
	
	/**
	 * Adapter throws UnsupportedOperationException for this.
	 */
	public void setStyleIndex(int styleIndex);

	public int getEnd();

	public void setFormat(CellRange2 cellRange2);

	public int getStart();

	public void setStart(int start);

	public IndexEntry findEntry(int arg, boolean createZombie);

	public IndexEntry getEntry(int index);
}
