package com.selnotia.encryption;

public enum VariantType
{        
    Empty (0x0000), //VT_EMPTY
    Null (0x0001), // VT_NULL
    Int16 (0x0002), //VT_I2
    /// <summary>
    /// 32-bit signed integer
    /// </summary>
    Int32 (0x0003), // VT_I4
    /// <summary>
    /// 64-bit floating-point number
    /// </summary>
    Double (0x0005), // VT_R8
    /// <summary>
    /// VARIANT_BOOL
    /// </summary>
    Bool (0x000B), //VT_BOOL
    /// <summary>
    /// VARIANT
    /// </summary>
    Object (0x000C),
    /// <summary>
    /// 32-bit unsigned integer
    /// </summary>
    UInt32 (0x0013), //VT_UI4
    
    AsciiString (0x001E), //VT_LPSTR
    Int (0x0016), //VT_INT
    String (0x001F), //VT_LPWSTR

    /// <summary>
    /// FILETIME
    /// </summary>
    DateTime (0x0040), //VT_FILETIME
    Blob (0x0041), //VT_BLOB

    /// <summary>
    /// Vector: VT_VECTOR (must be combined with a VT_*type)
    /// </summary>
    Vector (0x1000),    

    ObjectArray (0x1000 | 0x000C), //VT_VECTOR | VT_VARIANT 
    AsciiStringArray (0x1000 | 0x001E), //VT_VECTOR | VT_LPSTR
    StringArray (0x1000 | 0x001F); //VT_VECTOR | VT_LPWSTR    
        
    public int code;
   
    private VariantType(int var) {
       code = var;
    }
    
    public static VariantType fromCode(int code) {
	    for (VariantType c : VariantType.values()) {	    	
	      if (c.code == code) {	    	
	        return c;
	      }
	    }
	 
	    return null;
	 }
}
