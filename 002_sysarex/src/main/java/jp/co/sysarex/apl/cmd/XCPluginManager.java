/*
 * Indexes plugin jars by jar file name and by plugin code, both filled by addPlugin, and finds the
 * plugin that lists a given library file. A plugin whose name or code is already present replaces
 * that entry.
 */
package jp.co.sysarex.apl.cmd;

import java.io.File;
import java.util.HashMap;

import jp.co.sysarex.apl.common.utils.JarFileUtils.XCPluginJar;

public class XCPluginManager{

	private static XCPluginManager instance = null;
	
	private HashMap<String, XCPluginJar> pluginMap = new HashMap<>();
	
	private HashMap<String, XCPluginJar> pluginCdMap = new HashMap<>();

	private XCPluginManager() {
	}
	
	public static void init() {
		instance = new XCPluginManager();
	}
	
	public static XCPluginManager getInstance(){
		return instance;
	}

	protected void addPlugin( XCPluginJar pluginJar ){
		pluginMap.put( pluginJar.jarFileName, pluginJar );
		pluginCdMap.put( pluginJar.pluginCd, pluginJar );
	}
	
	public XCPluginJar getPlugin(String jarFileName ) {
		return pluginMap.get(jarFileName);
	}

	public XCPluginJar getPluginFormCd( String pluginCd ) {
		return pluginCdMap.get(pluginCd);
	}

	public XCPluginJar getPluginFromLibName( String jarLibFileName ) {
		// The regex matches one backslash, so "C:\lib\a.jar" becomes "C:/lib/a.jar" and matches
		// the library's absolute path in either separator style.
		String fileName = jarLibFileName.replaceAll("\\\\", "/");

		// HashMap order is unspecified, so when two plugins list the same library, the one
		// returned is not fixed.
		for( String key : pluginMap.keySet() ) {
			XCPluginJar plugin = pluginMap.get(key);
			for(File file : plugin.libFiles) {
				String abstName = file.getAbsolutePath();
				abstName = abstName.replaceAll("\\\\", "/");
				
				if( fileName.equals(abstName) ) {
					return plugin;
				}
			}
		}
		return null;
	}
}
