/*
 * Loads the SNMP plugin's snmp.properties for the forward module loader. Loading is refused when
 * the running core module version is lower than the minimum the plugin declares.
 */
package jp.co.sysarex.apl.xciot.frd.snmp;

import java.io.InputStream;
import java.util.Properties;

import jp.co.sysarex.apl.cmd.XCConnectManager;
import jp.co.sysarex.apl.common.utils.JarFileUtils;
import jp.co.sysarex.config.ForwardModuleLoader;
import jp.co.sysarex.config.ModuleVersionException;

/**
 * プロトコルモジュールローダー<br>
 *
 * プロトコルモジュール読み込みクラス<br>
 *
 */
public class XCSnmpForwardModel extends ForwardModuleLoader {

	/** プラグインプロパティ */
	private Properties prop = new Properties();

	// ------------------------------------- 処 理
	/**
	 * 実行処理（処理なし）
	 */
	public void execute() {
	}

	/**
	 * プロパティー読み込み処理<br>
	 *
	 * プラグイン情報なしでは読み込めないため、常に例外を送出する。<br>
	 * @return Propertieオジェクト
	 * @throws ModuleVersionException コアモジュールバージョンが相応しくない場合
	 */
	public Properties getProps() throws Exception {
		// This overload always throws, so only the overload that takes plugin information can
		// return properties.
		throw new ModuleVersionException("プラグイン読み込みエラー:ベースモジュールが[20221110]以上である必要があります。");
	}

	/**
	 * プロパティー読み込み処理<br>
	 *
	 * プロパティー読み込み処理<br>
	 *
	 * @return Propertieオジェクト
	 * @throws ModuleVersionException コアモジュールバージョンが相応しくない場合
	 */
	public Properties getProps(JarFileUtils.XCPluginJar plugin) throws Exception {

		// A null plugin, or a minimum of 0, skips the check; otherwise readModuleVersion must be
		// at least xccCoreVersionMin.
		if(plugin != null && plugin.xccCoreVersionMin != 0) {
			if(XCConnectManager.readModuleVersion() < plugin.xccCoreVersionMin) {
				throw new ModuleVersionException("プラグイン読み込みエラー:ベースモジュールが[" + plugin.xccCoreVersionMin + "]以上である必要があります。");
			}
		}

		// The resource is resolved relative to this class's package. prop is a field, so repeated
		// calls load into the same Properties object.
		InputStream propsInputStream = this.getClass().getResourceAsStream("snmp.properties");
		prop.load(propsInputStream);
		propsInputStream.close();
		return prop;
	}

}
