/*
 * Holds a shared, comparable table style: a name, a header flag, a pivot flag and an array of
 * elements. Each element ties a TableStyleType part to a TableStyleEntry format, with a first row
 * and a first column. allocate, load, setFormat and copy keep elementCount equal to the array
 * length, and slots may stay null until setElement fills them. compare and copy work slot by slot,
 * so two styles with the same parts in a different order compare as different.
 */
package com.selnotia.sheet;

import java.util.HashMap;
import java.util.Iterator;

import com.selnotia.core.ConstObject;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.CopyableObject;
import com.selnotia.core.SharedConst;

/**
 * Table style.
 */

public class TableStyle extends SharedConst {

  /**
   * One part of the style; its format object is shared by reference, including by copyFrom.
   */
  class StyleElement {
    com.selnotia.enums.TableStyleType type;

    TableStyleEntry format;

    int firstRow;

    int firstCol;

    /**
     * Formats are compared only when both are present, and only a compare result of 1 counts as a
     * difference.
     */
    public boolean matches(StyleElement other) {
      if (type != other.type)
        return false;
      if (firstRow != other.firstRow)
        return false;
      if (firstCol != other.firstCol)
        return false;
      if (format!=null && other.format!=null && format.compare(other.format)==1)
        return false;
      return true;
    }

    public void copyFrom(StyleElement other) {
      type = other.type;
      format = other.format;
      firstRow = other.firstRow;
      firstCol = other.firstCol;
    }

    public StyleElement() {}
  }

  private String styleName;

  private boolean hasHeader;

  private int elementCount = 0;

  private StyleElement[] elements;

  @Override
  public CopyableObject createInstance(CopyInfo info) {
    return new TableStyle();
  }

  /**
   * Returns 0 for equal styles, the name's compareTo result when the names differ, and 1 for any
   * other difference. A null name matches only a null name, and a null slot matches only a null
   * slot; obj must be a TableStyle.
   */
  @Override
  public int compare(ConstObject obj, CopyInfo info) {
    TableStyle other = (TableStyle)obj;
    if (hasHeader != other.hasHeader)
      return 1;
    if (elementCount != other.elementCount)
      return 1;
    if (styleName != null) {
      if (other.styleName == null)
        return 1;

      int nameCmp = styleName.compareTo(other.styleName);
      if (nameCmp != 0)
        return nameCmp;
    } else if (other.styleName != null)
      return 1;
    for (int i = 0; i < elementCount; i++) {
      if (elements[i] == null || other.elements[i] == null) {
        if (elements[i] != other.elements[i])
          return 1;
      } else if (!elements[i].matches(other.elements[i]))
        return 1;
    }
    return 0;
  }

  /**
   * Copies each element into a new StyleElement and keeps null slots; the formats stay shared with
   * the source, and pivot is not copied.
   */
  @Override
  public void copy(ConstObject source, CopyInfo context) {
    super.copy(source, context);
    TableStyle other = (TableStyle)source;
    hasHeader = other.hasHeader;
    styleName = other.styleName;
    elementCount = other.elementCount;
    elements = new StyleElement[elementCount];
    for (int i = 0; i < elementCount; i++)
      if (other.elements[i] != null) {
        elements[i] = new StyleElement();
        elements[i].copyFrom(other.elements[i]);
      }
  }

  public String getStyleName() {
    return styleName;
  }

  public void setStyleName(String s) {
    styleName = s;
  }

  public void setHasHeader(boolean b) {
    hasHeader = b;
  }

  public int getElementCount() {
    return elementCount;
  }

  public String getTypeName(int index) {
    // An empty slot or one without a type yields null here, and -1 for the first row.
    if(elements[index]!=null && elements[index].type!=null)
    {
      return elements[index].type.name();
    }
    else
    {
      return null;
    }
  }

  public TableStyleEntry getFormat(int index) {
    if(elements[index]!=null)
    {
      return elements[index].format;
    }
    else
    {
      return null;
    }
  }

  public int getFirstRow(int index) {
    if(elements[index]!=null)
    {
      return elements[index].firstRow;
    }
    else
    {
      return -1;
    }    
  }

  /**
   * On an empty slot the call does nothing and the row is not stored.
   */
  public void setFirstRow(int index,int firstRow) {
    if(elements[index]!=null)
    {
      elements[index].firstRow=firstRow;
    }
  }

  /**
   * Discards all elements; every slot starts out null.
   */
  public void allocate(int nElements) {
    elementCount = nElements;
    elements = new StyleElement[nElements];
  }

  /** The style is a pivot table style. */
  private boolean pivot;

  public boolean isPivot() {
    return pivot;
  }

  public void setPivot(boolean pivot) {
    this.pivot = pivot;
  }

  /** Names the style (as setStyleName). */
  public void setName(String name) {
    setStyleName(name);
  }

  /** Makes room for count elements (as allocate). */
  public void setCount(int count) {
    allocate(count);
  }

  /** The name of the style (as getStyleName). */
  public String getName() {
    return getStyleName();
  }

  /** The format of the style's element at index (as getFormat). */
  public TableStyleEntry getElement(int index) {
    return getFormat(index);
  }

  /** Gives the element at index another format, its part and stripe size kept. */
  public void setElement(int index, TableStyleEntry format) {
    if (elements[index] == null)
      elements[index] = new StyleElement();
    elements[index].format = format;
  }

  /**
   * Replaces the slot with a new element. An unknown typeName leaves the type null and is reported
   * on standard output, and firstRow starts at 0.
   */
  public void setElement(int index, String typeName, TableStyleEntry matchedDxf, int firstCol) {
    elements[index] = new StyleElement();
    if(com.selnotia.enums.TableStyleType.isKnown(typeName))
    {
      elements[index].type = com.selnotia.enums.TableStyleType.valueOf(typeName);
    }
    else
    {
      System.out.println("unknown TableStyleType "+typeName);
    }

    elements[index].format = matchedDxf;
    elements[index].firstCol = firstCol;
  }

  /**
   * Sets the format of the part of the style (a new element when the style has none for the
   * part).
   */
  public void setFormat(com.selnotia.enums.TableStyleType type, TableStyleEntry format) {
    // The first element of that type gets the format. Otherwise the array grows by one: two
    // elements become three, with the new one at index 2.
    for (int i = 0; i < elementCount; i++)
      if (elements[i] != null && elements[i].type == type) {
        elements[i].format = format;
        return;
      }
    StyleElement[] grown = new StyleElement[elementCount + 1];
    if (elementCount > 0)
      System.arraycopy(elements, 0, grown, 0, elementCount);
    grown[elementCount] = new StyleElement();
    grown[elementCount].type = type;
    grown[elementCount].format = format;
    elements = grown;
    elementCount++;
  }

  /**
   * Replaces every element with one per map entry, in the map's iteration order, which HashMap
   * does not fix; firstCol is set to 0 and firstRow stays 0.
   */
  public void load(HashMap<com.selnotia.enums.TableStyleType, TableStyleEntry> styleElements) {
    int nElements=styleElements.size();
    elementCount = nElements;
    elements = new StyleElement[nElements];

    int index=0;
    for(Iterator<com.selnotia.enums.TableStyleType> ite=styleElements.keySet().iterator();ite.hasNext();) {
      com.selnotia.enums.TableStyleType key = ite.next();
      TableStyleEntry val= styleElements.get(key);
      elements[index] = new StyleElement();
      elements[index].type = key;
      elements[index].format = val;
      elements[index].firstCol = 0;
      index++;
    }
  }


}
