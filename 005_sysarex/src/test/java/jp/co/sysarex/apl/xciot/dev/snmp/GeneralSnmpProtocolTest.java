/*
 * Runs GeneralSnmpProtocol.reload and connect with each stored version, security-level, auth and
 * privacy code against a local UDP socket that never replies. It then inspects the SnmpConfig the
 * protocol built. Every connect has to end in the protocol's connection error, so the checks read
 * protocol.config after that failure. A 50 ms timeout keeps each failure brief.
 */
package jp.co.sysarex.apl.xciot.dev.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.UsmUser;

import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.process.device.protocol.ProtocolException;

/**
 * The SNMP device's version / security level / authentication / privacy choices, as the
 * connection screen stores them ("1", "2c", "3"; "noAuthNoPriv", "authNoPriv", "authPriv"; "MD5",
 * "SHA1"; "DES", "3DES", "AES", "AES192", "AES256"), become the SNMP4J version, security level
 * and v3 user of the connection. The peer is a bound UDP socket that never answers, so each
 * connect ends in its connection error after the timeout.
 */
class GeneralSnmpProtocolTest {

	@Test
	void settingsChooseVersionSecurityAuthPrivacy() throws Exception {
		// Binding port 0 on the loopback picks a free port. The socket stays open for the whole
		// test, so requests reach a bound port that never replies.
		try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			int port = silent.getLocalPort();

			GeneralSnmpProtocol v1 = connect(port, "1", null, null, null);
			assertEquals(SnmpConstants.version1, v1.config.getSnmpVersion().getVersion());
			assertEquals(SnmpConstants.version2c, connect(port, "2c", null, null, null).config.getSnmpVersion().getVersion());

			// v3 without authentication: a user with neither protocol
			GeneralSnmpProtocol none = connect(port, "3", "noAuthNoPriv", "SHA1", "AES");
			assertEquals(SnmpConstants.version3, none.config.getSnmpVersion().getVersion());
			assertEquals(SecurityLevel.NOAUTH_NOPRIV, none.config.getSnmpSecurityType().getSecurityLevel());
			UsmUser user = none.config.getUsmUser();
			assertNull(user.getAuthenticationProtocol());
			assertNull(user.getPrivacyProtocol());

			// authentication only: MD5 with the password, no privacy
			GeneralSnmpProtocol auth = connect(port, "3", "authNoPriv", "MD5", "DES");
			assertEquals(SecurityLevel.AUTH_NOPRIV, auth.config.getSnmpSecurityType().getSecurityLevel());
			user = auth.config.getUsmUser();
			assertEquals(AuthMD5.ID, user.getAuthenticationProtocol());
			assertEquals("authpass1", user.getAuthenticationPassphrase().toString());
			assertNull(user.getPrivacyProtocol());

			// authentication and privacy: each privacy choice with the privacy password
			String[][] privacy = { { "DES", PrivDES.ID.toString() }, { "3DES", Priv3DES.ID.toString() },
					{ "AES", PrivAES128.ID.toString() }, { "AES256", PrivAES256.ID.toString() } };
			for (String[] p : privacy) {
				GeneralSnmpProtocol priv = connect(port, "3", "authPriv", "SHA1", p[0]);
				assertEquals(SecurityLevel.AUTH_PRIV, priv.config.getSnmpSecurityType().getSecurityLevel());
				user = priv.config.getUsmUser();
				assertEquals("xccuser", user.getSecurityName().toString());
				assertEquals(AuthSHA.ID, user.getAuthenticationProtocol());
				// p[0] is the failure message, so a wrong mapping names the privacy code that
				// caused it.
				assertEquals(p[1], user.getPrivacyProtocol().toString(), p[0]);
				assertEquals("privpass1", user.getPrivacyPassphrase().toString());
			}

			// a version the screen does not offer: the connection error, not another exception
			connect(port, "2", null, null, null);
		}
	}

	/** connects with these choices to the silent port: the connection error (E-SNMP1-001) ends it */
	private static GeneralSnmpProtocol connect(int port, String version, String security, String auth, String privacy) throws Exception {
		// Every field is set whatever the version, so one helper covers v1, v2c and v3.
		DeviceConfig config = new DeviceConfig();
		config.setConfig("hostName", "127.0.0.1");
		config.setConfig("portNo", String.valueOf(port));
		config.setConfig("connectTimeout", "50");
		config.setConfig("communityName", "xccread");
		config.setConfig("snmpVersion", version);
		config.setConfig("snmpUserName", "xccuser");
		config.setConfig("snmpSecurityType", security);
		config.setConfig("snmpAuthType", auth);
		config.setConfig("snmpPassword", "authpass1");
		config.setConfig("snmpEncryptType", privacy);
		config.setConfig("snmpEncryptPassword", "privpass1");
		GeneralSnmpProtocol protocol = new GeneralSnmpProtocol();
		protocol.reload(config);
		ProtocolException ex = assertThrows(ProtocolException.class, protocol::connect);
		assertTrue(ex.getMessage().contains("接続できません。(127.0.0.1:" + port + ")"), ex.getMessage());
		return protocol;
	}
}
