/*
 * Plugin loader for the MQTT device module. After an optional check of the core module version, it
 * hands the contents of mqtt.properties to the loader.
 */
package jp.co.sysarex.apl.xciot.dev.mqtt;

import java.io.InputStream;
import java.util.Properties;

import jp.co.sysarex.apl.cmd.XCConnectManager;
import jp.co.sysarex.apl.common.utils.JarFileUtils;
import jp.co.sysarex.config.DeviceModuleLoader;
import jp.co.sysarex.config.ModuleVersionException;

/**
 * Class XCMqttDeviceModel
 */
public class XCMqttDeviceModel extends DeviceModuleLoader {

    private Properties prop = new Properties();

    public XCMqttDeviceModel(){
    }

    public void execute(){
    }

    public Properties getProps() throws Exception{
        // The no-argument form always throws, reporting a fixed minimum base module version.
        throw new ModuleVersionException("プラグイン読み込みエラー:ベースモジュールが[20221110"
                +"]以上である必要があります。");

    }

    public Properties getProps(JarFileUtils.XCPluginJar pluginJar) throws Exception{

        // A null jar or a minimum of 0 skips the check. Otherwise, a core version below the jar's
        // minimum aborts loading.
        if(pluginJar!=null && pluginJar.xccCoreVersionMin!=0){
            int coreVersion = XCConnectManager.readModuleVersion();
            if(coreVersion<pluginJar.xccCoreVersionMin){
                throw new ModuleVersionException("プラグイン読み込みエラー:ベースモジュールが["+pluginJar.xccCoreVersionMin
                        +"]以上である必要があります。");
            }
        }

        // The resource is resolved relative to this class's package. Loads add into the same prop
        // field, so repeated calls overwrite existing keys.
        InputStream propsInputStream = this.getClass().getResourceAsStream("mqtt.properties");
        this.prop.load(propsInputStream);
        propsInputStream.close();

        return prop;
    }

}
