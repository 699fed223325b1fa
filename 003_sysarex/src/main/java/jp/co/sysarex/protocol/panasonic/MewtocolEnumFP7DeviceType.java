/*
 * Lists the device areas of an FP7 PLC. Each constant has the same fields as the FP0H table, and
 * toEnum performs the lookup. Here bit devices read with "RCC" and all word areas with "RD". A
 * third kind, 3, marks I, TS, TE, CS and CE. toEnum matches on deviceCd, which equals deviceUCd
 * for every constant, so either code finds the same entry.
 */
package jp.co.sysarex.protocol.panasonic;

/**
 * FP7 デバイス一覧
 */
public enum MewtocolEnumFP7DeviceType {
	DEV_X("X", "X" , 1 , "RCC" , "X", 0, 0x511F ,16,  "外部入力"),
	DEV_Y("Y", "Y" , 1 , "RCC" , "Y", 0, 0x511F ,16, "外部出力"),
	DEV_R("R", "R" , 1 , "RCC" , "R", 0, 0x2047F ,16,  "内部リレー"),
	DEV_L("L", "L" , 1 , "RCC" , "L", 0, 0x1023F , 16,  "リンクリレー"),
	DEV_T("T", "T" , 1 , "RCC" , "T", 0, 0xFFF ,10,  "タイマ"),
	DEV_C("C", "C" , 1 , "RCC" , "C", 0, 0x3FF ,10,  "カウンタ"),
	/**
	 * SR counts addresses in radix 10 up to 0x460 (1120), unlike the radix-16 bit areas above it.
	 */
	DEV_SR("SR", "SR" , 1 , "RCC" , "SR", 0x00 , 0x460 ,10, "システムリレー"),
	DEV_P("P", "P" , 1 , "RCC" , "P", 0, 0x255f, 16, "パルスリレー"),
	DEV_E("E", "E" , 1 , "RCC" , "E", 0x0000 , 0xFFF, 10,  "異常報知リレー"),
	DEV_IN("IN", "IN" , 1 , "RCC" , "IN", 0, 0x62F, 16,  "直接入力"),
	DEV_OT("OT", "OT" , 1 , "RCC" , "OT", 0, 0x62F, 16,  "直接出力"),
	/**
	 * Unlike FP0H, the word relay areas WX to WL read with "RD" and use their own device code as
	 * funcDevice.
	 */
	DEV_WX("WX", "WX" , 2 , "RD" , "WX", 0, 0x1ff  ,10, "外部入力"),
	DEV_WY("WY", "WY" , 2 , "RD" , "WY", 0, 0x1ff  ,10, "外部出力"),
	DEV_WR("WR", "WR" , 2 , "RD" , "WR", 0, 0x7ff  ,10, "内部リレー"),
	DEV_WL("WL", "WL" , 2 , "RD" , "WL", 0, 0x3ff  ,10, "リンクリレー"),
	
	DEV_DT("DT", "DT" , 2 , "RD" , "DT", 0, 0xf3fff ,10, "データレジスタ"),
	DEV_LD("LD", "LD" , 2 , "RD" , "LD", 0, 0x3fff ,10,  "リンクレジスタ"),
	DEV_UM("UM", "UM" , 2 , "RD" , "UM", 0, 0x80000 ,10,  "ユニットメモリ"),
	DEV_SD("SD", "SD" , 2 , "RD" , "SD", 0, 0x6E ,10, "システムデータレジスタ"),
	/**
	 * DEV_I has an empty function code, so no read command is tied to it.
	 */
	DEV_I("I", "I" , 3 , "" , "I", 0, 0xe ,16, "インデックスレジスタ"),
	/**
	 * Timer and counter set values read with "RS", and elapsed values read with "RK".
	 */
	DEV_TS("TS", "TS" , 3 , "RS" , "TS", 0, 0xFFF ,10, "タイマ設定値エリア"),
	DEV_TE("TE", "TE" , 3 , "RK" , "TE", 0, 0xFFF ,10, "タイマ経過値エリア"),
	DEV_CS("CS", "CS" , 3 , "RS" , "CS", 0, 0xFFF ,10, "カウンタ設定値エリア"),
	DEV_CE("CE", "CE" , 3 , "RK" , "CE", 0, 0xFFF ,10, "カウンタ経過値エリア"),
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
	 * Same argument order as the FP0H table, with the name last.
	 */
	private MewtocolEnumFP7DeviceType( String deviceUCd , String deviceCd , int type , String funcType, String funcDevice , int start , int end ,int valueType1, String deviceName ) {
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
		// Kind 3 constants return false here and from isWordDevice.
		if ( this.type == 1 ) {
			return true;
		}
		else {
			return false;
		}
	}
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
	public static MewtocolEnumFP7DeviceType toEnum( String value ) {
		// Returns the first constant whose deviceCd equals value, or null when none does,
		// including for null.
		for( MewtocolEnumFP7DeviceType val : MewtocolEnumFP7DeviceType.values() ) {
			if ( val.deviceCd.equals(value ) ){
				return val;
			}
		}
		return null;
	}
	
}
