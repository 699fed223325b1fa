/*
 * Holds one SNMP connection's settings as plain getters and setters: target host and port (default
 * 161), local port, version, v1/v2c community, a timeout of 1000 ms by default, the WALK
 * repetition count and the v3 credentials. getUsmUser assembles the SNMP4J v3 user from the v3
 * fields. Set the security type before calling it, and for authenticated levels also set the
 * matching protocol types and passwords.
 */
package jp.co.sysarex.protocol.snmp;

import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

/**
 * SNMP接続設定
 */
public class SnmpConfig {

	/** 接続先ホスト名 */
	private String hostName = null;
	/** 接続先ポート番号 */
	private int portNo = 161;
	/** ローカルポート番号(0:自動) */
	private int localPortNo = 0;
	/** SNMPバージョン */
	private EnumSnmpVersion snmpVersion = null;
	/** コミュニティ名(v1/v2c) */
	private String communityName = null;
	/** タイムアウト(ミリ秒) */
	private int connectTimeout = 1000;
	/** WALK時の最大繰り返し数 */
	private int maxRepetitions = 10;
	/** ユーザー名(v3) */
	private String snmpUserName = null;
	/** セキュリティレベル(v3) */
	private EnumSnmpSecurityType snmpSecurityType = null;
	/** 認証プロトコル(v3) */
	private EnumSnmpAuthType snmpAuthType = null;
	/** 認証パスワード(v3) */
	private String snmpPassword = null;
	/** 暗号化プロトコル(v3) */
	private EnumSnmpEncryptType snmpEncryptMode = null;
	/** 暗号化パスワード(v3) */
	private String snmpEncryptPassword = null;

	/**
	 * v3のUSMユーザーを生成する。
	 * セキュリティレベルに応じて認証・暗号化の設定を行う。
	 * @return USMユーザー
	 */
	public UsmUser getUsmUser() {
		// Each protocol and passphrase stays null unless the security level turns it on. With
		// noAuthNoPriv, or with no security type at all, both branches are skipped and the user
		// carries neither protocol.
		OID authProtocol = null;
		OctetString authPassphrase = null;
		OID privProtocol = null;
		OctetString privPassphrase = null;
		// 認証あり
		if (snmpSecurityType == EnumSnmpSecurityType.TYPE_AUTH_NOPRIV || snmpSecurityType == EnumSnmpSecurityType.TYPE_AUTH_PRIV) {
			// snmpAuthType must be set for both authenticated levels, because getProtocolId is
			// called on it. The same holds for snmpEncryptMode under authPriv.
			authProtocol = snmpAuthType.getProtocolId();
			authPassphrase = new OctetString(snmpPassword);
		}
		// 暗号化あり
		if (snmpSecurityType == EnumSnmpSecurityType.TYPE_AUTH_PRIV) {
			privProtocol = snmpEncryptMode.getProtocolId();
			privPassphrase = new OctetString(snmpEncryptPassword);
		}
		// With authPriv all four values are filled, for example SHA1 + AES with both passwords.
		// With authNoPriv only the authentication pair is filled.
		return new UsmUser(new OctetString(snmpUserName), authProtocol, authPassphrase, privProtocol, privPassphrase);
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public int getPortNo() {
		return portNo;
	}

	public void setPortNo(int portNo) {
		this.portNo = portNo;
	}

	public int getLocalPortNo() {
		return localPortNo;
	}

	public void setLocalPortNo(int localPortNo) {
		this.localPortNo = localPortNo;
	}

	public EnumSnmpVersion getSnmpVersion() {
		return snmpVersion;
	}

	public void setSnmpVersion(EnumSnmpVersion snmpVersion) {
		this.snmpVersion = snmpVersion;
	}

	public String getCommunityName() {
		return communityName;
	}

	public void setCommunityName(String communityName) {
		this.communityName = communityName;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getMaxRepetitions() {
		return maxRepetitions;
	}

	public void setMaxRepetitions(int maxRepetitions) {
		this.maxRepetitions = maxRepetitions;
	}

	public String getSnmpUserName() {
		return snmpUserName;
	}

	public void setSnmpUserName(String snmpUserName) {
		this.snmpUserName = snmpUserName;
	}

	public EnumSnmpSecurityType getSnmpSecurityType() {
		return snmpSecurityType;
	}

	public void setSnmpSecurityType(EnumSnmpSecurityType snmpSecurityType) {
		this.snmpSecurityType = snmpSecurityType;
	}

	/**
	 * The auth and privacy setters have no matching getters, so these four values leave the object
	 * only through getUsmUser.
	 */
	public void setSnmpAuthType(EnumSnmpAuthType snmpAuthType) {
		this.snmpAuthType = snmpAuthType;
	}

	public void setSnmpPassword(String snmpPassword) {
		this.snmpPassword = snmpPassword;
	}

	public void setSnmpEncryptMode(EnumSnmpEncryptType snmpEncryptMode) {
		this.snmpEncryptMode = snmpEncryptMode;
	}

	public void setSnmpEncryptPassword(String snmpEncryptPassword) {
		this.snmpEncryptPassword = snmpEncryptPassword;
	}
}
