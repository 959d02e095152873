/*
 * Keeps a document's built-in properties as Property2 records in two hashtables, filled from a
 * container's property-set sections and written back into two PropertySet sections. load picks a
 * section by comparing its storage id with the two GUIDs set in the constructor and passes it to
 * loadSection, which turns each Property into a Property2 and keys it by numeric id or display
 * name. save passes each table to writeSection, which turns the records back into Property
 * objects. The typed getters and setters both go through getSectionFor to choose a table by id.
 * Getters return a sentinel when the property is absent, while setters create the record on first
 * use.
 */
package com.selnotia.encryption;

import com.selnotia.DocumentBuiltInProperties;
import com.selnotia.util.Guid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class BuiltInPropertySet implements DocumentBuiltInProperties {
    /**
     * Both set ids are parsed here, before any load can use them; if parsing throws, the trace is
     * printed and the id field is left null.
     */
    public BuiltInPropertySet() {
        this.primaryProps = new Hashtable();
        this.secondaryProps = new Hashtable();
        try {
            this.customSetId = new Guid("D5CDD502-2E9C-101B-9397-08002B2CF9AE");
            this.summarySetId = new Guid("F29F85E0-4FF9-1068-AB91-08002B27B3D9");
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * True once either table holds a record, whether it came from load, storeProperty or a setter.
     * Getters never add one, because they test containsProperty before calling
     * getOrCreateProperty.
     */
    public boolean hasProperties() {
        return (this.primaryProps.size() > 0) || (this.secondaryProps.size() > 0);
    }

    /**
     * Looks only in the table that getSectionFor picks for this id, using the Locator id as the
     * key. getOrCreateProperty tests the same key in the same table, so a true result here means
     * that call returns the existing record.
     */
    public boolean containsProperty(PropertyId propertyId) {
        Locator map = Locator.fromId(propertyId.id);
        return getSectionFor(propertyId).containsKey(map.id);
    }

    /**
     * Routes by the numeric id that Locator gives for the property: 1000 and above go to
     * primaryProps, and anything lower, negatives included, goes to secondaryProps. For example,
     * an id of 1002 lands in primaryProps and an id of 5 in secondaryProps.
     */
    private Hashtable getSectionFor(PropertyId propertyId) {
        boolean section2 = false;
        int propId = Locator.fromId(propertyId.id).id;
        // ids from 1000 up belong to the primary table
        if (propId >= 1000) {
            propId -= 0x3e6;
        } else {
            section2 = true;
        }
        return section2 ? this.secondaryProps : this.primaryProps;
    }

    /**
     * Files the record under the id of its category, in the table that id routes to. A record
     * already stored under that key is replaced.
     */
    protected void storeProperty(int unused, Property2 property) {
        PropertyId propertyId = PropertyId.fromId(property.getCategory().id);
        Hashtable hashtable = getSectionFor(propertyId);
        hashtable.put(propertyId.id, property);
    }

    /**
     * Returns the stored record when the key is present. Otherwise it builds an empty Property2
     * for the id, appends it to propertyList and stores it, so the first set of a property adds
     * one record to the list.
     */
    public Property2 getOrCreateProperty(PropertyId propertyId) {
        Locator map = Locator.fromId(propertyId.id);
        Hashtable hashtable = getSectionFor(propertyId);
        if (hashtable.containsKey(map.id)) {
            return (Property2) hashtable.get(map.id);
        }
        Property2 record = new Property2(Locator.fromId(propertyId.id), null);
        this.propertyList.add(record);
        storeProperty(0, record);
        return record;
    }

    /**
     * Each string getter has this shape: an absent property gives null, and a present one gives
     * the record's text.
     */
    public String getApplicationName() {
        if (!containsProperty(PropertyId.ApplicationName)) {
            return null;
        }
        Property2 record = getOrCreateProperty(PropertyId.ApplicationName);
        return record.getValueText();
    }

    /**
     * Setters create the record if needed and then overwrite its value, so any setter call also
     * makes hasProperties true.
     */
    public void setApplicationName(String applicationName) {
        Property2 record = getOrCreateProperty(PropertyId.ApplicationName);
        record.setString(applicationName);
    }

    public String getAuthor() {
        if (!containsProperty(PropertyId.Author)) {
            return null;
        }
        Property2 record = getOrCreateProperty(PropertyId.Author);
        return record.getValueText();
    }

    public void setAuthor(String author) {
        Property2 record = getOrCreateProperty(PropertyId.Author);
        record.setString(author);
    }

    /**
     * Integer getters return Integer.MIN_VALUE for an absent property, so compare the result with
     * that value rather than with zero.
     */
    public int getByteCount() {
        if (!containsProperty(PropertyId.ByteCount)) {
            return Integer.MIN_VALUE;
        }
        Property2 record = getOrCreateProperty(PropertyId.ByteCount);
        return record.getInt32();
    }

    public void setByteCount(int byteCount) {
        Property2 record = getOrCreateProperty(PropertyId.ByteCount);
        record.setInt32(byteCount);
    }

    public String getCategory() {
        if (!containsProperty(PropertyId.Category)) {
            return null;
        }
        Property2 record = getOrCreateProperty(PropertyId.Category);
        return record.getValueText();
    }

    public void setCategory(String category) {
        Property2 record = getOrCreateProperty(PropertyId.Category);
        record.setString(category);
    }

    public int getCharCount() {
        if (!containsProperty(PropertyId.CharCount)) {
            return Integer.MIN_VALUE;
        }
        Property2 record = getOrCreateProperty(PropertyId.CharCount);
        return record.getInt32();
    }

    public void setCharCount(int charCount) {
        Property2 record = getOrCreateProperty(PropertyId.CharCount);
        record.setInt32(charCount);
    }

    public String getComments() {
        if (!containsProperty(PropertyId.Comments)) {
            return null;
        }
        Property2 record = getOrCreateProperty(PropertyId.Comments);
        return record.getValueText();
    }

    public void setComments(String comments) {
        Property2 record = getOrCreateProperty(PropertyId.Comments);
        record.setString(comments);
    }

    public String getCompany() {
        if (!containsProperty(PropertyId.Company)) {
            return null;
        }
        Property2 record = getOrCreateProperty(PropertyId.Company);
        return record.getValueText();
    }

    public void setCompany(String company) {
        Property2 record = getOrCreateProperty(PropertyId.Company);
        record.setString(company);
    }

    /**
     * Date getters return a new Date, the current time, when the property is absent rather than
     * null. The result alone therefore does not show whether a date was stored.
     */
    public Date getCreationDate() {
        if (!containsProperty(PropertyId.CreationDate)) {
            return new Date();
        }
        Property2 record = getOrCreateProperty(PropertyId.CreationDate);
        return record.getDate();
    }

    public void setCreationDate(Date creationDate) {
        Property2 record = getOrCreateProperty(PropertyId.CreationDate);
        record.setDate(creationDate);
    }

    /**
     * A Date value is turned back into an int by adding the same offset that setEditTime
     * subtracts, then truncating to int. For example, setEditTime(600000) stores Date(600000 -
     * 11644473600000), and this returns 600000. Any other value type is read with getInt32.
     */
    public int getEditTime() {
        if (!containsProperty(PropertyId.EditTime)) {
            return Integer.MIN_VALUE;
        }
        Property2 record = getOrCreateProperty(PropertyId.EditTime);
        // a file of another program keeps it as a FILETIME, a span of 100 ns, read as a date counted from 1601
        if (record.getValue() instanceof Date)
            return (int) (((Date) record.getValue()).getTime() + 11644473600000L);
        return record.getInt32();
    }

    /**
     * The int is widened to long before the subtraction, so the stored millisecond count is
     * negative for every int input.
     */
    public void setEditTime(int editTime) {
        Property2 record = getOrCreateProperty(PropertyId.EditTime);
        // a FILETIME, as getEditTime reads it
        record.setDate(new Date(editTime - 11644473600000L));
    }

    public int getHiddenCount() {
        if (!containsProperty(PropertyId.HiddenCount)) {
            return Integer.MIN_VALUE;
        }
        Property2 record = getOrCreateProperty(PropertyId.HiddenCount);
        return record.getInt32();
    }

    public void setHiddenCount(int hiddenCount) {
        Property2 record = getOrCreateProperty(PropertyId.HiddenCount);
        record.setInt32(hiddenCount);
    }

    public String getKeywords() {
        if (!containsProperty(PropertyId.Keywords)) {
            return null;
        }
        Property2 record = getOrCreateProperty(PropertyId.Keywords);
        return record.getValueText();
    }

    public void setKeywords(String keywords) {
        Property2 record = getOrCreateProperty(PropertyId.Keywords);
        record.setString(keywords);
    }

    public String getLastAuthor() {
        if (!containsProperty(PropertyId.LastAuthor)) {
            return null;
        }
        Property2 record = getOrCreateProperty(PropertyId.LastAuthor);
        return record.getValueText();
    }

    public void setLastAuthor(String lastAuthor) {
        Property2 record = getOrCreateProperty(PropertyId.LastAuthor);
        record.setString(lastAuthor);
    }

    public Date getLastPrinted() {
        if (!containsProperty(PropertyId.LastPrinted)) {
            return new Date();
        }
        Property2 record = getOrCreateProperty(PropertyId.LastPrinted);
        return record.getDate();
    }

    public void setLastPrinted(Date lastPrinted) {
        Property2 record = getOrCreateProperty(PropertyId.LastPrinted);
        record.setDate(lastPrinted);
    }

    public Date getLastSaveDate() {
        if (!containsProperty(PropertyId.LastSaveDate)) {
            return new Date();
        }
        Property2 record = getOrCreateProperty(PropertyId.LastSaveDate);
        return record.getDate();
    }

    public void setLastSaveDate(Date lastSaveDate) {
        Property2 record = getOrCreateProperty(PropertyId.LastSaveDate);
        record.setDate(lastSaveDate);
    }

    public int getLineCount() {
        if (!containsProperty(PropertyId.LineCount)) {
            return Integer.MIN_VALUE;
        }
        Property2 record = getOrCreateProperty(PropertyId.LineCount);
        return record.getInt32();
    }

    public void setLineCount(int lineCount) {
        Property2 record = getOrCreateProperty(PropertyId.LineCount);
        record.setInt32(lineCount);
    }

    public String getManager() {
        if (!containsProperty(PropertyId.Manager)) {
            return null;
        }
        Property2 record = getOrCreateProperty(PropertyId.Manager);
        return record.getValueText();
    }

    public void setManager(String manager) {
        Property2 record = getOrCreateProperty(PropertyId.Manager);
        record.setString(manager);
    }

    public int getMultimediaClipCount() {
        if (!containsProperty(PropertyId.MultimediaClipCount)) {
            return Integer.MIN_VALUE;
        }
        Property2 record = getOrCreateProperty(PropertyId.MultimediaClipCount);
        return record.getInt32();
    }

    public void setMultimediaClipCount(int multimediaClipCount) {
        Property2 record = getOrCreateProperty(PropertyId.MultimediaClipCount);
        record.setInt32(multimediaClipCount);
    }

    public int getNoteCount() {
        if (!containsProperty(PropertyId.NoteCount)) {
            return Integer.MIN_VALUE;
        }
        Property2 record = getOrCreateProperty(PropertyId.NoteCount);
        return record.getInt32();
    }

    public void setNoteCount(int noteCount) {
        Property2 record = getOrCreateProperty(PropertyId.NoteCount);
        record.setInt32(noteCount);
    }

    public int getPageCount() {
        if (!containsProperty(PropertyId.PageCount)) {
            return Integer.MIN_VALUE;
        }
        Property2 record = getOrCreateProperty(PropertyId.PageCount);
        return record.getInt32();
    }

    public void setPageCount(int pageCount) {
        Property2 record = getOrCreateProperty(PropertyId.PageCount);
        record.setInt32(pageCount);
    }

    public int getParagraphCount() {
        if (!containsProperty(PropertyId.ParagraphCount)) {
            return Integer.MIN_VALUE;
        }
        Property2 record = getOrCreateProperty(PropertyId.ParagraphCount);
        return record.getInt32();
    }

    public void setParagraphCount(int paragraphCount) {
        Property2 record = getOrCreateProperty(PropertyId.ParagraphCount);
        record.setInt32(paragraphCount);
    }

    public String getPresentationTarget() {
        if (!containsProperty(PropertyId.PresentationTarget)) {
            return null;
        }
        Property2 record = getOrCreateProperty(PropertyId.PresentationTarget);
        return record.getValueText();
    }

    public void setPresentationTarget(String presentationTarget) {
        Property2 record = getOrCreateProperty(PropertyId.PresentationTarget);
        record.setString(presentationTarget);
    }

    public int getSlideCount() {
        if (!containsProperty(PropertyId.SlideCount)) {
            return Integer.MIN_VALUE;
        }
        Property2 record = getOrCreateProperty(PropertyId.SlideCount);
        return record.getInt32();
    }

    public void setSlideCount(int slideCount) {
        Property2 record = getOrCreateProperty(PropertyId.SlideCount);
        record.setInt32(slideCount);
    }

    public String getSubject() {
        if (!containsProperty(PropertyId.Subject)) {
            return null;
        }
        Property2 record = getOrCreateProperty(PropertyId.Subject);
        return record.getValueText();
    }

    public void setSubject(String subject) {
        Property2 record = getOrCreateProperty(PropertyId.Subject);
        record.setString(subject);
    }

    public String getTemplate() {
        if (!containsProperty(PropertyId.Template)) {
            return null;
        }
        Property2 record = getOrCreateProperty(PropertyId.Template);
        return record.getValueText();
    }

    public void setTemplate(String template) {
        Property2 record = getOrCreateProperty(PropertyId.Template);
        record.setString(template);
    }

    public String getTitle() {
        if (!containsProperty(PropertyId.Title)) {
            return null;
        }
        Property2 record = getOrCreateProperty(PropertyId.Title);
        return record.getValueText();
    }

    public void setTitle(String title) {
        Property2 record = getOrCreateProperty(PropertyId.Title);
        record.setString(title);
    }

    public int getWordCount() {
        if (!containsProperty(PropertyId.WordCount)) {
            return Integer.MIN_VALUE;
        }
        Property2 record = getOrCreateProperty(PropertyId.WordCount);
        return record.getInt32();
    }

    public void setWordCount(int wordCount) {
        Property2 record = getOrCreateProperty(PropertyId.WordCount);
        record.setInt32(wordCount);
    }

    /**
     * Converts one section's Property list into Property2 records, in list order. An unflagged
     * property becomes a new record and is remembered in oldPropsMap under its property id. A
     * flagged property instead merges its value into the record remembered under its plain id, so
     * it must follow that record in the same section; otherwise the map yields null and
     * setValueFrom throws a NullPointerException. A record with neither a category nor a display
     * name is dropped.
     */
    public static void loadSection(PropertySet section, Hashtable table, List propertyList, boolean summary, boolean useNumericKey) {
        HashMap oldPropsMap = new HashMap();
        List props = section.getProperties();
        int count = props.size();
        for (int idx = 0; idx < count; ++idx) {
            Property srcProp = (Property) props.get(idx);
            if (srcProp.hasFlag()) {
                Property2 existingRecord = (Property2) oldPropsMap.get(srcProp.getPlainId());
                existingRecord.setValueFrom(srcProp);
            } else {
                Property2 newRecord = new Property2(srcProp, summary);
                boolean invalidProp = newRecord.getCategory() == null && newRecord.getDisplayName() == null;
                if (!invalidProp) {
                    // The key is the numeric category id only when useNumericKey is set and the
                    // record is unnamed; otherwise it is the display name.
                    Object key = useNumericKey && newRecord.isUnnamed() ? (Object) newRecord.getCategory().id : newRecord.getDisplayName();
                    oldPropsMap.put(srcProp.getPropertyId(), newRecord);
                    // On a duplicate key the table keeps the later record but propertyList keeps
                    // only the first, so the two can hold different records for one key.
                    boolean hasProp = table.containsKey(key);
                    table.put(key, newRecord);
                    if (!hasProp) {
                        propertyList.add(newRecord);
                    }
                }
            }
        }
    }

    /**
     * Scans every container entry. Summary-id sections fill secondaryProps and custom-id sections
     * fill primaryProps, and every other section is skipped. A second call adds records, and
     * records with repeated keys replace earlier ones in the tables.
     */
    public void load(Container2 f) throws IOException {
        List entries = f.getEntries();
        int count = entries.size();
        for (int n = 0; n < count; ++n) {
            PropertySet section = (PropertySet) entries.get(n);
            if (section.getStorage().matches(this.summarySetId)) {
                loadSection(section, this.secondaryProps, this.propertyList, true, true);
            } else if (section.getStorage().matches(this.customSetId)) {
                loadSection(section, this.primaryProps, this.propertyList, false, true);
            }
        }
    }

    /**
     * secondaryProps, which load fills from the summary-id section, goes to ps, and primaryProps
     * goes to sps, so the caller must pass the sections in that order.
     */
    public void save(PropertySet ps, PropertySet sps) throws IOException {
        writeSection(ps, this.secondaryProps);
        writeSection(sps, this.primaryProps);
    }

    /**
     * Appends one Property for each record that writes a value. The numeric keys passed start at 2
     * and rise only for records actually added, so for three records whose second writes nothing,
     * the added ones get 2 and 3. Records are visited in the Hashtable's iteration order, not in
     * the order they were added.
     */
    public static void writeSection(PropertySet section, Hashtable table) throws IOException {
        Collection values = table.values();
        int numericKey = 2;
        Iterator iter = values.iterator();
        while (iter.hasNext()) {
            Property2 record = (Property2) iter.next();
            Property prop = createRecord(record, numericKey);
            // a property without a value writes nothing (writeTo says so)
            if (prop == null)
                continue;
            section.getProperties().add(prop);
            ++numericKey;
        }
    }

    /**
     * Returns null when writeTo reports no value. Otherwise it returns the filled Property, with
     * the record's name copied over only when the record has one.
     */
    private static Property createRecord(Property2 record, int numericKey) throws IOException {
        Property prop = new Property();
        if (!record.writeTo(prop, numericKey))
            return null;
        if (record.getName() != null) {
            prop.setName(record.getName());
        }
        return prop;
    }

    /**
     * Keyed as loadSection or storeProperty put them; getSectionFor decides which of the two
     * tables a given id uses.
     */
    private Hashtable primaryProps;
    private Hashtable secondaryProps;
    /**
     * Holds each record created by getOrCreateProperty or first loaded by loadSection, in that
     * order. It is not trimmed when a table entry is replaced.
     */
    private ArrayList propertyList = new ArrayList();
    public Guid customSetId;
    public Guid summarySetId;
    public Integer codePage;
    public Boolean linksUpToDate;
    public Boolean sharedDocument;
    public Boolean hyperlinksChanged;
    public Boolean hasDocSecurity;
    public Integer docSecurity;
    public Boolean scaleCrop;
    public String appVersion;
    public String headingPairs;
    public String titlesOfParts;
    public String contentStatus;
}
