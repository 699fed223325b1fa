/*
 * Maps the stored SNMP version codes "1", "2c" and "3" to SNMP4J's SnmpConstants version numbers.
 * toEnum looks the code up and getVersion reads the number back.
 */
package jp.co.sysarex.protocol.snmp;

import org.snmp4j.mp.SnmpConstants;

/**
 * SNMPバージョン
 */
public enum EnumSnmpVersion {

	  TYPE_V1		("1",	SnmpConstants.version1)
	, TYPE_V2C		("2c",	SnmpConstants.version2c)
	, TYPE_V3		("3",	SnmpConstants.version3)
	;

	/** 設定値コード */
	private String code = null;
	/** SNMP4Jのバージョン値 */
	private int version = 0;

	EnumSnmpVersion(String code, int version) {
		this.code = code;
		this.version = version;
	}

	/**
	 * SNMP4Jのバージョン値({@linkplain SnmpConstants})を返す。
	 */
	public int getVersion() {
		return this.version;
	}

	/**
	 * 設定値コードに対応するバージョンを返す。該当しない場合は null。
	 */
	public static EnumSnmpVersion toEnum(String code) {
		// Matching is exact and case-sensitive, so codes such as "2", "v3" or null match nothing
		// and return null.
		for (EnumSnmpVersion data : EnumSnmpVersion.values()) {
			if (data.code.equals(code)) {
				return data;
			}
		}
		return null;
	}
}
