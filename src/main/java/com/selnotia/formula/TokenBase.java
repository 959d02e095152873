package com.selnotia.formula;

import com.selnotia.util.IndexEntry;

import com.selnotia.util.CopyInfo;

public class TokenBase extends IndexEntry {
  public static final boolean s_bNoAttr = false;
   /** 0x00 No operator */
  public static final short eNoOp = 0x0000;

/** 0x01 reference subexpression */
  public static final short eExp = 0x0001;
  /** 0x02 ptgTbl */
  public static final short eTbl = 0x0002;
  /** 0x03 PTG_ADD Addition */
  public static final short eAdd = 0x0003;
  /** 0x04 Subtraction */
  public static final short eSub = 0x0004;
  /** 0x05 Multiplication */
  public static final short eMul = 0x0005;
  /** 0x06 Division */
  public static final short eDiv = 0x0006;
  /** 0x07 Exponentiation */
  public static final short ePower = 0x0007;
  /** 0x08 Concatenation */
  public static final short eConcat = 0x0008;
  /** 0x09 Less than operator */
  public static final short eLT = 0x0009;
  /** 0x0a Less than or equal to operator */
  public static final short eLE = 0x000a;
  /** 0x0b Equal to operator */
  public static final short eEQ = 0x000b;
  /** 0x0c Greater than or equal to operator */
  public static final short eGE = 0x000c;
  /** 0x0d Greater than operator */
  public static final short eGT = 0x000d;
  /** 0x0e Not equal to operator */
  public static final short eNE = 0x000e;
  /** 0x0f Intersection operator */
  public static final short eISect = 0x000f;
  /** 0x10 Union operator */
  public static final short eUnion = 0x0010;
  /** 0x11 Range operator */
  public static final short eRange = 0x00011;
  /** 0x12 Unary plus */
  public static final short eUPlus = 0x0012;
  /** 0x13 Unary minus */
  public static final short eUMinus = 0x0013;
  /** 0x14 Percent sign */
  public static final short ePercent = 0x0014;
  /** 0x15 Parentheses */
  public static final short eParen = 0x0015;
  /** 0x16 */
 public static final short eMissArg = 0x0016 ;
 /**0x17 constant string*/
 public static final short eStr=0x0017;
 /**
  * In tokenSizes, eExtend and eAttr are -1, like eNoOp and eStr, so that table gives no byte count
  * for them.
  */
 public static final short eExtend = 0x0018; 
 public static final short eAttr = 0x0019; 
 /**
  * tokenSizes gives 10 for eSheet, 4 for eEndSheet, and 8 for eNum.
  */
 public static final short eSheet = 0x001a;
 public static final short eEndSheet = 0x001b;
 public static final short eErr = 0x001c;
 public static final short eBool = 0x001d;
 public static final short eInt = 0x001e;
 public static final short eNum = 0x001f;
 public static final short eArray = 0x0020;
 public static final short eFunc =0x0021;
 public static final short eFuncVar = 0x0022;
 public static final short eName = 0x0023;
 /**0x24 ref*/
 public static final short eRef = 0x0024;
 /** 0x25 area*/
 public static final short eArea = 0x0025;
 public static final short eMemArea =0x0026;
 public static final short eMemErr =0x0027;
 public static final short eMemNoMem = 0x0028;
 public static final short eMemFunc = 0x0029;
 public static final short eRefErr= 0x002a;
 public static final short eAreaErr = 0x002b;
 public static final short eRefN = 0x002c;
 public static final short eAreaN = 0x002d;
 public static final short eMemAreaN = 0x002e;
 public static final short eMemNoMemN = 0x002f;
 /*0x30~0x37*/
 public static final short eFuncCE = 0x0038;
 /**
  * tokenSizes ends at eAreaErr3d (index 0x3d). Its entries for 0x30–0x38 are 0, and it has no
  * entries for value-class or array-class tokens.
  */
 public static final short eNameX = 0x0039;
 public static final short eRef3d = 0x003a;
 public static final short eArea3d = 0x003b;
 public static final short eRefErr3d = 0x003c;
 public static final short eAreaErr3d=0x003d;
 /*0x3e~0x3f*/
 public static final short eArrayV = 0x0040;
 /**
  * Value-class tokens repeat the 0x20–0x3d ref layout with class bits 0x40, so eFuncV 0x41 is
  * eFunc 0x21 plus 0x20.
  */
 public static final short eFuncV = 0x0041;
 public static final short eFuncVarV = 0x0042;
 public static final short eNameV = 0x0043;
 public static final short eRefV = 0x0044;
 public static final short eAreaV = 0x0045;
 public static final short eMemAreaV = 0x0046;
 public static final short eMemErrV = 0x0047;
 public static final short eMemNoMemV = 0x0048;
 public static final short eMemFuncV = 0x0049;
 public static final short eRefErrV = 0x004a;
 public static final short eAreaErrV = 0x004b;
 public static final short eRefNV = 0x004c;
 public static final short eAreaNV = 0x004d;
 public static final short eMemAreaNV = 0x004e;
 public static final short eMemNoMemNV = 0x004f;
 /*0x50~0x57*/
 public static final short eFuncCEV = 0x0058;
 public static final short eNameXV = 0x0059;
 public static final short eRef3dV = 0x005a;
 public static final short eArea3dV = 0x005b;
 public static final short eRefErr3dV = 0x005c;
 public static final short eAreaErr3dV = 0x005d;
 /*0x5e 0x5f*/
 public static final short eArrayA = 0x0060;
 /**
  * Array-class tokens use class bits 0x60, so eFuncA 0x61 is eFunc 0x21 plus 0x40.
  */
 public static final short eFuncA = 0x0061;
 public static final short eFuncVarA = 0x0062;
 public static final short eNameA = 0x0063;
 public static final short eRefA = 0x0064;
 public static final short eAreaA = 0x0065;
 public static final short eMemAreaA = 0x0066;
 public static final short eMemErrA = 0x0067;
 public static final short eMemNoMemA = 0x0068;
 public static final short eMemFuncA = 0x0069;
 public static final short eRefErrA=0x006a;
 public static final short eAreaErrA = 0x006b;
 public static final short eRefNA=0x006c;
 public static final short eAreaNA=0x006d;
 public static final short eMemAreaNA=0x006e;
 public static final short eMemNoMemNA=0x006f;
 /*0x70~0x77*/
 public static final short eFuncCEA=0x0078;
 public static final short eNameXA=0x0079;
 public static final short eRef3dA=0x007a;
 public static final short eArea3dA=0x007b;
 public static final short eRefErr3dA=0x007c;
 public static final short eAreaErr3dA=0x007d;
 /*0x7e~0x7f*/          
 public static final short eElfLel=0x0080;
 /**
  * From here on tokens are wider than a byte, but the 0x60 class bits still apply, so the V forms
  * sit 0x20 above their ref forms.
  */
 public static final short eElfRw=0x01a0;
 public static final short eElfRwV=0x01c0;
 public static final short eElfCol=0x02a0;
 public static final short eElfColV=0x02c0;
 public static final short eElfRadical=0x03a0;
 public static final short eElfRadicalS=0x04a0;
 public static final short eElfRwS=0x05a0;
 public static final short eElfRwSV=0x05c0;
 public static final short eElfColS=0x06a0;
 public static final short eElfColSV=0x06c0;
 public static final short eElfRadicalLel=0x0780;
 /**
  * 0x0880 has no class bits set, so normalizeOperand leaves it as is, the same as eElfLel.
  */
 public static final short eSxName = 0x0880;
 public static final short eF1VRef=0x09a0;
 public static final short eF1VRefV=0x09c0;
 public static final short eF1VRefA=0x09e0;
 public static final short eF1QueryField=0x0a80;

  public static final byte eptgElfLel = (byte)0x01;
  public static final byte eptgElfRw = (byte)0x02;
  public static final byte eptgElfCol = (byte)0x03;
  public static final byte eptgElfRwV = (byte)0x06;
  public static final byte eptgElfColV = (byte)0x07;
  public static final byte eptgElfRadical = (byte)0x0a;
  public static final byte eptgElfRadicalS = (byte)0x0b;
  public static final byte eptgElfRwS = (byte)0x0c;
  public static final byte eptgElfColS = (byte)0x0d;
  public static final byte eptgElfRwSV = (byte)0x0e;
  public static final byte eptgElfColSV = (byte)0x0f;
  public static final byte eptgElfRadicalLel = (byte)0x10;
  public static final byte eptgSxName = (byte)0x1d;

  /** col and row number masks */
  public static final int kColNrMask = 0x7fff;

  /**
   * The row mask keeps the low 30 bits. The column mask keeps 15 bits, so a masked column still
   * fits the short col used by FormulaCell.
   */
  public static final int kRowNrMask = 0x3fffffff;


  /** Operand data sizes, indexed by token */
  final static  byte tokenSizes[]={-1,4,4,
  	0,0,0,0,0,0,0,0,0,0,
  	0,0,0,0,0,0,0,0,0,0,
  	-1,-1,-1,
  	10,4,1,1,2,8,7,2,3,4,4,8,6,6,6,2,4,8,4,8,2,2,
  	0,0,0,0,0,0,0,0,0,
  	6,6,10,6,10
  };
  final static byte extraSizes[]={
  4,4,4,13,13,4,4,4,4,-1,1
};
  public TokenBase() {
    super();
  }

  protected TokenBase(TokenBase src, CopyInfo c) {
    super(src, c);
  }

  /**
   * Tokens up to 0x7f are always accepted. Larger tokens are normalized first, so a value or array
   * form such as eElfRwV is accepted whenever its ref form is in the list.
   */
  public static final boolean isExcelCompatibleToken(short ptg){
    //Basic operands and operators
    if(ptg<=0x7f){
      return true;
    } else{
      // The eF1VRef family and eF1QueryField reach the default branch and are rejected.
      switch(normalizeOperand(ptg)){
        case eElfLel:
        case eElfRw:
        case eElfCol:
        case eElfRadical:
        case eElfRadicalS:
        case eElfRwS:
        case eElfColS:
        case eElfRadicalLel:
        case eSxName:
        return true;
        default:
        return false;
      }
    }
  }
  /**
   * Returns the operand class bits of the token
   */
  public static final short getOperandType(short ptg) {
    // The result is 0x00, 0x20, 0x40 or 0x60. Operators and constants below 0x20 have no class
    // bits, so they give 0 and fail all three is*Operand tests.
    return (short) (ptg & 0x60);
  }
  /**
   * This is used to determine if the given token is an array operand
   * @param ptg the token in question
   * @return true if the token is a array operand
   */
  public static final boolean isArrayOperand(short ptg){
    // eArrayA 0x60 and eElfColS 0x06a0 do not pass, because their class bits are 0x00 and 0x20.
    return ((ptg & 0x60) == 0x60);
  }
  /**
   * This is used to determine if the given token is an reference operand
   * @param ptg the token in question
   * @return true if the token is a reference operand
   */
  public static final boolean isRefOperand(short ptg){
    return ((ptg & 0x60) == 0x20);
  }
  /**
   * This is used to determine if the given token is an value operand
   * @param ptg the token in question
   * @return true if the token is a value operand
   */
  public static final boolean isValueOperand(short ptg){
    return ((ptg & 0x60) == 0x40);
  }
  /**
   * Normalize a operands to its ref version
   */
  static final short normalizeOperand(short ptg) {
    // The class bits are cleared and 0x20 is set. eRefV 0x44 becomes eRef 0x24, eAreaA 0x65
    // becomes eArea 0x25, and eElfRwV 0x01c0 becomes eElfRw 0x01a0. Tokens with class bits 0 are
    // returned unchanged.
    return (ptg & 0x60) != 0 ? (short) (ptg & ~0x60 | 0x20)
        : ptg;
  }
}
