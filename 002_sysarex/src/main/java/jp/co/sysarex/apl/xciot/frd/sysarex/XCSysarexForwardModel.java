/*
 * Supplies the forward module's settings by loading the sysarex.properties resource, found beside
 * this class, into one Properties object that is handed to the loader.
 */
package jp.co.sysarex.apl.xciot.frd.sysarex;

import java.io.InputStream;
import java.util.Properties;

import jp.co.sysarex.apl.common.utils.JarFileUtils;
import jp.co.sysarex.config.ForwardModuleLoader;

/**
 * 転送バス設定.<br>
 * 
 */
public class XCSysarexForwardModel extends ForwardModuleLoader{

	private Properties prop = new Properties();
	
	/**
	 * コンストラクタ.<br>
	 * 
	 */
	public XCSysarexForwardModel() {
		super();
	}

	/**
	 * プロパティ情報の設定.<br>
	 *
	 */
	@Override
	public Properties getProps() throws Exception{
		return getProps(null);
	}

	/**
	 * プロパティ情報の設定.<br>
	 *
	 */
	@Override
	public Properties getProps(JarFileUtils.XCPluginJar pluginJar) throws Exception{
		// The plugin jar argument is ignored. Each call reloads the same resource into the same
		// Properties object, so repeated calls overwrite its keys instead of building a fresh set.
		InputStream propsInputStream = this.getClass().getResourceAsStream("sysarex.properties");
		prop.load(propsInputStream);
		propsInputStream.close();
		return prop;
	}
	
	public void execute(){
		
	}
}
