package com.selnotia.pivot;

import com.selnotia.chart.ref.FormulaTokenList;
import com.selnotia.core.BookException;
import com.selnotia.util.FormatException;
import com.selnotia.xml.DomUtil;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads one pivotField element into a field of a pivot table: its settings, then its items. It
 * reads what PivotFieldSerializer writes; XfRecordReader reads the binary form.
 */
public class PivotFieldReader {
    /**
     * The caches of the book, for the items' values.
     */
    private final PivotCacheReader cacheStore;

    public PivotFieldReader(PivotCacheReader cacheStore) {
        this.cacheStore = cacheStore;
    }

    /**
     * Attributes left out take their schema defaults.
     */
    public FormulaTokenList readField(FormulaTokenList field, Element element) throws BookException, IOException {
        if (field == null) {
            throw new FormatException();
        }
        if (DomUtil.hasAttribute(element, "name")) {
            field.setName(DomUtil.getAttribute(element, "name"));
        }
        field.setAxis(toAxis(DomUtil.getAttribute(element, "axis")));
        field.setDataField(flag(element, "dataField", false));
        if (DomUtil.hasAttribute(element, "subtotalCaption")) {
            field.setSubtotalCaption(DomUtil.getAttribute(element, "subtotalCaption"));
        }
        field.setShowDropDowns(flag(element, "showDropDowns", true));
        field.setHiddenLevel(flag(element, "hiddenLevel", false));
        if (DomUtil.hasAttribute(element, "uniqueMemberProperty")) {
            field.setUniqueMemberProperty(DomUtil.getAttribute(element, "uniqueMemberProperty"));
        }
        field.setCompact(flag(element, "compact", true));
        field.setAllDrilled(flag(element, "allDrilled", false));
        if (DomUtil.hasAttribute(element, "numFmtId")) {
            // a format the file numbers (the styles part's numFmts), which no cell of the book may have
            int id = DomUtil.getIntAttribute(element, "numFmtId");
            field.setNumberFormat(id > 0 ? cacheStore.numberFormat(id) : null);
        }
        field.setOutline(flag(element, "outline", true));
        field.setSubtotalTop(flag(element, "subtotalTop", true));
        field.setDragToRow(flag(element, "dragToRow", true));
        field.setDragToCol(flag(element, "dragToCol", true));
        field.setMultipleItemSelectionAllowed(flag(element, "multipleItemSelectionAllowed", false));
        field.setDragToPage(flag(element, "dragToPage", true));
        field.setDragToData(flag(element, "dragToData", true));
        field.setDragOff(flag(element, "dragOff", true));
        field.setShowAll(flag(element, "showAll", true));
        field.setInsertBlankRow(flag(element, "insertBlankRow", false));
        field.setServerField(flag(element, "serverField", false));
        field.setInsertPageBreak(flag(element, "insertPageBreak", false));
        field.setAutoShow(flag(element, "autoShow", false));
        field.setTopAutoShow(flag(element, "topAutoShow", true));
        field.setHideNewItems(flag(element, "hideNewItems", false));
        field.setMeasureFilter(flag(element, "measureFilter", false));
        field.setIncludeNewItemsInFilter(flag(element, "includeNewItemsInFilter", false));
        field.setItemPageCount(DomUtil.hasAttribute(element, "itemPageCount") ? DomUtil.getIntAttribute(element, "itemPageCount") : 10);
        field.setSortType(toSortType(DomUtil.getAttribute(element, "sortType")));
        field.setDataSourceSort(flag(element, "dataSourceSort", false));
        field.setNonAutoSortDefault(flag(element, "nonAutoSortDefault", false));
        if (DomUtil.hasAttribute(element, "rankBy")) {
            field.setRankBy(DomUtil.getIntAttribute(element, "rankBy"));
        }
        // The automatic subtotal goes first: turning on a function's subtotal makes the subtotals
        // custom.
        field.setDefaultSubtotal(flag(element, "defaultSubtotal", true));
        field.setSumSubtotal(flag(element, "sumSubtotal", false));
        field.setCountASubtotal(flag(element, "countASubtotal", false));
        field.setAvgSubtotal(flag(element, "avgSubtotal", false));
        field.setMaxSubtotal(flag(element, "maxSubtotal", false));
        field.setMinSubtotal(flag(element, "minSubtotal", false));
        field.setProductSubtotal(flag(element, "productSubtotal", false));
        field.setCountSubtotal(flag(element, "countSubtotal", false));
        field.setStdDevSubtotal(flag(element, "stdDevSubtotal", false));
        field.setStdDevPSubtotal(flag(element, "stdDevPSubtotal", false));
        field.setVarSubtotal(flag(element, "varSubtotal", false));
        field.setVarPSubtotal(flag(element, "varPSubtotal", false));
        field.setShowPropCell(flag(element, "showPropCell", false));
        field.setShowPropTip(flag(element, "showPropTip", false));
        Element items = DomUtil.getChild(element, "items");
        if (items != null) {
            readItems(field, items);
        }
        return field;
    }

    /**
     * The count attribute must be present and match the item elements.
     */
    private void readItems(FormulaTokenList field, Element element) throws BookException {
        int count = DomUtil.hasAttribute(element, "count") ? DomUtil.getIntAttribute(element, "count") : -1;
        NodeList children = DomUtil.getChildren(element, "item");
        if (count != children.getLength()) {
            throw new FormatException();
        }
        for (int i = 0; i < children.getLength(); ++i) {
            Element child = (Element) children.item(i);
            int type = toItemType(DomUtil.getAttribute(child, "t"));
            // Items other than data items stand for no value of the cache field.
            int index = type == 0 && DomUtil.hasAttribute(child, "x") ? DomUtil.getIntAttribute(child, "x") : -1;
            PivotItem item = field.appendToken(type, index);
            if (DomUtil.hasAttribute(child, "n")) {
                item.setName(DomUtil.getAttribute(child, "n"));
            }
            item.setHidden(flag(child, "h", false));
            item.setHasStringValue(flag(child, "s", false));
            item.setShowDetails(flag(child, "sd", true));
            item.setFormula(flag(child, "f", false));
            item.setMissing(flag(child, "m", false));
            item.setChildItems(flag(child, "c", false));
            item.setExpanded(flag(child, "d", false));
            item.setDrillAcross(flag(child, "e", true));
        }
    }

    private static boolean flag(Element element, String name, boolean dflt) {
        return DomUtil.hasAttribute(element, name) ? DomUtil.getBooleanAttribute(element, name) : dflt;
    }

    /**
     * The axis codes PivotFieldSerializer writes: 1 rows, 2 columns, 4 pages, 8 values; 0 for
     * none or a name it does not know.
     */
    private static short toAxis(String name) {
        if ("axisRow".equals(name)) {
            return 1;
        }
        if ("axisCol".equals(name)) {
            return 2;
        }
        if ("axisPage".equals(name)) {
            return 4;
        }
        if ("axisValues".equals(name)) {
            return 8;
        }
        return 0;
    }

    private static int toSortType(String name) {
        if ("ascending".equals(name)) {
            return 1;
        }
        if ("descending".equals(name)) {
            return 2;
        }
        return 0;
    }

    /**
     * Item types as PivotFieldSerializer names them, 0 (data) for none or an unknown name.
     */
    private static int toItemType(String name) {
        if (name == null) {
            return 0;
        }
        String[] names = {"data", "default", "sum", "countA", "avg", "max", "min", "product", "count", "stdDev", "stdDevP", "var", "varP", "grand", "blank"};
        for (int i = 0; i < names.length; ++i) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return 0;
    }
}
