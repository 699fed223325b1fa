/*
 * Plugin loader for the JDBC device module. The no-argument getProps always throws
 * ModuleVersionException, so properties come only through getProps(pluginJar). That method checks
 * the base module version against the jar's minimum, skipping the check when the jar is null or
 * its minimum is 0. It then loads database.properties from this class's package into the prop
 * field. execute does nothing.
 */
package jp.co.sysarex.apl.xciot.dev.database;

import java.io.InputStream;
import java.util.Properties;

import jp.co.sysarex.apl.cmd.XCConnectManager;
import jp.co.sysarex.apl.common.utils.JarFileUtils;
import jp.co.sysarex.config.DeviceModuleLoader;
import jp.co.sysarex.config.ModuleVersionException;

/**
 * JDBCデバイス用インターフェース<br>
 */
public class XCDatabaseDeviceModel extends DeviceModuleLoader {
	// プロパティ
	private Properties prop = new Properties();
		
	// モジュール動作
	public void execute() {
	}
	/* (非 Javadoc)
	 * @see jp.co.sysarex.config.DeviceModuleLoader#getProps()
	 */
	@Override
	public Properties getProps() throws Exception {
		throw new ModuleVersionException("プラグイン読み込みエラー:ベースモジュールが[20221110]以上である必要があります。");
	}
	/* (非 Javadoc)
	 * @see jp.co.sysarex.config.DeviceModuleLoader#getProps(jp.co.sysarex.apl.common.utils.JarFileUtils.XCPluginJar)
	 */
	@Override
	public Properties getProps(JarFileUtils.XCPluginJar pluginJar) throws Exception {
		//下位互換処理
		if ( pluginJar != null && pluginJar.xccCoreVersionMin != 0 ) {
			long readModuleVersion = XCConnectManager.readModuleVersion();
			// A jar minimum of 100 with a base module version of 99 throws; a version of 100 or
			// above passes.
			if ( readModuleVersion < pluginJar.xccCoreVersionMin ) {
				throw new ModuleVersionException("プラグイン読み込みエラー:ベースモジュールが["+pluginJar.xccCoreVersionMin+"]以上である必要があります。");
			}
		}
		// The relative name resolves against this class's package. Each call loads into the same
		// Properties, so repeated calls add or overwrite keys but remove none.
		InputStream propsInputStream = this.getClass().getResourceAsStream("database.properties");
		prop.load(propsInputStream);
		propsInputStream.close();
		return prop;
	}
}
