/*
 * Plugin loader for the SNMP device module. getProps(pluginJar) checks that the base module
 * version reaches the plugin's minimum, then loads snmp.properties from this class's package. On
 * the first call in the JVM it also registers SNMP4J security protocols. The no-argument getProps
 * always throws a version error. isInit is static, so the registration is shared by all instances,
 * while each instance keeps its own properties.
 */
package jp.co.sysarex.apl.xciot.dev.snmp;

import java.io.InputStream;
import java.util.Properties;

import jp.co.sysarex.apl.cmd.XCConnectManager;
import jp.co.sysarex.apl.common.utils.JarFileUtils;
import jp.co.sysarex.config.DeviceModuleLoader;
import jp.co.sysarex.config.ModuleVersionException;

import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityProtocols;

public class XCSnmpDeviceModel extends DeviceModuleLoader {
	
	private static boolean isInit = false;
	
	private Properties prop = new Properties();

	@Override
	public void execute() {
		
	}

	@Override
	public Properties getProps() throws Exception {
		throw new ModuleVersionException(
				"プラグイン読み込みエラー:"
				+ "ベースモジュールが[20221110]以上である必要があります。");
	}

	@Override
	public Properties getProps(JarFileUtils.XCPluginJar pluginJar) throws Exception {
		// A null jar or a minimum of 0 skips the check; with a minimum of 20230101 and base
		// 20221110, loading stops here.
		if (pluginJar != null && pluginJar.xccCoreVersionMin != 0) {
			if (XCConnectManager.readModuleVersion() < pluginJar.xccCoreVersionMin) {
				throw new ModuleVersionException(
						"プラグイン読み込みエラー:"
						+ "ベースモジュールが[" + pluginJar.xccCoreVersionMin + "]以上である必要があります。");
			}
		}
		// The name has no leading slash, so the resource is looked up in the same package as this
		// class.
		InputStream propsInputStream = this.getClass().getResourceAsStream("snmp.properties");
		// Loading into the same prop on a later call merges the keys over the ones already loaded.
		prop.load(propsInputStream);
		propsInputStream.close();
		
		if (!isInit) {
			isInit = true;
			
	        SecurityProtocols sp = SecurityProtocols.getInstance();
	        // The default protocols are added first, then each authentication and privacy protocol
	        // is added explicitly.
	        sp.addDefaultProtocols();

	        //  For version 3 extended options
	        sp.addAuthenticationProtocol(new AuthMD5());
	        sp.addAuthenticationProtocol(new AuthSHA());
	        sp.addPrivacyProtocol(new PrivDES());
	        sp.addPrivacyProtocol(new Priv3DES());
	        sp.addPrivacyProtocol(new PrivAES128());
	        sp.addPrivacyProtocol(new PrivAES192());
	        sp.addPrivacyProtocol(new PrivAES256());
		}
		
		// 戻り値を生成
		return prop;
	}

}
