/*
 * Maps the three SNMPv3 security-level codes kept in the settings to SNMP4J's SecurityLevel int
 * values. toEnum turns a stored code into a constant, and getSecurityLevel hands SNMP4J the
 * matching value.
 */
package jp.co.sysarex.protocol.snmp;

import org.snmp4j.security.SecurityLevel;

/**
 * SNMPv3 セキュリティレベル
 */
public enum EnumSnmpSecurityType {

	  TYPE_NOAUTH_NOPRIV	("noAuthNoPriv",	SecurityLevel.NOAUTH_NOPRIV)
	, TYPE_AUTH_NOPRIV		("authNoPriv",		SecurityLevel.AUTH_NOPRIV)
	, TYPE_AUTH_PRIV		("authPriv",		SecurityLevel.AUTH_PRIV)
	;

	/** 設定値コード */
	private String code = null;
	/** SNMP4Jのセキュリティレベル値 */
	private int securityLevel = 0;

	EnumSnmpSecurityType(String code, int securityLevel) {
		this.code = code;
		this.securityLevel = securityLevel;
	}

	/**
	 * SNMP4Jのセキュリティレベル値({@linkplain SecurityLevel})を返す。
	 */
	public int getSecurityLevel() {
		return this.securityLevel;
	}

	/**
	 * 設定値コードに対応するセキュリティレベルを返す。該当しない場合は null。
	 */
	public static EnumSnmpSecurityType toEnum(String code) {
		// The search is linear over the three constants and uses exact, case-sensitive
		// String.equals. Because data.code is never null, a null code matches nothing and falls
		// through to null.
		for (EnumSnmpSecurityType data : EnumSnmpSecurityType.values()) {
			if (data.code.equals(code)) {
				return data;
			}
		}
		return null;
	}
}
