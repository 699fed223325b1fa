/*
 * Records which JDBC driver jars were loaded and whether each load succeeded, keyed by the jar's
 * file name; getInstance returns null until init runs.
 */
package jp.co.sysarex.apl.cmd;

import java.io.File;
import java.util.HashMap;

public class XCJdbcManager{

	private static XCJdbcManager instance = null;

	private HashMap<String, XcJdbcStatus> jarList = new HashMap<>();

	private XCJdbcManager() {
	}
	
	public static void init(){
		instance = new XCJdbcManager();
	}
	
	public static XCJdbcManager getInstance(){
		return instance;
	}

	/**
	 * A later call for a jar with the same file name replaces the earlier status. jarName is not
	 * set here, so getJarName derives the name from jar.
	 */
	protected void addJdbc( File jar, String[] jdbcNameList, boolean isSuccess ){
		XcJdbcStatus jdbcStatus = new XcJdbcStatus();
		jdbcStatus.jar = jar;
		jdbcStatus.jdbcNameList = jdbcNameList;
		jdbcStatus.isSuccess = isSuccess;

		jarList.put( jar.getName(), jdbcStatus );
	}
	
	
	public boolean isLoadSuccess( String jarName ) {
		XcJdbcStatus jdbcStatus = jarList.get(jarName);
		// Unknown jar names report false, the same as failed loads.
		return jdbcStatus != null ? jdbcStatus.isSuccess : false;
	}
	
	public static class XcJdbcStatus{
		public File jar = null;
		public String jarName = null;
		public String[] jdbcNameList = null;
		public boolean isSuccess = false;

		public String getJarName() {
			return jar != null ? jar.getName() : null;
		}
	}
}
