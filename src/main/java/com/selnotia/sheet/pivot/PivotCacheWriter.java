/*
 * Writes a pivot cache definition in two forms: XML text through writeDefinition and typed binary
 * records through writeBinaryDefinition. Both entry points first store the calculated-item count
 * in calculatedCount, which the calculated-item writers read at the end, so those writers rely on
 * an entry point having run for the same SheetData. When the data has formulas, each entry point
 * also creates a separate cache records part through the PartFactory and returns a Relationships
 * set that names it. After the header, both forms follow the same order: cache source, then cache
 * fields (each with its shared items and any field group), then calculated items. Shared items
 * take ids from the workbook's nextItemId as they are written, so writing a definition advances
 * that workbook counter.
 */
package com.selnotia.sheet.pivot;

import com.selnotia.chart.ref.ArrayValue;
import com.selnotia.chart.ref.FormulaValue;
import com.selnotia.chart.ref.CacheField;
import com.selnotia.chart.ref.ReferenceValue;
import com.selnotia.core.ArrayFormula;
import com.selnotia.core.XmlWriter;
import com.selnotia.opc.PartFactory;
import com.selnotia.pivot.FormulaCells;
import com.selnotia.pivot.FormulaPart;
import com.selnotia.pivot.PivotAreaWriter;
import com.selnotia.pivot.PivotCacheRecordsWriter;
import com.selnotia.pivot.SheetData;
import com.selnotia.opc.Relationship;
import com.selnotia.opc.Relationships;
import com.selnotia.sheet.BinaryWriter;
import com.selnotia.sheet.CellAnchor;
import com.selnotia.sheet.CellSpan;
import com.selnotia.sheet.DefinedName;
import com.selnotia.sheet.Workbook;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.Calendar;

import com.selnotia.util.XmlEscaper;
/**
 * Writes pivot cache definitions as XML or as binary records.
 */
public class PivotCacheWriter {

    /**
     * Supplies the running item ids that writeSharedItems and writeBinarySharedItems assign to
     * each shared item in write order.
     */
    private final Workbook workbook;
    /**
     * Count of calculated items for the definition being written. It is set at the start of each
     * public entry point from getRowValue and read by writeCalculatedItems and
     * writeBinaryCalculated, so it only holds a meaningful value during such a call.
     */
    private int calculatedCount;

    /**
     * Create Pivot cache writer
     */
    public PivotCacheWriter(Workbook workbook) {
        this.workbook = workbook;
    }

    /**
     * StringWriter that moves its buffered text to a byte stream as UTF-8 in batches, so a large
     * records part does not grow one string without limit. Only write(String) is counted. Text
     * written after the last batch stays in the buffer, and the caller must send it on with
     * toString, as writeDefinition does after writeXml.
     */
    class FlushingWriter extends StringWriter {
        OutputStream out;
        int writeCount;

        @Override
        public void write(String str) {
            super.write(str);
            // The counter triggers on the 1001st counted write, because the test is greater than
            // 1000, and is reset to 0 so the next batch starts from 1.
            writeCount++;
            // move the buffered text to the stream every 1000 writes
            if (writeCount > 1000) {
                try {
                    writeCount = 0;
                    // The length is read before encoding so that exactly the text just sent is
                    // deleted, leaving the buffer empty for the next batch.
                    int length = getBuffer().length();
                    out.write(toString().getBytes("UTF-8"));
                    getBuffer().delete(0, length);
                } catch (IOException e) {
                    // write(String) in StringWriter declares no checked exception, so a stream
                    // failure is wrapped in UncheckedIOException and propagates to the caller of
                    // writeXml.
                    throw new UncheckedIOException(e);
                }
            }
        }

        FlushingWriter(OutputStream stream) {
            this.out = stream;
        }

    }

    /**
     * Write cache definition XML
     *
     * @param data   Pivot cache sheet data
     * @param writer output writer
     * @throws IOException Error writing
     */
    public Relationships writeDefinition(SheetData data, StringWriter writer, PartFactory factory) throws IOException {
    	// All XML for the definition goes through this XmlWriter into the caller's writer; the
    	// records part is written to its own stream below.
    	XmlWriter out = new XmlWriter(writer);

        // Set before any output so writeCalculatedItems at the end of this method sees the count
        // for this data.
        calculatedCount = data.getRowValue();

        out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        // The root start tag is left open so the attributes below can be appended; it is closed by
        // the " >" write further down.
        out.write("<pivotCacheDefinition xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"");

        Relationships relationships = new Relationships();
        // A printer relationship keeps its own id; writeCacheSource writes the same id as r:id on
        // worksheetSource.
        Relationship printerRel = data.printer;
        if (printerRel != null) {
        	relationships.addRelationship(printerRel.getId(), printerRel);
        }
        // The records part exists only for data with formulas. Its name uses the one-based cache
        // index, so index 0 gives pivotCacheRecords1.xml under xl/pivotCache/, and the new
        // relationship id becomes the root's r:id.
        if (data.hasFormulas()) {
            String cacheRecordsName = "pivotCacheRecords" + (data.getIndex() + 1) + ".xml";
            String id = relationships.generateId();
            relationships.addRelationship(id, new Relationship(cacheRecordsName,
                    "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotCacheRecords", id));
            out.write(" r:id=\"" + id + "\"");

            String cacheRecordsPartName = "xl/pivotCache/" + cacheRecordsName;
            PivotCacheRecordsWriter cacheRecordsWriter = new PivotCacheRecordsWriter();

            OutputStream output = factory.createStream(cacheRecordsPartName,
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.pivotCacheRecords+xml");
            // Records are streamed through FlushingWriter in batches; the following write sends
            // whatever text is still buffered after writeXml returns.
            FlushingWriter recordsOut = new FlushingWriter(output);
            cacheRecordsWriter.writeXml(data, recordsOut);
            output.write(recordsOut.toString().getBytes("UTF-8"));
        }

        // invalid is set and refreshOnLoad is left out when printEnabled is true; otherwise
        // refreshOnLoad is passed to writeOptionalAttribute.
        if (data.printEnabled) {
        	out.writeAttribute("invalid", true);
        }
        if (!data.showFormulasFlag()) {
        	out.writeAttribute("saveData", false);
        }
        if (!data.printEnabled) {
        	out.writeOptionalAttribute("refreshOnLoad", true, false);
        }
        // A value kind outside 0 to 4 has no source type name, and such a cache gets enableRefresh
        // set to false.
        if (isUnknownSource(data)) {
        	out.writeAttribute("enableRefresh", false);
		}

        // The user name is escaped; the refresh date is written exactly as getRefreshDate returns
        // it.
        out.write(" refreshedBy=\"" + XmlEscaper.escape(data.getUserName()) + "\"");
        out.write(" refreshedDate=\"" + data.getRefreshDate() + "\"");

        // The three version attributes take the values of getDefaultFont, getRowHeightValue and
        // getColumnWidthValue; writeBinaryDefinition packs the same three values into the bytes of
        // definitionFlags.
        out.write(" createdVersion=\"" + data.getDefaultFont() + "\"");
        out.write(" refreshedVersion=\"" + data.getRowHeightValue() + "\"");
        out.write(" minRefreshableVersion=\"" + data.getColumnWidthValue() + "\"");

        out.write(" recordCount=\"" + data.getUsedValue() + "\"");

        // Closes the root start tag, so every child element must be written after this point.
        out.write(" >");

        // Children follow in the order cacheSource, cacheFields, calculatedItems; calculatedItems
        // is left out when calculatedCount is 0.
        writeCacheSource(data, out);

        writeCacheFields(data, out);

        writeCalculatedItems(data, out);

        out.write("</pivotCacheDefinition>");


        return relationships;

    }

    private boolean isUnknownSource(SheetData data) {
        return sourceTypeName(data.getValueKind()) == null;
    }

    /**
     * Maps a value kind to the type name of cacheSource: 0 and 3 both give worksheet, 1, 2 and 4
     * give their own names, and any other kind gives null, which isUnknownSource reports as
     * unknown.
     */
    private String sourceTypeName(int kind) {
    	String name;
        switch(kind) {
        case 0:
        	name = "worksheet";
        	break;
        case 1:
        	name = "external";
            break;
        case 2:
        	name = "consolidation";
            break;
        case 3:
        	name = "worksheet";
            break;
        case 4:
        	name = "scenario";
            break;
        default:
        	name = null;
        }
        return name;
    }

    //<cacheSource type="worksheet">
    private void writeCacheSource(SheetData data, XmlWriter out) throws IOException {
    	// A non-null getSheetTitle is written as connectionId and forces type external whatever
    	// the kind; without it an unknown kind falls back to worksheet.
    	out.write("<cacheSource ");
        int kind = data.getValueKind();
        String srcType = sourceTypeName(kind);
        String connectionId = data.getSheetTitle();
        String type = isUnknownSource(data) ? "worksheet" : srcType ;
		if (connectionId != null) {
			type = "external";
			out.write("type=\"" + type + "\" connectionId=\"" + connectionId + "\">");
		} else {
			out.write("type=\"" + type + "\">");
		}
        // worksheetSource is written only for kinds 0 and 3 with no connection. A defined name
        // from getFormulaValue wins; otherwise the sheet tag is written as name; otherwise an
        // explicit ref and sheet are written.
        if ((kind == 0 || kind == 3)
        && connectionId == null) {
            DefinedName range = data.getFormulaValue();
            if (range != null) {
                out.write("<worksheetSource name=\"" + range.getName() + "\"/>");
            }
            else {
            	String name = data.getSheetTag();
            	Relationship printerRel = data.printer;
            	if (name != null) {
            		out.write("<worksheetSource name=\"" + name + "\"");
            		if (printerRel != null) {
            			out.write(" r:id=\"" + printerRel.getId() + "\"");
            		}
            		out.write("/>");
            	} else {
                	out.write("<worksheetSource ");
                    CellSpan cspan = data.getFormatInfo();
                    // The span becomes an A1 range, for example rows 0 to 19 and columns 0 to 3
                    // give A1:D20.
                    String ref = rangeRef(cspan);
                    out.write("ref=\"" + ref + "\" ");
        			String sheetName = data.getTitle();
                    out.write("sheet=\"" + XmlEscaper.escape(sheetName) + "\"");
            		if (printerRel != null) {
            			out.write(" r:id=\"" + printerRel.getId() + "\"");
            		}
        			out.write(">");
        			out.write("</worksheetSource>");
            	}
            }
        }
        out.write("</cacheSource>");
    }

    //<cacheFields count="4">
    private void writeCacheFields(SheetData data, XmlWriter out) throws IOException {
    	out.write("<cacheFields ");
        // The count attribute and the loop share getFillCount, so the written count always matches
        // the number of cacheField elements that follow.
        int fieldCount = data.getFillCount();
        out.write("count=\"" + fieldCount + "\">");
        for (int i=0; i<fieldCount; i++) {
            CacheField field = data.getCellAt(i);
            writeCacheField(field, out);
        }
        out.write("</cacheFields>");
    }

    //<cacheField name="F" numFmtId="49" databaseField="0">
    private void writeCacheField(CacheField field, XmlWriter out) throws IOException {
        // ensureLoaded is called before any property of the field is read, and writeBinaryField
        // does the same.
        field.ensureLoaded();
    	out.write("<cacheField ");
        out.write("name=\"" + XmlEscaper.escape(field.getName().toString()) + "\" ");
        // A field without a number format is written with numFmtId 0.
        out.write("numFmtId=\"" + (field.getNumberFormat() != null ? field.getNumberFormat().getLegacyNewIndex() : 0) + "\" ");
        if (field.hasFormula()) {
            out.write("formula=\"" + XmlEscaper.escape(field.getFormulaText()) + "\" ");
        }
        
        // Formula fields and grouped fields that are not simple groups are marked databaseField 0.
        if (field.hasFormula()
            || (field.isGrouped() && !field.isSimpleGroup())) {
        	out.write("databaseField=\"0\" ");
        }
        
        out.write(">");
        
        // Ungrouped fields get only sharedItems, simple grouped fields get both sharedItems and
        // fieldGroup, and other grouped fields get only fieldGroup.
        if (!field.isGrouped() || field.isSimpleGroup()) {
            writeSharedItems(field, out);
        }
        
        if (field.isGrouped()) {
           writeFieldGroup(field, out);
        }
        
        out.write("</cacheField>");
    }
    
	//<fieldGroup par="2" base="0"></fieldGroup>
	private void writeFieldGroup(CacheField field, XmlWriter out) throws IOException {
		out.write("<fieldGroup ");
		// par appears only for fields with a parent, whereas the binary group record always writes
		// the parent index.
		if (field.hasParent()) {
			out.write("par=\"" + field.getParentIndex() + "\" ");
		}
		// Date and number groups take base from getBaseValue; other groups take getBaseIndex,
		// except a range group that is also simple, which gets no base.
		if (field.isDateGroup() || field.isNumberGroup()) {
			out.write("base=\"" + field.getBaseValue() + "\" ");
		}
		else if (!field.isRangeGroup() || !field.isSimpleGroup()) {
			out.write("base=\"" + field.getBaseIndex() + "\" ");
		}
		out.write(">");
		
		// Child choice: a non-simple range group gets discretePr, a non-range group gets rangePr,
		// and a simple range group gets neither.
		if (field.isRangeGroup() && !field.isSimpleGroup()) {
			writeDiscretePr(field, out);
		}
		else if (!field.isRangeGroup()) {			  
			writeRangePr(field, out);
		}
		
		// This test matches the guard in writeGroupItems, so the AssertionError there cannot be
		// reached from this call.
		if (!field.isRangeGroup() || !field.isSimpleGroup()) {
			writeGroupItems(field, out);
		}
		out.write("</fieldGroup>");
	}

	//<groupItems count="6">
    //</groupItems>
	private void writeGroupItems(CacheField field, XmlWriter out) throws IOException {
		out.write("<groupItems ");
		// Range groups list their ordinary items from getItem; other groups list their separate
		// group items from getGroupItem. Both are written as shared item elements.
		if (field.isRangeGroup()) {
            if (field.isSimpleGroup()) {
                throw new AssertionError();
            }
            int itemCount = field.getItemCount();
        	out.write("count=\"" + itemCount + "\" >");
    		for (int i = 0; i < itemCount; i++) {
    			writeSharedItem(field.getItem(i), out);
    		}
        } else {
            int groupItemCount = field.getGroupItemCount();
        	out.write("count=\"" + groupItemCount + "\" >");
    		for (int i = 0; i < groupItemCount; i++) {
    			writeSharedItem(field.getGroupItem(i), out);
    		}
    	}
        out.write("</groupItems>");
	}
	
	//<rangePr autoStart="0" autoEnd="0" startNum="1" endNum="2" groupInterval="1" />
	private void writeRangePr(CacheField field, XmlWriter out) throws IOException {
		out.write("<rangePr ");
        out.write("autoStart=\"" + (field.isAutoStart() ? "1" : "0") + "\" ");
        out.write("autoEnd=\"" + (field.isAutoEnd() ? "1" : "0") + "\" ");
        // Date ranges write groupBy and the formatted start and end dates. groupInterval is added
        // only for groupBy 3 on a simple group with no parent and an interval other than 1.
        if (field.isDateRange()) {
            int groupBy = field.getGroupBy();
            out.write("groupBy=\"" + groupByName(groupBy) + "\" ");
            out.write("startDate=\"" + XmlWriter.formatDate(field.getStartDate()) + "\" ");
            out.write("endDate=\"" + XmlWriter.formatDate(field.getEndDate()) + "\" ");
            double interval = field.getInterval();
            if (groupBy == 3 && field.isSimpleGroup() && !field.hasParent() && interval != 1) {
            	out.write("groupInterval=\"" + interval + "\" ");
            }
        }
        else {
            // Number ranges write start and end as Java doubles; an interval of 5 appears as
            // groupInterval="5.0", and an interval of 1 is left out.
            out.write("startNum=\"" + field.getStartNum() + "\" ");
            out.write("endNum=\"" + field.getEndNum() + "\" ");
            double interval = field.getInterval();
            if (interval != 1) {
            	out.write("groupInterval=\"" + interval + "\" ");
            }
        }
        out.write("/>");
	}

    /**
     * Maps groupBy codes 0 to 7 to their attribute names and gives null for any other code.
     */
    private String groupByName(int groupBy) {
    	String name;
        switch (groupBy) {
            case 0 :
            	name = "range";
            	break;
            case 1 :
            	name = "seconds";
            	break;
            case 2 :
            	name = "minutes";
            	break;
            case 3 :
            	name = "hours";
            	break;
            case 4 :
            	name = "days";
            	break;
            case 5 :
            	name = "months";
            	break;
            case 6 :
            	name = "quarters";
            	break;
            case 7 :
            	name = "years";
            	break;
            default :
            	name = null;
        }
		return name;
	}

	//<discretePr count="6">
    //<x v="1"/>
    //<x v="2"/>
    //<x v="3"/>
    //<x v="4"/>
    //<x v="5"/>
    //<x v="6"/>
    //</discretePr>
	private void writeDiscretePr(CacheField field, XmlWriter out) throws IOException {
		out.write("<discretePr ");
		// Writes one x element per discrete value, in index order, after a count taken from
		// getDiscreteCount.
		int discreteCount = field.getDiscreteCount();
		out.write("count=\"" + discreteCount + "\">");
		for (int i = 0; i < discreteCount; i++) {
			out.write("<x ");
			out.write("v=\"" + field.getDiscreteValue(i) + "\" ");
			out.write("/>");
		}
		out.write("</discretePr>");
	}

	//<sharedItems containsNonDate="0" containsString="0" containsBlank="1" containsNumber="1" containsInteger="1" minValue="0" maxValue="2" count="4">
    //</sharedItems>
    private void writeSharedItems(CacheField field, XmlWriter out) throws IOException {
        int itemCount = field.getItemCount();

        // A field with no items writes no sharedItems element at all, and the binary writer
        // likewise skips its records in that case.
        if (itemCount < 1) {
            return;
        }
        out.write("<sharedItems");
        out.writeOptionalAttribute("containsSemiMixedTypes", field.containsSemiMixed(), true);
        out.writeOptionalAttribute("containsNonDate", field.containsNonDate(), true);
        out.writeOptionalAttribute("containsDate", field.isDateGroup(), false);
        out.writeOptionalAttribute("containsString", field.containsString(), true);
        out.writeOptionalAttribute("containsBlank", field.containsBlank(), false);
        out.writeOptionalAttribute("containsMixedTypes", field.containsMixed(), false);
        out.writeOptionalAttribute("containsNumber", field.isNumberGroup(), false);
        out.writeOptionalAttribute("containsInteger", field.containsInteger(), false);

        // Bounds are written only for simple groups: date groups as dateTime text converted from
        // serial numbers, number groups as plain values.
        if (field.isSimpleGroup() && field.isDateGroup()) {
			out.write(" minDate=\"" + dateText(field.getMinDate()) + "\"");
			out.write(" maxDate=\"" + dateText(field.getMaxDate()) + "\"");
        }
        else if (field.isSimpleGroup() && field.isNumberGroup()) {
			out.write(" minValue=\"" + field.getMinValue() + "\"");
			out.write(" maxValue=\"" + field.getMaxValue() + "\"");
        }
        boolean hasItems = false;
        // Items are listed only when hasItems is true, with count taken from getItemCount. Each
        // item gets the next workbook item id before it is written, so ids follow write order
        // across all fields.
        if (field.hasItems()) {
            hasItems = true;
			out.write(" count=\"" + itemCount + "\">");
			for (int i = 0; i < itemCount; i++) {
				FormulaValue item = field.getItem(i);
                item.setItemIndex(workbook.nextItemId());
				writeSharedItem(item, out);
			}
        }
        // Without listed items the start tag still has to be closed, which gives an empty
        // sharedItems element.
        if (!hasItems) {
        	out.write(" >");
        }
        out.write("</sharedItems>");

    }

    //<n v="1"/>
	private void writeSharedItem(FormulaValue item, XmlWriter out) throws IOException {
		String name;
        // The element name comes from the first test that matches, in the order number, string,
        // date, boolean, missing, error; an item that matches none is written as an empty e
        // element with no v attribute.
        if (item.isNumber()) {
        	name = "n";
        }
        else if (item.isString()) {
            name = "s";
        }
        else if (item.isDate()) {
            name = "d";
        }
        else if (item.isBoolean()) {
            name = "b";
        }
        else if (item.isMissingValue()) {
            name = "m"; 					
        }
        else if (item.isError()) {
            name = "e";
        }
        else {
            name = "e";
        }
        out.write("<" + name + " ");
        if (item.isNumber()) {
            out.write("v=\"" + item.getNumber() + "\" ");
        }
        else if (item.isString()) {
            String value = item.getString();
            out.write("v=\"" + XmlEscaper.escape(value) + "\" ");
            if (item.isFormula()) {
                out.write("f=\"1\" ");
            }
        }
        else if (item.isDate()) {
        	// Dates go through XmlWriter.formatDate, the same formatter dateText uses for the
        	// minDate and maxDate bounds.
        	String strdate =  XmlWriter.formatDate(item.getDate().getTime());
            out.write("v=\"" + XmlEscaper.escape(strdate) + "\" ");
        }
        else if (item.isBoolean()) {
        	out.write("v=\"" + (item.getBoolValue() ? "1" : "0") + "\" ");
        }
        else if (item.isMissingValue()) {
            // a missing value is written without a value
        }
        else if (item.isError()) {
            String errorStr = XmlEscaper.escape(item.getErrorText());
            out.write("v=\"" + errorStr + "\" ");     
        }
        // Each item is written with a start tag and a separate end tag, never as a self-closing
        // element.
        out.write(">");
        out.write("</" + name + ">");
	}
	//     <calculatedItems count="1">
    //   <calculatedItem formula="xxx">
    private void writeCalculatedItems(SheetData data, XmlWriter out) throws IOException {

        // Nothing is written when the count is 0; otherwise index i selects both the formula from
        // getCalculatedRow and the row view for the pivot area.
        if (calculatedCount > 0) {
            out.write("<calculatedItems ");
            out.write("count=\"" + calculatedCount + "\">");
            for (int i=0; i<calculatedCount; i++) {
            	writeCalculatedItem(data, out, i);
            }
            out.write("</calculatedItems>");
        }
    }

    private void writeCalculatedItem(SheetData data, XmlWriter out, int i) throws IOException {
        // Each calculatedItem carries its formula text as an attribute and its pivotArea as
        // content; endElement closes the element opened by startElement.
        out.startElement("calculatedItem");

        // formula
        out.writeTextAttribute("formula", getItemFormulaText(data, i), null);

        // pivotArea
        SheetData.RowView row = data.rowView(i);
        new PivotAreaWriter().writeArea(row.getAdapter(), out);
        
        out.endElement();
    }           
    
    /**
     * The parts of a calculated item's formula, which writeBinaryCalculated passes to
     * writeBinaryFormulas.
     */
    private FormulaPart[] getItemFormula(SheetData data, int i) {
        FormulaCells.Result formulaCell = data.getCalculatedRow(i);
        return formulaCell.getParts();
    }           
 
    /**
     * Compiles the calculated item's formula text into the anchor that writeBinaryCalculated
     * compresses into its record.
     */
    private CellAnchor getItemAnchor(SheetData data, int i) {
        return data.compileFormula(getItemFormulaText(data, i));
    }           

    private String getItemFormulaText(SheetData data, int i) {
        FormulaCells.Result formulaCell = data.getCalculatedRow(i);
        // Returns null when the item has no formula.
        return formulaCell.getContent() != null ? formulaCell.getContent().getText() : null;
    }           

    /**
     * A range as its A1 reference, such as A1:D20.
     */
    private static String rangeRef(CellSpan span) {
        // Joins the two corner cells of the span with a colon.
        return cellRef(span.getRow1(), span.getCol1()) + ":" + cellRef(span.getRow2(), span.getCol2());
    }

    /**
     * Turns zero-based row and column into an A1 cell reference, using letters in base 26 with no
     * zero digit. For column 27, c starts at 28, giving B from 27 % 26 = 1, then c = 1 gives A, so
     * the letters are AB; row 4 then gives AB5.
     */
    private static String cellRef(int row, int col) {
        StringBuilder letters = new StringBuilder();
        for (int c = col + 1; c > 0; c = (c - 1) / 26) {
            letters.insert(0, (char) ('A' + (c - 1) % 26));
        }
        return letters.append(row + 1).toString();
    }

    /**
     * A date kept as a serial number, as the xsd:dateTime text of the XML.
     */
    private static String dateText(double serial) {
        // The serial is turned into milliseconds by ExcelDate.toMillis and then formatted by
        // XmlWriter.formatDate.
        return XmlWriter.formatDate(new java.util.Date(com.selnotia.util.ExcelDate.toMillis(serial, null)));
    }

	public Relationships writeBinaryDefinition(SheetData sheetData, BinaryWriter out, PartFactory factory) throws IOException {
		// As in writeDefinition, the count is stored first so writeBinaryCalculated sees it.
		calculatedCount = sheetData.getRowValue();
		Relationships relationships = new Relationships();
		// The id is generated whether or not a records part is created, and it is also written as
		// a string in the header record.
		String id = relationships.generateId();
        if (sheetData.hasFormulas()) {
            String cacheRecordsName = "pivotCacheRecords" + (sheetData.getIndex() + 1) + ".bin";
            
            relationships.addRelationship(id, new Relationship(cacheRecordsName,
                    "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotCacheRecords", id));

            String cacheRecordsPartName = "xl/pivotCache/" + cacheRecordsName;
            PivotCacheRecordsWriter cacheRecordsWriter = new PivotCacheRecordsWriter();
            OutputStream output = factory.createStream(cacheRecordsPartName, "application/vnd.ms-excel.pivotCacheRecords");
            // The records writer shares the book and settings of out but writes to the new part
            // stream.
            BinaryWriter recordsWriter = new BinaryWriter(out.book, out.settings);
            recordsWriter.setOutput(output);
            cacheRecordsWriter.writeBinary(sheetData, recordsWriter);
        }

        int definitionFlags = 0;
        int createdVersion = -1;
        double refreshedDate = sheetData.getRefreshDate();
        byte recordFlags = 0;
        int recordCount = sheetData.getUsedValue();
        ArrayFormula familyFormula = new ArrayFormula(sheetData.getRefreshedBy());
        ArrayFormula idFormula = new ArrayFormula(id);

        // Bytes 0, 1 and 2 of definitionFlags hold the row height, column width and default font
        // values, each cast to byte before shifting. For values 6, 6 and 3 this gives 0x00030606;
        // showFormulasFlag then adds bit 24.
        definitionFlags |= (byte) sheetData.getRowHeightValue();
        definitionFlags |= (byte) sheetData.getColumnWidthValue() << 8;
        definitionFlags |= (byte) sheetData.getDefaultFont() << 16;
        if (sheetData.showFormulasFlag()) definitionFlags |= 0x01000000;
        boolean tag = (definitionFlags & 0x02000000) != 0;
        boolean metaData = (definitionFlags & 0x04000000) != 0;
        boolean saveData = (definitionFlags & 0x08000000) != 0;
        // Bit 28 is set on every definition; the OR at bit 30 adds nothing.
        definitionFlags |= (true ? 1 : 0) << 28;
        boolean optimizeMemory = (definitionFlags & 0x20000000) != 0;
        definitionFlags |= (false ? 1 : 0) << 30;
        boolean invalid = (definitionFlags & 0x80000000) != 0;

        // Bits 0 and 1 are set unconditionally, so recordFlags is 3.
        recordFlags |= (true ? 1 : 0);
        recordFlags |= (true ? 1 : 0) << 1;
        boolean missingStrings = (recordFlags & 0x04) != 0;
        boolean missingNumbers = (recordFlags & 0x08) != 0;

        // The header record holds the flags, a created version of -1, the refresh date, the record
        // flags, the record count and two strings; record type 0xb4 with no payload ends the
        // definition after all nested records.
        out.setRecordType(0xb3);
        out.writeInt(definitionFlags);
        out.writeInt(createdVersion);
        out.writeDouble(refreshedDate);
        out.writeByte(recordFlags);
        out.writeInt(recordCount);
        out.writeUnicodeString(familyFormula.toString());
        out.writeUnicodeString(idFormula.toString());
        out.flushBuffer();

        writeBinaryCacheSource(sheetData, out);

        writeBinaryFields(sheetData, out);

        writeBinaryCalculated(sheetData, out);

        out.setRecordType(0xb4);
        out.flushBuffer();

        return relationships;
    }

    private void writeBinaryCacheSource(SheetData sheetData, BinaryWriter out) throws IOException {
        int kind = sheetData.getValueKind();
        String srcType = sourceTypeName(kind);
        String connectionId = sheetData.getSheetTitle();
        boolean xSsi = false;
        int connectionIdValue = 0;
        // A connection id must be decimal digits, because Integer.parseInt throws
        // NumberFormatException for any other text.
        if (connectionId != null) {
            xSsi = true;
            connectionIdValue = Integer.parseInt(connectionId);
        }

        out.setRecordType(0xb9);
        out.writeInt(xSsi ? 1 : 0);
        out.writeInt(connectionIdValue);
        out.flushBuffer();

        // Like the XML form, the source detail is written only for kinds 0 and 3 with no
        // connection.
        if ((kind == 0 || kind == 3)
        && connectionId == null) {
            DefinedName range = sheetData.getFormulaValue();
            String name = sheetData.getSheetTag();
            String sheet = sheetData.getTitle();
            CellSpan cellSpan = sheetData.getFormatInfo();
            byte srcFlags = 0;
            // Bit 0 of srcFlags marks a source given by name, either a defined name or a sheet
            // tag; 2 in pivotCacheId marks a source given by sheet and cell span.
            boolean isRef = range != null || name != null;
            srcFlags |= isRef ? 1 : 0;

            boolean saveData = false;
            byte pivotCacheId = 0;
            boolean unknown = false;

            boolean defined = !isRef;
            pivotCacheId |= defined ? 2 : 0;
            // A null cachedFlag counts as false.
            if (sheetData.cachedFlag != null && sheetData.cachedFlag) {
            	saveData = true;
            }

            out.setRecordType(0xbb);
            out.writeByte(srcFlags);
            out.writeByte((byte)(saveData ? 1 : 0));
            out.writeByte(pivotCacheId);
            // A span source writes the sheet name and then four ints in the order first row, last
            // row, first column, last column.
            if (defined) out.writeUnicodeString(sheet);
            if (unknown) out.writeUnicodeString("");
            if (isRef) {
                String refName = range != null ? range.getName() : null;
                // When both exist, the sheet tag replaces the defined name.
                if (name != null) refName = name;
                out.writeUnicodeString(refName);
            }
            else {
                out.writeInt(cellSpan.getRow1());
                out.writeInt(cellSpan.getRow2());
                out.writeInt(cellSpan.getCol1());
                out.writeInt(cellSpan.getCol2());
            }
            out.flushBuffer();

            // An empty 0xbc record follows the source record, and 0xba closes the whole cache
            // source.
            out.setRecordType(0xbc);
            out.flushBuffer();
        }

        out.setRecordType(0xba);
        out.flushBuffer();
    }

    //<cacheFields count="4">
    private void writeBinaryFields(SheetData data, BinaryWriter out) throws IOException {
        int fieldCount = data.getFillCount();

        // The count record is followed by one record group per field and then an empty 0xb6
        // record.
        out.setRecordType(0xb5);
        out.writeInt(fieldCount);
        out.flushBuffer();

        for (int i=0; i<fieldCount; i++) {
            CacheField field = data.getCellAt(i);
            writeBinaryField(field, out);
        }

        out.setRecordType(0xb6);
        out.flushBuffer();
    }

    private void writeBinaryField(CacheField field, BinaryWriter out) throws IOException {
        field.ensureLoaded();
        byte fieldFlags = 0;
        boolean dataStub = (fieldFlags & 0x01) != 0;
        boolean sortAscending = (fieldFlags & 0x02) != 0;
        // Bit 0x04 of fieldFlags is set for fields without a formula, and bit 0 of flags1 for
        // fields with one.
        boolean allowDuplicateItems = !field.hasFormula();
        if (allowDuplicateItems) fieldFlags |= 0x04;
        boolean emptyItemMeaningNone = (fieldFlags & 0x08) != 0;
        boolean allowEmptyData = (fieldFlags & 0x10) != 0;
        byte flags1 = 0;
        boolean formulaField = field.hasFormula();
        if (formulaField) flags1 |= (true ? 1 : 0);
        boolean calculatedField = (flags1 & 0x02) != 0;
        // a field without a number format takes 0, as the XML definition writes it
        int numfmt = field.getNumberFormat() != null ? field.getNumberFormat().getLegacyNewIndex() : 0;

        // Name length and offsets are written as zero, and csidData is 0, so the loop that writes
        // zeros further down runs no times.
        int lenName = 0;
        int offsetOfName = 0;
        int offsetOfFormula = 0;
        int csidData = 0;

        String name = field.getName().toString();

        out.setRecordType(0xb7);
        out.writeByte(fieldFlags);
        out.writeByte(flags1);
        out.writeInt(numfmt);
        out.writeUnsignedShort(lenName);
        out.writeInt(offsetOfName);
        out.writeInt(offsetOfFormula);
        out.writeInt(csidData);

        out.writeUnicodeString(name);

        if (emptyItemMeaningNone) out.writeUnicodeString("");

        if (formulaField) {
            // The compressed formula bytes are written with the int that compressData returns, and
            // finishPending is called right after.
            out.writeInt(out.compressData(field.getFormulaBytes(), 0, 0, 0));
            out.finishPending();
        }

        for (int i = 0; i < csidData; i++) {
           out.writeInt(0);
        }

        if (calculatedField) out.writeUnicodeString("");

        out.flushBuffer();


        // The formula's field and item references follow the field record.
        if (formulaField) {
            writeBinaryFormulas(field.getFormulaNodes(), out);
        }

        // Same choice of shared items and field group as in writeCacheField; the field's group
        // ends with an empty 0xB8 record.
        if (!field.isGrouped() || field.isSimpleGroup()) {
            writeBinarySharedItems(field, out);
        }

        if (field.isGrouped()) {
           writeBinaryFieldGroup(field, out);
        }
        out.setRecordType(0xB8);
        out.flushBuffer();
    }

    //<sharedItems containsNonDate="0" containsString="0" containsBlank="1" containsNumber="1" containsInteger="1" minValue="0" maxValue="2" count="4">
    //</sharedItems>
    private void writeBinarySharedItems(CacheField field, BinaryWriter out) throws IOException {
        int itemCount = field.getItemCount();

        if (itemCount < 1) {
            return;
        }
        int flags = 0;
        int count = itemCount;
        boolean containsString = field.containsString();
        boolean hasText = field.hasTextValues();
        boolean containsBlank = field.containsBlank();

		// A string or blank value forces the text bit 0x01 on even when hasTextValues is false.
		if (containsString && !hasText) {
			hasText = true;
		}
		if (containsBlank && !hasText) {
			hasText = true;
		}

        // Flag bits: 0x01 text, 0x02 non-date, 0x04 nulls, 0x08 string, 0x10 blank, 0x20 mixed,
        // 0x40 number group, 0x80 integer, 0x100 range. A number-group field with a blank gives
        // 0x01 | 0x10 | 0x40 = 0x51 before the other bits.
        if (hasText) flags |= 0x01;
        if (field.containsNonDate()) flags |= 0x02;
        boolean hasNulls = field.hasNulls();
        if (hasNulls) flags |= 0x04;
        if (containsString) flags |= 0x08;
        if (containsBlank) flags |= 0x10;
        if (field.containsMixed()) flags |= 0x20;
        boolean containsNumber = field.isNumberGroup();
		if (containsNumber) flags |= 0x40;
		if (field.containsInteger()) flags |= 0x80;
		boolean minmax = field.hasRange();
		if (minmax) flags |= 0x100;
		boolean extraFlag = (flags & 0x200) != 0;

		// a range is only kept for number or null fields
		if (!hasNulls && !containsNumber && minmax) {
			minmax = false;
			flags &= ~0x100;
		}
		if (containsNumber && hasNulls) {
			int nullNumbers = 0;
		}
		// Without listed items the count field is 0 even though the field has items.
		if (!field.hasItems()) {
			count = 0;
		}

        out.setRecordType(0xbd);
        out.writeUnsignedShort(flags);
        out.writeInt(count);

        // The two bounds follow only when the range bit survives; a field that is neither a date
        // nor a number group writes 0 for both.
        if (minmax) {
	        double rangeMin = 0;
	        double rangeMax = 0;
	        if (field.isDateGroup()) {
				rangeMin = field.getMinDate();
				rangeMax = field.getMaxDate();
	        }
	        else if (field.isNumberGroup()) {
	        	rangeMin = field.getMinValue();
	        	rangeMax = field.getMaxValue();
	        }
			out.writeDouble(rangeMin);
			out.writeDouble(rangeMax);
        }

        out.flushBuffer();

        // As in writeSharedItems, each item gets the next workbook item id before its record is
        // written.
        if (field.hasItems()) {
            int written = 0;
            int total = itemCount;
            FormulaValue first = field.getItem(0);
            int firstType;
            if (first.isNumber()) {
                firstType = 1;
            } else if (first.isString()) {
                firstType = 2;
            } else if (first.isBoolean()) {
                firstType = 4;
            } else if (first.isError()) {
                firstType = 16;
            } else if (first.isDate()) {
                firstType = 32;
            } else {
                firstType = 256;
            }
			for (int i = 0; i < itemCount; i++) {
				FormulaValue item = field.getItem(i);
                item.setItemIndex(workbook.nextItemId());
				writeBinaryItem(item, out);
			}
        }
        out.setRecordType(0xbe);
        out.flushBuffer();
    }

	private void writeBinaryItem(FormulaValue item, BinaryWriter out) throws IOException {
		// One record per item, chosen by the first test that matches; missing values, missing
		// items and items that match no test all give an empty 0x0014 record.
		if (item.isMissing()) {
		    out.setRecordType(0x0014);
		    out.flushBuffer();
		}
		else if (item.isNumber()) {
			double num = item.getNumber();
		    out.setRecordType(0x0015);
		    out.writeDouble(num);
		    out.flushBuffer();
		}
		else if (item.isString()) {
			// String items are cast to ReferenceValue, so a string item of any other class throws
			// ClassCastException here.
			ReferenceValue string = (ReferenceValue)item;
			String str = item.getString();
			if (string.isFormula()) {
			    // Formula strings use record 0x001F with flag 0x02 and a trailing zero int; plain
			    // strings use 0x0018 with the text alone.
			    int flags = 0;
			    flags |= 0x02;
				out.setRecordType(0x001F);
				out.writeUnicodeString(str);
				out.writeUnsignedShort(flags);
				out.writeInt(0);
			    out.flushBuffer();
			}
			else {
				out.setRecordType(0x0018);
				out.writeUnicodeString(str);
			    out.flushBuffer();
			}
		}
		else if (item.isDate()) {
			// Calendar.MONTH is zero-based, so January is written as 0; day and time parts are
			// written as single bytes.
			Calendar date = item.getDate();
			int year = date.get(Calendar.YEAR);
			int month = date.get(Calendar.MONTH);
			byte day = (byte)date.get(Calendar.DAY_OF_MONTH);
			byte hour = (byte)date.get(Calendar.HOUR_OF_DAY);
			byte minute = (byte)date.get(Calendar.MINUTE);
			byte second = (byte)date.get(Calendar.SECOND);
			out.setRecordType(0x0019);
			out.writeUnsignedShort(year);
			out.writeUnsignedShort(month);
			out.writeByte(day);
			out.writeByte(hour);
			out.writeByte(minute);
			out.writeByte(second);
		    out.flushBuffer();
		}
		else if (item.isBoolean()) {
			boolean flag = item.getBoolValue();
		    out.setRecordType(0x0016);
		    out.writeByte((byte) (flag ? 1 : 0));
		    out.flushBuffer();
		}
		else if (item.isMissingValue()) {
		    out.setRecordType(0x0014);
		    out.flushBuffer();
		}
		else if (item.isError()) {
			// Error items must be ArrayValue instances; their code is cut to one byte.
			int code = ((ArrayValue)item).getCode();
			out.setRecordType(0x0017);
			out.writeByte((byte)code);
			out.flushBuffer();
		}
		else {
			out.setRecordType(0x0014);
		    out.flushBuffer();
		}
	}

	//    <fieldGroup par="2" base="0"></fieldGroup>
	private void writeBinaryFieldGroup(CacheField field, BinaryWriter out) throws IOException {
        // Unlike the XML form, the parent index is written whether or not the field has a parent.
        int parentField = field.getParentIndex();
        // baseItem is chosen as the XML base attribute is, and stays 0 for a simple range group.
        int baseItem = 0;
        if (field.isDateGroup() || field.isNumberGroup()) baseItem = field.getBaseValue();
        else if (!field.isRangeGroup() || !field.isSimpleGroup()) {
        	baseItem = field.getBaseIndex();
        }
        int baseValue = field.getBaseValue(); 

		out.setRecordType(0x00DB);
		out.writeInt(parentField);
		out.writeInt(baseItem);
	    out.flushBuffer();

		// Same child choice as writeFieldGroup, and the group ends with an empty 0x00DC record.
		if (field.isRangeGroup() && !field.isSimpleGroup()) {
			writeBinaryDiscrete(field, out);
		}
		else if (!field.isRangeGroup()) {
			writeBinaryRange(field, out);
		}
		
		if (!field.isRangeGroup() || !field.isSimpleGroup()) {
			writeBinaryGroupItems(field, out);
		}
		
		out.setRecordType(0x00DC);
	    out.flushBuffer();
	}

	private void writeBinaryDiscrete(CacheField field, BinaryWriter out) throws IOException {
		// A count record, one 0x001A record per discrete value, then an empty 0x00E2 record.
		int discreteCount = field.getDiscreteCount();

		out.setRecordType(0x00E1);
		out.writeInt(discreteCount);
	    out.flushBuffer();
		
		for (int i = 0; i < discreteCount; i++) {
			int discrete = field.getDiscreteValue(i);
			out.setRecordType(0x001A);
			out.writeInt(discrete);
		    out.flushBuffer();			
		}
		
		out.setRecordType(0x00E2);
	    out.flushBuffer();
	}
	
	//<rangePr autoStart="0" autoEnd="0" startNum="1" endNum="2" groupInterval="1" />
	private void writeBinaryRange(CacheField field, BinaryWriter out) throws IOException {
		int flags = 0;
		double startNum = 0;
		double endNum = 0;
		double groupInterval = field.getInterval();
		// The low bits hold groupBy, 0x10 marks auto start and 0x20 auto end, so groupBy 4 with
		// auto start gives 0x14.
		flags |= (byte) field.getGroupBy();
		if (field.isAutoStart()) flags |= 0x10;
		if (field.isAutoEnd()) flags |= 0x20;
		boolean hasRanges = (flags & 0x40) != 0;
		// Only number ranges fill start and end; date ranges write 0 for both, while the interval
		// is written in every case.
		if (!field.isDateRange()) {
            startNum = field.getStartNum();
            endNum = field.getEndNum();
        }

		out.setRecordType(0x00DF);
		out.writeUnsignedShort(flags);
		out.writeDouble(startNum);
		out.writeDouble(endNum);
		out.writeDouble(groupInterval);
	    out.flushBuffer();

		out.setRecordType(0x00E0);
	    out.flushBuffer();
	}

	//     <groupItems count="6">
    //   </groupItems>
	private void writeBinaryGroupItems(CacheField field, BinaryWriter out) throws IOException {
		int itemCount = 0;
		// Item source and guard match writeGroupItems: range groups use getItem, others use
		// getGroupItem, between a count record and an empty 0x00DE record.
		if (field.isRangeGroup()) {
            if (field.isSimpleGroup()) {
                throw new AssertionError();
            }
            itemCount = field.getItemCount();
			out.setRecordType(0x00DD);
			out.writeInt(itemCount);
		    out.flushBuffer();
    		for (int i = 0; i < itemCount; i++) {
    			writeBinaryItem(field.getItem(i), out);
    		}
        } else {
            itemCount = field.getGroupItemCount();
			out.setRecordType(0x00DD);
			out.writeInt(itemCount);
		    out.flushBuffer();
    		for (int i = 0; i < itemCount; i++) {
    			writeBinaryItem(field.getGroupItem(i), out);
    		}
    	}
		out.setRecordType(0x00DE);
	    out.flushBuffer();
	}

	private void writeBinaryCalculated(SheetData data, BinaryWriter out) throws IOException {
	    // Nothing is written when calculatedCount is 0; otherwise a count record precedes one
	    // group per item and 0x00F4 closes them.
	    if (calculatedCount > 0) {
			out.setRecordType(0x00F3);
			out.writeInt(calculatedCount);
		    out.flushBuffer();
		    
	    	for (int i=0; i<calculatedCount; i++) {
    			// Each item writes its compiled anchor with a leading -1, then its pivot area,
    			// then its formula references, and ends with 0x00F6.
    			CellAnchor anchor = getItemAnchor(data, i);
    			out.setRecordType(0x00F5);
    			out.writeInt(-1);
        		out.writeInt(out.compressData(anchor, 0, 0, 0));
    			out.finishPending();
    		    out.flushBuffer();
	            
	            SheetData.RowView row = data.rowView(i);
	            
	            new PivotAreaWriter().writeBinaryArea(row.getAdapter(), out);
				writeBinaryFormulas(getItemFormula(data, i), out);
	    		out.setRecordType(0x00F6);
			    out.flushBuffer();
	    	}
			out.setRecordType(0x00F4);
		    out.flushBuffer();
	    }
	}

	private void writeBinaryFormulas(FormulaPart[] formula, BinaryWriter out) throws IOException {
    	// The names are the fields and items the formula refers to; its constants are none.
    	int fieldCount = 0;
    	for (FormulaPart part : formula)
    		if (!part.isConstant())
    			fieldCount++;
    	// A formula made only of constants writes no records, not even the enclosing 0x00FD and
    	// 0x00FE pair.
    	if (fieldCount > 0) {
    		out.setRecordType(0x00FD);
    		out.writeInt(fieldCount);
    	    out.flushBuffer();
    	    
        	for (int i=0; i<formula.length; i++) {
                FormulaPart fieldRef = formula[i];
                if (fieldRef.isConstant())
                    continue;
                CacheField cacheFld = fieldRef.getField();
                FormulaValue value = fieldRef.getItem();
                
                // primaryField is the field's index only when a field is named without an item;
                // item references and parts with no field write -1.
                int primaryField = -1;
                if (cacheFld != null && value == null) primaryField = cacheFld.getLegacyNewIndex();
                byte flags = 1;
                byte sharedFlags = 0;
        		boolean hasTuples = (sharedFlags & 0x01) != 0;
        		out.setRecordType(0x00FF);
        		out.writeInt(primaryField);
        		out.writeByte(flags);
        		out.writeByte(sharedFlags);
        	    out.flushBuffer();
        	    
        		// An item reference adds a nested block holding one entry with the part's pivot
        		// index and item index, closed by 0x0104 and 0x0102, before 0x0100 ends the
        		// reference.
        		if (value != null) {
            		out.setRecordType(0x0101);
            		int itemCount = 1;
            		out.writeInt(itemCount);
            	    out.flushBuffer();
            	    
					byte pivotFlags = 0;
					boolean pivot = (pivotFlags & 0x01) != 0;
					boolean hasMaxLevel2 = (pivotFlags & 0x02) != 0;
					int fieldIndex = fieldRef.getPivotIndex(); 
					int itemIndex = fieldRef.getItemIndex(); 
            		out.setRecordType(0x0103);
            		out.writeByte(pivotFlags);
            		out.writeInt(fieldIndex);
            		out.writeInt(itemIndex);
            	    out.flushBuffer();
            	    
            		out.setRecordType(0x0104);
            	    out.flushBuffer();
            	    
            		out.setRecordType(0x0102);
            	    out.flushBuffer();
        		}
        		out.setRecordType(0x0100);
        	    out.flushBuffer();
        	}
    		out.setRecordType(0x00FE);
		    out.flushBuffer();
    	}
	}
}
