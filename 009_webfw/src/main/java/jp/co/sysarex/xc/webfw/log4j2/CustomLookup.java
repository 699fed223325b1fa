/*
 * Resolves directory strings for the Log4j2 configuration. Registered as a lookup plugin, it
 * answers the keys root_path, logs_path, logs_path1 and logs_path2, and any other key with an
 * empty string. Each logs key runs an init method that reads fw.path.log and
 * system.folder.structure through getAppConfig, which finds and expands application.properties.
 * When no value can be derived, it falls back to getAbsolutePath, which takes the application root
 * from the context class loader. Results are kept in public static fields shared by all instances.
 * logsPath is recomputed on every lookup, while logsPath1 and logsPath2 keep an earlier value when
 * a later pass derives none.
 */
package jp.co.sysarex.xc.webfw.log4j2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.lookup.AbstractLookup;

@Plugin(name = "lookup", category = "Lookup")
public class CustomLookup extends AbstractLookup {
	
	/**
	 * Cached results of the three init methods. They start null, and logsPath1 and logsPath2 take
	 * their fallback values only while still null.
	 */
	public static String logsPath = null;
	public static String logsPath1 = null;
	public static String logsPath2 = null;
	/**
	 * Placeholder that marks the company folder inside system.folder.structure; its 12-character
	 * length is used to skip past it in initLogsPath2.
	 */
	public static final String XCINO_COMPANYCD = "[COMPANY_CD]";
	
    /**
     * Called by Log4j2 for each ${lookup:key} reference. root_path gets getAbsolutePath plus a
     * trailing slash, and each logs key refreshes its static field before returning it.
     */
    public String lookup(LogEvent event, String key) {
    	
    	// root_path をルートパスとする
    	if("root_path".equals(key)) {
    		return this.getAbsolutePath() + "/";
    	}

    	// log_path用
    	if("logs_path".equals(key)) {
    		initLogsPath();
    		return logsPath;
    	}
    	if("logs_path1".equals(key)) {
    		initLogsPath1();
    		return logsPath1;
    	}
    	if("logs_path2".equals(key)) {
    		initLogsPath2();
    		return logsPath2;
    	}
    	
    	
    	// Unknown keys resolve to an empty string rather than null, so the reference expands to
    	// nothing.
    	return "";
    }

	private void initLogsPath() {

		// Both branches run the same steps, so logsPath is rebuilt from fw.path.log on every call
		// whether or not it was set before.
		if(logsPath != null && !"".equals(logsPath)) {
			// 初期化済み
			
			String result = null;

			// application.propertiesよりパスを取得
			result = this.getAppConfig("fw.path.log");

			// 末尾が「/」でない場合、付加する
			if(result != null) {
				if(!result.endsWith("/")) {
					result = result + "/";
				}
			}
			
			// An empty property has already become "/" above, so the fallback to the application
			// root applies only when fw.path.log is absent or could not be read.
			if("".equals(result) || result == null) {
				logsPath = this.getAbsolutePath() + "/";
			} else {
				logsPath = result;
			}
			
			
		} else {
			
			// 未初期化
			String result = null;

			// application.propertiesよりパスを取得
			result = this.getAppConfig("fw.path.log");

			// 末尾が「/」でない場合、付加する
			if(result != null) {
				if(!result.endsWith("/")) {
					result = result + "/";
				}
			}
			
			if("".equals(result) || result == null) {
				logsPath = this.getAbsolutePath() + "/";
			} else {
				logsPath = result;
			}
			
		}
	}
	/**
	 * Takes the part of system.folder.structure before [COMPANY_CD]; for example
	 * "/data/[COMPANY_CD]/web" becomes "/data/[COMPANY_CD]/web/" and then "/data/".
	 */
	private void initLogsPath1() {
		
		String result = null;

		// application.propertiesよりパスを取得
		result = this.getAppConfig("fw.path.log");

		// 末尾が「/」でない場合、付加する
		if(result != null) {
			if(!result.endsWith("/")) {
				result = result + "/";
			}
		}
        
        // system.folder.structureよりパスを取得
        String systemFolderStructure = this.getAppConfig("system.folder.structure");

		// Doubled slashes are collapsed and a trailing slash added, so the substring cuts below
		// see one separator per folder.
		if(systemFolderStructure != null) {
			// /ダブルは取り消し
			systemFolderStructure = systemFolderStructure.replaceAll("//", "/");
			
			// 末尾が「/」でない場合、付加する
			if(!systemFolderStructure.endsWith("/")) {
				systemFolderStructure = systemFolderStructure + "/";
			}
		}
		
		// [COMPANY_CD]より前のパスを取得
		if(systemFolderStructure != null && !"".equals(systemFolderStructure)) {
        	
        	// [COMPANY_CD]を検索
        	int pathPatternIndex = systemFolderStructure.indexOf(CustomLookup.XCINO_COMPANYCD);

        	if(pathPatternIndex != -1) {

        		// Keeps everything up to the placeholder, which already ends in "/" when the
        		// placeholder starts a folder name.
        		logsPath1 = systemFolderStructure.substring(0,pathPatternIndex);
        		if(!logsPath1.endsWith("/")) {
        			logsPath1 = logsPath1 + "/";
        		}        		
        	}
        }

		// 特定できない時、通常パスを使用
		if(logsPath1 == null) {
			// Reached only when no value was derived now or on an earlier call, in which case the
			// application root is used.
			logsPath1 = this.getAbsolutePath() + "/";
		}

	}

	/**
	 * Derives the folders around the company folder. With system.folder.structure
	 * "/data/[COMPANY_CD]/web" and fw.path.log "/data/web/app/logs", pathPatternStart is "/data/"
	 * and pathPatternEnd is "web/". Removing "/data/web/" from "/data/web/app/logs/" leaves
	 * "app/logs/", and logsPath2 becomes "web/app/logs/".
	 */
	private void initLogsPath2() {
		String result = null;

		// application.propertiesよりパスを取得
		result = this.getAppConfig("fw.path.log");

		// 末尾が「/」でない場合、付加する
		if(result != null) {
			if(!result.endsWith("/")) {
				result = result + "/";
			}
		}
        
        // system.folder.structureよりパスを取得
        String systemFolderStructure = this.getAppConfig("system.folder.structure");

		if(systemFolderStructure != null) {
			// /ダブルは取り消し
			systemFolderStructure = systemFolderStructure.replaceAll("//", "/");
			
			// 末尾が「/」でない場合、付加する
			if(!systemFolderStructure.endsWith("/")) {
				systemFolderStructure = systemFolderStructure + "/";
			}
		}
        
		// [COMPANY_CD]より後のパスを取得
		if(systemFolderStructure != null && !"".equals(systemFolderStructure)) {
        	
        	// [COMPANY_CD]を検索
        	int pathPatternIndex = systemFolderStructure.indexOf(CustomLookup.XCINO_COMPANYCD);

        	// Needs both the placeholder and fw.path.log. The +1 in the end substring skips the
        	// slash that follows [COMPANY_CD].
        	if(pathPatternIndex != -1 && result != null) {
        		
        		// 先頭のフォルダのみを取得
        		String pathPatternStart = systemFolderStructure.substring(0,pathPatternIndex);

        		// 末尾のフォルダのみを取得
        		String pathPatternEnd = systemFolderStructure.substring(pathPatternIndex + CustomLookup.XCINO_COMPANYCD.length() + 1);
        		
        		// 　[COMPANY_CD]を除いた後のフォルダのみを取得
        		String myDir = result.replace(pathPatternStart + pathPatternEnd, "");

        		// //ダブルは取り消し
        		myDir = myDir.replaceAll("//", "/");

        		// 置換で別の文字列になった場合のみ設定
        		if(result != myDir) {
        			logsPath2 = pathPatternEnd + myDir;
        			if(!logsPath2.endsWith("/")) {
        				logsPath2 = logsPath2 + "/";
        			}
        		}
        		
        	}
        }

		// 特定できない時
		if(logsPath2 == null) {
			// When nothing could be derived, logsPath2 becomes empty instead of the application
			// root, so a reference to it adds no folders.
			logsPath2 = "";
		}
		
	}

	// application.propertiesより情報を取得
	private String getAppConfig(String paramName) {
		
		// Returns the value for paramName, or null when the key is missing or any step throws. If
		// no file is found, readPath stays null, new FileInputStream(null) throws, and the catch
		// leaves result null. Each call, including every recursive call for a placeholder,
		// searches for and reads the file again.
		String result = null;

		InputStream in = null;
		FileInputStream fis = null;

		
		try {
			
			String dir;

			/*
			 * 以下の順にapplication.propertiesのパスを探す。<br>
			 * ①ルートパス直下のWEB-INFからapplication.propertiesを検索<br>
			 * ②クラスパス(xcgapi.jar等)の格納フォルダから検索<br>
			 * ③自クラスを含むjarのWEB-INFから検索<br>
			 */
			dir = this.getAbsolutePath();
			
			// WEB-INF配下を参照
			String properties_file = dir + "/WEB-INF/application.properties" ;

			String readPath = null;
			// First choice is WEB-INF under the application root from getAbsolutePath.
			if(new File(properties_file).exists()) {
				readPath = properties_file;
			} else {

				// クラスパスの各エントリのフォルダを参照
				String classPathTemp = System.getProperty("java.class.path");
				if(classPathTemp != null) {
					// Entries are split on ";", so a class path joined with ":" is treated as a
					// single entry.
					String[] classPathList = classPathTemp.split(";");
					for(int i = 0; i < classPathList.length; i++) {
						String classPath = classPathList[i];
						if(classPath.endsWith("xcgapi.jar")) {
							// For xcgapi.jar, the folder holding the jar is kept, including its
							// trailing separator, so the file next to the jar is checked.
							classPath = classPath.substring(0, classPath.lastIndexOf("xcgapi.jar"));
						} else {
							// Other entries lose their last path element, and an entry under
							// WebContent/WEB-INF/lib then moves up to WEB-INF; for example
							// "C:\proj\WebContent\WEB-INF\lib\x.jar" becomes
							// "C:/proj/WebContent/WEB-INF".
							if(classPath.lastIndexOf("\\") != -1) {
								classPath = classPath.substring(0, classPath.lastIndexOf("\\"));
							} else if(classPath.lastIndexOf("/") != -1) {
								classPath = classPath.substring(0, classPath.lastIndexOf("/"));
							}
							classPath = classPath.replace("\\", "/");
							if(classPath.endsWith("WebContent/WEB-INF/lib")) {
								classPath = classPath.substring(0, classPath.lastIndexOf("/"));
							}
						}
						if(classPath != null && !"".equals(classPath)) {
							String path3 = classPath + "/application.properties";
							if(new File(path3).exists()) {
								readPath = path3;
								break;
							}
						}
					}
				}
			}

			// 見つからない場合、自クラスを含むjarの位置から探す
			if(readPath == null) {
				try {

					// Last resort is this class's own resource path. Everything from "!/" onward
					// is removed, so only the part before a jar entry is tested.
					String classFileName = "/" + this.getClass().getName().replaceAll("\\.", "/") + ".class";
					String classFilePath = this.getClass().getResource(classFileName).getPath();

					// jar部分のパスをFileオブジェクトに取り込み、存在チェック
					File jarFilePath = new File(classFilePath.replaceFirst("!/.*$", ""));

					if(jarFilePath.exists() && jarFilePath.getAbsolutePath().indexOf("WEB-INF") != -1) {
						
						int p = jarFilePath.getAbsolutePath().indexOf("WEB-INF");
						
						// p + 7 keeps the text through "WEB-INF", which is seven characters, so
						// the file is looked up directly inside that folder.
						String appPropPath = jarFilePath.getAbsolutePath().substring(0,p + 7) + "/application.properties";
						
						if(new File(appPropPath).exists()) {
							readPath = appPropPath;
						}
						
					}

				} catch(Exception ex) {
					// A failure here leaves readPath null, which makes the file open below throw
					// and the method return null.
					readPath = null;
				}
				
			}			
			
			Properties prop = new Properties();
			fis = new FileInputStream(readPath);
			prop.load(fis);
			
			result=prop.getProperty(paramName);

			// OS別の設定があれば優先する
			String value = prop.getProperty(this.getOpeSysName() + paramName);
			// An OS-specific key such as "linux.fw.path.log" overrides the plain key. On an
			// unrecognised OS the prefix is empty, so this repeats the plain lookup.
			if(value!=null) {
				result = value;
			}

			/*
			 * 文字コードの修正
			 */
			if(result != null) {
				// Properties.load reads the stream as ISO-8859-1, so the bytes are reinterpreted
				// as Shift_JIS to recover Japanese text.
				result = new String(result.getBytes("8859_1"), "SJIS");				
			}

			// 波括弧の変数をapplication.properties内の値で全て置き換える
			if(result != null) {
				// Each {name} is replaced by the recursively resolved value of that key; for
				// example "{fw.path.base}/logs" with fw.path.base=/var/app becomes
				// "/var/app/logs". A placeholder whose key is missing stays as written. The
				// matcher scans the text as it was before replacement.
				Pattern pattern = Pattern.compile("\\{.*?\\}");
				Matcher matcher = pattern.matcher(result);

				while(matcher.find()) {
					
					String name = matcher.group();	// {fw.path.log} などの文字列
					name = name.substring(1,name.length() - 1);	// fw.path.log などの文字列
					
					String v = this.getAppConfig(name);
					if(v != null) {
						result = result.replaceAll("\\{" + name + "\\}", Matcher.quoteReplacement(v));
					}
					
				}
			}

			// //ダブルは取り消し
			if(result != null && paramName != null){
				// pathを含むキーのみ対象
				if(paramName.indexOf("path") != -1) {
					// Only keys containing "path" have doubled slashes collapsed; other values
					// keep "//" unchanged.
					result = result.replaceAll("//", "/");	
				}
				
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Closed in finally, so the file handle is released even when loading or expansion
			// throws.
			if(fis!=null){
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		return result;
	}
	/**
	 * Returns the key prefix for the current OS, checked in the order AIX, Linux, Windows, Mac, or
	 * an empty string for any other OS.
	 */
	private static final String getOpeSysName() {
		String result = "";
		try {
			if (SystemUtils.IS_OS_AIX) {
				result = "aix.";
			} else if (SystemUtils.IS_OS_LINUX) {
				result = "linux.";
			} else if (SystemUtils.IS_OS_WINDOWS) {
				result = "win.";
			} else if (SystemUtils.IS_OS_MAC) {
				result = "mac.";
			}
		} catch (Exception ex) {
			result = "";
		}
		return result;
	}
	
	/**
	 * Returns the application root with "/" separators and no trailing slash. On a Unix-like
	 * system "file:/opt/app/WEB-INF/classes/" becomes "<cwd>/file:/opt/app/WEB-INF/classes"
	 * through File.getAbsolutePath. The WEB-INF cut leaves "<cwd>/file:/opt/app", and the "/file:"
	 * cut leaves "/opt/app", which is why the marker checks require an index above zero.
	 */
	public static String getAbsolutePath() {
		
		ClassLoader cls = Thread.currentThread().getContextClassLoader();

		URL resource = cls.getResource("");
		// With no root resource, "rsrc:" marks the case and the current working directory is used
		// instead.
		String path = resource != null ? resource.toString() : "rsrc:";
		try {
			// Decoding turns escapes such as %20 back into characters read as Shift_JIS; if
			// decoding fails, the raw string is kept.
			path = URLDecoder.decode(path,"SJIS");
		} catch (UnsupportedEncodingException e) {
		}
		
		if("rsrc:".equals(path)) {
			path = new File("").getAbsolutePath();
		}

		File f = new File(path);
		String classPath = f.getAbsolutePath();
	
		String contextPath = classPath;
	
		// WEB-INFがある場合
		String checkName = "\\WEB-INF";
		if(classPath.indexOf(checkName) > 0) {
			contextPath = classPath.substring(0,classPath.lastIndexOf(checkName));
		} else {
			checkName = "/WEB-INF";
			if(classPath.indexOf(checkName) > 0) {
				contextPath = classPath.substring(0,classPath.lastIndexOf(checkName));
			}
		}
	
		// binがある場合
		checkName = "\\bin";
		// The bin cut is tested against classPath, not contextPath. When both WEB-INF and bin
		// occur, it replaces the WEB-INF result and cuts at the last "bin".
		if(classPath.indexOf(checkName) > 0) {
			contextPath = classPath.substring(0,classPath.lastIndexOf(checkName));
		} else {
			checkName = "/bin";
			if(classPath.indexOf(checkName) > 0) {
				contextPath = classPath.substring(0,classPath.lastIndexOf(checkName));
			}
		}
	
		// \file:\がある場合
		checkName = "\\file:\\";
		// URL scheme markers left inside the absolute path are removed by keeping only the text
		// after their last occurrence.
		if(contextPath.lastIndexOf(checkName) > 0) {
			contextPath = contextPath.substring(contextPath.lastIndexOf(checkName)+checkName.length());
		} else {
			checkName = "/file:";
			if(contextPath.lastIndexOf(checkName) > 0) {
				contextPath = contextPath.substring(contextPath.lastIndexOf(checkName)+checkName.length());
			}
		}
	
		// file:\がある場合
		checkName = "file:\\";
		if(contextPath.lastIndexOf(checkName) > 0) {
			contextPath = contextPath.substring(contextPath.lastIndexOf(checkName)+checkName.length());
		} else {
			checkName = "file:";
			if(contextPath.lastIndexOf(checkName) > 0) {
				contextPath = contextPath.substring(contextPath.lastIndexOf(checkName)+checkName.length());
			}
		}
	
		// \rsrc:がある場合
		checkName = "\\rsrc:";
		// The same cut is applied for the rsrc: scheme with either separator.
		if(contextPath.lastIndexOf(checkName) > 0) {
			contextPath = contextPath.substring(contextPath.lastIndexOf(checkName)+checkName.length());
		} else {
			checkName = "/rsrc:";
			if(contextPath.lastIndexOf(checkName) > 0) {
				contextPath = contextPath.substring(contextPath.lastIndexOf(checkName)+checkName.length());
			}
		}
	
		// \rsrc:\がある場合
		checkName = "\\rsrc:\\";
		if(contextPath.lastIndexOf(checkName) > 0) {
			contextPath = contextPath.substring(contextPath.lastIndexOf(checkName)+checkName.length());
		} else {
			checkName = "/rsrc:";
			if(contextPath.lastIndexOf(checkName) > 0) {
				contextPath = contextPath.substring(contextPath.lastIndexOf(checkName)+checkName.length());
			}
		}
		
		// 区切り文字を「/」に統一
		contextPath = contextPath.replace("\\", "/");
	
		return contextPath;
	
	}



}
