/*
 * Checks a device plugin against the core module version and supplies the plugin's properties. The
 * no-argument getProps always throws ModuleVersionException. The overload taking the plugin jar
 * rejects cores older than the jar's xccCoreVersionMin, then loads ondotori.properties into the
 * shared prop field.
 */
package jp.co.sysarex.apl.xciot.dev.ondotori;

import java.io.InputStream;
import java.util.Properties;

import jp.co.sysarex.apl.cmd.XCConnectManager;
import jp.co.sysarex.apl.common.utils.JarFileUtils;
import jp.co.sysarex.config.DeviceModuleLoader;
import jp.co.sysarex.config.ModuleVersionException;

/**
 * おんどとり：「plugin_main」のバージョンを管理する。
 *
 */
public class XCOndotoriDeviceModel extends DeviceModuleLoader {

	/**
	 * プロパティ。
	 */
	private Properties prop = new Properties();

	/**
	 * コンストラクタ。
	 */
	public XCOndotoriDeviceModel() {
		// none.
	}

	/**
	 * 実行処理。
	 */
	public void execute() {
		// none.
	}

	/**
	 * プロパティを返却する。
	 * <pre>
	 * 常にバージョンエラーとする。
	 * </pre>
	 *
	 * @throws Exception 例外.
	 * @return プロパティ
	 */
	public Properties getProps() throws Exception {

		throw new ModuleVersionException("プラグイン読み込みエラー:ベースモジュールが[20221110]以上である必要があります。");
	}

    /**
     * プロパティを返却する。
     *
     * @throws Exception 例外.
     * @return プロパティ
     */
    public Properties getProps(JarFileUtils.XCPluginJar pluginJar) throws Exception {

        // A null jar or a minimum of 0 skips the version check.
        if (pluginJar != null
                && pluginJar.xccCoreVersionMin != 0 && XCConnectManager.readModuleVersion() < pluginJar.xccCoreVersionMin) {
            //コアモジュールバージョンがプラグイン最小バージョンに満たない場合
            throw new ModuleVersionException("プラグイン読み込みエラー:ベースモジュールが[" + pluginJar.xccCoreVersionMin + "]以上である必要があります。");
        }

        // 読み込み
        InputStream propsInputStream = this.getClass().getResourceAsStream("ondotori.properties");

        // If the resource is missing, the stream is null and load throws NullPointerException.
        // Every call loads into the same Properties, so repeated calls merge keys.
        this.prop.load(propsInputStream);
        propsInputStream.close();

        return this.prop;
    }
}
