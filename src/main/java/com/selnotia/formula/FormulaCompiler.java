package com.selnotia.formula;

import com.selnotia.biff.BiffBook;
import com.selnotia.biff.BookName;
import com.selnotia.biff.CellRange2;
import com.selnotia.biff.Dependent;
import com.selnotia.biff.Evaluation;
import com.selnotia.biff.FormulaReader;
import com.selnotia.biff.FormulaWriter;
import com.selnotia.biff.SheetData;
import com.selnotia.biff.ShortListBuffer;
import com.selnotia.biff.TableResolver;
import com.selnotia.biff.WorksheetTable;
import com.selnotia.biff.XlsReader;
import com.selnotia.biff.XlsWriter;
import com.selnotia.io.ByteEncoder;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.IndexArray;
import com.selnotia.util.Matrix;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.ReferenceException;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.TextBuilder;

import java.io.File;
import java.io.IOException;

class FormulaCompiler extends RecordWriter implements FormulaReader, FormulaWriter, com.selnotia.sheet.Compressor {

    public AddinState[] tokens;
    TokenVisitor book;
    Converter converter;
    FuncTable funcTable;
    int dataLength;
    int parsedEnd;
    MatrixCell tokenBuffer;
    LoadOptions currentSheet;
    LoadOptions lastSheet;
    IndexArray sheetList;
    IndexArray refList;
    IndexArray rangeList;
    RangeRef currentRef;
    ShortListBuffer listBuffer;
    IndexArray funcList;
    int nameCount;
    int endLimit;
    int size;
    int flags;
    byte[] buffer;
    FormulaToken emptyTokens;
    static MatrixCell defaultCell;

    @Override
    public Copyable2 newInstance(CopyInfo copyinfo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(Constraint constraint, CopyInfo copyinfo) {
        throw new UnsupportedOperationException();
    }

    public final int getStartOffset() {
        return 0;
    }

    public Evaluation resolveToken(int whichTokens, int options) {
        AddinState e = tokens[whichTokens];
        return (options & 0x8000) != 0 ? converter.convertShared(e) : e;
    }

    public byte[] getBytes() {
        return data;
    }

    public int getDataLength() {
        return dataLength;
    }

    public int getSize() {
        return this.size;
    }

    /** The tokens of a formula for the cell at row, col, as a binary workbook part keeps them. */
    private byte[] cellFormula;
    private int cellFormulaTokens;

    /**
     * The formula of the cell at row, col as a binary workbook part keeps it (CellParsedFormula):
     * its tokens, with the positions its references point to, then the size and data of its array
     * constants when it has any; returns 1.
     */
    public int compress(com.selnotia.sheet.CellAnchor formula, int row, int col, int options, int valid) {
        RecordWriter out = new RecordWriter();
        out.version = mode == 3 ? 3 : 0;
        out.options = 8192;
        out.setBase(row, col);
        for (FormulaToken t = ((AddinState) formula).firstToken; t != null; t = t.next) {
            out.writeTokenRef(t);
            t.write(out);
            for (int p = t.getParenCount(); p > 0; p--)
                out.writeByte(0x15);
        }
        int extra = out.arrayWriter != null ? out.arrayWriter.pos : 0;
        cellFormulaTokens = out.pos;
        cellFormula = new byte[out.pos + (extra > 0 ? 4 + extra : 0)];
        System.arraycopy(out.data, 0, cellFormula, 0, out.pos);
        if (extra > 0) {
            cellFormula[out.pos] = (byte) extra;
            cellFormula[out.pos + 1] = (byte) (extra >> 8);
            cellFormula[out.pos + 2] = (byte) (extra >> 16);
            cellFormula[out.pos + 3] = (byte) (extra >> 24);
            System.arraycopy(out.arrayWriter.data, 0, cellFormula, out.pos + 4, extra);
        }
        return 1;
    }

    public byte[] getCompressed() {
        return cellFormula;
    }

    /** The length of the tokens of the last formula compressed. */
    public int getUncompressedSize() {
        return cellFormulaTokens;
    }

    /** The bytes to write for it: tokens, and the size and data of its array constants. */
    public int getCompressedSize() {
        return cellFormula != null ? cellFormula.length : 0;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public int parseFormulaTokens(Evaluation formula, int currentRow, int currentCol, int options, int valid) {
        int status = 0;
        rowBase = currentRow;
        colBase = currentCol;
        this.options = options;
        if( data == null )
            data = new byte[1<<10];
        if( extraBuf != null )
            extraBuf.count = 0;
        AddinState state = (AddinState)formula;
        pos = 0;
        if( state.isVolatile() )
            writeInt(281);
        FormulaToken ftoken = state.firstToken;
        do {
            if((valid & ftoken.getWriteFlags()) != 0) {
                if((valid & ftoken.getWriteDeleteFlags()) != 0) {
                    ftoken = this.emptyTokens;
                    pos = 0;
                    if( extraBuf != null )
                        extraBuf.count = 0;
                    status = 2;
                }
                else
                    status = 1;
            }
            this.writeShort(256);
            ftoken.write(this);
            this.writeTokenRef(ftoken.next);
            for( int num = ftoken.getParenCount(); num > 0; num--)
                this.writeByte(0x15);
            ftoken = ftoken.next;
        } while(ftoken != null);
        size = dataLength = pos;
        if(this.extraBuf != null && this.extraBuf.count > 0) {
            int length = this.extraBuf.count;
            this.writeShort(length);
            if(this.mode == 3) {
                this.writeInt(length);
                this.writeBytes(this.extraBuf.bytes, length);
                length += 4;
            }
            else {
                this.writeBytes(this.extraBuf.bytes, length);
            }
            size += length;
        }
        return status;
    }

    /**
     * A function newer than BIFF8 (such as SUMIFS), which XLSB numbers: its name from the add-in link
     * goes before its arguments, so that it is called by name through function 255, as the formula
     * text and XLS have it.
     */
    private boolean callByName(int funcCode, int argCount) {
        BaseFunction function = BaseFunction.getFunc(funcCode);
        if(function == null || !function.isAddin() || !function.isNewerThanBiff8())
            return false;
        RangeRef ref = book.refSpec(book.addWorkbookRef(null, true, null, biffBook), -2, -2); // the add-in link a file read names null
        converter.insertCallName(new ExternNameToken(ref, null, ref.sheet.externalName(function.getName(), -1), (short)0x39, getStartOffset()), argCount);
        return true;
    }

    public void addDefinedName(String name, boolean builtin, int flags) {
        AddinReference item = new AddinReference(book);
        item.builtin = builtin;
        if(currentSheet.isAddin) {
            BaseFunction function = BaseFunction.getAddin(this.funcTable, name, book.context);
            item.addin = function;
            item.className = (function==null || function.nameIndex<0) ? name:LocalizedNames.forContext(book.context).get(function.nameIndex);
        }
        else
            item.className = name;
        item.flags = flags;
        if(this.direct) {
            this.currentSheet.definedNames.add(item);
            item.setLegacyNewIndex(this.lastSheet.definedNames.indexOfOrAdd(item));
        }
        else {
            this.listBuffer.addElement();
            this.listBuffer.values[this.listBuffer.count-1] = (short)this.currentSheet.definedNames.append(item);
        }
    }

    public void addReference(int ref, int index, int sheetIndex, int offset1, int offset2) {
        if(this.refList == null)
            this.refList = new IndexArray(RangeRef.class);
        this.refList.ensureCapacity(ref, true);
        LoadOptions sheet = (LoadOptions)this.sheetList.get(sheetIndex);
        if(sheet.sheetNames.size() > 0) {
            if(offset1 >= 0)
                offset1 = sheet.getSheetName(offset1).getLegacyNewIndex();
            if(offset2 >= 0)
                offset2 = sheet.getSheetName(offset2).getLegacyNewIndex();
        }
        RangeRef item = new RangeRef(sheet, offset1, offset2);
        this.refList.set(index, item);
        item.setLegacyNewIndex(this.book.indexOfRange(this.book.getRange(this.book.getSheet(sheet.getLegacyNewIndex()), offset1, offset2)));
    }

    public Evaluation compileTokens(byte[] data, int offset, int length, int nameSize, SheetData sheet, int currentRow, int currentCol, int options) {
        final TokenVisitor book = this.book;
        final Converter converter = this.converter;
        this.data = data;
        this.pos = offset;
        this.dataLength = offset+length;
        this.endLimit = offset+nameSize;
        this.rowBase = currentRow;
        this.colBase = currentCol;
        this.options = options;
        // array constants follow the token stream
        int arrayPos = this.dataLength;
        boolean keepAuxData = (options&0x4000) != 0;
        int startRow=0, startCol=0;
        int endRow=0, endCol=0;
        if(readUnsignedShortAt(0) == 1) {
            this.skip(1);
            keepAuxData = true;
            int count = readIndexAt(0, true, false);
            this.skip(count);
            startRow=r1; startCol=c1;
            endRow=r2; endCol=c2;
        }
        converter.begin(keepAuxData);
        listBuffer = null;
        try {
            tokens:
            while(this.pos < this.dataLength) {
                short valid = this.readOpcode();
                short kind = readOpcodeKind(valid);
                switch(kind) {
                    case 0x15:
                        converter.addParentheses();
                        break;
                    case 0x16:
                        converter.addOperator((short)0x16, getStartOffset(), 1);
                        break;
                    case 0x17:
                        readStringInto(tokenBuffer.allocText(0), false);
                        converter.addConstant(tokenBuffer, getStartOffset());
                        break;
                    case 0x19: {
                        int attr = readByte();
                        int count = readShort();
                        if((attr&0x10) != 0) {
                            converter.addAttribute(1, getStartOffset());
                        }
                        else if(attr == 0 || (attr&0x08) != 0) {
                            converter.addSkip();
                        }
                        else if((attr&0x01) != 0) {
                            converter.markVolatile();
                        }
                        else if((attr&0x02) != 0) {
                            converter.addIf();
                        }
                        else if((attr&0x04) != 0) {
                            converter.addChoose();
                            skip((count+1)<<1);
                        }
                        break;
                    }
                    case 0x1a: {
                        int idx = readIndex(6);
                        listBuffer = getList(idx);
                        currentRef = readRefArea(idx, idx, idx);
                        skip(10);
                        break;
                    }
                    case 0x1b:
                        listBuffer = null;
                        skip(4);
                        break;
                    case 0x1c:
                        tokenBuffer.setError(MatrixCell.errorFromBiff(readByte()));
                        converter.addConstant(tokenBuffer, getStartOffset());
                        break;
                    case 0x1d:
                        tokenBuffer.setBoolean(readByte() != 0);
                        converter.addConstant(tokenBuffer, getStartOffset());
                        break;
                    case 0x1e:
                        tokenBuffer.setInt(readShort() & 0xffff);
                        converter.addConstant(tokenBuffer, getStartOffset());
                        break;
                    case 0x1f:
                        tokenBuffer.setNumber(readDouble());
                        converter.addConstant(tokenBuffer, getStartOffset());
                        break;
                    case 0x20: {
                        if(mode == 3)
                            skip(14);
                        else
                            skip(7);
                        Matrix rows = new Matrix();
                        if(arrayPos==dataLength && mode==3)
                            arrayPos += 4;
                        arrayPos = readArrayRows(arrayPos, rows);
                        converter.addArray(rows, false, valid, getStartOffset());
                        break;
                    }
                    case 0x21: {
                        int funcCode = (int)readUnsigned();
                        BaseFunction fixed = BaseFunction.getFunc(funcCode);
                        if(fixed != null && callByName(funcCode, fixed.m_nMinArgs))
                            converter.addVarFunction(255, fixed.m_nMinArgs + 1, (short)(valid + 1), getStartOffset());
                        else
                            converter.addFunction(funcCode, valid, getStartOffset());
                        break;
                    }
                    case 0x22: {
                        int argCount = readByte();
                        int funcCode = readShort();
                        if(BaseFunction.getFunc(funcCode) == null)
                            new BaseFunction("#FUNC!", -1, true, funcCode, 0, 30, (short)-1);
                        if(callByName(funcCode, argCount)) {
                            argCount++;
                            funcCode = 255;
                        }
                        converter.addVarFunction(funcCode, argCount, valid, getStartOffset());
                        break;
                    }
                    case 0x23: {
                        ExternNameToken name = null;
                        int nameIdx = readShortAt(0)-1;
                        if(!this.direct) {
                            skip(14);
                            if(currentRef != null) {
                                name = new ExternNameToken(currentRef, null, currentRef.sheet.getDefinedName(listBuffer.values[nameIdx]), (short)57, getStartOffset());
                                name.setClassFlags( (short) (valid&0x60) );
                            }
                        }
                        else {
                            skip(4);
                            // a function newer than BIFF8 called through a name of the book (_xlfn.IFERROR), as other programs write it
                            String text = biffBook.getName(nameIdx).getName();
                            if(text.regionMatches(true, 0, "_xlfn.", 0, 6) && BaseFunction.getAddin(funcTable, text, book.context) != null) {
                                RangeRef ref = book.refSpec(book.addWorkbookRef(null, true, null, biffBook), -2, -2);
                                name = new ExternNameToken(ref, null, ref.sheet.externalName(text.substring(6), -1), (short)0x39, getStartOffset());
                            }
                        }
                        converter.addNameToken(name!=null? name:new NameToken(biffBook.getName(nameIdx), valid, getStartOffset()), 1);
                        break;
                    }
                    case 0x24:
                        skip(readIndexAt(0, false, kind==0x2c));
                        converter.addRef(r1, c1, r3, c3, valid, getStartOffset());
                        break;
                    case 0x25:
                        skip(readIndexAt(0, true, kind==0x2d));
                        converter.addArea(r1, c1, r2, c2, r3, c3, r4, c4, valid, getStartOffset());
                        break;
                    case 0x26:
                    case 0x27:
                    case 0x28:
                    case 0x29:
                        this.skip(this.operandSize(kind));
                        break;
                    case 0x2a:
                    case 0x2b:
                        this.skip(this.direct ? this.operandSize(kind) : kind != 0x2a ? kind != 0x2b ? kind != 0x3c ? 20 : 17 : 6 : 3);
                        this.tokenBuffer.setError(MatrixCell.errorFromBiff(0x17));
                        this.converter.addConstant(this.tokenBuffer
                                , getStartOffset());
                        break;
                    case 0x2c: {
                        short relative = (short)(valid - 8);
                        skip(readIndexAt(0, false, kind==0x2c));
                        converter.addRef(r1, c1, r3, c3, relative, getStartOffset());
                        break;
                    }
                    case 0x2d: {
                        short relative = (short)(valid - 8);
                        skip(readIndexAt(0, true, kind==0x2d));
                        converter.addArea(r1, c1, r2, c2, r3, c3, r4, c4, relative, getStartOffset());
                        break;
                    }
                    case 0x2e:
                    case 0x2f:
                        skip(operandSize(kind));
                        break;
                    case 0x39: {
                        final int refIdx = readIndex(0);
                        int nameIdx;
                        RangeRef ref;
                        if(!this.direct) {
                            nameIdx = readShortAt(10)-1;
                            skip(24);
                            if(refIdx > 0) {
                                ShortListBuffer listRef = getList(refIdx);
                                LoadOptions target = book.getSheet(listRef.sheetIndex);
                                nameIdx = listRef.values[nameIdx];
                                ref = book.getRange(target, -2, -2);
                            }
                            else
                                ref = readRefArea(-1, -2, -2);
                        }
                        else {
                            nameIdx = readShortAt(2)-1;
                            skip(6);
                            RangeRef local = (RangeRef)this.refList.get(refIdx);
                            if(local.sheet.book != this.biffBook)
                                nameIdx = local.sheet.getDefinedName(nameIdx).getLegacyNewIndex();
                            ref = book.getRangeAt(local.getLegacyNewIndex());
                        }
                        BookName bookName = null;
                        AddinReference addinName = null;
                        if(ref.sheet.book == this.biffBook)
                            bookName = this.biffBook.getName(nameIdx);
                        else
                            addinName = ref.sheet.getDefinedName(nameIdx);
                        converter.addNameToken(new ExternNameToken(ref, bookName, addinName, valid, getStartOffset()), 1);
                        break;
                    }
                    case 0x3a:
                    case 0x3b:
                    case 0x3c:
                    case 0x3d: {
                        boolean weak = kind==0x3b || kind==0x3d;
                        int refIdx = readIndex(0);
                        int headerSize = 2, indexAt = 2;
                        RangeRef ref;
                        if( !this.direct ) {
                            ref = this.readRefArea((short)refIdx, readIndex(10), readIndex(12));
                            indexAt = 14;
                            headerSize = 14;
                        }
                        else {
                            RangeRef local;
                            if(this.refList != null && (local=(RangeRef)this.refList.get(refIdx)) != null)
                                ref = book.getRangeAt(local.getLegacyNewIndex());
                            else
                                ref = book.getRange(book.getLocalSheet(this.biffBook, false, null, this.biffBook), 0, 0);
                        }
                        skip(readIndexAt(indexAt,weak,(options&0x2000)==0)); // the offset, headerSize, is counted in
                        if(kind >= 0x3c) { // a reference to cells deleted: #REF!, as in the sheet's own formulas
                            tokenBuffer.setError(MatrixCell.errorFromBiff(0x17));
                            converter.addConstant(tokenBuffer, getStartOffset());
                        }
                        else if(weak)
                            converter.addExternArea(ref, r1, c1, r2, c2, r3, c3, r4, c4, valid, getStartOffset());
                        else
                            converter.addExternRef(ref, r1, c1, r3, c3, valid, getStartOffset());
                        break;
                    }
                    case 0x0880:
                        converter.addRawValue(readInt(), getStartOffset());
                        break;
                    case 0x09A0: {
                        int idx = readShort();
                        converter.addUserFunction((idx>=0 && idx<this.funcList.size() ? (FuncToken)this.funcList.get(idx) : null)
                                , valid, getStartOffset());
                        break;
                    }
                    case 0x0A80:
                        readShort();
                        break;
                    case 0x1918:
                        this.encodeFunction();
                        break;
                    default: {
                        OpcodeEntry entry = OpcodeEntry.first;
                        for(; entry != null; entry = entry.next)
                            if(entry.opcode == valid)
                                break;
                        if(entry == null) {
                            // unknown opcode: the formula becomes an error value and parsing stops
                            converter.begin(keepAuxData);
                            tokenBuffer.setType((short)8);
                            converter.addConstant(tokenBuffer, 0);
                            break tokens;
                        }
                        converter.addOperation(entry, getStartOffset());
                        break;
                    }
                } // switch
            } // while
            parsedEnd = arrayPos;
            if((options&0x8000)!=0)
                converter.applyCurrentCell();
            AddinState result = converter.build();
            if(keepAuxData)
                result.setBounds(book, startRow, startCol, endRow, endCol);
            if(result.isVolatile())
                book.addVolatileBook(biffBook);
            return result;
        } catch (Throwable e) {
            converter.begin(false);
            tokenBuffer.setType((short)8);
            converter.addConstant(tokenBuffer, 0);
            return converter.build();
        }
    }

    private void encodeFunction() {
        int pos = readShort();
        int makeTable = readByte();
        int immediate = readByte();
        int prompt = readInt();
        int localIdx = readShort();
        int globalIdx = readShort();
        int rowOffset = makeTable&0x03;
        int colOffset = makeTable>>2;
        int makeTableFlag = (immediate&0x01)!=0 ? 1 : 0;
        int promptFlag = (immediate&0x02)!=0 ? 1 : 0;
        int recalcBehavior = immediate>>2&0x03;
        int nameFlag = (immediate&0x10)!=0 ? 1 : 0;
        int calcExpFlag = (immediate&0x20)!=0 ? 1 : 0;
        // prompt is the table's id; colOffset its rows (1 all, 2 the header, 8 the totals, else the
        // data); rowOffset 0 all its columns, 1 column localIdx, 2 columns localIdx to globalIdx
        int rows = colOffset & 0x1f;
        this.resolveFunctionTypes(prompt, rows == 1 || rows == 2 ? rows : rows == 8 ? 3 : 0, rowOffset == 0 ? 0 : localIdx + 1,
                rowOffset == 2 ? globalIdx - localIdx : 0);
        RangeRef local;
        RangeRef ref;
        if(this.refList != null && (local=(RangeRef)this.refList.get(pos)) != null) {
            ref = this.book.getRangeAt(local.getLegacyNewIndex());
        }
        else {
            ref = this.book.getRange(book.getLocalSheet(this.biffBook, false, null, this.biffBook), 0, 0);
        }
        int absolute = 1;
        int opcode = 59;
        int start = getStartOffset();
        if(absolute != 0)
            converter.addTableFunction(ref, prompt, rowOffset, colOffset, localIdx, globalIdx, r1, c1, r2, c2, r3, c3, r4, c4
                    , (short)opcode, start);
        else
            converter.addExternRef(ref, r1, c1, r3, c3, (short)58, getStartOffset());
    }

    private void resolveFunctionTypes(final int id, final int rows, final int column, int moreColumns) {
        final TableResolver resolver = new TableResolver(this.biffBook);
        final WorksheetTable ctx = resolver.findTable(id);
        if(ctx != null) {
            CellRange2 range = resolver.resolveRange(ctx, rows, column, r1);
            if(!range.isEmpty()) {
                r1 = range.getFirstRow();
                r2 = range.getLastRow();
                c1 = range.getFirstColumn();
                c2 = range.getLastColumn() + moreColumns;
            }
        }
        resolver.close();
    }

    public int getParsedEnd(){
        return this.parsedEnd;
    }

    public void readExternSheets(XlsReader stream) throws Exception {
        int numOfExterns = stream.readRecordCount();
        if( numOfExterns > 0 ){
            this.buffer = new byte[384];
            this.tokens = new AddinState[numOfExterns];
            for( int i=0; i<numOfExterns; i++ ) {
                int startPos = stream.readLength();
                int endPos = stream.readLength();
                if( endPos > this.buffer.length )
                    this.buffer = new byte[endPos];
                stream.readFully(this.buffer, 0, endPos);
                this.tokens[i] = (AddinState)compileTokens(this.buffer, 0, startPos, endPos, null, 0, 0, 0);
            }
        }
    }

    public void addExternSheet( boolean biffEmulated, boolean local, String externSheetName, String[] tableNames ) {
        if( this.sheetList == null )
            this.sheetList = new IndexArray(LoadOptions.class);
        LoadOptions sheet = new LoadOptions(book);
        sheet.isAddin = local;
        sheet.setName((externSheetName));
        if( !local ) {
            sheet.book = biffEmulated ? biffBook : book.books.find(externSheetName);
        }
        // register the sheet names of the external book
        int namesSize = tableNames==null ? 0:tableNames.length;
        for( int i=0; i<namesSize; i++ ) {
            LegacyIndexMapping sn = new LegacyIndexMapping(book, tableNames[i]);
            sheet.sheetNames.add(sn);
            sn.setLegacyNewIndex(i);
        }
        int newIndex = book.sheetTable.add(sheet);
        sheet.setLegacyNewIndex(newIndex);
        lastSheet = book.getSheet(newIndex);
        lastSheet.attach(this.biffBook);
        // a link to another book is never the book read, though the two have one name
        if (!biffEmulated && lastSheet.book == this.biffBook)
            lastSheet.book = null;
        if(lastSheet != sheet) {
            for(int i=0; i<namesSize; i++) {
                LegacyIndexMapping sn = sheet.getSheetName(i);
                sn.setLegacyNewIndex(lastSheet.indexOfSheet(sn.name));
            }
        }
        this.sheetList.add(sheet);
        this.currentSheet = sheet;
        book.refreshSheets();
    }

    public void resetState(SheetData sheet, boolean full) {
        TokenVisitor book = this.book;
        boolean changed = false;
        if( !full && sheet==null) {
            int extBooks = this.biffBook.getExternCount();
            while( extBooks-- > 0 ) {
                if( this.biffBook.getExtern(extBooks).link != null ) {
                    changed = true;
                    for( int i=0; i<this.biffBook.getSheetCount(); i++ )
                        book.markSheetRange(this.biffBook, i, i, this.biffBook);
                }
            }
        }
        book.beginCollect();
        book.hasLocalRefs = false;
        book.names.reset();
        book.sheetTable.resetIndices();
        book.addBook(this.biffBook);
        book.rangeTable.resetIndices();
        book.externUsage.resetIndices();
        book.addinUsage.resetIndices();
        book.macroUsage.resetIndices();
        book.linkUsage.resetIndices();
        try {
            this.biffBook.collectNames(true, true, sheet, full, false, false, (short)1);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return;
        }

        if(changed) {
            for( int i=0; i<this.biffBook.getSheetCount(); i++ )
                book.findRange(book.findSheet(this.biffBook), i, i).setUsedIndexFlag();
        }
        if(full) {
            int rangeCount = book.getRangeCount();
            for(int i=rangeCount; i-->0; ) {
                RangeRef ref = book.getRangeAt(i);
                if(ref.isUsedIndexFlag())
                    ref.sheet.setUsedIndexFlag();
            }
            int sheetCount = book.getSheetCount();
            for(int i=sheetCount; i-->0; ) {
                LoadOptions info = book.getSheet(i);
                if(info.isUsedIndexFlag()) {
                    info.definedNames.renumberLegacy(0);
                    info.sheetNames.renumberLegacy(info.sheetNames.size());
                }
            }
            this.nameCount = book.names.count();
            book.sheetTable.assignIndices(0);
            book.rangeTable.assignIndices(0);
        }
        else {
            // sheets and their sheet names share one running index
            flags = book.hasLocalRefs ? 1 : 0;
            for( int i=0; i<book.getSheetCount(); i++ ) {
                LoadOptions sheetOrRef = book.getSheet(i);
                if( sheetOrRef.isUsedIndexFlag() )
                    sheetOrRef.setLegacyNewIndex(flags++);
                for( int j=0; j<sheetOrRef.getSheetNameCount(); j++ ) {
                    LegacyIndexMapping sn = sheetOrRef.getSheetName(j);
                    if( sn.isUsedIndexFlag() )
                        sn.setLegacyNewIndex(flags++);
                }
                sheetOrRef.definedNames.renumberLegacy(0);
            }
        }
        this.flagged |= book.externUsage.assignIndices(0)>0 && (this.keepRaw || !legacyMode);
        this.flagged |= book.addinUsage.assignIndices(0)>0 && (this.keepRaw || !legacyMode);
        this.flagged |= book.macroUsage.assignIndices(0)>0 && (this.keepRaw || !legacyMode);
        this.flagged |= book.linkUsage.assignIndices(0)>0 && (this.keepRaw || !legacyMode);
    }

    public void finish() {
        this.resetState(null, true);
    }

    public void writeTokenRecord(XlsWriter stream, Dependent cell) throws Exception {
        ((AreaReference)cell).writeTo(stream, cell);
     }

    public void writeSheetRecords(XlsWriter s) throws Exception {
        TextBuffer encoder = this.biffBook.getResources().takeTextBuffer();
        final TokenVisitor book = this.book;
        for(int i=0; i<book.getSheetCount(); i++) {
            final LoadOptions sheet = book.getSheet(i);
            if( !sheet.isLegacyNewIndexDefined() )
                continue;
            dataLength = 0;
            s.beginRecord(430);
            if(sheet.book == this.biffBook) {
                s.writeShort((short)this.biffBook.getSheetCount());
                s.writeByte((byte)0x01);
                s.writeByte((byte)0x04);
            }
            else { if( sheet.isAddin ) {
                s.writeShort((short)1);
                s.writeByte((byte)0x01);
                s.writeByte((byte)0x3A);
            }
            else {
                boolean unicode = sheet.isUnicode();
                ByteEncoder stream = s.textBuffer;
                encoder.reset(sheet.getName());
                if(unicode) {
                        stream.start('\u0001');
                        stream.append('\u0005');
                        stream.append((char)sheet.getName().length());
                        stream.appendString(sheet.getName());
                }
                else {
                    // encode the path of the external book
                    stream.start('\u0001');
                    for( ; !encoder.atEnd(); ) {
                        char c = encoder.current();
                        if( isPathSeparator(c) ) {
                            if(encoder.peek(1) == c) {
                                // this is a UNC path
                                stream.append('\u0001');
                                stream.append('@');
                                encoder.advance();
                            }
                            else if( encoder.position == 0 )
                                stream.append('\u0002');
                            else
                                stream.append('\u0003');
                            encoder.advance();
                        }
                        else if(c=='.' && (encoder.position==0 || this.isPathSeparator(encoder.peek(-1)) || encoder.peek(-1)==':') && encoder.peek(1)=='.'
                                && this.isPathSeparator(encoder.peek(2))) {
                            stream.append('\u0004');
                            encoder.position += 3;
                        }
                        else if( (c>='A' && c<='Z' || c>='a' && c<='z') && encoder.peek(1)==':' ) {
                            stream.append('\u0001');
                            stream.append(Character.toUpperCase(c));
                            encoder.position += encoder.peek(2)!='\\' ? 2:3;
                        }
                        else {
                            stream.append(c);
                            encoder.advance();
                        }
                    }
                }
                s.writeShort((short)sheet.sheetNames.size());
                s.writeText(stream);
                for( int j=0; j<sheet.sheetNames.size(); j++ ) {
                    LegacyIndexMapping sn = sheet.getSheetName(j);
                    s.writeString(sn.name);
                }
            }}
            s.endRecord();
            // write the names of this entry
            for(int j=0; j<sheet.getDefinedNameCount(); j++) {
                AddinReference name = sheet.getDefinedName(j);
                if( !name.isLegacyNewIndexDefined() )
                    continue;
                s.beginRecord(35);
                String fancyName = name.className;
                // a function newer than BIFF8 is named with the prefix _xlfn., which the reader takes off
                if (sheet.isAddin && name.addin != null && name.addin.isNewerThanBiff8() && !fancyName.regionMatches(true, 0, "_xlfn.", 0, 6))
                    fancyName = "_xlfn." + name.addin.getName().toUpperCase();
                s.writeShort((short)XlsWriter.nameOptions(name.builtin));
                s.writeKeyShortcut(0); // key shortcut
                s.writeByte((byte)s.measureString(fancyName, 255));
                s.markFormulaStart();
                int len = s.writeFormula(name.state, 0, 0, 0);
                if( len > 0 ) {
                    s.writeShort((short)len);
                    s.finishFormula();
                }
                else {
                    if(sheet.isAddin)
                        s.writeShort((short)0);
                    else {
                        // names without formula get an error constant
                        s.writeShort((short)2);
                        s.writeByte((byte)0x1C); // tErr
                        s.writeByte((byte)0x17); // #REF!
                    }
                }
                s.endRecord();
            }
        }
        int refCount = 0;
        int rangeCount = book.getRangeCount();
        for(int i=rangeCount; i-->0; )
            if( book.getRangeAt(i).isLegacyNewIndexDefined() )
                ++refCount;
        if(refCount > 0) {
            s.beginRecord(23);
            s.writeShort((short)refCount);
            for(int i=0; i<rangeCount; i++) {
                RangeRef ref = book.getRangeAt(i);
                if( !ref.isLegacyNewIndexDefined() )
                    continue;
                LoadOptions sheet = ref.sheet;
                s.writeShort((short)sheet.getLegacyNewIndex());
                int index = ref.startIndex;
                for(int j=0; j<2; j++) {
                    if(sheet.book != this.biffBook && index >= 0)
                        index = sheet.getSheetName(index).getLegacyNewIndex();
                    s.writeShort((short)index);
                    index = ref.endIndex;
                }
            }
            s.endRecord();
        }
        this.biffBook.getResources().releaseTextBuffer(encoder);
    }

    FormulaCompiler(TokenVisitor book, BiffBook biffBook, short mode, boolean keepRaw) {
        this.book = book;
        this.converter = book.createConverter();
        int functionSet = book.context.getFunctionSet();
        switch(mode) {
            case 1:
                functionSet = 1073745120;
                break;
            case 2:
                functionSet = 1073748288;
                break;
            case 3:
                functionSet = 1073749312;
                break;
            default:
                break;
        }
        this.funcTable = FuncTable.create(book.context, functionSet);
        this.biffBook = biffBook;
        this.mode = mode;
        this.direct = mode == 2 | mode == 5 | (legacyMode = mode == 3);
        this.keepRaw = keepRaw;
        this.tokenBuffer = new MatrixCell();
        maxRows = 1073741823;
        maxCols = 32767;
        minRowOffset = 0;
        minColOffset = 0;
        switch(mode) {
            case 1:
            case 4:
                maxRows = 16383;
                maxCols = 255;
                minRowOffset = -8192;
                minColOffset = -128;
                break;
            case 2:
            case 5:
                maxRows = 65535;
                maxCols = 255;
                minRowOffset = -32768;
                minColOffset = -128;
                break;
            case 3:
                maxRows = 1048575;
                maxCols = 16383;
                break;
            default:
                break;
        }
        defaultCell = new MatrixCell();
        defaultCell.setType((short)7);
        this.emptyTokens = new ConstantToken(defaultCell, 0);
    }

    int readArrayRows(int offset, Matrix rows) {
        if(mode == 3)
            return readArrayRowsBiff12(offset, rows);
        int savedPos = this.pos;
        this.pos = offset;
        int cols = readByte() + 1;
        int rowCount = readShort() + 1;
        if(!direct) {
            if(--cols == 0)
                cols = 256;
            rowCount--;
        }
        if(rowCount > 0 && cols > 0 && this.pos + rowCount*cols <= endLimit) {
            rows.resize(rowCount, cols);
            for(int i=0; i<rowCount; i++) {
                MatrixCell[] cells = rows.getRow(i);
                for(int j=0; j<cols; j++) {
                    MatrixCell cell = cells[j];
                    switch((short)readByte()) {
                        case 1:
                            cell.setNumber(readDouble());
                            break;
                        case 2:
                            readStringInto(cell.allocText(0), true);
                            break;
                        case 4:
                            cell.setBoolean(readByte() != 0);
                            this.pos += 7;
                            break;
                        case 16:
                            cell.setError(MatrixCell.errorFromBiff(readByte())); // the file numbers the errors as BIFF does
                            this.pos += 7;
                            break;
                        default:
                            throw new Error();
                    }
                }
            }
            int end = this.pos;
            if(end > endLimit)
                throw new Error();
            this.pos = savedPos;
            return end;
        }
        throw new Error();
    }

    int readArrayRowsBiff12(int offset, Matrix rows) {
        int savedPos = this.pos;
        this.pos = offset;
        int rowCount = readInt();
        int cols = readInt();
        if(rowCount > 0 && cols > 0 && this.pos + rowCount*cols <= endLimit) {
            rows.resize(rowCount, cols);
            for(int i=0; i<rowCount; i++) {
                MatrixCell[] cells = rows.getRow(i);
                for(int j=0; j<cols; j++) {
                    MatrixCell cell = cells[j];
                    switch((short)readByte()) {
                        case 0:
                            cell.setNumber(readDouble());
                            break;
                        case 1:
                            readStringInto(cell.allocText(0), true);
                            break;
                        case 2:
                            cell.setBoolean(readByte() != 0);
                            break;
                        case 4:
                            cell.setError(MatrixCell.errorFromBiff(readInt()));
                            break;
                        default:
                            throw new Error();
                    }
                }
            }
            int end = this.pos;
            this.pos = savedPos;
            return end;
        }
        throw new Error();
    }

    ShortListBuffer getList(int index) {
        return (ShortListBuffer)rangeList.get(index - 1);
    }

    RangeRef readRefArea(int index, int first, int last) {
        LoadOptions sheet;
        if(index < 0) {
            sheet = book.getLocalSheet(biffBook, false, null, biffBook);
        }
        else {
            ShortListBuffer list = getList(index);
            sheet = book.getSheet(list.sheetIndex);
            first = list.index;
            last = getList(last).index;
        }
        if(first > last) {
            int tmp = first;
            first = last;
            last = tmp;
        }
        return book.getRange(sheet, first, last);
    }

    public Dependent readExternBook(XlsReader stream, boolean autoUpdate) throws ReferenceException, IOException {
        int singleByte = 1;
        Object link = null;
        AreaReference ref;
        switch(stream.getRecordType()) {
            case 81: {
                int firstRow = stream.readUnsignedShort();
                int lastRow = stream.readUnsignedShort();
                int firstCol = singleByte != 0 ? stream.readByte() & 0xff : stream.readShort() & 0xff;
                int lastCol = singleByte != 0 ? stream.readByte() & 0xff : stream.readShort() & 0xff;
                ref = new AreaReference(book, firstRow, firstCol, lastRow, lastCol, autoUpdate);
                break;
            }
            case 82: {
                String name = stream.readString();
                ref = new AreaReference(book, (short)1, name, autoUpdate);
                break;
            }
            case 437: {
                String name = String.valueOf((char)(stream.readByte() & 0xff));
                stream.skip(3);
                ref = new AreaReference(book, (short)2, name, autoUpdate);
                break;
            }
            default:
                return null;
        }
        short pathLength = stream.readShort();
        String path = "";
        if(pathLength > 0)
            path = stream.readChars(pathLength);
        TextBuilder bookPath = null;
        TextBuilder sheetName = new TextBuilder();
        int inBrackets = 0;
        int length = path.length();
        if(length > 0) {
            int at = 0;
            // the first character tells how the path is encoded
            switch((short)path.charAt(at++)) {
                case 0:
                case 58:
                    break;
                case 1:
                    while(at < length) {
                        char c = path.charAt(at++);
                        switch(c) {
                            case '\u0001':
                                sheetName.append(path.charAt(at++));
                                sheetName.append(':');
                                sheetName.append('\\');
                                continue;
                            case '\u0002':
                            case '\u0003':
                                break;
                            case '\u0004':
                                sheetName.appendString("..");
                                break;
                            case '\u0005':
                            case '\u0006':
                            case '\u0007':
                            case '\b':
                            case '\t':
                                continue;
                            case '[':
                                if(inBrackets == 0 && bookPath == null) {
                                    inBrackets = 1;
                                    continue;
                                }
                                throw new ReferenceException();
                            case ']':
                                if(inBrackets != 0) {
                                    bookPath = sheetName;
                                    sheetName = new TextBuilder();
                                    inBrackets = 0;
                                }
                                continue;
                            default:
                                sheetName.append(c);
                                continue;
                        }
                        char last = sheetName.lastChar();
                        if(!isPathSeparator(last) && last != '[')
                            sheetName.append(File.separatorChar);
                    }
                    if(bookPath == null) {
                        bookPath = sheetName;
                        sheetName = null;
                    }
                    break;
                case 2:
                case 3:
                case 4:
                    sheetName.appendRange(path, at, length - at);
                    break;
                default:
                    sheetName.appendRange(path, at - 1, length - (at - 1));
                    break;
            }
        }
        if(sheetName != null && sheetName.length() == 0)
            sheetName = null;
        ref.bind(book, biffBook, stream.getContext(), bookPath != null ? bookPath.toString() : null, sheetName != null ? sheetName.toString() : null);
        return book.externBooks.intern(ref);
    }

    public void resolveAllExternBooks() throws ReferenceException {
        int count = book.externBooks.size();
        while(count-- > 0)
            book.externBooks.get(count).relink(book, biffBook, null);
    }

    public void resolveExternBooks(SheetData sheet) throws ReferenceException {
        int count = book.externBooks.size();
        while(count-- > 0)
            book.externBooks.get(count).relink(book, biffBook, sheet);
    }
}
