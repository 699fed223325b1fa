package jp.co.sysarex.apl.xciot.dev.sysarex;

/**
 * デバイスデフォルトコンフィグ.<br>
 */
public class XCSysarexDeviceModel extends jp.co.sysarex.config.DeviceModuleLoader {
	private java.util.Properties prop = new java.util.Properties();

	/**
	 * 実行処理.<br>
	 */
	public void execute() {
	}

	/**
	 * Propertiesを取得.<br>
	 */
	@Override
	public java.util.Properties getProps() throws java.lang.Exception {
		// The no-argument form reads the same file, because the plugin JAR argument is never used
		// when loading.
		return getProps(null);
	}

	/**
	 * Propertiesを取得.<br>
	 *
	 * @param pluginJar プラグインJARインスタンス
	 * @return java.util.Properties
	 */
	@Override
	public java.util.Properties getProps(jp.co.sysarex.apl.common.utils.JarFileUtils.XCPluginJar pluginJar) throws java.lang.Exception {
		// A relative name resolves against this class's package, so sysarex.properties must sit
		// beside this class on the classpath.
		java.io.InputStream propsInputStream = getClass().getResourceAsStream("sysarex.properties");
		prop.load(propsInputStream);
		propsInputStream.close();
		return prop;
	}
}
