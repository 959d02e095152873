/*
 * Reads one chart part of a spreadsheet package (DrawingML chart XML) and copies its contents into
 * the chart model of a WorkSheet, its CacheTable of series formulas and literals, and its palette.
 * readChart parses the part and hands the root to parseChartSpace, which walks the chart space
 * top-down: the chart element, the plot area with its chart groups, series and axes, then legend,
 * print settings, raw XML fragments, user-shape pictures and the extension list. Several instance
 * fields are shared across the walk: readerContext, chartBuilder, book and cacheTable are set at
 * the start, and axisById, axisList, seriesByOrder, plotSeriesCount and chartKind build up while
 * the plot area is read. Order matters: chart groups must register their axis ids in axisById
 * before the axis elements that name them are read, and c:order positions are applied only after
 * every series exists. Enumerated XML values are turned into small integer codes by the parse
 * helpers, and colours are mapped to palette indexes.
 */
package com.selnotia.sheet;

import com.selnotia.drawing.AxisGroup;
import com.selnotia.drawing.AxisScale;
import com.selnotia.drawing.BarFormat;
import com.selnotia.drawing.CatAxisOptions;
import com.selnotia.drawing.ChartAxis;
import com.selnotia.drawing.ChartGroup;
import com.selnotia.drawing.ChartLegend;
import com.selnotia.drawing.ChartPrintSettings;
import com.selnotia.drawing.StyleFormatter;
import com.selnotia.drawing.ChartText;
import com.selnotia.drawing.ChartTitle;
import com.selnotia.drawing.CrossSettings;
import com.selnotia.drawing.DataLabels;
import com.selnotia.drawing.DataPoint;
import com.selnotia.drawing.DataTable;
import com.selnotia.drawing.DateAxisOptions;
import com.selnotia.drawing.ErrorBars;
import com.selnotia.drawing.FormatBase;
import com.selnotia.drawing.Layout;
import com.selnotia.drawing.LegendEntry;
import com.selnotia.drawing.MarkerStyle;
import com.selnotia.drawing.PlotArea;
import com.selnotia.drawing.RegionShape;
import com.selnotia.drawing.SeriesData;
import com.selnotia.drawing.ShapeFormat;
import com.selnotia.drawing.TextShape;
import com.selnotia.drawing.Trendline;
import com.selnotia.drawing.ValAxisOptions;
import com.selnotia.drawing.WallBox;
import com.selnotia.format.ColorRecord;
import com.selnotia.paint.Fill;
import com.selnotia.paint.LineStyle;
import com.selnotia.format.color.ColorConstants;
import com.selnotia.format.color.ColorResolver;
import com.selnotia.core.ArrayFormula;
import com.selnotia.core.CellValue;
import com.selnotia.formula.FormatParser;
import com.selnotia.sheet.FormulaException;
import com.selnotia.formula.FormulaSyntaxException;
import com.selnotia.core.Lexer;
import com.selnotia.formula.ValueGrid;
import com.selnotia.shape.FillFormat;
import com.selnotia.xml.DomUtil;
import com.selnotia.pkg.ZipPackage;
import com.selnotia.opc.Relationship;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 解析内部图表xml信息
 *
 */
public class ChartXmlReader {
	
	/**
	 * Series formulas, literals, titles and the auto-title flag go here; it is taken from the
	 * builder in parseChartSpace, so every reader method that touches it needs that step to have
	 * run first.
	 */
	CacheTable cacheTable;
	StyleFormatter chartSettings;
	
	/**
	 * Entry point for one chart part: stores the context, builder and book in fields for the
	 * helper methods, parses the part named chartName from the package, and returns quietly if
	 * parsing yields no document. Any exception is printed and swallowed, so a broken chart leaves
	 * the builder partly filled rather than failing the caller.
	 */
	public void readChart(DrawingPartWriter context, WorkSheet chartBuilder, ZipPackage reader, String chartName){
		try {
			this.readerContext=context;
			this.chartBuilder = chartBuilder;
			// The book is looked up through the builder owner's handle; readTextProperties later
			// passes it to TextBodyReader.
			this.book = SheetModel.lookup(this.chartBuilder.owner.getHandle()).getBook();
			Document doc = DomUtil.parse(reader.open(chartName));
			if(doc==null) return;
			parseChartSpace(doc.getDocumentElement(), chartBuilder, reader, chartName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the chart space root in a fixed order: chart style, pivot source and the
	 * markup-compatibility block as raw text, then the c:chart element, which fills the cache
	 * table and plot area, then the whole root as raw XML, the frame's text and shape properties,
	 * user-shape pictures and the extension list. cacheTable must be assigned before
	 * readChartElement, because title, series and axis reading write into it.
	 */
	private void parseChartSpace(Element root, WorkSheet builder, ZipPackage reader, String chartName) 
			throws FormulaException {
		cacheTable = (CacheTable) builder.getCacheTable();
		chartSettings = builder.getChartSheet();
		Element n = DomUtil.child(root,"c:style");
		if(n!=null && DomUtil.hasAttribute(n,"val")){
			// The c:style value is stored only when the attribute is present; an absent element
			// keeps the builder's default style.
			builder.setStyle(DomUtil.intAttribute(n,"val"));
		}
		readPivotSource(builder, DomUtil.child(root,"c:pivotSource"));
		
		Element alternateContent=DomUtil.child(root,"mc:AlternateContent");
		copyRawXmlWithoutNs(builder,alternateContent);
		
		readChartElement(builder, DomUtil.child(root,"c:chart"));
		// The whole chart space is also kept as serialized XML on the chart text object, in
		// addition to the parsed model.
		readRawXml(builder.getChart().getChartText(), root);
		readTextProperties(builder.getChart().frame, root);
		
		readShapeProps(builder.getChart().frame,root);
		readUserShapes(builder, root, reader, chartName);
		readExtLst(builder, root, reader, chartName);
	}

	//移除名空间
	private void copyRawXmlWithoutNs(WorkSheet chartBuilder, Element mceNode) {
		if(mceNode!=null) {
			StringWriter writer = new StringWriter();
			try {
				Transformer t = TransformerFactory.newInstance().newTransformer();
				t.setParameter("xmlns", "\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"");	
				t.transform(new DOMSource(mceNode), new StreamResult(writer));
				String ret = writer.toString();
				ret = ret.substring(ret.indexOf("?>")+2);
				String subStr = "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"";
				int index = ret.indexOf(subStr);
				// Removes each occurrence in turn by splicing the text around it and searching
				// again, so repeated declarations on nested elements all go.
				while(index!=-1){
					String tmp1 = ret.substring(0,index);
					String tmp2 = ret.substring(index+subStr.length());
					ret = tmp1+tmp2;
					index = ret.indexOf(subStr);
				}
				
				chartBuilder.getChart().setAlternateContent(ret);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Follows the c:userShapes r:id through the chart part's relationships to the drawing part,
	 * stores that relationship on the chart, then parses the drawing part and collects pictures
	 * from both relative-size and absolute-size anchors using the drawing part's own
	 * relationships. Parse failures of the drawing part are printed and swallowed.
	 */
	private void readUserShapes(WorkSheet builder, Element root,ZipPackage reader, String chartName) throws FormulaSyntaxException {
		Element n = DomUtil.child(root,"c:userShapes");
        if (n == null) return;
        String relsId = DomUtil.attribute(n, "r:id");
        String relsDir = XlsxReader.partDir(chartName);
        Relationship drawRef = (Relationship) DrawingPartWriter.readRelationships(reader, relsDir).get(relsId);
        builder.getChart().setUserShapes(drawRef);
        // The relationship target is turned into a package path before its directory is used to
        // find the drawing part's relationships.
        String path = XmlReaderBase.readTarget(drawRef.getTarget());
        
        String pathDir = XlsxReader.partDir(path);
        if( path != null){
	        try {
	            Document doc = DomUtil.parse(reader.open(path));
	            if (doc != null) {
	                Hashtable rels = DrawingPartWriter.readRelationships(reader, pathDir);
	                Element ce = doc.getDocumentElement();
	                readPictures(DomUtil.children(ce,"cdr:relSizeAnchor"), rels);
	                readPictures(DomUtil.children(ce,"cdr:absSizeAnchor"), rels);
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
        }
	}
	
	/**
	 * Keeps c:extLst only as serialized XML text on the chart, with the XML declaration removed;
	 * nothing inside it is interpreted.
	 */
	private void readExtLst(WorkSheet chartBuilder, Element root,ZipPackage reader, String chartName) throws FormulaSyntaxException {
		Element n = DomUtil.child(root,"c:extLst");
        if (n == null) return;
		StringWriter writer = new StringWriter();
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.transform(new DOMSource(n), new StreamResult(writer));
			String ret = writer.toString();
			ret = ret.substring(ret.indexOf("?>")+2);
			chartBuilder.getChart().extLst = ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// pictures referenced from the user shape anchors
	private void readPictures(NodeList nl, Hashtable rels) {
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (!(n instanceof Element)) continue;
            n = DomUtil.child((Element) n,"cdr:pic");
            if (n == null) continue;
            n = DomUtil.child((Element) n,"cdr:blipFill");
            if (n == null) continue;
            Element blip = DomUtil.child((Element) n,"a:blip");
            if (blip == null || !DomUtil.hasAttribute(blip,"r:embed")) continue;
            Relationship rel = (Relationship) rels.get(DomUtil.attribute(blip, "r:embed"));
            rel.getTarget();
            chartBuilder.getChart().getPictures().add(rel);
        }
    }
	
	/**
	 * Stores the serialized element, declaration removed, as the chart text's XML; a null root
	 * does nothing.
	 */
	private void readRawXml(ChartText chartText, Element root) throws FormulaException {
		if(root==null) return;
		StringWriter writer = new StringWriter();
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.transform(new DOMSource(root), new StreamResult(writer));
			String ret = writer.toString();
			ret = ret.substring(ret.indexOf("?>")+2);
			chartText.setXml(ret);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps c:pivotSource as serialized XML on the chart; when the chart has no pivot source the
	 * chart keeps its default.
	 */
	private void readPivotSource(WorkSheet chartBuilder, Element root) throws FormulaException {
		if(root==null) return;
		StringWriter writer = new StringWriter();
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.transform(new DOMSource(root), new StreamResult(writer));
			String ret = writer.toString();
			ret = ret.substring(ret.indexOf("?>")+2);
			chartBuilder.getChart().setPivotSource(ret);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps c:pivotFmts as serialized XML on the chart, the same way as the pivot source.
	 */
	private void readPivotFormats(WorkSheet chartBuilder, Element root) throws FormulaException {
		if(root==null) return;
		StringWriter writer = new StringWriter();
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.transform(new DOMSource(root), new StreamResult(writer));
			String ret = writer.toString();
			ret = ret.substring(ret.indexOf("?>")+2);
			chartBuilder.getChart().setPivotFormats(ret);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the children of c:chart in a fixed order. The title is read before the plot area so
	 * the cache table has the title text, and the plot area is read before the legend. Print
	 * settings live on c:chartSpace, not c:chart, so they are read from the parent. Back wall and
	 * floor formats are read from this element into the plot area.
	 */
	private void readChartElement(WorkSheet chartBuilder, Element root) throws FormulaException {
		Element n = DomUtil.child(root,"c:pivotFmts");
		if(n!=null) readPivotFormats(chartBuilder, n);
		n = DomUtil.child(root,"c:autoTitleDeleted");
		// Any non-zero val marks the title as deleted in the cache table; zero leaves it as it
		// was.
		if(n!= null && DomUtil.intAttribute(n,"val")!=0){
			cacheTable.setAutoTitleDeleted();
		}
		n = DomUtil.child(root,"c:title");
		if(n!=null){
			ChartTitle title = chartBuilder.getChart().getTitle();
			// A string from the book's string table is passed as the fallback title text, used
			// only when the title has no c:tx of its own.
			String titleValueRef = cacheTable.bookData.getStrings().getString(1073741835);
			readTitle(title,titleValueRef, n);
			cacheTable.setTitle(title.getText().toString());
		}
		
		n = DomUtil.child(root,"c:plotArea");
		readPlotArea(chartBuilder.getChart().getPlotArea(), n);
		
		n = DomUtil.child(root,"c:legend");
		if(n!=null){
			ChartLegend legend = chartBuilder.getChart().getLegend();
			// The legend is switched visible just because c:legend exists; a chart without the
			// element keeps the legend's default.
			legend.setVisible(true);
			readLegend(legend, n);
		}
		
		
		n = DomUtil.child(root,"c:plotVisOnly");
		if(n!= null ){
			chartBuilder.getChartSheet().setPlotVisibleOnly(DomUtil.booleanAttribute(n,"val"));
		}
		
		n = DomUtil.child(root,"c:dispBlanksAs");
		if(n!=null){
			String str = DomUtil.attribute(n,"val");
			chartBuilder.getChartSheet().setDisplayBlanksAs(parseDispBlanksAs(str));
		}

		n = DomUtil.child(root,"c:showDLblsOverMax");
		if(n!=null) chartBuilder.getChart().showDLblsOverMax = DomUtil.booleanAttribute(n,"val");

		
		// c:printSettings is a child of the chart space, so the parent of c:chart is searched for
		// it.
		n = (Element) root.getParentNode();
		if(n!=null){
			//print settings of the chart space
			readPrintSettings(chartBuilder.getChart().getPlotArea().getPrintSettings(), n);
		}

		n = DomUtil.child(root,"c:backWall");
		if(n!=null){
			readRegionShape(chartBuilder.getChart().getPlotArea().getBackWall(), n);
		}
		
		n = DomUtil.child(root,"c:floor");
		if(n!=null){
			readRegionShape(chartBuilder.getChart().getPlotArea().getFloor(), n);
		}
	}
	
	/**
	 * Reads a title's layout, overlay flag, text and shape properties. When there is no c:tx the
	 * fallback string, if not null, becomes the text; an axis title gets null and so keeps
	 * whatever text it already had.
	 */
	private void readTitle(ChartTitle title, String titleStrForValueRef, Element n) {
		// c:layout?, c:overlay?, (c:spPr | c:txPr )?
		readLayout(title, n);
		Element nTmp = DomUtil.child(n,"c:overlay");
		if(nTmp!=null && DomUtil.hasAttribute(nTmp,"val")) title.overlay = DomUtil.booleanAttribute(nTmp,"val");
		readTitleText(title, n);
		readShapeProps(title, n);
		nTmp = DomUtil.child(n,"c:tx");
		if(nTmp==null){
			if(titleStrForValueRef!=null) title.setText(titleStrForValueRef);
		}
	}
	
	/**
	 * Maps c:dispBlanksAs: gap to 0, zero to 1, span to 2; null or any other value falls back to
	 * 0, the same as gap.
	 */
	private short parseDispBlanksAs(String subStr) {
		if(subStr == null) return 0;
		if(subStr.equalsIgnoreCase("gap")) return 0;
		if(subStr.equalsIgnoreCase("zero")) return 1;
		if(subStr.equalsIgnoreCase("span")) return 2;
		return 0;
	}
	
	/**
	 * Looks for c:printSettings under the given element and reads margins then page setup; nothing
	 * happens when it is absent.
	 */
	private void readPrintSettings(ChartPrintSettings printSettings, Element n) throws FormulaSyntaxException {
		n = DomUtil.child(n,"c:printSettings");
		if(n==null) return;
		readPageMargins(printSettings, n);
		readPageSetup(printSettings, n);
		return ;
	}

	/**
	 * Copies each margin attribute that is present onto the print settings as a double; missing
	 * attributes leave the existing margins as they are.
	 */
	private void readPageMargins(ChartPrintSettings printSettings, Element n) {
		n = DomUtil.child(n,"c:pageMargins");
		if(n==null) return ;
		double m;
		if(DomUtil.hasAttribute(n,"b")){
			m = DomUtil.doubleAttribute(n,"b");
			printSettings.setBottomMargin(m);
		}
		
		if(DomUtil.hasAttribute(n,"l")){
			m = DomUtil.doubleAttribute(n,"l");
			printSettings.setLeftMargin(m);
		}
		
		if(DomUtil.hasAttribute(n,"r")){
			m = DomUtil.doubleAttribute(n,"r");
			printSettings.setRightMargin(m);
		}
		
		if(DomUtil.hasAttribute(n,"t")){
			m = DomUtil.doubleAttribute(n,"t");
			printSettings.setTopMargin(m);
		}
		
		if(DomUtil.hasAttribute(n,"header")){
			m = DomUtil.doubleAttribute(n,"header");
			printSettings.setHeaderMargin(m);
		}
		
		if(DomUtil.hasAttribute(n,"footer")){
			m = DomUtil.doubleAttribute(n,"footer");
			printSettings.setFooterMargin(m);
		}
	}
	
	/**
	 * Copies each page setup attribute that is present. Paper size and both DPI values are
	 * narrowed to short, so a value above 32767 wraps. Any orientation other than "portrait",
	 * compared without case, sets landscape.
	 */
	private void readPageSetup(ChartPrintSettings printSettings, Element n) throws FormulaSyntaxException {
		n = DomUtil.child(n,"c:pageSetup");
		if(n==null) return;
		int iTmp = 0;
		if(DomUtil.hasAttribute(n,"paperSize")){
			iTmp = DomUtil.intAttribute(n,"paperSize");
			printSettings.setPaperSize((short)iTmp);
		}
		
		if(DomUtil.hasAttribute(n,"firstPageNumber")){
			iTmp = DomUtil.intAttribute(n,"firstPageNumber");
			printSettings.setFirstPageNumber(iTmp);
		}
		
		String subStr = null;
		if(DomUtil.hasAttribute(n,"orientation")){
			subStr = DomUtil.attribute(n,"orientation");
			printSettings.setLandscape(!subStr.equalsIgnoreCase("portrait"));
		}
		
		if(DomUtil.hasAttribute(n,"blackAndWhite")){
			boolean b = DomUtil.booleanAttribute(n,"blackAndWhite");
			printSettings.setBlackAndWhite(b);
		}
		
		if(DomUtil.hasAttribute(n,"useFirstPageNumber")){
			boolean b = DomUtil.booleanAttribute(n,"useFirstPageNumber");
			printSettings.setUseFirstPageNumber(b);
		}
		
		if(DomUtil.hasAttribute(n,"horizontalDpi")){
			iTmp = DomUtil.intAttribute(n,"horizontalDpi");
			printSettings.horizontalDpi = (short)iTmp;
		}
		
		if(DomUtil.hasAttribute(n,"verticalDpi")){
			iTmp = DomUtil.intAttribute(n,"verticalDpi");
			printSettings.verticalDpi = (short)iTmp;
		}
		
		if(DomUtil.hasAttribute(n,"copies")){
			iTmp = DomUtil.intAttribute(n,"copies");
			printSettings.setCopies(iTmp);
		}
	}

	/**
	 * Reads layout, then each c:legendEntry, then position, overlay, text and shape properties. An
	 * entry's slot comes from its c:idx when present, otherwise from its position among the
	 * entries; for example a second entry without c:idx goes to slot 1.
	 */
	private void readLegend(ChartLegend legend, Element n) {
		//c:legendEntry, c:layout, c:overlay, c:spPr, c:txPr
		readLayout(legend, n);
		NodeList nl = DomUtil.children(n,"c:legendEntry");
		if(nl!=null) {
			for(int i=0; i<nl.getLength(); i++){
				Element e = (Element) nl.item(i);
				Element idxNode = DomUtil.child(e,"c:idx");
				readLegendEntry(legend.getEntry(idxNode!=null ? DomUtil.intAttribute(idxNode,"val") : i), e);
			}
		}
		
		Element nTmp = DomUtil.child(n,"c:legendPos");
		String subStr=null;
		if(nTmp!=null && DomUtil.hasAttribute(nTmp,"val")) {
			subStr = DomUtil.attribute(nTmp,"val");
			legend.setPosition(parseLegendPos(subStr));
		}
		
		nTmp = DomUtil.child(n,"c:overlay");
		if(nTmp!=null && DomUtil.hasAttribute(nTmp,"val")) legend.overlay = DomUtil.booleanAttribute(nTmp,"val");
		
		readTextProperties(legend, n);
		readShapeProps(legend, n);
	}
	
	/**
	 * Maps c:legendPos: b to 0, tr to 1, t to 2, r to 3, l to 4; null and anything unrecognised
	 * give 0, the same as bottom.
	 */
	private short parseLegendPos(String subStr){
		if(subStr==null) return 0;
		if(subStr.equalsIgnoreCase("b")) return 0;
		if(subStr.equalsIgnoreCase("l")) return 4;
		if(subStr.equalsIgnoreCase("r")) return 3;
		if(subStr.equalsIgnoreCase("t")) return 2;
		if(subStr.equalsIgnoreCase("tr")) return 1;
		if(subStr.equalsIgnoreCase("r")) return 3;
		return 0;
	}

	/**
	 * Reads the plot area's layout and shapes, then walks its children in document order. Each
	 * chart-type element picks a group kind and creates a chart group on axis group 0 through
	 * selectGroup; each axis element is read against ids already registered by earlier groups.
	 * Afterwards c:order positions are applied, the plot area and cache table are finished, axis
	 * groups are attached, and the collected chartKind is applied to the chart.
	 */
	private void readPlotArea(PlotArea plotArea, Element n) throws FormulaException {
		readLayout(plotArea.base, n);
		readShapeProps(plotArea.base, n);
		
		ArrayList catAxisGrps = new ArrayList(2);
		ChartGroup chartGroup = null;
		AxisGroup catAxisGroup = null;
		boolean secondAxisSeen = false;
		boolean isChart3D = false;
		boolean readStockChart = false;
		// The total c:ser count over all chart groups bounds the c:order values readSeries
		// accepts.
		plotSeriesCount = countPlotSeries(n);
		NodeList nl = n.getChildNodes();
		for(int i=0; i<nl.getLength(); i++){
			Node cn = nl.item(i);
			if(!(cn instanceof Element)){
				continue;
			}
			// Reset per child so axis and data-table elements do not reread the previous chart
			// group.
			chartGroup = null;
			readStockChart = false;
			Element ce = (Element) cn;
			String nodeName = cn.getNodeName();
			if("c:bar3DChart".equals(nodeName)) {
				// isChart3D is not reset per child: once a 3D chart element is seen, every later
				// chart group in this plot area is also marked 3D.
				isChart3D = true;
				catAxisGroup = plotArea.group(0);
				chartGroup = selectGroup(catAxisGroup, (short) 0);
			}else if("c:barChart".equals(nodeName)) {
				catAxisGroup = plotArea.group(0);
				chartGroup = selectGroup(catAxisGroup, (short) 0);
			}else if("c:area3DChart".equals(nodeName)){
				isChart3D = true;
				catAxisGroup = plotArea.group(0);
				chartGroup = selectGroup(catAxisGroup, (short) 2);
			}else if("c:areaChart".equals(nodeName)){
				catAxisGroup = plotArea.group(0);
				chartGroup = selectGroup(catAxisGroup, (short) 2);
			}else if("c:bubbleChart".equals(nodeName)){
				catAxisGroup = plotArea.group(0);
				chartGroup = selectGroup(catAxisGroup, (short) 9);
			}else if("c:doughnutChart".equals(nodeName)){
				catAxisGroup = plotArea.group(0);
				chartGroup = selectGroup(catAxisGroup, (short) 7);
				// Pie-like groups (pie, pie 3D, doughnut, of-pie) are collected here; if any exist
				// they decide the axis group layout at the end instead of axisList.
				catAxisGrps.add(catAxisGroup);
			}else if("c:line3DChart".equals(nodeName)) {
				isChart3D = true;
				catAxisGroup = plotArea.group(0);
				chartGroup = selectGroup(catAxisGroup, (short) 1);
			}else if("c:lineChart".equals(nodeName)) {
				catAxisGroup = plotArea.group(0);
				chartGroup = selectGroup(catAxisGroup, (short) 1);
			}else if("c:ofPieChart".equals(nodeName)) {
				catAxisGroup = plotArea.group(0);
				chartGroup = selectGroup(catAxisGroup, (short) 10);
				catAxisGrps.add(catAxisGroup);
			}else if("c:pie3DChart".equals(nodeName)) {
				isChart3D = true;
				catAxisGroup = plotArea.group(0);
				chartGroup = selectGroup(catAxisGroup, (short) 6);
				catAxisGrps.add(catAxisGroup);
			}else if("c:pieChart".equals(nodeName)) {
				catAxisGroup = plotArea.group(0);
				chartGroup = selectGroup(catAxisGroup, (short) 6);
				catAxisGrps.add(catAxisGroup);
			}else if("c:radarChart".equals(nodeName)) {
				catAxisGroup = plotArea.group(0);
				chartGroup = selectGroup(catAxisGroup, (short) 11);
			}else if("c:scatterChart".equals(nodeName)) {
				catAxisGroup = plotArea.group(0);
				chartGroup = selectGroup(catAxisGroup, (short) 8);
			}else if("c:stockChart".equals(nodeName)) {
				catAxisGroup = plotArea.group(0);
				chartGroup = selectGroup(catAxisGroup, (short) 1);
				// A stock chart is read as a line group (kind 1) and flagged as stock after its
				// contents are read.
				readStockChart = true;
			}else if("c:surfaceChart".equals(nodeName)) {
				catAxisGroup = plotArea.group(0);
				chartGroup = selectGroup(catAxisGroup, (short) 13);
			}else if("c:surface3DChart".equals(nodeName)) {
				isChart3D = true;
				catAxisGroup = plotArea.group(0);
				chartGroup = selectGroup(catAxisGroup, (short) 13);
			}else if("c:catAx".equals(nodeName)) {
				ChartAxis axis = readAxis(catAxisKind, secondAxisSeen, ce);
				// The first axis whose index equals lineChartKind is read with secondAxisSeen
				// false; every later one gets true, which makes readAxis mark such an axis group
				// as not primary.
				if(axis.getAxisIndex()==lineChartKind) secondAxisSeen = true;
			}else if("c:valAx".equals(nodeName)) {
				ChartAxis axis = readAxis(valAxisKind, secondAxisSeen, ce);
				if(axis.getAxisIndex()==lineChartKind) secondAxisSeen = true;
			}else if("c:dateAx".equals(nodeName)) {
				ChartAxis axis = readAxis(dateAxisKind, secondAxisSeen, ce);
				if(axis.getAxisIndex()==lineChartKind) secondAxisSeen = true;
			}else if("c:serAx".equals(nodeName)) {
				ChartAxis axis = readAxis(serAxisKind, secondAxisSeen, ce);
				if(axis.getAxisIndex()==lineChartKind) secondAxisSeen = true;
			}else if("c:dTable".equals(nodeName)) {
				// Data table settings are passed to an empty reader, so c:dTable has no effect.
				readDataTable(plotArea.dataTable, ce);
			}
			if(chartGroup!=null){
				chartGroup.set3D(isChart3D);
				// set3D is called before the group's contents are read, so it holds while the
				// group's series and options are filled in.
				readChartGroup(plotArea, chartGroup, ce);
				if(readStockChart) chartGroup.setStock();
			}
		}
		// apply the c:order positions once all series are read
		for(int i=0; i<seriesByOrder.size(); i++){
			try {
				SeriesData currSeries = (SeriesData) seriesByOrder.get(i);
				if(currSeries!=null) currSeries.setOrder(i);
			} catch (FormulaException ignoredH) {
				
			}
		}
		// finish runs after all series have their order, and finishSeries on the cache table
		// follows it.
		plotArea.finish();
		
		cacheTable.finishSeries();
		//add chartgroup to axis group
		if(catAxisGrps.size()>0){
			
			// With pie-like groups, the first collected group is attached as group 0 and a second
			// as group 1; more than two are not attached.
			plotArea.setAxisGroup((AxisGroup) catAxisGrps.get(0), 0);
			if(catAxisGrps.size()>1) {
				plotArea.setAxisGroup((AxisGroup) catAxisGrps.get(1),1);
			}
			
		}else{
			// Without pie-like groups each axis group registered while reading chart groups is
			// attached as 0 when primary and 1 otherwise.
			for(int i=0; i<axisList.size(); i++){
				AxisGroup axisGroup = (AxisGroup) axisList.get(i);
				
				plotArea.setAxisGroup(axisGroup, axisGroup.isPrimary()? 0 : 1);
			}
		}
		chartBuilder.getChart().applyChartKind(chartKind,false,true);
		return ;
	}
	
	/**
	 * Shared state for reading one plot area: axis groups in the order first met, axes keyed by
	 * the decimal text of their c:axId, and series by c:order position. readChart does not clear
	 * these, so they keep their contents across calls on the same instance.
	 */
	private ArrayList axisList=new ArrayList();
	private final HashMap axisById = new HashMap();
	private final Vector seriesByOrder = new Vector();
	private int plotSeriesCount = 0;
	/**
	 * Codes for the axis element kinds; readAxis passes them to setAxisKind, and readChartGroup
	 * uses 0 to 2 for the first to third c:axId of a group.
	 */
	static int catAxisKind = 0;
	static int valAxisKind = 1;
	static int dateAxisKind = 2;
	static int serAxisKind = 3;

	static int barChartKind = 0;
	static int lineChartKind = 1;
	static int areaChartKind = 2;
	/**
	 * Kind of the chart as a whole, set by selectGroup: -1 until the first group, that group's
	 * kind while all groups agree, 5 once two kinds differ.
	 */
	private short chartKind = -1;
	
	/**
	 * Counts c:ser children of every child element of the plot area; for example a bar group with
	 * two series and a line group with one give 3.
	 */
	private int countPlotSeries(Element plotArea) {
		int count = 0;
		NodeList nl = plotArea.getChildNodes();
		for(int i=0; i<nl.getLength(); i++){
			Node cn = nl.item(i);
			if(!(cn instanceof Element)) continue;
			NodeList ser = DomUtil.children((Element) cn, "c:ser");
			if(ser != null) count += ser.getLength();
		}
		return count;
	}
	
	/**
	 * Updates chartKind and returns a new chart group of the chosen kind on the given axis group.
	 * Trace bar then pie: the bar call sets chartKind 0; the pie call (6) differs, so chartKind
	 * becomes 5, and because 6 is not a valid kind the group is created as 0 and chartKind goes
	 * back to 0, since that matches the previous kind. Line then pie gives a kind-0 group while
	 * chartKind stays 5.
	 */
	private ChartGroup selectGroup(AxisGroup catAxisGroup, short groupKind) {
		short prevKind = chartKind;
		short selKind = groupKind;
		if(groupKind != prevKind){
			if(chartKind==-1) chartKind = groupKind;
			else chartKind = 5;
		}
		if(chartKind==5 && !isValidKind(groupKind)){
			selKind = 0;
			if(selKind == prevKind) chartKind = selKind;
		}
		
		
		ChartGroup chartGroup = catAxisGroup.createChartGroup(selKind);
		return chartGroup;
	}
	
	/**
	 * Only kinds 0 to 3 count as valid for a mixed chart; any other kind is created as kind 0 once
	 * chartKind is 5.
	 */
	public static boolean isValidKind(short kind){
		if(kind == 0) return true;
		if(kind == 1) return true;
		if(kind == 2) return true;
		if(kind == 3) return true;
		return false;
	}
	
	/**
	 * Reads one chart-type element into chartGroup. The c:axId children are matched in order: the
	 * first to the category axis, the second to the value axis, the third to the series axis.
	 * Series are read next, then group-level shapes and options. The group is finally attached to
	 * the axis group found through its category axis id, or to group 0 when it has no axis ids.
	 */
	private void readChartGroup(PlotArea plotArea, ChartGroup chartGroup, Element n) throws FormulaException {
		short groupKind = chartGroup.getKind();
		ChartAxis previousAxis = null;
		AxisGroup catAxisGroup = null;
		int AxType = 0;
		// c:varyColors, <axId>*, (<ser>|<c:shape>)*, dLbls?, A
		// A= c:gapWidth, c:overlap, c:overlap?, c:axId, c:axId, c:dropLines?
		ArrayList serList = new ArrayList();
		// Gap width starts at 150 so a group without c:gapWidth still has a value.
		chartGroup.setGapWidth(150);
		NodeList nl = DomUtil.children(n,"c:axId");
		if(nl != null){
			for(int i=0; i<nl.getLength(); i++){
				Element e = (Element) nl.item(i);
				int axIdVal = DomUtil.intAttribute(e,"val");
				ChartAxis axis = null;
				if(AxType == catAxisKind){
					// A category axis id already in axisById reuses that axis's group. An unknown
					// id goes to group 1 once group 0's category axis has been registered under
					// some id, and to group 0 otherwise; so the second chart group with new axis
					// ids lands on the secondary axis group.
					if(axisById.get(String.valueOf(axIdVal))!=null){
						previousAxis = (ChartAxis) axisById.get(String.valueOf(axIdVal));
						catAxisGroup = previousAxis.getAxisGroup();
					}else{
						// axes of their own after the primary group's: the secondary axes
						catAxisGroup = plotArea.group(axisById.containsValue(plotArea.group(0).getCategoryAxis()) ? 1 : 0);
					}
					if(!axisList.contains(catAxisGroup)) axisList.add(catAxisGroup);
					axis = catAxisGroup.getCategoryAxis();	
				}else if (AxType == valAxisKind) {
					axis = catAxisGroup.getValueAxis();
				}else{
					axis = catAxisGroup.getSeriesAxis();
				}
				// Every axis id is registered here, so readAxis can find it; an axis element whose
				// id no chart group listed throws AssertionError there.
				axisById.put(String.valueOf(axIdVal), axis);
				AxType++;
			}
		}
		
		NodeList nlSer = DomUtil.children(n,"c:ser");
		if(nlSer!=null){
			for(int i=0; i<nlSer.getLength(); i++){
				Element e = (Element) nlSer.item(i);
				SeriesHolder seriesHolder = readSeries(plotArea, e);
				serList.add(seriesHolder);
				chartGroup.addSeries(seriesHolder.getSeries());
			}
		}
		
		// A group-level c:shape applies to each series that did not set its own c:shape; series
		// marked done in readSeries keep their own shape.
		nlSer = DomUtil.children(n,"c:shape");
		if(nlSer!=null){
			for(int i=0; i<nlSer.getLength(); i++){
				Element e = (Element) nlSer.item(i);
				String subStr = DomUtil.attribute(e,"val");
				int shapeId = parseShape(subStr);
				for(Iterator it = serList.iterator(); it.hasNext();){
					SeriesHolder someSeries = (SeriesHolder) it.next();
					if(someSeries.isDone()) continue;
					applyBarShape(someSeries.getSeries(), shapeId);
				}
			}
		}
		
		Element nTmp = DomUtil.child(n,"c:varyColors");
		if(nTmp != null) chartGroup.setVaryColors(DomUtil.booleanAttribute(nTmp,"val"));
		
		nTmp = DomUtil.child(n,"c:radarStyle");
		if(nTmp != null) chartGroup.radarStyle = parseRadarStyle(DomUtil.attribute(nTmp,"val"));
		nTmp = DomUtil.child(n,"c:wireframe");
		if(nTmp != null) chartGroup.wireframe = DomUtil.booleanAttribute(nTmp,"val");
		nTmp = DomUtil.child(n,"c:dropLines");
		if(nTmp != null) readRegionShape(chartGroup.getDropLines().getShapeFormat(), nTmp);
		nTmp = DomUtil.child(n,"c:gapDepth");
		if(nTmp != null) chartGroup.setGapDepth(DomUtil.intAttribute(nTmp,"val"));
		nTmp = DomUtil.child(n,"c:grouping");
		if(nTmp != null) {
			// Clustered maps to 0 and changes nothing. Groups created with kind 0 or 4 also honour
			// standard grouping; other kinds only take stacked and percent-stacked. For example an
			// area group with "standard" gets no flag, a bar group with it gets setStandard(true).
			if(groupKind != 4 && groupKind != 0){
				switch(parseGrouping(DomUtil.attribute(nTmp,"val"))){
				case 1:
					chartGroup.setPercentStacked(true);
					chartGroup.setStacked(true);
					break;
				case 2:
					chartGroup.setStacked(true);
					break;
				default:
					break;
				}
			}else{
				switch(parseGrouping(DomUtil.attribute(nTmp,"val"))){
				case 1:
					chartGroup.setPercentStacked(true);
					chartGroup.setStacked(true);
					break;
				case 2:
					chartGroup.setStacked(true);
					break;
				case 3:
					chartGroup.setStandard(true);
					break;
				case 4:
					chartGroup.setStandard(false);
					break;
				default:
					break;
				}
			}
		}
		nTmp = DomUtil.child(n,"c:barDir");
		if(nTmp != null) {
			// c:barDir bar switches the group to kind 4; col, and any value parseBarDir does not
			// know, leave the kind set at creation.
			if(parseBarDir(DomUtil.attribute(nTmp,"val")) == barDirBar){
				chartGroup.setKind((short) 4);
			}
		}
		nTmp = DomUtil.child(n,"c:gapWidth");
		if(nTmp != null) chartGroup.setGapWidth(DomUtil.intAttribute(nTmp,"val"));
		nTmp = DomUtil.child(n,"c:overlap");
		// The overlap is stored negated; c:overlap 25 becomes -25.
		if(nTmp != null) chartGroup.setOverlap(-DomUtil.intAttribute(nTmp,"val"));
		nTmp = DomUtil.child(n,"c:serLines");
		if(nTmp != null) readRegionShape(chartGroup.getSeriesLines().getShapeFormat(), nTmp);
		nTmp = DomUtil.child(n,"c:bubbleScale");
		if(nTmp != null) {
			chartGroup.setBubbleScale(DomUtil.intAttribute(nTmp,"val"));
		}
		
		nTmp = DomUtil.child(n,"c:firstSliceAng");
		if(nTmp != null) chartGroup.setFirstSliceAngle(DomUtil.intAttribute(nTmp,"val"));
		nTmp = DomUtil.child(n,"c:holeSize");
		if(nTmp != null) chartGroup.setHoleSize(DomUtil.intAttribute(nTmp,"val"));
		
		nTmp = DomUtil.child(n,"c:hiLowLines");
		if(nTmp != null) readRegionShape(chartGroup.getHiLowLines().getShapeFormat(), nTmp);
		nTmp = DomUtil.child(n,"c:upDownBars");
		if(nTmp != null) readUpDownBars(chartGroup, nTmp);
		
		//ofPieChart
		nTmp = DomUtil.child(n,"c:custSplit");
		if(nTmp != null) readSecondPiePt(chartGroup, nTmp);
		
		nTmp = DomUtil.child(n,"c:ofPieType");
		if(nTmp != null) chartGroup.setBarOfPie( parseOfPieType(DomUtil.attribute(nTmp,"val")) == ofPieTypeBar);
		nTmp = DomUtil.child(n,"c:secondPieSize");
		if(nTmp != null) chartGroup.setSecondPieSize(DomUtil.intAttribute(nTmp,"val"));
		
		// splitType stays -1 without c:splitType, so c:splitPos alone is ignored.
		short splitType=-1;
		nTmp = DomUtil.child(n,"c:splitType");
		if(nTmp !=null){
			splitType = parseSplitType(DomUtil.attribute(nTmp,"val"));
			if(splitType==splitAuto) chartGroup.setAutoSplit(true);
			else chartGroup.setSplitType(splitType);
		}
		
		nTmp = DomUtil.child(n,"c:splitPos");
		if(nTmp!=null){
			// c:splitPos is interpreted by the split type: val (1) as a double value, percent (2)
			// as an integer percent, pos (3) as the custom split; auto (0) and cust (4) ignore it.
			// For example splitType percent with splitPos 30 calls setSplitPercent(30).
			switch(splitType){
			case 1:
				chartGroup.setSplitValue(DomUtil.doubleAttribute(nTmp,"val"));
				break;
			case 2:
				chartGroup.setSplitPercent(DomUtil.intAttribute(nTmp,"val"));
				break;
			case 3:
				chartGroup.setSplitCustom(DomUtil.intAttribute(nTmp,"val"));
				break;
			default:
				break;
			}
		}
		// A group of no axes (a pie's) is on the primary axis group, as readPlotArea takes it.
		if(catAxisGroup == null) catAxisGroup = plotArea.group(0); // a group of no axes (a pie's) is on the primary axis group, as readPlotArea takes it
		if(catAxisGroup != null)  {
			chartGroup.setAxisGroup(catAxisGroup);
			catAxisGroup.addChartGroup(chartGroup);
		}
	}
	
	static int barDirBar = 0;
	static int barDirCol = 1;
	/**
	 * Maps c:barDir: bar to barDirBar, col to barDirCol; null or unknown values also give
	 * barDirBar.
	 */
	private int parseBarDir(String subStr){
		if(subStr!=null){
			if(subStr.equalsIgnoreCase("bar")) return barDirBar;
			if(subStr.equalsIgnoreCase("col")) return barDirCol;
		}
		return barDirBar;
	}
	
	static int ofPieTypeBar = 0;
	static int ofPieTypePie = 1;
	
	/**
	 * Split type codes, matched by parseSplitType's literal returns: auto 0, val 1, percent 2, pos
	 * 3, cust 4.
	 */
	static int splitAuto=0;
	static int splitCust=1;
	static int splitPercent=2;
	static int splitPos=3;
	static int splitVal=4;
	/**
	 * Null or unknown values give 0, the same as auto, so they turn on automatic splitting.
	 */
	private short parseSplitType(String subStr){
		if(subStr != null){
			if(subStr.equalsIgnoreCase("auto")) return 0;
			if(subStr.equalsIgnoreCase("val")) return 1;
			if(subStr.equalsIgnoreCase("percent")) return 2;
			if(subStr.equalsIgnoreCase("pos")) return 3;
			if(subStr.equalsIgnoreCase("cust")) return 4;
		}
		return 0;
	}
	
	/**
	 * Maps c:radarStyle: filled 0, marker 1, standard 2; null or unknown give 0.
	 */
	private int parseRadarStyle(String subStr){
		if(subStr != null){
			if(subStr.equalsIgnoreCase("filled")) return 0;
			if(subStr.equalsIgnoreCase("marker")) return 1;
			if(subStr.equalsIgnoreCase("standard")) return 2;
		}
		return 0;
	}
	
	private int parseOfPieType(String subStr){		
		if(subStr!=null){
			if(subStr.equalsIgnoreCase("bar")) return ofPieTypeBar;
			if(subStr.equalsIgnoreCase("pie")) return ofPieTypePie;
		}
		return ofPieTypeBar;
	}
	
	/**
	 * Maps c:shape values in schema order to 0 to 5 (box through pyramidToMax); null or unknown
	 * give 0, which applyBarShape leaves unchanged.
	 */
	private int parseShape(String subStr) {
		if(subStr != null){
			if(subStr.equalsIgnoreCase("box")) return 0;
			if(subStr.equalsIgnoreCase("cone")) return 1;
			if(subStr.equalsIgnoreCase("coneToMax")) return 2;
			if(subStr.equalsIgnoreCase("cylinder")) return 3;
			if(subStr.equalsIgnoreCase("pyramid")) return 4;
			if(subStr.equalsIgnoreCase("pyramidToMax")) return 5;
		}
		return 0;
	}
	
	/**
	 * Turns a shape code into a taper and a shape type on the series. Box (0) sets nothing. For
	 * example cone (1) sets taper 100 and type 4, cylinder (3) sets taper 1 and type 48,
	 * pyramidToMax (5) sets taper 1 and type 4.
	 */
	private void applyBarShape(SeriesData someSeries, int shapeId) {
		switch(shapeId){
		case 1:
			someSeries.setShapeTaper(100);
			someSeries.setShapeType(4);
			break;
		case 2:
		case 3:
			someSeries.setShapeTaper(1);
			someSeries.setShapeType(48);
			break;
		case 4:
			someSeries.setShapeType(48);
			break;
		case 5:
		case 6:
			someSeries.setShapeTaper(1);
			someSeries.setShapeType(4);
			break;
		default:
			break;
		}
	}

	/**
	 * Grouping codes; parseGrouping returns only these four, with clustered as the fallback.
	 */
	static int GROUPING_CLUSTERED = 0;
	static int GROUPING_PERCENT_STACKED = 1;
	static int GROUPING_STACKED = 2;
	static int GROUPING_STANDARD=3;
	private int parseGrouping(String subStr){
		if(subStr!=null){
			if(subStr.equalsIgnoreCase("clustered")) return GROUPING_CLUSTERED;
			if(subStr.equalsIgnoreCase("percentStacked")) return GROUPING_PERCENT_STACKED;
			if(subStr.equalsIgnoreCase("stacked")) return GROUPING_STACKED;
			if(subStr.equalsIgnoreCase("standard")) return GROUPING_STANDARD;
		}
		return GROUPING_CLUSTERED;
	}

	/**
	 * Reads the first c:secondPiePt under c:custSplit as the point moved to the second pie; later
	 * c:secondPiePt elements are not read.
	 */
	private void readSecondPiePt(ChartGroup chartGroup, Element n) {
		Element e = DomUtil.child(n,"c:secondPiePt");
		int val = DomUtil.intAttribute(e,"val");
		chartGroup.setSecondPiePoint(val);
	}

	/**
	 * Turns up/down bars on and reads the fill of the up bars and of the down bars, each marked
	 * customized first.
	 */
	private void readUpDownBars(ChartGroup chartGroup, Element n) {
		chartGroup.setUpDownBars(true);
		Element nUp = DomUtil.child(n,"c:upBars");
		readOwnerFill((BarFormat)chartGroup.getUpBars(), nUp);
		Element nDown = DomUtil.child(n,"c:downBars");
		readOwnerFill((BarFormat)chartGroup.getDownBars(), nDown);
	}

	/**
	 * Marks the bar format customized before its spPr is read, so the format counts as customized
	 * even when the element has no c:spPr.
	 */
	private void readOwnerFill(FormatBase.FormatOwner stockFormat, Element n) {
		stockFormat.setCustomized(true);
		readShapeFill((FillFormat)stockFormat, n);
	}

	/**
	 * Wraps a series read by readSeries. done records that the series had its own c:shape, so the
	 * group-level shape is not applied to it; flagged records that it had c:dLbls.
	 */
	private class SeriesHolder{
		private final SeriesData series;
		private boolean flagged=false;
		private boolean done=false;
		void markFlagged(){ flagged = true; }
		void markDone(){ done = true; }
		boolean isDone(){ return done; }
		SeriesData getSeries(){ return series; }
		SeriesHolder(SeriesData series){ this.series = series; }
	}
	
	/**
	 * Creates a series on the plot area and reads its children in document order, with each
	 * element name matched without regard to case. Categories and x values share one reader, as do
	 * values and y values. The series joins seriesByOrder either at its c:order position or,
	 * failing that, at the end.
	 */
	private SeriesHolder readSeries(PlotArea plotArea, Element node) throws FormulaException {
		SeriesData series =  plotArea.newSeries();
		SeriesHolder holder = new SeriesHolder(series);
		// c:idx?,c:order?,(c:tx?,c:spPr?,c:marker?,c:dPt*,
		// c:dLbls?,c:trendline*,c:errBars?,cat|val|xVal|yVal?,c:smooth?,
		// c:shape?|c:explosion?,c:invertIfNegative?,c:bubbleSize?,c:bubble3D?)
		boolean needAdd = true;
		NodeList nl = node.getChildNodes();
		for(int i=0; i<nl.getLength(); i++){
			Node cn = nl.item(i);
			if(!(cn instanceof Element)) continue;
			Element e = (Element) cn;
			String nodeName = cn.getNodeName();
			if(nodeName.equalsIgnoreCase("c:idx")){
				series.setIndex(DomUtil.intAttribute(e,"val"));
			}else if(nodeName.equalsIgnoreCase("c:cat")){
				readCategories(series, e);
			}else if(nodeName.equalsIgnoreCase("c:xVal")){
				readCategories(series, e);
			}else if(nodeName.equalsIgnoreCase("c:order")){
				int order = DomUtil.intAttribute(e,"val");
				// A c:order is taken only when it lies in 0 up to the larger of the plot's total
				// series count and the current list size. The vector grows to fit: with 3 series
				// and orders 2, 0, 1 the first call grows it to size 3 and each series fills its
				// slot. An out-of-range order falls back to appending.
				if(order >= 0 && order < Math.max(plotSeriesCount, seriesByOrder.size())){
					if(order >= seriesByOrder.size()) seriesByOrder.setSize(order+1);
					seriesByOrder.set(order, series);
					needAdd = false;
				}
			}else if(nodeName.equalsIgnoreCase("c:val")){
				readValues(series, e);
			}else if(nodeName.equalsIgnoreCase("c:yVal")){
				readValues(series, e);
			}else if(nodeName.equalsIgnoreCase("c:tx")){
				readSeriesName(series, e);
			}else if(nodeName.equalsIgnoreCase("c:dLbls")){
				readDataLabels(series, e);
				holder.markFlagged();
			}else if(nodeName.equalsIgnoreCase("c:errBars")){
				readErrBars(series, e);
			}else if(nodeName.equalsIgnoreCase("c:trendline")){
				readTrendline(series.getTrendline(), e);
			}else if(nodeName.equalsIgnoreCase("c:invertIfNegative")){
				series.setInvertIfNegative(DomUtil.booleanAttribute(e,"val"));
			}else if(nodeName.equalsIgnoreCase("c:bubbleSize")){
				readBubbleSize(series, e);
			}else if(nodeName.equalsIgnoreCase("c:bubble3D")){
				series.bubble3D = DomUtil.booleanAttribute(e,"val");
			}else if(nodeName.equalsIgnoreCase("c:marker")){
				// Markers are read into the series marker style at the entry for this series'
				// index.
				readMarker(series.markers, e, series.getSeriesIndex());
			}else if(nodeName.equalsIgnoreCase("c:explosion")){
				series.setExplosion(DomUtil.intAttribute(e,"val"));
			}else if(nodeName.equalsIgnoreCase("c:dPt")){
				readDataPoint(series, e);
			}else if(nodeName.equalsIgnoreCase("c:shape")){
				int barFormat = parseShape(DomUtil.attribute(e,"val"));
				applyBarShape(series, barFormat);
				holder.markDone();
			}else if(nodeName.equalsIgnoreCase("c:spPr")){
				// The series element itself is passed, since readShapeFill looks for its c:spPr
				// child.
				readShapeFill(series.getFillFormat(), node);
			}else if(nodeName.equalsIgnoreCase("c:smooth")){
				series.setSmoothedLine(DomUtil.booleanAttribute(e,"val"));
			}
		}

		if(needAdd) seriesByOrder.add(series);
		return holder;
	}
	
	/**
	 * Reads one c:dPt. The point format is fetched through c:idx and enabled, and the explosion,
	 * invert, marker and fill steps below all use it, so c:idx must be present. A point without
	 * c:spPr is set to automatic fill.
	 */
	private void readDataPoint(SeriesData series, Element n) {
		// c:idx, c:invertIfNegative?, c:marker?, c:explosion?, (c:spPr,c:pictureOptions)*
		DataPoint dShapeFormat = null;
		Element e = DomUtil.child(n,"c:idx");
		if(e!=null){
			int idx = DomUtil.intAttribute(e,"val");
			dShapeFormat = series.getDataPoint(idx);
			dShapeFormat.enableFormat();
		}
		e = DomUtil.child(n, "c:explosion");
		if(e!=null){
			int explosion = DomUtil.intAttribute(e,"val");
			dShapeFormat.setExplosion(explosion);
		}
		e = DomUtil.child(n, "c:invertIfNegative");
		if(e != null){
			dShapeFormat.setInvertIfNegative(DomUtil.booleanAttribute(e,"val"));
		}
		
		e = DomUtil.child(n,"c:marker");
		if(e != null){
			readMarker(dShapeFormat.getMarker(), e, series.getSeriesIndex());
		}
		e = DomUtil.child(n,"c:spPr");
		if(e == null){
			dShapeFormat.setAutoFill();
		}else{
			readShapeFill(dShapeFormat.getFillFormat(), n);
		}
	}

	/**
	 * Reads size, symbol and spPr of a c:marker into the marker entry for seriesID; missing size
	 * or symbol leaves that part of the entry unchanged.
	 */
	private void readMarker(MarkerStyle markStyle, Element n, int seriesID) {
		MarkerStyle.Entry entry = markStyle.getEntry(seriesID);
		// c:symbol?, c:size?, c:spPr?, c:extLst?
		Element nTmp = DomUtil.child(n,"c:size");
		if(nTmp != null) entry.setSize(DomUtil.intAttribute(nTmp,"val"));
		nTmp = DomUtil.child(n,"c:symbol");
		if(nTmp != null) entry.setSymbol(parseMarkerSymbol(DomUtil.attribute(nTmp,"val")));
		readShapeFill(entry, n);
	}
	
	/**
	 * Maps c:symbol to marker codes: none and picture both give 0, and unknown or null values also
	 * give 0.
	 */
	private short parseMarkerSymbol(String subStr){
		if(subStr != null){
			if(subStr.equalsIgnoreCase("circle")) return 8;
			if(subStr.equalsIgnoreCase("dash")) return 7;
			if(subStr.equalsIgnoreCase("diamond")) return 2;
			if(subStr.equalsIgnoreCase("dot")) return 6;
			if(subStr.equalsIgnoreCase("none") || subStr.equalsIgnoreCase("picture")) return 0;
			if(subStr.equalsIgnoreCase("plus")) return 9;
			if(subStr.equalsIgnoreCase("square")) return 1;
			if(subStr.equalsIgnoreCase("star")) return 5;
			if(subStr.equalsIgnoreCase("triangle")) return 3;
			if(subStr.equalsIgnoreCase("x")) return 4;
		}
		return 0;
	}

	private void readBubbleSize(SeriesData series, Element n) throws FormulaException {
		// numRef | numLit
		readNumData(n, series, valRefThree);
	}
	
	/**
	 * Slot codes for a series' data in the cache table: 0 the name, 1 the values, 2 the categories
	 * or x values, 3 the bubble sizes.
	 */
	static int valRefDefault = 0;
	static int valRefOne = 1;
	static int valRefTwo = 2;
	static int valRefThree = 3;
	
	private void readValues(SeriesData series, Element n) throws FormulaException {
		readNumData(n, series, valRefOne);
	}
	
	/**
	 * Literal kinds for readTextLiteral: 0 stores each point as a number, 1 as text.
	 */
	static int numLitIndex = 0;
	static int strLitIndex = 1;
	/**
	 * Stores category data into slot 2. String references, single or multi-level, are normalized
	 * by the workbook and stored as the slot's formula; when both exist the c:strRef one is
	 * written last. String literals are stored as text and number data goes through readNumData.
	 */
	private void readCategories(SeriesData series, Element n) throws FormulaException {
		Element nTmp = DomUtil.child(n, "c:multiLvlStrRef");
		if (nTmp != null) {
			String subStr = readFormulaRef(nTmp);
			String realSeriesFormula = readerContext.getWorkbook().normalizeFormula(subStr);
			cacheTable.setSeriesFormula(series.getSeriesIndex(), valRefTwo, realSeriesFormula);
		}
		nTmp =  DomUtil.child(n, "c:strRef");
		if (nTmp != null) {
			String subStr = readFormulaRef(nTmp);
			String realSeriesFormula = readerContext.getWorkbook().normalizeFormula(subStr);
			cacheTable.setSeriesFormula(series.getSeriesIndex(), valRefTwo, realSeriesFormula);
		}
		nTmp = DomUtil.child(n, "c:strLit");
		if (nTmp != null) {
			readTextLiteral(cacheTable, series.getSeriesIndex(), valRefTwo, strLitIndex, nTmp);
		}
		nTmp = DomUtil.child(n, "c:numLit");
		if(nTmp != null) {
			readNumData(n,series,valRefTwo);
		}
		
		if (DomUtil.child(n, "c:numRef") != null) {
			readNumData(n, series, valRefTwo);
		}
	}
	/**
	 * Returns the text of the c:f child when present, otherwise the element's own text.
	 */
	private String readFormulaRef(Element n) {
		Element nTmp = DomUtil.child(n, "c:f");
		if (nTmp != null) {
			return DomUtil.text(nTmp);
		}else {
			return DomUtil.text(n);
		}
	}
	
	/**
	 * Stores numeric data into slot valRefID: a c:numRef's formula is normalized by the workbook
	 * and set as the series formula, and a c:numLit is stored as a number literal.
	 */
	private void readNumData(Element n, SeriesData series, int valRefID) throws FormulaException {
		Element nTmp = DomUtil.child(n, "c:numRef");
		if (nTmp != null) {
			String s = readFormulaRef(nTmp);
			String realSeriesFormula = readerContext.getWorkbook().normalizeFormula(s);
			cacheTable.setSeriesFormula(series.getSeriesIndex(), valRefID, realSeriesFormula);
		}
		nTmp = DomUtil.child(n, "c:numLit");
		if (nTmp != null) {
			readTextLiteral(cacheTable, series.getSeriesIndex(), valRefID, numLitIndex, nTmp);
		}
	}

	/**
	 * Display of equation and R squared are cleared first, so they end up true only when c:dispEq
	 * or c:dispRSqr says so. Each other child sets its value only when present; the line format
	 * comes from c:spPr.
	 */
	private void readTrendline(Trendline trendline, Element n) throws FormulaException {
		// c:trendlineType, c:order?, c:period?, c:forward?, c:backward?,
		// c:intercept?, c:dispEq?, c:dispRSqr?, c:name?, c:spPr?,c:trendlineLbl?,c:extLst?
		trendline.setDisplayEquation(false);
		trendline.setDisplayRSquared(false);
		
		Element nTmp = DomUtil.child(n,"c:backward");
		if(nTmp!=null) trendline.setBackward(DomUtil.doubleAttribute(nTmp,"val"));
		nTmp = DomUtil.child(n,"c:dispEq");
		if(nTmp!=null) trendline.setDisplayEquation(DomUtil.booleanAttribute(nTmp,"val"));
		nTmp = DomUtil.child(n,"c:dispRSqr");
		if(nTmp!=null) trendline.setDisplayRSquared(DomUtil.booleanAttribute(nTmp,"val"));
		nTmp = DomUtil.child(n,"c:forward");
		if(nTmp!=null) trendline.setForward(DomUtil.doubleAttribute(nTmp,"val"));
		nTmp = DomUtil.child(n,"c:intercept");
		if(nTmp!=null) trendline.setIntercept(DomUtil.doubleAttribute(nTmp,"val"), false, false);
		nTmp = DomUtil.child(n,"c:name");
		if(nTmp!=null) trendline.setName(DomUtil.text(nTmp),false,false);
		nTmp = DomUtil.child(n,"c:order");
		if(nTmp!=null) trendline.setOrder(DomUtil.intAttribute(nTmp,"val"));
		nTmp = DomUtil.child(n,"c:period");
		if(nTmp!=null) trendline.setPeriod(DomUtil.intAttribute(nTmp,"val"));
		nTmp = DomUtil.child(n,"c:trendlineType");
		if(nTmp!=null){
			String subStr = DomUtil.attribute(nTmp,"val");
			trendline.type  = parseTrendlineType(subStr);
		}
		
		readShapeFill(trendline.getShapeFormat(),n);
	}

	/**
	 * Maps c:trendlineType: linear -1, poly 0, exp 1, log 2, power 3, movingAvg 4; null or unknown
	 * give 0, the same as poly.
	 */
	private short parseTrendlineType(String subStr) {
		if(subStr != null){
			if(subStr.equalsIgnoreCase("exp")) return 1;
			if(subStr.equalsIgnoreCase("linear")) return -1;
			if(subStr.equalsIgnoreCase("log")) return 2;
			if(subStr.equalsIgnoreCase("movingAvg")) return 4;
			if(subStr.equalsIgnoreCase("poly")) return 0;
			if(subStr.equalsIgnoreCase("power")) return 3;
		}
		return 0;
	}

	/**
	 * Reads c:errBars into the series' error bar objects. Direction y uses index 3 for plus and 4
	 * for minus, x uses 1 and 2. Bar type both picks the pair, plus or minus picks one; for
	 * example y with both enables 3 and 4. Custom and standard-error value types return at once,
	 * enabling nothing. Without c:errValType no bars are fetched, so end caps, fixed value and
	 * line format have no target.
	 */
	private void readErrBars(SeriesData series, Element n) throws FormulaException {
		// c:errDir?, c:errBarType, c:errValType, c:noEndCap?, (c:plus | c:val)?,
		// (c:minus | c:val | c:percentage)?, c:spPr? c:extLst?
		ErrorBars plusBars = null;
		ErrorBars minusBars = null;
		// Without c:errDir the direction is Y; with one whose value parseErrDir does not know it
		// becomes X, because that parser falls back to 0.
		int errDir = errDirY;
		int errBarType= errBarBoth;
		int val;
		Element nTmp = DomUtil.child(n,"c:errDir");
		if(nTmp!=null) {
			String subStr = DomUtil.attribute(nTmp,"val");
			errDir = parseErrDir(subStr);
		}
		nTmp = DomUtil.child(n,"c:errBarType");
		if(nTmp!=null) {
			String subStr = DomUtil.attribute(nTmp,"val");
			errBarType = parseErrBarType(subStr);
		}
		nTmp = DomUtil.child(n,"c:errValType");
		if(nTmp!=null) {
			String subStr = DomUtil.attribute(nTmp,"val");
			val = parseErrValType(subStr);
			ErrorBars errBar=null;
			if(val == errValCust || val == errValStdErr) return;
			if(errBarType == errBarBoth){
				errBar = series.getErrorBars(errDir==errDirY? 3 : 1);
				plusBars = errBar;
				errBar = series.getErrorBars(errDir==errDirY? 4 : 2);
				minusBars = errBar;
			}else if(errBarType == errBarPlus){
				errBar = series.getErrorBars(errDir==errDirY? 3 : 1);
				plusBars = errBar;
			}else if(errBarType == errBarMinus){
				errBar = series.getErrorBars(errDir==errDirY? 4 : 2);
				minusBars = errBar;
			}
			if(plusBars != null){
				plusBars.setEnabled(true);
				plusBars.setValueType(val);
			}
			if(minusBars != null){
				minusBars.setEnabled(true);
				minusBars.setValueType(val);
			}
		}
		nTmp = DomUtil.child(n,"c:noEndCap");
		if(nTmp!=null){
			boolean noCap = DomUtil.booleanAttribute(nTmp,"val");
			if(plusBars != null) plusBars.setEndCap(!noCap);
			if(minusBars != null) minusBars.setEndCap(!noCap);
		}
		// A fixed c:val is applied to both the plus and the minus bars that were enabled.
		nTmp = DomUtil.child(n,"c:val");
		if(nTmp != null){
			double fixed = DomUtil.doubleAttribute(nTmp,"val");
			if(plusBars != null) plusBars.setValue(fixed);
			if(minusBars != null) minusBars.setValue(fixed);
		}
		// The spPr is read once into the plus bars' format, or into the minus bars' when only
		// those exist.
		if(plusBars != null){
			readShapeFill(plusBars.getShapeFormat(),n);
		}else if(minusBars != null){
			readShapeFill(minusBars.getShapeFormat(),n);
		}
	}
	
	//errValType
	static int errValCust = 0;
	static int errValFixed = 1;
	static int errValPercentage = 2;
	static int errValStdDev = 3;
	static int errValStdErr = 4;
	private int parseErrValType(String subStr){
		if(subStr !=null){
			if(subStr.equalsIgnoreCase("cust")) return errValCust;
			if(subStr.equalsIgnoreCase("fixedVal")) return errValFixed;
			if(subStr.equalsIgnoreCase("percentage")) return errValPercentage;
			if(subStr.equalsIgnoreCase("stdDev")) return errValStdDev;
			if(subStr.equalsIgnoreCase("stdErr")) return errValStdErr;
		}
		return errValCust;
	}
	//errDir
	static int errDirX = 0;
	static int errDirY = 1;
	/**
	 * Maps x to 0 and y to 1; null or other values give 0.
	 */
	private int parseErrDir(String subStr){
		if (subStr != null) {
			if (subStr.equalsIgnoreCase("x")) return 0;
			if (subStr.equalsIgnoreCase("y")) return 1;
		}
		return 0;
	}
	//errBarType
	static int errBarBoth =0;
	static int errBarMinus =1;
	static int errBarPlus =2;
	/**
	 * Maps both 0, minus 1, plus 2; null or other values give 0, the same as both.
	 */
	private int parseErrBarType(String subStr){
		if(subStr != null){
			if(subStr.equalsIgnoreCase("both")) return 0;
			if(subStr.equalsIgnoreCase("minus")) return 1;
			if(subStr.equalsIgnoreCase("plus")) return 2;
		}
		return 0;
	}

	/**
	 * Reads each c:dLbl into its per-point labels first, then the leader line visibility and
	 * format, then the settings shared by all labels of the series.
	 */
	private void readDataLabels(SeriesData series, Element n) {
		DataLabels dataLabels = series.getDataLabels();
		NodeList dLbls = DomUtil.children(n,"c:dLbl");
		for(int i=0; dLbls!=null && i<dLbls.getLength(); i++) readDataLabel(series,(Element) dLbls.item(i));
		Element e = DomUtil.child(n,"c:showLeaderLines");
		if(e!=null){
			dataLabels.getLeaderLines().setVisible(DomUtil.booleanAttribute(e,"val"));
		}
		e = DomUtil.child(n,"c:leaderLines");
		if(e!=null) readShapeFill((FillFormat) dataLabels.getLeaderLines().getShapeFormat(),e);
		readDataLabelCommon(n,dataLabels);
	}
	
	/**
	 * Applies settings common to a label set and to one label: delete hides the labels, then
	 * position, separator and each show flag. Each non-zero show flag adds its content code, so
	 * showVal and showCatName together add 4 and 2. Number format, text and shape properties
	 * follow.
	 */
	private void readDataLabelCommon(Element n,DataLabels dataLabels) {
		// delete?, c:spPr?,c:txPr?,c:dLbl*, c:dLblPos, c:numFmt, c:spPr, c:txPr,
		// c:showLegendKey, c:showVal, c:showCatName, c:showSerName, c:showPercent,
		// c:showBubbleSize, c:separator c:extLst?
		Element e = DomUtil.child(n,"c:delete");
		if(e!=null) {
			if(DomUtil.booleanAttribute(e,"val")) dataLabels.hide();
		}
	    e = DomUtil.child(n,"c:dLblPos");
	    if(e!=null){
	    	String subStr = DomUtil.attribute(e,"val");
	    	dataLabels.setPosition(parseDLblPos(subStr));
	    }
	    e = DomUtil.child(n,"c:separator");
	    if(e != null){
	    	String subStr  = DomUtil.text(e);
	    	dataLabels.setSeparator(subStr);
	    }
	    e = DomUtil.child(n,"c:showBubbleSize");
	    if(e!=null){
	    	if(DomUtil.intAttribute(e,"val")!=0){
	    		dataLabels.addContent((short) 16);
	    	}
	    }
	    e = DomUtil.child(n,"c:showCatName");
	    if(e!=null){
	    	if(DomUtil.intAttribute(e,"val") !=0){
	    		dataLabels.addContent((short) 2);
	    	}
	    }
	    e = DomUtil.child(n,"c:showPercent");
	    if(e!=null){
	    	if(DomUtil.intAttribute(e,"val") !=0){
	    		dataLabels.addContent((short) 8);
	    	}
	    }
	    e = DomUtil.child(n,"c:showSerName");
	    if(e!=null){
	    	if(DomUtil.intAttribute(e,"val") !=0){
	    		dataLabels.addContent((short) 1);
	    	}
	    }
	    e = DomUtil.child(n,"c:showVal");
	    if(e!=null){
	    	if(DomUtil.intAttribute(e,"val") !=0){
	    		dataLabels.addContent((short) 4);
	    	}
	    }
	    e = DomUtil.child(n,"c:numFmt");
	    if(e!=null) readNumFormat(dataLabels.getTextShape(), e);
	    readTextProperties(dataLabels.getTextShape(), n);
		readShapeProps(dataLabels.getTextShape(), n);	    
	}

	/**
	 * Parses formatCode with the book's lexer and format parser. When parsing fails, the lexer's
	 * normalized text becomes the parser's value, so a format is still registered; the id returned
	 * by the book data becomes the shape's number format. sourceLinked is copied when present.
	 */
	private void readNumFormat(TextShape textShape, Element e) {
		//<xsd:attribute name="formatCode" type="xsd:string" use="required"/>
		//<xsd:attribute name="sourceLinked" type="xsd:boolean" use="required"/>
		if(DomUtil.hasAttribute(e, "formatCode")){
			String subStr = DomUtil.attribute(e,"formatCode");
			if(subStr!=null){
				Lexer lexer = new Lexer(cacheTable.getBook(), new ArrayFormula(subStr));
				FormatParser parser = new FormatParser();
				if(!parser.parse(cacheTable.getBook(), lexer, null, cacheTable.getBook().getSetting(1073741828))){
					lexer.normalize();
					parser.value = new ArrayFormula(lexer.toString());
				}
				textShape.setNumberFormat(cacheTable.bookData.addFormat(parser));
			}
		}
		
		if(DomUtil.hasAttribute(e, "sourceLinked")){
			textShape.setSourceLinked(DomUtil.booleanAttribute(e,"sourceLinked"));
		}
	}

	/**
	 * Maps c:dLblPos to codes 1 (outEnd) up to 9 (bestFit); null or unknown give 0.
	 */
	private short parseDLblPos(String subStr) {
		if(subStr != null){
			if(subStr.equalsIgnoreCase("bestFit")) return 9;
			if(subStr.equalsIgnoreCase("r")) return 8;
			if(subStr.equalsIgnoreCase("l")) return 7;
			if(subStr.equalsIgnoreCase("b")) return 6;
			if(subStr.equalsIgnoreCase("t")) return 5;
			if(subStr.equalsIgnoreCase("inBase")) return 4;
			if(subStr.equalsIgnoreCase("ctr")) return 3;
			if(subStr.equalsIgnoreCase("inEnd")) return 2;
			if(subStr.equalsIgnoreCase("outEnd")) return 1;
		}
		return 0;
	}

	/**
	 * Reads one c:dLbl into the labels of the point named by its c:idx, so c:idx must be present;
	 * layout, title text and common settings then apply to that point only.
	 */
	private void readDataLabel(SeriesData series, Element n) {
		// c:idx, delete?, c:spPr?,c:txPr?,c:dLbl*
		DataLabels dataLabels = null;
		Element e = DomUtil.child(n,"c:idx");
		if(e!=null){
			int idx = DomUtil.intAttribute(e,"val");
			dataLabels = series.getDataLabel(idx);
		}
		readLayout(dataLabels.getTextShape(), n);
		readTitleText(dataLabels.getTextShape(), n);
		readDataLabelCommon(n, dataLabels);
	}

	/**
	 * Stores the series name: a c:strRef formula, normalized by the workbook, as slot 0's formula,
	 * and a c:v text as slot 0's text.
	 */
	private void readSeriesName(SeriesData series, Element n) {
		// c:strRef | c:v
        Element strRef = DomUtil.child(n,"c:strRef");
        if(strRef!=null){
        	String subStr = readFormulaRef(strRef);
			String realSeriesFormula = readerContext.getWorkbook().normalizeFormula(subStr);
			cacheTable.setSeriesFormula(series.getSeriesIndex(), valRefDefault, realSeriesFormula);
			
        }
        Element strVal = DomUtil.child(n,"c:v");
        if(strVal!=null) cacheTable.setSeriesText(series.getSeriesIndex(), valRefDefault, DomUtil.text(strVal));
	}

	/**
	 * Reads one axis element into the axis already registered under its c:axId. withPlot, together
	 * with an axis index equal to lineChartKind, marks the axis group as not primary and puts the
	 * title in the second title slot. Crossing settings (crosses, crossesAt, crossBetween) are
	 * written to the axis named by c:crossAx, not to this one. Type-specific options follow by
	 * AxType.
	 */
	private ChartAxis readAxis(int AxType, boolean withPlot, Element nAxis) throws FormulaException {
		// (c:catAx | c:valAx | c:dateAx | c:serAx)
		//c:axId, c:scaling, c:delete?, c:axPos, A;
		// A=(c:majorGridlines?,c:minorGridlines?,c:title?,c:numFmt?,c:majorTickMark?
		// ,c:minorTickMark?,c:tickLblPos?
		// c:crossAx, c:crosses?, c:crossesAt?,c:auto?,c:lblOffset?,c:noMultiLvlLbl?,(c:lblAlgn?,c:lblOffset?)
		// c:spPr?,c:txPr?,c:extLst?)
		ChartAxis axis = null;
		ChartAxis crossingAxis = null;
		Element nTmp = DomUtil.child(nAxis,"c:axId");
		short metric = 0;
		int axId = -1;
		if(nTmp != null) {
			axId = DomUtil.intAttribute(nTmp,"val");
			axis = (ChartAxis) axisById.get(String.valueOf(axId));
			// An id no chart group registered stops the read with AssertionError, which readChart
			// catches and prints.
			if(axis==null) throw new AssertionError() ;
			metric = axis.getAxisIndex();
			if(metric == lineChartKind && withPlot) axis.getAxisGroup().setPrimary(false);
			axis.setAxisKind((short) AxType);
			// Major tick marks default to out; a later c:majorTickMark overrides it.
			axis.setMajorTickMark(tickOut);
			
		}
		nTmp = DomUtil.child(nAxis,"c:crossAx");
		if(nTmp != null) {
			int crossingAxId = DomUtil.intAttribute(nTmp,"val");
			crossingAxis = (ChartAxis) axisById.get(String.valueOf(crossingAxId));
			if(crossingAxis == null) throw new AssertionError();
		}
		nTmp = DomUtil.child(nAxis,"c:scaling");
		if(nTmp != null) {
			readAxisScaling(axis, nTmp);
		}
		nTmp = DomUtil.child(nAxis,"c:crosses");
		String subStr = null;
		if(nTmp != null) {
			subStr = DomUtil.attribute(nTmp,"val");
			// Where the other axis is crossed, as c:crossesAt. max and min set their flags, any
			// other value sets crossAuto; c:crosses needs a c:crossAx that was found.
			AxisScale stackAScale = crossingAxis.getScale(); // where the other axis is crossed, as c:crossesAt
			if(subStr.equalsIgnoreCase("max")) stackAScale.crossMax = true;
			else if(subStr.equalsIgnoreCase("min")) stackAScale.crossMin = true;
			else stackAScale.crossAuto= true; 
		}
		
		nTmp = DomUtil.child(nAxis,"c:auto");
		if(nTmp != null) {
			axis.setAuto(Boolean.valueOf(DomUtil.booleanAttribute(nTmp,"val")));
		}
		
		nTmp = DomUtil.child(nAxis,"c:noMultiLvlLbl");
		if(nTmp != null) {
			axis.setNoMultiLevelLabel(Boolean.valueOf(DomUtil.booleanAttribute(nTmp,"val")));
		}
		
		nTmp = DomUtil.child(nAxis,"c:crossesAt");
		if(nTmp != null) {
			crossingAxis.getScale().setCrossesAt(DomUtil.doubleAttribute(nTmp,"val"));
		}
		
		nTmp = DomUtil.child(nAxis,"c:majorGridlines");
		if(nTmp != null) {
			readRegionShape(axis.getMajorGridlines().getShapeFormat(), nTmp);
		}
		
		nTmp = DomUtil.child(nAxis,"c:minorGridlines");
		if(nTmp != null) {
			readRegionShape(axis.getMinorGridlines().getShapeFormat(), nTmp);
		}
		
		nTmp = DomUtil.child(nAxis,"c:majorTickMark");
		if(nTmp != null) {
			String tmp = DomUtil.attribute(nTmp,"val");
			axis.setMajorTickMark(parseTickMark(tmp));
		}
		
		nTmp = DomUtil.child(nAxis,"c:minorTickMark");
		if(nTmp != null) {
			String tmp = DomUtil.attribute(nTmp,"val");
			axis.setMinorTickMark(parseTickMark(tmp));
		}
		
		nTmp = DomUtil.child(nAxis,"c:tickLblPos");
		if(nTmp != null) {
			String tmp = DomUtil.attribute(nTmp,"val");
			axis.setTickLabelPosition(parseTickLblPos(tmp));
		}
		
		nTmp = DomUtil.child(nAxis,"c:title");
		if(nTmp != null) {
			ChartTitle title = axis.getTitle();
			readTitle(title,null, nTmp);
			int axisCross = 0;
			if(metric==lineChartKind && withPlot) axisCross = 1;
			// A title linked to a cell reference is stored in the cache table as a formula,
			// otherwise as text, in the slot chosen by metric and axisCross.
			if(title.isLinked()) cacheTable.getAxisTitles().setAxisTitleFormula(metric, axisCross, title.getText().toString());
			else cacheTable.getAxisTitles().setAxisTitleText(metric,axisCross,title.getText().toString());
			// Titles of vertical axes get rotation code 2.
			if(axis.isVertical()) title.getTextFormat().setRotation(2);
		}
		
		readTextProperties(axis.getTextShape(), nAxis);
		readShapeProps(axis.getTextShape(), nAxis);
		nTmp = DomUtil.child(nAxis,"c:numFmt");
		if(nTmp != null) readNumFormat(axis.getTextShape(), nTmp);
		nTmp = DomUtil.child(nAxis,"c:delete");
		if(nTmp != null) {
			if(DomUtil.booleanAttribute(nTmp,"val")) {
				axis.setVisible(false);
			}
		}
		switch(AxType){
		case 0:
			readCatAxisSkip(nAxis, axis.getCategoryOptions());
			break;
		case 1: {
			CrossSettings relatedAxis = null;
			// crossBetween belongs to the category axis that this value axis crosses, so it is
			// passed only when the crossing axis has a category scale; otherwise c:crossBetween is
			// not read.
			if(crossingAxis!=null && crossingAxis.getScale().getKind() == axisTypeCat){
				relatedAxis = crossingAxis.getCategoryOptions();
			}
			readValAxisUnits(nAxis, axis.getValueOptions(), relatedAxis);
			break;
		}
		case 2:
			readDateAxis(nAxis, axis.getDateOptions());
			break;
		case 3:
			readCatAxisSkip(nAxis, axis.getSeriesOptions());
			break;
		default:
			break;
		}
		return axis;
	}
	
	static int axisTypeCat = 0;
	static int axisTypeVal = 1;
	static int axisTypeDate = 2;
	static int axisTypeSer = 3;

	/**
	 * Maps c:tickLblPos: none 0, low 1, high 2, nextTo 3; null or unknown give 0, the same as
	 * none.
	 */
	private short parseTickLblPos(String tmp) {
		if(tmp != null){
			if(tmp.equalsIgnoreCase("high")) return 2;
			if(tmp.equalsIgnoreCase("low")) return 1;
			if(tmp.equalsIgnoreCase("nextTo")) return 3;
			if(tmp.equalsIgnoreCase("none")) return 0;
		}
		return 0;
	}

	static short tickCross = 0;
	static short tickIn = 1;
	static short tickNone = 2;
	static short tickOut = 3;
	/**
	 * Maps tick marks to the tick constants; null or unknown give 0, which equals tickCross.
	 */
	private short parseTickMark(String tmp){
		if(tmp != null){
			if(tmp.equalsIgnoreCase("cross")) return tickCross;
			if(tmp.equalsIgnoreCase("in")) return tickIn;
			if(tmp.equalsIgnoreCase("none")) return tickNone;
			if(tmp.equalsIgnoreCase("out")) return tickOut;
		}
		return 0;
	}
	
	/**
	 * Copies label offset, tick label skip and tick mark skip when present; used for category and
	 * series axes.
	 */
	private void readCatAxisSkip(Element n, CatAxisOptions catAxisOptions) throws FormulaException {
		Element nTmp = DomUtil.child(n,"c:lblOffset");
		if(nTmp!=null){
			catAxisOptions.setLabelOffset(DomUtil.intAttribute(nTmp,"val"));
		}
		nTmp = DomUtil.child(n,"c:tickLblSkip");
		if(nTmp!=null){
			catAxisOptions.setTickLabelSkip(DomUtil.intAttribute(nTmp,"val"));
		}
		
		nTmp = DomUtil.child(n,"c:tickMarkSkip");
		if(nTmp!=null){
			catAxisOptions.setTickMarkSkip(DomUtil.intAttribute(nTmp,"val"));
		}
	}

	static int crossBetweenBetween = 0;
	static int crossBetweenMidCat = 1;
	/**
	 * Maps between to crossBetweenBetween and midCat to crossBetweenMidCat; null or unknown give
	 * between.
	 */
	private int parseCrossBetween(String tmp){
		if(tmp!=null){
			if(tmp.equalsIgnoreCase("between")) return crossBetweenBetween;
			if(tmp.equalsIgnoreCase("midCat")) return crossBetweenMidCat;
		}
		return crossBetweenBetween;
	}
	/**
	 * Reads crossBetween into the crossing category axis options when those were passed, then
	 * major and minor units and display units. "between" sets true and "midCat" false. A built-in
	 * unit sets its code with custom value 0; a custom unit sets code -1 with the value narrowed
	 * to short, and when both exist the custom one is set last.
	 */
	private void readValAxisUnits(Element n, ValAxisOptions valAxisOption, CrossSettings relatedCrossingAxisOpts) throws FormulaException {
		// c:crossBetween?, c:majorUnit?, c:minorUnit?, c:dispUnits?
		Element nTmp = DomUtil.child(n,"c:crossBetween");
		
		String subStr;
		if(nTmp != null && relatedCrossingAxisOpts!=null){
			subStr = DomUtil.attribute(nTmp,"val");
			boolean tmp = parseCrossBetween(subStr)==crossBetweenBetween;
			relatedCrossingAxisOpts.setCrossBetween(tmp);
		}
		
		nTmp = DomUtil.child(n,"c:majorUnit");
		if(nTmp!=null) valAxisOption.setMajorUnit(DomUtil.doubleAttribute(nTmp,"val"));
		nTmp = DomUtil.child(n,"c:minorUnit");
		if(nTmp!=null) valAxisOption.setMinorUnit(DomUtil.doubleAttribute(nTmp,"val"));
		nTmp = DomUtil.child(n,"c:dispUnits");
		if(nTmp!=null){
			Element subNode = DomUtil.child(nTmp,"c:builtInUnit");
			if(subNode!=null){
				subStr = DomUtil.attribute(subNode,"val");
				int uintBuiltIn = parseBuiltInUnit(subStr);
				valAxisOption.setDisplayUnits((short)uintBuiltIn,(short)0);
			}
			subNode = DomUtil.child(nTmp,"c:custUnit");
			if(subNode !=null){
				int uintVal = DomUtil.intAttribute(subNode,"val");
				valAxisOption.setDisplayUnits((short)-1,(short)uintVal);
			}
		}

	}

	/**
	 * Maps built-in display units hundreds to trillions onto 1 to 9; null or unknown give 0.
	 */
	private short parseBuiltInUnit(String subStr) {
		if(subStr != null){
			if(subStr.equalsIgnoreCase("hundreds")) return 1;
			if(subStr.equalsIgnoreCase("thousands")) return 2;
			if(subStr.equalsIgnoreCase("tenThousands")) return 3;
			if(subStr.equalsIgnoreCase("hundredThousands")) return 4;
			if(subStr.equalsIgnoreCase("millions")) return 5;
			if(subStr.equalsIgnoreCase("tenMillions")) return 6;
			if(subStr.equalsIgnoreCase("hundredMillions")) return 7;
			if(subStr.equalsIgnoreCase("billions")) return 8;
			if(subStr.equalsIgnoreCase("trillions")) return 9;
		}
		return 0;
	}

	/**
	 * Reads date axis label offset, units and time units. Major and minor units are truncated to
	 * int, so 1.5 becomes 1.
	 */
	private void readDateAxis(Element n, DateAxisOptions dateAxs) throws FormulaException {
		// c:lblOffset?, c:baseTimeUnit?, c:majorUnit?, c:majorTimeUnit?, c:minorUnit?, c:minorTimeUnit?
		Element nTmp = DomUtil.child(n,"c:lblOffset");
		if(nTmp != null) dateAxs.setLabelOffset(DomUtil.intAttribute(nTmp,"val"));
		
		nTmp = DomUtil.child(n,"c:majorUnit");
		if(nTmp != null) dateAxs.setMajorUnit((int) DomUtil.doubleAttribute(nTmp,"val"));
		
		nTmp = DomUtil.child(n,"c:minorUnit");
		if(nTmp != null) dateAxs.setMinorUnit((int) DomUtil.doubleAttribute(nTmp,"val"));
		
		nTmp = DomUtil.child(n, "c:baseTimeUnit");
		if(nTmp != null) dateAxs.setBaseTimeUnit(parseTimeUnit(DomUtil.attribute(nTmp, "val")));
		nTmp = DomUtil.child(n, "c:majorTimeUnit");
		if(nTmp != null) dateAxs.setMajorTimeUnit(parseTimeUnit(DomUtil.attribute(nTmp, "val")));
		nTmp = DomUtil.child(n, "c:minorTimeUnit");
		if(nTmp != null) dateAxs.setMinorTimeUnit(parseTimeUnit(DomUtil.attribute(nTmp, "val")));
	}

	/**
	 * Maps time units days 3, months 5, years 7; null or unknown give 0.
	 */
	private short parseTimeUnit(String subStr) {
		if(subStr!=null){
			if(subStr.equalsIgnoreCase("days")) return 3;
			if(subStr.equalsIgnoreCase("months")) return 5;
			if(subStr.equalsIgnoreCase("years")) return 7;
		}
		return 0;
	}

	/**
	 * Reads orientation into the scale's reversed flag, then max/min by the scale's kind: 1
	 * through value options, 2 through date options, other kinds read no limits.
	 */
	private void readAxisScaling(ChartAxis axis, Element n) throws FormulaException {
		// c:logBase?, c:orientation?, c:max?, c:min?
		short metric = axis.getScale().getKind();
		Element nTmp = DomUtil.child(n,"c:orientation");
		if(nTmp != null){
			String subStr = DomUtil.attribute(nTmp,"val");
			int orientation = parseOrientation(subStr);
			// Only maxMin reverses; since parseOrientation falls back to maxMin, a null or unknown
			// orientation also reverses the axis.
			axis.getScale().setReversed(orientation == orientMaxMin);
		}
		switch(metric){
		case 1:
			readValScaling(n,axis.getValueOptions());
			break;
		case 2:
			readDateScaling(n,axis.getDateOptions());
			break;
		default:
			break;
		}
	}

	/**
	 * c:logBase only turns log scale on; its value is not read. A c:max or c:min turns off the
	 * automatic limit and stores the value.
	 */
	private void readValScaling(Element n, ValAxisOptions valOpts) throws FormulaException {
		Element nTmp = DomUtil.child(n,"c:logBase");
		if(nTmp != null) valOpts.setLogScale(true);
		nTmp = DomUtil.child(n,"c:max");
		if(nTmp != null) {
			valOpts.setAutoMax(false);
			valOpts.setMax(DomUtil.doubleAttribute(nTmp,"val"));
		}
		nTmp = DomUtil.child(n,"c:min");
		if(nTmp != null) {
			valOpts.setAutoMin(false);
			valOpts.setMin(DomUtil.doubleAttribute(nTmp,"val"));
		}
	}
	
	static int orientMaxMin = 0;
	static int orientMinMax = 1;
	private int parseOrientation(String subStr){
		if (subStr != null) {
			if (subStr.equalsIgnoreCase("maxMin")) return orientMaxMin;
			if (subStr.equalsIgnoreCase("minMax")) return orientMinMax;
		}
		return orientMaxMin;
	}

	private void readDateScaling(Element n, DateAxisOptions dateAxsOpt) throws FormulaException {
		Element nTmp = DomUtil.child(n,"c:max");
		if(nTmp != null) {
			dateAxsOpt.setAutoMax(false);
			dateAxsOpt.setMax(DomUtil.doubleAttribute(nTmp,"val"));
		}
		nTmp = DomUtil.child(n,"c:min");
		if(nTmp != null) {
			dateAxsOpt.setAutoMin(false);
			dateAxsOpt.setMin(DomUtil.doubleAttribute(nTmp,"val"));
		}
	}

	// data table settings are not read
	private void readDataTable(DataTable dataTable, Element n) {}
	
	/**
	 * Reads c:layout/c:manualLayout when both are present; otherwise the layout is unchanged.
	 */
	private void readLayout(TextShape ts, Element n) {
			// <c:layout><c:manualLayout></c:layout>
			Element nTmp = DomUtil.child(n,"c:layout");
			if(nTmp != null){
				Element nTmp2 = DomUtil.child(nTmp,"c:manualLayout");
				if(nTmp2 != null) readManualLayout(ts, nTmp2);
			}
	}

	/**
	 * Walks the manual layout children in document order. Each mode starts as factor and applies
	 * only to the matching value read after it; xMode edge then x 0.1 calls setX(0.1), while x 0.1
	 * with no xMode calls setXFactor(0.1). layoutTarget inner, ignoring case, sets the inner
	 * target.
	 */
	private void readManualLayout(TextShape ts, Element n) {
		// 	c:layoutTarget, c:xMode, c:yMode, c:wMode, c:hMode, c:x, c:y, c:w, c:h
		int xMode = layoutFactor;
		int yMode = layoutFactor;
		int wMode = layoutFactor;
		int hMode = layoutFactor;
		Layout.Builder builder = ts.getLayoutBuilder();
		NodeList nl = n.getChildNodes();
		for(int i=0; i<nl.getLength(); i++){
			Node cn = nl.item(i);
			if(!(cn instanceof Element)) continue;
			Element ce = (Element) cn;
			if("c:hMode".equals(cn.getNodeName())){
				hMode = parseLayoutMode(ce);
			}else if("c:h".equals(cn.getNodeName())){
				double tmpH = DomUtil.doubleAttribute(ce,"val");
				if(hMode == layoutFactor) builder.setHeightFactor(tmpH);
				else builder.setHeight(tmpH);
			}else if("c:wMode".equals(cn.getNodeName())){
				wMode = parseLayoutMode(ce);
			}else if("c:w".equals(cn.getNodeName())){
				double tmpW = DomUtil.doubleAttribute(ce,"val");
				if(wMode == layoutFactor) builder.setWidthFactor(tmpW);
				else builder.setWidth(tmpW);
			}else if("c:xMode".equals(cn.getNodeName())){
				xMode = parseLayoutMode(ce);
			}else if("c:x".equals(cn.getNodeName())){
				if(xMode == layoutFactor) builder.setXFactor(DomUtil.doubleAttribute(ce,"val"));
				else builder.setX(DomUtil.doubleAttribute(ce,"val"));
			}else if("c:yMode".equals(cn.getNodeName())){
				yMode = parseLayoutMode(ce);
			}else if("c:y".equals(cn.getNodeName())){
				if(yMode == layoutFactor) builder.setYFactor(DomUtil.doubleAttribute(ce,"val"));
				else builder.setY(DomUtil.doubleAttribute(ce,"val"));
			}else if("c:layoutTarget".equals(cn.getNodeName())){
				builder.setInnerTarget("inner".equalsIgnoreCase(DomUtil.attribute(ce,"val")));
			}
		}
	}
	
	private int parseLayoutMode(Element ce){
		String subStr = DomUtil.attribute(ce,"val");
		return parseLayoutModeValue(subStr);
	}

	static int layoutEdge=0;
	static int layoutFactor=1;
	/**
	 * Maps edge and factor to their constants; null or unknown give edge, unlike the factor
	 * default used when a mode element is absent.
	 */
	private int parseLayoutModeValue(String Layout){
		if(Layout != null){
			if(Layout.equalsIgnoreCase("edge")) return layoutEdge;
			if(Layout.equalsIgnoreCase("factor")) return layoutFactor;
		}
		return layoutEdge;
	}
	/**
	 * Reads one legend entry: c:delete with a true value hides it, and its text properties are
	 * read. A null entry is skipped.
	 */
	private void readLegendEntry(LegendEntry entry, Element n) {
		// c:idx, c:delete?, c:txPr?
		if(entry == null) return;
		Element nTmp = null;
		nTmp = DomUtil.child(n,"c:delete");
		if(nTmp!=null) {
			entry.setVisible(!DomUtil.booleanAttribute(nTmp,"val"));
		}
		
		nTmp = DomUtil.child(n,"c:idx");
		if(nTmp!=null){
			DomUtil.intAttribute(nTmp,"val");
		}
		readTextProperties(entry.getTextShape(), n);
	}
	
	/**
	 * Reads c:tx: rich text goes through readTextProperties, and a c:strRef makes its formula text
	 * the title text and, for a ChartTitle, marks it linked.
	 */
	private void readTitleText(TextShape title, Element n) {
		// c:tx?, c:layout?, c:overlay?, c:spPr?, c:txPr?
		Element e = DomUtil.child(n,"c:tx");
		if(e != null) {
			Element ce = DomUtil.child(e,"c:rich");
			if(ce != null){
				readTextProperties(title, ce);
			}
			Element nRef = DomUtil.child(e,"c:strRef");
			if(nRef != null){
				String titleStrForValueRef = readFormulaRef(nRef);
				title.setText(titleStrForValueRef);
				if(title instanceof ChartTitle) ((ChartTitle)title).setLinked(true);
			}
		}
	}
	
	/**
	 * Reads text properties from the c:txPr child when there is one, otherwise from the element
	 * itself, as with c:rich passed by readTitleText.
	 */
	private void readTextProperties(TextShape shapeFormat, Element n) {
		// the c:txPr child is used when present
		Element ce = DomUtil.child(n,"c:txPr");
		if(ce!=null) n = ce;
		TextBodyReader textBodyReader = new TextBodyReader(book, this);
		textBodyReader.read(shapeFormat, n);
	}
	
	private Workbook book = null;
	/**
	 * Wraps the region's owner and format in a ShapeFormat and reads the element's c:spPr into it.
	 */
	private void readRegionShape(RegionShape regionShape, Element n) {
		readShapeFill(new ShapeFormat(null, regionShape.getOwner(), regionShape.getFormat()), n);
	}

	/**
	 * Resets the wrapped format before reading, so an element without c:spPr leaves the shape at
	 * its reset defaults rather than at earlier values.
	 */
	private void readShapeProps(TextShape shapeFormat, Element n){
		FillFormat fillFormat = new ShapeFormat(null, shapeFormat.getOwner(), shapeFormat.getFormat());
		
		fillFormat.reset();
		
		readShapeFill(fillFormat, n);
		
	}
	
	/**
	 * Reads c:spPr in a fixed order: gradient, line, no fill, pattern, solid fill, then shadow.
	 * Later fills write the same fill properties, so when several are present the solid fill wins.
	 * Line and no-fill are applied only when the format supports them, and an a:outerShdw in the
	 * effect list turns the shadow on.
	 */
	private void readShapeFill(FillFormat fmt, Element n){
		Element nSp = DomUtil.child(n,"c:spPr");
		if(nSp==null) return;
		Element nFill = DomUtil.child(nSp,"a:gradFill");
		if(nFill!=null){
			readGradientFill(fmt, nFill);
		}
		
		nFill = DomUtil.child(nSp, "a:ln");
		if(nFill!=null && fmt.hasLine()) {
			readLineProps(fmt.getLineFormat(),nFill);
		}
		
		nFill = DomUtil.child(nSp, "a:noFill");
		if(nFill!=null && fmt.hasFill()){
			fmt.getFillProps().setNoFill();
		}
		nFill = DomUtil.child(nSp,"a:pattFill");
		if(nFill!=null) readPatternFill(fmt, nFill);
		
		nFill = DomUtil.child(nSp, "a:solidFill");
		if(nFill!=null) readSolidFill(fmt, nFill);
		
		Element ce = DomUtil.child(nSp,"a:effectLst");
		if(ce!=null && DomUtil.child(ce,"a:outerShdw") !=null) {
			fmt.setShadow(true);
		}
	}
	
	/**
	 * Resolves the colour through the book's colour resolver and stores it with a transparency
	 * taken from the alpha modifier, given in 1/100000 units: alpha 60000 gives transparency 0.4.
	 * Nothing happens when the format has no fill.
	 */
	private void readSolidFill(FillFormat fmt, Element n) {
		if(fmt.hasFill()){
			ColorResolver resolver = new ColorResolver(this.readerContext.getBookReader());
			int color = resolver.resolve(n);
			Fill fillProps = fmt.getFillProps();
			fillProps.setColor(color);
			// alpha is given in 1/100000 units
			fillProps.setTransparency(1.0F - resolver.getModifier(ColorConstants.ALPHA) / 100000.0F);
		}

	}

	public int parseColor(Element n){
		return new ColorResolver(this.readerContext.getBookReader()).resolve(n);
	}

	/**
	 * Builds an int from the hex digits of the string, upper or lower case, skipping any other
	 * character: "A0" gives 10*16+0 = 160, and "#A0" gives the same. More than eight digits
	 * overflow int and keep only the low 32 bits.
	 */
	public final int parseHexColor(String str) {
		ArrayFormula af = new ArrayFormula(str);
		int iCount = 0;
		for(int i = 0; i < af.count; ++i) {
			char  c = af.chars[i];
			if(c <= '9' && c >= '0') {
				iCount *= 16;
				iCount += c - 48;
			} else if(c <= 'F' && c >= 'A') {
				iCount *= 16;
				iCount += c - 65 + 10;
			} else if(c <= 'f' && c >= 'a') {
				iCount *= 16;
				iCount += c - 97 + 10;
			}
		}
		return iCount;
	}
	
	/**
	 * Reads a:ln: the width attribute w as an int, a:noFill sets no line, a:solidFill sets style 1
	 * and a palette colour, and a:prstDash sets its style last, so a dash overrides the solid
	 * style.
	 */
	private void readLineProps(LineStyle fmt, Element n){
		// a:fill | a:prstDash | a:round | a:headEnd | a:tailEnd |a:custDash | 
		// a:custGeom|a:evenJoin | a:miter
		Element nTmp = DomUtil.child(n,"a:noFill");
		if(DomUtil.hasAttribute(n,"w")){
			fmt.setWidth(DomUtil.intAttribute(n, "w"));
		}
		if(nTmp!=null){
			fmt.setNone();
		}
		
		nTmp = DomUtil.child(n,"a:solidFill");
		if(nTmp!=null){
			
			fmt.setStyle(1);
			ShapeParser shapeParser = new ShapeParser(this.readerContext);
			int lineColor = shapeParser.parseColor(nTmp);
			// The parsed colour is replaced by the nearest palette index, so lines keep palette
			// colours rather than exact RGB values.
			lineColor = chartBuilder.getPalette().nearestIndex(lineColor, 0);
			fmt.setColor(new ColorRecord(lineColor));
		}
		
		nTmp = DomUtil.child(n,"a:prstDash");
		if(nTmp!=null){
			fmt.setStyle(parsePrstDash(DomUtil.attribute(nTmp,"val")));
		}
	}
	
	/**
	 * Maps preset dashes to styles 1 to 9, with dot and sysDot sharing 2 and dashDot and
	 * sysDashDot sharing 5; null or unknown give 0.
	 */
	private int parsePrstDash(String str){
		if(str!=null){
			if(str.equalsIgnoreCase("solid")) return 1;
			if(str.equalsIgnoreCase("sysDot") || str.equalsIgnoreCase("dot")) return 2;
			if(str.equalsIgnoreCase("sysDash")) return 3;
			if(str.equalsIgnoreCase("dash")) return 4;
			if(str.equalsIgnoreCase("dashDot") || str.equalsIgnoreCase("sysDashDot")) return 5;
			if(str.equalsIgnoreCase("lgDash")) return 6;
			if(str.equalsIgnoreCase("lgDashDot")) return 7;
			if(str.equalsIgnoreCase("lgDashDotDot")) return 8;
			if(str.equalsIgnoreCase("sysDashDotDot")) return 9;
		}
		return 0;
	}

	/**
	 * Reads the pattern preset and its foreground and background colours into the fill. A missing
	 * colour element gives 0, and a colour not given as a:srgbClr gives -1.
	 */
	private void readPatternFill(FillFormat fmt, Element n) {
		String Layout = DomUtil.attribute(n, "prst");
		int pattern = parsePattern(Layout);
		int fgColor = 0;
		int bgColor = 0;
		Element nTmp = DomUtil.child(n,"a:fgClr");
		if(nTmp!=null){
			fgColor = readSrgbColor(nTmp);
		}
		nTmp = DomUtil.child(n,"a:bgClr");
		if(nTmp != null){
			bgColor = readSrgbColor(nTmp);
		}
		Fill fillProps = fmt.getFillProps();
		fillProps.setPattern(pattern, fgColor, bgColor);
	}
	
	/**
	 * Maps pattern presets to codes 0 to 47, with a few pairs sharing one code, for example vert
	 * and ltVert both 3; null or unknown give 0, the same as pct5.
	 */
	private int parsePattern(String Layout) {
		if(Layout != null){
			if(Layout.equalsIgnoreCase("pct5")) return 0;
			if(Layout.equalsIgnoreCase("pct50")) return 1;
			if(Layout.equalsIgnoreCase("ltDnDiag")) return 2;
			if(Layout.equalsIgnoreCase("vert") || Layout.equalsIgnoreCase("ltVert")) return 3;
			if(Layout.equalsIgnoreCase("dashDnDiag")) return 4;
			if(Layout.equalsIgnoreCase("zigZag")) return 5;
			if(Layout.equalsIgnoreCase("divot")) return 6;
			if(Layout.equalsIgnoreCase("smGrid")) return 7;
			if(Layout.equalsIgnoreCase("pct10")) return 8;
			if(Layout.equalsIgnoreCase("pct60")) return 9;
			if(Layout.equalsIgnoreCase("ltUpDiag")) return 10;
			if(Layout.equalsIgnoreCase("horz")) return 11;
			if(Layout.equalsIgnoreCase("dashUpDiag")) return 12;
			if(Layout.equalsIgnoreCase("wave")) return 13;
			if(Layout.equalsIgnoreCase("dotGrid")) return 14;
			if(Layout.equalsIgnoreCase("lgGrid") || Layout.equalsIgnoreCase("cross")) return 15;
			if(Layout.equalsIgnoreCase("pct20")) return 16;
			if(Layout.equalsIgnoreCase("pct70")) return 17;
			if(Layout.equalsIgnoreCase("dkDnDiag")) return 18;
			if(Layout.equalsIgnoreCase("narVert")) return 19;
			if(Layout.equalsIgnoreCase("dashHorz")) return 20;
			if(Layout.equalsIgnoreCase("diagBrick")) return 21;
			if(Layout.equalsIgnoreCase("dotDmnd")) return 22;
			if(Layout.equalsIgnoreCase("smCheck")) return 23;
			if(Layout.equalsIgnoreCase("pct25")) return 24;
			if(Layout.equalsIgnoreCase("pct75")) return 25;
			if(Layout.equalsIgnoreCase("dkUpDiag")) return 26;
			if(Layout.equalsIgnoreCase("narHorz")) return 27;
			if(Layout.equalsIgnoreCase("dashVert")) return 28;
			if(Layout.equalsIgnoreCase("horzBrick")) return 29;
			if(Layout.equalsIgnoreCase("shingle")) return 30;
			if(Layout.equalsIgnoreCase("lgCheck")) return 31;
			if(Layout.equalsIgnoreCase("pct30")) return 32;
			if(Layout.equalsIgnoreCase("pct80")) return 33;
			if(Layout.equalsIgnoreCase("wdDnDiag") || Layout.equalsIgnoreCase("dnDiag")) return 34;
			if(Layout.equalsIgnoreCase("dkVert")) return 35;
			if(Layout.equalsIgnoreCase("smConfetti")) return 36;
			if(Layout.equalsIgnoreCase("weave")) return 37;
			if(Layout.equalsIgnoreCase("trellis")) return 38;
			if(Layout.equalsIgnoreCase("openDmnd") || Layout.equalsIgnoreCase("diagCross")) return 39;
			if(Layout.equalsIgnoreCase("pct40")) return 40;
			if(Layout.equalsIgnoreCase("pct90")) return 41;
			if(Layout.equalsIgnoreCase("wdUpDiag") || Layout.equalsIgnoreCase("upDiag")) return 42;
			if(Layout.equalsIgnoreCase("dkHorz")) return 43;
			if(Layout.equalsIgnoreCase("lgConfetti")) return 44;
			if(Layout.equalsIgnoreCase("plaid")) return 45;
			if(Layout.equalsIgnoreCase("sphere")) return 46;
			if(Layout.equalsIgnoreCase("solidDmnd")) return 47;
		}
		return 0;
	}

	/**
	 * Reads a:srgbClr under the element as hex and returns the nearest palette index; without
	 * a:srgbClr it returns -1.
	 */
	private int readSrgbColor(Element node){
		Element nTmp = DomUtil.child(node,"a:srgbClr");
		if(nTmp!=null){
			String subStr = DomUtil.attribute(nTmp,"val");
			int color = parseHexColor(subStr);
			return chartBuilder.getPalette().nearestIndex(color, 0);
		}
		return -1;
	}

	private WorkSheet chartBuilder = null;
	private DrawingPartWriter readerContext;
	
	/**
	 * Sets the fill colour to the palette index nearest the first gradient stop's colour and keeps
	 * the whole a:gradFill as serialized XML on the fill. Without a:gsLst or any a:gs nothing
	 * changes.
	 */
	private void readGradientFill(FillFormat gradient, Element n) {
		Element nTmp = DomUtil.child(n,"a:gsLst");
		if(nTmp==null) return;
		nTmp = DomUtil.child(nTmp,"a:gs");
		if(nTmp==null) return;
		ShapeParser shapeParser = new ShapeParser(this.readerContext);
		
		int firstColor = shapeParser.parseColor(nTmp);
		firstColor = chartBuilder.getPalette().nearestIndex(firstColor, 0);
		
		Fill fillProps = gradient.getFillProps();

		fillProps.setColor(firstColor);
		
		try {
			
			String ret = null;
            StringWriter sw = new StringWriter();
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.transform(new DOMSource(n), new StreamResult(sw));
			ret = sw.toString();
			ret = ret.substring(ret.indexOf("?>")+2);
			fillProps.setGradientXml(ret);

        } catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a one-row grid of literal points and stores it in the cache table for series idx and
	 * slot valRefID. The width is c:ptCount when present, otherwise the largest c:pt idx plus one:
	 * points at idx 0 and 4 give width 5. Each point with a c:v is stored at its idx as a number
	 * or text by valIndex; points without c:v leave their cells empty.
	 */
	private void readTextLiteral(CacheTable cacheTable, int idx, int valRefID, int valIndex, Element nValues) throws FormulaException {
		// 	c:pt*, c:ptCount
		ValueGrid literal = new ValueGrid();
		Element nTmp = DomUtil.child(nValues,"c:ptCount");
		int ptCount = 0;
		if(nTmp!=null){
			ptCount = DomUtil.intAttribute(nTmp,"val");
			literal.setSize(1, ptCount);
		}
		NodeList pts = DomUtil.children(nValues,"c:pt");
		if(nTmp==null && pts!=null){
			for(int i=0; i<pts.getLength(); i++) ptCount = Math.max(ptCount, DomUtil.intAttribute((Element) pts.item(i),"idx")+1);
			literal.setSize(1, ptCount);
		}
		if(pts!=null){
			for(int i=0; i<pts.getLength(); i++){
				Element nPt = (Element) pts.item(i);
				CellValue value = new CellValue();
				nTmp = DomUtil.child(nPt,"c:v");
				if(nTmp != null){
					switch(valIndex){
					case 0:
						value.setNumber(DomUtil.numberText(nTmp));
						break;
					case 1:
						value.setText(DomUtil.text(nTmp));
						break;
					default:
						break;
					}
					literal.cells[0][DomUtil.intAttribute(nPt,"idx")]=value;
				}
			}
		}
		cacheTable.setSeriesLiteral(idx,valRefID,literal);
	}
}
