/*
 * Lists the device areas of an FP0H PLC. Each constant carries a user code, a device code, a kind
 * (1 bit, 2 word), a read function code with its device letter, an address range and a radix.
 * toEnum finds a constant by its user code. toJsonString turns every constant into a JSON array of
 * maps, one per device, in declaration order. Because the enum is immutable, those maps are
 * rebuilt on each call.
 */
package jp.co.sysarex.protocol.panasonic;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import jp.co.sysarex.common.util.JsonUtils;

/**
 * FP0 デバイス一覧
 */
public enum MewtocolEnumFP0HDeviceType {
	/**
	 * Bit areas X, Y, R and L count addresses in radix 16, while T and C use 10; all of them read
	 * through "RCC".
	 */
	DEV_X("X", "X" , 1 , "RCC" , "X", 0, 0x109f ,16,  true , "外部入力"),
	DEV_Y("Y", "Y" , 1 , "RCC" , "Y", 0, 0x109f ,16,  true , "外部出力"),
	DEV_R("R", "R" , 1 , "RCC" , "R", 0, 0x511f ,16,  true , "内部リレー"),
	DEV_T("T", "T" , 1 , "RCC" , "T", 0, 0x03ef ,10,  false , "タイマ"),
	/**
	 * DEV_C starts at 0x03F0, just after DEV_T's end 0x03EF, so the two split one address space.
	 */
	DEV_C("C", "C" , 1 , "RCC" , "C", 0x03f0, 0x03ff ,10,  false , "カウンタ"),
	
	DEV_L("L", "L" , 1 , "RCC" , "L", 0, 0x127f  , 16,  true , "リンクリレー"),
	/**
	 * DEV_SR reuses device code "R" with a separate range 0x9000-0x951F. Only its user code "SR"
	 * tells it apart from DEV_R in toEnum.
	 */
	DEV_SR("SR", "R" , 1 , "RCC" , "R", 0x9000, 0x951f  , 16,  true , "特殊内部リレー:R9000-R951F"),

	DEV_WX("WX", "WX" , 2 , "RCC" , "X", 0, 0x006d  ,10, false , "外部入力"),
	DEV_WY("WY", "WY" , 2 , "RCC" , "Y", 0, 0x006d  ,10, false , "外部出力"),
	DEV_WR("WR", "WR" , 2 , "RCC" , "R", 0, 0x01ff  ,10, false , "内部リレー"),
	/**
	 * 0x0384-0x03B7 is 900-951 in decimal. This is the word view of the bit range DEV_SR covers.
	 */
	DEV_WSR("WSR", "WR" , 2 , "RCC" , "R", 0x0384, 0x03b7, 10, false , "特殊内部リレー:WR900-WR951"),
	DEV_WL("WL", "WL" , 2 , "RCC" , "L", 0, 0x007f  ,10, false , "リンクリレー"),

	/**
	 * Data registers read with "RD"; the word relay areas above still read with "RCC".
	 */
	DEV_DT("DT", "DT" , 2 , "RD" , "D", 0, 0xfffc ,10,  false , "データレジスタ"),
	DEV_SDT("SDT", "DT" , 2 , "RD" , "D", 0x15f90, 0x16377 ,10, false , "特殊データレジスタ"), //90000-90999
	DEV_LD("LD", "LD" , 2 , "RD" , "L", 0, 0x0100 ,10,  false , "リンクデータレジスタ"),

	/**
	 * Only SV and EV use the RS and RK function codes, and both leave funcDevice empty.
	 */
	DEV_SV("SV", "SV" , 2 , "RS" , "" , 0, 0x03ff ,10,  false , "タイマ／カウンタ設定値エリア"), //アドレス：　0～1023
	DEV_EV("EV", "EV" , 2 , "RK" , "" , 0, 0x03ff ,10,  false, "タイマ／カウンタ経過値エリア"),  //アドレス：　0～1023
	;

	/**
	 * デバイス名
	 */
	private String deviceName = null;
	/**
	 * デバイスコード(ユーザ識別用）
	 */
	private String deviceUCd = null;
	/**
	 * デバイスコード
	 */
	private String deviceCd = null;

	/**
	 * ファンクション種別
	 */
	private String funcType = null;
	/**
	 * ファンクション用デバイスコード
	 */
	private String funcDevice = null;
	/**
	 * 値タイプ（２進、８進、１０進、１６進）2,8,10,16
	 */
	private int valueType1 = 0;
	/**
	 * 開始番号
	 */
	private int start = 0;
	/**
	 * 終了番号
	 */
	private int end = 0;
	/**
	 * 1 bit 2 word
	 */
	private int type = 0;

	/**
	 * Arguments run user code, device code, kind, function code, function device, start, end,
	 * radix, then name last.
	 */
	private MewtocolEnumFP0HDeviceType( String deviceUCd , String deviceCd , int type , String funcType, String funcDevice , int start , int end ,int valueType1, boolean isHexValue , String deviceName ) {
		this.deviceUCd = deviceUCd;
		this.deviceCd = deviceCd;
		this.funcDevice = funcDevice;
		this.valueType1 = valueType1;
		this.deviceName = deviceName;
		this.type = type;
		this.start = start;
		this.end = end;
		this.funcType = funcType;
	}
	/**
	 * デバイス名
	 * @return
	 */
	public String getDeviceName() {
		return deviceName;
	}
	/**
	 * デバイスタイプ
	 */
	public String getDeviceCd() {
		return deviceCd;
	}
	/**
	 * デバイスタイプ
	 */
	public String getDeviceUCd() {
		return deviceUCd;
	}
	/**
	 * ファンクション種別
	 */
	public String getFuncType() {
		return funcType;
	}
	/**
	 * デバイスファンクションカラム
	 */
	public String getFuncDevice() {
		return funcDevice;
	}
	/**
	 * ビットデバイスか
	 * @return
	 */
	public boolean isBitDevice() {
		if ( this.type == 1 ) {
			return true;
		}
		else {
			return false;
		}
	}
	/**
	 * Every constant here has kind 1 or 2, so exactly one of isBitDevice and isWordDevice is true.
	 */
	public boolean isWordDevice() {
		if ( this.type == 2 ) {
			return true;
		}
		else {
			return false;
		}
	}
	/**
	 * 値タイプ（２進、８進、１０進、１６進）
	 * 2,8,10,16
	 * @return
	 */
	public int getValueType1() {
		return valueType1;
	}

	/**
	 * 開始アドレス
	 */
	public int getStart() {
		return start;
	}
	/**
	 * 終了アドレス
	 */
	public int getEnd() {
		return end;
	}
	/**
	 * コード文字列より、周数の種別を取得する
	 * @param value
	 * @return
	 */
	public static MewtocolEnumFP0HDeviceType toEnum( String value ) {
		// A linear scan compares user codes and returns the first match. For an unknown or null
		// value it falls through to null, since no constant has a null code.
		for( MewtocolEnumFP0HDeviceType val : MewtocolEnumFP0HDeviceType.values() ) {
			if ( val.deviceUCd.equals(value ) ){
				return val;
			}
		}
		return null;
	}
	
	/**
	 * JSON文字列出力
	 * @return
	 */
	public static String toJsonString() {
		ArrayList<Object> array = new ArrayList<>();
		for( MewtocolEnumFP0HDeviceType val : MewtocolEnumFP0HDeviceType.values() ) {
			LinkedHashMap<String, Object> map = new LinkedHashMap<>();
			map.put( "deviceCd", val.deviceUCd );
			map.put( "useLocal", false );
			map.put( "useSlot", false );
			map.put( "isDataDevice", val.isWordDevice() );
			// Bit devices report 1 bit; every other kind reports 16.
			map.put( "bitLength", ( val.type == 1 ? 1 : 16 ) );
			map.put( "deviceRadix", val.valueType1 );
			// Constants here use only radix 10 or 16, so "dec" or "hex" is written; any other
			// radix would leave the key out.
			if ( val.valueType1 ==  8 ) map.put( "deviceRadixStr", "oct" );
			if ( val.valueType1 == 10 ) map.put( "deviceRadixStr", "dec" );
			if ( val.valueType1 == 16 ) map.put( "deviceRadixStr", "hex" );
			map.put( "startIndex", val.start );
			map.put( "endIndex", val.end );
			map.put( "deviceName", val.deviceName );
			array.add( map );
		}
		// values() keeps declaration order and LinkedHashMap keeps insertion order, so output
		// order is stable.
		return JsonUtils.toJson(array);
	}
	
}
