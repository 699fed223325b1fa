/*
 * Lists the value types a device value can have, each with a one-byte numeric code, a lowercase
 * code used in JSON, and a description. getDeviceValueType maps a JSON code back to its constant
 * regardless of case. toJsonString serialises the code and description of every constant in
 * declaration order.
 */
package jp.co.sysarex.protocol;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import jp.co.sysarex.common.util.JsonUtils;

public enum EnumDeviceValueType {
	BIT(0x01, "bit", "ビット"),
	BYTE(0x02, "byte", "1 バイトの符号付き整数"),
	SHORT(0x03, "short", "2 バイトの符号付き整数"),
	INT(0x04, "int", "4 バイトの符号付き整数"),
	LONG(0x05, "long", "8 バイトの符号付き整数"),
	UBYTE(0x06, "ubyte", "1 バイトの符号なし整数"),
	USHORT(0x07, "ushort", "2 バイトの符号なし整数"),
	UINT(0x08, "uint", "4 バイトの符号なし整数"),
	ULONG(0x09, "ulong", "8 バイトの符号なし整数"),
	FLOAT(0x0A, "float", "単精度浮動小数点数"),
	DOUBLE(0x0B, "double", "倍精度浮動小数点数"),
	STRING_UTF8(0x0C, "string_utf8", "UTF8文字列"),
	STRING_SJIS(0x0D, "string_sjis", "SJIS文字列"),
	;

	private int binaryValue = 0x00;
	private String devName = "";		// デバイス型の説明
	private String devCd = "";			// デバイス型コード(JSONでの表記)

    private EnumDeviceValueType(int binaryValue, String devCd, String devName)
    {
        // Masking keeps only the low 8 bits, so getValue stays within 0 to 255; every code
        // declared here already fits.
        this.binaryValue = binaryValue & 0xFF;
        this.devCd = devCd;
        this.devName = devName;
    }

    public int getValue() {
    	return binaryValue;
    }
    
    public String getDevCd() {
    	return devCd;
    }
    public String getDevName() {
    	return devName;
    }
    
    public static EnumDeviceValueType getDeviceValueType(final String  devCd) {
    	// Lowercasing first means "UINT" and "uint" both return UINT. A null code leaves lower
    	// null, no devCd equals it, and null is returned, the same as for any unknown code.
    	final String lower = (devCd == null) ? devCd : devCd.toLowerCase();
    	if (BIT.devCd.equals(lower)) {return BIT;}
    	else if (BYTE.devCd.equals(lower)) {return BYTE;} 
    	else if (INT.devCd.equals(lower)) {return INT;}
    	else if (SHORT.devCd.equals(lower)) {return SHORT;} 
    	else if (LONG.devCd.equals(lower)) {return LONG;} 
    	else if (UBYTE.devCd.equals(lower)) {return UBYTE;} 
    	else if (USHORT.devCd.equals(lower)) {return USHORT;} 
    	else if (UINT.devCd.equals(lower)) {return UINT;} 
    	else if (ULONG.devCd.equals(lower)) {return ULONG;} 
    	else if (FLOAT.devCd.equals(lower)) {return FLOAT;} 
    	else if (DOUBLE.devCd.equals(lower)) {return DOUBLE;} 
    	else if (STRING_UTF8.devCd.equals(lower)) {return STRING_UTF8;} 
    	else if (STRING_SJIS.devCd.equals(lower)) {return STRING_SJIS;} 
    	else return null;
    }
    
    /**
     * Builds one map per constant with devCd before devName and leaves out the numeric code; the
     * list goes to JsonUtils.toJson for serialising.
     */
    public static String toJsonString() {
    	final ArrayList<Object> array = new ArrayList<Object>();
        for( EnumDeviceValueType val : EnumDeviceValueType.values() ){
        	LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        	map.put("devCd", val.devCd);
        	map.put("devName", val.devName);
        	array.add(map);
        }

        return JsonUtils.toJson(array);
    }
}
