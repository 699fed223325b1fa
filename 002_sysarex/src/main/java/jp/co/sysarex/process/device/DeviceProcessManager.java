/*
 * Keeps one scheduled DeviceProcess per configuration code and runs all of them on one shared
 * scheduled thread pool, each repeating at its own cycle time. Callers start and stop processes by
 * code, read their status, configuration and data type, and pass read or other protocol commands
 * into a running process, then wait for each command up to a deadline. Every access to processMap
 * goes through lockObject, while command waits happen after the lock is released. init must run
 * before getInstance returns a non-null manager.
 */
package jp.co.sysarex.process.device;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import jp.co.sysarex.apl.common.dbm.XCDataCommandProcessor;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.process.RunnableStatus;
import jp.co.sysarex.process.device.protocol.AbstractProtocol;
import jp.co.sysarex.process.device.protocol.ProtocolCommand;
import jp.co.sysarex.process.device.protocol.ProtocolFatalException;
import jp.co.sysarex.process.device.protocol.ProtocolReadCommand;
import jp.co.sysarex.process.device.protocol.ProtocolReadCompleteCommand;
import jp.co.sysarex.process.device.protocol.ProtocolReadParams;
import jp.co.sysarex.process.device.protocol.ProtocolWarnException;

public class DeviceProcessManager {
	/**
	 * Stays null until init runs; each init call replaces it with a new manager and a new thread
	 * pool.
	 */
	private static DeviceProcessManager instance = null;
	
	/**
	 * Created in the constructor and set to null by shutdown; every started process is scheduled
	 * on it.
	 */
	private ScheduledExecutorService executor = null;
	/**
	 * Guards processMap and executor; the manager's methods look up a process under it and then
	 * release it before waiting on a command.
	 */
	private Object lockObject = new Object();
	/**
	 * Keyed by configuration code; an entry exists only between a successful schedule in
	 * startService and removal in stopService, so isStartup is simply a presence test.
	 */
	private HashMap<String, DeviceProcess> processMap 
		= new HashMap<String, DeviceProcess>();

	/**
	 * Hands out the live map itself, so callers that iterate or change it do so without holding
	 * lockObject.
	 */
	public HashMap<String, DeviceProcess> getProcessMap() {
		return processMap;
	}

	/**
	 * すべての装置プロセスを停止する
	 */
	public void shutdown() {
		// Order matters: the executor first stops accepting new runs, then each process is shut
		// down, and only then does the method wait for running cycles to end.
		synchronized (lockObject) {
			executor.shutdown();
			//装置プロセスが存在する場合は、切断処理を行う
			for (String configUCd : processMap.keySet()) {
				DeviceProcess process = (DeviceProcess)processMap.get(configUCd);
				process.shutdownProcess();
			}

			try {
				// Waits up to 60 seconds for running cycles, then interrupts them and waits up to
				// another 60 seconds, logging if threads still remain.
				if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
					executor.shutdownNow();
					if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
						XCWebLog.info("EXECUTER did not terminate");
					}
				}
			} catch (InterruptedException ie) {
				// (Re-)Cancel if current thread also interrupted
				executor.shutdownNow();
				// Preserve interrupt status
				Thread.currentThread().interrupt();
			}
			// The map entries are kept, so status queries after shutdown still find the processes.
			executor = null;
		}
	}

	/**
	 * シングルトンクラスの為、起動時に呼ぶ initメソッド
	 */
	static public void init() {
		instance = new DeviceProcessManager();
		
    }

	/**
	 * シングルトンクラスの取得
	 * @return
	 */
	static public DeviceProcessManager getInstance() {
		return instance;
	}

    /**
     * Names pool threads PMDevSchT[n], with n counting up from 1 for each thread the pool creates.
     */
    private ThreadFactory processThreadFactory = new ThreadFactory() {
    	private ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    	private Long threadNo= new Long(0);
    	@Override
    	public Thread newThread(Runnable run) {
    		Thread thread = defaultFactory.newThread(run);
    		synchronized(threadNo) {
    			threadNo++;
    		}
    		thread.setName(new StringBuilder("PMDevSchT[").append(threadNo).append("]").toString());
    		return thread;
    	}
    };	
	
	/**
	 * プライベートコンストラクタ
	 */
	private DeviceProcessManager() {
		//タイマ実行するためのエクゼキューター生成
		XCAppManager appMng = XCAppManager.getInstance();
		// Pool size comes from xciot.device.threadNum, default 5; all processes share these
		// threads, so with more processes than threads some cycles wait for a free thread.
		int threadNum = appMng.getIntAppConfig("xciot.device.threadNum", 5);
	    executor = Executors.newScheduledThreadPool(threadNum, processThreadFactory);
	}

	/**
	 * デバイス接続プロセスを起動する。
	 * 起動時、処理サイクルを元にタイマ実行される
	 * @param configUCd
	 * @throws Exception ロード準備失敗を想定
	 */
	public void startService(String configUCd)
	throws Exception {
		// Returns early without reading the configuration when the code is already running.
		synchronized (lockObject) {
			if(processMap.get(configUCd) != null) {
				return;
			}
		}
		DeviceManager devMng = DeviceManager.getInstance();
		// The configuration is read outside the lock so a slow read does not block other callers.
		DeviceConfig deviceConfig = devMng.readDeviceConfig(configUCd);
		synchronized (lockObject) {
			try {
				// Checked again because another caller may have started the same code while the
				// configuration was being read.
				if(processMap.get(configUCd) != null) {
					return;
				}
				DeviceProcess process = new DeviceProcess(deviceConfig);
				long cycleTm = process.getProcessCycleTm();
				// First run comes one cycle after scheduling, and each later run starts one cycle
				// after the previous run ends; with cycleTm 1000, runs begin at about 1 s, then 1
				// s after each run finishes.
				ScheduledFuture<?> future = executor.scheduleWithFixedDelay(process, cycleTm, cycleTm, TimeUnit.MILLISECONDS);
				// Stored so stopService can cancel the schedule.
				process.future = future;
				processMap.put(configUCd,process);
				//定期処理の開始
				process.startProcess();
			} catch (Exception e) {
				// Any exception here is printed and not rethrown, so the caller returns normally
				// and the database update below still runs.
				e.printStackTrace();
			}
		
		}
		
		//データベース更新
		XCDataCommandProcessor.updateDeviceConfig(15000);
	}

	/**
	 * デバイス接続プロセスを停止する。
	 * @throws Exception
	 */
	public void stopService(String configUCd)
	throws Exception {
		// The whole stop runs under lockObject, so other lookups block until the process has fully
		// stopped.
		synchronized (lockObject) {
			DeviceProcess process = processMap.get(configUCd);
			if(process != null) {
				if(process.future != null) {
					// Cancels with interruption, then polls every 50 ms until the future is done
					// and again until the process reports it is no longer runnable; an interrupt
					// ends a polling loop early without error.
					process.future.cancel(true);
					try {
						while(!process.future.isDone()) {
							Thread.sleep(50);
						}
					} catch (InterruptedException e) {
					}
					//装置が停止するまで待ち合わせ
					try {
						while(process.isRunnable()) {
							Thread.sleep(50);
						}
					} catch (InterruptedException e) {
					}					
				}
				process.shutdownProcess();
			}
			// Removed even when no process was found, so stopping an unknown code is a no-op apart
			// from the database update.
			processMap.remove(configUCd);
		}
		//データベース更新
		XCDataCommandProcessor.updateDeviceConfig(15000);
	}

	/**
	 * データタイプを取得する
	 * @param configUCd
	 * @param valueUCd
	 * @param params
	 * @return
	 * @throws Exception
	 */
	public EnumDataType getCurrentDataType(String configUCd, String valueUCd, ProtocolReadParams params) 
	throws Exception {
		DeviceProcess process = null;
		synchronized (lockObject) {
			process = processMap.get(configUCd);
		}
		// A code that is not running yields null instead of an error.
		if(process == null) {
			return null;
		}
		return process.getDataType(valueUCd, params);
	}
	

	/**
	 * プロセスの実行ステータス情報を取得
	 * @param configUCd 構成コード
	 * @return プロセス実行ステータス詳細
	 */
	public DeviceProcessStatus getStatus(String configUCd) {
		synchronized (lockObject) {
			try {
				DeviceProcess process = processMap.get(configUCd);
				if(process == null) {
					return null;
				}
				return process.getStatus();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}
	
	/**
	 * プロセス状態を一括取得する。
	 * @return 
	 */
	public LinkedHashMap<String, DeviceProcessStatus> getStatusMap() {
		// Order follows the HashMap's iteration order; an exception ends the loop and returns
		// whatever was collected so far.
		LinkedHashMap<String, DeviceProcessStatus> statusMap = new LinkedHashMap<String, DeviceProcessStatus>();
		synchronized (lockObject) {
			try {
				for (String configUCd : processMap.keySet()) {
					DeviceProcess process = (DeviceProcess)processMap.get(configUCd);
					statusMap.put(configUCd, process.getStatus());
				}
			} catch (Exception e) {
			}
		}
		return statusMap;
	}
	
	/**
	 * プロセスが起動しているか否かを確認
	 * @param configUCd IoTデバイス設定
	 * @return 起動していればtrue, そうでなければfalse
	 */
	public boolean isStartup(String configUCd) {
		synchronized (lockObject) {
			try {
				DeviceProcess process = processMap.get(configUCd);
				if(process != null) {
					return true;
				}
			} catch (Exception e) {
			}
			return false;
		}
	}
	/**
	 * 装置の実行状態を確認
	 * @param configUCd 装置コード
	 * @return 実行状態
	 */
	public RunnableStatus getRunnableStatus(String configUCd) {
		synchronized (lockObject) {
			try {
				DeviceProcess process = processMap.get(configUCd);	
				if(process == null) {
					return null;
				}
				return process.getRunnableStatus();
			} catch (Exception e) {
				return null;
			}
		}
	}
	
	/**
	 * コネクション実行用の装置構成を取得する
	 * @param configUCd 装置コード
	 * @return 装置構成情報
	 */
	public DeviceConfig getProcessDeviceConfig(String configUCd) {
		synchronized (lockObject) {
			try {
				DeviceProcess process = processMap.get(configUCd);	
				if(process == null) {
					return null;
				}
				return process.getDeviceConfig();
			} catch (Exception e) {
				return null;
			}
		}
	}
	
	/**
	 * 読み取り結果クラス
	 *
	 */
	public static class DeviceResult {
		/**
		 * Carries the command and codes needed later by readComplete when a read was issued
		 * without auto-completion.
		 */
		public Object result = null;
		public ProtocolReadCommand command = null;
		public String configUCd = null;
		public String valueUCd = null;
		public ProtocolReadParams params = null;
		public int timeout = 0;
	}

	/**
	 * 即時読み取りコマンドを発行する(値は返さない)
	 * @param configUCd 装置コード
	 * @throws Exception
	 */
	public void immediate(String configUCd, String valueUCd, int timeout) 
	throws Exception {
		DeviceManager devMng = DeviceManager.getInstance();
		DeviceProcess process = null;
		synchronized (lockObject) {
			process = processMap.get(configUCd);
		}
		if(process == null) {
			// The configuration is read only to build the message: its name when it has one, its
			// UUID when it has none, and a "not defined" text when no configuration exists.
			DeviceConfig deviceConfig = devMng.readDeviceConfig(configUCd);
			String message = "デバイスが起動されていません。";
			if(deviceConfig != null) {
				if(deviceConfig.getConfigName() != null) {
					message = new StringBuilder("デバイス[")
					.append(deviceConfig.getConfigName())
					.append("]が起動されていません。")
					.toString();
				} else {
					message = new StringBuilder("デバイス[UUID:")
					.append(configUCd)
					.append("]が起動されていません。")
					.toString();
				}
			} else {
				message = new StringBuilder("デバイス[UUID:")
				.append(configUCd)
				.append("]が定義されていません。削除されている可能性があるので設定が正しいか確認してください。")
				.toString();
			}
			throw new Exception(message);
		}
		// Forwards the value code and timeout to the running process; no value comes back to the
		// caller.
		process.immediate(valueUCd, timeout);
	}
	
	/**
	 * 装置から取得結果を取得する(呼出結果をそのまま返却する)
	 * @param configUCd 構成コード
	 * @param valueUCd 値取得コード
	 * @param params 取得パラメータ
	 * @param timeout タイムアウト値
	 * @return
	 * @throws Exception
	 */
	public DeviceResult getResult(String configUCd, String valueUCd, ProtocolReadParams params, int timeout) 
			throws Exception {
		// Uses auto-completion, so callers of this overload never need readComplete.
		return getResult(configUCd, valueUCd, params, timeout, true);
	}
	
	/**
	 * 装置からデータを読み取る
	 * @param configUCd 構成コード
	 * @param valueUCd 値取得コード
	 * @param params 取得パラメータ
	 * @param timeout タイムアウト値
	 * @param isAutoComplete 自動でcompleteするか否か
	 * @return
	 * @throws Exception
	 */
	public DeviceResult getResult(String configUCd, String valueUCd, ProtocolReadParams params, int timeout, boolean isAutoComplete) 
	throws Exception {
		DeviceManager devMng = DeviceManager.getInstance();
		DeviceProcess process = null;
		synchronized (lockObject) {
			process = processMap.get(configUCd);
		}
		
		try {
			if(process == null) {
				DeviceConfig deviceConfig = devMng.readDeviceConfig(configUCd);
				String message = "デバイスが起動されていません。";
				if(deviceConfig != null) {
					if(deviceConfig.getConfigName() != null) {
						message = new StringBuilder("デバイス[")
						.append(deviceConfig.getConfigName())
						.append("]が起動されていません。")
						.toString();
					} else {
						message = new StringBuilder("デバイス[UUID:")
						.append(configUCd)
						.append("]が起動されていません。")
						.toString();
					}
				} else {
					message = new StringBuilder("デバイス[UUID:")
					.append(configUCd)
					.append("]が定義されていません。削除されている可能性があるので設定が正しいか確認してください。")
					.toString();
				}
				throw new Exception(message);
			}
			
			//読み取り実行かraw値取得か
			if(process.isExecuteType(valueUCd)) {
				// With isAutoComplete false the caller must later pass the returned DeviceResult
				// to readComplete.
				ProtocolReadCommand command = new ProtocolReadCommand("READ", null, valueUCd, params, isAutoComplete);
				process.addCommand(command);
				// Waits up to the timeout argument (ms) for the read.
				long expire = System.currentTimeMillis() + timeout;
				// The deadline is absolute: with timeout 5000 issued at time t, waitComplete stops
				// waiting at t + 5000 and a false result raises warning ECMD-200.
				if(!command.waitComplete(expire)) {
					throw new ProtocolWarnException("ECMD-200", "タイムアウトしました。");
				}
				DeviceResult result = new DeviceResult();
				result.result = command.getResult();
				result.command = command;
				result.configUCd = configUCd;
				result.valueUCd = valueUCd;
				result.params = params;
				result.timeout = timeout;
				return result;
			} else {
				DeviceResult result = new DeviceResult();
				// No command is set here; readComplete never uses it because it repeats the
				// isExecuteType check.
				result.result = process.getResult(valueUCd);
				result.configUCd = configUCd;
				result.valueUCd = valueUCd;
				result.params = params;
				result.timeout = timeout;
				return result;
			}
		} catch (Exception e) {
			// Rethrows unchanged, so callers see the same exception the code above raised.
			throw e;
		}
	}
	
	/**
	 * 読み取りの完了を指示する。明示的なCompleteが必要な場合にのみ使用する。
	 * @param result 読み取り結果クラス
	 */
	public void readComplete(DeviceResult result) {
		DeviceProcess process = null;
		synchronized (lockObject) {
			process = processMap.get(result.configUCd);
		}
		try {
			// Nothing is done when the process has been stopped since the read.
			if(process == null) {
				return;
			}
			
			//読み取り実行かraw値取得か
			if(process.isExecuteType(result.valueUCd)) {
				// A completion command is queued only for an execute-type read that produced a
				// non-null result, and it is given a fixed 3000 ms.
				if(result.result != null) {
					ProtocolReadCompleteCommand command = new ProtocolReadCompleteCommand(result.command, result.result);
					process.addCommand(command);
					long expire = System.currentTimeMillis() + 3000L;
					if(!command.waitComplete(expire)) {
						throw new ProtocolWarnException("ECMD-200", "タイムアウトしました。");
					}					
				}
			}
		} catch (Exception e) {
			// Timeouts and other errors are only printed, so the caller cannot tell whether
			// completion took effect.
			e.printStackTrace();
		}
	}
	
	
	/** 
	 * コネクションを実行する
	 * @param configUCd　デバイス構成コード
	 * @param command 実行コマンド
	 * @return コネクションの実行結果
	 * @throws Exception
	 */
	public Object executeCommand(String configUCd, ProtocolCommand command, int timeout) 
	throws Exception {
			
		DeviceProcess process = null;
		synchronized (lockObject) {
			process = processMap.get(configUCd);
		}
		if(process == null) {
			// Fails at once with fatal ECMD-100 when the code is not running, rather than waiting
			// on the timeout.
			throw new ProtocolFatalException("ECMD-100", "コネクションが停止中か存在しません。");
		}
		
		process.addCommand(command);
		long expire = System.currentTimeMillis() + timeout;
		// The command is already queued when the timeout fires, so it may still run after ECMD-200
		// is thrown.
		if(!command.waitComplete(expire)) {
			throw new ProtocolWarnException("ECMD-200", "タイムアウトしました。");
		}
		return command.getResult();
	}
	
	/**
	 * テストコネクションを実行する
	 * @param config　デバイス構成
	 * @param vConfig　デバイス値構成 
	 * @param cmd 実行コマンド
	 * @return コネクションの実行結果
	 * @throws Exception
	 */
	public Object executeTestCommand(DeviceConfig config, DeviceValueConfig vConfig, ProtocolCommand cmd) 
	throws Exception {
		// Uses a 3000 ms timeout, which applies only when the device is already running.
		return executeTestCommand(config,vConfig, cmd, 3000);
	}
	/** 
	 * コネクションを実行する
	 * @param config　デバイス構成
	 * @param vConfig　デバイス値構成 
	 * @param cmd 実行コマンド
	 * @return コネクションの実行結果
	 * @throws Exception
	 */
	public Object executeTestCommand(DeviceConfig config, DeviceValueConfig vConfig, ProtocolCommand cmd, int timeout) 
	throws Exception {
		DeviceManager devMng = DeviceManager.getInstance();
		String configUCd = config.getConfigUCd();
		Object result = null;

		//プロセスが動いていないことを確認
		if(isStartup(configUCd)==false) {
			//一時プロトコルオブジェクトを作成
			AbstractProtocol tempProtocol = devMng.createProtocolInstance(config);
			tempProtocol.reload(config);
			try {
				tempProtocol.connect();
				// A connect that leaves the protocol disconnected is turned into an exception so
				// it is recorded on the command like any other failure.
				if(tempProtocol.isConnect() == false) throw new Exception();
				//コネクションを実行
				cmd.setConnect(true);
				tempProtocol.executeCommand(cmd);
				cmd.setComplete();
				result = cmd.getResult();
			} catch ( Exception e ) {
				// Errors are stored on the command instead of thrown, leaving result null; callers
				// must check the command for the error.
				cmd.setError(true);
				cmd.setException(e);
			} finally {
				// The temporary connection is closed on success and on failure.
				tempProtocol.close();
			}
		} else {
			// A running device takes the command through its own queue, so the test uses the live
			// connection.
			result = executeCommand(configUCd, cmd, timeout);
		}
		
		return result;
	}

	/**
	 * データタイプを取得する
	 * @param deviceConfigUCd 装置構成コード
	 * @param deviceValueUCd 装置値コード
	 * @return データタイプ
	 * @throws Exception
	 */
	public EnumDataType getDataType(String deviceConfigUCd, String deviceValueUCd) 
	throws Exception {
		DeviceManager devMng = DeviceManager.getInstance();
		// Looks up the singleton rather than using this instance; the two are the same after a
		// single init.
		DeviceProcessManager devProcMng = DeviceProcessManager.getInstance();
		EnumDataType resultDataType = EnumDataType.TYPE_NONE;
		
		//プロセスが動いていないことを確認
		if(devProcMng.isStartup(deviceConfigUCd) == false ) {
			//一時プロトコルオブジェクトを作成
			DeviceConfig deviceConfig = devMng.readDeviceConfig(deviceConfigUCd);
			// A stopped device gets a temporary protocol from its stored configuration, which is
			// asked for the type with null read parameters and never connected.
			DeviceValueConfig vConfig = deviceConfig.getDeviceValueConfig(deviceValueUCd);
			AbstractProtocol protocol = devMng.createProtocolInstance(deviceConfig);
			resultDataType = protocol.getDataType(vConfig, null);		
		} else {
			//動いている場合は、プロセスのメソッドを呼び出す
			resultDataType = devProcMng.getCurrentDataType(deviceConfigUCd, deviceValueUCd, null);
		}
		
		// TYPE_NONE is only the starting value; both branches replace it, and the running branch
		// returns null if the process stopped between the two checks.
		return resultDataType;
	}

}
