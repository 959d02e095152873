/*
 * Holds custom document properties as Property2 records keyed by name. They are read from the
 * container section whose storage id matches propertySetId and written back through
 * BuiltInPropertySet.writeSection. Values are read and set by name, and setting a new name creates
 * its record. propertyList keeps creation and load order for index access, while propertyTable
 * answers name lookups and the count.
 */
package com.selnotia.encryption;

import com.selnotia.DocumentCustomProperties;
import com.selnotia.util.Guid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class CustomPropertySet implements DocumentCustomProperties {
    public CustomPropertySet() {
        this.propertyTable = new Hashtable();
        try {
            this.propertySetId = new Guid(this.customSetIdString);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        ;
    }

    /**
     * A repeated name replaces the table entry but appends again to propertyList, so getPropertyAt
     * indexes can then run past getPropertyCount.
     */
    public Property2 addProperty(String propertyName) {
        Property2 record = new Property2(propertyName, null);
        this.propertyTable.put(propertyName, record);
        this.propertyList.add(record);
        return record;
    }

    public Property2 getPropertyAt(int index) {
        return (Property2) this.propertyList.get(index);
    }

    /**
     * Loads with summary set and name keys (useNumericKey false). Any exception ends the scan
     * without being reported, and records loaded before it stay.
     */
    public void load(Container2 f) {
        int count;
        int n;
        List entries = f.getEntries();
        count = entries.size();
        n = 0;
        try {
            new Guid(this.docSetIdString);
            while (true) {
                if (n >= count) {
                    break;
                }
                PropertySet section = (PropertySet) entries.get(n);
                if (section.getStorage().matches(this.propertySetId)) {
                    com.selnotia.encryption.BuiltInPropertySet.loadSection(section, this.propertyTable, this.propertyList, true, false);
                }
                n++;
            }
        } catch (Exception e) {
        }
    }

    public void save(PropertySet cs) throws IOException {
        com.selnotia.encryption.BuiltInPropertySet.writeSection(cs, this.propertyTable);
    }

    public int getPropertyCount() {
        return this.propertyTable.size();
    }

    @Override
    public Enumeration getPropsKeys() {
        return this.propertyTable.keys();
    }

    @Override
    public Object getPropertyValue(String strName) {
        Property2 property = (Property2) this.propertyTable.get(strName);
        // Returns null both when the name is absent and when its record holds null.
        return (property == null) ? (null) : (property.getValue());
    }

    @Override
    public void setPropertyValue(String strName, Object propValue) {
        Property2 property = (Property2) this.propertyTable.get(strName);
        if (property == null) {
            property = addProperty(strName);
        }
        property.setValue(propValue);
    }

    private String customSetIdString = "D5CDD505-2E9C-101B-9397-08002B2CF9AE";
    private String docSetIdString = "D5CDD502-2E9C-101B-9397-08002B2CF9AE";
    private Hashtable propertyTable;
    private ArrayList propertyList = new ArrayList();
    public Guid propertySetId;
}
