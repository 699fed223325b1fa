/*
 * Registers the MELSEC plugin's properties with the device module loader. The no-argument getProps
 * always fails with a base-module version error. The plugin-jar overload first rejects a base
 * module older than the jar's minimum core version, where 0 means no limit, and then loads the
 * bundled property file.
 */
package jp.co.sysarex.apl.xciot.dev.melsec;

import java.io.InputStream;
import java.util.Properties;

import jp.co.sysarex.apl.cmd.XCConnectManager;
import jp.co.sysarex.apl.common.utils.JarFileUtils;
import jp.co.sysarex.config.DeviceModuleLoader;
import jp.co.sysarex.config.ModuleVersionException;

public class XCMelsecDeviceModel extends DeviceModuleLoader {

	private Properties prop = new Properties();

	public void execute() {
	}

	public Properties getProps() throws Exception {
		throw new ModuleVersionException("プラグイン読み込みエラー:ベースモジュールが[20221110]以上である必要があります。");
	}

	public Properties getProps(JarFileUtils.XCPluginJar pluginJar) throws Exception {
		if(pluginJar!=null && pluginJar.xccCoreVersionMin!=0) {
			if(XCConnectManager.readModuleVersion() < pluginJar.xccCoreVersionMin) {
				throw new ModuleVersionException("プラグイン読み込みエラー:ベースモジュールが[" + pluginJar.xccCoreVersionMin + "]以上である必要があります。");
			}
		}
		// The name is relative, so melsec.properties is looked up in this class's own package.
		InputStream propsInputStream = this.getClass().getResourceAsStream("melsec.properties");
		prop.load(propsInputStream);
		propsInputStream.close();
		return prop;
	}
}
