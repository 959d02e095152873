package com.selnotia;

import com.selnotia.core.ArrayFormula;
import com.selnotia.core.BookException;
import com.selnotia.core.Initializer;
import com.selnotia.core.Sheet2;
import com.selnotia.drawing.DrawingBook;
import com.selnotia.drawing.DrawingListener;
import com.selnotia.graphics.Canvas;
import com.selnotia.sheet.BookEventAdapter;
import com.selnotia.sheet.BookModel;
import com.selnotia.sheet.CellEditor;
import com.selnotia.sheet.CellRange;
import com.selnotia.sheet.DrawingContainer;
import com.selnotia.sheet.HeaderFooter;
import com.selnotia.sheet.SheetEngine;
import com.selnotia.sheet.StyleSheet;
import com.selnotia.sheet.Workbook;
import com.selnotia.view.ViewComponent;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Vector;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JDialog;

/**
 * Interoperability between the internal non-visual book model and the presentation via a visual component.<br>
 * The viewed object can also be edited interactively or programatically.<br>
 */
public class BookView extends ViewComponent implements DrawingBook,KeyListener, Serializable {

	private transient boolean ready = true;
	transient Vector cellChangeListeners;
	transient Vector selectionListeners;
	transient Vector sheetListeners;
	transient Vector clickListeners;
	transient Vector windowListeners;
	transient Vector scrollListeners;
	transient Vector zoomListeners;
	transient Vector focusListeners;
	transient Vector hideListeners;
	transient Vector linkListeners;
	
	/**
	 * Receives notifications from the view, its cell editor and its data model.
	 */
	public class BookViewListener extends BookEventAdapter{
	
		////////////////////
		//update view object
		private String getFragment(String path){
			// "b.xls#S!A1" gives "S!A1". Both "b.xls#" and a path without "#" give null.
			int ret = path.lastIndexOf("#");
			if (ret < 0)
				return null;
			else{
				String frag = path.substring(ret+1);
				if(frag.length()<1) frag=null;
				return frag;
			}
		}
		
		/**
		 * "b.xls#A1" gives "b.xls" and "#A1" gives null. A path without "#" is returned whole.
		 */
		private String getDocumentPath(String path){
			int ret = path.lastIndexOf("#");
			if (ret < 0)
				return path;
			else{
				String docPath = path.substring(0,ret);
				if(docPath.length()<1) docPath=null;
				return docPath;
			}
		}
		private void gotoCell(String frag,BookView view)throws BookException{
			if(frag==null||frag.equals("")) 
				return;
			// The whole fragment is handed to selectSheet, and the same string is then resolved as
			// a cell reference.
			view.selectSheet(frag);
			CellRange cr = view.getCellInfo(frag);
	        // For a multi-cell range the last corner is selected and applied first, then the first
	        // corner. The active cell therefore ends at row1 and col1. A single cell skips the
	        // first step.
	        if (cr != null && (cr.getRow1() != cr.getRow2() || cr.getCol1() != cr.getCol2())) {
	        	view.selectCell(cr.getRow2(),cr.getCol2());    
	            view.applyChanges();
	        }
	        if (cr != null)
	            view.selectCell(cr.getRow1(), cr.getCol1());
	        view.applyChanges(); 
		}
		
		private String getFileName(String fileName) {
			if (fileName == null) {
				return null;
			}
			// Only File.separator is recognised, so on a platform using "\" a path written with
			// "/" is returned unchanged.
			int pos = fileName.lastIndexOf(File.separator);
			if (pos > -1) {
				return fileName.substring(pos + 1);
			}
			return fileName;
		}
		
		private String getParentDir(String fileName) {
			if (fileName == null) {
				return null;
			}
			File f = new File(fileName);
			if (!f.exists()) {
				return null;
			}
			return f.getParent();
		}
		
		/**
		 * Link handling tries these targets in order: the current file, a .vts or .xls path, an
		 * applet context, a bracketed book reference, then two external launchers. Each attempt
		 * swallows its own exceptions and falls through to the next; a successful step returns.
		 */
		private void followLink(String href) {
			BookView view = BookView.this;
			if (href == null) {
				return;
			}
		    String current = view.getSheetModel().getFilePath();
		    String currentName = getFileName(current);
		    String currentParent = getParentDir(current);
			// the link names the current workbook
			if (currentName != null &&currentName.equalsIgnoreCase(href)) {
				try {
					view.load(href);
					return;
				}
				catch (Exception e) {
				}
			}
			if (href.lastIndexOf(".vts") >= 0 ||
				href.lastIndexOf(".xls") >= 0)
			{
				String docPath = getDocumentPath(href);
				
				// The extension must end the path. For "a.xls", extensionStart is 1 and ".xls" is found at
				// 1, so it matches. For "a.xlsx", extensionStart is 2 but ".xls" is at 1, so it does not.
				int extensionStart = docPath.length() - 4;
				int vtsIndex = docPath.lastIndexOf(".vts"); 
				int xlsIndex = docPath.lastIndexOf(".xls");
				if (vtsIndex == extensionStart || xlsIndex == extensionStart) {
					try {
						// getParentDir returns null for a path that does not exist, so a relative
						// name is resolved against the current file's directory.
						if(getParentDir(docPath)==null&&currentParent!=null)
							docPath = currentParent+File.separator+docPath;
						boolean isOpen = (currentName != null &&currentName.equalsIgnoreCase(href));

						view.load(docPath);
						if(view!=null&&getFragment(href)!=null)					
							gotoCell(getFragment(href),view);
						if(view!=null)
							return;
					}
					catch (Exception e) {
					}
				}
			}
			try {
				Applet applet = findApplet(view);
				if (applet != null) {
					AppletContext ac = applet.getAppletContext();
					if (ac != null) {
						String url = href;
						if (href.startsWith("www."))
							url = "http://" + href;
						ac.showDocument(new URL(applet.getDocumentBase(), url));
						return;
					}
				}
			}
			catch (Exception e) {
			}
			try {
				// "[book.xls]Sheet1!A1" yields "book.xls". A link starting with "#" instead
				// targets the current file, with the "#" removed. If the current file has no name,
				// name is null and this step is skipped.
				String name = getBookFromLink(href);
				if(href.startsWith("#")){
					name=currentName;
					href=href.substring(1);
				}				
				if(name!=null){
					if(getParentDir(name)==null&&currentParent!=null)
						name = currentParent+File.separator+name;
					boolean isOpen = (current != null &&current.equalsIgnoreCase(name));
				    view.load(name);
				    if(view!=null){						
					    gotoCell(stripBookPrefix(href),view);
					    return;
				    }
				}
			}
			catch (Exception e) {
			}
			try {
				Runtime rt = Runtime.getRuntime();
				if (rt != null && isWebLink(href)) {
					rt.exec(new String[] {"HyperlinkHelper", href});
					return;
				}
			}
			catch (Exception e) {
			}
			// The fragment is dropped before launching, so "site.com/p#x" is opened as
			// "site.com/p".
			try {
				Runtime rt = Runtime.getRuntime();
				String target = getDocumentPath(href);
				if (target != null && target.startsWith("www."))
					target = "http://" + target;
				if (rt != null && isWebLink(target)) {
					String[] exec = {"rundll32", "url.dll,FileProtocolHandler", target};
					rt.exec(exec);
				}
			}
			catch (Exception e) {
			}
		}	
		private boolean isWebLink(String target) {
			if (target == null)
				return false;
			try {
				String scheme = new URI(target).getScheme();
				return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
			}
			catch (URISyntaxException e) {
				return false;
			}
		}
		/**
		 * "[a.xls]S!A1" gives "a.xls". "[]A1" gives null because the brackets are adjacent. "a]b["
		 * gives null because the difference is negative.
		 */
		private String getBookFromLink(String href) {
	        int open = href.indexOf("[");
	        if (open < 0)
	        	return null;
	        int close = href.indexOf("]");
	        if (close < 0 || close - open <= 1)
	            return null;
	        return href.substring(open + 1, close);
	    }
		/**
		 * Everything up to and including the first "]" is removed, so "[a.xls]S!A1" becomes
		 * "S!A1".
		 */
		private String stripBookPrefix(String name) {
			if (getBookFromLink(name) != null)
				return name.substring(name.indexOf("]") + 1);
			return name;
		}

		/**
		 * Handles a click on a hyperlink.
		 * @param	href	the target (a file name, URL or cell reference) of the link
		 * @param	type	the link type; 0 goes to a sheet or cell
		 * @return	always true
		 */
		@Override
		public boolean onHyperlink(String href, int type){
			BookView view = BookView.this;
			if (linkListeners != null) {}
			// A negative type with a bracketed book reference is treated as a go-to-cell link.
			if(type<0&&getBookFromLink(href)!=null)
				type=0;//go to cell
			switch(type){
			case 0://go to a sheet or cell
				try {
					String name = getBookFromLink(href);
					if(name!=null){
						href=stripBookPrefix(href);
						view.load(name);
					}
					if(view!=null)					
						gotoCell(href,view);					
				}
				catch (Exception e) {
				}
				break;
				//follow a link to a file or URL
			default:
				followLink(href);	
				break;
			}
			// The hyperlink is always reported as handled, whether or not any step succeeded.
			return true;
		}
		/**
		 * Notifies the selection has been changed.
		 * @return	the passed flag
		 */
		@Override
		public boolean onSelectionChange(ArrayFormula newSel, boolean reject){
			if (selectionListeners != null) {}
			return reject;
		}

		/**
		 * Notifies the view has been scrolled.
		 */
		@Override
		public void onScroll(boolean vert){
			if (scrollListeners != null) {}
		}

		/**
		 * Notifies the book's caret focus changed.
		 */
		@Override
		public void onFocusChange(){
			if (focusListeners != null) {}
		}		

		@Override
		public void onEditStateChange(){
			BookView view = BookView.this;
			view.engine.updateEditState();
		}

		/**
		 * Notifies that a cell is clicked in the view.
		 */
		@Override
		public void onClick(){
			if (clickListeners != null) {}
		}

		/**
		 * Notifies that contents in the view are changed.
		 * @return	the passed flag
		 */
		@Override
		public boolean onCellChange(ArrayFormula region, boolean reject){
			if (cellChangeListeners != null) {}
			return reject;
		}

		@Override
		public void onWindowChange(){
			if (windowListeners != null) {}
		}

		/**
		 * Notifies sheet contents of the view are changed.
		 * @return	the passed change
		 */
		@Override
		public short onSheetChange(Sheet location, int col, int row, short change, ArrayFormula region, ArrayFormula selection){
			if (sheetListeners != null) {}
            return change;
		}

		/**
		 * Notifies zoom percentage of the view has been changed.
		 */
		@Override
		public void onZoom(){
			if (zoomListeners != null) {}
		}

		/**
		 * Notifies rows or cols hidding state.
		 */
		@Override
		public void onHide(){
			if (hideListeners != null) {}
		}
		
		private Applet findApplet(Component comp) {
			while (comp != null) {
				if (comp instanceof Applet)
					return (Applet)comp;
				comp = comp.getParent();
			}
			return null;
		}
		
	}

	/**
	 * load a book file into current view
	 * @param	filePath	the whole path and name of the file to be loaded into view
	 */
	public void load(String filePath) throws BookException{
		engine.load(filePath);
		 // After a load the cached style sheet is re-read from the new model, so getBook matches
		 // the loaded file.
		 if(book != engine.getSheetModel().getStyleSheet() )
			book = engine.getSheetModel().getStyleSheet();
	}
	
	/**
	 * print view to the printer
     * <p>   
     * @param showPrintDialog displays the print dialog 
     * <pre class="code"><strong>
     *          book.print(true);
     * </strong></pre>
	 */
	public void print(boolean showPrintDialog) throws BookException{
		print(showPrintDialog,null,null);
	}

	/**
	  *@param printerJob The printerJob to print with
      * @param prAttributes  the print request attribute set
	 */
	public void print(boolean showPrintDialog,PrinterJob printerJob ,PrintRequestAttributeSet prAttributes) throws BookException{	
		engine.print(showPrintDialog,printerJob,prAttributes);
	}


	/**
	 * get cellRange info for a given cell reference string<br>
     * @param cellRef string of specified cell reference, Range reference is given in the form of "sheet!cell1:cell2"
	 * @return CellRange data type
	 */
	public CellRange getCellInfo(String cellRef) throws BookException{
		return engine.getCellInfo(cellRef);
	}
	
	public BookModel getSheetModel(){
		return engine.getWorkbook();
	}
	
	private StyleSheet book;
	public StyleSheet getBook(){
		return book;
	}
	
	/**
	 * get sheet's count
	 * @return the amount of the sheet which is the workbook contains
	 */
	public int getSheetCount(){
		return engine.getSheetCount();
	}
	
	/**
	 * get the last row with data of the current sheet
	 */
	public int getLastRow(){
		return engine.getLastRow();
	}

	/**
	 * get the last column with data of the current sheet
	 */
	public int getLastCol(){
		return engine.getLastCol();
	}

	/**
	 * show the given book in this view, in place of the one it shows
	 * @param source the book model to show
	 */
	public void setSource(BookModel source) throws IOException{
		init(null, source, null, true);
	}

	/**
	 * get the amount of the column which the current sheet contains
	 * @return the amount of the column
	 */
	public int getColumnCount(){
		return engine.getColumnCount();
	}

    /**
     * Begins a batch of view updates; paired with {@link #endUpdate()}.
     */
    @Override
    public void beginUpdate(){
		engine.beginUpdate();
	}

    /**
     * get the index of a sheet
     * @param pageIndex page index
     */
    public int getSheet(int pageIndex)throws BookException{
		return engine.getSheet(pageIndex);
	}

	protected transient DrawingContainer view;

	public DrawingContainer getView(){
		return view;
	}
	
	/**
	 * analyze whether operatation to Excel to be permitted
	 * @return true the user can process edit operation to Excel
	 */
	public boolean canEdit(){
		return engine.canEdit();
	}
	
    /**
     * copy a range of cells to a Rectangle
     * @param range the target rectangle
     */
    public short copyRange(int startRow,int endRow,int startCol,int endCol,Rectangle range)throws BookException{
		return engine.copyRange(startRow,endRow,startCol,endCol,range);
	}

	/**
	 * load excel into view from bytes
	 * @param	bytes	the content of the file
	 * @return	short  whether the bytes are a valid or invalid Excel stream
	 */
	public short loadBytes(byte bytes[]) throws BookException,IOException{
        return engine.loadBytes(bytes);
	}

	/**
	 * Ends a batch of view updates started with {@link #beginUpdate()}.
	 */
    @Override
    public void endUpdate(){
		engine.endUpdate();
	}
	
	/**
	 *  refresh view of the current book to display
     * <pre class="code"><strong>
     *         book.refreshView();  
     * </strong></pre>
	 */
    public void refreshView(){
		engine.refreshView();
	}

    /**
     * select a specified cell in current sheet
     * @param row the row index of the book
     * @param col the column index of the book
     * <pre class="code"><strong>
     *         book.selectCell(0,0); //select first cell in current sheet  
     * </strong></pre>
     */
    public void selectCell(int row, int col) throws BookException{
		engine.selectCell(row,col);
	}

    /**
     * select a specified sheet in the workbook
     * @param sheetName the name of worksheet in the workbook
     * <pre class="code"><strong>
     *        book.selectSheet("Custom Name");
     * </strong></pre>
     */
	public void selectSheet(String sheetName)throws BookException{
		engine.selectSheet(sheetName);
	}
 
    /**
     * make view editable or read-only
     * @param editable flag the whether allow edit data in view
     * <pre class="code"><strong>
     *        book.setEditMode(true);  //make view editable 
     * </strong></pre>
     */
    public void setEditMode(boolean editable){
		engine.setEditMode(editable);
	}

    /**
     * apply the changes to view if the data or format of book is changed
     * <pre class="code"><strong>
     *        book.applyChanges();
     * </strong></pre>
     */
    public void applyChanges() throws BookException{
		engine.applyChanges();
	}


	protected transient CellEditor controller;

	/**
	 * The copy passes the other view's style sheet and model on, rather than building new ones. A
	 * null other gives a new default model.
	 */
	public BookView(BookView other) {
		this(other != null ? other.getBook() : null,
			 other != null ? other.getSheetModel() : null,
			 null);
	}

	public BookView(BookModel model, Sheet2 ownerSheet){
		this(null,model, ownerSheet);
	}

	protected BookView(StyleSheet loader, BookModel model, Sheet2 ownerSheet){
		super(new ViewPeer());
        // Initialisation must precede init. The IOException is wrapped because this constructor
        // declares no checked exceptions.
        try{
        Initializer.ensureInitialized();
		init(loader, model, ownerSheet, false);
        }catch(IOException ex){
            throw new UndeclaredThrowableException(ex);
        }
	}

	protected void init(StyleSheet loader, BookModel model, Sheet2 ownerSheet, boolean deserial)
        throws IOException
    {
		if(model == null)
		{
			// A missing model comes from the loader if one is given, otherwise from a new Workbook
			// over ownerSheet.
			model = loader != null ? loader.createModel() : new Workbook(ownerSheet);
		}
		book = loader;
		if(loader == null)
			this.book = model.getStyleSheet();

		model.beginInit(); 
            
		if(deserial)  
            super.setPeer(new ViewPeer());
		else{			
			addKeyListener(this);
            // The model must be a Workbook here. Its state and defaults are reset only when it is
            // not in the middle of an update.
            if(!((Workbook)model).isUpdating()){
                ((Workbook)model).resetState();
			    ((Workbook)model).initDefaults();
            }
        }
		if(listener != null){
			this.view.removeListener(listener);
			this.controller.removeListener(listener);
			this.engine.getEventSource().removeListener(listener);
		}
		// Wiring order matters. The view and the controller exist before they are registered and
		// attached, and the engine is built last from both.
		drawing = this.view = new DrawingContainer((Workbook)model, this.viewContext);
		this.controller = new CellEditor(view);
		drawing.setController(controller);
		this.viewContext.register(this);
		this.viewContext.attach(view, controller);
		// One listener instance receives events from the view, the controller and the data model.
		this.view.addListener(listener = createListener());
		this.controller.addListener(listener);
		getDataModel().addListener(listener);
		engine = new SheetEngine(this.view,this.controller);
		model.endInit();
	}
	public BookView() {
		this(null, null);
		// A default view starts read-only, with the change made inside one update batch.
		beginUpdate();
		setEditMode(false);
		endUpdate();
	}
	@Override
	public Object clone() {
		return new BookView(this);
	}
	@Override
	public void destroy() {
		if((view==null)||(view.getHost() == null))
			super.destroy();
		// remove listeners
        beginUpdate();
		// The owner sheet is captured before super.destroy so it can still be released afterwards.
		Sheet2 ownerSheet = getSheetModel().getOwnerSheet();
		removeKeyListener(this);
		this.view.removeListener(listener);
		this.controller.removeListener(listener);
		this.engine.getEventSource().removeListener(listener);
		super.destroy();
        ownerSheet.release();
	}
	
	public void drawTo(Graphics g, int width, int height, 
		int selCol1, int selRow1, int selCol2, int selRow2, 
		int[] bcolPos, int[] browPos, int rowOfs, int colOfs, 
		int firstRow, int firstCol) throws BookException 
	{
        beginUpdate();
		Canvas canvas = viewContext.createRenderContext(g);
		if (canvas == null)
		{
			endUpdate();
			fail((short)1);
		}
        
        // Page margins come from the header/footer. The last flag is true when any of its three
        // sections is present.
        HeaderFooter hf = engine.getDocument().getHeaderFooter();
        view.prepare();
           
        view.draw(canvas, width, height, selCol1, selRow1, 
			selCol2, selRow2, bcolPos, browPos, rowOfs, colOfs, firstRow, firstCol, 
			true, true,
			hf.getLeftMargin(), hf.getTopMargin(), hf.getRightMargin(), hf.getBottomMargin(),
			((hf.hasLeftSection() || hf.hasCenterSection() || hf.hasRightSection())?true:false));
            
        // The canvas obtained from the context is handed back once drawing is done.
        viewContext.drawLayer(canvas);
        
        endUpdate(); 
    }

	@Override
	public Graphics getGraphics() {
		Graphics g = super.getGraphics();
		// Component.getGraphics returns null for a component that is not displayable, so a
		// renderer-made Graphics is used instead.
		if (g == null)
			g = AbstractSwingView.getRenderer().createGraphics(this);
		return g;
	}

	public void keyPressed(KeyEvent e) {
		// F3 refreshes only an editable view, and not while a modal dialog encloses it.
		if(e.getKeyCode() == KeyEvent.VK_F3 && canEdit()) {
			JDialog modalDlg = findDialog(this);
			if (modalDlg == null || !modalDlg.isModal()) {
				refresh(!e.isControlDown());
				e.consume();
			}
		}
	}
	
	private static JDialog findDialog(Component comp) {
		while (comp != null) {
			if (comp instanceof JDialog) {
				return (JDialog)comp;
			}
			comp = comp.getParent();
		}
		return null;
	}
	/** Tab moves the active cell, as in WorkbookPanel: Swing leaves it to the view (Ctrl+Tab moves the focus on). */
	@Override
	public boolean isManagingFocus() {
		return true;
	}
	public void keyReleased(KeyEvent e) {
	}
	public void keyTyped(KeyEvent e) {
	}
	@Override
	public void setViewBounds(int x, int y, int width, int height, int xRubbing, int yRubbing, int viewWidth, int viewHeight)
	{
		// Only position and size are applied; the remaining arguments are not used.
		setBounds(x,y, width, height);
	}

	final void fail(short code) throws BookException {
		throw new BookException(code);
	}
	
	protected SheetEngine engine;

	public final BookModel getDataModel() {
		return view.getDataModel();
	}

	protected transient BookViewListener listener;

	void refresh(boolean grab) {
		beginUpdate();
		refreshView();
		endUpdate();
	}
    
    public void addDrawingListener(DrawingListener l){
    }

    public void removeDrawingListener(DrawingListener l){
	}

	public BookViewListener createListener() {
		return new BookViewListener();
	}

	/**
	 * Resolves an object through the document; the engine itself resolves to this view.
	 */
	public Object resolveObject(Object obj){
		// The engine itself is resolved to this view, so callers never receive the engine.
		Object ret = engine.getDocument().resolveObject(obj);
		if(ret == engine)
			ret = this;
		return ret;
	}

}
