/*
 * Holds at most one syslog sender, built from the system configuration JSON and shared through a
 * single instance. reload finds the config file path through XCAppManager and loads the JSON, or
 * uses an empty map when the file is missing. When useAdvanced3 is "1", reload builds a TCP or UDP
 * sender with host, port, message format and optional TLS, and sends "RELOAD SETTINGS" before
 * installing it. Otherwise it sends "CLOSE", closes the current sender and drops it. sendMessage
 * does nothing until a sender is installed, and both methods lock the same object, so no message
 * goes through a sender while it is being swapped or closed.
 */
package jp.co.sysarex.apl.common.utils;

import com.cloudbees.syslog.Facility;
import com.cloudbees.syslog.MessageFormat;
import com.cloudbees.syslog.Severity;
import com.cloudbees.syslog.sender.AbstractSyslogMessageSender;
import com.cloudbees.syslog.sender.TcpSyslogMessageSender;
import com.cloudbees.syslog.sender.UdpSyslogMessageSender;

import java.io.File;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import jp.co.sysarex.apl.common.cert.ClientCertificate;
import jp.co.sysarex.common.XCAppManager;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;

public class Syslog {

	// SslContextのインスタンス
	private static final String SSL_CONTEXT_INSTANCE = "TLSv1.2";


	/**
	 * Created eagerly, so every caller in this class loader shares one instance.
	 */
	private static Syslog instance = new Syslog();

	public static Syslog getInstance() {
		return instance;
	}

	private Syslog() {
	}

	/**
	 * Null means syslog output is off; this field is read and written only while holding
	 * lockObject.
	 */
	private AbstractSyslogMessageSender messageSender = null;
	
	private Object lockObject = new Object();

	public void reload() throws Exception {

		XCAppManager appMng = XCAppManager.getInstance();
		String strSystemConfigFile = appMng.getAppConfig("xciot.path.systemConfigFile");

		// システム全般設定ファイル
		File systemConfigFile = new File(strSystemConfigFile); 
		File systemConfigParentFile = systemConfigFile.getParentFile();

		// The missing parent folder is created first; a missing file is not an error and falls
		// through to the empty map below.
		if(systemConfigParentFile.exists() == false) {
			FileUtils.forceMkdir(systemConfigParentFile);
		}

		Map<String,Object> systemConfigMap = null;
		if (systemConfigFile.exists()) {
			String strConfigJson = FileUtils.readFileToString(systemConfigFile, "UTF-8");
			systemConfigMap = jp.co.sysarex.common.util.JsonUtils.toMap(strConfigJson);

		} else {
			systemConfigMap = new LinkedHashMap<String, Object>();
		}

		// Every setting is cast to String, so the port must be stored as text such as "514"; a
		// JSON number would fail the cast.
		String useAdvanced3 = (String)systemConfigMap.get("useAdvanced3");		
		String syslogHostName = (String)systemConfigMap.get("syslogHostName");		
		String syslogPortNo = (String)systemConfigMap.get("syslogPortNo");		
		String syslogMyHostName = (String)systemConfigMap.get("syslogMyHostName");		
		String syslogMyAppName = (String)systemConfigMap.get("syslogMyAppName");		
		String syslogProtocol = (String)systemConfigMap.get("syslogProtocol");		
		String syslogMessageFormat = (String)systemConfigMap.get("syslogMessageFormat");		
		String syslogUseSSL = (String)systemConfigMap.get("syslogUseSSL");		
		String encryptFileJson = (String)systemConfigMap.get("encryptFileJson");

		if ("1".equals(useAdvanced3)) {

			synchronized (lockObject) {

				AbstractSyslogMessageSender sender = null;

				// Only the exact lowercase values "tcp" and "udp" are recognised.
				if ("tcp".equals(syslogProtocol)) {
					sender = new TcpSyslogMessageSender();
				} else if ("udp".equals(syslogProtocol)) {
					sender = new UdpSyslogMessageSender();
				}

				// A missing or non-numeric port throws here, before messageSender is assigned, so
				// the previously installed sender stays active.
				int portNo = Integer.parseInt(syslogPortNo);

				// RFC_3164 is the fallback when the format is missing or unrecognised; the checks
				// below override it.
				MessageFormat msgFmt = MessageFormat.RFC_3164;
				if ("RFC_3164".equals(syslogMessageFormat)) {
					msgFmt = MessageFormat.RFC_3164;
				}
				if ("RFC_5424".equals(syslogMessageFormat)) {
					msgFmt = MessageFormat.RFC_5424;
				}

				if ("RFC_5425".equals(syslogMessageFormat)) {
					msgFmt = MessageFormat.RFC_5425;
				}

				// TLS is applied only to a TCP sender; for UDP, syslogUseSSL has no effect.
				if (sender instanceof TcpSyslogMessageSender && "1".equals(syslogUseSSL)) {
					TcpSyslogMessageSender tcpMessageSender = (TcpSyslogMessageSender) sender;
					tcpMessageSender.setSsl(true);

					if (encryptFileJson == null || encryptFileJson.length() == 0) {
						// クライアント証明書なし: 既定のトラストストアでサーバ証明書を検証する
						SSLContext sslContext = SSLContext.getInstance(SSL_CONTEXT_INSTANCE);
						sslContext.init(null, null, new SecureRandom());
						tcpMessageSender.setSSLContext(sslContext);
					} else {
						// encryptFileJson is itself a JSON text whose pfxBytes value is Base64 and
						// is decoded and passed with pfxPassword to ClientCertificate, which
						// supplies the SSLContext.
						Map<String,Object> jsonMap = jp.co.sysarex.common.util.JsonUtils.toMap(encryptFileJson);
						String pfxBase64Value = (String)jsonMap.get("pfxBytes");
						String pfxPassword = (String)jsonMap.get("pfxPassword");
						byte[] bytes = Base64.decodeBase64(pfxBase64Value);
						ClientCertificate clientCert = new ClientCertificate (bytes, pfxPassword);
						SSLContext sslContext = clientCert.getSSLContext(SSL_CONTEXT_INSTANCE);
						tcpMessageSender.setSSLContext(sslContext);
					}
				}

				// Missing names are passed to the sender as empty strings instead of null.
				if (syslogMyHostName == null) {
					syslogMyHostName = "";
				}
				if (syslogMyAppName == null) {
					syslogMyAppName = "";
				}

				sender.setDefaultMessageHostname(syslogMyHostName);
				sender.setDefaultAppName(syslogMyAppName);
				sender.setSyslogServerHostname(syslogHostName);
				sender.setSyslogServerPort(portNo);
				sender.setMessageFormat(msgFmt);
				sender.setDefaultFacility(Facility.USER);
				// ALERT is the default only for the reload notice; sendMessage switches back to
				// INFORMATIONAL before each send.
				sender.setDefaultSeverity(Severity.ALERT);

				// The notice is sent before assignment, so if sending throws, messageSender keeps
				// its earlier value.
				sender.sendMessage("RELOAD SETTINGS");				
				
				messageSender = sender;				
			}

		} else {

			synchronized (lockObject) {

				if (messageSender != null) {

					// "CLOSE" is sent before close so the server sees the shutdown.
					messageSender.sendMessage("CLOSE");
					messageSender.close();
					messageSender = null;

				}
				messageSender = null;
			}

		}
	}


	public void sendMessage(String message) throws Exception {

		// Facility and severity are reset on every call because reload leaves ALERT as the
		// sender's default.
		synchronized (lockObject) {

			if (messageSender == null) {
				return;
			}

			messageSender.setDefaultFacility(Facility.USER);
			messageSender.setDefaultSeverity(Severity.INFORMATIONAL);

			messageSender.sendMessage(message);
		}
	}
}
