/*
 * Plugin loader for the MQTT forwarding module; execute does nothing. The no-argument getProps
 * always throws ModuleVersionException. The overload first enforces the plugin's minimum core
 * version, then loads mqtt.properties into one Properties object that is kept on the instance and
 * returned.
 */
package jp.co.sysarex.apl.xciot.frd.mqtt;

import java.io.InputStream;
import java.util.Properties;

import jp.co.sysarex.apl.cmd.XCConnectManager;
import jp.co.sysarex.apl.common.utils.JarFileUtils;
import jp.co.sysarex.config.ForwardModuleLoader;
import jp.co.sysarex.config.ModuleVersionException;

public class XCMqttForwardModel extends ForwardModuleLoader {

	/**
	 * Shared across calls: each getProps call loads into this same object, so repeated loads
	 * overwrite matching keys and keep earlier ones.
	 */
	private Properties prop = new Properties();
	/**
	 * コンストラクタ
	 */
	public XCMqttForwardModel() {
	}

	public void execute() {

	}

	public Properties getProps() throws Exception {
		throw new ModuleVersionException("プラグイン読み込みエラー:ベースモジュールが[20221110]以上である必要があります。");
	}

    public Properties getProps(JarFileUtils.XCPluginJar pluginJar) throws Exception {
    	if(pluginJar != null){
    		// A minimum of 0 means no requirement, so the version check is skipped; a null
    		// pluginJar also skips it.
    		if(pluginJar.xccCoreVersionMin != 0){
    			if(XCConnectManager.readModuleVersion() < pluginJar.xccCoreVersionMin){
    				throw new ModuleVersionException("プラグイン読み込みエラー:ベースモジュールが[" + pluginJar.xccCoreVersionMin + "]以上である必要があります。");
    			}
    		}
    	}
    	// A relative resource name resolves against this class's package, so mqtt.properties must
    	// sit beside the class.
    	InputStream propsInputStream = this.getClass().getResourceAsStream("mqtt.properties");
        prop.load(propsInputStream);
        propsInputStream.close();

        return prop;
    }


}
