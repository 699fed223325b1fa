/*
 * Builds the plugin setup screen shown while an update is pending and, on the "save" command,
 * installs newer plugin jars and migrates error folders. doExecute first checks the update flag
 * file and sends the user to login when it is absent. It then merges three sources into one map
 * keyed by plugin code: jars in the plugin folder, jars loaded by the running Tomcat context whose
 * path contains the load-plugin path, and jars in /WEB-INF/setupPlugins. Jars judged newer are
 * gathered into a set of file names. The save step copies those files, deletes the flag file,
 * moves error folders and reloads the web context when anything was queued.
 */
package jp.co.sysarex.apl.cmd.setup;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.function.Function;

import jp.co.sysarex.apl.cmd.XCConnectManager;
import jp.co.sysarex.apl.cmd.XCPluginManager;
import jp.co.sysarex.apl.cmd.XCWebContextManager;
import jp.co.sysarex.apl.cmd.login.Lin1000Bean;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.common.utils.JarFileUtils;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;
import jp.co.sysarex.xc.webfw.util.FileUtil;

import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.WebResourceSet;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.webresources.JarResourceSet;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

public class Sup3000View extends ActionCommand {

	private static String CLASSNAME = Sup3000View.class.getName();

	/**
	 * The list is built on every call, and the save step relies on updateJarList from this same
	 * scan, so a save installs only what this request judged newer. Errors while building the list
	 * are printed and the screen is still shown; a failed save also falls through to the sup3000
	 * JSP.
	 */
	public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext,
			FormBean formBean, ForwardMessageManager forwardManager)
			throws CommandExecuteException {
		String METHODNAME = "doExecute";
		XCWebLog.info("START");

		Sup3000Bean inBean = (Sup3000Bean) formBean;
		// The output bean is the request's own form bean, so fields set below reach the JSP
		// through that same object.
		Sup3000Bean outBean = inBean;

		if (outBean == null) {
			outBean = new Sup3000Bean();
		}

		XCAppManager appMng = XCAppManager.getInstance();
		XCConnectManager connMng = XCConnectManager.getInstance();

		String updateFlgFile = appMng.getAppConfig("xciot.path.updateFlgFile");
		
		File flgFile = new File(updateFlgFile);
		// The flag file marks that an update setup is pending; without it the screen is not
		// offered and the request is redirected to the login page with a fresh login bean.
		if (flgFile.exists() == false) {
			ForwardMessage forward = forwardManager.getRedirectForwardMessage("/app/login/", new Lin1000Bean());
			
			XCWebLog.info("END");
			return forward;
		}
		
		// Holds file names, not paths, of jars to copy from setupPlugins during save; being a set,
		// a name queued twice is copied once.
		HashSet<String> updateJarList = new HashSet<String>();
		// Keyed by plugin code, and insertion-ordered so the screen lists plugin-folder jars
		// first, then rows added from the running context, then rows known only from setupPlugins.
		LinkedHashMap<String, Sup3000Bean.Sup3000Record> recordMap = new LinkedHashMap<String, Sup3000Bean.Sup3000Record>();
		try {
			
			XCPluginManager pluginMng = XCPluginManager.getInstance();
			String strPluginFilePath = appMng.getAppConfig("xciot.path.pluginFile");
			String strPluginSysFilePath = appMng.getAppConfig("xciot.path.loadPluginFile");
			File pluginFilePath = new File(strPluginFilePath);
			// The folder is created when missing so the scan below starts from an existing
			// directory.
			if (pluginFilePath.exists() == false) {
				FileUtils.forceMkdir(pluginFilePath);
			}
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

			File[] files = pluginFilePath.listFiles();
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				
				Sup3000Bean.Sup3000Record record = new Sup3000Bean.Sup3000Record();
				
				// A null result means the file was not read as a plugin; the row then carries only
				// the file-level fields set below.
				JarFileUtils.XCPluginJar plugin = JarFileUtils.copyCustomLibs(file, null);
				if (plugin != null) {
					record.title = plugin.title;
					record.icon = plugin.pluginImageBase64;
					record.fileVer = plugin.pluginVersion + "";
					record.pluginCd = plugin.pluginCd;
					record.isPackageUpdate = plugin.isPackageUpdate;
					record.isCustomize = plugin.isCustomize;
				}
				record.fileName = file.getName();
				// The row code is the MD5 hex of the file name, so the same name always gives the
				// same 32-character code.
				record.fileCd = DigestUtils.md5Hex(record.fileName);
				// "---" with isExists true marks a jar that is on disk; the context scan below
				// overwrites the status for jars that are actually loaded.
				record.status = "---";
				record.className = "";
				record.isExists = true;
				
				BasicFileAttributes attr = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
				record.updateDate = sdf.format(attr.lastModifiedTime().toMillis());
				recordMap.put(record.pluginCd, record);
			}

			// When no context is returned the runtime scan is skipped and every row keeps the
			// "---" status.
			StandardContext standardContext = getStandardContext();

			if (standardContext != null) {
				WebResourceRoot root = standardContext.getResources();

				for (WebResourceSet jarSet : root.getJarResources()) {
					if (jarSet instanceof JarResourceSet) {
						JarResourceSet jar = (JarResourceSet) jarSet;

						URL url = jar.getBaseUrl();
						URI uri = new URI(url.toString());
						File file = new File(uri);
						String abstPath = file.getAbsolutePath();
						// Backslashes become forward slashes so the case-insensitive substring
						// test below also matches Windows paths, e.g. C:\a\b is tested as C:/a/b.
						abstPath = abstPath.replaceAll("\\\\", "/");
						// Only jars whose path contains the configured load-plugin path are
						// treated as plugin jars; all other loaded jars are ignored.
						if (abstPath.toLowerCase().indexOf(strPluginSysFilePath.toLowerCase()) != -1) {
							// アプリケーションから展開されたライブラリ
							
							jar.listWebAppPaths("/WEB-INF/classes");
							
							// The row is looked up by its file name. Otherwise the plugin's own
							// jar name is tried and the jar is treated as a library of that plugin.
							Sup3000Bean.Sup3000Record record = findByFileName(recordMap, file.getName());
							JarFileUtils.XCPluginJar plugin = pluginMng.getPluginFromLibName(abstPath);
							
							// True when the row was found through the owning plugin's jar name,
							// meaning this jar is a library of that plugin rather than the plugin
							// jar.
							boolean isLib = false;
							if (record == null && plugin != null) {
								record = findByFileName(recordMap, plugin.jarFileName);
								isLib = true;
							}
							
							if (record != null) {
								// The status shown is the jar resource set's lifecycle state as
								// text.
								record.status = jar.getState().toString();
								record.isExecute = true;
								if (plugin != null) {
									record.title = plugin.title;
									record.icon = plugin.pluginImageBase64;
									record.isLoadSuccess = plugin.isLoadSuccess;
									record.loadErrorMessage = plugin.loadErrorMessage;
								}
								JarFileUtils.XCPluginJar plugin2 = pluginMng.getPlugin(file.getName());
								if (plugin2 != null) {
									record.execVer = plugin2.version + "";
								}
							} else {
								// The jar is running but has no row from the plugin folder, so a
								// new row is built from the file and the plugin data.
								record = new Sup3000Bean.Sup3000Record();
								
								record.fileName = file.getName();
								record.fileCd = DigestUtils.md5Hex(record.fileName);
								record.isExecute = true;
								record.className = "";
								
								BasicFileAttributes attr = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
								record.updateDate = sdf.format(attr.lastModifiedTime().toMillis());
								
								if (plugin != null) {
									record.title = plugin.title;
									record.icon = plugin.pluginImageBase64;
									record.execVer = plugin.version + "";
									record.isLoadSuccess = plugin.isLoadSuccess;
									record.loadErrorMessage = plugin.loadErrorMessage;
								}
								
								// A row built here reaches the map only when getPlugin finds a
								// plugin for this jar name; it is then stored under that plugin's
								// code, replacing any row already under that code.
								if (isLib == false) {
									JarFileUtils.XCPluginJar plugin2 = pluginMng.getPlugin(file.getName());
									if (plugin2 != null) {
										record.title = plugin2.title;
										record.execVer = plugin2.version + "";
										record.icon = plugin2.pluginImageBase64;
										record.isLoadSuccess = plugin2.isLoadSuccess;
										record.loadErrorMessage = plugin2.loadErrorMessage;
										
										recordMap.put(plugin2.pluginCd, record);
									}
								}
							}
							
							// Each loaded jar that belongs to a plugin is also listed as a library
							// line under that plugin's row.
							if (record != null && plugin != null) {
								Sup3000Bean.Sup3000LibRecord lib = new Sup3000Bean.Sup3000LibRecord();
								lib.fileName = file.getName();
								record.libArray.add(lib);
							}
							
						}
					}
				}
			}
			
			// A failure while reading setupPlugins is printed and the rows gathered so far are
			// still published.
			try {
				// ライブラリ配置フォルダからファイルを取得
				String strSetupPlugins = appMng.getAbsolutePath("/WEB-INF/setupPlugins");
				File setupPluginsFld = new File(strSetupPlugins);
				if (setupPluginsFld.exists()) {
					for (File updateFile : setupPluginsFld.listFiles()) {
						JarFileUtils.XCPluginJar updatePlugin = JarFileUtils.copyCustomLibs(updateFile, null);
						if (updatePlugin != null) {
							// Update packages are matched to rows by plugin code, not by file
							// name.
							Sup3000Bean.Sup3000Record record = recordMap.get(updatePlugin.pluginCd);
							if (record == null) {
								record = new Sup3000Bean.Sup3000Record();
								record.title = updatePlugin.title;
								record.icon = updatePlugin.pluginImageBase64;
								record.fileVer = updatePlugin.pluginVersion + "";
								record.fileName = updatePlugin.jarFileName;
								record.fileCd = DigestUtils.md5Hex(record.fileName);
								record.pluginCd = updatePlugin.pluginCd;
								// isExists false marks a plugin that is offered only from
								// setupPlugins and is not yet in the plugin folder.
								record.isExists = false;
								
								recordMap.put(record.pluginCd, record);
								record.updateVer =  updatePlugin.version + ""; 

								record.isPackageUpdate = updatePlugin.isPackageUpdate;
								// Package updates are never queued for copying; any other new
								// plugin is queued.
								if (updatePlugin.isPackageUpdate == false) {
									record.isUpdate = true;
									
									updateJarList.add(record.fileName);
								}
								
							} else {
								
								record.updateVer =  updatePlugin.version + "";
								// An existing plugin is queued only when it is not customized and
								// the package version is above the running version; with no
								// running version compareVersion returns 1, so it is queued.
								if (record.isCustomize == false && compareVersion(record.updateVer, record.execVer) > 0) {
									record.isUpdate = true;
									
									updateJarList.add(record.fileName);
								}
							}
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			ArrayList<Sup3000Bean.Sup3000Record> array = new ArrayList<Sup3000Bean.Sup3000Record>();
			for (String key : recordMap.keySet()) {
				array.add(recordMap.get(key));
			}
			
			outBean.recordList = array.toArray(new Sup3000Bean.Sup3000Record[0]);
		
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// 実行
		if (inBean.isCommandAction("save")) {
			try {
				boolean isSuccess = true;
				
				String strSetupPlugins = appMng.getAbsolutePath("/WEB-INF/setupPlugins");
				String strPluginFile = appMng.getAppConfig("xciot.path.pluginFile");
				File setupPluginsFld = new File(strSetupPlugins);
				File pluginFile = new File(strPluginFile);
				if (pluginFile.exists() == false) {
					FileUtils.forceMkdir(pluginFile);
				}
				if (updateJarList != null) {
					for (String fileName : updateJarList) {
						File file = new File(strSetupPlugins, fileName);
						
						if (file.exists() && file.isFile()) {
							File destFile = new File(pluginFile, file.getName());
							FileUtils.copyFile(file, destFile);
							
							try {
								// The copy is stamped with the current time so the screen's update
								// date shows when it was installed; a failure here is ignored.
								FileTime fileTime = FileTime.from(Instant.now());
								Path p = Paths.get(destFile.getAbsolutePath());
								Files.setLastModifiedTime(p, fileTime);
							} catch (Exception ex) {
								
							}
						}
					}
				}
				
				// エラーフォルダの構成を移行
				errorFolderMoveV1_3_0(appMng);
				
				if (isSuccess) {
					// With the flag file gone, later requests to this screen redirect to the login
					// page.
					flgFile.delete();
				}

				ForwardMessage forward = forwardManager.getRedirectForwardMessage("/", null);
				
				XCWebContextManager webMng = XCWebContextManager.getInstance();
				// The context is reloaded only when at least one jar was queued, so the copied
				// jars are loaded.
				if (updateJarList.size() != 0) {
					webMng.reload();
				}
				
				XCWebLog.info("END");
				return forward;

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		ForwardMessage forward = forwardManager.getJspForwardMessage("sup3000", outBean);

		XCWebLog.info("END");
		return forward;
	}

	/**
	 * Linear scan that returns the first row whose file name equals the given one, or null for a
	 * null name or no match.
	 */
	private static Sup3000Bean.Sup3000Record findByFileName(LinkedHashMap<String, Sup3000Bean.Sup3000Record> map, String fileName) {
		for (Sup3000Bean.Sup3000Record r : map.values()) {
			if (r != null && fileName != null && fileName.equals(r.fileName)) {
				return r;
			}
		}
		return null;
	}

	/**
	 * Null sorts below any value and two nulls are equal. Numeric strings compare as decimals, so
	 * "1.10" is below "1.9" and "1.0" equals "1.00". If either side is not a number it falls back
	 * to text order, so "1.2.0" is above "1.10.0".
	 */
	private static int compareVersion(String a, String b) {
		if (b == null) {
			return a == null ? 0 : 1;
		}
		if (a == null) {
			return -1;
		}
		try {
			return new BigDecimal(a).compareTo(new BigDecimal(b));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}

	/**
	 * No checks are made; the null forward lets the request proceed to doExecute.
	 */
	public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext,
			FormBean formBean, ErrorMap errorMap, ForwardMessageManager forwardManager)
			throws ValidateException {
		String METHODNAME = "doValidate";
		XCWebLog.info("START");

		ForwardMessage forward = null;

		XCWebLog.info("END");
		return forward;
	}
	
	
	/**
	 * Runs two independent moves, each in its own try, so a failure in the first does not stop the
	 * second.
	 */
	private void errorFolderMoveV1_3_0(XCAppManager appMng) {
		try {
			// 1.xc.path.error  →  webfw.path.error配下
			// 除外 webfw.path.error、xciot.path.error.device、xciot.path.error.forward、xciot.path.error.system
			
			Function<String, String> toAbsolutePath = ((path) -> {
				try {
					if (path == null) return "";
					
					return new File(path).getAbsolutePath();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return "";
			});
			

			//***** 任意のファイルを移動
			try {
				String errorPath = appMng.getAppConfig("xc.path.error");
				String webfwPath = appMng.getAppConfig("webfw.path.error");
				
				if (errorPath != null && webfwPath != null) {
					File srcFolder = new File(errorPath);
					File destFolder = new File(webfwPath);
					
					if (srcFolder.exists()) {
						
						// Configured error folders that may sit inside xc.path.error, the
						// destination among them, are left in place instead of being moved into
						// webfw.path.error.
						Set<String> excludeFolders = new HashSet<String>();
						excludeFolders.add(toAbsolutePath.apply(appMng.getAppConfig("webfw.path.error")));
						excludeFolders.add(toAbsolutePath.apply(appMng.getAppConfig("xciot.path.error.device")));
						excludeFolders.add(toAbsolutePath.apply(appMng.getAppConfig("xciot.path.error.forward")));
						excludeFolders.add(toAbsolutePath.apply(appMng.getAppConfig("xciot.path.error.system")));
						

						File[] files = srcFolder.listFiles();
						if (files != null) {
							if (destFolder.exists() == false) {
								destFolder.mkdirs();
							}
							for (File file : files) {
								if (excludeFolders.contains(file.getAbsolutePath()) == false) {
									try {
										Path source = file.toPath();
										Path destination = new File(destFolder, file.getName()).toPath();

										// An existing entry with the same name is deleted
										// recursively first, because REPLACE_EXISTING cannot
										// replace a non-empty directory.
										if (destination.toFile().exists()) {
											FileUtil.deleteRecursively(destination.toFile());
											System.out.println(destination.toFile().getName() + " を削除しました。[" + destination + "]");
										}
										

										// Each entry is moved on its own; an I/O failure is
										// printed and the loop continues with the next entry.
										Files.move(source, destination, StandardCopyOption.REPLACE_EXISTING);
										System.out.println(file.getName() + " を移動しました。[" + file.getAbsolutePath() + "]");
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			
			
			//***** xciot.path.logs.forwardから移動
			try {
				// Everything in the old forward-log folder is moved into the forward error folder,
				// and the old folder is then removed.
				String pathOld = appMng.getAppConfig("xciot.path.logs.forward");
				String pathNew = appMng.getAppConfig("xciot.path.error.forward");
				
				if (pathOld != null && pathNew != null) {
					File srcFolder = new File(pathOld);
					File destFolder = new File(pathNew);
					
					if (srcFolder != null && srcFolder.exists()) {

						File[] files = srcFolder.listFiles();
						if (files != null) {
							if (destFolder.exists() == false) {
								destFolder.mkdirs();
							}
							for (File file : files) {
								try {
									Path source = file.toPath();
									Path destination = new File(destFolder, file.getName()).toPath();

									if (destination.toFile().exists()) {
										FileUtil.deleteRecursively(destination.toFile());
										System.out.println(destination.toFile().getName() + " を削除しました。[" + destination + "]");
									}
									
									Files.move(source, destination, StandardCopyOption.REPLACE_EXISTING);
									System.out.println(file.getName() + " を移動しました。[" + file.getAbsolutePath() + "]");
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
					
					// File.delete removes only an empty directory, so the old folder stays when
					// any entry failed to move.
					srcFolder.delete();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
