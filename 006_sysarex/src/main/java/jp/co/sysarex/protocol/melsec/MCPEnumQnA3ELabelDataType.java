/*
 * Describes the element types of label reads: num is the type code that toEnum matches in
 * responses, length is the byte size of one element, and isBit marks the only type that is
 * unpacked bit by bit.
 */
package jp.co.sysarex.protocol.melsec;

public enum MCPEnumQnA3ELabelDataType {
	  DATATYPE_BIT(1, "ビット", 1, true), 
	  DATATYPE_USHORT(2, "ワード[符号なし]/ビット列[16ビット]", 2, false), 
	  DATATYPE_UINT(3, "ダブルワード[符号なし]/ビット列[32ビット]", 4, false), 
	  DATATYPE_SHORT(4, "ワード[符号付き]", 2, false), 
	  DATATYPE_INT(5, "ダブルワード[符号付き]", 4, false), 
	  DATATYPE_FLOAT(6, "単精度実数", 4, false), 
	  DATATYPE_DOUBLE(7, "倍精度実数", 8, false), 
	  DATATYPE_TIME(8, "時間", 4, false), 
	  /**
	   * Both string types have length 1, so their element size comes from the per-label string
	   * length.
	   */
	  DATATYPE_STR(9, "文字列", 1, false), 
	  DATATYPE_WSTR(10, "文字列[Unicode]", 1, false);

	  private int num;
	  private String deviceName;
	  private int length;
	  private boolean isBit;

	  private MCPEnumQnA3ELabelDataType(int num, String deviceName, int length, boolean isBit)
	  {
		  this.num = num;
		  this.deviceName = deviceName;
		  this.length = length;
		  this.isBit = isBit;
	  }

	  public int getNum() {
	    return this.num;
	  }

	  public String getDeviceName() {
	    return this.deviceName;
	  }

	  public int getLength() {
	    return this.length;
	  }

	  public boolean isBit() {
	    return this.isBit;
	  }

	  public static MCPEnumQnA3ELabelDataType toEnum(int value)
	  {
		  for (MCPEnumQnA3ELabelDataType val : values()) {
			  if (val.num == value) {
				  return val;
		      }
	    }
	    // Returns null for codes outside 1 to 10, for example 0.
	    return null;
	  }
}
