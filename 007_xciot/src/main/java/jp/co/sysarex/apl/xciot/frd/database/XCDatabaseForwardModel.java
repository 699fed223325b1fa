/*
 * Loads the database forward plugin's properties after checking that the base module is new
 * enough. The no-argument getProps always throws, so only the overload that takes a plugin jar
 * yields properties. execute does nothing.
 */
package jp.co.sysarex.apl.xciot.frd.database;

import java.io.InputStream;
import java.util.Properties;

import jp.co.sysarex.apl.cmd.XCConnectManager;
import jp.co.sysarex.apl.common.utils.JarFileUtils;
import jp.co.sysarex.config.ForwardModuleLoader;
import jp.co.sysarex.config.ModuleVersionException;

/**
 *  XCDatabaseForward制御クラス.
 */
public class XCDatabaseForwardModel extends ForwardModuleLoader
{
	/** プロパティ情報. */
	private Properties prop = new Properties();

	/**
	 * 実行処理を行います。
	 */
	public void execute()
	{
		// NOP
	}

	/**
	 * プロパティ情報を読み込みます。
	 * 
	 * （基本バージョンがカットオフで使えません）
	 *
	 * @return プロパティ情報
	 * @throws Exception 例外
	 */
	@Override
	public Properties getProps() throws Exception
	{
		throw new ModuleVersionException("プラグイン読み込みエラー:ベースモジュールが[20221110]以上である必要があります。");
	}

	/**
	 * プロパティ情報を読み込みます。
	 *
	 * @param pluginJar プラグインJar
	 * @return プロパティ情報
	 * @throws Exception 例外
	 */
	public Properties getProps(JarFileUtils.XCPluginJar pluginJar) throws Exception
	{

		if (pluginJar != null) {
			// モジュールバージョンエラー
			if (pluginJar.xccCoreVersionMin != 0) {
				int version = XCConnectManager.readModuleVersion();
				if (version < pluginJar.xccCoreVersionMin) {
					throw new ModuleVersionException(
							"プラグイン読み込みエラー:ベースモジュールが[" + pluginJar.xccCoreVersionMin + "]以上である必要があります。");
				}
			}
		}
		// リソースからファイル取得
		InputStream propsInputStream = this.getClass().getResourceAsStream("database.properties");
		// InputStream to Properties
		prop.load(propsInputStream);
		propsInputStream.close();
		return prop;
	}
}
