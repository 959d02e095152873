/*
 * Fills a SheetData from the XML records part of a pivot cache, either from a DOM element through
 * parseRows or from a stream through an ElementReader in readStream. Both paths check the count
 * attribute against the cache's record count. They then take each r element as a row whose child
 * elements go, in order, to fields 0, 1, 2 and so on. Each child becomes a typed value built by
 * that field and is locked into it, and error names are turned into codes by the owner's
 * errorCode.
 */
package com.selnotia.chart.ref;

import com.selnotia.pivot.PivotCacheReader;
import com.selnotia.pivot.SheetData;
import com.selnotia.biff.BiffBook;
import com.selnotia.xml.DomUtil;
import com.selnotia.util.ParseError;
import com.selnotia.xml.ElementReader;
import com.selnotia.xml.XmlMapping;
import com.selnotia.xml.XmlReaderFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * reads pivot cache records from xml
 */
public class PivotCacheRecordsReader {
	
	PivotCacheReader owner;
	
	public PivotCacheRecordsReader(PivotCacheReader owner) {
		this.owner = owner;
	}
	
	public SheetData parseRows(SheetData cache, Element pivotCacheRecordsE) throws ParseError, IOException  {

		if (cache == null) 
			throw new AssertionError();
			    
	    // A missing count stays -1. That fails the equality check against the cache unless the
	    // cache count is also -1, in which case the negative check throws ParseError.
	    int recordsCount = -1;
	    if (DomUtil.hasAttribute(pivotCacheRecordsE, "count")) {
	    	recordsCount = DomUtil.getIntAttribute(pivotCacheRecordsE, "count");
		} 
	    
	    if (recordsCount != cache.getRecordCount()) 
	    	throw new AssertionError();
		if (recordsCount < 0) 
			throw new ParseError();
		
		// A null list means no rows are read and the cache is returned unchanged.
		NodeList rL = DomUtil.getElements(pivotCacheRecordsE, "r");
		if (rL != null) {
			for (int i = 0; i < rL.getLength(); i++) {
				Element rE = (Element)rL.item(i);
				parseRowCells(cache, rE);		
			}		
		}	
		
		return cache;
	}

	private void parseRowCells(SheetData cache, Element rowE) throws ParseError, IOException {

		// Field cursor; only element children advance it, so whitespace text between cells does
		// not shift the fields.
		int f = 0;
		NodeList cL = rowE.getChildNodes();
		for (int j = 0; j < cL.getLength(); j++) {
			Node node = cL.item(j);
			if (!(node instanceof Element))
				continue;
			
			Element cE = (Element)node;
			CacheField cacheField = cache.getField(f++);
			FormulaValue value = null;		
			// Child names map to value kinds: x is an index into the field's loaded values, n a
			// number, s a string, d a date, b a boolean, m empty and e an error name.
			if ("x".equals(node.getNodeName())) {
				// These cases treat a missing v attribute as a ParseError, using -1, NaN or null
				// as the not-set mark.
				int index = -1;
				if (DomUtil.hasAttribute(cE, "v"))
					index = DomUtil.getIntAttribute(cE, "v");
				if (index < 0)
					throw new ParseError();
				value = cacheField.getLoadedValue(index);
			} else if ("n".equals(node.getNodeName())) {		
				double val = Double.NaN;
				if (DomUtil.hasAttribute(cE, "v"))
					val = DomUtil.getDoubleAttribute(cE, "v");
				if (Double.isNaN(val))
					throw new ParseError();
				value = cacheField.numberValue(val);
			} else if ("s".equals(node.getNodeName())) {
				String val = null;
				if (DomUtil.hasAttribute(cE, "v"))
					val = DomUtil.getStringAttribute(cE, "v");
				if (val == null)
					throw new ParseError();
				value = cacheField.referenceValue(val);
			} else if ("d".equals(node.getNodeName())) {
				Calendar val = null;
				if (DomUtil.hasAttribute(cE, "v"))
					val = DomUtil.getDateAttribute(cE, "v");
				if (val == null)
					throw new ParseError();
				value = cacheField.dateValue(val);
			} else if ("b".equals(node.getNodeName())) {
				// Unlike the other kinds, b without v is not an error and reads as false.
				boolean val = false;
				if (DomUtil.hasAttribute(cE, "v"))
					val = DomUtil.getBooleanAttribute(cE, "v");
				value = cacheField.booleanValue(val);
			} else if ("m".equals(node.getNodeName())) {		
				value = cacheField.emptyValue();
			} else if ("e".equals(node.getNodeName())) {
				String errVal = null;
				if (DomUtil.hasAttribute(cE, "v"))
					errVal = DomUtil.getStringAttribute(cE, "v");
				if (errVal == null)
					throw new ParseError();
				value = cacheField.errorValue(owner.errorCode(errVal));
			}
			
			// An element with any other name leaves value null and ends the parse here.
			if (value == null)
				throw new ParseError();
			
			cacheField.lockValue(value);
		}		
	}

	// constant names are the xml element names
	public enum RecordTag {
		/**
		 * r marks a row; the rest are the cell kinds handled within a row, as in parseRowCells.
		 */
		r,
		d,
		x,
		s,
		n,
		m,
		e,
		b
	}
	
	// constant names are the xml attribute names
	public enum RecordAttribute {
		/**
		 * count is read on the root element, v on each cell element.
		 */
		count,
		v
	}

	/**
	 * Streaming counterpart of parseRows. Returns null for a null stream. Any exception is passed
	 * on, unchecked.
	 */
	public SheetData readStream(SheetData cache, InputStream cacheStream,
			BiffBook book) {
		
		// The catch covers Exception only, so the AssertionError from the count check escapes
		// unwrapped, while ParseError and IOException come out as IllegalStateException.
		try {
			if (cacheStream == null) 
				return null;
			
			XmlReaderFactory xmlReaderFactory = new XmlReaderFactory();
			// Element and attribute names are matched in the spreadsheetml main namespace, with
			// the prefix r bound to the relationships namespace.
			XmlMapping mapping = new XmlMapping("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
			mapping.addNamespace("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");

			ElementReader reader = 
				xmlReaderFactory.createReader(mapping, RecordTag.class, RecordAttribute.class, 
					cacheStream, book.getContext());

			// Stays -1 without a count attribute, which makes one of the two checks below throw.
			int recordsCount = -1;
			for (Iterator<RecordAttribute> it = reader.attributes().iterator(); it.hasNext();)
				s:
                switch (it.next()) {

                case count:
        			recordsCount = reader.intValue();
        			// break s leaves only the switch, so the loop goes on over any remaining
        			// attributes and a later count would overwrite the value.
        			break s;
        		default:
                    continue;
                }
			
			if (recordsCount != cache.getRecordCount()) 
		    	throw new AssertionError();
			if (recordsCount < 0) 
				throw new ParseError();
			
			// Only r elements are requested; each one is read as a row by readRecords.
			for (Iterator<RecordTag> it = reader.elementsNamed(RecordTag.r).iterator(); it.hasNext();)
	            switch (it.next()) {
	            case r:
	            	readRecords(cache, reader, book);
	            	break;
	            default:
	                continue;
	            }
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		
		return cache;
	}
	
	/**
	 * Reads one "r" element, adding one value per child element to the next field. Errors are
	 * rethrown as unchecked exceptions.
	 */
	protected void readRecords(SheetData cache, ElementReader reader, BiffBook book) {
		try {
			int f = 0;
			for (Iterator<RecordTag> it = reader.elements().iterator(); it.hasNext();) {
	        	// Unlike parseRowCells, the field is fetched before the tag is known, so every
	        	// child element, whatever its name, uses up a field position.
	        	CacheField cacheField = cache.getField(f++);
	        	FormulaValue value = null;
	        	// The switch has no r case and no default, so a nested r leaves value null and is
	        	// rejected below.
	        	switch (it.next()) {
	            case d:
	            	Calendar val = null;
	        		// Each attribute loop keeps the last v seen; other attributes are skipped.
	        		for (Iterator<RecordAttribute> it1 = reader.attributes().iterator(); it1.hasNext();)
	        			switch (it1.next()) {
		                case v:
		                	val = reader.calendarValue();
		                	break;
		                default:
		                    continue;
		                }
	        		if (val == null)
	        			throw new ParseError();
	        		value = cacheField.dateValue(val);
	        		break;
	             
	            case x:
	            	int index = -1;
	        		for(Iterator<RecordAttribute> it1 = reader.attributes().iterator(); it1.hasNext();)
	        			switch (it1.next()) {
		                case v:
		                	index = reader.intValue();
		                	break;
		                default:
		                    continue;
		                }
	        		if (index < 0)
	        			throw new ParseError();
	        		value = cacheField.getLoadedValue(index);
	        		break;
	              
	            case s:
	            	String strval = null;
	            	for (Iterator<RecordAttribute> it1 = reader.attributes().iterator(); it1.hasNext();)
	            		switch(it1.next()) {
		                case v:
		                	strval = reader.referenceValue();
		                	break;
		                default:
		                    continue;
		                }
	            	if (strval == null)
	            		throw new ParseError();
	            	value = cacheField.referenceValue(strval);
	            	break;
	            
	            case n:
	            	double dval = Double.NaN;
	            	for (Iterator<RecordAttribute> it1 = reader.attributes().iterator(); it1.hasNext();)
	            		switch(it1.next()) {
		                case v:
		                	dval = reader.doubleValue();
		                	break;
		                default:
		                    continue;
		                }
	            	if (Double.isNaN(dval))
	            		throw new ParseError();
	            	value = cacheField.numberValue(dval);
	            	break;
	                
                case m:
                	value = cacheField.emptyValue();	
                	break;

                case e:
                	// The s case's variable is reused here. It must be assigned because the jump
                	// to case e skips the initializer in its declaration.
                	strval = null;
                	for (Iterator<RecordAttribute> it1 = reader.attributes().iterator(); it1.hasNext();)
                		switch (it1.next()) {
		                case v:
		                	strval = reader.referenceValue();
		                	break;
		                default:
		                    continue;
		                }
                	if (strval == null)
                		throw new ParseError();
                	value = cacheField.errorValue(owner.errorCode(strval));
                	break;
                   
                case b:
                	boolean bval = false;
                	for (Iterator<RecordAttribute> it1 = reader.attributes().iterator(); it1.hasNext();)
                		switch (it1.next()) {
		                case v:
		                	bval = reader.booleanValue();
		                	break;
		                default:
		                    continue;
		                }
                	value = cacheField.booleanValue(bval);
                	break;
                
                }
	            
	            if (value == null)
					throw new ParseError();
				cacheField.lockValue(value);
	        }
        } catch (Exception e) {
            // ParseError and other checked exceptions leave as IllegalStateException, with the
            // original as its cause.
            throw new IllegalStateException(e);
        }
    }
}
