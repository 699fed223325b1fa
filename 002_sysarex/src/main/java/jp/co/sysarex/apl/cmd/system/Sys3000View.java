/*
 * Manages plugin jar files for the sys3000 screen. One request may delete a jar picked by the MD5
 * hex of its file name, copy the bundled setup jars back into the plugin folder, or store an
 * uploaded jar after reading its xcplugin.json and checking it for a duplicate pluginCd and a
 * minimum core module version. A successful action redirects to ../system_plugin/. Otherwise one
 * record is built per jar in the configured plugin folder, then the jar resource sets loaded by
 * the running Tomcat context are merged in. The records go to the sys3000 JSP in the same bean
 * object that came in.
 */
package jp.co.sysarex.apl.cmd.system;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import jp.co.sysarex.apl.cmd.XCConnectManager;
import jp.co.sysarex.apl.cmd.XCPluginManager;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.common.utils.JarFileUtils;
import jp.co.sysarex.apl.common.utils.XCFileUtils;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.SessionBean;
import jp.co.sysarex.xc.webfw.ctrl.UploadFileBean;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

import lombok.SneakyThrows;

import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.WebResourceSet;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.webresources.JarResourceSet;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.FileUtils;

/**
 * Command behind the plugin list screen; all of its work happens in doExecute, because doValidate
 * adds no errors.
 */
public class Sys3000View extends ActionCommand {

	private static String CLASSNAME = Sys3000View.class.getName();

	@Override
	@SneakyThrows
	public ForwardMessage doExecute(RequestContext reqContext, ResponseContext resContext, FormBean bean,
			ForwardMessageManager mng) throws CommandExecuteException {
		final String METHODNAME = "doExecute";
		XCWebLog.info("START");

		Sys3000Bean inBean = null;
		Sys3000Bean outBean = null;

		inBean = (Sys3000Bean) bean;
		// outBean is the request bean itself, so every result set below is written into the object
		// that came in.
		outBean = inBean;
		if (outBean == null) {
			outBean = new Sys3000Bean();
		}
		// When the form carries no return key, the previous session key becomes the screen that
		// "back" returns to.
		if (outBean.getReturnKey() == null) {
			outBean.setReturnKey(inBean.getPrevSessionKey());
		}
		XCAppManager appMng = XCAppManager.getInstance();
		{
			// "back" redirects to the saved action path with its saved input bean, with its
			// command cleared so that screen does not run its action again; with no saved session
			// the list is shown instead.
			if (inBean.isCommandAction("back")) {
				SessionBean sessionBean = this.getSessionBean(inBean.getReturnKey());
				if (sessionBean != null) {
					// パラメータを設定する
					sessionBean.inBean.clearCommandAction();
					ForwardMessage forward = mng.getRedirectForwardMessage(sessionBean.action.path, sessionBean.inBean);
					XCWebLog.info("END");
					return forward;
				}
			}
		}

		// Set by any action that succeeds; the method then redirects instead of building the list
		// in this request.
		boolean isRedirect = false;
		// 「削除 」ボタンを押した場合
		if (inBean.isCommandAction("delete")) {
			outBean.isDeleteCommand = true;
			try {

				// The folder is created when missing, so listFiles returns an array for an
				// existing directory.
				String strPluginFilePath = appMng.getAppConfig("xciot.path.pluginFile");
				File pluginFilePath = new File(strPluginFilePath);
				// ディレクトリチェック
				if (pluginFilePath.exists() == false) {
					FileUtils.forceMkdir(pluginFilePath);
				}
				File[] files = pluginFilePath.listFiles();
				outBean.isSuccess = false;
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					// Files are matched by the MD5 hex of their name, the same fileCd the list
					// assigns to each row; the first file whose name hashes to deleteFileCd is
					// deleted and the loop stops.
					String fileCd = DigestUtils.md5Hex(file.getName());
					if (fileCd.equals(inBean.getDeleteFileCd())) {
						// 削除する

						XCFileUtils.delete(null, file);
						outBean.isSuccess = true;
						break;
					}
				}
				// When no name matches, the error is shown under deleteFile and the list is
				// rendered again without a redirect.
				if (outBean.isSuccess == false) {
					outBean.setErrorMsg("deleteFile", "プラグインを削除できませんでした。");
				} else {
					isRedirect = true;
				}
			} catch (Exception ex) {
				// A failure is only printed, so no redirect happens and the list is rendered.
				ex.printStackTrace();
			}
		}

		// 「リセット」ボタンを押した場合
		if (inBean.isCommandAction("reset")) {

			try {

				// Each regular file in /WEB-INF/setupPlugins overwrites the file of the same name
				// in the plugin folder; plugin files with no setup counterpart are left alone.
				String strSetupPlugins = appMng.getAbsolutePath("/WEB-INF/setupPlugins");
				String strPluginFile = appMng.getAppConfig("xciot.path.pluginFile");
				File setupPlugins = new File(strSetupPlugins);
				File pluginFile = new File(strPluginFile);
				if (!pluginFile.exists()) {
					FileUtils.forceMkdir(pluginFile);
				}
				if (setupPlugins.exists()) {
					// 最新化バージョンにする
					for (File file : setupPlugins.listFiles()) {
						if (file.exists() && file.isFile()) {
							File destFile = new File(pluginFile, file.getName());
							FileUtils.copyFile(file, destFile);
							// FileUtils.copyFile keeps the source's modified time, so the copy is
							// stamped with the current time to show the reset as the update date;
							// a failure here is ignored because the copy itself is already done.
							try {
								FileTime fileTime = FileTime.from(Instant.now());
								Path p = Paths.get(destFile.getAbsolutePath());
								Files.setLastModifiedTime(p, fileTime);
							} catch (Exception e) {
							}
						}
					}
				}
				// Reset counts as a success even when the setup folder does not exist.
				outBean.isSuccess = true;
				isRedirect = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 「保存」ボタンを押した場合
		if (inBean.isCommandAction("save")) {
			outBean.isUpdateCommand = true;
			// "save" without an uploaded file does nothing and falls through to the list.
			if (inBean.getPluginFile() != null) {
				// アップロードされたファイル確認を行う
				UploadFileBean uploadFile = inBean.getPluginFile();
				String fileName = uploadFile.getUploadFileName();
				// ファイルの読み込み
				boolean existPluginJson = false;
				String errorMsg = null;
				// The jar is opened from the path that getFileName gives, while the name from
				// getUploadFileName is the one it is stored under and shown in messages.
				try (JarFile jarFile = new JarFile(new File(uploadFile.getFileName())) ){
					// JAR内の各エントリに対してループを行う
					JarFileUtils.XCPluginJar result = new JarFileUtils.XCPluginJar();
					Enumeration<JarEntry> entries = jarFile.entries();
					while (entries.hasMoreElements()) {
						JarEntry entry = entries.nextElement();
						String name = entry.getName();
						// Only an entry named exactly xcplugin.json at the jar root counts, and
						// the scan stops at the first one.
						if ("xcplugin.json".equals(name)) {
							existPluginJson = true;
							
							// ファイル取り出す
							InputStream input = jarFile.getInputStream(entry);
							Map<String, Object> json = JsonUtils.toMap(new String(input.readAllBytes(), "UTF-8"));

							// 基本情報を取り出す
							result.pluginVersion = (Integer) json.get("pluginVersion");
							result.pluginCd = (String) json.get("pluginCd");
							result.version = (Integer) json.get("version");

							List<String> list=(List<String>)json.get("services");
							if(list!=null) {
								result.serviceClassNameList = list.toArray(new String[0]);								
							}
							result.title = (String) json.get("title");
							// When the key is absent, xccCoreVersionMin keeps the value the new
							// XCPluginJar holds, and the check below runs only if that value is
							// not 0.
							if(json.containsKey("xccCoreVersionMin")) {
								result.xccCoreVersionMin = (Integer) json.get("xccCoreVersionMin");
								
							}
							// 取れたのでループを抜ける
							break;
						}
					}
					// 既存のJarファイル中の pluginCd で重複検索を行う
					String strPluginFilePath = appMng.getAppConfig("xciot.path.pluginFile");
					File pluginFilePath = new File(strPluginFilePath);
					// ディレクトリチェック
					if (pluginFilePath.exists() == false) {
						FileUtils.forceMkdir(pluginFilePath);
					}
					File[] files = pluginFilePath.listFiles();
					// Every stored jar is read with copyCustomLibs; a jar that fails to read is
					// skipped, but a matching pluginCd throws FileExistsException, which passes
					// the inner catch and reaches the outer handler for the "already registered"
					// message.
					for (int i = 0; i < files.length; i++) {
						File file = files[i];
						try {
							JarFileUtils.XCPluginJar plugin = JarFileUtils.copyCustomLibs(file, null);
							if (plugin != null) {
								if (result.pluginCd.equals(plugin.pluginCd)) {
									existPluginJson = false;
									throw new FileExistsException(file);
								}
							}
						} catch (FileExistsException e) {
							throw e;
						} catch (Exception ex) {
						}
					}

					boolean isPluginLoad=true;
					// 0 means no requirement; e.g. a minimum of 5 with module version 4 sets
					// errorMsg and throws, and the outer catch appends that text to the generic
					// failure message.
					if(result.xccCoreVersionMin!=0) {
						// 基本モジュールバージョン最低バージョンチェック
						if(result.xccCoreVersionMin>XCConnectManager.readModuleVersion()) {
							errorMsg="プラグイン読み込みエラー:ベースモジュールが["+result.xccCoreVersionMin+"]以上である必要があります。";
							isPluginLoad=false;
							throw new Exception(errorMsg);
						}
					}
					if (existPluginJson == true && isPluginLoad == true) {
						// プラグイン
						// ファイル保存
						{
							String strPluginDirPath=appMng.getAppConfig("xciot.path.pluginFile");
							File pluginDir = new File(strPluginDirPath);
							if (pluginDir.exists() == false) {
								FileUtils.forceMkdir(pluginDir);
							}
							// The name is resolved canonically, so a name such as "../x.jar" ends
							// up outside pluginDir, its parent differs, and the upload is
							// rejected; only a plain name placed directly in the folder passes.
							File pluginFile = new File(pluginDir, fileName).getCanonicalFile();
							if (!pluginDir.getCanonicalFile().equals(pluginFile.getParentFile())) {
								throw new Exception("ファイル名が不正です。");
							}
							FileUtils.copyFile(new File(uploadFile.getFileName()), pluginFile);
						}
						// 正常
						outBean.isSuccess=true;
						isRedirect=true;
					} 
					// Reached when the jar had no xcplugin.json, because existPluginJson stayed
					// false and isSuccess was never set.
					if(outBean.isSuccess==false){
						outBean.setErrorMsg("pluginFile", "ファイル[" + fileName + "]にプラグインの定義されていません。ファイルが正しいかを確認してください。");
					}
					
				} catch (FileExistsException e) {
					outBean.setErrorMsg("pluginFile", "ファイル[" + fileName + "]のプラグインは既に登録されています。一度削除してから登録を行ってください。");
				} catch (Exception e) {
					// errorMsg is set only by the core version check, so only that case adds
					// detail to the generic message.
					if (errorMsg == null) {
						outBean.setErrorMsg("pluginFile", "ファイル[" + fileName + "]を登録できませんでした。プラグインファイルが正しいかを確認してください。");
					} else {
						outBean.setErrorMsg("pluginFile", "ファイル[" + fileName + "]を登録できませんでした。プラグインファイルが正しいかを確認してください。"+errorMsg);
						
					}
				}
			}
		}
		if (isRedirect) {
			// The command is cleared before the redirect so the redirected request does not run
			// delete, reset or save again.
			outBean.clearCommandAction();
			return mng.getRedirectForwardMessage("../system_plugin/", outBean);
		}

		// Keyed by jar file name, so each loaded jar can find its folder row; insertion order
		// keeps folder files first and loaded-only jars after them.
		LinkedHashMap<String, Sys3000Bean.Sys3000Record> recordMap = new LinkedHashMap<String, Sys3000Bean.Sys3000Record>();
		{
			try {
				XCPluginManager pluginMng=XCPluginManager.getInstance();

				String strPluginFilePath = appMng.getAppConfig("xciot.path.pluginFile");
				String strPluginSysFilePath = appMng.getAppConfig("xciot.path.loadPluginFile");
				File pluginFilePath = new File(strPluginFilePath);
				// ディレクトリチェック
				if (pluginFilePath.exists() == false) {
					FileUtils.forceMkdir(pluginFilePath);
				}

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				File[] files = pluginFilePath.listFiles();
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					Sys3000Bean.Sys3000Record record = new Sys3000Bean.Sys3000Record();
					// When copyCustomLibs returns null, the row still appears with only its name,
					// code and date.
					JarFileUtils.XCPluginJar plugin = JarFileUtils.copyCustomLibs(file, null);
					if (plugin != null) {
						record.title = plugin.title;
						record.icon = plugin.pluginImageBase64;
						record.fileVer =  plugin.pluginVersion+"";
					}
					record.fileName = file.getName();
					record.fileCd = DigestUtils.md5Hex(record.fileName);
					// The default status marks a folder file that no loaded jar has matched; the
					// pass below overwrites it for jars the context has loaded.
					record.status = "再起動待ち";
					record.className = "";
					record.isExists = true;
	        		{
	        	        BasicFileAttributes attr = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
	        	        record.updateDate = sdf.format(attr.lastModifiedTime().toMillis());

	        		}
					recordMap.put(file.getName(), record);					
				}
				
				
				StandardContext standardContext = this.getStandardContext();
				// Without a context, every row keeps the waiting-for-restart status.
				if(standardContext!=null) {
					
					WebResourceRoot root = standardContext.getResources();
					WebResourceSet[] jars = root.getJarResources();
					for(WebResourceSet jarSet:jars) {
						if(jarSet instanceof JarResourceSet) {
							JarResourceSet jar=(JarResourceSet)jarSet;
							URL url = jar.getBaseUrl();
							URI uri = new URI(url.toString());
							File file = new File(uri);
							String abstPath=file.getAbsolutePath();
							// Backslashes become slashes and both sides are lowercased, so a
							// Windows path still matches the configured load folder; any jar whose
							// path contains that folder string is treated as a plugin or one of
							// its libraries.
							abstPath=abstPath.replaceAll("\\\\", "/");
							if(abstPath.toLowerCase().indexOf(strPluginSysFilePath.toLowerCase())!=-1) {
								jar.listWebAppPaths("/WEB-INF/classes");
								Sys3000Bean.Sys3000Record record = recordMap.get(file.getName());
								JarFileUtils.XCPluginJar plugin = pluginMng.getPluginFromLibName(abstPath);
								boolean isLib=false;
								// Three cases: a name matching a folder row is the plugin itself;
								// an unmatched jar known to the manager as a library maps to its
								// owning plugin's row through jarFileName; a matched row with no
								// library mapping looks its plugin up by file name.
								if (record == null && plugin!=null ) {
									// ライブラリの場合は本体が取れる
									record = recordMap.get(plugin.jarFileName);
									isLib=true;
								}else if(record!=null && plugin ==null) {
									plugin = pluginMng.getPlugin(record.fileName);
								}
								if (record != null) {
									record.status = jar.getState().toString();
									record.isExecute=true;
									// A library jar leaves the owning row with the library's state
									// name from the line above; only the plugin's own jar sets the
									// running or "---" status and execVer.
									if(isLib==false) {
										if (plugin !=null && plugin.isLoadSuccess==true) {
											if (jar.getState().isAvailable()) {
												record.status = "実行中";
											}else {
												record.status = "---";
											}
											record.execVer =  plugin.version+"";
										}else {
											record.status = "";
										}										
									}
									if(plugin !=null) {
										record.title = plugin.title;
										record.icon = plugin.pluginImageBase64;
										record.isLoadSuccess = plugin.isLoadSuccess;
										record.loadErrorMessage = plugin.loadErrorMessage;
									}

								} else {
									// フォルダ定義なし
									record = new Sys3000Bean.Sys3000Record();
									record.fileName = file.getName();
									record.fileCd = DigestUtils.md5Hex(record.fileName);
									record.isExecute=true;
									record.className="";
									{
						        	     BasicFileAttributes attr = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
						        	     record.updateDate = sdf.format(attr.lastModifiedTime().toMillis());

						        	}

									if(isLib==false) {
										// プラグインの場合
										if (plugin !=null && plugin.isLoadSuccess==true) {
											if (jar.getState().isAvailable()) {
												record.status = "実行中";
											}else {
												record.status = "---";
											}
											record.execVer =  plugin.version+"";
										}else {
											record.status = "";
										}
										recordMap.put(file.getName(), record);									
									}
									
									if (plugin != null) {
										record.title = plugin.title;
										record.icon = plugin.pluginImageBase64;
										record.isLoadSuccess = plugin.isLoadSuccess;
										record.loadErrorMessage = plugin.loadErrorMessage;
										if(record.isLoadSuccess) {
											record.execVer =  plugin.version+"";
										}
									}
									
									// 元のプラグインファイル名で読み込み
									if(isLib==false) {
										// A lookup by the jar's own file name overrides the values
										// taken from the library lookup, including fileVer.
										JarFileUtils.XCPluginJar plugin2 = pluginMng.getPlugin(file.getName());
										if(plugin2 != null) {
											record.title = plugin2.title;
											record.icon = plugin2.pluginImageBase64;
											record.isLoadSuccess = plugin2.isLoadSuccess;
											record.loadErrorMessage = plugin2.loadErrorMessage;
											record.fileVer=plugin2.pluginVersion+"";
											if(record.isLoadSuccess) {
												record.execVer =  plugin2.version+"";
											}
										}
									}
								}
								// Every loaded jar with both a row and plugin data is listed under
								// that row as a library, including the plugin's own jar, as
								// running when available and as abnormal otherwise.
								if(record!=null && plugin != null) {
									// ライブラリをセットする
									Sys3000Bean.Sys3000LibRecord lib=new Sys3000Bean.Sys3000LibRecord();
									lib.fileName=file.getName();
									if(jar.getState().isAvailable()) {
										lib.status="実行中";
									}else {
										lib.status="異常";
									}
									record.libArray.add(lib);
								}
							}
						}
					}
				}

				ArrayList<Sys3000Bean.Sys3000Record> array = new ArrayList<Sys3000Bean.Sys3000Record>();
				for (String key : recordMap.keySet()) {
					array.add(recordMap.get(key));
				}
				outBean.recordList = array.toArray(new Sys3000Bean.Sys3000Record[0]);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		ForwardMessage forward = mng.getJspForwardMessage("sys3000", outBean);
		XCWebLog.info("END");
		return forward;
	}

	/**
	 * Returns null and adds nothing to the error map, so no input check is made for this screen.
	 */
	@Override
	public ForwardMessage doValidate(RequestContext reqContext, ResponseContext resContext, FormBean bean,
			ErrorMap error, ForwardMessageManager mng) throws ValidateException {
		final String METHODNAME = "doValidate";
		XCWebLog.info("START");
		ForwardMessage forward = null;
		XCWebLog.info("END");
		return forward;
	}

}
