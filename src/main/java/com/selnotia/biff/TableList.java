package com.selnotia.biff;

import java.util.ArrayList;
import java.util.HashMap;

public class TableList {

	private ArrayList tables =new ArrayList<>();
	
	public TableList(){	
	}
	
	public WorksheetTable addTable(String name,SheetRange range){
		
		WorksheetTable ref=new WorksheetTable(name,range,tables.size()+2);
		
		ref.setName(name);
		ref.setRange(range);
		
		tables.add(ref);
		
		return ref;
	}
	
	
	/** Adds a table made elsewhere (a table of the sheet model) to the list. */
	protected <T extends WorksheetTable> T add(T table){
		tables.add(table);
		return table;
	}

	public int getTableCount(){
		return tables.size();
	}
	
	public WorksheetTable getTable(int index){
		return (WorksheetTable)tables.get(index);
	}
	
	// adds each table's name to the list and maps the name to its table
	public void collectNames(ArrayList<String> cachedNames, HashMap<String, WorksheetTable> cachedMap)
	{
		for (int i=0; i<tables.size(); i++) {
			WorksheetTable tableRange = (WorksheetTable)tables.get(i);
			String name = tableRange.getName();
			cachedNames.add(name);
			cachedMap.put(name, tableRange);
		}
	}
}
