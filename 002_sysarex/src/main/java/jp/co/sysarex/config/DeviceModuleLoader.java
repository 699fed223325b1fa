/*
 * Defines what a device module loader must provide: properties read from a given plugin jar or
 * with no jar given, and an execute step.
 */
package jp.co.sysarex.config;

import java.util.Properties;

import jp.co.sysarex.apl.common.utils.JarFileUtils;

public abstract class DeviceModuleLoader {
    public abstract Properties getProps(JarFileUtils.XCPluginJar jar) throws Exception;
    public abstract Properties getProps() throws Exception;
    /**
     * Runs the module (each loader overrides it).
     */
    public abstract void execute();
}
