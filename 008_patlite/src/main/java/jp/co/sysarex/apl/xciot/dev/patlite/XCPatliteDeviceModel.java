/*
 * Plugin loader for this device module. execute does nothing. The no-argument getProps always
 * refuses loading. getProps with a plugin jar first checks that the base module meets the jar's
 * minimum version, then requires the GENERAL_V1 plugin at version 1000 or higher. Only then does
 * it load patlite.properties from this class's package into the prop field and return it.
 */
package jp.co.sysarex.apl.xciot.dev.patlite;

import java.io.InputStream;
import java.util.Properties;

import jp.co.sysarex.apl.cmd.XCConnectManager;
import jp.co.sysarex.apl.cmd.XCPluginManager;
import jp.co.sysarex.apl.common.utils.JarFileUtils;
import jp.co.sysarex.config.DeviceModuleLoader;
import jp.co.sysarex.config.ModuleVersionException;

/**
 * パトライトデバイスのモデルローダーです。<BR>
 * <BR>
 */
public class XCPatliteDeviceModel extends DeviceModuleLoader {

	// ----------------------------------------------------
	// variable
	private Properties prop = new Properties();

	/**
	 * プラグイン初期化処理を実行します。<BR>
	 * <BR>
	 */
	public void execute() {
		return;
	}

	/**
	 * 引数なしでの読み込みには対応していないため、常にエラーとします。<BR>
	 * 
	 * @return なし(常にModuleVersionExceptionを送出)
	 */
	public Properties getProps() throws Exception {
		throw new ModuleVersionException(
				"プラグイン読み込みエラー:ベースモジュールが[20221110]以上である必要があります。");
	}

	/**
	 * プラグインのプロパティを取得します。<BR>
	 * ベースモジュールと共通モジュールのバージョンを確認します。<BR>
	 * 
	 * @return プラグインのJarファイル内の(patlite.properties)プロパティデータ
	 */
	public Properties getProps(JarFileUtils.XCPluginJar pluginJar) throws Exception {
		// XCC-CORE-VERSION
		if (pluginJar != null && pluginJar.xccCoreVersionMin != 0) {
			// The check is skipped when no jar is given or its minimum is 0; e.g. a minimum of
			// 20221110 against a base version of 20221001 throws.
			int apiVersion = XCConnectManager.readModuleVersion();
			if (apiVersion < pluginJar.xccCoreVersionMin) {
				throw new ModuleVersionException("プラグイン読み込みエラー:ベースモジュールが["
						+ pluginJar.xccCoreVersionMin + "]以上である必要があります。");
			}
		}
		XCPluginManager pluginMng = XCPluginManager.getInstance();
		// Loading fails unless the GENERAL_V1 plugin is already registered.
		JarFileUtils.XCPluginJar plugin = pluginMng.getPluginFormCd("GENERAL_V1");
		if (plugin == null) {
			throw new ModuleVersionException("プラグイン読み込みエラー:共通モジュールが必須です。");
		}
		if (plugin.pluginVersion < 1000) {
			throw new ModuleVersionException(
					"プラグイン読み込みエラー:共通モジュールが[" + 1000 + "]以上である必要があります。");
		}

		// A relative resource name resolves against this class's package; the same prop field is
		// loaded on every call, so a repeat call overwrites existing keys and keeps any others.
		InputStream propsInputStream = this.getClass().getResourceAsStream("patlite.properties");
		prop.load(propsInputStream);
		propsInputStream.close();
		return (prop);
	}

}
