/*
 * Lists the device kinds the MC protocol code can address, each with a display name, a short code,
 * a size class (see type), and two pairs of ASCII and binary device codes. Callers look a constant
 * up either by its short code or by its first binary code, then read its codes and size through
 * the getters. Some constants leave one ASCII code empty, and most of those also carry 0x00 as the
 * matching binary code.
 */
package jp.co.sysarex.protocol.melsec;

/**
 * MCプロトコル デバイスコード
 */
public enum MCPEnumQnA3EDeviceType {
	/** 特殊リレー */
	DEV_SM("特殊リレー", "SM", 1, "B", 0x0A, "SM", 0x91, "SM**", 0x91),
	/** 特殊レジスタ */
	DEV_SD("特殊レジスタ", "SD", 2, "W", 0x0A, "SD", 0xA9, "SD**", 0xA9),
	/** 入力 */
	DEV_X("入力", "X", 1, "B", 0x10, "X*", 0x9C, "X***", 0x9C),
	/** 出力 */
	DEV_Y("出力", "Y", 1, "B", 0x10, "Y*", 0x9D, "Y***", 0x9D),
	/** 内部リレー */
	DEV_M("内部リレー", "M", 1, "B", 0x0A, "M*", 0x90, "M***", 0x90),
	/** ラッチリレー */
	DEV_L("ラッチリレー", "L", 1, "B", 0x0A, "L*", 0x92, "L***", 0x92),
	/** アナンシェータ */
	DEV_F("アナンシェータ", "F", 1, "B", 0x0A, "F*", 0x93, "F***", 0x93),
	/** エッジリレー */
	DEV_V("エッジリレー", "V", 1, "B", 0x0A, "V*", 0x94, "V***", 0x94),
	/** リンクリレー */
	DEV_B("リンクリレー", "B", 1, "B", 0x10, "B*", 0xA0, "B***", 0xA0),
	/** ステップリレー */
	DEV_S("ステップリレー", "S", 1, "S", 0x0A, "S*", 0x98, "S***", 0x98),
	/** データレジスタ */
	DEV_D("データレジスタ", "D", 2, "D", 0x0A, "D*", 0xA8, "D***", 0xA8),
	/** リンクレジスタ */
	DEV_W("リンクレジスタ", "W", 2, "W", 0x10, "W*", 0xB4, "W***", 0xB4),
	/** タイマ接点 */
	DEV_TS("タイマ接点", "TS", 1, "B", 0x0A, "TS", 0xC1, "TS**", 0xC1),
	/** タイマコイル */
	DEV_TC("タイマコイル", "TC", 1, "B", 0x0A, "", 0xC0, "TC**", 0xC0),
	/** タイマ現在値 */
	DEV_TN("タイマ現在値", "TN", 2, "W", 0x0A, "", 0xC2, "TN**", 0xC2),
	/** ロングタイマ接点 */
	DEV_LTS("ロングタイマ接点", "LTS", 1, "B", 0x0A, "", 0x00, "LTS*", 0x51),
	/** ロングタイマコイル */
	DEV_LTC("ロングタイマコイル", "LTC", 1, "B", 0x0A, "", 0x00, "LTC*", 0x50),
	/** ロングタイマ現在値 */
	DEV_LTN("ロングタイマ現在値", "LTN", 3, "DW", 0x0A, "", 0x00, "LTN*", 0x52),
	/** 積算タイマ接点 */
	DEV_STS("積算タイマ接点", "SS", 1, "B", 0x0A, "SS", 0xC7, "STS*", 0xC7),
	/** 積算タイマコイル */
	DEV_STC("積算タイマコイル", "SC", 1, "B", 0x0A, "SC", 0xC6, "STC*", 0xC6),
	/** 積算タイマ現在値 */
	DEV_STN("積算タイマ現在値", "SN", 2, "W", 0x0A, "SN", 0xC8, "STN*", 0xC8),
	/** ロング積算タイマ接点 */
	DEV_LSTS("ロング積算タイマ接点", "LSTS", 1, "B", 0x0A, "", 0x00, "LSTS", 0x59),
	/** ロング積算タイマコイル */
	DEV_LSTC("ロング積算タイマコイル", "LSTC", 1, "B", 0x0A, "", 0x00, "LSTC", 0x58),
	/** ロング積算タイマ現在値 */
	DEV_LSTN("ロング積算タイマ現在値", "LSTN", 3, "DW", 0x0A, "", 0x00, "LSTN", 0x5A),
	/** カウンタ接点 */
	DEV_CS("カウンタ接点", "CS", 1, "B", 0x0A, "CS", 0xC4, "CS**", 0xC4),
	/** カウンタコイル */
	DEV_CC("カウンタコイル", "CC", 1, "B", 0x0A, "CC", 0xC3, "CC**", 0xC3),
	/** カウンタ現在値 */
	DEV_CN("カウンタ現在値", "CN", 2, "W", 0x0A, "CN", 0xC5, "CN**", 0xC5),
	/** ロングカウンタ接点 */
	DEV_LCS("ロングカウンタ接点", "LCS", 1, "B", 0x0A, "LCS", 0x55, "LCS*", 0x55),
	/** ロングカウンタコイル */
	DEV_LCC("ロングカウンタコイル", "LCC", 1, "B", 0x0A, "LCC", 0x54, "LCC*", 0x54),
	/** ロングカウンタ現在値 */
	DEV_LCN("ロングカウンタ現在値", "LCN", 3, "DW", 0x0A, "LCN", 0x56, "LCN*", 0x56),
	/** リンク特殊リレー */
	DEV_SB("リンク特殊リレー", "SB", 1, "B", 0x10, "SB", 0xA1, "SB**", 0xA1),
	/** リンク特殊レジスタ */
	DEV_SW("リンク特殊レジスタ", "SW", 2, "W", 0x10, "SW", 0xB5, "SW**", 0xB5),
	/** ダイレクトアクセス入力 */
	DEV_DX("ダイレクトアクセス入力", "DX", 1, "B", 0x10, "DX", 0xA2, "DX**", 0xA2),
	/** ダイレクトアクセス出力 */
	DEV_DY("ダイレクトアクセス出力", "DY", 1, "B", 0x10, "DY", 0xA3, "DY**", 0xA3),
	/** インデックスレジスタ */
	DEV_Z("インデックスレジスタ", "Z", 2, "W", 0x0A, "Z*", 0xCC, "Z***", 0xCC),
	/** ロングインデックスレジスタ */
	DEV_LZ("ロングインデックスレジスタ", "LZ", 3, "DW", 0x0A, "", 0x00, "LZ**", 0x62),
	/** ファイルレジスタ(ブロック切換え方式) */
	DEV_R("ファイルレジスタブロック切換え方式", "R", 2, "W", 0x0A, "R*", 0xAF, "R***", 0xAF),
	/** ファイルレジスタ(連番アクセス方式) */
	DEV_ZR("ファイルレジスタ連番アクセス方式", "ZR", 2, "W", 0x10, "ZR", 0xB0, "ZR**", 0xB0),
	/** 拡張データレジスタ */
	DEV_EXT_D("拡張データレジスタ", "D*", 2, "W", 0x0A, "D*", 0xA8, "", 0x00),
	/** 拡張リンクレジスタ */
	DEV_EXT_W("拡張リンクレジスタ", "W*", 2, "W", 0x10, "W*", 0xB4, "", 0x00),
	/** リフレッシュデータレジスタ */
	DEV_RD("リフレッシュデータレジスタ", "RD", 2, "W", 0x0A, "", 0x00, "RD**", 0x2C);

	/**
	 * These fields are public and not final, so assigning one changes it for every user of that
	 * constant.
	 */
	public String deviceName = null;
	/**
	 * Matched by toEnum(String); the value is different for each constant, so that lookup finds at
	 * most one.
	 */
	public String deviceCd = null;
	/**
	 * Holds one of "B", "W", "D", "S" or "DW"; no method here returns it, so it is reachable only
	 * through the public field.
	 */
	public String valueType1 = null;
	/**
	 * Holds either 0x0A or 0x10 for every constant and is returned by getValueType2.
	 */
	public int valueType2 = 0;
	public String ascii01 = null;
	/**
	 * Matched by toEnum(byte) and returned as a byte by getDeviceCode1.
	 */
	public int binary01 = 0;
	public String ascii02 = null;
	/**
	 * Returned as a short by getDeviceCode2.
	 */
	public int binary02 = 0;
	//bit=1, word=2, dWord=3
	public int type = 0;

	private MCPEnumQnA3EDeviceType(String deviceName, String deviceCd, int type, String valueType1, int valueType2, String ascii01, int binary01, String ascii02, int binary02) {
		this.deviceName = deviceName;
		this.deviceCd = deviceCd;
		this.type = type;
		this.valueType1 = valueType1;
		this.valueType2 = valueType2;
		this.ascii01 = ascii01;
		this.binary01 = binary01;
		this.ascii02 = ascii02;
		this.binary02 = binary02;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getDeviceCd() {
		return deviceCd;
	}

	public byte getDeviceCode1() {
		// The narrowing cast keeps the low byte, so 0xA8 comes back as -88; compare it with &
		// 0xFF, as toEnum(byte) does.
		return (byte)binary01;
	}

	public short getDeviceCode2() {
		// Every binary02 value is below 0x100, so the result is never negative.
		return (short)binary02;
	}

	public boolean isBitDevice(){
		return type == 1 ? true : false;
	}

	public boolean isWordDevice(){
		// True for any type other than 1, so three-byte (type 3) devices count as word devices
		// too; only isDWordDevice tells them apart.
		return type != 1 ? true : false;
	}

	public boolean isDWordDevice(){
		return type == 3 ? true : false;
	}

	public String getAsciiDeviceCode1() {
		return this.ascii01;

	}

	public int getValueType2() {
		return this.valueType2;
	}

	public static MCPEnumQnA3EDeviceType toEnum(String value) {
		for (MCPEnumQnA3EDeviceType val : values()) {
			// String.equals(null) is false, so toEnum(null) finds nothing and returns null.
			if (val.deviceCd.equals(value))
				return val;
		}
		// Returns null for any code not in the table.
		return null;
	}

	public static MCPEnumQnA3EDeviceType toEnum(byte value) {
		for (MCPEnumQnA3EDeviceType val : values()) {
			// The mask undoes sign extension: byte 0xA8 is -88 but masks to 168. Several constants
			// share a binary01 value, and the first one declared wins, so 0xA8 gives DEV_D rather
			// than DEV_EXT_D, 0xB4 gives DEV_W, and 0x00 gives DEV_LTS.
			if (val.binary01 == (value & 0xff))
				return val;
		}
		return null;
	}
}
