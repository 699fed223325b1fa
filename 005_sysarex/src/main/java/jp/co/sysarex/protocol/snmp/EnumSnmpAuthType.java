/*
 * Maps the SNMPv3 authentication code from the settings to its SNMP4J protocol OID; toEnum finds a
 * constant by code and returns null when none matches.
 */
package jp.co.sysarex.protocol.snmp;

import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.smi.OID;

/**
 * SNMPv3 認証プロトコル
 */
public enum EnumSnmpAuthType {

	  /**
	   * The first value is the code stored in the settings, and the second is the SNMP4J protocol
	   * ID.
	   */
	  TYPE_MD5		("MD5",		AuthMD5.ID)
	, TYPE_SHA1		("SHA1",	AuthSHA.ID)
	;

	/** 設定値コード */
	private String code = null;
	/** 認証プロトコルID */
	private OID protocolId = null;

	EnumSnmpAuthType(String code, OID protocolId) {
		this.code = code;
		this.protocolId = protocolId;
	}

	/**
	 * 認証プロトコルID(SNMP4J)を返す。
	 */
	public OID getProtocolId() {
		return this.protocolId;
	}

	/**
	 * 設定値コードに対応する認証プロトコルを返す。該当しない場合は null。
	 */
	public static EnumSnmpAuthType toEnum(String code) {
		for (EnumSnmpAuthType data : EnumSnmpAuthType.values()) {
			// The constant's code is on the left, so a null argument matches nothing and ends in
			// null rather than an exception.
			if (data.code.equals(code)) {
				return data;
			}
		}
		return null;
	}
}
