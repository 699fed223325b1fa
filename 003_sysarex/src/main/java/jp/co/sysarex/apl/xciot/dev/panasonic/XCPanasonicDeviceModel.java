/*
 * Supplies this plugin's properties to the device module loader, checking the jar's minimum core
 * version first.
 */
package jp.co.sysarex.apl.xciot.dev.panasonic;

import java.io.InputStream;
import java.util.Properties;

import jp.co.sysarex.apl.cmd.XCConnectManager;
import jp.co.sysarex.apl.common.utils.JarFileUtils;
import jp.co.sysarex.config.DeviceModuleLoader;
import jp.co.sysarex.config.ModuleVersionException;

public class XCPanasonicDeviceModel extends DeviceModuleLoader {
	
	private Properties prop = new Properties();
	
	public XCPanasonicDeviceModel() {}
	
	public void execute() {
		
	}
	
	/**
	 * properties取得.
	 */
	public Properties getProps() throws Exception {
		
		// Every call throws, so only the overload taking a plugin jar returns properties.
		throw new ModuleVersionException("プラグイン読み込みエラー:ベースモジュールが[20221110]以上である必要があります。");
		
	}
	
	public Properties getProps(JarFileUtils.XCPluginJar pluginJar) throws Exception {
		
		//Jar側で最少バージョンが設定されている場合のみチェック.
		if(pluginJar != null && pluginJar.xccCoreVersionMin != 0) {
	        if(XCConnectManager.readModuleVersion() < pluginJar.xccCoreVersionMin) {
	        	throw new ModuleVersionException(
    				new StringBuilder("プラグイン読み込みエラー:ベースモジュールが[")
    					.append(pluginJar.xccCoreVersionMin)
    					.append("]以上である必要があります。")
    					.toString()
					);
	        }
		}
        
        // Read from this class's package into the one field, so repeated calls merge keys into and
        // return the same object.
        InputStream propsInputStream = this.getClass().getResourceAsStream("panasonic.properties");
		prop.load(propsInputStream);
		propsInputStream.close();
		
		return prop;
	}
	
}
