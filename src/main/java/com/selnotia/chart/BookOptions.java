/*
 * Options at the root of the chain: they report no parent, depth zero and kind zero, and loading
 * or storing handles both values and extras.
 */
package com.selnotia.chart;

/**
 * Options of a whole book; they have no parent options.
 */
public class BookOptions extends Options
{
  BookOptions(BookState handleData)
  {
    super(handleData);
  }

  @Override
  public com.selnotia.util.Copyable2 newCopy(com.selnotia.util.CopyInfo copyInfo)
  {
    // A book's options are never copied as a new instance, though copyFrom still copies into an
    // existing one.
    throw new UnsupportedOperationException();
  }   
  
  @Override
  public void copyFrom(com.selnotia.util.Constraint copyFromHandleData, com.selnotia.util.CopyInfo copyInfo)
  {
    super.copyFrom(copyFromHandleData, copyInfo);
  }

  @Override
  public boolean hasParent()
  {
    return false;
  }

  @Override
  public com.selnotia.draw.GraphicsContext getGraphics()
  {
    com.selnotia.draw.GraphicsContext retval = createGraphics(getBookState().getGraphicsSource());
    // The context is reset before prepareGraphics runs, so preparation starts from a reset
    // context.
    retval.reset();
    return prepareGraphics(retval);
  }    

  @Override
  int getDepth()
  {
    return 0;
  }
  
  @Override
  short getKind()
  {
    return 0;
  }

  @Override
  void store(TextData description)
  {
    storeValues(description);
    storeExtras(description);
  }

  @Override
  Options getParent()
  {
    return null;
  }    

  @Override
  void reset()
  {
    view.setUpToDate(false);
  }

  @Override
  void load(TextData description)
  {
    loadValues(description);
    loadExtras(description);
  }

  @Override
  void loadExtras(TextData description)
  {
    super.loadExtras(description);
    // The axes and content are refreshed only when the loaded description was modified, so loading
    // unchanged data leaves the view as it is.
    if (description.isModified())
    {
      view.horizontal.invalidate();
      view.vertical.invalidate();
      view.content.refresh();    
    }
  }    

}
