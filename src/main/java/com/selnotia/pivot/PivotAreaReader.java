package com.selnotia.pivot;

import com.selnotia.common.CorruptFileException;
import com.selnotia.xml.DomUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a pivotArea element into a pivot area: its attributes, then its references with the
 * item indexes each covers. It reads what PivotAreaWriter writes; the binary form is read by
 * PivotAreaReader2.
 */
public class PivotAreaReader{

	public PivotAreaReader(){
	}

	/**
	 * Attributes left out take their schema defaults: type normal, dataOnly and outline set,
	 * the others clear.
	 */
	public PivotArea read(PivotArea area, Element element)
	throws CorruptFileException{
		if(DomUtil.hasAttribute(element, "field")){
			area.setField(DomUtil.getInt(element, "field"));
		}
		area.setType((byte)typeOf(DomUtil.getString(element, "type")));
		area.setDataOnly(flag(element, "dataOnly", true));
		area.setLabelOnly(flag(element, "labelOnly", false));
		area.setGrandRow(flag(element, "grandRow", false));
		area.setGrandCol(flag(element, "grandCol", false));
		area.setCacheIndex(flag(element, "cacheIndex", false));
		area.setOutline(flag(element, "outline", true));
		area.setCollapsed(flag(element, "collapsedLevelsAreSubtotals", false));
		if(DomUtil.hasAttribute(element, "fieldPosition")){
			area.setFieldPosition((byte)DomUtil.getInt(element, "fieldPosition"));
		}
		area.setAxis((byte)axisOf(DomUtil.getString(element, "axis")));
		Element references = DomUtil.getChild(element, "references");
		if(references != null){
			readReferences(area, references);
		}
		return area;
	}

	private void readReferences(PivotArea area, Element element)
	throws CorruptFileException{
		NodeList children = DomUtil.getChildren(element, "reference");
		for(int i = 0; i < children.getLength(); ++i){
			Element child = (Element)children.item(i);
			// The data field is written as -2 read as an unsigned 32-bit number.
			long field = -1;
			if(DomUtil.hasAttribute(child, "field")){
				field = Long.parseLong(DomUtil.getString(child, "field").trim());
			}
			if(field > Integer.MAX_VALUE){
				field = (int)field;
			}
			PivotAreaReference reference = area.addReference((int)field, flag(child, "selected", true));
			NodeList items = DomUtil.getChildren(child, "x");
			int count = items.getLength();
			if(DomUtil.hasAttribute(child, "count")){
				count = DomUtil.getInt(child, "count");
			}
			if(count < items.getLength()){
				throw new CorruptFileException();
			}
			reference.setCount(count);
			for(int j = 0; j < items.getLength(); ++j){
				Element item = (Element)items.item(j);
				int v = DomUtil.hasAttribute(item, "v") ? DomUtil.getInt(item, "v") : 0;
				reference.addValue(v);
			}
		}
	}

	private static boolean flag(Element element, String name, boolean dflt){
		return DomUtil.hasAttribute(element, name) ? DomUtil.getBoolean(element, name) : dflt;
	}

	/**
	 * The area types in the order PivotAreaWriter numbers them; absent or unknown is normal.
	 */
	private static int typeOf(String name){
		if(name == null){
			return 1;
		}
		String[] names = {"none", "normal", "data", "all", "origin", "button", "topRight"};
		for(int i = 0; i < names.length; ++i){
			if(names[i].equals(name)){
				return i;
			}
		}
		return 1;
	}

	/**
	 * 0 for no axis, then the row, column, page and values axes.
	 */
	private static int axisOf(String name){
		if(name == null){
			return 0;
		}
		String[] names = {"axisRow", "axisCol", "axisPage", "axisValues"};
		for(int i = 0; i < names.length; ++i){
			if(names[i].equals(name)){
				return i + 1;
			}
		}
		return 0;
	}
}
