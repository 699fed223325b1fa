/*
 * Keeps one scheduled ForwardProcess per configuration id in a map guarded by lockObject, and runs
 * all of them on one scheduled thread pool sized from the app config. init must run before
 * getInstance returns anything but null. startService reads the config, schedules the process and
 * registers it. stopService cancels, waits for and removes it, and shutdown stops the pool and
 * every registered process. The other methods look up the process under the lock and hand status
 * queries, commands, reads and data notifications to it, mostly outside the lock. Start and stop
 * both refresh the file-transfer device list afterwards.
 */
package jp.co.sysarex.process.forward;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import jp.co.sysarex.apl.cmd.XCConnectManager;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardDataConfig;
import jp.co.sysarex.config.forward.ForwardManager;
import jp.co.sysarex.process.RunnableStatus;
import jp.co.sysarex.process.device.EnumDataType;
import jp.co.sysarex.process.forward.protocol.AbstractForwardProtocol;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolCommand;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolReadCommand;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolReadParams;

public class ForwardProcessManager {
	/**
	 * Set only by init, so getInstance returns null until init has run.
	 */
	private static ForwardProcessManager instance = null;
	
	/**
	 * Shared by every registered process and set to null at the end of shutdown.
	 */
	private ScheduledExecutorService executor = null;

	/**
	 * Every read or write of processMap and the pool's shutdown happen while synchronized on this
	 * object.
	 */
	private Object lockObject = new Object();

	/**
	 * A key present here is what isStartup treats as "started"; stopService is the only place that
	 * removes keys.
	 */
	private HashMap<String, ForwardProcess> processMap = new HashMap<>();

	/**
	 * Pool threads are default threads renamed PMFrdSchT[n], with n counting up from 1 in creation
	 * order.
	 */
	private ThreadFactory processThreadFactory = new ThreadFactory() {
		private ThreadFactory defaultFactory = Executors.defaultThreadFactory();
		private Long threadNo = 0L;

		@Override
		public Thread newThread(Runnable run) {
			Thread thread = defaultFactory.newThread(run);
			synchronized (threadNo) {
				threadNo++;
			}
			thread.setName("PMFrdSchT[" + threadNo + "]");
			return thread;
		}
	};
	
	private ForwardProcessManager() {
		// 設定ファイルからスレッド数を取得し、スレッドプールを作成
		XCAppManager appMng = XCAppManager.getInstance();
		// Pool size comes from "xciot.forward.threadNum", or 5 when unset; if more services are
		// due than there are threads, their runs wait for a free thread.
		int threadNum = appMng.getIntAppConfig("xciot.forward.threadNum", 5);
		executor = Executors.newScheduledThreadPool(threadNum, processThreadFactory);
	}

	/**
	 * インスタンス取得
	 * @return ForwardProcessManager
	 */
	public static ForwardProcessManager getInstance() {
		return instance;
	}
	
	/**
	 * 初期化
	 */
	public static void init() {
		// Also initialises the file-transfer manager, so both are ready once this returns.
		instance = new ForwardProcessManager();
		ForwardFileTransferManager.init();
	}

	/**
	 * Stops file transfers first, then under the lock stops new runs, tells each process to shut
	 * down, and waits up to 60 s; if tasks still run it interrupts them and waits another 60 s,
	 * logging if they outlast that.
	 */
	public void shutdown() {
		// ファイル転送処理終了
		ForwardFileTransferManager.shutdown();

		// スレッドプールの全スレッドを終了
		synchronized (lockObject) {
			executor.shutdown();

			for (String configUCd : processMap.keySet()) {
				ForwardProcess process = processMap.get(configUCd);
				process.shutdownProcess();
			}

			try {
				if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
					executor.shutdownNow();
					if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
						XCWebLog.info("EXECUTER did not terminate");
					}
				}
			} catch (InterruptedException ie) {
				// Re-sets the interrupt flag so the caller can still see the interruption after
				// the forced stop.
				executor.shutdownNow();
				Thread.currentThread().interrupt();
			}
			executor = null;
		}
	}
	
	/**
	 * The first check skips reading the config for an id that is already running; config reading
	 * and process creation happen outside the lock, so the check is repeated inside it in case
	 * another thread registered the same id meanwhile, and this new process is then dropped.
	 */
	public void startService(String configUCd) throws Exception {
		// 存在する場合は処理を無視する
		synchronized (lockObject) {
			if (processMap.get(configUCd) != null) {
				return;
			}
		}
		
		// 設定を取得
		ForwardManager frdMng = ForwardManager.getInstance();
		ForwardConfig forwardConfig = frdMng.readForwardConfig(configUCd);
		
		// 転送設定からインスタンスを作成
		ForwardProcess process = new ForwardProcess(forwardConfig);

		XCConnectManager xccMng = XCConnectManager.getInstance();
		synchronized (lockObject) {
			// On premises a config with protocol "xc_message_service" is never scheduled or
			// registered, so isStartup stays false for it.
			if (xccMng.isOnPremises() && forwardConfig.getProtocolCd().equals("xc_message_service")) {
				// オンプレ環境でのXCサービスでは起動を行わない
				return;
			}
			try {
				// 存在する場合は処理を無視する
				if (processMap.get(configUCd) != null) {
					return;
				}

				// スケジューラで定期的に実行するRunnable登録
				ScheduledFuture<?> future = executor.scheduleWithFixedDelay(process, 100, process.cycleTime, TimeUnit.MILLISECONDS);
				process.future = future;

				processMap.put(configUCd, process);
				
				// 処理開始
				process.startProcess();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		
		// 転送サービス一覧を更新する。
		try {
			// Any failure of the refresh is ignored so the start or stop itself still returns
			// normally.
			ForwardFileTransferManager.updateDeviceConfig(10000);
		} catch (Exception e) {
		}
	}

	/**
	 * cancel(true) interrupts a cycle in progress; the method then polls every 50 ms until the
	 * future is done, calls shutdownWait, polls until isRunnable is false and finally calls
	 * shutdownProcess, all while holding the lock, so other lookups block until the stop finishes;
	 * an interrupt just ends that wait early.
	 */
	public void stopService(String configUCd) throws Exception {
		synchronized (lockObject) {
			ForwardProcess process = processMap.get(configUCd);
			if (process != null) {
				// スケジューラからRunnable削除
				if (process.future != null) {
					process.future.cancel(true);
					
					// キャンセルされるのを待つ
					try {
						while(!process.future.isDone()) {Thread.sleep(50);}
					} catch (InterruptedException ie) {}
					
					// 処理が終わるまで待つ
					process.shutdownWait();
					
					try {
						while(process.isRunnable()) {Thread.sleep(50);}
					} catch (InterruptedException ie) {}
				} else {
					// 処理が終わるまで待つ
					process.shutdownWait();
				}
				
				// 処理の終了
				process.shutdownProcess();
			}
			// Runs even for an unknown id, which leaves the map unchanged.
			processMap.remove(configUCd);
		}

		// 転送サービス一覧を更新する。
		try {
			ForwardFileTransferManager.updateDeviceConfig(10000);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns null both for an unknown id and when getStatus throws.
	 */
	public ForwardProcessStatus getStatus(String configUCd) {
		synchronized (lockObject) {
			try {
				ForwardProcess process = processMap.get(configUCd);
				if (process == null) {
					return null;
				} else {
					return process.getStatus();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				return null;
			}
		}
	}

	public RunnableStatus getRunnableStatus(String configUCd) {
		synchronized (lockObject) {
			try {
				ForwardProcess process = processMap.get(configUCd);
				if (process == null) {
					return null;
				} else {
					return process.getRunnableStatus();
				}
			} catch (Exception e) {
				return null;
			}
		}
	}

	public boolean isStartup(String configUCd) {
		synchronized (lockObject) {
			try {
				ForwardProcess process = processMap.get(configUCd);
				if (process != null) {
					return true;
				}
				return false;
			} catch (Exception e) {
				return false;
			}
		}
	}

	public ForwardConfig getProcessForwardConfig(String configUCd) {
		synchronized (lockObject) {
			try {
				ForwardProcess process = processMap.get(configUCd);
				if (process == null) {
					return null;
				} else {
					return process.forwardConfig;
				}
			} catch (Exception e) {
				return null;
			}
		}
	}
	
	/**
	 * Entries follow processMap's iteration order; if one getStatus throws, the statuses gathered
	 * so far are returned.
	 */
	public LinkedHashMap<String, ForwardProcessStatus> getStatusMap() {
		LinkedHashMap<String, ForwardProcessStatus> map = new LinkedHashMap<>();
		synchronized (lockObject) {
			try {
				for (String configUCd : processMap.keySet()) {
					ForwardProcess process = processMap.get(configUCd);
					map.put(configUCd, process.getStatus());
				}
			} catch (Exception e) {
			}
		}
		return map;
	}
	
	/**
	 * サービスにコマンドを実行する
	 * @param configUCd サービスのID
	 * @param command コマンド
	 * @param timeout 待ち時間
	 * @return 実行結果のオブジェクト
	 * @throws Exception 実行時に発生した例外
	 */
	public Object executeCommand(String configUCd, ForwardProtocolCommand command, int timeout) throws Exception {
		// The lookup is done under the lock, but queueing and waiting happen outside it so other
		// callers are not blocked for up to timeout ms.
		ForwardProcess process = null;
		synchronized (lockObject) {
			process = processMap.get(configUCd);
		}
		if (process == null) {
			throw new Exception("コネクションが停止中か存在しません。");
		}
		
		process.addCommand(command);
		
		// タイムアウトまで待つ
		long expire = System.currentTimeMillis() + timeout;
		if (command.waitComplete(expire) == false) {
			// タイムアウトした場合
			throw new Exception("タイムアウトしました。");
		}
		
		// 実行が終了した場合
		if (command.isError() && command.getException() != null) {
			// When the command carries an exception its message is appended, so the caller sees
			// the protocol's own error text.
			throw new Exception("実行時にエラーが発生しました。:" + command.getException().getMessage());
		} else if (command.isError()) {
			throw new Exception("実行時にエラーが発生しました。");
		}
		
		// 実行結果の取得
		return command.getResult();
	}

	/**
	 * サービスにコマンドを実行する
	 * @param config Forward設定
	 * @param cmd コマンド
	 * @return 実行結果のオブジェクト
	 * @throws Exception 実行時に発生した例外
	 */
	public Object executeTestCommand(ForwardConfig config, ForwardDataConfig dataConfig, ForwardProtocolCommand cmd) throws Exception {
		// For a service that is not running, a temporary protocol connection runs the command once
		// and is always closed, and errors are stored on cmd with a null result instead of being
		// thrown; for a running service the command goes through executeCommand with a 3000 ms
		// timeout, which does throw.
		ForwardManager frdMng = ForwardManager.getInstance();
		String configUCd = config.getConfigUCd();
		Object result = null;

		if (!isStartup(configUCd)) {
			// プロトコル設定のインスタンスを生成
			AbstractForwardProtocol tempProtocol = frdMng.createProtocolInstance(config);
			tempProtocol.reload(config);
			try {
				tempProtocol.connect();
				if (!tempProtocol.isConnect()) {
					// Throws with no message so a failed connect is recorded on cmd the same way
					// as any other error.
					throw new Exception();
				}
				
				tempProtocol.executeCommand(cmd);
				cmd.setComplete();
				result = cmd.getResult();
			} catch (Exception ex) {
				cmd.setError(true);
				cmd.setException(ex);
			} finally {
				tempProtocol.close();
			}
		} else {
			result = executeCommand(configUCd, cmd, 3000);
		}
		return result;
	}

	/**
	 * サービスに登録されたトピックの値を取得する
	 * @param configUCd コネクションUUID
	 * @param topicUCd データUUID
	 * @return 取得結果
	 * @throws Exception 実行時の例外
	 */
	public Object getResult(String configUCd, String topicUCd, ForwardProtocolReadParams params) throws Exception {
		ForwardManager frdMng = ForwardManager.getInstance();
		// The error text depends on the config: with name "A" it reads 転送[A]が起動されていません。; with no
		// name it shows the UUID; with no config at all it says the transfer is not defined.
		ForwardProcess process = null;
		synchronized (lockObject) {
			process = processMap.get(configUCd);
		}
		try {
			if (process == null) {
				// 存在しない場合は起動されていないエラーとする。
				ForwardConfig forwardConfig = frdMng.readForwardConfig(configUCd);
				String message = "転送が起動されていません。";
				if (forwardConfig != null) {
					if (forwardConfig.getConfigName() != null) {
						message = "転送[" + forwardConfig.getConfigName() + "]が起動されていません。";
					} else {
						message = "転送[UUID:" + configUCd + "]が起動されていません。";
					}
				} else {
					message = "転送[UUID:" + configUCd + "]が定義されていません。削除されている可能性があるので設定が正しいか確認してください。";
				}
				throw new Exception(message);
			}

			// Execute-type topics are read on demand with a 3 s timeout. Both the timeout and
			// the command's error state are checked here.
			if (process.isExecuteType(topicUCd) == true) {
				// 実行型のデバイスの場合
				ForwardProtocolReadCommand command = new ForwardProtocolReadCommand("READ", null, topicUCd, params);
				process.addCommand(command);

				// タイムアウトまで待つ
				long expire = System.currentTimeMillis() + 3000;
				if (command.waitComplete(expire) == false) {
					// タイムアウトした場合
					throw new Exception("タイムアウトしました。");
				}

				// 実行が終了した場合
				if (command.isError() && command.getException() != null) {
					throw new Exception("実行時にエラーが発生しました。:" + command.getException().getMessage());
				} else if (command.isError()) {
					throw new Exception("実行時にエラーが発生しました。");
				}
				return command.getResult();
			} else {
				// 同期型のデータの場合
				Object retResult = process.getResult(topicUCd);
				return retResult;
			}
		} catch (Exception e1) {
			throw e1;
		}
	}

	/**
	 * 起動中の各転送処理にデータを通知する
	 * @param deviceUCd デバイスを識別するためのID
	 * @param valueUCd オブジェクトを識別するためのID
	 * @param resultData 値
	 * @param dataType 値のデータ型
	 */
	public void notifyDatas(String deviceUCd, String valueUCd, Object resultData, EnumDataType dataType) {
		// The ids are copied under the lock and each process is looked up again, so a service
		// stopped in between is skipped; an exception from one process is swallowed so the rest
		// are still notified.
		String[] processList = new String[0];

		synchronized (lockObject) {
			processList = processMap.keySet().toArray(new String[0]);
		}

		try {
			HashMap<String, Object> data = new HashMap<>();
			data.put("v", resultData);
			data.put("t", dataType.getValue());

		} catch (Exception e) {
		}

		for (String configUCd : processList) {
			try {
				ForwardProcess process = null;
				synchronized (lockObject) {
					process = processMap.get(configUCd);
				}
				if (process != null) {
					process.notifyData(deviceUCd, valueUCd, resultData, dataType, false);
				}
			} catch (Exception e) {
			}
		}
	}

	public void setImmediate(String configUCd) {
		ForwardProcess process = null;
		synchronized (lockObject) {
			process = processMap.get(configUCd);
		}
		// An unknown id is ignored.
		if (process == null) {
			return;
		} else {
			process.setImmediate();
		}
	}

	public Long getImmediate(String configUCd) {
		ForwardProcess process = null;
		synchronized (lockObject) {
			process = processMap.get(configUCd);
		}
		if (process == null) {
			// An unknown id gives null rather than an exception.
			return null;
		} else {
			return process.getImmediate();
		}
	}
}
