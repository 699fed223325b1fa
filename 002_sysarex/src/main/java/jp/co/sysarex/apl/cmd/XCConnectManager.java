/*
 * Tracks per-thread load figures for devices and forwarding destinations in two static maps. A
 * single scheduled thread, started by the constructor, sends them as JSON through the websocket
 * manager every tick and then decays every entry by 100. Producers call the notify methods, which
 * add to or set a value per thread name. Each decay step subtracts 100 and stops at zero, so a
 * reported load fades out unless it is renewed. init must run before getInstance or shutdown is
 * used; the instance also reads and writes a JSON config file under a file lock.
 */
package jp.co.sysarex.apl.cmd;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.deser.std.NumberDeserializers;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import jp.co.sysarex.apl.cmd.status.XCWebSocketManager;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.common.utils.XCFileLockManager;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;

import org.apache.commons.io.FileUtils;

public class XCConnectManager {

	/**
	 * Set only by init, so getInstance returns null before that and shutdown would throw a
	 * NullPointerException.
	 */
	private static XCConnectManager instance = null;

	/**
	 * Static, but loaded only by the constructor; before init runs it is empty, so
	 * readModuleVersion and readModuleType return their defaults.
	 */
	private static Properties prop = new Properties();

	private ObjectMapper mapper = new ObjectMapper();
	private ObjectReader configReader = null;
	private ObjectWriter configWriter = null;

	private ScheduledExecutorService executor = null;
	private StatusUpdateTask task = new StatusUpdateTask();

	private boolean isOnPremises = false;

	protected class StatusUpdateTask implements Runnable {

		private boolean isProcess = true;

		@Override
		public void run() {
			// Catching everything here matters: with scheduleWithFixedDelay, a run that throws
			// stops all later runs, and that would end the broadcasts.
			try {
				String json = getStatusJson();

				XCWebSocketManager wsMng = XCWebSocketManager.getInstance();
				wsMng.broadcast(json);

				// Decay comes after the broadcast, so each snapshot shows values before this
				// tick's 100 is subtracted.
				decProcess();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		public void shutdown2() {
			this.isProcess = false;
		}
	}

	/**
	 * Gives pool threads the names STSchT[1], STSchT[2] and so on, because the counter is raised
	 * before the name is built.
	 */
	private ThreadFactory threadFactory = new ThreadFactory() {
		private ThreadFactory defaultFactory = Executors.defaultThreadFactory();
		private Long threadNo = (long) 0;

		@Override
		public Thread newThread(Runnable run) {
			Thread thread = defaultFactory.newThread(run);
			synchronized (threadNo) {
				threadNo = threadNo + 1;
			}
			thread.setName(new StringBuilder("STSchT[").append(threadNo).append("]").toString());
			return thread;
		}
	};

	private XCConnectManager() {
		try {
			// The name is resolved relative to this class's package. If the resource is missing,
			// load fails, the failure is only printed, and prop stays empty.
			InputStream propsInputStream = this.getClass().getResourceAsStream("xcc_core.properties");
			prop.load(propsInputStream);
			propsInputStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Makes Jackson read any field declared as Number in XCConnectConfig as a BigDecimal, so
		// decimal values keep their exact digits.
		SimpleModule module = new SimpleModule();
		module.addDeserializer(Number.class, new NumberDeserializers.BigDecimalDeserializer() {
			private static final long serialVersionUID = 7928507881364343061L;
		});

		this.mapper.registerModule(module);

		configReader = this.mapper.readerFor(XCConnectConfig.class);
		configWriter = this.mapper.writerFor(XCConnectConfig.class);

		// Broadcast the load status every 100 ms
		executor = Executors.newScheduledThreadPool(1, threadFactory);
		// With a fixed delay, the next run starts 100 ms after the previous one finishes, so a
		// slow broadcast stretches the period instead of overlapping it.
		executor.scheduleWithFixedDelay(task, 100, 100, TimeUnit.MILLISECONDS);

		// Checked once per init; creating or removing the flag file afterwards has no effect until
		// init runs again.
		this.isOnPremises = checkOnPremises();
	}

	/**
	 * Returns true only when the file named by xciot.path.onPremisesFlgFile exists, and its
	 * content is never read. If that setting is null, new File throws, and the catch turns this
	 * into false.
	 */
	private boolean checkOnPremises() {
		XCAppManager appMng = XCAppManager.getInstance();

		String onPremisesFlgFile = appMng.getAppConfig("xciot.path.onPremisesFlgFile");
		boolean isOnPremises = false;
		try {
			File file = new File(onPremisesFlgFile);
			isOnPremises = file.exists();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isOnPremises;
	}

	/**
	 * Call only after init and only once, since executor is set to null at the end. This asks for
	 * an orderly stop and waits 10 s, then forces a stop and waits another 10 s. On interruption
	 * it forces the stop and sets the interrupt flag again for the caller.
	 */
	public static void shutdown() {
		try {
			instance.executor.shutdown();
			if (!instance.executor.awaitTermination(10, TimeUnit.SECONDS)) {
				instance.executor.shutdownNow();
				if (!instance.executor.awaitTermination(10, TimeUnit.SECONDS)) {
					XCWebLog.info("EXECUTER did not terminate");
				}
			}
		} catch (InterruptedException ie) {
			instance.executor.shutdownNow();
			Thread.currentThread().interrupt();
		}
		instance.executor = null;
	}

	public static void init() {
		instance = new XCConnectManager();
	}

	public static XCConnectManager getInstance() {
		return instance;
	}

	public boolean isOnPremises() {
		return this.isOnPremises;
	}

	/**
	 * Serializes the config before taking the lock, so the lock is held only for the file write.
	 * The lock name is the file path plus ".lock", the same lock readConfig uses. Any exception,
	 * including a path with no parent directory, is printed and gives false.
	 */
	public boolean writeConfig(XCConnectConfig config) {
		XCAppManager appMng = XCAppManager.getInstance();

		String passwordFile = appMng.getAppConfig("xciot.path.passwordFile");
		boolean isResult = false;
		try {
			File pwdFile = new File(passwordFile);
			File parentFile = pwdFile.getParentFile();

			if (!parentFile.exists()) {
				FileUtils.forceMkdir(parentFile);
			}

			byte[] bytes = configWriter.writeValueAsBytes(config);

			XCFileLockManager lockMng = XCFileLockManager.getInstance();

			lockMng.exclusiveLock(new StringBuilder(String.valueOf(passwordFile)).append(".lock").toString(), true, 0, () -> {
				FileUtils.writeByteArrayToFile(new File(passwordFile), bytes);
				return null;
			});

			// Reached only when the locked write did not throw.
			if (bytes.length != 0) {
				isResult = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isResult;
	}

	/**
	 * Reads the whole file under the same lock as writeConfig. A missing file, a lock failure or
	 * bad JSON is swallowed and returns null, so callers must handle null.
	 */
	public XCConnectConfig readConfig() {
		XCAppManager appMng = XCAppManager.getInstance();

		String passwordFile = appMng.getAppConfig("xciot.path.passwordFile");
		XCConnectConfig config = null;
		try {
			XCFileLockManager lockMng = XCFileLockManager.getInstance();

			config = (XCConnectConfig) lockMng.exclusiveLock(new StringBuilder(String.valueOf(passwordFile)).append(".lock").toString(), true, 0, () -> {
				byte[] bytes = FileUtils.readFileToByteArray(new File(passwordFile));
				return configReader.readValue(bytes);
			});
		} catch (Exception e) {
		}

		return config;
	}

	/**
	 * Same pattern as readConfig, but for the datasave config file with its own ".lock" name. The
	 * result is parsed into the same XCConnectConfig type.
	 */
	public XCConnectConfig readDataSaveConfig() {
		XCAppManager appMng = XCAppManager.getInstance();

		String configFile = appMng.getAppConfig("xciot.path.datasaveConfigFile");
		XCConnectConfig config = null;
		try {
			XCFileLockManager lockMng = XCFileLockManager.getInstance();

			config = (XCConnectConfig) lockMng.exclusiveLock(new StringBuilder(String.valueOf(configFile)).append(".lock").toString(), true, 0, () -> {
				byte[] bytes = FileUtils.readFileToByteArray(new File(configFile));
				return configReader.readValue(bytes);
			});
		} catch (Exception e) {
		}

		return config;
	}

	/**
	 * One thread's entry. Its dtm rises through the add and set calls and falls through
	 * DeviceLoadStatus.decProcess, which writes the field directly.
	 */
	public static class LoadStatus {
		private String thId = null;
		private String rw = null;
		private long dtm = 0L;

		public LoadStatus(String thId) {
			this.thId = thId;
		}

		public LoadStatus(String thId, String rw) {
			this.thId = thId;
			this.rw = rw;
		}

		public String getThId() {
			return thId;
		}

		public void setThId(String thId) {
			this.thId = thId;
		}

		public String getRw() {
			return rw;
		}

		public void setRw(String rw) {
			this.rw = rw;
		}

		public long getDtm() {
			return dtm;
		}

		public void addDtm(long dtm) {
			this.dtm = this.dtm + dtm;
		}

		/**
		 * Takes effect only once dtm has decayed to 0. For example, with dtm at 250, psetDtm(500)
		 * is ignored; after ticks giving 150, 50 and 0, the same call sets 500.
		 */
		public void psetDtm(long dtm) {
			if (this.dtm == 0L) {
				this.dtm = dtm;
			}
		}

		/**
		 * Leaves out rw when it is null, so only entries created by the DB methods carry it. thId
		 * is left out because the caller uses it as the map key.
		 */
		public synchronized HashMap<String, Object> toJson() {
			HashMap<String, Object> result = new HashMap<String, Object>();
			if (this.rw != null) {
				result.put("rw", this.rw);
			}
			result.put("dtm", this.dtm);
			return result;
		}
	}

	/**
	 * Entries are keyed by thread name and are never removed. The constructor argument is not
	 * stored.
	 */
	public static class DeviceLoadStatus {
		private HashMap<String, LoadStatus> loadMap = new HashMap<String, LoadStatus>();

		public DeviceLoadStatus(String deviceUCd) {
		}

		public synchronized void setLoad(String thNm, long dtm) {
			LoadStatus status = loadMap.get(thNm);
			if (status == null) {
				status = new LoadStatus(thNm);
				loadMap.put(thNm, status);
			}
			status.psetDtm(dtm);
		}

		/**
		 * rw is taken only when the entry is first created; a later call with a different rw keeps
		 * the first value.
		 */
		public synchronized void setDBLoad(String thNm, String rw, long dtm) {
			LoadStatus status = loadMap.get(thNm);
			if (status == null) {
				status = new LoadStatus(thNm, rw);
				loadMap.put(thNm, status);
			}
			status.psetDtm(dtm);
		}

		public synchronized void addLoad(String thNm, long dtm) {
			LoadStatus status = loadMap.get(thNm);
			if (status == null) {
				status = new LoadStatus(thNm);
				loadMap.put(thNm, status);
			}
			status.addDtm(dtm);
		}

		public synchronized void addDBLoad(String thNm, String rw, long dtm) {
			LoadStatus status = loadMap.get(thNm);
			if (status == null) {
				status = new LoadStatus(thNm, rw);
				loadMap.put(thNm, status);
			}
			status.addDtm(dtm);
		}

		/**
		 * Lowers every entry and stops at zero. For example, 150 becomes 50, and on the next tick
		 * -50 is stored as 0. Zeroed entries stay in the JSON with dtm 0.
		 */
		public synchronized void decProcess(long dtm) {
			for (String thId : loadMap.keySet()) {
				LoadStatus status = loadMap.get(thId);
				status.dtm = status.dtm - dtm;
				if (status.dtm <= 0) {
					status.dtm = 0;
				}
			}
		}

		public synchronized HashMap<String, HashMap<String, Object>> toJson() {
			HashMap<String, HashMap<String, Object>> resultMap = new HashMap<String, HashMap<String, Object>>();
			for (String thId : loadMap.keySet()) {
				LoadStatus status = loadMap.get(thId);
				resultMap.put(new StringBuilder().append(thId).toString(), status.toJson());
			}

			return resultMap;
		}
	}

	/**
	 * Both maps are guarded by the class lock, since every static method that touches them is
	 * static synchronized. Each entry's own state is guarded by its DeviceLoadStatus monitor.
	 */
	private static HashMap<String, DeviceLoadStatus> deviceMap = new HashMap<String, XCConnectManager.DeviceLoadStatus>();
	private static HashMap<String, DeviceLoadStatus> forwardMap = new HashMap<String, XCConnectManager.DeviceLoadStatus>();

	public static synchronized void notifyDeviceProcess(String deviceUCd, long thId, String thNm, long dtm) {
		DeviceLoadStatus status = deviceMap.get(deviceUCd);
		if (status == null) {
			status = new DeviceLoadStatus(deviceUCd);
			deviceMap.put(deviceUCd, status);
		}

		// Adding 1 makes even a duration of 0 show up for one broadcast: 0 is stored as 1, sent,
		// then decays to 0.
		status.addLoad(thNm, dtm + 1);
	}

	public static synchronized void notifyDeviceProcess2(String deviceUCd, long thId, String thNm, long dtm) {
		DeviceLoadStatus status = deviceMap.get(deviceUCd);
		if (status == null) {
			status = new DeviceLoadStatus(deviceUCd);
			deviceMap.put(deviceUCd, status);
		}

		// Set variant: it only changes the entry when the current value has decayed to 0 (see
		// psetDtm).
		status.setLoad(thNm, dtm + 1);
	}

	public static synchronized void notifyDeviceDatabaseProcess(String deviceUCd, String rw, long thId, String thNm, long dtm) {
		DeviceLoadStatus status = deviceMap.get(deviceUCd);
		if (status == null) {
			status = new DeviceLoadStatus(deviceUCd);
			deviceMap.put(deviceUCd, status);
		}

		status.addDBLoad(thNm, rw, dtm + 1);
	}

	public static synchronized void notifyForwardProcess(String forwardUCd, long thId, String thNm, long dtm) {
		DeviceLoadStatus status = forwardMap.get(forwardUCd);
		if (status == null) {
			status = new DeviceLoadStatus(forwardUCd);
			forwardMap.put(forwardUCd, status);
		}

		status.addLoad(thNm, dtm + 1);
	}

	public static synchronized void notifyForwardProcess2(String forwardUCd, long thId, String thNm, long dtm) {
		DeviceLoadStatus status = forwardMap.get(forwardUCd);
		if (status == null) {
			status = new DeviceLoadStatus(forwardUCd);
			forwardMap.put(forwardUCd, status);
		}

		status.setLoad(thNm, dtm + 1);
	}

	/**
	 * Records into deviceMap, not forwardMap, so the value appears under "dev" in the broadcast,
	 * marked with rw "w".
	 */
	public static synchronized void notifyForwardFileProcess(String forwardUCd, long thId, String thNm, long dtm) {
		DeviceLoadStatus status = deviceMap.get(forwardUCd);
		if (status == null) {
			status = new DeviceLoadStatus(forwardUCd);
			deviceMap.put(forwardUCd, status);
		}

		status.addDBLoad(thNm, "w", dtm + 1);
	}

	/**
	 * Run by the broadcast task after each send. The 100 subtracted here matches the 100 ms delay
	 * of the schedule.
	 */
	public static synchronized void decProcess() {
		for (String deviceUCd : deviceMap.keySet()) {
			DeviceLoadStatus status = deviceMap.get(deviceUCd);

			status.decProcess(100L);
		}

		for (String forwardUCd : forwardMap.keySet()) {
			DeviceLoadStatus status = forwardMap.get(forwardUCd);

			status.decProcess(100L);
		}
	}

	/**
	 * Builds {"dev": {code: {threadName: {"dtm": n, "rw": ...}}}, "frd": {...}}. It holds the
	 * class lock while building, so notify calls wait until it finishes.
	 */
	public static synchronized String getStatusJson() {
		HashMap<String, Object> devMap = new HashMap<String, Object>();
		for (String deviceUCd : deviceMap.keySet()) {
			DeviceLoadStatus status = deviceMap.get(deviceUCd);

			Object object = status.toJson();
			devMap.put(deviceUCd, object);
		}

		HashMap<String, Object> frdMap = new HashMap<String, Object>();
		for (String deviceUCd : forwardMap.keySet()) {
			DeviceLoadStatus status = forwardMap.get(deviceUCd);

			Object object = status.toJson();
			frdMap.put(deviceUCd, object);
		}

		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("dev", devMap);
		resultMap.put("frd", frdMap);

		return JsonUtils.toJson(resultMap);
	}

	/**
	 * Falls back to the built-in default when the property is missing, empty or not an integer.
	 * For example, "abc" gives the default and "42" gives 42.
	 */
	public static int readModuleVersion() {
		String strVersion = (String) prop.get("xcc.module.version");
		int version = 20220810;

		if (strVersion == null || strVersion.length() == 0) {
			return version;
		}

		try {
			version = Integer.parseInt(strVersion);
		} catch (Exception e) {

		}

		return version;
	}

	public static String readModuleType() {
		String strType = (String) prop.get("xcc.module.type");
		if (strType == null || strType.length() == 0) {
			strType = "release";
		}

		return strType;
	}

}
