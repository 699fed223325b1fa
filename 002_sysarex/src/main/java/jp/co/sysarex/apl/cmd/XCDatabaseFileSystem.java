/*
 * Manages the on-disk folder tree for databases, laid out as root/configUCd/valueUCd, where the
 * root comes from the xciot.path.database.dbm setting. init creates the root and starts
 * XCDataCommandProcessor. The static path helpers create missing folders on demand and silently
 * ignore failures. removeDatabase deletes a subtree, and clearChunkDatabase compacts each store
 * file in one folder with H2's MVStoreTool. A static debug map can override the folder returned
 * for a "configUCd.valueUCd" key.
 */
package jp.co.sysarex.apl.cmd;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.security.Security;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import jp.co.sysarex.apl.common.dbm.XCDataCommandProcessor;
import jp.co.sysarex.apl.common.dbm.XCDataStoreManager;
import jp.co.sysarex.apl.common.utils.XCFileUtils;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.process.device.DeviceProcessManager;
import jp.co.sysarex.process.forward.ForwardProcessManager;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.h2.mvstore.MVStoreTool;

public class XCDatabaseFileSystem {
	private static XCDatabaseFileSystem instance = null;
	private static ObjectMapper fileMapper = new ObjectMapper();
	/**
	 * Keyed by "configUCd.valueUCd" and checked first by getDBPath. Entries are never removed
	 * here.
	 */
	private static HashMap<String, File> debugFileMap = new HashMap<String, File>();

	/**
	 * Starts up standalone in a fixed order: crypto provider, app config, connect manager, data
	 * store, this class, then the process managers. The 30 s sleep keeps main from returning right
	 * away.
	 */
	public static void main(String[] args) throws Exception {
		File file = new File("./WebContent");
		Security.addProvider(new BouncyCastleProvider());

		XCAppManager.init(file.getCanonicalPath(), "xcmqs");
		XCConnectManager.init();
		XCDataStoreManager.init();
		XCDatabaseFileSystem.init(true);
		DeviceProcessManager.init();
		ForwardProcessManager.init();

		XCDatabaseFileSystem.getInstance();

		Thread.sleep(30000L);
	}

	private ThreadFactory processThreadFactory = new ThreadFactory() {
		private ThreadFactory defaultFactory = Executors.defaultThreadFactory();
		private Long threadNo = (long) 0;

		@Override
		public Thread newThread(Runnable run) {
			Thread thread = defaultFactory.newThread(run);
			synchronized (threadNo) {
				threadNo = threadNo + 1;
			}
			thread.setName(new StringBuilder("DBWSchT[").append(threadNo).append("]").toString());
			return thread;
		}
	};

	/**
	 * A failure to create the root is swallowed, so a missing folder only shows up later, when a
	 * database is opened there.
	 */
	private XCDatabaseFileSystem(boolean isExecProcess) {
		XCAppManager appMng = XCAppManager.getInstance();
		String strDatabasePath = appMng.getAppConfig("xciot.path.database.dbm");
		File databasePath = new File(strDatabasePath);
		if (!databasePath.exists()) {
			try {
				FileUtils.forceMkdir(databasePath);
			} catch (Exception e) {
			}
		}

		XCDataCommandProcessor.init(isExecProcess);
	}

	public static void init(boolean isExecProcess) {
		instance = new XCDatabaseFileSystem(isExecProcess);
	}

	public void shutdown() {
		XCDataCommandProcessor.shutdown();
	}

	public static XCDatabaseFileSystem getInstance() {
		return instance;
	}

	/**
	 * Returns root/configUCd and tries to create both levels. If creation fails, the returned File
	 * may not exist.
	 */
	public static File getDBRootPath(String configUCd) {
		XCAppManager appMng = XCAppManager.getInstance();
		String databasePath = appMng.getAppConfig("xciot.path.database.dbm");

		File dbTopFile = new File(databasePath);
		File dbPathFile = new File(dbTopFile, configUCd);

		if (!dbTopFile.exists()) {
			try {
				FileUtils.forceMkdir(dbTopFile);
			} catch (IOException e) {
			}
		}

		if (!dbPathFile.exists()) {
			try {
				FileUtils.forceMkdir(dbPathFile);
			} catch (IOException e) {
			}
		}

		return dbPathFile;
	}

	public static File getDBPath(String configUCd, String valueUCd) {
		return getDBPath(configUCd, valueUCd, true);
	}

	/**
	 * A debug override is returned as it is, with no folders created. Otherwise, configUCd "A" and
	 * valueUCd "B" give root/A/B. With isCreatePath false, the A level is still created but B is
	 * not, so callers can test whether B exists.
	 */
	public static File getDBPath(String configUCd, String valueUCd, boolean isCreatePath) {
		if (debugFileMap.get(new StringBuilder(String.valueOf(configUCd)).append(".").append(valueUCd).toString()) != null) {
			return debugFileMap.get(new StringBuilder(String.valueOf(configUCd)).append(".").append(valueUCd).toString());
		}

		XCAppManager appMng = XCAppManager.getInstance();
		String databasePath = appMng.getAppConfig("xciot.path.database.dbm");

		File dbTopFile = new File(databasePath);
		File dbPathFile = new File(dbTopFile, configUCd);

		if (!dbTopFile.exists()) {
			try {
				FileUtils.forceMkdir(dbTopFile);
			} catch (IOException e) {
			}
		}

		if (!dbPathFile.exists()) {
			try {
				FileUtils.forceMkdir(dbPathFile);
			} catch (IOException e) {
			}
		}

		File dbPath = new File(dbPathFile, valueUCd);
		if (isCreatePath && !dbPath.exists()) {
			try {
				FileUtils.forceMkdir(dbPath);
			} catch (IOException e) {
			}
		}

		return dbPath;
	}

	public static File getDebugDBFile(String name) {
		return debugFileMap.get(name);
	}

	public static void setDebugDBFile(String name, File file) {
		debugFileMap.put(name, file);
	}

	/**
	 * Does nothing when the folder is missing. Exceptions from the delete reach the caller; the
	 * root is passed as the delete's first argument.
	 */
	public static void removeDatabase(String configUCd) throws Exception {
		XCAppManager appMng = XCAppManager.getInstance();
		String databasePath = appMng.getAppConfig("xciot.path.database.dbm");

		File dbTopFile = new File(databasePath);
		File dbPathFile = new File(dbTopFile, configUCd);

		if (dbPathFile.exists()) {
			XCFileUtils.deleteDirectory(dbTopFile, dbPathFile);
		}
	}

	public static void removeDatabase(String configUCd, String valueUCd) throws Exception {
		XCAppManager appMng = XCAppManager.getInstance();
		String databasePath = appMng.getAppConfig("xciot.path.database.dbm");

		File dbTopFile = new File(databasePath);
		File dbPathFile = new File(dbTopFile, configUCd);
		File dbPath = new File(dbPathFile, valueUCd);

		if (dbPath.exists()) {
			XCFileUtils.deleteDirectory(dbTopFile, dbPath);
		}
	}

	/**
	 * Each file in root/configUCd/valueUCd is rewritten in compressed form. compactCleanUp runs in
	 * finally, so the temporary files from compaction are removed even when it fails. The failure
	 * is then rethrown, ending the loop and leaving later files uncompacted.
	 */
	public static void clearChunkDatabase(String configUCd, String valueUCd) throws Exception {
		XCAppManager appMng = XCAppManager.getInstance();
		String databasePath = appMng.getAppConfig("xciot.path.database.dbm");

		File dbTopFile = new File(databasePath);
		File dbPathFile = new File(dbTopFile, configUCd);
		File dbPath = new File(dbPathFile, valueUCd);

		if (dbPath.exists() && dbPath.isDirectory()) {
			for (File f : dbPath.listFiles()) {
				try {
					MVStoreTool.compact(f.getAbsolutePath(), true);
				} catch (Exception e) {
					throw e;
				} finally {
					MVStoreTool.compactCleanUp(f.getAbsolutePath());
				}
			}
		}
	}

}
