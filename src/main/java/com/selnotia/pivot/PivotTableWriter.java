/*
 * Serializes one pivot table's definition from a SheetImpl in two forms: XML under a
 * pivotTableDefinition root, written through an XmlWriter, and a sequence of binary records
 * written through a BinaryWriter. Both entry points first call reindexCells. They then write the
 * sections in a fixed order: table attributes, location, fields, row and column field references
 * and items, page fields, data fields, formats and style info; only the XML form also writes
 * conditional formats. The format sections are counted first and then emitted by loops that
 * stretch their bound past skipped entries. Binary records are framed by setRecordType, a payload
 * and flushBuffer, with payload-free records written after each list.
 */
package com.selnotia.pivot;

import com.selnotia.enums.PivotScope;
import com.selnotia.enums.PivotTopNType;
import com.selnotia.core.ArrayFormula;
import com.selnotia.core.XmlWriter;
import com.selnotia.sheet.BinaryWriter;
import com.selnotia.sheet.CellSpan;
import com.selnotia.sheet.StyleRegistry;
import java.io.IOException;
import java.io.StringWriter;

import com.selnotia.util.XmlEscaper;
import com.selnotia.chart.ref.CellGroupLayout;
import com.selnotia.chart.ref.ChartSeriesValue;
import com.selnotia.chart.ref.FormulaTokenList;
import com.selnotia.sheet.pivot.ItemSet;
/**
 * Holds no state besides the style registry; every sub-writer such as PivotAreaWriter or
 * PivotFieldSerializer is created locally per call.
 */
public class PivotTableWriter {
	/**
	 * Registry that maps each non-conditional PivotFormat to the dxfId written in both the XML and
	 * binary format sections.
	 */
	private StyleRegistry dxfTable;
	public PivotTableWriter(StyleRegistry dxfTable){
		this.dxfTable = dxfTable;
	}

	/*Serialize to pivot table xml
	 */
	public void writeXml(SheetImpl sheet, StringWriter out) throws IOException, PivotException{
		// The writer wraps the caller's StringWriter, so output accumulates there and nothing is
		// returned.
		XmlWriter w = new XmlWriter(out);

		// The declaration is written raw because it precedes the root element and is not an
		// element or attribute.
		w.writeRaw("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		w.startElement("pivotTableDefinition");
		w.writeAttribute("xmlns",  "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
		w.writeAttribute("xmlns:r",  "http://schemas.openxmlformats.org/officeDocument/2006/relationships");

		// Runs before any section is written, so every section reads the sheet as left by
		// reindexCells.
		sheet.reindexCells();
		// Must follow startElement and precede writeLocation, because these are attributes of the
		// still-open root; once a child element starts they could no longer belong to it.
		writePivotAttributes(sheet, w);
		writeLocation(sheet, w);//a. CT_Location
		writePivotFields(sheet, w);//b. CT_PivotFields
		writeFieldRefs(true, sheet, w);//c. RowFields
		writeItems(true, sheet, w);//d. RowItems
		writeFieldRefs(false, sheet, w);//e. ColFields
		writeItems(false, sheet, w);//f. ColItems
		writePageFields(sheet, w);//g. Page Fields
		writeDataFields(sheet, w);//h. Data Fields
		writeFormats(sheet, w);//i. Formats
		writeConditionalFormats(sheet, w);//j. CT_ConditionalFormats
		writeStyleInfo(sheet, w);//k. Style info

		w.endElement();
	}

	/**
	 * Emits one format element per non-conditional format that carries at least one style part, or
	 * nothing at all when countFormats finds none.
	 */
	private void writeFormats(SheetImpl sheet, XmlWriter w) {
		int count = countFormats(sheet);
		if(count==0){
			return;
		}
		w.startElement("formats");
		w.writeAttribute("count",  String.valueOf(count));
		// The loop bound grows by one for every skipped entry, so it keeps scanning until count
		// formats have been written; e.g. formats [conditional, font-only, unstyled] give count 1:
		// index 0 is skipped and the bound becomes 2, index 1 is written, and the loop stops
		// before index 2.
		for (int i = 0; i < count; i++) {
			PivotFormat block = sheet.getFormatAt(i);
			// refresh is called before reading, as countFormats does, so each format is judged in
			// the same state that was counted.
			block.refresh();
			PivotFormat format = block.getFormat();
			if(format.isConditional()){
				count++;
				continue;
			}
			// The test must match the one in countFormats exactly; otherwise the count attribute
			// and the number of written format elements would disagree.
			boolean used = (format.hasFont() || format.hasBorder()
					|| format.hasFill() || format.hasNumberFormat() || format.hasAlignment());
			if(!used){
				count++;
				continue;
			}

			w.startElement("format");
			w.writeAttribute("dxfId",  String.valueOf(dxfTable.getDxfId(format)));
			// The area is looked up by the same index i as the format, so the format list and the
			// area list are expected to line up index by index.
			new PivotAreaWriter().writeArea(sheet.getFormatArea(i), w);
			w.endElement();
		}

		w.endElement();

	}

	/**
	 * Mirror of writeFormats for conditional formats; it uses the same skip-and-extend loop,
	 * keeping only entries whose format is conditional.
	 */
	private void writeConditionalFormats(SheetImpl sheet, XmlWriter w) {
		int count = countConditionalFormats(sheet);
		if(count==0){
			return;
		}
		w.startElement("conditionalFormats");
		w.writeAttribute("count",  String.valueOf(count));
		for (int i = 0; i < count; i++) {
			PivotFormat block = sheet.getFormatAt(i);
			block.refresh();
			PivotFormat format = block.getFormat();
			if(!format.isConditional()){
				count++;
				continue;
			}

			w.startElement("conditionalFormat");
			int priority = format.priority;
			PivotScope scope = format.scope;
			PivotTopNType topn = format.type;

			// scope is omitted when it is selection and type is omitted when it is none; priority
			// is always written.
			if(scope != PivotScope.selection){
				w.writeAttribute("scope",  String.valueOf(scope));
			}
			if(topn != PivotTopNType.none){
				w.writeAttribute("type",  String.valueOf(topn));
			}
			w.writeAttribute("priority",  String.valueOf(priority));
			// Each conditional format writes exactly one pivot area, so the count is the constant
			// 1.
			w.startElement("pivotAreas");
			w.writeAttribute("count",  "1");
			new PivotAreaWriter().writeArea(sheet.getFormatArea(i), w);
			w.endElement();
			w.endElement();
		}

		w.endElement();

	}

	/**
	 * Counts conditional formats so that writeConditionalFormats can write its count attribute
	 * before the elements; returns 0 for an empty list.
	 */
	private int countConditionalFormats(SheetImpl sheet) {
		int size = sheet.getFormatCount();
		if(size==0){
			return 0;
		}
		int count = 0;
		for (int i = 0; i < size; i++) {
			PivotFormat block = sheet.getFormatAt(i);
			block.refresh();
			PivotFormat format = block.getFormat();
			boolean isConditionalFormat = format.isConditional();
			if(!isConditionalFormat){
				continue;
			}
			count++;
		}

		return count;
	}

	/**
	 * Counts formats that are not conditional and have a font, border, fill, number format or
	 * alignment; both writeFormats and writeFormatsBinary rely on this count.
	 */
	private int countFormats(SheetImpl sheet) {
		int size = sheet.getFormatCount();
		if(size==0){
			return 0;
		}
		int count = 0;
		for (int i = 0; i < size; i++) {
			PivotFormat block = sheet.getFormatAt(i);
			block.refresh();
			PivotFormat format = block.getFormat();
			if(format.isConditional()){
				continue;
			}
			boolean used = (format.hasFont() || format.hasBorder()
					|| format.hasFill() || format.hasNumberFormat() || format.hasAlignment());
			if(!used){
				continue;
			}

			count++;
		}

		return count;
	}

	/**
	 * Writes every root attribute. Each three-argument call passes the attribute's default as the
	 * last argument, while the apply flags are always written as "1" or "0".
	 */
	private void writePivotAttributes(SheetImpl sheet, XmlWriter w)
			 {
		SheetImpl.IndexTracker cursor = sheet.newCursor();
		String name = sheet.getName().toString();
		Integer cacheId = sheet.getCache().cachedIndex;

		w.writeAttribute("name", name);
		// A missing cache index is written as 0.
		w.writeAttribute("cacheId", String.valueOf(cacheId==null?0:cacheId));
		w.writeAttribute("dataOnRows", sheet.isDataOnRows(), false);
		w.writeAttribute("dataPosition", sheet.getDataPosition(), -1);
		// The value comes from a fresh cursor obtained from the sheet rather than from the sheet
		// itself.
		w.writeAttribute("autoFormatId", cursor.getAutoFormatId(), -1);
		w.writeAttribute("applyNumberFormats", sheet.isApplyNumberFormats()?"1":"0");
		w.writeAttribute("applyBorderFormats", sheet.isApplyBorderFormats()?"1":"0");
		w.writeAttribute("applyFontFormats", sheet.isApplyFontFormats()?"1":"0");
		w.writeAttribute("applyPatternFormats", sheet.isApplyPatternFormats()?"1":"0");
		w.writeAttribute("applyAlignmentFormats", sheet.isApplyAlignmentFormats()?"1":"0");
		w.writeAttribute("applyWidthHeightFormats", sheet.isApplyWidthHeightFormats()?"1":"0");
		w.writeAttribute("dataCaption", sheet.getDataCaptionText(), null);
		w.writeAttribute("grandTotalCaption", sheet.getGrandTotalCaptionText(), null);
		w.writeAttribute("errorCaption", sheet.getErrorCaption(), null);
		w.writeAttribute("showError", sheet.isShowError(), false);
		w.writeAttribute("missingCaption", sheet.getMissingCaption(), null);
		w.writeAttribute("showMissing", sheet.isShowMissing(), true);
		w.writeAttribute("pageStyle", sheet.getPageStyle(), null);
		w.writeAttribute("pivotTableStyle", sheet.getPivotTableStyle(), null);
		w.writeAttribute("vacatedStyle", sheet.getVacatedStyle(), null);
		w.writeAttribute("tag", sheet.getTag(), null);
		w.writeAttribute("updatedVersion", sheet.getUpdatedVersion(), 0);
		w.writeAttribute("minRefreshableVersion", sheet.getMinRefreshableVersion(), 0);
		w.writeAttribute("showItems", sheet.isShowItems(), true);
		w.writeAttribute("showMultipleLabel", sheet.isShowMultipleLabel(), true);
		w.writeAttribute("showDataDropDown", sheet.isShowDataDropDown(), true);
		w.writeAttribute("showDrill", sheet.isShowDrill(), true);
		w.writeAttribute("printDrill", sheet.isPrintDrill(), false);
		w.writeAttribute("showMemberPropertyTips", sheet.isShowMemberPropertyTips(), true);
		w.writeAttribute("showDataTips", sheet.isShowDataTips(), true);
		w.writeAttribute("enableWizard", sheet.isEnableWizard(), true);
		w.writeAttribute("enableDrill", sheet.isEnableDrill(), true);
		w.writeAttribute("enableFieldProperties", sheet.isEnableFieldProperties(), true);
		w.writeAttribute("preserveFormatting", sheet.isPreserveFormatting(), true);
		w.writeAttribute("useAutoFormatting", sheet.isUseAutoFormatting(), false);
		w.writeAttribute("pageWrap", sheet.getPageWrap(), 0);
		w.writeAttribute("pageOverThenDown", sheet.isPageOverThenDown(), false);
		w.writeAttribute("subtotalHiddenItems", sheet.isSubtotalHiddenItems(), false);
		w.writeAttribute("rowGrandTotals", sheet.isRowGrandTotals(), true);
		w.writeAttribute("colGrandTotals", sheet.isColGrandTotals(), true);
		w.writeAttribute("fieldPrintTitles", sheet.isFieldPrintTitles(), false);
		w.writeAttribute("itemPrintTitles", sheet.isItemPrintTitles(), false);
		w.writeAttribute("mergeItem", sheet.isMergeItem(), false);
		w.writeAttribute("showDropZones", sheet.isShowDropZones(), true);
		w.writeAttribute("createdVersion", sheet.getCreatedVersion(), 0);
		w.writeAttribute("indent", sheet.getIndent(), 1);
		w.writeAttribute("showEmptyRow", sheet.isShowEmptyRow(), false);
		w.writeAttribute("showEmptyCol", sheet.isShowEmptyCol(), false);
		w.writeAttribute("showHeaders", sheet.isShowHeaders(), true);
		w.writeAttribute("compact", sheet.isCompact(), true);
		w.writeAttribute("outline", sheet.isOutline(), false);
		w.writeAttribute("outlineData", sheet.isOutlineData(), false);
		w.writeAttribute("compactData", sheet.isCompactData(), true);
		w.writeAttribute("published", sheet.isPublished(), false);
		w.writeAttribute("gridDropZones", sheet.isGridDropZones(), false);
		w.writeAttribute("immersive", sheet.isImmersive(), true);
		w.writeAttribute("multipleFieldFilters", sheet.isMultipleFieldFilters(), true);
		w.writeAttribute("chartFormat", sheet.getChartFormat(), 0);
		w.writeAttribute("rowHeaderCaption", sheet.getRowHeaderCaption(), null);
		w.writeAttribute("colHeaderCaption", sheet.getColHeaderCaption(), null);
		w.writeAttribute("fieldListSortAscending", sheet.isFieldListSortAscending(), false);
		w.writeAttribute("customListSort", sheet.isCustomListSort(), true);
	}

	/**
	 * Writes the location element with the range text and header, data and page positions.
	 */
	private void writeLocation(SheetImpl sheet, XmlWriter w) {
		w.startElement("location");
		String ref = sheet.getRangeText();
		w.writeAttribute("ref", ref);
		w.writeAttribute("firstHeaderRow", sheet.getFirstHeaderRow());
		w.writeAttribute("firstDataRow", sheet.getFirstDataRow());
		int firstDataCol = sheet.getFirstDataCol();
		// A negative first data column is written as 0, e.g. -1 becomes 0.
		if(firstDataCol<0){
			firstDataCol = 0;
		}
		w.writeAttribute("firstDataCol", firstDataCol);
		w.writeAttribute("rowPageCount", sheet.getRowPageCount(), 0);
		w.writeAttribute("colPageCount", sheet.getColPageCount(), 0);
		w.endElement();
	}

	/**
	 * Writes one entry per field index from 0 to getFieldCount minus 1 through a single
	 * serializer, so the count attribute equals the number of entries written.
	 */
	private void writePivotFields(SheetImpl sheet, XmlWriter w)
			throws IOException, PivotException {
		w.startElement("pivotFields");
		int size = sheet.getFieldCount();
		w.writeAttribute("count", String.valueOf(size));
		PivotFieldSerializer ser = new PivotFieldSerializer();
		for (int i = 0; i < size; i++) {
			ser.writeXml(sheet.getCellAt(i), w);
		}
		w.endElement();
	}

	/*Either Row or column
	 *eg: <rowFields count=1>
	 *		<field x=-2 />*/
	private void writeFieldRefs(boolean row, SheetImpl sheet, XmlWriter w)
			 {
		// The boolean chooses between the row and column axis, so one method writes both rowFields
		// and colFields; an axis with no fields produces no element.
		PivotAxis fieldRefs = row?sheet.rowBlock():sheet.colBlock();
		int count = fieldRefs.getCount();
		if(count<=0){
		    //not needed to output
		} else {
			w.startElement(row?"rowFields":"colFields");
			w.writeAttribute("count", String.valueOf(count));
			for (int i = 0; i < count; i++) {
				PivotFieldRef fieldRef = fieldRefs.getField(i);
				w.startElement("field");
				// The third argument -1 is the attribute's default.
				w.writeAttribute("x", fieldRef.getFieldIndex(), -1);
				w.endElement();
			}
			w.endElement();
		}
	}




	/**
	 * Writes one i element per axis item, returning early when the axis has no items. Each element
	 * holds an optional type, the repeat count, the index, and one x child for each column from
	 * the repeat count onward whose value is not -1.
	 */
	private void writeItems(boolean row, SheetImpl sheet, XmlWriter w) {
		PivotAxis fieldRefs = row?sheet.rowBlock():sheet.colBlock();
		int columns = fieldRefs.getCount();
		int inumericallyValued = fieldRefs.getItemCount();

		if (inumericallyValued==0) {
			return;
		}
		w.startElement(row?"rowItems":"colItems");
		w.writeAttribute("count", String.valueOf(inumericallyValued));

		for (int i = 0; i < inumericallyValued; i++) {

			w.startElement("i");
			PivotAxisItem item = fieldRefs.getItem(i);

			short type = item.getItemType();//itemField's CT_Item t
			if(type!=0){//0 is written without a t attribute
				w.writeAttribute("t", toFunctionName(type));
			}
			// Columns before the repeat count are not written for this item, so the value loop
			// starts there; e.g. repeat 1 with 3 columns reads columns 1 and 2.
			int repeat = item.getRepeatCount();
			w.writeAttribute("r", repeat, 0);

			int index = item.getIndex();
			w.writeAttribute("i", index, 0);

			for (int col = repeat; col < columns; col++) {
				int res = item.getValue(col, fieldRefs.getField(repeat));

				if(res!=-1){
					w.startElement("x");//x is output unless -1
					// -5 is not dropped but rewritten to 1048832 before being written.
					if (res == -5) {
						res = 1048832;
					}
					w.writeAttribute("v", res, 0);
					w.endElement();
				}
			}

			w.endElement();
		}

		w.endElement();
	}

	/**
	 * Maps item type codes 0 to 14 to their names and returns null for any other code; writeItems
	 * calls it only for nonzero types.
	 */
	private String toFunctionName(int function) {
		switch (function) {
		case 0:
			return "data";
		case 1:
			return "default";
		case 2:
			return "sum";
		case 3:
			return "countA";
		case 4:
			return "avg";
		case 5:
			return "max";
		case 6:
			return "min";
		case 7:
			return "product";
		case 8:
			return "count";
		case 9:
			return "stdDev";
		case 10:
			return "stdDevP";
		case 11:
			return "var";
		case 12:
			return "varP";
		case 13:
			return "grand";
		case 14:
			return "blank";
		}
		return null;
	}


	/**
	 * Writes page fields in list order. Every component must be a FormulaTokenList, otherwise the
	 * cast throws ClassCastException.
	 */
	private void writePageFields(SheetImpl sheet, XmlWriter w) {

		CellGroupLayout pageFields = sheet.getPageFields();
		int values = pageFields.size();

		if(values<=0){
		    //not needed to output
		} else {
			w.startElement("pageFields");
			w.writeAttribute("count", String.valueOf(values));
			for (int pageCounter = 0; pageCounter < values; pageCounter++) {//pageField keeps the order
				w.startElement("pageField");
				FormulaTokenList pageField = (FormulaTokenList) pageFields.componentAt(pageCounter);
				w.writeAttribute("fld", pageField.getFieldIndex());
				w.writeAttribute("item", pageField.getItemIndex(), -1);
				w.writeAttribute("hier", pageField.getHierarchy(), -1);
				w.writeAttribute("name", pageField.getHierarchyName(), null);
				w.writeAttribute("cap", pageField.getCaption(), null);
				w.endElement();
			}
			w.endElement();
		}

	}



	/**
	 * Writes one dataField element per data item, with its name, field, optional subtotal and
	 * showDataAs names, base field and item, and number format.
	 */
	private void writeDataFields(SheetImpl sheet, XmlWriter w) {

		ItemSet dataFields = sheet.getDataItems();
		int dataFieldsCount = dataFields.size();
		if(dataFieldsCount<=0){
		    //not needed to output
		} else {
			w.startElement("dataFields");
			w.writeAttribute("count", String.valueOf(dataFieldsCount));
			for (int dataCounter = 0; dataCounter < dataFieldsCount; dataCounter++) {
				w.startElement("dataField");

				ChartSeriesValue dataField = dataFields.getDataItem(dataCounter);

				String name = dataField.getDisplayName().toString();
				// The display name is passed through XmlEscaper before it reaches the writer.
				w.writeAttribute("name", XmlEscaper.escape(name));
				w.writeAttribute("fld", dataField.getFieldIndex());


				int subtotal = dataField.getSubtotal();
				String subtotalName = null;
				// A subtotal of 0 writes no attribute; any other code is mapped to its name by
				// toSubtotalName.
				if(subtotal!=0){
					subtotalName = toSubtotalName(subtotal);
					w.writeAttribute("subtotal", subtotalName);
				}

				int showDataAs = dataField.getShowDataAs();
				String showDataAsName= null;
				if(showDataAs!=0){
					showDataAsName = toShowAsName(showDataAs);
					w.writeAttribute("showDataAs", showDataAsName);
				}

				w.writeAttribute("baseField", dataField.getBaseField(), -1);

				// -1 and -2 are remapped to 1048828 and 1048829; other values pass through
				// unchanged and are compared against the default 1048832.
				int baseItem = dataField.getBaseItem();
				if(baseItem==-1){
					baseItem = 1048828;
				}else if(baseItem==-2){
					baseItem = 1048829;
				}
				w.writeAttribute("baseItem", baseItem, 1048832);

				// A data field with no number format is written with id 0, the default passed to
				// the writer.
				int newNumFmtId = dataField.getNumberFormat()!=null?dataField.getNumberFormat().getLegacyNewIndex():0;
				w.writeAttribute("numFmtId", newNumFmtId, 0);


				w.endElement();
			}

			w.endElement();
		}

	}



/**
 * Maps showDataAs codes 0 to 8 to names and returns null for anything else.
 */
private String toShowAsName(int showAs) {
		switch (showAs) {
		case 0:
			return "normal";
		case 1:
			return "difference";
		case 2:
			return "percent";
		case 3:
			return "percentDiff";
		case 4:
			return "runTotal";
		case 5:
			return "percentOfRow";
		case 6:
			return "percentOfCol";
		case 7:
			return "percentOfTotal";
		case 8:
			return "index";
		}

		return null;
	}

	/**
	 * Maps subtotal codes 0 to 10 to names and returns null for anything else.
	 */
	private String toSubtotalName(int subtotal) {
		switch (subtotal) {
		case 0:
			return "sum";
		case 1:
			return "count";
		case 2:
			return "average";
		case 3:
			return "max";
		case 4:
			return "min";
		case 5:
			return "product";
		case 6:
			return "countNums";
		case 7:
			return "stdDev";
		case 8:
			return "stdDevp";
		case 9:
			return "var";
		case 10:
			return "varp";
		}
		return null;
	}





	/**
	 * Writes pivotTableStyleInfo with an optional style name and fixed visibility flags: row and
	 * column headers and the last column on, row and column stripes off.
	 */
	private void writeStyleInfo(SheetImpl sheet, XmlWriter w) {
		// The AssertionError is thrown explicitly, so a null sheet fails even when Java assertions
		// are disabled.
		if (sheet == null) {
			throw new AssertionError();
		}


		ArrayFormula tableStyleId = sheet.getTableStyle();

		String name = null;
		if(tableStyleId!=null){
			name = tableStyleId.toString();
		}
		w.startElement("pivotTableStyleInfo");
		if (name != null) {
			w.writeAttribute("name", name);
		}
		w.writeAttribute("showRowHeaders", "1");
		w.writeAttribute("showColHeaders", "1");
		w.writeAttribute("showRowStripes", "0");
		w.writeAttribute("showColStripes", "0");
		w.writeAttribute("showLastColumn", "1");

		w.endElement();

	}



	/**
	 * Binary counterpart of writeXml, with the same section order but no conditional formats
	 * section; the records go into out, and a final payload-free record 315 follows the style
	 * info.
	 */
	public void writeBinary(SheetImpl sheet, BinaryWriter out)
			throws IOException, PivotException {
		sheet.reindexCells();
		writeViewBinary(sheet, out);
		writeLocationBinary(sheet, out);// A. Location info
		writePivotFieldsBinary(sheet, out);//b. CT_PivotFields
		writeFieldRefsBinary(true, sheet, out);//c. RowFields
		writeItemsBinary(true, sheet, out);// d. Row items
		writeFieldRefsBinary(false, sheet, out);//e. ColFields
		writeItemsBinary(false, sheet, out);// f. Column items
		writePageFieldsBinary(sheet, out);// g. Page fields
		writeDataFieldsBinary(sheet, out);// h. Data fields
		writeFormatsBinary(sheet, out);//i. Formats
		writeStyleInfoBinary(sheet, out);// k. Style info

		out.setRecordType(315);
		out.flushBuffer();
	}

	// Write view info for pivot
	private void writeViewBinary(SheetImpl sheet, BinaryWriter out)
			throws IOException {
		SheetImpl.IndexTracker cursor = sheet.newCursor();
		int pivotFlags = 0;
		// formatFlags starts with bit 0x10000 already set; none of the option tests below touch
		// that bit.
		int formatFlags = 65536;
		int formatFlags3 = 0;
		// Unlike the XML attribute, this is never 0: it is 1 for data on rows and 2 otherwise.
		byte dataOnRows = (byte) (sheet.isDataOnRows() ? 1 : 2);
		// The byte casts keep only the low 8 bits, e.g. a page wrap of 300 is stored as 44.
		byte pageWrap = (byte) sheet.getPageWrap();
		byte updatedVersion = (byte) sheet.getUpdatedVersion();
		byte minRefreshableVersion = (byte) sheet.getMinRefreshableVersion();
		int dataPosition = sheet.getDataPosition();
		int autoFormatId = cursor.getAutoFormatId();
		int chartFormat = sheet.getChartFormat();
		int cacheId = sheet.getCache().getCacheId();

		// pivot flags: created version in the low byte
		pivotFlags |= (byte) sheet.getCreatedVersion();
		if (sheet.isShowItems()) {
			pivotFlags |= 0x100;
		}
		boolean bit9Set = (pivotFlags & 0x200) != 0;
		if (sheet.isDisableFieldList()) {
			pivotFlags |= 0x400;
		}
		boolean bit11Set = (pivotFlags & 0x800) != 0;
		if (0 != 0) {
			pivotFlags |= 0x1000;
		}
		boolean bit13Set = (pivotFlags & 0x2000) != 0;
		if (sheet.isShowMultipleLabel()) {
			pivotFlags |= 0x4000;
		}
		// Several options are stored inverted, with the bit set when the feature is off, as here
		// for the data drop-down, drill, data tips and headers.
		if (!sheet.isShowDataDropDown()) {
			pivotFlags |= 0x10000;
		}
		if (!sheet.isShowDrill()) {
			pivotFlags |= 0x100000;
		}
		if (sheet.isPrintDrill()) {
			pivotFlags |= 0x200000;
		}
		if (sheet.isShowMemberPropertyTips()) {
			pivotFlags |= 0x400000;
		}
		if (!sheet.isShowDataTips()) {
			pivotFlags |= 0x800000;
		}
		// indent in bits 24..30
		pivotFlags |= ((byte) sheet.getIndent() & 0x7f) << 24;
		if (!sheet.isShowHeaders()) {
			pivotFlags |= 0x80000000;
		}

		String dataCaption = sheet.getDataCaptionText();
		String grandTotalCaption = sheet.getGrandTotalCaptionText();
		String errorCaption = sheet.getErrorCaption();
		String missingCaption = sheet.getMissingCaption();
		String pageStyle = sheet.getPageStyle();
		String tableStyle = sheet.getPivotTableStyle();
		String vacatedStyle = sheet.getVacatedStyle();
		String tag = sheet.getTag();
		String rowHeaderCaption = sheet.getRowHeaderCaption();
		String colHeaderCaption = sheet.getColHeaderCaption();

		boolean bit0Set = (formatFlags & 1) != 0;
		boolean bit1Set = (formatFlags & 2) != 0;
		if (sheet.isShowEmptyRow()) {
			formatFlags |= 4;
		}
		if (sheet.isShowEmptyCol()) {
			formatFlags |= 8;
		}
		if (sheet.isEnableWizard()) {
			formatFlags |= 0x10;
		}
		if (sheet.isEnableDrill()) {
			formatFlags |= 0x20;
		}
		if (sheet.isEnableFieldProperties()) {
			formatFlags |= 0x40;
		}
		if (sheet.isPreserveFormatting()) {
			formatFlags |= 0x80;
		}
		if (sheet.isUseAutoFormatting()) {
			formatFlags |= 0x100;
		}
		if (sheet.isShowError()) {
			formatFlags |= 0x200;
		}
		if (sheet.isShowMissing()) {
			formatFlags |= 0x400;
		}
		if (sheet.isPageOverThenDown()) {
			formatFlags |= 0x800;
		}
		if (sheet.isSubtotalHiddenItems()) {
			formatFlags |= 0x1000;
		}
		if (sheet.isRowGrandTotals()) {
			formatFlags |= 0x2000;
		}
		if (sheet.isColGrandTotals()) {
			formatFlags |= 0x4000;
		}
		if (sheet.isFieldPrintTitles()) {
			formatFlags |= 0x8000;
		}
		if (sheet.isItemPrintTitles()) {
			formatFlags |= 0x20000;
		}
		if (sheet.isMergeItem()) {
			formatFlags |= 0x40000;
		}
		// Each has-flag here also gates the matching string written after the fixed fields, so
		// every presence bit is paired with one trailing string.
		boolean hasDataCaption = dataCaption != null;
		if (hasDataCaption) {
			formatFlags |= 0x80000;
		}
		boolean hasGrandTotalCaption = grandTotalCaption != null;
		if (hasGrandTotalCaption) {
			formatFlags |= 0x100000;
		}
		boolean hasPageStyle = pageStyle != null;
		if (hasPageStyle) {
			formatFlags |= 0x200000;
		}
		boolean hasTableStyle = tableStyle != null;
		if (hasTableStyle) {
			formatFlags |= 0x400000;
		}
		boolean hasVacatedStyle = vacatedStyle != null;
		if (hasVacatedStyle) {
			formatFlags |= 0x800000;
		}
		if (sheet.isApplyNumberFormats()) {
			formatFlags |= 0x1000000;
		}
		if (sheet.isApplyFontFormats()) {
			formatFlags |= 0x2000000;
		}
		if (sheet.isApplyAlignmentFormats()) {
			formatFlags |= 0x4000000;
		}
		if (sheet.isApplyBorderFormats()) {
			formatFlags |= 0x8000000;
		}
		if (sheet.isApplyPatternFormats()) {
			formatFlags |= 0x10000000;
		}
		if (sheet.isApplyWidthHeightFormats()) {
			formatFlags |= 0x20000000;
		}
		boolean hasTag = tag != null;
		if (hasTag) {
			formatFlags |= 0x40000000;
		}

		if (sheet.isCompact()) {
			formatFlags3 |= 1;
		}
		if (sheet.isOutline()) {
			formatFlags3 |= 2;
		}
		if (sheet.isOutlineData()) {
			formatFlags3 |= 4;
		}
		if (sheet.isCompactData()) {
			formatFlags3 |= 8;
		}
		if (sheet.isGridDropZones()) {
			formatFlags3 |= 0x10;
		}
		if (!sheet.isPublished()) {
			formatFlags3 |= 0x20;
		}
		// The error and missing caption bits are inverted: they are set when the caption is null,
		// and the string is written only when the bit is clear.
		boolean noErrorCaption = errorCaption == null;
		if (noErrorCaption) {
			formatFlags3 |= 0x40;
		}
		boolean noMissingCaption = missingCaption == null;
		if (noMissingCaption) {
			formatFlags3 |= 0x80;
		}
		if (!sheet.isImmersive()) {
			formatFlags3 |= 0x100;
		}
		if (!sheet.isMultipleFieldFilters()) {
			formatFlags3 |= 0x200;
		}
		boolean hasRowHeaderCaption = rowHeaderCaption != null;
		if (hasRowHeaderCaption) {
			formatFlags3 |= 0x400;
		}
		boolean hasColHeaderCaption = colHeaderCaption != null;
		if (hasColHeaderCaption) {
			formatFlags3 |= 0x800;
		}
		if (!sheet.isFieldListSortAscending()) {
			formatFlags3 |= 0x1000;
		}
		if (!sheet.isCustomListSort()) {
			formatFlags3 |= 0x4000;
		}

		// -1, which the XML path treats as its default, is written here as 1.
		if(autoFormatId==-1){
			autoFormatId = 1;
		}

		out.setRecordType(280);
		out.writeInt(pivotFlags); // pivotFlags
		out.writeInt(formatFlags);
		out.writeInt(formatFlags3);
		out.writeByte2(dataOnRows);
		out.writeByte2(pageWrap);
		out.writeByte2(updatedVersion);
		out.writeByte2(minRefreshableVersion);

		out.writeInt(dataPosition);
		out.writeInt(autoFormatId);
		out.writeInt(chartFormat);
		out.writeInt(cacheId);
		//pivotName
		out.writeUnicodeString(sheet.getName().toString());

		if (hasDataCaption) {
			out.writeUnicodeString(dataCaption);
		}
		if (hasGrandTotalCaption) {
			out.writeUnicodeString(grandTotalCaption);
		}
		if (!noErrorCaption) {
			out.writeUnicodeString(errorCaption);
		}
		if (!noMissingCaption) {
			out.writeUnicodeString(missingCaption);
		}
		if (hasPageStyle) {
			out.writeUnicodeString(pageStyle);
		}
		if (hasTableStyle) {
			out.writeUnicodeString(tableStyle);
		}
		if (hasVacatedStyle) {
			out.writeUnicodeString(vacatedStyle);
		}
		if (hasTag) {
			out.writeUnicodeString(tag);
		}
		// The column header caption is written before the row header caption, the reverse of the
		// order of their flag bits 0x400 and 0x800.
		if (hasColHeaderCaption) {
			out.writeUnicodeString(colHeaderCaption);
		}
		if (hasRowHeaderCaption) {
			out.writeUnicodeString(rowHeaderCaption);
		}

		out.flushBuffer();
	}


	/*
	writeLocationBinary
	*/
	private void writeLocationBinary(SheetImpl sheet, BinaryWriter out)
			throws IOException {

		CellSpan range = sheet.getSourceRange();

		int tlrow = range.getFirstRow();
		int tlcol = range.getFirstCol();

		int brrow = range.getLastRow();
		int brcol = range.getLastCol();
		int firstHeaderRow = sheet.getFirstHeaderRow() ;
		int firstDataRow = sheet.getFirstDataRow() ;
		int firstDataCol = sheet.getFirstDataCol();
		int rowPageCount =  sheet.getRowPageCount();
		int colPageCount = sheet.getColPageCount();
		// The header row is capped at the first data row, e.g. header 5 and data 3 write 3 for
		// both.
		if(firstHeaderRow>firstDataRow){
			firstHeaderRow = firstDataRow;
		}

		out.setRecordType(314);

		out.writeInt(tlrow);
		out.writeInt(brrow);
		out.writeInt(tlcol);
		out.writeInt(brcol);

		out.writeInt(firstHeaderRow);
		out.writeInt(firstDataRow);
		out.writeInt(firstDataCol);
		out.writeInt(rowPageCount);
		out.writeInt(colPageCount);
		out.flushBuffer();

		out.setRecordType(313);
		out.flushBuffer();
	}


	/*
	Write the Field Info

	*/
	private void writePivotFieldsBinary(SheetImpl sheet, BinaryWriter out)
			throws IOException, PivotException {

		int colCount = sheet.getFieldCount();

		out.setRecordType(287);
		out.writeInt(colCount);
		out.flushBuffer();

		// For each field
		PivotFieldSerializer ser = new PivotFieldSerializer();
		for (int i = 0; i < colCount; i++) {
			ser.writeBinary(sheet.getCellAt(i), out);
		}

		out.setRecordType(288);
		out.flushBuffer();
	}

	/*
	WriteBinary field information (rows or columns)
	*/
	private void writeFieldRefsBinary(boolean row, SheetImpl sheet, BinaryWriter out)
			throws IOException {
		PivotAxis rowEntries = row?sheet.rowBlock():sheet.colBlock();
		int rowFieldCount = rowEntries.getCount();
		if (rowFieldCount>0) {
			int fieldCount = rowFieldCount;
			if (row)	out.setRecordType(309);
			else  out.setRecordType(311);


			out.writeInt(fieldCount);
			for (int i = 0; i < fieldCount; i++) {
				PivotFieldRef rowInfo = rowEntries.getField(i);
				out.writeInt(rowInfo.getFieldIndex());
			}
			out.flushBuffer();
			if (row)	out.setRecordType(310);
			else  out.setRecordType(312);
			out.flushBuffer();
		}
	}

	/*
	WriteBinary Item Info
	*/

	private void writeItemsBinary(boolean row, SheetImpl sheet, BinaryWriter out)
			throws IOException {

		PivotAxis rowEntries = row?sheet.rowBlock():sheet.colBlock();
		int columnCount = rowEntries.getCount();
		int rowItemsTotal = rowEntries.getItemCount();

		if (rowItemsTotal == 0) {
			return;
		}
		if (row)	out.setRecordType(299);
		else out.setRecordType(301);
		out.writeInt(rowItemsTotal);
		out.flushBuffer();

		for (int i = 0; i < rowItemsTotal; i++) {
			int columnsRepeating = 0;
			int founded = 0;
			PivotAxisItem thisItem = rowEntries.getItem(i);
			int colsTurn = columnsRepeating = thisItem.getRepeatCount();

			short itemType = thisItem.getItemType();
			columnCount = columnCount;
			int calendarMonthOrGroup = thisItem.getIndex();
			for (int ii = colsTurn; ii < columnCount; ii++) {
				PivotFieldRef thisLayoutInfo = rowEntries.getField(colsTurn);
				int ThisIndex = thisItem.getValue(ii, thisLayoutInfo);
				// Unlike the XML path, -5 is skipped here as well as -1; e.g. values [3, -1, -5,
				// 7] give founded 2. The second pass below must apply the same filter so that the
				// count matches the values written.
				if (ThisIndex != -1 && ThisIndex != -5)	founded++;
			}

			// Write items info for each item
			out.setRecordType(297);
			// The repeat count and the type go out as unsigned shorts, followed by the filtered
			// value count and the item index as ints.
			out.writeUnsignedShort(columnsRepeating);
			out.writeUnsignedShort(itemType);
			out.writeInt(founded);
			out.writeInt(calendarMonthOrGroup);
			out.flushBuffer();

			if (columnCount > 0) {
				if (founded > 0) {
					// For each column item
					out.setRecordType(388);

					for (int j = colsTurn; j < columnCount; j++) {
						int ThisIndex = thisItem.getValue(j, rowEntries.getField(colsTurn));
						if (ThisIndex != -1 && ThisIndex != -5)	out.writeInt(ThisIndex);
					}

					out.flushBuffer();
					out.setRecordType(389);
					out.flushBuffer();
				}
			}

			out.setRecordType(298);
			out.flushBuffer();
		}

		if (row)	out.setRecordType(300);
		else  out.setRecordType(302);
		out.flushBuffer();
	}


	/*
	WriteBinary page field info
	*/
	private void writePageFieldsBinary(SheetImpl sheet, BinaryWriter out)
			throws IOException {
		CellGroupLayout pageFields = sheet.getPageFields();
		int count = pageFields.size();
		if (count >0) {

			out.setRecordType(291);
			out.writeInt(count);
			out.flushBuffer();

			for (int dataCounter = 0; dataCounter < count; dataCounter++) {
				FormulaTokenList pageField = (FormulaTokenList) pageFields.componentAt(dataCounter);

				String name = pageField.getHierarchyName();
				String caption = pageField.getCaption();
				int fld = pageField.getFieldIndex();
				int item = pageField.getItemIndex();

				int hier = pageField.getHierarchy();

				// The flag byte holds 1 when a name follows and 2 when a caption follows, e.g. 3
				// when both strings are written in that order.
				byte nameExists = (byte) (name != null ? 0x01 : 0);
				byte captionExists = (byte) (caption != null ? 0x02 : 0);

				// The XML path writes -1 with -1 as its default; here it becomes 1048830.
				if(item==-1){
					item = 1048830;
				}

				out.setRecordType(289);
				out.writeInt(fld);
				out.writeInt(item);
				out.writeInt(hier);
				out.writeByte2((byte)(nameExists | captionExists));

				if (name != null) {
					out.writeUnicodeString(name);
				}
				if (caption != null) {
					out.writeUnicodeString(caption);
				}
				out.flushBuffer();

				out.setRecordType(290);
				out.flushBuffer();
			}
			out.setRecordType(292);
			out.flushBuffer();
		}
	}


	/*
	WriteBinary data field info
	*/
	private void writeDataFieldsBinary(SheetImpl sheet, BinaryWriter out)
			throws IOException {
		ItemSet dataFieldsSet = sheet.getDataItems();
		int count = dataFieldsSet.size();
		if (count >0) {

			out.setRecordType(295);
			out.writeInt(count);
			out.flushBuffer();

			for (int dataCounter = 0; dataCounter < count; dataCounter++) {
				ChartSeriesValue dataField = dataFieldsSet.getDataItem(dataCounter);

				// The name comes from getName(true), not the getDisplayName used by the XML path.
				String name = dataField.getName(true).toString();
				int fld = dataField.getFieldIndex();
				int subtotal = dataField.getSubtotal();
				int showDataAs = dataField.getShowDataAs();
				int baseField = dataField.getBaseField();
				int baseItem = dataField.getBaseItem();
				int newNumberFormat = dataField.getNumberFormat()!=null?dataField.getNumberFormat().getLegacyNewIndex():0;

				byte nameExists = (byte) (name != null ? 0x01 : 0);
				out.setRecordType(293);
				out.writeInt(fld);
				out.writeInt(subtotal);
				out.writeInt(showDataAs);
				out.writeInt(baseField);
				out.writeInt(baseItem);
				out.writeInt(newNumberFormat);
				out.writeByte2(nameExists);

				if (name != null) {
					out.writeUnicodeString(name);
				}

				out.flushBuffer();

				out.setRecordType(294);
				out.flushBuffer();
			}
			out.setRecordType(296);
			out.flushBuffer();
		}
	}


	/*
	WriteBinary format info
	*/
	private void writeFormatsBinary(SheetImpl sheet, BinaryWriter out)
	throws IOException {

		int count = countFormats(sheet);
		if(count==0){
			return ;
		}

		out.setRecordType(305);
		out.writeInt(count);// cformats
		out.flushBuffer();

		//Ignore conditional formatting
		for (int fi = 0; fi < count; fi++) {
			PivotFormat block = sheet.getFormatAt(fi);
			block.refresh();
			PivotFormat format = block.getFormat();
			if(format.isConditional()){
				count++;
				continue;
			}
			boolean used = (format.hasFont() || format.hasBorder()
					|| format.hasFill() || format.hasNumberFormat() || format.hasAlignment());
			if(!used){
				count++;
				continue;
			}

			int dxfId = dxfTable.getDxfId(format);
			out.setRecordType(303);
			// The action value is always 1, written as an unsigned short ahead of the dxfId.
			int action = 1;
			out.writeUnsignedShort(action);
			out.writeInt(dxfId);
			out.flushBuffer();

			new PivotAreaWriter().writeBinaryArea(sheet.getFormatArea(fi), out);

			out.setRecordType(304);
			out.flushBuffer();

		}

		out.setRecordType(306);
		out.flushBuffer();

	}

	/*
	WriteBinary styleinfo
	*/
	private void writeStyleInfoBinary(SheetImpl sheet, BinaryWriter out)
			throws IOException {


		ArrayFormula tableStyleId = sheet.getTableStyle();
		String name = null;
		if(tableStyleId!=null){
			name = tableStyleId.toString();
		}

		 // The flags evaluate to 0x32 (0x02, 0x10 and 0x20 combined) and are written unchanged.
		 int flagsl = 0x0000 | 0x0002 | 0x0010 | 0x0020;

		 int rowHeadersShown = flagsl & 0x0001;
		 int columnHeadersShown = flagsl & 0x0002;
		 int columnStripesShown = flagsl & 0x0004;
		 int rowStripesShown = flagsl & 0x0008;
		 int columnsLastColumnShown = flagsl & 0x0010;
		 int autoFormatId = flagsl & 0x0020;


		 // Write
		 out.setRecordType(513);
		 out.writeUnsignedShort(flagsl);
		 out.writeString(name);
		 out.flushBuffer();
	}


}
