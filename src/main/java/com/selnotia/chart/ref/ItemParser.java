/*
 * Turns a text into a list of fields with one chosen item each, taking both from the sheet's token
 * lists. locateEntry reads the text piece by piece. tryMatch tries the base parser's reference
 * syntax, and when that fails readTokens gathers plain words until countMatches finds exactly one
 * item. Matches go into itemList and linkList, which createResult hands to the sheet together with
 * cachedCell. The overrides answer the base parser's name lookups from the sheet.
 */
package com.selnotia.chart.ref;

import com.selnotia.util.MatrixCell;
import com.selnotia.util.StringParser;
import com.selnotia.util.TextBuffer;

import com.selnotia.pivot.SheetImpl;
import com.selnotia.pivot.PivotItem;
@SuppressWarnings({"rawtypes", "unchecked"})
public class ItemParser extends FormulaRefParser
{
	private SheetImpl sheet;
	private ItemParser parent;
	private AbstractDrawingObject cachedCell;

	// Set only through setFrozen and cleared by clear; while it is set, isSpecial may record a
	// named object in cachedCell.
	private boolean dirty;
	private TextBuffer tokenBuffer;

	private AbstractDrawingObject.DrawingList itemList;
	private PivotItem.LinkList linkList;

	
	ItemParser(SheetImpl p_Sheet)
	{
		super(p_Sheet.getRefContext(), false);

		sheet = p_Sheet;
		tokenBuffer = new TextBuffer();
	}

	
	SheetImpl getSheet2()
	{
		return sheet;
	}

	
	ItemParser getParent()
	{
		return parent;
	}

	void setParent(ItemParser p_Parent)
	{
		parent = p_Parent;
	}

	private boolean isDirty2()
	{
		return dirty;
	}

	
	boolean locateEntry(TextBuffer p_Text)
	{
		System.out.println("parseItems Warning!!!");
		if (itemList == null)
			itemList = new AbstractDrawingObject.DrawingList();

		if (linkList == null)
			linkList = new PivotItem.LinkList();

		// The lists are reused by every call, so createResult reflects only the most recent call.
		itemList.reset();
		linkList.reset();
		cachedCell = null;

		StringParser parser = getSettings().createParser(p_Text);
		try
		{
			do
			{				
				tokenBuffer.clear();
				clearEntries();
				boolean ok = false;
				try
				{					
					// Any exception from tryMatch counts as no match and sends this round to
					// plain-word reading.
					ok = tryMatch(parser);
				}
				catch (Throwable e)
				{
					// a failed match falls back to matching plain tokens
				}

				int num;
				if (ok)
				{
					if (entryCount() == 0)
						continue;

					num = commit();
					RefEntry entry = getEntry(num);
					// An invalid committed entry fails the whole text.
					if (entry.isInvalid())
					{												
						return false;
					}

					FormulaTokenList cell = sheet.getTokenList(entry.getSheetRef().getLegacyNewIndex());
					itemList.add(cell);
					linkList.add(cell.getLinkByIndex(entry.getItemRef().getLegacyNewIndex()));
				}
				else
				{					
					tokenBuffer.clear();
					// Words build up in tokenBuffer, spaces included, until they name exactly one
					// item: for Sales Region the buffer holds Sales, then Sales Region. Reading
					// stops at a quote or bracket, or when a special name is found while
					// cachedCell is still unset.
					while (readTokens(parser)
						&& (tokenBuffer.length() > 0)
						&& ((cachedCell != null) || (!isSpecial(tokenBuffer))))
					{
						num = countMatches(tokenBuffer);
						if (num == 1)
						{							
							RefEntry entry = getEntry(0);
							FormulaTokenList cell = sheet.getTokenList(entry.getSheetRef().getLegacyNewIndex());
							itemList.add(cell);
							linkList.add(cell.getLinkByIndex(entry.getItemRef().getLegacyNewIndex()));
							tokenBuffer.clear();
							break;
						}
						if (num > 1)
						{							
							return false;
						}
					}
										
					// Plain-word reading ends the method: it succeeds only if the buffer was used
					// up and the reader is at the end of the text.
					if ((tokenBuffer.length() == 0) && (parser.charAt(0) == 0))
						return true;
					else
						return false;
				}
			}
			while (true);
		}
		finally
		{
			getSettings().releaseParser(parser);
		}
	}

	private boolean tryMatch(StringParser p_Reader) throws InvalidRangeException
	{
		// The start position lets a failed reference rewind the reader before returning or
		// throwing.
		int rangeStart = p_Reader.position;
		p_Reader.skipSpaces();
		if (p_Reader.peek() == '#')
		{
			if (isErrorRefAllowed())
			{
				if (parseErrorRef(p_Reader))				
					return true;
				p_Reader.position = rangeStart;
				throw new InvalidRangeException(InvalidRangeException.INVALID_REF);
			}
			else
			{
				return false;
			}
		}
		else
		{
			if (!parseRef(p_Reader))
			{
				p_Reader.position = rangeStart;
				return false;
			}
		}
		return true;
	}

	private boolean readTokens(StringParser p_Reader)
	{
		boolean emited = false;

		TextBuffer dest = tokenBuffer;
		// Spaces are skipped only before the first word; later spaces are kept so multi-word names
		// compare as written.
		if (dest.length() == 0)
			p_Reader.skipSpaces();

		while (p_Reader.isSpace(0))
		{			
			dest.append(p_Reader.next());
			emited = true;
		}

		char type;
		while (!p_Reader.isSpace(0) && ((type = p_Reader.peek()) != 0))
		{
			switch (type)
			{
				// A quote or bracket starts reference syntax, so plain reading gives up and
				// returns false, even if characters were appended.
				case '\'' :
				case '[' :
					return false;
			}
			dest.append(p_Reader.next());
			emited = true;
		}

		return emited;
	}

	MatrixCell createResult()
	{
		return getSheet2().createMatrixCell((ChartSeriesValue)cachedCell, itemList,
			linkList);
	}

	@Override
	public void clear()
	{
		super.clear();
		cachedCell = null;
		dirty = false;
	}

	@Override
	void setFrozen(boolean p_Freeze)
	{
		dirty = p_Freeze;
	}

	@Override
	int getCount()
	{
		return sheet.getTokenListCount();
	}

	@Override
	TextBuffer getNameAt(int p_Index)
	{
		return sheet.getTokenList(p_Index).getProperties();
	}

	@Override
	TextBuffer resolveIndex(TextBuffer p_Name, int p_Index)
	{
		int index = sheet.indexOf(p_Name);
		FormulaTokenList cellRow = sheet.getTokenList(index);
		return cellRow.getLinkByIndex(p_Index).getName();
	}

	@Override
	boolean isKnown(TextBuffer p_Name)
	{
		if (super.isKnown(p_Name))
			return true;

		return (sheet.indexOf(p_Name) != -1);
	}

	@Override
	boolean contains(TextBuffer p_Name, TextBuffer p_Child)
	{
		int index = sheet.indexOf(p_Name);
		FormulaTokenList cellRow = sheet.getTokenList(index);
		return (cellRow.indexOfLink(p_Child) != -1);
	}

	@Override
	boolean isOpenEnded()
	{
		return false;
	}

	@Override
	RefTarget findTarget(TextBuffer p_Name)
	{
		int offset = sheet.indexOf(p_Name);
		FormulaTokenList cellRow = sheet.getTokenList(offset);
		return cellRow.getOwner();
	}

	@Override
	FormulaValue findDescriptor(TextBuffer p_Name, TextBuffer p_Child)
	{
		FormulaValue result = super.findDescriptor(p_Name, p_Child);
		if (result == null)
		{
			int offset = sheet.indexOf(p_Name);
			FormulaTokenList cellRow = sheet.getTokenList(offset);
			int childIndex = cellRow.indexOfLink(p_Child);
			// A child name the field does not contain gives null.
			result = (childIndex >= 0) ? cellRow.getLinkAt(childIndex).getValue() : null;
		}
		return result;
	}

	@Override
	void onBeforeParse(TextBuffer p_Name) throws InvalidRangeException
	{
		// When a target is set, the named field must belong to it, or the reference is rejected.
		if (getTarget() != null)
		{
			int offset = getSheet2().indexOf(p_Name);
			FormulaTokenList cell = getSheet2().getTokenList(offset);
			if (getTarget() != cell.getOwner())
				throw new InvalidRangeException(InvalidRangeException.INVALID_REF);
		}
	}

	@Override
	RefObject getCurrentTarget()
	{
		// With no parsed entries, the named object recorded by isSpecial is the target.
		if (entryCount() == 0)
			return cachedCell;

		return super.getCurrentTarget();
	}

	@Override
	boolean isSpecial(TextBuffer p_Display)
	{		
		if (isDirty2())
		{
			// Named objects are consulted only while frozen, and a hit is kept in cachedCell.
			int index = getSheet2().getNamedObjects().indexOf(p_Display);
			if (index != -1)
			{
				cachedCell = getSheet2().getNamedObjects().get(index);
				return true;
			}
		}
		
		return false;
	}
}
