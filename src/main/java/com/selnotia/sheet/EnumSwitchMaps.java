/*
 * Builds, once during class initialization, ten int tables that turn an XlsxSchema enum constant
 * into a small dense case label. Each table is indexed by a constant's ordinal() and holds a label
 * counting up from 1, and every slot that no line assigns keeps the default 0. The one static
 * block creates each array sized to its enum's values().length and then fills it one constant at a
 * time. Each write sits in its own try, so a constant whose field cannot be resolved leaves only
 * its own slot at 0. The tables share no entries, so one constant name can carry different labels
 * in different tables.
 */
package com.selnotia.sheet;

import com.selnotia.sheet.XlsxSchema.DocPropsElement;
import com.selnotia.sheet.XlsxSchema.NameAttribute;
import com.selnotia.sheet.XlsxSchema.PartAttribute;
import com.selnotia.sheet.XlsxSchema.PartElement;
import com.selnotia.sheet.XlsxSchema.RelationshipAttribute;
import com.selnotia.sheet.XlsxSchema.RelationshipElement;
import com.selnotia.sheet.XlsxSchema.StyleAttribute;
import com.selnotia.sheet.XlsxSchema.StyleElement;
import com.selnotia.sheet.XlsxSchema.WorkbookAttribute;
import com.selnotia.sheet.XlsxSchema.WorkbookElement;

// Lookup tables from enum ordinals to switch case labels; constants missing at runtime are skipped.
class EnumSwitchMaps {
    /**
     * Indexed by RelationshipAttribute ordinals and filled at the very end of the static block,
     * with labels 1 to 4. It is declared first but assigned last, which is legal because a blank
     * static final only has to be assigned exactly once somewhere in the static initializer.
     */
    static final int[] relationshipAttrOrdinals;
    /**
     * Indexed by RelationshipElement ordinals. Only Relationship gets a label, 1, so any other
     * constant that enum may have reads 0 here.
     */
    static final int[] relationshipElementOrdinals;
    /**
     * Despite its name, this table is indexed by WorkbookAttribute ordinals, not by an element
     * enum. It holds labels 1 to 31, from name through cacheId, in the order the block writes
     * them.
     */
    static final int[] workbookChildOrdinals;
    /**
     * Indexed by WorkbookElement ordinals, with labels 1 to 9 running from fileVersion to calcPr.
     */
    static final int[] workbookElementOrdinals;
    /**
     * Indexed by StyleElement ordinals, with labels 1 to 30 running from numFmts to numFmt.
     */
    static final int[] styleSheetOrdinals;
    /**
     * Despite its name, this table is indexed by StyleAttribute ordinals, with labels 1 to 38
     * running from numFmtId to val.
     */
    static final int[] cellFormatAttrOrdinals;
    /**
     * Indexed by PartElement ordinals, with labels 1 to 83 running from dimension to definedName.
     */
    static final int[] worksheetElementOrdinals;
    /**
     * Indexed by PartAttribute ordinals, with labels 1 to 125 running from r to shapeId. It is the
     * largest table this block fills.
     */
    static final int[] worksheetAttrOrdinals;
    /**
     * Indexed by DocPropsElement ordinals, with labels 1 to 40 running from property to
     * AppVersion.
     */
    static final int[] docPropsOrdinals;
    /**
     * This is the only table created by its own field initializer. Java runs static field
     * initializers and static blocks in source order, so this array already exists when the block
     * below first writes into it. It is indexed by NameAttribute ordinals, and only name gets a
     * label, 1.
     */
    static final int[] nameOrdinals = new int[NameAttribute.values().length];

    static {
        // The JVM throws NoSuchFieldError when a referenced static field, here an enum constant,
        // is absent from the class it loaded. Catching it around each single write means one
        // absent constant leaves only its own slot at 0, and the next write still runs. Any other
        // throwable is not caught, for instance a failure inside the enum's own initialization,
        // and it makes this class fail to initialize.
        try {
            // The index can never fall out of range, because the array length is
            // NameAttribute.values().length and every ordinal is below that length. If name were
            // at ordinal 3, slot 3 would hold 1 and every other slot would stay 0.
            nameOrdinals[NameAttribute.name.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        // Each array has to be created before its first write. The writes use the qualified name,
        // so if this line moved below the next try, that write would read a null field and throw
        // NullPointerException, which the catch does not handle. Sizing from values() makes the
        // table grow when constants are added, and a new constant's slot stays 0 until a write
        // here gives it a label.
        docPropsOrdinals = new int[DocPropsElement.values().length];
        try {
            // A label comes from this constant's place in the list of writes, not from its
            // ordinal, so property gets 1 because it is written first. If the DocPropsElement
            // constants were reordered, a different slot would be written, but property would
            // still read 1.
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.property.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // If vt_lpstr could not be resolved, the catch swallows the error and its slot stays
            // 0. The next write still gives vt_lpwstr the label 3, because labels after a gap are
            // not renumbered.
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.vt_lpstr.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // A lookup indexes the table with the constant's ordinal:
            // docPropsOrdinals[DocPropsElement.vt_lpwstr.ordinal()] gives 3. For a constant that
            // no line here names, the same expression gives 0.
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.vt_lpwstr.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // The slot index and the stored value are unrelated. If vt_filetime were the tenth
            // constant of its enum, slot 9 would hold 4.
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.vt_filetime.ordinal()] = 4;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.vt_r8.ordinal()] = 5;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // vt_i4 gets 6 and vt_int gets 7 on the next write, so the two never share a label
            // even though their names are close.
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.vt_i4.ordinal()] = 6;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.vt_int.ordinal()] = 7;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.vt_bool.ordinal()] = 8;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // Labels follow the order of these writes, not any prefix in the names. The cp_
            // constants land at 9, 13, 14 and 15 rather than in one block.
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.cp_category.ordinal()] = 9;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // dcterms_created gets 10 here, while dcterms_modified gets 16 further down. Being
            // close in name does not put two constants next to each other in label order.
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.dcterms_created.ordinal()] = 10;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // The dc_ constants spread over 11, 12, 17 and 18, and each label is used exactly once
            // in this table.
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.dc_creator.ordinal()] = 11;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.dc_description.ordinal()] = 12;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.cp_keywords.ordinal()] = 13;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // cp_lastModifiedBy (14) and cp_lastPrinted (15) are the only pair of adjacent cp_
            // labels. Inserting a new write between them would shift every later label by one.
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.cp_lastModifiedBy.ordinal()] = 14;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.cp_lastPrinted.ordinal()] = 15;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // dcterms_modified gets 16. Every label from 1 to 40 in this table is written exactly
            // once, so no two DocPropsElement constants can read the same non-zero value.
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.dcterms_modified.ordinal()] = 16;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.dc_subject.ordinal()] = 17;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // dc_title gets 18, the last of the prefixed names. From the next write on, the
            // constants are written with capitalized names.
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.dc_title.ordinal()] = 18;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // Application starts the capitalized run at 19. The table itself does not mark where
            // the prefixed names end: 18 and 19 are as adjacent as any other pair.
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.Application.ordinal()] = 19;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.Characters.ordinal()] = 20;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.Company.ordinal()] = 21;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.Lines.ordinal()] = 22;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.Manager.ordinal()] = 23;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // MMClips is used exactly as spelled in DocPropsElement and receives 24.
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.MMClips.ordinal()] = 24;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.Notes.ordinal()] = 25;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.Pages.ordinal()] = 26;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.Paragraphs.ordinal()] = 27;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // PresentationFormat gets 28. A constant that fails to resolve here would leave label
            // 28 unused, and the labels of the writes that follow would stay as they are.
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.PresentationFormat.ordinal()] = 28;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.Template.ordinal()] = 29;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.TotalTime.ordinal()] = 30;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.Words.ordinal()] = 31;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // HyperlinkBase gets 32, right after Words at 31. The label order follows these writes
            // and has no relation to the alphabet.
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.HyperlinkBase.ordinal()] = 32;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.DocSecurity.ordinal()] = 33;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.ScaleCrop.ordinal()] = 34;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // HeadingPairs (35) and TitlesOfParts (36) are consecutive writes, so they get
            // consecutive labels.
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.HeadingPairs.ordinal()] = 35;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.TitlesOfParts.ordinal()] = 36;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.LinksUpToDate.ordinal()] = 37;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.SharedDoc.ordinal()] = 38;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.HyperlinksChanged.ordinal()] = 39;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // AppVersion gets 40, the highest label in this table. A DocPropsElement constant that
            // is not listed reads 0, which lies outside 1..40, so 0 always means the constant has
            // no entry.
            EnumSwitchMaps.docPropsOrdinals[DocPropsElement.AppVersion.ordinal()] = 40;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        // This array must be in place before the PartAttribute writes that follow. It is sized by
        // PartAttribute.values().length, not by the field name's hint of a worksheet-only enum.
        worksheetAttrOrdinals = new int[PartAttribute.values().length];
        try {
            // PartAttribute.r gets 1 here, while PartElement.r gets 32 in a different table. The
            // enum type picks the table, and the table picks the label.
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.r.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // collapsed gets 2. As in every table here, the label is the place in this sequence,
            // so the slot number can be far from 2.
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.collapsed.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.customFormat.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.customHeight.ordinal()] = 4;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // hidden gets 5 in this table, StyleAttribute.hidden gets 22 and
            // WorkbookAttribute.hidden gets 27. Each enum's constant is a distinct field with its
            // own table.
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.hidden.ordinal()] = 5;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.ht.ordinal()] = 6;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.outlineLevel.ordinal()] = 7;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // s gets label 8 in this table.
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.s.ordinal()] = 8;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.spans.ordinal()] = 9;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // PartAttribute.t gets 10, while PartElement.t gets 31 in the element table.
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.t.ordinal()] = 10;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // ref gets 11. Had this write thrown NoSuchFieldError, si on the next write would
            // still get 12.
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.ref.ordinal()] = 11;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // PartAttribute.si gets 12 here, while PartElement.si gets 50.
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.si.ordinal()] = 12;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.defaultColWidth.ordinal()] = 13;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.defaultRowHeight.ordinal()] = 14;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // tabSelected gets 15. The labels stay contiguous from 1 to 125, with no gaps left in
            // reserve.
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.tabSelected.ordinal()] = 15;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.windowProtection.ordinal()] = 16;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.showFormulas.ordinal()] = 17;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.showGridLines.ordinal()] = 18;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.showRowColHeaders.ordinal()] = 19;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.showZeros.ordinal()] = 20;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.defaultGridColor.ordinal()] = 21;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.rightToLeft.ordinal()] = 22;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // topLeftCell gets 23. Labels near each other in number need not be related: 22 is
            // rightToLeft and 24 is zoomScale.
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.topLeftCell.ordinal()] = 23;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.zoomScale.ordinal()] = 24;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.view.ordinal()] = 25;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.zoomScalePageLayoutView.ordinal()] = 26;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // activeCell (27) and sqref (28) are consecutive writes and get consecutive labels.
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.activeCell.ordinal()] = 27;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.sqref.ordinal()] = 28;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.xSplit.ordinal()] = 29;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.ySplit.ordinal()] = 30;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.activePane.ordinal()] = 31;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // PartAttribute.state gets 32, while WorkbookAttribute.state gets 3 in
            // workbookChildOrdinals.
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.state.ordinal()] = 32;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // PartAttribute.codeName gets 33, while WorkbookAttribute.codeName gets 13.
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.codeName.ordinal()] = 33;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.summaryBelow.ordinal()] = 34;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.summaryRight.ordinal()] = 35;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.auto.ordinal()] = 36;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.indexed.ordinal()] = 37;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // rgb gets 38. It sits among auto (36), indexed (37), theme (39) and tint (40), in
            // this write order.
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.rgb.ordinal()] = 38;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.theme.ordinal()] = 39;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.tint.ordinal()] = 40;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // PartAttribute.val gets 41, while StyleAttribute.val gets 38 in
            // cellFormatAttrOrdinals.
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.val.ordinal()] = 41;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // min gets 42 and max gets 43 on the next write, so the labels follow the list and not
            // the alphabet.
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.min.ordinal()] = 42;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.max.ordinal()] = 43;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.bestFit.ordinal()] = 44;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.customWidth.ordinal()] = 45;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // PartAttribute.style gets 46, while StyleAttribute.style gets 37.
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.style.ordinal()] = 46;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.width.ordinal()] = 47;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // bottom gets 48, ahead of header and footer. left, right and top follow as 51, 52 and
            // 53, so the four sides do not form one run of labels.
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.bottom.ordinal()] = 48;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.header.ordinal()] = 49;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.footer.ordinal()] = 50;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.left.ordinal()] = 51;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.right.ordinal()] = 52;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.top.ordinal()] = 53;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.colId.ordinal()] = 54;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // The constant named and is used exactly as spelled and gets 55.
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.and.ordinal()] = 55;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // operator gets 56. Like and, it is an ordinary identifier in Java, so it can name an
            // enum constant.
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.operator.ordinal()] = 56;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.blank.ordinal()] = 57;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.filterVal.ordinal()] = 58;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.percent.ordinal()] = 59;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.gridLines.ordinal()] = 60;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.headings.ordinal()] = 61;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.horizontalCentered.ordinal()] = 62;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.verticalCentered.ordinal()] = 63;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.paperSize.ordinal()] = 64;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.scale.ordinal()] = 65;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.firstPageNumber.ordinal()] = 66;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.fitToWidth.ordinal()] = 67;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.fitToHeight.ordinal()] = 68;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.blackAndWhite.ordinal()] = 69;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.copies.ordinal()] = 70;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.pageOrder.ordinal()] = 71;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.orientation.ordinal()] = 72;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // PartAttribute.r_id gets 73, while WorkbookAttribute.r_id gets 4.
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.r_id.ordinal()] = 73;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.alignWithMargins.ordinal()] = 74;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.differentFirst.ordinal()] = 75;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.differentOddEven.ordinal()] = 76;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.scaleWithDoc.ordinal()] = 77;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.numberStoredAsText.ordinal()] = 78;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // PartAttribute.count gets 79, while StyleAttribute.count gets 30.
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.count.ordinal()] = 79;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.manualBreakCount.ordinal()] = 80;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // PartAttribute.id gets 81. RelationshipAttribute.Id is a constant of another enum and
            // gets 2 in relationshipAttrOrdinals.
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.id.ordinal()] = 81;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.tooltip.ordinal()] = 82;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.display.ordinal()] = 83;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.location.ordinal()] = 84;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.pivot.ordinal()] = 85;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.priority.ordinal()] = 86;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // Three constants share a spelling close to this one's: PartAttribute.type gets 87
            // here, StyleAttribute.type gets 3 and RelationshipAttribute.Type gets 1.
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.type.ordinal()] = 87;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // PartAttribute.dxfId gets 88, while StyleAttribute.dxfId gets 35.
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.dxfId.ordinal()] = 88;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.text.ordinal()] = 89;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.minLength.ordinal()] = 90;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.maxLength.ordinal()] = 91;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.showValue.ordinal()] = 92;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // PartAttribute.iconSet gets 93, while PartElement.iconSet gets 70, so the attribute
            // and the element of the same name never collide.
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.iconSet.ordinal()] = 93;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.reverse.ordinal()] = 94;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.disablePrompts.ordinal()] = 95;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // PartAttribute.xWindow gets 96, while WorkbookAttribute.xWindow gets 21. yWindow
            // follows the same pattern with 97 here and 22 there.
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.xWindow.ordinal()] = 96;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.yWindow.ordinal()] = 97;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.allowBlank.ordinal()] = 98;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // error gets 99 and errorStyle gets 100. A label can reach three digits because it is
            // just an int.
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.error.ordinal()] = 99;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.errorStyle.ordinal()] = 100;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.errorTitle.ordinal()] = 101;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.prompt.ordinal()] = 102;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.promptTitle.ordinal()] = 103;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.showDropDown.ordinal()] = 104;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.showErrorMessage.ordinal()] = 105;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.showInputMessage.ordinal()] = 106;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // PartAttribute.autoFilter gets 107, while PartElement.autoFilter gets 9 in the
            // element table.
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.autoFilter.ordinal()] = 107;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.deleteColumns.ordinal()] = 108;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.deleteRows.ordinal()] = 109;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.formatCells.ordinal()] = 110;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.formatColumns.ordinal()] = 111;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.formatRows.ordinal()] = 112;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.insertColumns.ordinal()] = 113;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.insertHyperlinks.ordinal()] = 114;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.insertRows.ordinal()] = 115;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.objects.ordinal()] = 116;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // password gets 117 here. WorkbookAttribute has a separate workbookPassword, which
            // gets 25.
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.password.ordinal()] = 117;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.pivotTables.ordinal()] = 118;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.scenarios.ordinal()] = 119;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.selectLockedCells.ordinal()] = 120;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.selectUnlockedCells.ordinal()] = 121;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.sheet.ordinal()] = 122;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.sort.ordinal()] = 123;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // The same name gets 124 here, 41 in the PartElement table, 33 for StyleAttribute, and
            // 1 for both WorkbookAttribute and NameAttribute. Each of these is a separate table.
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.name.ordinal()] = 124;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // shapeId gets 125, the last and highest label of this table. A new PartAttribute
            // constant added after it reads 0 until a write here gives it 126.
            EnumSwitchMaps.worksheetAttrOrdinals[PartAttribute.shapeId.ordinal()] = 125;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        // This array must exist before the PartElement writes below. Its length follows
        // PartElement.values().length, so every PartElement ordinal is a valid index.
        worksheetElementOrdinals = new int[PartElement.values().length];
        try {
            // dimension gets 1, the first label in the element table.
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.dimension.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.sheetViews.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.sheetPr.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.sheetFormatPr.ordinal()] = 4;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // sheetData gets 5. Its slot is PartElement.sheetData.ordinal(), whatever position
            // that constant has in its enum.
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.sheetData.ordinal()] = 5;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.mergeCells.ordinal()] = 6;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.cols.ordinal()] = 7;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.pageMargins.ordinal()] = 8;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // PartElement.autoFilter gets 9, while the attribute of the same name got 107 in the
            // other table.
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.autoFilter.ordinal()] = 9;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.printOptions.ordinal()] = 10;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.pageSetup.ordinal()] = 11;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.headerFooter.ordinal()] = 12;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.ignoredErrors.ordinal()] = 13;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.rowBreaks.ordinal()] = 14;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.colBreaks.ordinal()] = 15;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.hyperlinks.ordinal()] = 16;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.conditionalFormatting.ordinal()] = 17;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.dataValidations.ordinal()] = 18;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.legacyDrawing.ordinal()] = 19;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.legacyDrawingHF.ordinal()] = 20;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.drawing.ordinal()] = 21;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.sheetProtection.ordinal()] = 22;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.controls.ordinal()] = 23;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.tableParts.ordinal()] = 24;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // PartElement.c gets 25.
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.c.ordinal()] = 25;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.sheetView.ordinal()] = 26;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.selection.ordinal()] = 27;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.pane.ordinal()] = 28;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.tabColor.ordinal()] = 29;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.outlinePr.ordinal()] = 30;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // PartElement.t gets 31, while PartAttribute.t got 10.
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.t.ordinal()] = 31;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // PartElement.r gets 32, while PartAttribute.r got 1.
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.r.ordinal()] = 32;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.rPr.ordinal()] = 33;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // PartElement.b gets 34, while StyleElement.b gets 20. PartElement.i, u and strike
            // follow as 35 to 37, matching StyleElement's 21 to 23 only in order, not in value.
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.b.ordinal()] = 34;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.i.ordinal()] = 35;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.u.ordinal()] = 36;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.strike.ordinal()] = 37;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.shadow.ordinal()] = 38;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.outline.ordinal()] = 39;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.sz.ordinal()] = 40;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // PartElement.name gets 41 in this table.
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.name.ordinal()] = 41;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.rFont.ordinal()] = 42;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.charset.ordinal()] = 43;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.family.ordinal()] = 44;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.scheme.ordinal()] = 45;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // PartElement.color gets 46, while StyleElement.color gets 24.
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.color.ordinal()] = 46;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.vertAlign.ordinal()] = 47;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // mergeCell gets 48 and the plural mergeCells got 6. These are distinct constants with
            // unrelated labels.
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.mergeCell.ordinal()] = 48;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // col gets 49 and cols got 7. In the same way, si here gets 50 while PartAttribute.si
            // got 12.
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.col.ordinal()] = 49;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.si.ordinal()] = 50;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.filterColumn.ordinal()] = 51;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.customFilters.ordinal()] = 52;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.filters.ordinal()] = 53;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.top10.ordinal()] = 54;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.customFilter.ordinal()] = 55;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.filter.ordinal()] = 56;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.oddHeader.ordinal()] = 57;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.oddFooter.ordinal()] = 58;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.evenHeader.ordinal()] = 59;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.evenFooter.ordinal()] = 60;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.firstHeader.ordinal()] = 61;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.firstFooter.ordinal()] = 62;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.ignoredError.ordinal()] = 63;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.brk.ordinal()] = 64;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.hyperlink.ordinal()] = 65;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.cfRule.ordinal()] = 66;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.formula.ordinal()] = 67;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.colorScale.ordinal()] = 68;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.dataBar.ordinal()] = 69;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // PartElement.iconSet gets 70, while PartAttribute.iconSet got 93.
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.iconSet.ordinal()] = 70;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.cfvo.ordinal()] = 71;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // formula1 gets 72 and formula2 gets 73. formula got 67 earlier, so the digit suffix
            // does not relate the labels.
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.formula1.ordinal()] = 72;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.formula2.ordinal()] = 73;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.dataValidation.ordinal()] = 74;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // mc_AlternateContent is used exactly as spelled and gets 75.
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.mc_AlternateContent.ordinal()] = 75;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.control.ordinal()] = 76;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.tablePart.ordinal()] = 77;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.externalBook.ordinal()] = 78;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.sheetDataSet.ordinal()] = 79;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.sheetNames.ordinal()] = 80;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // PartElement.definedNames gets 81, while WorkbookElement.definedNames gets 6.
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.definedNames.ordinal()] = 81;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.sheetName.ordinal()] = 82;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // definedName gets 83, the highest label in the element table. Any PartElement
            // constant not written here reads 0.
            EnumSwitchMaps.worksheetElementOrdinals[PartElement.definedName.ordinal()] = 83;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        // Created just before its writes. The length comes from StyleAttribute.values(), so this
        // table covers style attributes even though its field name suggests cell formats.
        cellFormatAttrOrdinals = new int[StyleAttribute.values().length];
        try {
            // numFmtId gets 1, the first StyleAttribute label.
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.numFmtId.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.formatCode.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // StyleAttribute.type gets 3, while PartAttribute.type got 87.
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.type.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // Here the sides run top 4, bottom 5, left 6, right 7. StyleElement uses left 13,
            // right 14, top 15, bottom 16, so the two tables order the same names differently.
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.top.ordinal()] = 4;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.bottom.ordinal()] = 5;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.left.ordinal()] = 6;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.right.ordinal()] = 7;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.degree.ordinal()] = 8;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.diagonalUp.ordinal()] = 9;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.diagonalDown.ordinal()] = 10;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // fontId gets 11. fillId, borderId and xfId follow as 12 to 14 in write order.
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.fontId.ordinal()] = 11;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.fillId.ordinal()] = 12;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.borderId.ordinal()] = 13;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.xfId.ordinal()] = 14;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.quotePrefix.ordinal()] = 15;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // applyNumberFormat gets 16. The apply* constants then run consecutively up to
            // applyAlignment at 20.
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.applyNumberFormat.ordinal()] = 16;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.applyFont.ordinal()] = 17;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.applyFill.ordinal()] = 18;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.applyBorder.ordinal()] = 19;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.applyAlignment.ordinal()] = 20;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.locked.ordinal()] = 21;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // StyleAttribute.hidden gets 22 in this table.
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.hidden.ordinal()] = 22;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // vertical gets 23 and horizontal 24 here, while StyleElement gives horizontal 25 and
            // vertical 26. The order is reversed between the two tables.
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.vertical.ordinal()] = 23;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.horizontal.ordinal()] = 24;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.indent.ordinal()] = 25;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.wrapText.ordinal()] = 26;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.shrinkToFit.ordinal()] = 27;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.textRotation.ordinal()] = 28;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.readingOrder.ordinal()] = 29;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // StyleAttribute.count gets 30, while PartAttribute.count got 79.
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.count.ordinal()] = 30;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.defaultTableStyle.ordinal()] = 31;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.defaultPivotStyle.ordinal()] = 32;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // StyleAttribute.name gets 33.
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.name.ordinal()] = 33;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.pivot.ordinal()] = 34;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // StyleAttribute.dxfId gets 35, while PartAttribute.dxfId got 88.
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.dxfId.ordinal()] = 35;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.size.ordinal()] = 36;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.style.ordinal()] = 37;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // val gets 38, the highest label in this table. Any StyleAttribute constant not listed
            // reads 0.
            EnumSwitchMaps.cellFormatAttrOrdinals[StyleAttribute.val.ordinal()] = 38;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        // Must precede the StyleElement writes. It is sized by StyleElement.values().length.
        styleSheetOrdinals = new int[StyleElement.values().length];
        try {
            // numFmts gets 1 and the singular numFmt gets 30 at the end of this table. Similar
            // names are separate constants with separate labels.
            EnumSwitchMaps.styleSheetOrdinals[StyleElement.numFmts.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.styleSheetOrdinals[StyleElement.fonts.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.styleSheetOrdinals[StyleElement.fills.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.styleSheetOrdinals[StyleElement.borders.ordinal()] = 4;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // cellXfs gets 5, following numFmts, fonts, fills and borders at 1 to 4.
            EnumSwitchMaps.styleSheetOrdinals[StyleElement.cellXfs.ordinal()] = 5;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.styleSheetOrdinals[StyleElement.dxfs.ordinal()] = 6;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.styleSheetOrdinals[StyleElement.tableStyles.ordinal()] = 7;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.styleSheetOrdinals[StyleElement.colors.ordinal()] = 8;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // fgColor gets 9 and bgColor gets 10 on the next write.
            EnumSwitchMaps.styleSheetOrdinals[StyleElement.fgColor.ordinal()] = 9;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.styleSheetOrdinals[StyleElement.bgColor.ordinal()] = 10;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.styleSheetOrdinals[StyleElement.patternFill.ordinal()] = 11;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.styleSheetOrdinals[StyleElement.gradientFill.ordinal()] = 12;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // StyleElement.left gets 13, and right, top and bottom follow as 14 to 16.
            // StyleAttribute orders the same four names differently.
            EnumSwitchMaps.styleSheetOrdinals[StyleElement.left.ordinal()] = 13;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.styleSheetOrdinals[StyleElement.right.ordinal()] = 14;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.styleSheetOrdinals[StyleElement.top.ordinal()] = 15;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.styleSheetOrdinals[StyleElement.bottom.ordinal()] = 16;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.styleSheetOrdinals[StyleElement.diagonal.ordinal()] = 17;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.styleSheetOrdinals[StyleElement.alignment.ordinal()] = 18;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.styleSheetOrdinals[StyleElement.protection.ordinal()] = 19;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // StyleElement.b gets 20, while PartElement.b got 34.
            EnumSwitchMaps.styleSheetOrdinals[StyleElement.b.ordinal()] = 20;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.styleSheetOrdinals[StyleElement.i.ordinal()] = 21;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.styleSheetOrdinals[StyleElement.u.ordinal()] = 22;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.styleSheetOrdinals[StyleElement.strike.ordinal()] = 23;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.styleSheetOrdinals[StyleElement.color.ordinal()] = 24;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // StyleElement.horizontal gets 25 and vertical gets 26, the reverse of
            // StyleAttribute's 24 and 23.
            EnumSwitchMaps.styleSheetOrdinals[StyleElement.horizontal.ordinal()] = 25;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.styleSheetOrdinals[StyleElement.vertical.ordinal()] = 26;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // font gets 27, while the plural fonts got 2. fill (28) and border (29) pair with
            // fills (3) and borders (4) in the same way.
            EnumSwitchMaps.styleSheetOrdinals[StyleElement.font.ordinal()] = 27;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.styleSheetOrdinals[StyleElement.fill.ordinal()] = 28;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.styleSheetOrdinals[StyleElement.border.ordinal()] = 29;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // numFmt gets 30, the highest label for StyleElement.
            EnumSwitchMaps.styleSheetOrdinals[StyleElement.numFmt.ordinal()] = 30;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        // Created before its writes and sized from WorkbookElement.values().length. This is the
        // smallest multi-entry table after the relationship attributes, with labels 1 to 9.
        workbookElementOrdinals = new int[WorkbookElement.values().length];
        try {
            EnumSwitchMaps.workbookElementOrdinals[WorkbookElement.fileVersion.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // workbookPr gets 2, after fileVersion at 1.
            EnumSwitchMaps.workbookElementOrdinals[WorkbookElement.workbookPr.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.workbookElementOrdinals[WorkbookElement.bookViews.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // sheets gets 4, after bookViews at 3.
            EnumSwitchMaps.workbookElementOrdinals[WorkbookElement.sheets.ordinal()] = 4;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.workbookElementOrdinals[WorkbookElement.workbookProtection.ordinal()] = 5;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // WorkbookElement.definedNames gets 6, while PartElement.definedNames got 81.
            EnumSwitchMaps.workbookElementOrdinals[WorkbookElement.definedNames.ordinal()] = 6;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.workbookElementOrdinals[WorkbookElement.externalReferences.ordinal()] = 7;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.workbookElementOrdinals[WorkbookElement.pivotCaches.ordinal()] = 8;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // calcPr gets 9, the last WorkbookElement label. If calcPr could not be resolved, its
            // slot would stay 0 and no other label would change.
            EnumSwitchMaps.workbookElementOrdinals[WorkbookElement.calcPr.ordinal()] = 9;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        // Sized from WorkbookAttribute.values().length, so this table is indexed by workbook
        // attributes despite the field name.
        workbookChildOrdinals = new int[WorkbookAttribute.values().length];
        try {
            // WorkbookAttribute.name gets 1, the same value that NameAttribute.name got in
            // nameOrdinals. The two values live in separate arrays, so they cannot clash.
            EnumSwitchMaps.workbookChildOrdinals[WorkbookAttribute.name.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.workbookChildOrdinals[WorkbookAttribute.sheetId.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.workbookChildOrdinals[WorkbookAttribute.state.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // WorkbookAttribute.r_id gets 4, while PartAttribute.r_id got 73.
            EnumSwitchMaps.workbookChildOrdinals[WorkbookAttribute.r_id.ordinal()] = 4;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // calcId gets 5, and calcMode, refMode, calcOnSave and concurrentCalc follow as 6 to
            // 9.
            EnumSwitchMaps.workbookChildOrdinals[WorkbookAttribute.calcId.ordinal()] = 5;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.workbookChildOrdinals[WorkbookAttribute.calcMode.ordinal()] = 6;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.workbookChildOrdinals[WorkbookAttribute.refMode.ordinal()] = 7;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.workbookChildOrdinals[WorkbookAttribute.calcOnSave.ordinal()] = 8;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.workbookChildOrdinals[WorkbookAttribute.concurrentCalc.ordinal()] = 9;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.workbookChildOrdinals[WorkbookAttribute.rupBuild.ordinal()] = 10;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.workbookChildOrdinals[WorkbookAttribute.lowestEdited.ordinal()] = 11;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.workbookChildOrdinals[WorkbookAttribute.lastEdited.ordinal()] = 12;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.workbookChildOrdinals[WorkbookAttribute.codeName.ordinal()] = 13;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // activeTab gets 14, and the following writes give firstSheet through yWindow labels
            // 15 to 22.
            EnumSwitchMaps.workbookChildOrdinals[WorkbookAttribute.activeTab.ordinal()] = 14;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.workbookChildOrdinals[WorkbookAttribute.firstSheet.ordinal()] = 15;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.workbookChildOrdinals[WorkbookAttribute.minimized.ordinal()] = 16;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.workbookChildOrdinals[WorkbookAttribute.showSheetTabs.ordinal()] = 17;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.workbookChildOrdinals[WorkbookAttribute.tabRatio.ordinal()] = 18;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.workbookChildOrdinals[WorkbookAttribute.windowHeight.ordinal()] = 19;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.workbookChildOrdinals[WorkbookAttribute.windowWidth.ordinal()] = 20;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // WorkbookAttribute.xWindow gets 21, while PartAttribute.xWindow got 96.
            EnumSwitchMaps.workbookChildOrdinals[WorkbookAttribute.xWindow.ordinal()] = 21;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.workbookChildOrdinals[WorkbookAttribute.yWindow.ordinal()] = 22;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.workbookChildOrdinals[WorkbookAttribute.lockStructure.ordinal()] = 23;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.workbookChildOrdinals[WorkbookAttribute.lockWindows.ordinal()] = 24;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // workbookPassword gets 25, after lockStructure (23) and lockWindows (24).
            EnumSwitchMaps.workbookChildOrdinals[WorkbookAttribute.workbookPassword.ordinal()] = 25;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.workbookChildOrdinals[WorkbookAttribute.localSheetId.ordinal()] = 26;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // WorkbookAttribute.hidden gets 27, while StyleAttribute.hidden got 22 and
            // PartAttribute.hidden got 5.
            EnumSwitchMaps.workbookChildOrdinals[WorkbookAttribute.hidden.ordinal()] = 27;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // function gets 28, and functionGroupId gets 29 on the next write.
            EnumSwitchMaps.workbookChildOrdinals[WorkbookAttribute.function.ordinal()] = 28;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.workbookChildOrdinals[WorkbookAttribute.functionGroupId.ordinal()] = 29;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            EnumSwitchMaps.workbookChildOrdinals[WorkbookAttribute.vbProcedure.ordinal()] = 30;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // cacheId gets 31, the highest label in this table.
            EnumSwitchMaps.workbookChildOrdinals[WorkbookAttribute.cacheId.ordinal()] = 31;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        // Created and filled with a single write. Every RelationshipElement ordinal is still a
        // valid index because the length comes from values().
        relationshipElementOrdinals = new int[RelationshipElement.values().length];
        try {
            // Relationship gets 1. Every other slot of this array stays 0.
            EnumSwitchMaps.relationshipElementOrdinals[RelationshipElement.Relationship.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        // The last array this block creates. It has to be assigned before the four writes below,
        // and because it is a blank final it cannot be reassigned anywhere else.
        relationshipAttrOrdinals = new int[RelationshipAttribute.values().length];
        try {
            // Type gets 1. Its slot is RelationshipAttribute.Type.ordinal(), so the label stays
            // with Type even if the enum's constants are reordered.
            EnumSwitchMaps.relationshipAttrOrdinals[RelationshipAttribute.Type.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // Id gets 2, while PartAttribute.id got 81.
            EnumSwitchMaps.relationshipAttrOrdinals[RelationshipAttribute.Id.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // Target gets 3, and TargetMode follows with 4.
            EnumSwitchMaps.relationshipAttrOrdinals[RelationshipAttribute.Target.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            // TargetMode gets 4, the last write of the block. Once the block finishes, all ten
            // tables are complete before any other code can read them, because the JVM does not
            // expose a class to other threads until its static initialization has finished.
            EnumSwitchMaps.relationshipAttrOrdinals[RelationshipAttribute.TargetMode.ordinal()] = 4;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
    }
}
