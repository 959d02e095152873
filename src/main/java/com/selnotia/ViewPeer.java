/*
 * Serves as the peer behind a BookView. It reaches its owning view by casting getOwner() to
 * BookView, passes object resolution on to that view, and builds new view components, each backed
 * by its own new peer. The sheet-view, engine-view, shape, cell-object, reference, form and loader
 * factories each return null.
 */
package com.selnotia;

import com.selnotia.drawing.DrawingBook;
import com.selnotia.peer.FormPeer;
import com.selnotia.peer.LoadHelper;
import com.selnotia.peer.Loader;
import com.selnotia.peer.ObjectHolder;
import com.selnotia.peer.ViewHandle;
import com.selnotia.sheet.SheetView;
import com.selnotia.sheet.ComboEditor;
import com.selnotia.sheet.DropButtonShape;
import com.selnotia.sheet.DrawingContainer;
import com.selnotia.sheet.DropDownList;
import com.selnotia.sheet.EditorObject;
import com.selnotia.sheet.SheetObjectFactory;
import com.selnotia.view.EngineManager;
import com.selnotia.view.ViewComponent;
import com.selnotia.view.ViewOption;
import com.selnotia.view.ViewOptions;
import com.selnotia.view.ViewWrapper;

public class ViewPeer extends AbstractSwingView implements SheetObjectFactory{
	/**
	 * The cast assumes the owner is a BookView; any other owner makes it throw ClassCastException.
	 */
	private BookView getSceneCache(){
		return (BookView)getOwner();
	}
	
	public DrawingBook getDrawingBook(){
		return getSceneCache();
	}
   
    public SheetView createSheetView(DrawingContainer view, ViewOptions options, int engineType, boolean editEnabled) {
		return null;
	}

	@Override
	public SheetView createEngineView(EngineManager engineManager, int engineType, boolean editEnabled) {
		return null;
	}
	
	public DropButtonShape createShape(ComboEditor.DropButton shapeType){
		return null;
	}

	public EditorObject createCellObject(DropDownList comboType){
		return null;
	}
	
	@Override
	public void resolve(ObjectHolder holder){
		// Rewrites holder.value in place; because BookView.resolveObject maps its engine back to
		// the view, a holder that held the engine ends up holding the BookView.
		holder.value = getSceneCache().resolveObject(holder.value);
	}
	
	@Override
	public String buildReference(String definedTableName, String definedRangeFormula, int bigField, int smallField, int col, int row){
		return null;
	}
		
	@Override
	public FormPeer createForm(boolean boxForm){
		return null;
	}
	
	@Override
	public Loader createLoader(LoadHelper loadHelper){
		return null;
	}
	
	@Override
	public ViewHandle createComponent(ViewWrapper viewWrapper, ViewOption viewOption){
		// The view context is initialised with the wrapper and option before the component is
		// returned.
		ViewComponent scene = new ViewComponent(new ViewPeer());
		scene.getViewContext().init(viewWrapper,viewOption);
		return scene;
	}
}
