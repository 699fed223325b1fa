/*
 * Maps the SNMPv3 privacy (encryption) code from the settings to its SNMP4J protocol OID; toEnum
 * searches the constants by code and returns null when none matches, so callers must handle an
 * unknown code.
 */
package jp.co.sysarex.protocol.snmp;

import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.smi.OID;

/**
 * SNMPv3 暗号化プロトコル
 */
public enum EnumSnmpEncryptType {

	  /**
	   * The code "AES" maps to the 128-bit AES protocol, and the longer keys have their own codes
	   * "AES192" and "AES256".
	   */
	  TYPE_DES		("DES",		PrivDES.ID)
	, TYPE_3DES		("3DES",	Priv3DES.ID)
	, TYPE_AES		("AES",		PrivAES128.ID)
	, TYPE_AES192	("AES192",	PrivAES192.ID)
	, TYPE_AES256	("AES256",	PrivAES256.ID)
	;

	/** 設定値コード */
	private String code = null;
	/** 暗号化プロトコルID */
	private OID protocolId = null;

	EnumSnmpEncryptType(String code, OID protocolId) {
		this.code = code;
		this.protocolId = protocolId;
	}

	/**
	 * 暗号化プロトコルID(SNMP4J)を返す。
	 */
	public OID getProtocolId() {
		return this.protocolId;
	}

	/**
	 * 設定値コードに対応する暗号化プロトコルを返す。該当しない場合は null。
	 */
	public static EnumSnmpEncryptType toEnum(String code) {
		for (EnumSnmpEncryptType data : EnumSnmpEncryptType.values()) {
			// Codes are compared exactly, case included, and a null argument matches no constant
			// and returns null.
			if (data.code.equals(code)) {
				return data;
			}
		}
		return null;
	}
}
