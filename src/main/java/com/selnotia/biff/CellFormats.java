/*
 * Keeps a fill pattern and a color for each slot in two parallel arrays, indexed by the slot's
 * index(), on top of the inherited property set. Every setter writes into the arrays and then
 * marks the slot explicit and modified. styleForIndex turns the numeric style codes 0 to 13 into
 * pattern constants and rejects any other code. Colors go through resolveColor before they are
 * read. Copies take both arrays from RefFormatter, and compare reports any difference in this
 * class's own state as 1.
 */
package com.selnotia.biff;

import com.selnotia.util.Copyable;
import com.selnotia.draw.RGBColor;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.DefaultErrorType;
import com.selnotia.util.PropertyTable;
import java.util.Arrays;

public class CellFormats extends com.selnotia.draw.PropertySet
                         implements FillFormat {

    /**
     * Copy constructor behind newInstance. The base part is copied first, then both arrays are
     * taken from RefFormatter's copies of the source's arrays.
     */
    protected CellFormats(CellFormats source, CopyInfo copyinfo) {
        super(source, copyinfo);

        fillStyles = (FillFormat.Pattern[]) 
          RefFormatter.copyArray(source.fillStyles, copyinfo);

        colors = RefFormatter.copyColors(source.colors);
    }

    public CellFormats(FormatContainer parent) {
        super(parent);

        // Each array has seven entries, so a slot whose index() falls outside 0 to 6 throws
        // ArrayIndexOutOfBoundsException. The pattern entries are left null here, and reset fills
        // them with NO_PATTERN.
        fillStyles = new FillFormat.Pattern[7];
        colors = new RGBColor[7];
        // Each slot gets its own RGBColor(0) object, so no two slots share a color instance.
        for (int i = 0; i < 7; i++) {
            colors[i] = new RGBColor(0);
        }
    }

    @Override
    public void reset() {
        super.reset();
        // Only the patterns are reset here and the colors keep their values, which compare
        // tolerates because it skips a color whose pattern is NO_PATTERN.
        Arrays.fill(fillStyles, NO_PATTERN);
    }

    public Copyable2 newInstance(CopyInfo copyinfo) {
        return new CellFormats(this, copyinfo);
    }

    
    /**
     * Goes through setEntry, so the slot ends up explicit and modified, holding NO_PATTERN and a
     * new RGBColor(0).
     */
    public void clearColor(FillFormat.Slot index) {
        setEntry(index, NO_PATTERN, new RGBColor(0));
    }
    
	/**
	 * Calls resolveColor on the stored color and returns that same stored object, not a separate
	 * one.
	 */
	public RGBColor getColor(FillFormat.Slot index) {
	    
	     resolveColor(colors[index.index()]);
	     return colors[index.index()];
	}
	
	/**
	 * Takes the same steps as getColor.
	 */
	public RGBColor getCachedColor(FillFormat.Slot index) {
		
		resolveColor(colors[index.index()]);
		return colors[index.index()];
	}

	public FillFormat.Pattern getStyle(FillFormat.Slot index) {
		return fillStyles[index.index()];
	}

	/**
	 * Sets the pattern before the color, and each of the two steps marks the slot explicit and
	 * modified.
	 */
	public void setEntry(FillFormat.Slot index, FillFormat.Pattern style, RGBColor color) {
		setStyle(index, style);
		storeColor(index, color);
	}
	
	/**
	 * Compares by identity against the constant for styleIndex. A code outside 0 to 13 gives false
	 * instead of an exception: a slot holding PATTERN_3 gives true for code 3 and false for code
	 * 14.
	 */
	public boolean matchesStyle(FillFormat.Slot index, short styleIndex) {
      try {
        return (getStyle(index) == styleForIndex(styleIndex));
      } catch (DefaultErrorType e) {
        return false;
      }
    }

	/**
	 * Changes the caller's RGBColor itself: its value is ORed with 0xff000000, setting all of the
	 * top eight bits, and then that same object is stored. For example, 0x00123456 becomes
	 * 0xff123456.
	 */
	public void setColor(FillFormat.Slot index, RGBColor color) {
	     
		color.setRGB(color.getRGB() | 0xff000000);
   	    colors[index.index()] = color;
        setExplicit(index, true);
        setModified(index, true);
	}
	
	/**
	 * Stores the color object as given, with its value unchanged, unlike setColor.
	 */
	public void storeColor(FillFormat.Slot index, RGBColor color) {
		
		colors[index.index()] = color;
		setExplicit(index, true);
		setModified(index, true);
	}

	/**
	 * For a code outside 0 to 13, DefaultErrorType is thrown before anything is stored, so the
	 * slot stays as it was.
	 */
	public void setStyleIndex(FillFormat.Slot index, short styleIndex) throws DefaultErrorType {

		setStyle(index, styleForIndex(styleIndex));
	}
	
	public void setStyle(FillFormat.Slot index, FillFormat.Pattern style) {

		fillStyles[index.index()] = style;
		setExplicit(index, true);
		setModified(index, true);
	}

	/**
	 * styleForIndex runs before setEntry, so a bad code throws with neither the pattern nor the
	 * color changed.
	 */
	public void setStyleIndexWithColor(FillFormat.Slot index, short styleIndex,
			RGBColor color) throws DefaultErrorType {

		setEntry(index, styleForIndex(styleIndex), color);
	}
	
	public String toString() {
        return super.toString();
    }

	/**
	 * Override for type validation.
	 */
	@Override
	public void validateKey(PropertyTable.Key key) throws DefaultErrorType {

		// Only FillFormat.Slot keys pass, since the arrays here are indexed through Slot.index().
		if (!(key instanceof FillFormat.Slot)) {
			throw new DefaultErrorType();
		}
	}

	/**
	 * Calls resolveColor on every entry of colors, whether or not that slot has a pattern.
	 */
	public void refreshColors() {
		for (int i = 0; i < colors.length; i++) {

			resolveColor(colors[i]);
		}
	}
	
    /**
     * Maps 0 to NO_PATTERN and 1 to 13 to PATTERN_1 through PATTERN_13. For example, 5 gives
     * PATTERN_5, while -1 or 14 throws DefaultErrorType.
     */
    protected FillFormat.Pattern styleForIndex(short styleIndex) throws DefaultErrorType {
		  switch (styleIndex) {
	      case 0:   	return NO_PATTERN;
	      case 1:   	return PATTERN_1;
	      case 2:   	return PATTERN_2;
	      case 3:   	return PATTERN_3;
	      case 4:   	return PATTERN_4;
	      case 5:   	return PATTERN_5;
	      case 6:   	return PATTERN_6;
	      case 7:   	return PATTERN_7;
	      case 8:   	return PATTERN_8;
          case 9:   	return PATTERN_9;
          case 10:  	return PATTERN_10;
          case 11:  	return PATTERN_11;
          case 12:  	return PATTERN_12;
          case 13:  	return PATTERN_13;
	      default:       	throw new DefaultErrorType();
	      }    	
    }

    //################################
    //# #Copyable-based implementation
    //################################
    
    public void copy(Constraint constraint, CopyInfo copyinfo) {
        
        // The base copy runs for any constraint, but the arrays are copied only when the source is
        // a CellFormats.
        super.copy(constraint, copyinfo);
        if (constraint instanceof CellFormats) {
            CellFormats source = (CellFormats) constraint;
            // Writes into the existing final arrays rather than replacing them, taking
            // fillStyles.length and colors.length entries, so the copied arrays must be at least
            // that long.
            System.arraycopy(RefFormatter.copyArray(source.fillStyles, copyinfo), 0,
                    fillStyles, 0, fillStyles.length);
            System.arraycopy(RefFormatter.copyColors(source.colors), 0, colors, 0, colors.length);
        }
    }
    
    /**
     * Returns the base result when it is non-zero. Otherwise this part returns 1 at the first
     * difference and 0 when everything matches. The cast requires the constraint to be a
     * CellFormats.
     */
    public int compare(Constraint constraint, CopyInfo copyinfo) {
        int retval = super.compare(constraint, copyinfo);
        if (retval != 0) {
            return retval;
        }
        CellFormats other = (CellFormats) constraint;
        
        // Patterns are compared by identity, not by equals.
        for (int i = 0; i < fillStyles.length; i++) {
            if (fillStyles[i] != other.fillStyles[i]) {
                return 1;
            }
        }
        // a color only counts where a pattern is set
        for (int i = 0; i < colors.length; i++) { 
            // By this point both pattern arrays hold the same objects, so checking only this
            // object's pattern covers both sides.
            if (fillStyles[i] != NO_PATTERN && !colors[i].sameAs(other.colors[i])) { 
                return 1;
            }
        }
        return 0;
    } 
    
    //################################
    //# Fields
    //################################
		
	private final FillFormat.Pattern fillStyles[];
	/**
	 * Parallel to fillStyles: entry i is the color of the slot whose index() is i.
	 */
	private final RGBColor colors[];
}
