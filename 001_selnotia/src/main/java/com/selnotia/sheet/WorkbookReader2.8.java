package com.selnotia.sheet;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;

import com.selnotia.core.BookException;
import com.selnotia.crypt.BuiltInProperties;
import com.selnotia.crypt.CustomProperties;
import com.selnotia.crypt.CustomProperty;
import com.selnotia.crypt.PropertyType;
import com.selnotia.formula.ExternalLink;
import com.selnotia.formula.Formula;
import com.selnotia.packaging.RelationshipResolver;
import com.selnotia.xml.XmlException;
import com.selnotia.xml.XmlNamespace;
import com.selnotia.xml.XmlReader;
import com.selnotia.xml.XmlReaderBuilder;

public class WorkbookReader2 extends XmlReaderBase {
	private ArrayList entryList;

	private static final class FormulaEntry extends ItemEntry {
		final Formula formula;

		FormulaEntry(Formula formula, ItemEntry entry) {
			super(entry);
			this.formula = formula;
		}
	}

	private class IndexedText {
		int first;
		int second;
		int third;
		String text;

		IndexedText(int first, int second, int third, String text) {
			this.first = first;
			this.second = second;
			this.third = third;
			this.text = text;
		}
	}

	private Document document = null;
	private ReadContext context = new ReadContext();
	private StyleTable workbook;

	public static enum RelationshipElement {
		Relationship
	}

	public static enum RelationshipAttribute {
		Type, Id, Target, TargetMode
	}

	public static enum WorkbookElement {
		workbook, fileVersion, workbookPr, bookViews, workbookView, sheets, sheet, workbookProtection, definedNames,
		definedName, calcPr, externalReferences, externalReference, pivotCaches, pivotCache
	}

	public static enum WorkbookAttribute {
		appName, lastEdited, lowestEdited, rupBuild, codeName, name, sheetId, state, r_id, activeTab, firstSheet,
		minimized, showSheetTabs, tabRatio, windowHeight, windowWidth, xWindow, yWindow, lockStructure, lockWindows,
		workbookPassword, localSheetId, hidden, function, functionGroupId, vbProcedure, cacheId, calcId, calcMode,
		refMode, calcOnSave, concurrentCalc
	}

	public static enum StyleElement {
		styleSheet, numFmts, numFmt, borders, border, top, left, right, bottom, horizontal, vertical, diagonal, color,
		fills, fill, patternFill, bgColor, fgColor, fonts, font, b, charset, condense, extend, family, name, i,
		outline, scheme, shadow, strike, sz, u, vertAlign, cellStyleXfs, xf, alignment, protection, cellStyles,
		cellStyle, cellXfs, colors, indexedColors, rgbColor, dxfs, dxf, extLst, rFont, gradientFill, stop, tableStyles,
		tableStyle, tableStyleElement
	}

	public static enum StyleAttribute {
		numFmtId, formatCode, count, diagonalDown, diagonalUp, outline, style, patternType, val, applyAlignment,
		applyBorder, applyFill, applyFont, applyNumberFormat, applyProtection, borderId, fillId, fontId, pivotButton,
		quotePrefix, xfId, name, builtinId, iLevel, hidden, customBuiltin, horizontal, indent, justifyLastLine,
		readingOrder, relativeIndent, shrinkToFit, textRotation, vertical, wrapText, locked, rgb, type, top, bottom,
		left, right, degree, dxfId, defaultPivotStyle, defaultTableStyle, pivot, size
	}

	/**
	 * Only externalBook elements are handled. When several appear, the path from the last one
	 * wins, and null is returned when there are none.
	 */
	private String parseWorkbookPart(String startPart, RelationshipResolver refResolver) throws BookException, XmlException, IOException {
		XmlReader xr = null;
		String linkPath = null;
		try {
			StyleTable book = this.workbook;
			CalcEngine eng = book.getCalcEngine();
			//build reader
			InputStream sht_is = PackageAccess.openEntry(startPart);
			XmlReaderBuilder xb = new XmlReaderBuilder();
			XmlNamespace nsm = new XmlNamespace("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
			nsm.addPrefix("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
			nsm.addPrefix("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
			xr = xb.build(nsm, PartElement.class, PartAttribute.class, sht_is, book.options);

			for (Object el : xr.getElements()) {
				switch ((PartElement) el) {
				case externalBook:
					linkPath = parseWorkbookContent(xr, book, eng, refResolver);
					break;
				}
			}

		} finally {
			// Close failures are swallowed so they cannot replace an exception already thrown from
			// the try block.
			try {
				if (xr != null) {
					xr.close();
				}
			} catch (Exception e) {
			}

		}
		return linkPath;
	}

	/**
	 * Reads an external book element and attaches it to the calc engine.
	 */
	private String parseWorkbookContent(XmlReader xs, StyleTable book, CalcEngine eng,
			RelationshipResolver refResolver) throws XmlException, BookException {
		ExternalLink.Builder cb = eng.getContext().createBuilder();
		ArrayList<String> valueList = new ArrayList<String>();
		ArrayList<String> nameList = new ArrayList<String>();

		String startPart = null;
		// The r:id attribute is resolved through the relationship resolver into a part path inside
		// the package.
		for (Object attr : xs.getAttributes()) {
			switch ((PartAttribute) attr) {
			case r_id:
				startPart = refResolver.resolve(xs.getText());
				break;
			}
		}
		for (Object el : xs.getElements()) {
			switch ((PartElement) el) {
			case sheetNames:
				// Sheet names are appended in document order, so a list index matches that sheet's
				// position in the external book.
				readValueList(xs, valueList);
				break;
			case definedNames:
				readNameList(xs, nameList);
				break;
			}
		}
		if (PackageAccess.getBasePath() != null && !startPart.startsWith("/")) {
		}

		// The builder is filled only after both lists are complete and is attached to the calc
		// engine once per external book.
		cb.setPartPath(startPart);
		cb.setValues(valueList);
		// Local sheet names are passed alongside the external defined names.
		cb.setNames(book.getSheetNames(), nameList);
		eng.attach(cb.build(), book);

		return startPart;
	}

	private void readValueList(XmlReader xs, ArrayList<String> valueList) throws XmlException, BookException {
		Iterator<?> it = xs.getElements().iterator();
		while (it.hasNext()) {
			Object obj = it.next();

			switch ((PartElement) obj) {
			case sheetName:
				// Only the val attribute contributes; any other attribute on sheetName is ignored.
				for (Object at : xs.getAttributes()) {
					switch ((PartAttribute) at) {
					case val:
						valueList.add(xs.getText());
						break;

					}
				}
				break;

			}
		}
	}

	private void readNameList(XmlReader xs, ArrayList<String> nameList) throws XmlException, BookException {
		Iterator<?> it = xs.getElements().iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			switch ((PartElement) obj) {
			case definedName:
				// Each definedName adds its name attribute once.
				for (Object at : xs.getAttributes()) {
					switch ((PartAttribute) at) {
					case name:
						nameList.add(xs.getText());
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Read all document properties
	 */
	private void loadDocumentProperties() {
		StyleTable book = this.workbook;
		loadCoreProperties();
		loadAppProperties();
		loadCustomProperties();
	}

	/**
	 * Loads custom properties
	 */
	private void loadCustomProperties() {
		XmlReader xr = null;
		try {
			StyleTable book = this.workbook;
			//build reader
			InputStream sht_is = PackageAccess.openEntry("/docProps/custom.xml");
			// A missing custom.xml is not an error; the workbook simply keeps no custom
			// properties.
			if (sht_is == null) {
				return;
			}
			XmlReaderBuilder xb = new XmlReaderBuilder();
			XmlNamespace nsm = new XmlNamespace("http://schemas.openxmlformats.org/officeDocument/2006/custom-properties");
			nsm.addPrefix("cp", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
			nsm.addPrefix("dc", "http://purl.org/dc/elements/1.1/");
			nsm.addPrefix("dcterms", "http://purl.org/dc/terms/");
			nsm.addPrefix("dcmitype", "http://purl.org/dc/dcmitype/");
			nsm.addPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
			nsm.addPrefix("vt", "http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes");

			xr = xb.build(nsm, DocPropsElement.class, NameAttribute.class, sht_is, book.options);
			// Custom properties go into the collection returned by getPageSettings.
			CustomProperties props= book.getPageSettings();

			for (Object el : xr.getElements()) {
				switch ((DocPropsElement) el) {
				case property:
					readCustomProperties(xr, props);
					break;
				default:
					// Any element other than property is reported on the console and skipped.
					System.out.println("core element need to be handled");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (xr != null) {
					xr.close();
				}
			} catch (Exception e) {
			}

		}

	}

	public static enum NameAttribute {
		name;
	}

	/**
	 * Reads one property element. The name attribute creates the entry, and the typed child then
	 * sets both type and value on that entry.
	 */
	public void readCustomProperties(XmlReader xs, CustomProperties props) throws XmlException {
		String name = null;
		CustomProperty prop = null;
		for (Object attr : xs.getAttributes()) {
			switch ((NameAttribute) attr) {
			case name:
				name = xs.getText();
				prop = props.addProperty(name);
				break;
			}
		}
		for (Object el : xs.getElements()) {
			switch ((DocPropsElement) el) {
			// Both string variants map to the same String type.
			case vt_lpwstr:
			case vt_lpstr:
				prop.setType(PropertyType.String);
				prop.setRawValue(xs.getText());
				break;
			case vt_filetime:
				prop.setType(PropertyType.DateTime);
				prop.setValue(parseDateTime(xs.getText()));
				break;
			case vt_r8:
				prop.setType(PropertyType.Double);
				prop.setValue(xs.getDouble());
				break;
			// vt_i4 and vt_int map to different property types: Int32 and Int.
			case vt_i4:
				prop.setType(PropertyType.Int32);
				prop.setRawValue(xs.getInt());
				break;
			case vt_int:
				prop.setType(PropertyType.Int);
				prop.setValue(xs.getInt());
				break;
			case vt_bool:
				prop.setType(PropertyType.Bool);
				prop.setValue(xs.getBoolean());
				break;
			}
		}
	}

	/**
	 * Loads core properties
	 */
	private void loadCoreProperties() {
		XmlReader xr = null;
		try {
			StyleTable book = this.workbook;
			//build reader
			InputStream sht_is = PackageAccess.openEntry("/docProps/core.xml");
			// With no core.xml, the built-in properties keep their existing values.
			if (sht_is == null) {
				return;
			}
			XmlReaderBuilder xb = new XmlReaderBuilder();
			XmlNamespace nsm = new XmlNamespace(
					"http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
			nsm.addPrefix("cp", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
			nsm.addPrefix("dc", "http://purl.org/dc/elements/1.1/");
			nsm.addPrefix("dcterms", "http://purl.org/dc/terms/");
			nsm.addPrefix("dcmitype", "http://purl.org/dc/dcmitype/");
			nsm.addPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
			nsm.addPrefix("vt", "http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes");

			// Core element constants carry the cp, dc and dcterms prefixes registered above.
			xr = xb.build(nsm, DocPropsElement.class, NameAttribute.class, sht_is, book.options);
			BuiltInProperties props = book.getPrintSettings();

			for (Object el : xr.getElements()) {
				switch ((DocPropsElement) el) {
				case cp_category:
					props.setCategory(xr.getText());
					break;
				case dcterms_created:
					props.setCreationDate(parseDateTime(xr.getText()));
					break;
				case dc_creator:
					props.setAuthor(xr.getText());
					break;
				case dc_description:
					props.setComments(xr.getText());
					break;
				case cp_keywords:
					props.setKeywords(xr.getText());
					break;
				case cp_lastModifiedBy:
					props.setLastAuthor(xr.getText());
					break;
				case cp_lastPrinted:
					props.setLastPrinted(parseDateTime(xr.getText()));
					break;
				case dcterms_modified:
					props.setLastSaveDate(parseDateTime(xr.getText()));
					break;
				case dc_subject:
					props.setSubject(xr.getText());
					break;
				case dc_title:
					props.setTitle(xr.getText());
					break;
				default:
					System.out.println("core element need to be handled");
				}
			}

		} catch (Exception e) {
		} finally {
			try {
				if (xr != null) {
					xr.close();
				}
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Loads App specific properties
	 */
	private void loadAppProperties() {
		XmlReader xr = null;
		try {
			StyleTable book = this.workbook;
			//build reader
			InputStream sht_is = PackageAccess.openEntry("/docProps/app.xml");
			if (sht_is == null) {
				return;
			}
			XmlReaderBuilder xb = new XmlReaderBuilder();
			XmlNamespace nsm = new XmlNamespace(
					"http://schemas.openxmlformats.org/officeDocument/2006/extended-properties");
			nsm.addPrefix("cp", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
			nsm.addPrefix("dc", "http://purl.org/dc/elements/1.1/");
			nsm.addPrefix("dcterms", "http://purl.org/dc/terms/");
			nsm.addPrefix("dcmitype", "http://purl.org/dc/dcmitype/");
			nsm.addPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
			nsm.addPrefix("vt", "http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes");

			xr = xb.build(nsm, DocPropsElement.class, NameAttribute.class, sht_is, book.options);
			// App values and core values are written into the same BuiltInProperties object, so a
			// later loader can overwrite a field set earlier.
			BuiltInProperties props = book.getPrintSettings();

			for (Object el : xr.getElements()) {
				switch ((DocPropsElement) el) {
				case Application:
					props.setApplicationName(xr.getText());
					break;
				case Characters:
					props.setCharCount(xr.getInt());
					break;
				case Company:
					props.setCompany(xr.getText());
					break;
				case Lines:
					props.setLineCount(xr.getInt());
					break;
				case Manager:
					props.setManager(xr.getText());
					break;
				case MMClips:
					props.setMmClips(xr.getInt());
					break;
				case Notes:
					props.setNotes(xr.getInt());
					break;
				case Pages:
					props.setPages(xr.getInt());
					break;
				case Paragraphs:
					props.setParagraphs(xr.getInt());
					break;
				case PresentationFormat:
					props.setPresentationFormat(xr.getText());
					break;
				case Template:
					props.setTemplate(xr.getText());
					break;
				case TotalTime:
					// minutes as 100-ns ticks, moved from the 1601 epoch to 1970 and scaled to milliseconds
					long tick = 10000L * 1000 * 60 * xr.getInt();
					// The two constants net to subtracting 116444736000000000 ticks. One minute
					// gives tick = 600000000, and dividing by 10000 turns 100-ns ticks into
					// milliseconds.
					props.setTotalTime((int) (((long) tick + 504911232000000000L - 621355968000000000L) / 10000));
					break;
				case Words:
					props.setWordCount(xr.getInt());
					break;
				case HyperlinkBase:
					// The hyperlink base is recorded as a custom property entry rather than a
					// field on props.
					book
							.getPageSettings()
							.addProperty("_PID_LINKBASE");
					break;
				case DocSecurity:
					props.docSecurity = xr.getInt();
					break;
				case ScaleCrop:
					props.scaleCrop = xr.getBoolean();
					break;
				case HeadingPairs:
					// Each vector is read into a fresh map, so nothing is shared between
					// HeadingPairs and TitlesOfParts.
					props.headingPairs = xr.readVector(null, new HashMap<String, Object>());
					break;
				case TitlesOfParts:
					props.titlesOfParts = xr.readVector(null, new HashMap<String, Object>());
					break;
				case LinksUpToDate:
					props.linksUpToDate = xr.getBoolean();
					break;
				case SharedDoc:
					props.sharedDoc = xr.getBoolean();
					break;
				case HyperlinksChanged:
					props.hyperlinksChanged = xr.getBoolean();
					break;
				case AppVersion:
					props.appVersion = xr.getText();
					break;
				default:
					System.out.println("app element need to be handled");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (xr != null) {
					xr.close();
				}
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Tries whole seconds first, then seconds with milliseconds. Returns null when neither pattern
	 * matches, so callers pass null to the property setters.
	 */
	private Date parseDateTime(String value) {
		Date date = null;
		try {
			// A new formatter is created on every call, so no SimpleDateFormat instance, which is
			// not thread-safe, is shared between calls.
			SimpleDateFormat t2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			// Input such as "…:00.123Z" fails here because '.' does not match the literal Z, and
			// falls through to the millisecond pattern.
			date = t2.parse(value);
		} catch (Throwable t2_) {
			try {
				SimpleDateFormat t2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				date = t2.parse(value);
			} catch (Throwable t) {
				// Both failures are printed, and the method still returns null instead of
				// throwing.
				t.printStackTrace();
				t2_.printStackTrace();
			}

		}
		return date;
	}

	/**
	 * One enum serves the core, custom and app readers, so a constant name must stay unique across
	 * all three parts.
	 */
	public static enum DocPropsElement {
		//core
		cp_category, dcterms_created, dc_creator, dc_description, cp_keywords, cp_lastModifiedBy, cp_lastPrinted, dcterms_modified, dc_subject, dc_title,
		//custom
		Properties, property, vt_lpwstr, vt_lpstr, vt_filetime, vt_r8, vt_i4, vt_int, vt_bool,
		//app  
		Application, Characters, Company, Lines, Manager, MMClips, Notes, Pages, Paragraphs, PresentationFormat, Template, TotalTime, Words,
		HyperlinkBase, DocSecurity, ScaleCrop, HeadingPairs, TitlesOfParts, LinksUpToDate, SharedDoc, HyperlinksChanged, AppVersion,

	}

}
