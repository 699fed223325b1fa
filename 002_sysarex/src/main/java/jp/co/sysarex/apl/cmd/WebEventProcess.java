/*
 * Drives the web application's lifecycle. init sets JVM-wide state, creates the app UUID file if
 * it is missing, and initializes the connection, data store and process managers. startup loads
 * the built-in device and forward model properties. manageStartup stages JDBC driver jars and
 * plugin jars into working folders and mounts them into the Tomcat context's resources, then
 * starts the file system and MQS tasks and auto-starts configured services. shutdown stops the
 * same singletons and finally deregisters JDBC drivers.
 */
package jp.co.sysarex.apl.cmd;

import java.io.File;
import java.io.FilenameFilter;
import java.security.Security;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.ServletContext;

import jp.co.sysarex.apl.common.dbm.XCDataStoreManager;
import jp.co.sysarex.apl.common.utils.JarFileUtils;
import jp.co.sysarex.apl.common.utils.Syslog;
import jp.co.sysarex.apl.common.utils.XCFileLockManager;
import jp.co.sysarex.apl.common.utils.XCFileUtils;
import jp.co.sysarex.apl.xciot.dev.sysarex.XCSysarexDeviceModel;
import jp.co.sysarex.apl.xciot.frd.sysarex.XCMqsTaskManager;
import jp.co.sysarex.apl.xciot.frd.sysarex.XCSysarexForwardModel;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.XCEventProcess;
import jp.co.sysarex.config.DeviceModuleLoader;
import jp.co.sysarex.config.ForwardModuleLoader;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.ModelManager;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardManager;
import jp.co.sysarex.config.forward.ForwardModelManager;
import jp.co.sysarex.process.device.DeviceProcessManager;
import jp.co.sysarex.process.forward.ForwardProcessManager;

import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.webresources.JarResourceSet;
import org.apache.commons.io.FileUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * アプリ起動時イベント処理TEMPLATE。
 */
public class WebEventProcess extends XCEventProcess {

	/**
	 * The UUID is written only when its file is missing, so an existing id survives restarts. If
	 * the config path is null, new File throws NullPointerException; that and any write failure
	 * are swallowed, and initialization continues.
	 */
	@Override
	public void init() {

		// https対応
		System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");

		// A reload in the same JVM (first-time setup, reboot) runs init again: the provider of the
		// stopped instance is removed first, because Security.addProvider ignores a provider name
		// that is already installed.
		Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
		// addProvider appends the provider at the lowest priority, so JDK providers are still
		// chosen first for algorithms both of them offer.
		Security.addProvider(new BouncyCastleProvider());

		XCAppManager appMng = XCAppManager.getInstance();

		// アプリUUIDが未設定の場合は生成
		try {
			String strAppFile = appMng.getAppConfig("xciot.path.uuid");
			File appFile = new File(strAppFile);
			if (!appFile.exists()) {
				String uuid = UUID.randomUUID().toString();
				// The file holds only the 36-character UUID text in the platform default charset,
				// with no line break. An existing file's content is never checked, so an empty
				// file stays empty.
				FileUtils.writeByteArrayToFile(appFile, uuid.getBytes());
			}
		} catch (Exception ex) {
		}

		// コネクション初期化
		XCConnectManager.init();

		// データストアマネージャ初期化
		XCDataStoreManager.init();

		// プロセスマネージャ
		DeviceProcessManager.init();
		ForwardProcessManager.init();

	}

	/**
	 * Both loadProps calls share one try, so if the device model load throws, the forward model
	 * properties are not loaded either. The error is only printed.
	 */
	@Override
	public void startup(ServletContext context) {

		// 機器情報/転送先情報管理
		ModelManager modelMng = ModelManager.getInstance();
		ForwardModelManager forwardModelMng = ForwardModelManager.getInstance();

		XCAppManager.getInstance();

		// 設定読み込み
		try {
			modelMng.loadProps(new XCSysarexDeviceModel().getProps());
			forwardModelMng.loadProps(new XCSysarexForwardModel().getProps());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * The order matters: JDBC drivers are mounted before plugins, and the file system and MQS
	 * tasks are initialized after plugins. Service auto-start comes last and is skipped when
	 * xciot.debug.autostart.stop is "1". Even then, everything before it has already run.
	 */
	@Override
	public void manageStartup(ServletContext context, StandardContext standardContext) {

		XCAppManager appMng = XCAppManager.getInstance();

		// コネクション初期化
		XCConnectManager.getInstance();

		// webコンテキストDBM初期化
		XCWebContextManager.init(context, standardContext);

		// Syslog設定読み込み
		try {
			// A failed syslog reload is printed and startup continues with whatever settings
			// Syslog already holds.
			Syslog.getInstance().reload();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// jdbcドライバ読込み
		try {
			WebResourceRoot root = standardContext.getResources();
			XCJdbcManager.init();
			XCJdbcManager jdbcMng = XCJdbcManager.getInstance();
			String strJdbcLibPath = appMng.getAppConfig("xciot.path.jdbcFile");
			String strJdbcSysPath = appMng.getAppConfig("xciot.path.loadJdbcFile");

			File jdbcLibPath = new File(strJdbcLibPath);
			File jdbcSysPath = new File(strJdbcSysPath);
			// Both folders are created up front so that listFiles below returns arrays rather than
			// null for a missing directory.
			if (!jdbcLibPath.exists()) {
				FileUtils.forceMkdir(jdbcLibPath);
			}
			if (!jdbcSysPath.exists()) {
				FileUtils.forceMkdir(jdbcSysPath);
			}

			File[] jdbcLibJarList = jdbcLibPath.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".jar");
				}
			});

			File[] jdbcSysJarList = jdbcSysPath.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".jar");
				}
			});

			// The load folder is emptied and removed, then recreated below. Only jars currently in
			// the library folder get mounted, so a jar deleted from the library folder disappears
			// on the next start.
			if (jdbcSysJarList != null) {
				for (File jar : jdbcSysJarList) {
					FileUtils.forceDelete(jar);
				}
				XCFileUtils.deleteDirectory(null, jdbcSysPath);
			}

			if (!jdbcSysPath.exists()) {
				FileUtils.forceMkdir(jdbcSysPath);
			}

			if (jdbcLibJarList != null) {
				for (File jar : jdbcLibJarList) {
					File destFile = new File(jdbcSysPath, jar.getName());
					// copyFile overwrites a destination of the same name, so each library jar
					// replaces its previous copy.
					FileUtils.copyFile(jar, destFile);
				}
			}

			String[] paths = new String[] {jdbcSysPath.getAbsolutePath()};
			for (String path : paths) {

				File parent = new File(path);
				File[] jars = parent.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return name.endsWith(".jar");
					}
				});
				if (jars != null) {

					for (File jar : jars) {

						String[] jdbcNameList = null;
						try {
							// A jar whose driver names cannot be read leaves jdbcNameList null and
							// is skipped without any message.
							jdbcNameList = JarFileUtils.getJdbcDriverNames(jar);
						} catch (Exception ex) {
						}
						if (jdbcNameList != null) {

							// First pass: if any listed driver class already loads from the
							// current class loader, the whole jar is rejected. For example, a jar
							// listing A and B where A is already on the classpath sets
							// isClassNotFound to false, so the jar prints an error and is not
							// mounted.
							boolean isClassNotFound = true;
							for (String clsName : jdbcNameList) {

								try {

									Class.forName(clsName);

									isClassNotFound = false;

								} catch (Exception ex) {
								} catch (Throwable th) {
								}
							}

							// 既に読み込み済みのドライバを含むjarは適用しない
							if (!isClassNotFound) {

								System.err.println("ERROR loadClass jar:" + jar.getName());

								continue;
							}

							// Mounting the jar under /WEB-INF/classes makes its classes visible to
							// the web application's class loader. Every listed class must then
							// load for the jar to be recorded in jdbcMng. On failure the jar stays
							// mounted but is not recorded.
							JarResourceSet resourceSet = new JarResourceSet(root, "/WEB-INF/classes", jar.getAbsolutePath(), "/");
							root.addJarResources(resourceSet);

							boolean isSuccess = false;
							try {
								for (String clsName : jdbcNameList) {
									Class.forName(clsName);
								}

								isSuccess = true;

							} catch (Exception ex) {
								System.err.println("ERROR loadClass jar:" + jar.getName() + " > " + ex.getMessage());
							} catch (Throwable th) {
								System.err.println("ERROR loadClass jar:" + jar.getName() + " > " + th.getMessage());
							}

							if (isSuccess) {
								jdbcMng.addJdbc(jar, jdbcNameList, isSuccess);
							}

						}

					}

				}

			}

			root.getJarResources();

			Enumeration<Driver> drivers = DriverManager.getDrivers();
			while (drivers.hasMoreElements()) {
				Driver driver = drivers.nextElement();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			String strPluginLibPath1 = appMng.getAppConfig("xciot.path.pluginFile");
			String strPluginLibPath2 = appMng.getAbsolutePath("/plugins/");

			// プラグイン初期化
			XCPluginManager.init();
			// Plugins come from two sources: the configured upload folder and the /plugins/ folder
			// under the application path.
			attachPlugin(standardContext, strPluginLibPath1, strPluginLibPath2);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// ファイルシステム初期化
		XCDatabaseFileSystem.init(true);

		// MQSタスク初期化
		XCMqsTaskManager.init();

		// 設定情報取得
		if ("1".equals(appMng.getAppConfig("xciot.debug.autostart.stop"))) {
			// サービス自動起動を抑止
			return;
		}

		// 転送サービス自動起動
		try {

			// Forward services are started before device services. An exception from one
			// startService stops the remaining forward configs, but device auto-start still runs
			// in its own try.
			ForwardManager frdMng = ForwardManager.getInstance();
			ForwardProcessManager frdProcMng = ForwardProcessManager.getInstance();
			ForwardConfig configList[] = frdMng.getForwardConfigList();
			for (ForwardConfig config : configList) {
				// Only configs saved with auto start (serviceStartType "1" on the screen) are started automatically.
				if (config.isAutoStart()) {
					frdProcMng.startService(config.getConfigUCd());
				}

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// デバイスサービス自動起動
		try {
			// The same rule applies as for forwards: only configs whose isAutoStart is true are
			// started, and the first exception ends this loop.
			DeviceManager devMng = DeviceManager.getInstance();
			DeviceProcessManager devProcMng = DeviceProcessManager.getInstance();
			DeviceConfig configList[] = devMng.getDeviceConfigList();
			for (DeviceConfig config : configList) {
				if (config.isAutoStart()) {
					devProcMng.startService(config.getConfigUCd());
				}

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * プラグインの接続およびデバイス/転送の定義情報読み込み
	 * @param standardContext
	 * @param strPluginLibPath1
	 * @param strPluginLibPath2
	 */
	private static void attachPlugin(StandardContext standardContext, String strPluginLibPath1, String strPluginLibPath2) {

		// The load folder is wiped, then jars from the upload and bundled folders are copied in,
		// each with an empty "<name>.libs" folder. Each jar's descriptor is read, the jars are
		// sorted by priority, and each jar's libraries and the jar itself are mounted. Finally its
		// service classes are registered with the model managers and XCPluginManager.
		XCAppManager appMng = XCAppManager.getInstance();

		try {

			ModelManager modelMng = ModelManager.getInstance();
			ForwardModelManager forwardModelMng = ForwardModelManager.getInstance();

			XCPluginManager pluginMng = XCPluginManager.getInstance();
			WebResourceRoot root = standardContext.getResources();

			String strPluginSysPath = appMng.getAppConfig("xciot.path.loadPluginFile");
			File pluginSysPath = new File(strPluginSysPath);

			if (!pluginSysPath.exists()) {
				FileUtils.forceMkdir(pluginSysPath);
			}

			// プラグイン動作用のjar削除
			File[] pluginSysJarList = pluginSysPath.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".jar");
				}
			});

			// Stale jars are wiped here just as for JDBC. Any lingering ".libs" folders are
			// expected to go with the directory delete.
			if (pluginSysJarList != null) {
				for (File jar : pluginSysJarList) {
					FileUtils.forceDelete(jar);
				}
				XCFileUtils.deleteDirectory(null, pluginSysPath);
			}

			// プラグイン配置用(アップロード用)のjar取得 > コピー
			File pluginLibPath = new File(strPluginLibPath1);

			if (!pluginLibPath.exists()) {
				FileUtils.forceMkdir(pluginLibPath);
			}

			File[] pluginLibJarList = pluginLibPath.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".jar");
				}
			});

			// プラグイン配置用(アップロード用)のjarをコピー
			if (pluginLibJarList != null) {

				for (File jar : pluginLibJarList) {

					File destFile = new File(pluginSysPath, jar.getName());
					File jarLibPath = new File(pluginSysPath, jar.getName() + ".libs");
					FileUtils.copyFile(jar, destFile);

					if (!jarLibPath.exists()) {
						FileUtils.forceMkdir(jarLibPath);
					}

				}

			}

			// プラグイン配置用(配布用)のjar取得 > コピー
			File pluginLibPath1 = new File(strPluginLibPath2);

			if (!pluginLibPath1.exists()) {
				FileUtils.forceMkdir(pluginLibPath1);
			}

			File[] pluginLibJarList1 = pluginLibPath1.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".jar");
				}
			});

			// プラグイン配置用(配布用)のjarをコピー
			if (pluginLibJarList1 != null) {

				// The bundled folder is copied after the upload folder, so a bundled jar named
				// "x.jar" overwrites an uploaded "x.jar" in the load folder.
				for (File jar : pluginLibJarList1) {

					File destFile = new File(pluginSysPath, jar.getName());
					File jarLibPath = new File(pluginSysPath, jar.getName() + ".libs");
					FileUtils.copyFile(jar, destFile);

					if (!jarLibPath.exists()) {
						FileUtils.forceMkdir(jarLibPath);
					}

				}

			}

			String[] paths = new String[] {pluginSysPath.getAbsolutePath()};
			for (String path : paths) {

				// プラグインフォルダからjarの一覧取得
				File parent = new File(path);
				File[] jars = parent.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return name.endsWith(".jar");
					}
				});

				if (jars != null) {

					ArrayList<JarFileUtils.XCPluginJar> jarArray = new ArrayList<>();

					for (File jar : jars) {

						// Jars without a readable plugin descriptor (null) are never mounted or
						// registered.
						JarFileUtils.XCPluginJar pluginJar = JarFileUtils.getPluginJson(jar);
						if (pluginJar != null) {
							jarArray.add(pluginJar);
						}

					}

					// 優先度順に並べ替え
					Collections.sort(jarArray, new Comparator<JarFileUtils.XCPluginJar>() {
						@Override
						public int compare(JarFileUtils.XCPluginJar p1, JarFileUtils.XCPluginJar p2) {
							// Sorting is ascending, so priority 5 loads before 10.
							// Collections.sort is stable, so equal priorities keep the listFiles
							// order, which the platform leaves unspecified.
							return p1.priority - p2.priority;
						}
					});

					List<File> jarFileList = jarArray.stream().map(jar -> jar.file).collect(Collectors.toList());

					// 優先順にjar適用
					for (File jar : jarFileList) {

						System.out.println("loadPlugin:" + jar);

						// プラグイン動作用のフォルダ
						File jarLibPath = new File(pluginSysPath, jar.getName() + ".libs");

						if (!pluginSysPath.exists()) {
							FileUtils.forceMkdir(pluginSysPath);
						}

						// プラグインからライブラリ取り出し
						JarFileUtils.XCPluginJar pluginJar = JarFileUtils.copyCustomLibs(jar, jarLibPath);

						// ライブラリを適用
						for (File libFile : pluginJar.libFiles) {
							// Libraries are mounted before the plugin jar, so they are already on
							// the class path when the plugin's service classes are loaded below.
							JarResourceSet resSet = new JarResourceSet(root, "/WEB-INF/classes", libFile.getAbsolutePath(), "/");
							root.addJarResources(resSet);
						}

						// 適用
						JarResourceSet resourceSet = new JarResourceSet(root, "/WEB-INF/classes", jar.getAbsolutePath(), "/");
						root.addJarResources(resourceSet);
						// The jar's /META-INF/resources entries become static web content served
						// from the context root.
						root.createWebResourceSet(WebResourceRoot.ResourceSetType.RESOURCE_JAR, "/", jar.toURI().toURL(), "/META-INF/resources");

						if (pluginJar.serviceClassNameList != null) {

							try {

								pluginJar.serviceClassList = new Class<?>[pluginJar.serviceClassNameList.length];
								for (int i = 0; i < pluginJar.serviceClassNameList.length; ++i) {

									// サービス開始処理の登録
									String serviceClassName = pluginJar.serviceClassNameList[i];
									System.out.println("  " + i + ">" + serviceClassName);
									pluginJar.serviceClassList[i] = Class.forName(serviceClassName);
									Class<?> serviceClass = pluginJar.serviceClassList[i];

									// DeviceModuleLoader is tested first, so a class implementing
									// both loaders is treated only as a device module. A class
									// matching neither is loaded and otherwise ignored.
									if (DeviceModuleLoader.class.isAssignableFrom(serviceClass)) {
										pluginJar.isDevice = true;
										DeviceModuleLoader loader = (DeviceModuleLoader) serviceClass.getDeclaredConstructor()
												.newInstance();
										modelMng.loadProps(loader.getProps(pluginJar));

									} else if (ForwardModuleLoader.class.isAssignableFrom(serviceClass)) {
										pluginJar.isForward = true;
										ForwardModuleLoader loader = (ForwardModuleLoader) serviceClass.getDeclaredConstructor()
												.newInstance();
										forwardModelMng.loadProps(loader.getProps(pluginJar));
									}

								}

								// This is reached only if every service class loaded. The first
								// failure skips the remaining classes of this plugin and leaves
								// isLoadSuccess unset.
								pluginJar.isLoadSuccess = true;

							} catch (Exception ex) {

								ex.printStackTrace();
								pluginJar.loadErrorMessage = ex.getMessage();

							} catch (Throwable th) {

								th.printStackTrace();
								// A Throwable that is not an Exception, such as a linkage error,
								// gets a fixed message telling the user to check the plugin
								// version instead of th.getMessage().
								pluginJar.loadErrorMessage = "プラグインの読み込み中にエラーが発生しました。プラグインのバージョンを確認してください。";

							}

							// The plugin is registered even after a load failure, carrying its
							// error message, but only when it declares service class names.
							pluginMng.addPlugin(pluginJar);

						}

						System.out.println("loadPlugin SUCCESS:" + jar);

					}

				}

			}

			// リソース適用
			root.getJarResources();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Shutdown stops MQS tasks, then device and forward processes, then the file system,
	 * connections and file locks.
	 */
	@Override
	public void shutdown() {

		// MQSタスク終了
		XCMqsTaskManager.shutdown();

		DeviceProcessManager devProcMng = DeviceProcessManager.getInstance();
		ForwardProcessManager frdProcMng = ForwardProcessManager.getInstance();

		devProcMng.shutdown();
		frdProcMng.shutdown();

		// ファイルシステム終了
		XCDatabaseFileSystem dbm = XCDatabaseFileSystem.getInstance();
		dbm.shutdown();

		// コネクション終了
		XCConnectManager.shutdown();

		// ファイルロック終了
		XCFileLockManager lckMng = XCFileLockManager.getInstance();
		lckMng.shutdown();

		// JDBCドライバ登録解除
		Collections.list(DriverManager.getDrivers()).forEach(driver -> {
			try {
				DriverManager.deregisterDriver(driver);
			} catch (Exception efg) {
			}
		});

	}

}
