/*
 * Turns a parsed pivot table definition element into a populated SheetImpl. It draws on three
 * collaborators: the pivot cache reader resolves the cache by id and reads each pivot field, the
 * XmlReaderBase supplies differential and number formats, and the SheetModel backs conditional
 * formats. readPivotTable is the only public method; it resets the table's flags to defaults,
 * reads the root attributes, then reads each optional child section in a fixed order. Axis, page
 * and data field sections resolve indexes against the pivot fields built earlier, and axis items
 * resolve positions against the axis fields read just before them. Every list section requires a
 * non-negative count attribute, and the pivot, axis, page and data field sections also compare it
 * with the resulting size.
 */
package com.selnotia.pivot;

import com.selnotia.core.ArrayFormula;
import com.selnotia.core.BookException;
import com.selnotia.util.FormatException;
import com.selnotia.core.RangeParser;
import com.selnotia.enums.PivotScope;
import com.selnotia.enums.PivotTopNType;
import com.selnotia.sheet.CellSpan;
import com.selnotia.sheet.ConditionalFormat;
import com.selnotia.sheet.SheetModel;
import com.selnotia.sheet.TableStyleEntry;
import com.selnotia.xml.DomUtil;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.selnotia.chart.ref.FormulaTokenList;
import com.selnotia.chart.ref.AbstractDrawingObject;
import com.selnotia.chart.ref.CellGroupLayout;
import com.selnotia.chart.ref.ChartSeriesValue;
import com.selnotia.sheet.pivot.ItemSet;
import com.selnotia.sheet.pivot.PivotGroup;
import com.selnotia.sheet.XmlReaderBase;
/**
 * Fills a SheetImpl from a pivotTableDefinition element. The children are read in a fixed order
 * because later sections look up fields and axes that earlier sections built.
 */
public class PivotTableReader {
    /**
     * Looked up by readFormats for the differential style named by dxfId and by readDataFields for
     * the number format named by numFmtId.
     */
    private final XmlReaderBase workbook;
    /**
     * Resolves the root cacheId to the table's SheetData and is handed to every PivotFieldReader
     * created in readPivotFields.
     */
    private final PivotCacheReader cacheStore;
    /**
     * Passed to every ConditionalFormat built in readConditionalFormats; this class reads nothing
     * from it itself.
     */
    private final SheetModel styleSet;

    /**
     * Only stores the collaborators; all reading happens in readPivotTable, so one instance can be
     * reused for several tables.
     */
    public PivotTableReader(final XmlReaderBase workbook, final SheetModel styleSet, final PivotCacheReader cacheStore) {
        this.workbook = workbook;
        this.cacheStore = cacheStore;
        this.styleSet = styleSet;
    }

    /**
     * Returns null without reading any child section or calling activate when readAttributes
     * reports failure, which happens only when a cacheId is present and the cache store returns
     * null for it. Otherwise the same controller that was passed in is filled and returned.
     */
    public SheetImpl readPivotTable(final SheetImpl controller, final Element xmltag) throws BookException, IOException {
        if (!this.readAttributes(controller, xmltag)) {
            return null;
        }
        // Location is optional; without it the source range and first header, data row and data
        // column are left as the controller had them.
        final Element el = DomUtil.findChild(xmltag, "location");
        if (el != null) {
            this.readLocation(controller, el);
        }
        // Pivot fields must be read before any axis, page or data section, because those sections
        // resolve their field indexes through getCellAt, which looks up the fields created here by
        // nextField.
        Element el2 = DomUtil.findChild(xmltag, "pivotFields");
        if (el2 != null) {
            this.readPivotFields(controller, el2);
        }
        el2 = DomUtil.findChild(xmltag, "rowFields");
        if (el2 != null) {
            this.readFields(true, controller, el2);
        }
        // Row items follow row fields because each item entry looks up the axis field at its
        // position with axis.get, so the axis must already hold its fields.
        el2 = DomUtil.findChild(xmltag, "rowItems");
        if (el2 != null) {
            this.readItems(true, controller, el2);
        }
        el2 = DomUtil.findChild(xmltag, "colFields");
        if (el2 != null) {
            this.readFields(false, controller, el2);
        }
        // Column items likewise depend on the column fields read just above.
        el2 = DomUtil.findChild(xmltag, "colItems");
        if (el2 != null) {
            this.readItems(false, controller, el2);
        }
        // Page fields resolve their fld index through getCellAt, so they too rely on the pivot
        // fields read earlier.
        el2 = DomUtil.findChild(xmltag, "pageFields");
        if (el2 != null) {
            this.readPageFields(controller, el2);
        }
        // Data fields are read after page fields but before formats; like the axes, they look up
        // pivot fields by index.
        el2 = DomUtil.findChild(xmltag, "dataFields");
        if (el2 != null) {
            this.readDataFields(controller, el2);
        }
        el2 = DomUtil.findChild(xmltag, "formats");
        if (el2 != null) {
            this.readFormats(controller, el2);
        }
        // Conditional formats come after plain formats. Each one reads back the most recently
        // added block through getFormatAt(getFormatCount() - 1).
        el2 = DomUtil.findChild(xmltag, "conditionalFormats");
        if (el2 != null) {
            this.readConditionalFormats(controller, el2);
        }
        el2 = DomUtil.findChild(xmltag, "pivotTableStyleInfo");
        if (el2 != null) {
            this.readStyleInfo(controller, el2);
        }
        // Activation runs only after every present section has been read, so the controller sees
        // its complete field, axis and format state.
        controller.activate();
        return controller;
    }

    /**
     * Only the name attribute is used; it is wrapped in an ArrayFormula before being stored, and
     * any other attribute of the style info element is ignored.
     */
    private void readStyleInfo(final SheetImpl controller, final Element xmltag) {
        if (DomUtil.hasAttribute(xmltag, "name")) {
            controller.setStyleName(new ArrayFormula(DomUtil.getAttribute(xmltag, "name")));
        }
    }

    /**
     * Returns false only when cacheId is given and no cache matches it. Even then the remaining
     * attributes are still applied before returning, because the result is checked only at the
     * end.
     */
    private boolean readAttributes(final SheetImpl controller, final Element xmltag) throws BookException, IOException {
        // Defaults are applied first so that any attribute absent from the element leaves a known
        // value instead of whatever the controller held before.
        this.applyDefaults(controller);
        // The auto format id goes to this cursor rather than to the controller itself; it is the
        // only attribute stored this way.
        final SheetImpl.IndexTracker cursor = controller.newCursor();
        boolean ok = true;
        if (DomUtil.hasAttribute(xmltag, "name")) {
            controller.setName(DomUtil.getAttribute(xmltag, "name"));
        }
        if (DomUtil.hasAttribute(xmltag, "cacheId")) {
            // A cacheId with no matching cache sets ok to false and leaves the controller's cache
            // unset.
            final SheetData store = this.cacheStore.getCache(DomUtil.getIntAttribute(xmltag, "cacheId"));
            ok = (store != null);
            if (ok) {
                controller.setCache(store);
            }
        }
        if (DomUtil.hasAttribute(xmltag, "dataOnRows")) {
            controller.setDataOnRows(DomUtil.getBooleanAttribute(xmltag, "dataOnRows"));
        }
        if (DomUtil.hasAttribute(xmltag, "dataPosition")) {
            controller.setLegacyIndex(DomUtil.getIntAttribute(xmltag, "dataPosition"));
        }
        if (DomUtil.hasAttribute(xmltag, "autoFormatId")) {
            // The cast keeps only the low 16 bits, so for example a value of 70000 would be stored
            // as 4464.
            cursor.setAutoFormatId((short) DomUtil.getIntAttribute(xmltag, "autoFormatId"));
        }
        if (DomUtil.hasAttribute(xmltag, "applyNumberFormats")) {
            controller.setApplyNumberFormats(DomUtil.getBooleanAttribute(xmltag, "applyNumberFormats"));
        }
        if (DomUtil.hasAttribute(xmltag, "applyBorderFormats")) {
            controller.setApplyBorderFormats(DomUtil.getBooleanAttribute(xmltag, "applyBorderFormats"));
        }
        if (DomUtil.hasAttribute(xmltag, "applyFontFormats")) {
            controller.setApplyFontFormats(DomUtil.getBooleanAttribute(xmltag, "applyFontFormats"));
        }
        if (DomUtil.hasAttribute(xmltag, "applyPatternFormats")) {
            controller.setApplyPatternFormats(DomUtil.getBooleanAttribute(xmltag, "applyPatternFormats"));
        }
        if (DomUtil.hasAttribute(xmltag, "applyAlignmentFormats")) {
            controller.setApplyAlignmentFormats(DomUtil.getBooleanAttribute(xmltag, "applyAlignmentFormats"));
        }
        if (DomUtil.hasAttribute(xmltag, "applyWidthHeightFormats")) {
            controller.setApplyWidthHeightFormats(DomUtil.getBooleanAttribute(xmltag, "applyWidthHeightFormats"));
        }
        if (DomUtil.hasAttribute(xmltag, "dataCaption")) {
            controller.setDataCaption(DomUtil.getAttribute(xmltag, "dataCaption"));
        }
        if (DomUtil.hasAttribute(xmltag, "grandTotalCaption")) {
            controller.setGrandTotalCaption(DomUtil.getAttribute(xmltag, "grandTotalCaption"));
        }
        if (DomUtil.hasAttribute(xmltag, "errorCaption")) {
            controller.setErrorCaption(DomUtil.getAttribute(xmltag, "errorCaption"));
        }
        if (DomUtil.hasAttribute(xmltag, "showError")) {
            controller.setShowError(DomUtil.getBooleanAttribute(xmltag, "showError"));
        }
        if (DomUtil.hasAttribute(xmltag, "missingCaption")) {
            controller.setMissingCaption(DomUtil.getAttribute(xmltag, "missingCaption"));
        }
        if (DomUtil.hasAttribute(xmltag, "showMissing")) {
            controller.setShowMissing(DomUtil.getBooleanAttribute(xmltag, "showMissing"));
        }
        if (DomUtil.hasAttribute(xmltag, "pageStyle")) {
            controller.setPageStyle(DomUtil.getAttribute(xmltag, "pageStyle"));
        }
        if (DomUtil.hasAttribute(xmltag, "pivotTableStyle")) {
            controller.setPivotTableStyle(DomUtil.getAttribute(xmltag, "pivotTableStyle"));
        }
        if (DomUtil.hasAttribute(xmltag, "vacatedStyle")) {
            controller.setVacatedStyle(DomUtil.getAttribute(xmltag, "vacatedStyle"));
        }
        if (DomUtil.hasAttribute(xmltag, "tag")) {
            controller.setTag(DomUtil.getAttribute(xmltag, "tag"));
        }
        if (DomUtil.hasAttribute(xmltag, "updatedVersion")) {
            controller.setUpdatedVersion(DomUtil.getIntAttribute(xmltag, "updatedVersion"));
        }
        if (DomUtil.hasAttribute(xmltag, "minRefreshableVersion")) {
            controller.setMinRefreshableVersion(DomUtil.getIntAttribute(xmltag, "minRefreshableVersion"));
        }
        if (DomUtil.hasAttribute(xmltag, "showItems")) {
            controller.setShowItems(DomUtil.getBooleanAttribute(xmltag, "showItems"));
        }
        if (DomUtil.hasAttribute(xmltag, "disableFieldList")) {
            controller.setDisableFieldList(DomUtil.getBooleanAttribute(xmltag, "disableFieldList"));
        }
        if (DomUtil.hasAttribute(xmltag, "showMultipleLabel")) {
            controller.setShowMultipleLabel(DomUtil.getBooleanAttribute(xmltag, "showMultipleLabel"));
        }
        if (DomUtil.hasAttribute(xmltag, "showDataDropDown")) {
            controller.setShowDataDropDown(DomUtil.getBooleanAttribute(xmltag, "showDataDropDown"));
        }
        if (DomUtil.hasAttribute(xmltag, "showDrill")) {
            controller.setShowDrill(DomUtil.getBooleanAttribute(xmltag, "showDrill"));
        }
        if (DomUtil.hasAttribute(xmltag, "printDrill")) {
            controller.setPrintDrill(DomUtil.getBooleanAttribute(xmltag, "printDrill"));
        }
        if (DomUtil.hasAttribute(xmltag, "showMemberPropertyTips")) {
            controller.setShowMemberPropertyTips(DomUtil.getBooleanAttribute(xmltag, "showMemberPropertyTips"));
        }
        if (DomUtil.hasAttribute(xmltag, "showDataTips")) {
            controller.setShowDataTips(DomUtil.getBooleanAttribute(xmltag, "showDataTips"));
        }
        if (DomUtil.hasAttribute(xmltag, "enableWizard")) {
            controller.setEnableWizard(DomUtil.getBooleanAttribute(xmltag, "enableWizard"));
        }
        if (DomUtil.hasAttribute(xmltag, "enableDrill")) {
            controller.setEnableDrill(DomUtil.getBooleanAttribute(xmltag, "enableDrill"));
        }
        if (DomUtil.hasAttribute(xmltag, "enableFieldProperties")) {
            controller.setEnableFieldProperties(DomUtil.getBooleanAttribute(xmltag, "enableFieldProperties"));
        }
        if (DomUtil.hasAttribute(xmltag, "preserveFormatting")) {
            controller.setPreserveFormatting(DomUtil.getBooleanAttribute(xmltag, "preserveFormatting"));
        }
        if (DomUtil.hasAttribute(xmltag, "useAutoFormatting")) {
            controller.setUseAutoFormatting(DomUtil.getBooleanAttribute(xmltag, "useAutoFormatting"));
        }
        if (DomUtil.hasAttribute(xmltag, "pageWrap")) {
            controller.setPageWrap(DomUtil.getIntAttribute(xmltag, "pageWrap"));
        }
        if (DomUtil.hasAttribute(xmltag, "pageOverThenDown")) {
            controller.setPageOverThenDown(DomUtil.getBooleanAttribute(xmltag, "pageOverThenDown"));
        }
        if (DomUtil.hasAttribute(xmltag, "subtotalHiddenItems")) {
            controller.setSubtotalHiddenItems(DomUtil.getBooleanAttribute(xmltag, "subtotalHiddenItems"));
        }
        if (DomUtil.hasAttribute(xmltag, "rowGrandTotals")) {
            controller.setRowGrandTotals(DomUtil.getBooleanAttribute(xmltag, "rowGrandTotals"));
        }
        if (DomUtil.hasAttribute(xmltag, "colGrandTotals")) {
            controller.setColGrandTotals(DomUtil.getBooleanAttribute(xmltag, "colGrandTotals"));
        }
        if (DomUtil.hasAttribute(xmltag, "fieldPrintTitles")) {
            controller.setFieldPrintTitles(DomUtil.getBooleanAttribute(xmltag, "fieldPrintTitles"));
        }
        if (DomUtil.hasAttribute(xmltag, "itemPrintTitles")) {
            controller.setItemPrintTitles(DomUtil.getBooleanAttribute(xmltag, "itemPrintTitles"));
        }
        if (DomUtil.hasAttribute(xmltag, "mergeItem")) {
            controller.setMergeItem(DomUtil.getBooleanAttribute(xmltag, "mergeItem"));
        }
        if (DomUtil.hasAttribute(xmltag, "showDropZones")) {
            controller.setShowDropZones(DomUtil.getBooleanAttribute(xmltag, "showDropZones"));
        }
        // This attribute is read before compact and compactData, so for a version 4 table an
        // explicit compact or compactData attribute further down still overrides the false set
        // here.
        if (DomUtil.hasAttribute(xmltag, "createdVersion")) {
            int version = DomUtil.getIntAttribute(xmltag, "createdVersion");
            controller.setCreatedVersion(version);
            // tables created by version 4 default to a non-compact layout
            if(version == 4){
                controller.setCompact(false);
                controller.setCompactData(false);
            }
        }
        if (DomUtil.hasAttribute(xmltag, "indent")) {
            controller.setIndent(DomUtil.getIntAttribute(xmltag, "indent"));
        }
        if (DomUtil.hasAttribute(xmltag, "showEmptyRow")) {
            controller.setShowEmptyRow(DomUtil.getBooleanAttribute(xmltag, "showEmptyRow"));
        }
        if (DomUtil.hasAttribute(xmltag, "showEmptyCol")) {
            controller.setShowEmptyCol(DomUtil.getBooleanAttribute(xmltag, "showEmptyCol"));
        }
        if (DomUtil.hasAttribute(xmltag, "showHeaders")) {
            controller.setShowHeaders(DomUtil.getBooleanAttribute(xmltag, "showHeaders"));
        }
        // Coming after createdVersion, this explicit value wins over both the default true and the
        // version 4 override.
        if (DomUtil.hasAttribute(xmltag, "compact")) {
            controller.setCompact(DomUtil.getBooleanAttribute(xmltag, "compact"));
        }
        if (DomUtil.hasAttribute(xmltag, "outline")) {
            controller.setOutline(DomUtil.getBooleanAttribute(xmltag, "outline"));
        }
        if (DomUtil.hasAttribute(xmltag, "outlineData")) {
            controller.setOutlineData(DomUtil.getBooleanAttribute(xmltag, "outlineData"));
        }
        if (DomUtil.hasAttribute(xmltag, "compactData")) {
            controller.setCompactData(DomUtil.getBooleanAttribute(xmltag, "compactData"));
        }
        if (DomUtil.hasAttribute(xmltag, "published")) {
            controller.setPublished(DomUtil.getBooleanAttribute(xmltag, "published"));
        }
        if (DomUtil.hasAttribute(xmltag, "gridDropZones")) {
            controller.setGridDropZones(DomUtil.getBooleanAttribute(xmltag, "gridDropZones"));
        }
        if (DomUtil.hasAttribute(xmltag, "immersive")) {
            controller.setImmersive(DomUtil.getBooleanAttribute(xmltag, "immersive"));
        }
        if (DomUtil.hasAttribute(xmltag, "multipleFieldFilters")) {
            controller.setMultipleFieldFilters(DomUtil.getBooleanAttribute(xmltag, "multipleFieldFilters"));
        }
        if (DomUtil.hasAttribute(xmltag, "chartFormat")) {
            controller.setChartFormat(DomUtil.getIntAttribute(xmltag, "chartFormat"));
        }
        if (DomUtil.hasAttribute(xmltag, "rowHeaderCaption")) {
            controller.setRowHeaderCaption(DomUtil.getAttribute(xmltag, "rowHeaderCaption"));
        }
        if (DomUtil.hasAttribute(xmltag, "colHeaderCaption")) {
            controller.setColHeaderCaption(DomUtil.getAttribute(xmltag, "colHeaderCaption"));
        }
        if (DomUtil.hasAttribute(xmltag, "fieldListSortAscending")) {
            controller.setFieldListSortAscending(DomUtil.getBooleanAttribute(xmltag, "fieldListSortAscending"));
        }
        if (DomUtil.hasAttribute(xmltag, "customListSort")) {
            controller.setCustomListSort(DomUtil.getBooleanAttribute(xmltag, "customListSort"));
        }
        // True unless the cache lookup failed; a missing cacheId attribute leaves it true.
        return ok;
    }

    /**
     * Resets the boolean flags and the indent (set to 1). Names, captions, styles, versions, page
     * wrap, chart format, data position and the auto format id get no default here, so they keep
     * the controller's prior values unless the element sets them.
     */
    private void applyDefaults(final SheetImpl controller) {
        controller.setDataOnRows(false);
        controller.setShowError(false);
        controller.setShowMissing(true);
        controller.setShowItems(true);
        controller.setDisableFieldList(false);
        controller.setShowMultipleLabel(true);
        controller.setShowDataDropDown(true);
        controller.setShowDrill(true);
        controller.setPrintDrill(false);
        controller.setShowMemberPropertyTips(true);
        controller.setShowDataTips(true);
        controller.setEnableWizard(true);
        controller.setEnableDrill(true);
        controller.setEnableFieldProperties(true);
        controller.setPreserveFormatting(true);
        controller.setUseAutoFormatting(false);
        controller.setPageOverThenDown(false);
        controller.setSubtotalHiddenItems(false);
        controller.setRowGrandTotals(true);
        controller.setColGrandTotals(true);
        controller.setFieldPrintTitles(false);
        controller.setItemPrintTitles(false);
        controller.setMergeItem(false);
        controller.setShowDropZones(true);
        controller.setIndent(1);
        controller.setShowEmptyRow(false);
        controller.setShowEmptyCol(false);
        controller.setShowHeaders(true);
        controller.setOutline(false);
        controller.setOutlineData(false);
        // Compact and compactData default to true; readAttributes turns both off for
        // createdVersion 4 unless the element sets them again.
        controller.setCompact(true);
        controller.setCompactData(true);
        controller.setPublished(false);
        controller.setGridDropZones(false);
        controller.setImmersive(true);
        controller.setMultipleFieldFilters(true);
        controller.setFieldListSortAscending(false);
        controller.setCustomListSort(true);
    }

    private void readLocation(final SheetImpl controller, final Element xmltag) throws BookException, IOException {
        if (DomUtil.hasAttribute(xmltag, "ref")) {
            final String ref = DomUtil.getAttribute(xmltag, "ref");
            // RangeParser turns the ref text into a span, and its four bounds are copied into a
            // fresh CellSpan that is stored as the source range.
            final CellSpan range = new RangeParser().parse(ref);
            controller.setSourceRange(new CellSpan(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol()));
        }
        // The header row, data row, data column and page counts are stored as given, with no check
        // against the ref range.
        if (DomUtil.hasAttribute(xmltag, "firstHeaderRow")) {
            controller.setFirstHeaderRow(DomUtil.getIntAttribute(xmltag, "firstHeaderRow"));
        }
        if (DomUtil.hasAttribute(xmltag, "firstDataRow")) {
            controller.setFirstDataRow(DomUtil.getIntAttribute(xmltag, "firstDataRow"));
        }
        if (DomUtil.hasAttribute(xmltag, "firstDataCol")) {
            controller.setFirstDataCol(DomUtil.getIntAttribute(xmltag, "firstDataCol"));
        }
        if (DomUtil.hasAttribute(xmltag, "rowPageCount")) {
            controller.setRowPageCount(DomUtil.getIntAttribute(xmltag, "rowPageCount"));
        }
        if (DomUtil.hasAttribute(xmltag, "colPageCount")) {
            controller.setColPageCount(DomUtil.getIntAttribute(xmltag, "colPageCount"));
        }
    }

    /**
     * Reads every pivotField child in document order, so the index a field gets from nextField is
     * its position among those children; later sections rely on that index.
     */
    private void readPivotFields(final SheetImpl controller, final Element xmltag) throws BookException, IOException {
        int count = -1;
        if (DomUtil.hasAttribute(xmltag, "count")) {
            count = DomUtil.getIntAttribute(xmltag, "count");
        }
        // A missing count leaves it at -1, so absent and negative counts are both rejected before
        // any child is read.
        if (count < 0) {
            throw new FormatException();
        }
        final NodeList children = DomUtil.getChildren(xmltag, "pivotField");
        // One PivotFieldReader, sharing the cache store, is reused for all children of this
        // element.
        final PivotFieldReader reader = new PivotFieldReader(this.cacheStore);
        int i = 0;
        while (i < children.getLength()) {
            final Element child = (Element) children.item(i++);
            // nextField supplies a fresh field slot on the controller for each child, and the
            // reader fills that slot from the child element.
            reader.readField(controller.nextField(), child);
        }
        // The declared count must equal the controller's field total after the loop, so a count of
        // 3 with only two pivotField children ends in AssertionError.
        if (count != controller.cellCount()) {
            throw new AssertionError();
        }
    }

    /**
     * The row flag picks the row or column axis; the same code reads both rowFields and colFields.
     */
    private void readFields(final boolean row, final SheetImpl controller, final Element xmltag) throws FormatException, IOException {
        final PivotAxis axis = row ? controller.rowBlock() : controller.colBlock();
        int count = -1;
        if (DomUtil.hasAttribute(xmltag, "count")) {
            count = DomUtil.getIntAttribute(xmltag, "count");
        }
        if (count < 0) {
            throw new FormatException();
        }
        final NodeList children = DomUtil.getChildren(xmltag, "field");
        int i = 0;
        while (i < children.getLength()) {
            final Element child = (Element) children.item(i++);
            AbstractDrawingObject field = null;
            // A field element without x is treated as index 0, that is, the first pivot field.
            int index = 0;
            if (DomUtil.hasAttribute(child, "x")) {
                index = DomUtil.getIntAttribute(child, "x");
            }
            // index -2 refers to the values field
            if (index == -2) {
                field = controller.getDataEntry();
            } else {
                // Any other index is resolved through getCellAt; a null result is rejected with
                // FormatException just below.
                field = controller.getCellAt(index);
            }
            if (field == null) {
                throw new FormatException();
            }
            // Fields are appended in document order, and readItems later uses their positions on
            // this axis when it calls axis.get.
            axis.add(field);
        }
        // The comparison uses the axis total after the loop, so the declared count must equal
        // everything on the axis, not just the children read here.
        if (count != axis.size()) {
            throw new AssertionError();
        }
    }

    /**
     * Each i child becomes one PivotGroup on the chosen axis, holding its type, its level r, its
     * data index i, and one entry per x child.
     */
    private void readItems(final boolean row, final SheetImpl controller, final Element xmltag) throws FormatException, IOException {
        final PivotAxis axis = row ? controller.rowBlock() : controller.colBlock();
        int count = -1;
        if (DomUtil.hasAttribute(xmltag, "count")) {
            count = DomUtil.getIntAttribute(xmltag, "count");
        }
        if (count < 0) {
            throw new FormatException();
        }
        // The type lives outside the loop, so an i element without a t attribute inherits the type
        // of the previous element; the first such element gets 0, the value parseItemType also
        // gives "data".
        short t = 0;
        int position = 0;
        final NodeList children = DomUtil.getChildren(xmltag, "i");
        int i = 0;
        while (i < children.getLength()) {
            int r = 0;
            int index = 0;
            int s = 0;
            final Element child = (Element) children.item(i++);
            if (DomUtil.hasAttribute(child, "t")) {
                t = this.parseItemType(DomUtil.getAttribute(child, "t"));
            }
            // Each element starts its x entries at its r value, or at 0 without one. For example,
            // r="1" with two x children places them at positions 1 and 2.
            position = 0;
            if (DomUtil.hasAttribute(child, "r")) {
                r = DomUtil.getIntAttribute(child, "r");
                position = r;
            }
            if (DomUtil.hasAttribute(child, "i")) {
                index = DomUtil.getIntAttribute(child, "i");
            }
            // The item is obtained from the axis by its type, then its level and data index are
            // overwritten from this element.
            final PivotGroup item = axis.getOrCreateItem(t);
            item.setLevel(r);
            item.setDataIndex(index);
            // An x child without v stores 0; each entry moves the position forward by one, whether
            // or not v was present.
            final NodeList entries = DomUtil.getChildren(child, "x");
            for (int j = 0; j < entries.getLength(); ++j) {
                final Element entry = (Element) entries.item(j);
                int x = 0;
                if (DomUtil.hasAttribute(entry, "v")) {
                    x = DomUtil.getIntAttribute(entry, "v");
                }
                // The position passed here also selects the axis field through axis.get, so it
                // must stay within the fields the axis already holds.
                lxAdd(item, axis, position, x);
                ++position;
            }
        }
    }

    /**
     * Stores one entry for the item at the given position, paired with the axis field at that
     * position; an x value of 1048832 is stored as -5, and every other value is stored unchanged.
     */
    private static void lxAdd(final PivotGroup item, final PivotAxis axis, final int position, final int x) {
        item.addEntry(position, x != 1048832 ? x : -5, axis.get(position));
    }

    /**
     * Maps the t attribute ignoring case, so "SUM" and "sum" both give 2; the codes run from 0 for
     * data to 14 for blank in the order tested.
     */
    private short parseItemType(final String text) {
        if (text != null) {
            if (text.equalsIgnoreCase("data")) {
                return 0;
            }
            if (text.equalsIgnoreCase("default")) {
                return 1;
            }
            if (text.equalsIgnoreCase("sum")) {
                return 2;
            }
            if (text.equalsIgnoreCase("countA")) {
                return 3;
            }
            if (text.equalsIgnoreCase("avg")) {
                return 4;
            }
            if (text.equalsIgnoreCase("max")) {
                return 5;
            }
            if (text.equalsIgnoreCase("min")) {
                return 6;
            }
            if (text.equalsIgnoreCase("product")) {
                return 7;
            }
            if (text.equalsIgnoreCase("count")) {
                return 8;
            }
            if (text.equalsIgnoreCase("stdDev")) {
                return 9;
            }
            if (text.equalsIgnoreCase("stdDevP")) {
                return 10;
            }
            if (text.equalsIgnoreCase("var")) {
                return 11;
            }
            if (text.equalsIgnoreCase("varP")) {
                return 12;
            }
            if (text.equalsIgnoreCase("grand")) {
                return 13;
            }
            if (text.equalsIgnoreCase("blank")) {
                return 14;
            }
        }
        // Null or unrecognised text falls back to 0, the same code as "data".
        return 0;
    }

    /**
     * Each pageField child must name a pivot field through fld; item, hier, name and cap are
     * optional extras applied to that field.
     */
    private void readPageFields(final SheetImpl controller, final Element xmltag) throws FormatException, IOException, PivotException {
        final CellGroupLayout pageFields = controller.getPageFields();
        int count = -1;
        if (DomUtil.hasAttribute(xmltag, "count")) {
            count = DomUtil.getIntAttribute(xmltag, "count");
        }
        if (count < 0) {
            throw new FormatException();
        }
        final NodeList children = DomUtil.getChildren(xmltag, "pageField");
        for (int i = 0; i < children.getLength(); ++i) {
            final Element child = (Element) children.item(i);
            FormulaTokenList field = null;
            // -1 marks item and hier as absent; only values of 0 or more are passed to the field.
            int item = -1;
            int hier = -1;
            String name = null;
            String cap = null;
            if (DomUtil.hasAttribute(child, "fld")) {
                if (field != null) {
                    throw new AssertionError();
                }
                // The fld index goes through getCellAt. The field is
                // added to the page fields before its other attributes are checked.
                field = controller.getCellAt(DomUtil.getIntAttribute(child, "fld"));
                pageFields.add(field);
            }
            if (DomUtil.hasAttribute(child, "item")) {
                item = DomUtil.getIntAttribute(child, "item");
            }
            if (DomUtil.hasAttribute(child, "hier")) {
                hier = DomUtil.getIntAttribute(child, "hier");
            }
            if (DomUtil.hasAttribute(child, "name")) {
                name = DomUtil.getAttribute(child, "name");
            }
            if (DomUtil.hasAttribute(child, "cap")) {
                cap = DomUtil.getAttribute(child, "cap");
            }
            // A pageField without fld is rejected here, after its other attributes have been read
            // but before any of them is applied.
            if (field == null) {
                throw new FormatException();
            }
            if (item >= 0) {
                field.setItem(item);
            }
            if (hier >= 0) {
                field.setHier(hier);
            }
            if (name != null) {
                field.setHierarchyName(name);
            }
            if (cap != null) {
                field.setCaption(cap);
            }
        }
        // The declared count must equal the page field list size once every child is processed.
        if (count != pageFields.size()) {
            throw new AssertionError();
        }
    }

    /**
     * Each format child may name a differential style through dxfId, and each of its pivotArea
     * children becomes a separate block carrying that style.
     */
    private void readFormats(final SheetImpl controller, final Element xmltag) throws BookException, IOException {
        int count = -1;
        if (DomUtil.hasAttribute(xmltag, "count")) {
            count = DomUtil.getIntAttribute(xmltag, "count");
        }
        // The count is only checked to be present and non-negative; it is not compared with the
        // number of format children.
        if (count < 0) {
            throw new FormatException();
        }
        final NodeList children = DomUtil.getChildren(xmltag, "format");
        final PivotAreaReader reader = new PivotAreaReader();
        for (int i = 0; i < children.getLength(); ++i) {
            final Element child = (Element) children.item(i);
            // Without dxfId the style stays null, and the blocks are still added with a null
            // style.
            TableStyleEntry format = null;
            if (DomUtil.hasAttribute(child, "dxfId")) {
                final int dxf = DomUtil.getIntAttribute(child, "dxfId");
                format = this.workbook.getDxf(dxf);
            }
            final NodeList areas = DomUtil.getChildren(child, "pivotArea");
            for (int j = 0; j < areas.getLength(); ++j) {
                final Element areaElement = (Element) areas.item(j);
                // A fresh area object comes from the controller for each pivotArea, is filled by
                // the shared reader, then registered with addBlock. A format with three areas
                // therefore adds three blocks sharing one style.
                final PivotArea area = controller.newBuilder();
                reader.read(area, areaElement);
                controller.addBlock(format, area);
            }
        }
    }

    /**
     * Each conditionalFormat child builds one ConditionalFormat, which every block from its
     * pivotArea children shares, and then writes priority, scope and type to a rule. As with plain
     * formats, the count is only checked to be present and non-negative.
     */
    private void readConditionalFormats(final SheetImpl controller, final Element xmltag) throws BookException, IOException {
        int count = -1;
        if (DomUtil.hasAttribute(xmltag, "count")) {
            count = DomUtil.getIntAttribute(xmltag, "count");
        }
        if (count < 0) {
            throw new FormatException();
        }
        final NodeList children = DomUtil.getChildren(xmltag, "conditionalFormat");
        final PivotAreaReader reader = new PivotAreaReader();
        for (int i = 0; i < children.getLength(); ++i) {
            final Element child = (Element) children.item(i);
            final ConditionalFormat format = new ConditionalFormat(this.styleSet);
            // The defaults used when attributes are absent are selection scope, no top-N type and
            // priority 0.
            PivotScope scope = PivotScope.selection;
            PivotTopNType type = PivotTopNType.none;
            int priority = 0;
            if (DomUtil.hasAttribute(child, "scope")) {
                // Enum.valueOf matches the constant name exactly, including case, and throws
                // IllegalArgumentException for text that names no constant; the same holds for
                // type below.
                scope = Enum.valueOf(PivotScope.class, DomUtil.getAttribute(child, "scope"));
            }
            if (DomUtil.hasAttribute(child, "priority")) {
                priority = DomUtil.getIntAttribute(child, "priority");
            }
            if (DomUtil.hasAttribute(child, "type")) {
                type = Enum.valueOf(PivotTopNType.class, DomUtil.getAttribute(child, "type"));
            }
            Element el = null;
            int added = 0;
            // Areas are read only from the pivotAreas wrapper; pivotArea elements placed directly
            // under conditionalFormat are not read.
            el = DomUtil.findChild(child, "pivotAreas");
            if (el != null) {
                final NodeList areas = DomUtil.getChildren(el, "pivotArea");
                for (int j = 0; j < areas.getLength(); ++j) {
                    final Element areaElement = (Element) areas.item(j);
                    final PivotArea area = controller.newBuilder();
                    reader.read(area, areaElement);
                    controller.addBlock(format, area);
                    ++added;
                }
            }
            // Priority, scope and type are written only to the rule of the last block this
            // element added.
            final PivotFormat pf = added > 0 ? controller.getFormatAt(controller.getFormatCount() - 1) : null;
            if (pf != null) {
                final PivotFormatRule rule = pf.getRule();
                rule.priority = priority;
                rule.scope = scope;
                rule.type = type;
            }
        }
    }

    /**
     * Builds one DataField per dataField child from the pivot field at fld. The count attribute is
     * required, and the final list size must equal it, otherwise AssertionError.
     */
    private void readDataFields(final SheetImpl controller, final Element xmltag) throws FormatException, IOException {
        // Data fields are created through this set, and its size is compared with count at the
        // end.
        final ItemSet dataFields = controller.getDataItems();
        int count = -1;
        if (DomUtil.hasAttribute(xmltag, "count")) {
            count = DomUtil.getIntAttribute(xmltag, "count");
        }
        if (count < 0) {
            throw new FormatException();
        }
        final NodeList children = DomUtil.getChildren(xmltag, "dataField");
        for (int i = 0; i < children.getLength(); ++i) {
            final Element child = (Element) children.item(i);
            String name = null;
            ChartSeriesValue field = null;
            short subtotal = 0;
            short showDataAs = 0;
            int baseField = -1;
            // 1048832 marks baseItem as not given; only other values reach setBaseItem, and only
            // when showDataAs is non-zero.
            int baseItem = 1048832;
            int numFmtId = 0;
            if (DomUtil.hasAttribute(child, "fld")) {
                if (field != null) {
                    throw new AssertionError();
                }
                // The new data field wraps the pivot field at index fld and is created in the set
                // immediately, before name, subtotal and the others are read.
                field = dataFields.create(controller.getCellAt(DomUtil.getIntAttribute(child, "fld")));
            }
            if (DomUtil.hasAttribute(child, "name")) {
                name = DomUtil.getAttribute(child, "name");
            }
            // Subtotal is set on every data field, so a missing or unrecognised subtotal gives 0,
            // the code for "sum".
            subtotal = 0;
            if (DomUtil.hasAttribute(child, "subtotal")) {
                subtotal = this.parseSubtotal(DomUtil.getAttribute(child, "subtotal"));
            }
            // A dataField with no fld is rejected here, after its name and subtotal were parsed
            // but before anything is applied.
            if (field == null) {
                throw new FormatException();
            }
            field.setSubtotal(subtotal);
            showDataAs = 0;
            if (DomUtil.hasAttribute(child, "showDataAs")) {
                // setShowDataAs is called only when the attribute is present; showDataAs stays 0
                // otherwise, which also blocks the base field and base item below.
                showDataAs = this.parseShowDataAs(DomUtil.getAttribute(child, "showDataAs"));
                field.setShowDataAs(showDataAs);
            }
            if (DomUtil.hasAttribute(child, "baseField")) {
                baseField = DomUtil.getIntAttribute(child, "baseField");
            }
            if (DomUtil.hasAttribute(child, "baseItem")) {
                baseItem = DomUtil.getIntAttribute(child, "baseItem");
            }
            if (DomUtil.hasAttribute(child, "numFmtId")) {
                numFmtId = DomUtil.getIntAttribute(child, "numFmtId");
            }
            if (name != null) {
                field.setName(new ArrayFormula(name));
            }
            // The base field is applied only when it is 0 or more and showDataAs is not 0; with
            // showDataAs 0 it is read and discarded.
            if (baseField >= 0 && showDataAs != 0) {
                field.setBaseField(baseField);
            }
            // For example, showDataAs="percentDiff" (3) with baseItem 1048828 calls
            // setBaseItem(-1), 1048829 gives -2, and any other value such as 4 is passed
            // unchanged.
            if (baseItem != 1048832 && showDataAs != 0) {
                if (baseItem == 1048828) {
                    baseItem = -1;
                } else if (baseItem == 1048829) {
                    baseItem = -2;
                }
                field.setBaseItem(baseItem);
            }
            // A numFmtId of 0, whether given or defaulted, leaves the field's number format
            // untouched; positive ids are looked up in the workbook.
            if (numFmtId > 0) {
                field.setNumberFormat(this.workbook.getNumberFormat(numFmtId));
            }
        }
        // The set's size after the loop must equal the declared count, otherwise AssertionError.
        if (count != dataFields.size()) {
            throw new AssertionError();
        }
    }

    /**
     * Maps the subtotal attribute ignoring case to codes 0 to 10 in the order tested, from sum to
     * varp.
     */
    private short parseSubtotal(final String text) {
        if (text != null) {
            if (text.equalsIgnoreCase("sum")) {
                return 0;
            }
            if (text.equalsIgnoreCase("count")) {
                return 1;
            }
            if (text.equalsIgnoreCase("average")) {
                return 2;
            }
            if (text.equalsIgnoreCase("max")) {
                return 3;
            }
            if (text.equalsIgnoreCase("min")) {
                return 4;
            }
            if (text.equalsIgnoreCase("product")) {
                return 5;
            }
            if (text.equalsIgnoreCase("countNums")) {
                return 6;
            }
            if (text.equalsIgnoreCase("stdDev")) {
                return 7;
            }
            if (text.equalsIgnoreCase("stdDevp")) {
                return 8;
            }
            if (text.equalsIgnoreCase("var")) {
                return 9;
            }
            if (text.equalsIgnoreCase("varp")) {
                return 10;
            }
        }
        // Null or unknown text gives 0, the same code as "sum", so an unrecognised value cannot be
        // told apart from an explicit sum.
        return 0;
    }

    /**
     * Maps showDataAs ignoring case to codes 0 to 8 in the order tested, from normal to index.
     */
    private short parseShowDataAs(final String text) {
        if (text != null) {
            if (text.equalsIgnoreCase("normal")) {
                return 0;
            }
            if (text.equalsIgnoreCase("difference")) {
                return 1;
            }
            if (text.equalsIgnoreCase("percent")) {
                return 2;
            }
            if (text.equalsIgnoreCase("percentDiff")) {
                return 3;
            }
            if (text.equalsIgnoreCase("runTotal")) {
                return 4;
            }
            if (text.equalsIgnoreCase("percentOfRow")) {
                return 5;
            }
            if (text.equalsIgnoreCase("percentOfCol")) {
                return 6;
            }
            if (text.equalsIgnoreCase("percentOfTotal")) {
                return 7;
            }
            if (text.equalsIgnoreCase("index")) {
                return 8;
            }
        }
        // Null or unknown text gives 0, the same as "normal", so readDataFields then skips the
        // base field and base item for that data field.
        return 0;
    }
}
