package com.selnotia.encryption;

import com.selnotia.io.RandomReader;
import com.selnotia.io.RandomWriter;
import com.selnotia.util.Guid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The PropertySet represents a property set.
 */
public class PropertySet {
	/**
	 * the storage entry.
	 */
	private Guid storage;

    /**
     * Total Size in bytes.
     */
    private int totalSize;

    /**
     * the offset of the property set in the stream.
     */
    private int offset;

    /**
     * a list of properties.
     */
    private ArrayList<Property> properties = new ArrayList<Property>();

    public PropertySet(Guid storage, int offset) {
    	this.storage = storage;
    	this.offset = offset;
    }
              
    /**
     * Reads the property set
     */
    public void read(RandomReader rr) throws IOException {
        byte[] ary4 = new byte[4];

        //seek to the offset in the stream.
        rr.seek(offset);

        this.totalSize = BinaryIo.readInt32(rr, ary4);        
        int count = BinaryIo.readInt32(rr, ary4);        

        ArrayList<Integer> offsets = new ArrayList<Integer>();
        int dwOffset = 0;
        for (int i = 0; i < count; i++)
        {
        	int propertyId = BinaryIo.readInt32(rr, ary4);
        	dwOffset = BinaryIo.readInt32(rr, ary4);        	
            Property property = new Property(propertyId);
            properties.add(property);
            offsets.add(dwOffset);
        }
        
        int size = this.totalSize;
        offsets.add(size);
        
        //get the dictionary 
        HashMap<Integer, String> map = new HashMap<Integer, String>();
        for (int i = 0; i < count; i++)
        {
            Property v = properties.get(i);
            int start = offsets.get(i);
            int end = offsets.get(i + 1);
            int off = this.offset + offsets.get(i);
            rr.seek(off);
            int count1 = end - start;
            if (v.getPropertyId() < 2)
            {
            	readProperty(v, rr, count1, map);
            	//remove dictionary property and offset.
            	properties.remove(i);
            	offsets.remove(i);
            	count--;
            	i--;
            } else {
                v.read(rr, count1);
                String name = map.get(v.getPropertyId());
                if (map != null && name != null)
                	v.setName(name);
            }
        }
    }
    
    private HashMap<Integer, String> readNames(RandomReader rr) throws IOException {        
        byte[] ary4 = new byte[4];
        int count = BinaryIo.readInt32(rr, ary4);
        HashMap<Integer, String> map = new HashMap<Integer, String>();
        for (int i = 0; i < count; i++)
        {
        	int key = BinaryIo.readInt32(rr, ary4);
        	String value = BinaryIo.readAnsiString(rr, -1);
            map.put(key, value);
        }
        return map;
    }
    
    private void readProperty(Property p, RandomReader rr, int count, HashMap<Integer, String> map) throws IOException {
        if (p.getPropertyId() == 0)
            map.putAll(readNames(rr));
        else
            p.read(rr, count);
    }  
    
    private HashMap<Integer, String> collectNames() {        
        HashMap<Integer, String> map = new HashMap<Integer, String>();        
        int count = properties.size();
        for (int i = 0; i < count; i++) {
            Property p = properties.get(i);
            String name =  p.getName();
            if (name != null)
                map.put(p.getPropertyId(), name);
        }
        if (map.size() > 0) {
            Property p = new Property(0);
            p.setValue(map);
            properties.add(0, p);
        }
        return map;
    }
    
    public void write(RandomWriter rw) throws IOException {
    	offset = (int)rw.getPosition();    	
    	//placeholder for the total size
    	BinaryIo.writeInt32(rw, 0);
    	        
        HashMap<Integer, String> map = collectNames();

        //code page property, id 1.
        short iv = 1251;        
        Property p = new Property(1);
        p.setType(VariantType.Int16);
        if (map.size() == 0)
        	p.setValue(iv);
        else {
        	iv = -535;
        	p.setValue(iv);
        } 
        int count = properties.size();
        	for (int i = count - 1; i >= 0; i--) {
        		Property p1 = properties.get(i);        		
        	}
        
        count = properties.size();
        //write count of properties.
        BinaryIo.writeInt32(rw, count);
        //index table: id and offset, 4 bytes each.
        long pos = rw.getPosition();
        //reserved space for index table.
        int written = count * 4 * 2;
        byte[] ary = new byte[1];
        while(pos + written > rw.getPosition()) {
            //write position place-holder
            rw.write(ary, 0, 1);
        }
        rw.seek(pos + written);
        //write properties itself
        List<Integer> offsets = new ArrayList<Integer>();
        for (int i = 0; i < count; i++) {
        	Property pi = properties.get(i);
        	offsets.add((int)(rw.getPosition()));
        	pi.write(rw);        	        	
        }
        //write index table.
        long end = rw.getPosition();
        rw.seek(offset + 8);
        for (int i = 0, countx = offsets.size(); i < countx; i++) {
            //offset relative to the start of the set.
            int offset = (int)offsets.get(i) - this.offset;
            BinaryIo.writeInt32(rw, properties.get(i).getPropertyId());
            BinaryIo.writeInt32(rw, offset);        
        }
        totalSize = (int)end - offset;
        //store total size
        rw.seek(offset);
        BinaryIo.writeInt32(rw, totalSize);
        rw.seek(end);
    }
    
    public ArrayList<Property> getProperties() {
		return properties;
	}
    
    public Guid getStorage() {
		return storage;
	}

}
