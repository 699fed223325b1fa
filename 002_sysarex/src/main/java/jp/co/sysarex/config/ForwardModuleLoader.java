package jp.co.sysarex.config;

import java.util.Properties;

import jp.co.sysarex.apl.common.utils.JarFileUtils;

public abstract class ForwardModuleLoader {
    /**
     * Reads forward module properties from the given plugin jar.
     */
    public abstract Properties getProps(JarFileUtils.XCPluginJar jar) throws Exception;
    /**
     * Overload that reads forward module properties without a jar.
     */
    public abstract Properties getProps() throws Exception;
    /**
     * Runs the forward module (each loader overrides it).
     */
    public abstract void execute();
}
