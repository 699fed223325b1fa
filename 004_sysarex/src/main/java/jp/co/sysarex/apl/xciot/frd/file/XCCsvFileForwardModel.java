/*
 * Loads the CSV file forward plugin. Only the jar-aware getProps is expected to succeed, since the
 * no-argument form always throws a version error. That form first checks the base module version,
 * then fills the prop field from file.properties beside this class.
 */
package jp.co.sysarex.apl.xciot.frd.file;

import java.io.InputStream;
import java.util.Properties;

import jp.co.sysarex.apl.cmd.XCConnectManager;
import jp.co.sysarex.apl.common.utils.JarFileUtils;
import jp.co.sysarex.config.ForwardModuleLoader;
import jp.co.sysarex.config.ModuleVersionException;

/**
 * フォワードモデル CSVファイル<br>
 * 
 */
public class XCCsvFileForwardModel extends ForwardModuleLoader {

	/**
	 * Each getProps call loads into this same object, so a repeated load overwrites matching keys.
	 */
	private java.util.Properties prop = new java.util.Properties();

    /**
     * このモジュールの実行<br>
     */
	@Override
	public void execute() {
	}

    /**
     * このモジュールが利用するプロパティ情報を返す<br>
     * @return プロパティ情報
     */
	@Override
	public Properties getProps() throws Exception {
		throw new ModuleVersionException("プラグイン読み込みエラー:ベースモジュールが[20241122]以上である必要があります。");
    }

    /**
     * このモジュールが利用するプロパティ情報を返す<br>
     * @param pluginJar XCPluginJar
     * @return プロパティ情報
     */
    @Override
    public Properties getProps(JarFileUtils.XCPluginJar pluginJar) throws Exception {
        // The check is skipped for a null jar or a minimum of 0. With a minimum of 5 and a module
        // version of 3, loading fails.
        if ((pluginJar != null) && (pluginJar.xccCoreVersionMin != 0)) {
            if(XCConnectManager.readModuleVersion() < pluginJar.xccCoreVersionMin) {
		        throw new ModuleVersionException("プラグイン読み込みエラー:ベースモジュールが[" + pluginJar.xccCoreVersionMin + "]以上である必要があります。");
            }
        }

		// 同じディレクトリの「file.properties」を読込む
		InputStream propsInputStream = this.getClass().getResourceAsStream("file.properties");
		prop.load(propsInputStream);
		propsInputStream.close();
		return prop;
    }
}
