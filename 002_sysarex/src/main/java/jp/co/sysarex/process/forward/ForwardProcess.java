/*
 * Polls one upstream connection on a schedule. The constructor builds a CycleTime per topic,
 * derives the run cycle from them, and loads the protocol class named by the model manager. Each
 * scheduled run() calls doProcess. While stopped, doProcess closes the link. While started, it
 * reconnects once the retry deadline has passed, drains queued commands, and reads every topic
 * whose cycle has expired (or every topic when an immediate request is pending), recording results
 * and errors in the status object. startProcess sets the running flag that doProcess checks, so it
 * must come first. resultMap and commandArray are shared across threads under lockObject, and
 * notifyData batches values into JSON files every ten seconds.
 */
package jp.co.sysarex.process.forward;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicLong;

import jp.co.sysarex.apl.cmd.XCConnectManager;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardDataConfig;
import jp.co.sysarex.config.forward.ForwardModelManager;
import jp.co.sysarex.process.AccessLogManager;
import jp.co.sysarex.process.CycleTime;
import jp.co.sysarex.process.EnumLogEventType;
import jp.co.sysarex.process.EnumLogResultType;
import jp.co.sysarex.process.RunnableStatus;
import jp.co.sysarex.process.device.DeviceProcessManager;
import jp.co.sysarex.process.device.EnumDataType;
import jp.co.sysarex.process.forward.protocol.AbstractForwardProtocol;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolCommand;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolException;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolFatalException;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolReadCommand;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolWarnException;

import org.apache.commons.io.FileUtils;

/**
 * 前段プロセス処理
 *
 */
public class ForwardProcess implements Runnable {

	/** 所掌する前段設定インスタンス */
	protected ForwardConfig forwardConfig = null;

	/** 前段プロセスの実行オーダーインスタンス */
	protected ScheduledFuture<?> future = null;

	/** 前段プロセスが稼働中か */
	private boolean isProcess = false;

	/** 前段プロセス状態インスタンス */
	private ForwardProcessStatus status = null;

	/** 周期データ管理用Map */
	private HashMap<String, CycleTime> cycleMap = new HashMap<String, CycleTime>();

	/** 前段プロセスによる取得値(稼働中は取得し続ける) */
	private HashMap<String, Object> resultMap = new HashMap<String, Object>();

	/** プロトコル制御クラス */
	private AbstractForwardProtocol protocol = null;

	/** 前段プロセスの接続リトライ期限 */
	private long connectRetryExpire = System.currentTimeMillis();

	/** 排他ロックオブジェクト */
	private Object lockObject = new Object();

	/** 前段プロセスに対する処理命令配列リスト */
	private ArrayList<ForwardProtocolCommand> commandArray = new ArrayList<ForwardProtocolCommand>();

	/** デバイスへの通知データ待ち配列 */
	private ArrayList<Object> dataStockArray = new ArrayList<Object>();

	/** データストックを管理するための稼働期限 */
	private long dataStockExpire = 0L;

	/** 前段プロセスの処理周期ms(初期値1秒) */
	protected int cycleTime = 1000;

	/** Runnable実行状況フラグ */
	private boolean isRunnable = false;

	/** 切断待ちフラグ */
	private boolean isShutdownWait = false;

	/** 即時再接続、再取得制御 */
	private AtomicLong immediateCount = new AtomicLong();

	/** 前段処理プロセスのRunnableThreadの実行開始時間 */
	private long currentStartTm = 0L;

	/** 前段処理プロセスのRunnableThreadのスレッドID */
	private long currentThreadId = 0L;

	/** 前段処理プロセスのRunnableThreadスレッド名 */
	private String currentThreadName = null;

	/** 最初の接続のみデバイスコネクションの開始通知をするフラグ */
	private boolean isExecuteDeviceProcess = false;

	/**
	 * コンストラクタ / 前段設定情報を受け取り、タスク処理の初期化を行う
	 */
	public ForwardProcess(ForwardConfig forwardConfig) throws Exception {

		ForwardModelManager modelMng = ForwardModelManager.getInstance();

		// プロセス処理の初期化を行う
		try {
			// 接続先情報を設定する
			this.forwardConfig = forwardConfig;

			// ステータス保持領域を生成する
			this.status = new ForwardProcessStatus(forwardConfig);

			// 所属する前段プロセス毎のトピック周期管理情報を生成する。プロセス自体の周期も設定する
			int cycleTime = 1000;
			// Each topic gets its own CycleTime and pulls the process cycle down to a third of its
			// period, so every topic is checked about three times per period. For example, topics
			// of 600 ms and 3000 ms give min(200, 1000) = 200 and then min(1000, 200) = 200 ms.
			for (String dataUCd : forwardConfig.getForwardDataMap().keySet()) {

				// 設定されたトピック情報を取得し、マッピング周期で周期管理を行う
				ForwardDataConfig topicConfig = forwardConfig.getForwardDataConfig(dataUCd);

				// 周期一時格納用変数を生成する
				int cycleTm = topicConfig.getCycleTime();

				// 次の周期処理時刻と周期マップを設定する
				cycleMap.put(dataUCd, new CycleTime(cycleTm));

				// プロセスの実行周期を決定する
				cycleTime = Math.min((cycleTm / 3), cycleTime);

			}

			// プロセス処理の実行周期は周期時間のガード値を設定し、範囲外のときは修正する
			if (cycleTime < 20) cycleTime = 20;
			// Clamp to 20..330 ms. A 30 ms topic gives 10, which is raised to 20. A topic with
			// cycle 0 also gives 20. With no topics, the 1000 default drops to 330.
			if (cycleTime > 330) cycleTime = 330;

			// プロセス処理周期を更新する
			this.cycleTime = cycleTime;

			// プロトコル情報を取得する
			ForwardModelManager.ForwardProtocolData protocolData = modelMng.getForwardProtocolData(forwardConfig.getProtocolCd());

			// プロトコル処理クラスをロードする
			String className = protocolData.getProcessClass();
			// The class named in the protocol data needs a no-argument constructor and must extend
			// AbstractForwardProtocol. Otherwise reflection or the cast throws, which is logged as
			// a fatal init error and rethrown.
			Class<?> cls = Class.forName(className);

			// プロトコル処理インスタンスを生成する
			protocol = (AbstractForwardProtocol)cls.getDeclaredConstructor().newInstance();

			// 本インスタンス保持する
			protocol.setProcess(this);

			// 初期化成功のログ出力
			AccessLogManager.addLog(EnumLogEventType.TYPE_INIT, EnumLogResultType.SUCCESS, forwardConfig);

		} catch (Exception ex) {
			// エラーログの出力
			AccessLogManager.addLog(EnumLogEventType.TYPE_INIT, EnumLogResultType.ERROR_FATAL, forwardConfig , ex);
			// 以後は処理をしない
			throw ex;
		}

		// 稼働中フラグを落としておく
		isProcess = false;
	}

	/**
	 * メインプロセス処理
	 */
	@Override
	public void run() {

		// 実行中スレッドの情報を保持する
		this.currentThreadName = Thread.currentThread().getName();
		// Thread id, name and start time are kept so getRunnableStatus can report who is running
		// and for how long. They are cleared at the end of run().
		this.currentThreadId = Thread.currentThread().getId();
		this.currentStartTm = System.currentTimeMillis();

		// 実行中フラグをオンにする
		this.isRunnable = true;

		// 接続先ごとの処理プロセスを実行する
		try {
			// The monitor gets the elapsed time only when doProcess returns true, meaning it did
			// work this run (a close, a connect attempt or a read pass).
			if(this.doProcess()) {

				// 前段タイムモニタの処理時間を保持する
				long dtm2 = System.currentTimeMillis();

				// モニターに処理時間を送信する
				XCConnectManager.notifyForwardProcess(this.forwardConfig.getConfigUCd(), Thread.currentThread().getId(),  Thread.currentThread().getName(), (dtm2 - this.currentStartTm));
			}

			//プロトコルの拡張ステータスをステータス保持領域に転送する
			for (String key : protocol.extMapKeySet()) {
				// Extension status is copied after every run, including runs where doProcess
				// returned false.
				this.status.setExtMap(key, protocol.getExtMap(key));
			}

			// Throwableは捕まえない
		} catch (Exception ex) {
			// Exceptions are printed and swallowed here, so none leave run().
			ex.printStackTrace();
		}

		// 実行中フラグをオフにし、実行中スレッドの情報をクリアする
		this.isRunnable = false;
		// Resetting these makes isRunnable() false and getRunnableStatus() return null until the
		// next run.
		this.currentStartTm = 0L;
		this.currentThreadId = 0L;
		this.currentThreadName = null;

	}

	/**
	 * プロトコルクラスを利用して定周期毎にデバイスから値を取得する
	 */
	public boolean doProcess() {

		// 処理を実行したかの戻り値
		boolean isResult = false;

		// 稼働中でない場合は接続を閉じる
		if (!isProcess && protocol != null) {
			// Stopped branch. It closes only a live connection, but always clears the connect time
			// and error state and returns true, so the monitor is still notified each stopped
			// cycle.
			try {
				// 既にコネクションが確立されていたら閉じる
				if (protocol != null && protocol.isConnect()) {
					// 接続切断ステータスを設定する
					status.isConnect = false;
					// The disconnect count rises only when a connection was actually open.
					status.incDisconnectCount();

					// 接続をクローズする
					protocol.close();

					// クローズ成功のログ出力
					AccessLogManager.addLog(EnumLogEventType.TYPE_CLOSE, EnumLogResultType.SUCCESS, forwardConfig);
				}

			} catch (ForwardProtocolException ex) {
				// クローズエラーのログ出力
				AccessLogManager.addLog(EnumLogEventType.TYPE_CLOSE, EnumLogResultType.ERROR_WORN, forwardConfig , ex);

				// ステータス記録
				status.addProtocolException(ex);
			}

			// 接続開始日時とエラー状態をクリアする
			status.connectStartTime = 0L;
			status.isError = false;
			status.errorCd = null;
			isResult = true;
		}

		// メインの前段プロセス処理プロセスを開始する
		if (protocol != null && isProcess) {

			// Started branch. The empty notifyData call first flushes any stock whose ten-second
			// window has passed.
			try {
				// 空呼び出しで通知データの定期出力を行う
				this.notifyData(this.forwardConfig.getDeviceConfigUCd(), this.forwardConfig.getDeviceValueUCd(), null, EnumDataType.TYPE_NONE, true);

				// 接続中でないときは再接続を実施する
				if (!protocol.isConnect()) {

					// 再接続の期限前なら再接続処理を実施しない
					if (this.connectRetryExpire >= System.currentTimeMillis()) {
						// Before the retry deadline, nothing else happens this run and false is
						// returned, so run() sends no monitor update.
						return isResult;
					}

					// On connect failure, the error, disconnect count and next retry deadline are
					// set and the protocol is closed. The run then ends with true without reading
					// anything.
					try {
						// 接続する前に接続切断ステータスを設定する
						status.isConnect = false;

						// プロトコルで接続する
						protocol.connect();

						// 接続成功時は接続時間と接続ステータスを設定する
						status.isConnect = true;
						status.connectStartTime = System.currentTimeMillis();

						// 接続成功のログ出力
						AccessLogManager.addLog(EnumLogEventType.TYPE_CONNECT, EnumLogResultType.SUCCESS, forwardConfig);

					} catch (ForwardProtocolException ex) {
						// 接続失敗のログ出力
						AccessLogManager.addLog(EnumLogEventType.TYPE_CONNECT, EnumLogResultType.ERROR_FATAL, forwardConfig ,ex);

						// ステータス記録
						status.addProtocolException(ex);

						// 接続状態をクリアする
						status.connectStartTime = 0L;
						status.isError = true;
						status.errorCd = ex.getErrorCode();
						status.isConnect = false;
						status.incDisconnectCount();
						try {
							// 通信を停止する
							protocol.close();

							// クローズ成功のログ出力
							AccessLogManager.addLog(EnumLogEventType.TYPE_CLOSE, EnumLogResultType.SUCCESS, forwardConfig);

						} catch (Exception e) {
							// クローズ失敗は無視してログ出力のみ行う
							AccessLogManager.addLog(EnumLogEventType.TYPE_CLOSE, EnumLogResultType.ERROR_WORN, forwardConfig , ex);
						}

						// 再接続を行う期限時刻を設定する
						connectRetryExpire = System.currentTimeMillis() + protocol.getConnectRetryTm();

						return true;
					}

				}

				// 発生した取得エラーを保持するオブジェクト
				ForwardProtocolFatalException fatalException = null;
				// Errors are only remembered here, and both loops keep going past them. After all
				// commands and topics have run, only a fatal one is rethrown; warnings stay in the
				// status alone.
				ForwardProtocolWarnException warnException = null;

				// 取得対象のコマンドコピーリストを生成する
				ForwardProtocolCommand[] commandList = new ForwardProtocolCommand[0];

				// コマンドリストの同期を行う
				synchronized (lockObject) {
					// Snapshot and clear under the lock, so addCommand can enqueue from other
					// threads while these commands run outside it. Commands added later wait for
					// the next run.
					commandList = commandArray.toArray(new ForwardProtocolCommand[0]);
					commandArray.clear();
				}

				// 登録されたコマンドを処理する
				for (ForwardProtocolCommand cmd : commandList) {

					// A read command is served by forward() with the command's own params, and its
					// result is stored on the command. Any other command goes to executeCommand.
					if (cmd instanceof ForwardProtocolReadCommand) {

						// ReadCommandにキャストする
						ForwardProtocolReadCommand readCmd = (ForwardProtocolReadCommand)cmd;

						// 対応するデータコードを取得する
						String dataUCd = readCmd.getDataUCd();

						try {
							// 処理日時1を取得する
							long tm1 = System.currentTimeMillis();

							// 所属する前段モデルから対応するトピック設定を呼び出す
							ForwardDataConfig dataConfig = forwardConfig.getForwardDataConfig(dataUCd);

							// 前段接続プロトコルからデータを読み込む
							Object readData = protocol.forward(dataConfig, readCmd.getParams());

							// リードコマンドに応答結果を設定する
							readCmd.setResult(readData);

							// 取得データを同期して保持しておく
							if (readData != null) {
								// A null read leaves the previous value in resultMap and the
								// status untouched.
								synchronized (this.lockObject) {
									resultMap.put(dataUCd, readData);
									status.setResult(dataUCd, readData);
								}
							}

							// 処理日時2を取得する
							long tm2 = System.currentTimeMillis();

							// 管理情報を登録する
							status.addAccessTime(dataUCd, tm1, (tm2 - tm1));
							status.setError(dataUCd, false);

							// ログ出力成功
							AccessLogManager.addLog(EnumLogEventType.TYPE_COMMAND, EnumLogResultType.SUCCESS, forwardConfig, cmd);

						} catch (ForwardProtocolWarnException ex) {
							cmd.setException(ex);
							cmd.setError(true);

							// ステータス記録
							status.isError = true;
							status.setError(dataUCd, true);
							status.addProtocolException(dataUCd, ex);
							status.addProtocolException(ex);

							// コマンドエラーのログ出力
							AccessLogManager.addLog(EnumLogEventType.TYPE_COMMAND, EnumLogResultType.ERROR_WORN, forwardConfig, cmd, ex);

							// 例外を設定する
							warnException = ex;

						} catch (ForwardProtocolFatalException ex) {
							// Handled like a warning, but logged as fatal and kept so it can be
							// rethrown after the loops.
							cmd.setException(ex);
							cmd.setError(true);

							// ステータス記録
							status.isError = true;
							status.setError(dataUCd, true);
							status.addProtocolException(dataUCd, ex);
							status.addProtocolException(ex);

							// コマンドエラーのログ出力
							AccessLogManager.addLog(EnumLogEventType.TYPE_COMMAND, EnumLogResultType.ERROR_FATAL, forwardConfig, cmd, ex);

							// 例外を設定する
							fatalException = ex;
						}

					} else {

						// 読込以外のコマンドはプロトコルにまかせる
						try {
							// Any failure of a non-read command is only stored on the command and
							// logged as a warning. It never triggers a disconnect.
							protocol.executeCommand(cmd);

							// ログ出力成功
							AccessLogManager.addLog(EnumLogEventType.TYPE_COMMAND, EnumLogResultType.SUCCESS, forwardConfig, cmd);

						} catch (Exception ex) {
							cmd.setException(ex);
							cmd.setError(true);

							// コマンドエラーのログ出力
							AccessLogManager.addLog(EnumLogEventType.TYPE_COMMAND, EnumLogResultType.ERROR_WORN, forwardConfig, cmd, ex);
						}

					}

					// コマンド処理完了フラグを設定する
					cmd.setComplete();
				}

				// デバイス処理プロセスマネージャ
				DeviceProcessManager devProcMng = DeviceProcessManager.getInstance();

				// 即時取得フラグ
				boolean isImmediateExecute = (immediateCount.get() != 0L);

				// 所掌する全てのデータトピックの周期処理を行う
				for (String dataUCd : this.forwardConfig.getForwardDataMap().keySet()){

					// トピックの周期処理設定値を取得する
					CycleTime cycleTm = cycleMap.get(dataUCd);

					// 即時でなく周期の期限も超過していなければ処理しない
					if (!isImmediateExecute && !cycleTm.checkExpire()) {
						// An immediate request bypasses every topic's cycle check. Otherwise a
						// topic is read only when its CycleTime reports expiry.
						continue;
					}

					// データ設定を取得する
					ForwardDataConfig dataConfig = forwardConfig.getForwardDataConfig(dataUCd);

					// データ通知が初回行われていない場合は通知する
					String notifyType = dataConfig.getStrConfig("notifyType");
					// startProcess sets this flag. The first cycled topic with notifyType "0" asks
					// a started device process for an immediate run with -1, then clears the flag,
					// so this happens once per start. If the device process is not started, the
					// flag stays set and is retried.
					if (this.isExecuteDeviceProcess && "0".equals(notifyType)) {
						try {
							String deviceUCd = this.forwardConfig.getDeviceConfigUCd();
							String valueUCd = this.forwardConfig.getDeviceValueUCd();

							// デバイスと値が設定されている場合のみ
							if (deviceUCd != null && deviceUCd.length() != 0 && valueUCd != null && valueUCd.length() != 0) {
								// デバイスプロセスが稼働している場合のみ
								if (devProcMng.isStartup(deviceUCd)) {
									// デバイスプロセスに即時実行を要求する
									devProcMng.immediate(deviceUCd, valueUCd, -1);

									// 以後は処理をしない
									this.isExecuteDeviceProcess = false;
								}
							}

						} catch (Exception ex) {
							// Failure here is printed only; the topic read below still runs.
							ex.printStackTrace();
						}
					}

					// Periodic reads pass null params, unlike read commands.
					try {
						// 処理日時1を取得する
						long tm1 = System.currentTimeMillis();

						// 前段接続プロトコルからデータを読み込む
						Object readData = protocol.forward(dataConfig, null);

						// 取得データを同期して保持しておく
						if (readData != null) {
							synchronized (this.lockObject) {
								resultMap.put(dataUCd, readData);
								status.setResult(dataUCd, readData);
							}
						}

						// プロトコルの拡張ステータスを記録する
						for (String key : protocol.extMapKeySet()) {
							this.status.setExtMap(key, protocol.getExtMap(key));
						}

						// 処理日時2を取得する
						long tm2 = System.currentTimeMillis();

						// 管理情報を登録する
						status.addAccessTime(dataUCd, tm1, (tm2 - tm1));
						status.setError(dataUCd, false);

						// ログ出力成功
						AccessLogManager.addLog(EnumLogEventType.TYPE_ACCESS, EnumLogResultType.SUCCESS, forwardConfig, dataConfig, readData);

					} catch (ForwardProtocolWarnException ex) {

						// 取得エラーのログ出力
						AccessLogManager.addLog(EnumLogEventType.TYPE_ACCESS, EnumLogResultType.ERROR_WORN, forwardConfig, dataConfig ,null , ex);

						// ステータス記録
						status.isError = true;
						status.errorCd = ex.getErrorCode();
						// Unlike command errors, topic errors also set the overall error code and
						// the per-topic code.
						status.setError(dataUCd, true, ex.getErrorCode());
						status.addProtocolException(dataUCd, ex);
						status.addProtocolException(ex);

						// 例外を保持する
						warnException = ex;

					} catch (ForwardProtocolFatalException ex) {

						// 取得エラーのログ出力
						AccessLogManager.addLog(EnumLogEventType.TYPE_ACCESS, EnumLogResultType.ERROR_FATAL, forwardConfig, dataConfig ,null , ex);

						status.isError = true;
						status.errorCd = ex.getErrorCode();
						status.setError(dataUCd, true, ex.getErrorCode());
						status.addProtocolException(dataUCd, ex);
						status.addProtocolException(ex);

						// 例外を保持する
						fatalException = ex;
					}

					// 処理日時を更新する
					cycleTm.updateExpire();
				}

				// 即時の取得をした場合は即時のカウントを減らす
				if (isImmediateExecute) {
					// One decrement per run regardless of how many topics were read. A count of 3
					// yields three consecutive full read passes.
					immediateCount.decrementAndGet();
					if (immediateCount.get() < 0L) immediateCount.set(0L);
				}

				// 重大な例外が発生していた場合
				if (fatalException != null) {
					// 重大な例外を上げる
					throw fatalException;
				}

				// ステータスリセット
				if (!status.getError()) {
					// The overall error state is cleared only when status.getError() returns
					// false, so any topic still in error keeps it set.
					status.isError = false;
					status.errorCd = null;
				}

				return true;

			} catch (ForwardProtocolException ex) {

				// Catches protocol errors thrown while connected, including the fatal one rethrown
				// above. The link is marked down, closed, and the next retry deadline is set, so
				// the next runs wait before reconnecting.
				status.addProtocolException(ex);
				status.connectStartTime = 0L;
				status.isConnect = false;
				status.incDisconnectCount();
				status.isError = true;
				status.errorCd = ex.getErrorCode();

				try{
					// 通信を停止する
					protocol.close();

					// クローズ成功のログ出力
					AccessLogManager.addLog(EnumLogEventType.TYPE_CLOSE, EnumLogResultType.SUCCESS, forwardConfig);

				} catch (ForwardProtocolException e) {
					// クローズエラーのログ出力
					AccessLogManager.addLog(EnumLogEventType.TYPE_CLOSE, EnumLogResultType.ERROR_WORN, forwardConfig, e);

					// クローズはログに記録するが処理を停止させない
					e.printStackTrace();
				}

				// 再接続を行う期限時刻を設定する
				connectRetryExpire = System.currentTimeMillis() + protocol.getConnectRetryTm();

			} catch (Throwable ex) {
				// Any other Throwable gets the same disconnect and retry handling. The previous
				// errorCd is kept and nothing is added to the exception history.
				ex.printStackTrace();
				status.connectStartTime = 0L;
				status.isConnect = false;
				status.incDisconnectCount();
				status.isError = true;

				try{
					// 通信を停止する
					protocol.close();

					// クローズ成功のログ出力
					AccessLogManager.addLog(EnumLogEventType.TYPE_CLOSE, EnumLogResultType.SUCCESS, forwardConfig);

				} catch (ForwardProtocolException e) {
					// クローズエラーのログ出力
					AccessLogManager.addLog(EnumLogEventType.TYPE_CLOSE, EnumLogResultType.ERROR_WORN, forwardConfig, e);

					// クローズはログに記録するが処理を停止させない
					e.printStackTrace();
				}

				// 再接続を行う期限時刻を設定する
				connectRetryExpire = System.currentTimeMillis() + protocol.getConnectRetryTm();
			}

			// True is returned after a failed pass as well, so run() still reports timing.
			return true;
		}

		// Reached only when the protocol is null (false) or after the stopped branch (true).
		return isResult;
	}

	/**
	 * プロセスの接続準備を行う
	 */
	public void startProcess() {
		// The config is reloaded into the protocol before the flag is raised. If reload throws,
		// isProcess stays false and each run keeps taking the stopped branch.
		try {
			// 前段設定をプロトコルに再読込する
			protocol.reload(forwardConfig);

			// 稼働中フラグを立てる
			isProcess = true;
			this.isExecuteDeviceProcess = true;

			// 開始成功のログ出力
			AccessLogManager.addLog(EnumLogEventType.TYPE_START, EnumLogResultType.SUCCESS, forwardConfig);

		} catch (ForwardProtocolException e) {
			// 開始失敗のログ出力
			AccessLogManager.addLog(EnumLogEventType.TYPE_START, EnumLogResultType.ERROR_FATAL, forwardConfig);

			// コネクションエラー
			e.printStackTrace();
		}
	}

	/**
	 * プロセスの切断待ち予約をする
	 */
	public void shutdownWait() {
		// 切断待ちフラグ
		this.isShutdownWait = true;
	}

	/**
	 * プロセスの切断待ちか判定する
	 */
	public boolean isShutdownWait() {
		// This class only stores the flag; acting on it is left to callers.
		return this.isShutdownWait;
	}

	/**
	 * プロセスの接続を切断して処理を破棄する
	 */
	public void shutdownProcess(){

		// シャットダウンのログ出力
		AccessLogManager.addLog(EnumLogEventType.TYPE_SHUTDOWN, EnumLogResultType.SUCCESS, forwardConfig);

		// 接続フラグをおとす
		isProcess = false;
		// The link is closed here directly, and the cleared flag keeps later doProcess runs in the
		// stopped branch. Unlike that branch, the disconnect count is not raised here.
		this.isExecuteDeviceProcess = false;

		// プロトコルがなければ終了する
		if (protocol == null) return;

		try {
			// 接続切断ステータスを設定する
			status.isConnect = false;

			// 接続を切断する
			protocol.close();

			// クローズ成功のログ出力
			AccessLogManager.addLog(EnumLogEventType.TYPE_CLOSE, EnumLogResultType.SUCCESS, forwardConfig);

		} catch (Exception e) {
			// クローズエラーのログ出力
			AccessLogManager.addLog(EnumLogEventType.TYPE_CLOSE, EnumLogResultType.ERROR_WORN, forwardConfig, e);

			// クローズはログに記録するが処理を停止させない
			e.printStackTrace();
		}

	}

	/**
	 * 稼働状態か判定する
	 */
	public boolean isProcess() {
		return isProcess;
	}

	/**
	 * 前段ステータスを取得する
	 */
	public ForwardProcessStatus getStatus() {
		return status;
	}

	/**
	 * コマンド登録用
	 * @param command
	 */
	protected void addCommand(ForwardProtocolCommand command) {
		// Shares lockObject with the snapshot in doProcess, so a command is taken in exactly one
		// run.
		synchronized (lockObject) {
			this.commandArray.add(command);
		}
	}

	/**
	 * 処理中フラグ
	 */
	public boolean isRunnable() {
		return isRunnable;
	}

	/**
	 * 即時スレッド実行をすることを登録する
	 */
	public void setImmediate() {
		// Increment and then cap at 10. For example, 12 quick calls leave 10, giving at most ten
		// full read passes.
		immediateCount.incrementAndGet();
		if (immediateCount.get() > 10L) {
			// 即時要求は10件までとする
			immediateCount.set(10L);
		}
	}

	/**
	 * 即時実行の要求数を取得する
	 */
	public long getImmediate() {
		return immediateCount.get();
	}

	/**
	 * オブジェクトのスレッド実行ステータスを取得する
	 */
	public RunnableStatus getRunnableStatus() {

		// プロパティを切り取る
		long threadId = this.currentThreadId;
		String threadName = this.currentThreadName;
		// Fields are copied to locals first. If no run is active, null is returned and these
		// values are ignored.
		long result = System.currentTimeMillis() - this.currentStartTm;

		// 稼働していない場合はとらない
		if (!isRunnable()) {
			return null;
		} else {
			// 稼働中は経過時間を返す
			return new RunnableStatus(threadId, threadName, result);
		}
	}

	/**
	 * 指定したデータUCDの周期が0か判定する
	 */
	protected boolean isExecuteType(String topicUCd) {

		// オブジェクトを取得する
		ForwardDataConfig dataConfig = forwardConfig.getForwardDataConfig(topicUCd);

		// 存在して周期が0の時は対象
		if (dataConfig != null && dataConfig.getCycleTime() == 0) {
			// True only when the topic exists and its configured cycle is 0.
			return true;
		}

		return false;
	}

	/**
	 * 取得値を取得する
	 */
	public Object getResult(String valueUCd) {
		// Reads under the same lock the read loops use when storing values.
		synchronized (this.lockObject) {
			return resultMap.get(valueUCd);
		}
	}

	/**
	 * データの更新を蓄積し、期限毎にトランザクションファイルとして出力する
	 */
	protected synchronized void notifyData(String deviceUCd, String valueUCd, Object resultData, EnumDataType dataType, boolean isEmptyCall) {

		// デバイスまたは値が未指定の場合は何もしない
		if (deviceUCd == null || deviceUCd.length() == 0) return;
		// Only the pair matching this config's device and value codes is stocked; any other pair
		// is ignored.
		if (valueUCd == null || valueUCd.length() == 0) return;

		// 所掌する前段設定の通知デバイス設定で判定する
		if (deviceUCd.equals(forwardConfig.getDeviceConfigUCd()) && valueUCd.equals(forwardConfig.getDeviceValueUCd())) {

			// Empty calls from doProcess add nothing and only give the flush below a chance to
			// run.
			if (!isEmptyCall) {

				// データを保持するMapを生成する
				HashMap<String, Object> data = new HashMap<String, Object>();
				// Each stocked entry is a map with the value under "v" and the data type's code
				// under "t".
				data.put("v", resultData);
				data.put("t", dataType.getValue());

				// 通知データ保持領域に登録する
				dataStockArray.add(data);
			}

			// 期限を過ぎていたらストックデータを出力する
			if (dataStockExpire <= System.currentTimeMillis()) {

				try {
					// ストックデータがあればトランザクションファイルを出力する
					if (dataStockArray.size() != 0) {

						// XCAppManagerからトランザクション格納先のパスを取得する
						XCAppManager appMng = XCAppManager.getInstance();

						// The root directory comes from app config. Files go under
						// root/configUCd/dataUCd/currentMillis.json.
						String strTrxRootPath = appMng.getAppConfig("xciot.forward.trx.path");

						// トランザクションの出力先を取得する
						File trxRootPath = new File(strTrxRootPath);

						// 前段設定UCD毎のディレクトリ
						File trxPath = new File(trxRootPath, forwardConfig.getConfigUCd());
						if (!trxPath.exists()) {
							FileUtils.forceMkdir(trxPath);
						}

						// Json変換
						ObjectMapper mapper = new ObjectMapper();
						// The whole stock is serialized once, and the same bytes are written into
						// every topic's directory.
						byte[] bytes = mapper.writeValueAsBytes(dataStockArray);

						// データUCD毎にファイルを出力する
						for (String dataUCd : forwardConfig.getForwardDataMap().keySet()) {

							File trxFilePath = new File(trxPath, dataUCd);
							File trxFile = new File(trxFilePath, System.currentTimeMillis() + ".json");

							if (!trxFilePath.exists()) {
								FileUtils.forceMkdir(trxFilePath);
							}
							FileUtils.writeByteArrayToFile(trxFile, bytes);
						}
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// ストックを空にし、次の出力期限を設定する
				dataStockArray.clear();
				// The stock is cleared even when writing failed, so a failed batch is dropped.
				// Because dataStockExpire starts at 0, the first call flushes at once; later
				// flushes come at least 10 s apart.
				dataStockExpire = System.currentTimeMillis() + 10000L;
			}
		}
	}
}
