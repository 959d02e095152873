package com.selnotia.sheet;

/**
 * The element and attribute names of the SpreadsheetML and package parts that the streaming
 * readers understand, one enum for each kind of part. A constant named prefix_local stands for a
 * prefixed name (see XmlMapping); EnumSwitchMaps numbers the constants for the readers' switches.
 */
public final class XlsxSchema {

    private XlsxSchema() {
    }

    public enum RelationshipElement {
        Relationship;
    }

    public enum RelationshipAttribute {
        Type, Id, Target, TargetMode;
    }

    public enum WorkbookElement {
        workbook, fileVersion, workbookPr, bookViews, workbookView, sheets, sheet,
        workbookProtection, definedNames, definedName, calcPr, externalReferences,
        externalReference, pivotCaches, pivotCache
    }

    public enum WorkbookAttribute {
        appName, lastEdited, lowestEdited, rupBuild, codeName,
        name, sheetId, state, r_id, activeTab, firstSheet, minimized, showSheetTabs, tabRatio,
        windowHeight, windowWidth, xWindow, yWindow,
        lockStructure, lockWindows, workbookPassword,
        localSheetId, hidden, function, functionGroupId, vbProcedure,
        cacheId,
        calcId, calcMode, refMode, calcOnSave, concurrentCalc
    }

    public enum StyleElement {
        styleSheet,
        numFmts,
        numFmt,
        borders,
        border,
        top,
        left,
        right,
        bottom,
        horizontal,
        vertical,
        diagonal,
        color, // CT_Color
        fills,
        fill, // CT_Fill
        patternFill, // CT_PatternFill
        bgColor, // CT_Color
        fgColor, // CT_Color
        fonts,
        font, // CT_Font
        // children of font
        b, charset, condense, extend,
        family, // CT_FontFamily
        name, i, outline, scheme, shadow, strike, sz,
        u, // CT_UnderlineProperty
        vertAlign, // CT_VerticalAlignFontProperty
        cellStyleXfs,
        xf, // CT_Xf
        alignment, // CT_CellAlignment
        protection, // CT_CellProtection
        cellStyles,
        cellStyle, // CT_CellStyle
        cellXfs,
        colors,
        indexedColors,
        rgbColor, // CT_Color
        dxfs, // CT_Dxfs
        dxf, // CT_Dxf
        extLst,
        rFont,
        gradientFill,
        stop,
        tableStyles,
        tableStyle,
        tableStyleElement,
    }

    public enum StyleAttribute {
        // numFmts
        numFmtId, formatCode, 
        // fonts
        count,
        // border
        diagonalDown, diagonalUp, outline,
        // color
        style,
        // fills
        patternType,
        val,
        // cellXfs
        applyAlignment, applyBorder, applyFill, applyFont, applyNumberFormat, applyProtection, borderId, fillId, fontId,
        pivotButton,
        quotePrefix,
        xfId,
        // cellStyles
        name, builtinId, iLevel, hidden, customBuiltin,
        // alignment
        horizontal, indent, justifyLastLine, readingOrder, relativeIndent, 
        shrinkToFit, textRotation, vertical, wrapText,
        // protection
        locked,
        // colors
        rgb,
        type,
        top,
        bottom,
        left,
        right,
        degree,
        // dxf
        dxfId,
        defaultPivotStyle, defaultTableStyle,
        
        pivot,
        
        size,
       
    }

    public enum DocPropsElement {
        // summary strings
        cp_category, dcterms_created, dc_creator, dc_description, cp_keywords, cp_lastModifiedBy, cp_lastPrinted,
        dcterms_modified, dc_subject, dc_title,
        // docProp summary
        Properties, property, vt_lpwstr, vt_lpstr, vt_filetime, vt_r8, vt_i4, vt_int, vt_bool,
        Application, Characters, Company, Lines, Manager, MMClips, Notes, Pages, Paragraphs,
        PresentationFormat, Template, TotalTime, Words, HyperlinkBase, DocSecurity, ScaleCrop,
        HeadingPairs, TitlesOfParts, LinksUpToDate, SharedDoc, HyperlinksChanged, AppVersion
    }

    public enum NameAttribute {
        name;
    }

    /** 
     * Worksheet element names.
     */
    public enum PartElement {
        worksheet,chartsheet,dimension, sheetViews, sheetView, sheetFormatPr, sheetData, row, c,
        f, is, v, pageMargins, drawing, conditionalFormatting, cfRule, formula, cols, col, hyperlinks,
        hyperlink, pane, selection, autoFilter, filterColumn, customFilters, customFilter,
        filters, filter, top10, pageSetup, sheetPr, pageSetUpPr, outlinePr, rowBreaks, colBreaks, brk, headerFooter, 
        oddFooter, oddHeader, evenFooter, evenHeader, firstFooter, firstHeader,
        printOptions, mergeCells, mergeCell, sheetProtection, tabColor, r, rPr, t, 
        color, b, i, u, strike, shadow, sz, name, charset, rFont, si, colorScale, dataBar, iconSet, 
        cfvo, dataValidations, dataValidation, formula1, formula2, 
        legacyDrawing,
        legacyDrawingHF,
        controls,
        control,
        externalBook,
        sheetNames,
        sheetName,
        sheetDataSet,
        definedNames,
        definedName,
        mc_AlternateContent, 
        vertAlign, family, scheme, outline,tableParts,tablePart,ignoredErrors,ignoredError
    };

    /** 
     * Worksheet attribute names.
     */
    public enum PartAttribute {
        ref, tabSelected, workbookViewId, defaultRowHeight, defaultColWidth, r, spans, t, left, 
        right, top, bottom, header, footer, aca, bx, ca, del1, del2, dt2D, dtr, r1, r2, 
        si, r_id, sqref, dxfId, operator, type, priority, stopIfTrue, bestFit, collapsed, 
        customWidth, customHeight, hidden, max, min, outlineLevel, style, width, tooltip,
        location, showFormulas, showGridLines, showZeros, showRowColHeaders, showOutlineSymbols, 
        zoomScale, topLeftCell, rightToLeft, defaultGridColor, activePane, state, xSplit, 
        ySplit, activeCell, activeCellId, pane, ht, s, customFormat, colId, blank, val, and,
        filterVal, percent,  blackAndWhite, copies, firstPageNumber, fitToHeight, fitToWidth, orientation,
        pageOrder, paperSize, scale, codeName, enableFormatConditionsCalculation, filterMode, published,
        syncHorizontal, syncRef, syncVertical, transitionEntry, transitionEvaluation, autoPageBreaks,
        fitToPage, applyStyles, summaryBelow, summaryRight,    count, manualBreakCount,
        id, display, gridLines, gridLinesSet, headings, horizontalCentered, verticalCentered,
        password, autoFilter, deleteColumns, deleteRows, formatCells, formatColumns, formatRows,
        insertColumns, insertHyperlinks, insertRows, objects, pivotTables, scenarios, selectLockedCells,
        selectUnlockedCells, sheet, sort, zoomToFit, windowProtection, indexed, rgb, theme, tint,
        minLength, maxLength, showValue, iconSet, reverse, disablePrompts, xWindow, yWindow, allowBlank,
        error, errorStyle, errorTitle, prompt, promptTitle, showDropDown, showErrorMessage, showInputMessage,
        name, shapeId, text, view, zoomScalePageLayoutView, auto, alignWithMargins, differentFirst, differentOddEven, 
        scaleWithDoc, pivot, numberStoredAsText
    }
}
