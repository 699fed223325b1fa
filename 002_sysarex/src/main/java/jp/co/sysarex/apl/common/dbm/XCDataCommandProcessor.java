/*
 * Runs a singleton processor that, when execution is enabled, cycles through a list of
 * device-value targets and puts one request at a time into a shared queue read by
 * XCDataCommandTask workers. A scheduled dispatcher builds that list from device configuration at
 * start, after each reload cycle, or on a forced update. It tracks every issued request in a
 * process map until it is reported finished. Per-value CommandTaskStatus objects live in a map so
 * they survive list rebuilds. init must run before getInstance and the static controls, and
 * shutdown stops both executors.
 */
package jp.co.sysarex.apl.common.dbm;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.config.device.ModelManager;
import jp.co.sysarex.process.AccessLogManager;
import jp.co.sysarex.process.EnumLogEventType;
import jp.co.sysarex.process.EnumLogResultType;
import jp.co.sysarex.process.device.DeviceProcessManager;
import jp.co.sysarex.process.device.protocol.AbstractProtocol;
import jp.co.sysarex.process.forward.ForwardFileTransferManager;

import org.apache.commons.io.FileUtils;

public class XCDataCommandProcessor {

    /**
     * Assigned only by init, so it is null before that and the static helpers check it.
     */
    private static XCDataCommandProcessor instance = null;

    /**
     * Single-thread scheduler that runs the dispatcher; left null when the processor is created
     * without execution.
     */
    private ScheduledExecutorService dispatcherExecutor = null;
    /**
     * Scheduler for the worker tasks that take requests from commandQueue.
     */
    private ScheduledExecutorService commandTaskExecutor = null;

    private CommandQueue commandQueue = new CommandQueue();
    private XCCommandDispatcher commandDispatcher = null;
    /**
     * Keyed by valueUCd alone and guarded by synchronizing on the map itself in getStatus.
     */
    private HashMap<String, CommandTaskStatus> statusMap = new HashMap<>();

    /**
     * 機器値ごとの処理状態
     */
    public static class CommandTaskStatus {

        private String configUCd = null;
        private String valueUCd = null;

        private boolean isTimeout = false;
        private boolean isError = false;
        private boolean isFatal = false;

        /**
         * Holds the last failure recorded for this value, together with errorMessage and the three
         * flags, through the setters.
         */
        private Exception exception = null;
        private String errorMessage = null;

        public CommandTaskStatus(final String configUCd, final String valueUCd) {
            this.configUCd = configUCd;
            this.valueUCd = valueUCd;
        }

        public boolean isFatal() {
            return isFatal;
        }

        public void setFatal(final boolean isFatal) {
            this.isFatal = isFatal;
        }

        public boolean isTimeout() {
            return isTimeout;
        }

        public void setTimeout(final boolean isTimeout) {
            this.isTimeout = isTimeout;
        }

        public String getConfigUCd() {
            return configUCd;
        }

        public String getValueUCd() {
            return valueUCd;
        }

        public boolean isError() {
            return isError;
        }

        public void setError(final boolean isError) {
            this.isError = isError;
        }

        public Exception getException() {
            return exception;
        }

        public void setException(final Exception exception) {
            this.exception = exception;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(final String errorMessage) {
            this.errorMessage = errorMessage;
        }
    }

    /**
     * One device value to process: its identifiers and names, its device and value settings, its
     * transaction directory, the store settings from its protocol, and the shared status object.
     */
    public static class TargetRecord {

        private String configUCd = null;
        private String valueUCd = null;

        private String configName = null;
        private String valueName = null;

        /**
         * When the device process is running, this is the running process's configuration rather
         * than the one from DeviceManager.
         */
        private DeviceConfig config = null;
        private DeviceValueConfig vConfig = null;
        /**
         * Path built as transaction root, then configUCd, then valueUCd.
         */
        private File trxFile = null;
        /**
         * Null when the protocol class does not extend AbstractProtocol.
         */
        private XCDataJsonStore.XCDataJsonStoreConfig storeConfig = null;
        /**
         * The same object held in statusMap, so state survives a rebuild of the target list.
         */
        private CommandTaskStatus status = null;

        /**
         * コマンドパラメータ
         *
         * @param configUCd 設定UCD
         * @param valueUCd 機器値UCD
         * @param configName 設定名
         * @param valueName 機器値名称
         * @param trxFile トランザクションファイル
         * @param config 機器設定
         * @param vConfig 機器値設定
         * @param status 状態
         * @param storeConfig 格納設定
         */
        public TargetRecord(final String configUCd, final String valueUCd,
                final String configName, final String valueName,
                final File trxFile, final DeviceConfig config,
                final DeviceValueConfig vConfig, final CommandTaskStatus status,
                final XCDataJsonStore.XCDataJsonStoreConfig storeConfig) {
            this.configUCd = configUCd;
            this.valueUCd = valueUCd;
            this.configName = configName;
            this.valueName = valueName;
            this.trxFile = trxFile;
            this.config = config;
            this.vConfig = vConfig;
            this.storeConfig = storeConfig;
            this.status = status;
        }

        public DeviceConfig getDeviceConfig() {
            return config;
        }

        public DeviceValueConfig getDeviceValueConfig() {
            return vConfig;
        }

        public CommandTaskStatus getStatus() {
            return status;
        }

        public String getConfigUCd() {
            return configUCd;
        }

        public String getValueUCd() {
            return valueUCd;
        }

        public String getConfigName() {
            return configName;
        }

        public String getValueName() {
            return valueName;
        }

        public File getTrxFile() {
            return trxFile;
        }

        public XCDataJsonStore.XCDataJsonStoreConfig getStoreConfig() {
            return storeConfig;
        }

    }

    /**
     * Wraps a target with a fresh random taskUCd, so repeated dispatches of the same target are
     * separate entries in the process map.
     */
    public static class RequestCommand {

        private String taskUCd = null;
        private TargetRecord targetRecord = null;

        public RequestCommand(final TargetRecord targetRecord) {
            this.targetRecord = targetRecord;
            taskUCd = UUID.randomUUID().toString();
        }

        public DeviceConfig getDeviceConfig() {
            return targetRecord.getDeviceConfig();
        }

        public DeviceValueConfig getDeviceValueConfig() {
            return targetRecord.getDeviceValueConfig();
        }

        public String getTaskUCd() {
            return taskUCd;
        }

        public String getConfigUCd() {
            return targetRecord.getConfigUCd();
        }

        public String getValueUCd() {
            return targetRecord.getValueUCd();
        }

        public String getConfigName() {
            return targetRecord.getConfigName();
        }

        public String getValueName() {
            return targetRecord.getValueName();
        }

        public File getTrxFile() {
            return targetRecord.getTrxFile();
        }

        public CommandTaskStatus getStatus() {
            return targetRecord.getStatus();
        }

        public XCDataJsonStore.XCDataJsonStoreConfig getStoreConfig() {
            return targetRecord.getStoreConfig();
        }
    }

    /**
     * コマンドディスパッチと、コマンド処理クラス間のコマンドキュー
     */
    public class CommandQueue {

        /**
         * ArrayDeque is not thread-safe, so every access from the dispatcher and worker threads
         * goes through this lock.
         */
        private Object lockObject = new Object();
        private Queue<RequestCommand> queue = new ArrayDeque<>();

        public CommandQueue() {
        }

        public void add(final RequestCommand record) {
            synchronized (lockObject) {
                queue.add(record);
            }
        }

        public RequestCommand poll() {
            synchronized (lockObject) {
                if (queue.size() == 0) {
                    return null;
                } else {
                    return queue.poll();
                }
            }
        }

        /**
         * Duplicate detection compares valueUCd only, so a queued request for the same value
         * blocks a new one whatever its configUCd.
         */
        public boolean hasQueue(final TargetRecord target) {
            synchronized (lockObject) {
                for (final RequestCommand task : queue.toArray(new RequestCommand[0])) {
                    if (task.targetRecord.getValueUCd().equals(target.getValueUCd())) {
                        return true;
                    }
                }
            }
            return false;
        }

        public int size() {
            synchronized (lockObject) {
                return queue.size();
            }
        }

        /**
         * Empties the queue under the lock, then reports each removed request to the dispatcher so
         * it leaves processMap. The callback runs after the lock is released, so the queue lock is
         * not held while calling the synchronized dispatcher.
         */
        public void clear() {
            RequestCommand[] tasks = new RequestCommand[0];
            synchronized (lockObject) {
                tasks = queue.toArray(new RequestCommand[0]);
                queue.clear();
            }
            for (final RequestCommand task : tasks) {
                commandDispatcher.onProcessResult(task);
            }
        }
    }

    /**
     * コマンドリクエストの発行を行う
     */
    protected class XCCommandDispatcher implements Runnable {

        /**
         * Current targets, null until the first doProcess call builds them.
         */
        private List<TargetRecord> recordList = null;
        /**
         * Requests handed out and not yet reported through onProcessResult, kept in insertion
         * order.
         */
        private LinkedHashMap<String, RequestCommand> processMap = new LinkedHashMap<>();
        /**
         * Starts at construction time, so the first run counts as due for a reload.
         */
        private long expire = System.currentTimeMillis();
        /**
         * Round-robin index into recordList, advanced only when a request is actually queued.
         */
        private int counter = 0;
        private boolean isStopProcess = false;
        private boolean isForceUpdate = false;
        private boolean isUpdateComplete = false;

        @Override
        public void run() {
            // Every exception is caught here because a periodic task scheduled with
            // scheduleWithFixedDelay that throws is not run again.
            try {
                doProcess();
            } catch (final Exception ex) {
                ex.printStackTrace();
                AccessLogManager.addLog(EnumLogEventType.TYPE_DBM, EnumLogResultType.SUCCESS,
                        "DB処理の要求エラー");
            }
        }

        /**
         * Each call queues at most one request: it reloads the list if due or forced, then takes
         * the target at counter and queues it unless that value is already waiting.
         */
        private synchronized void doProcess() {
            XCAppManager appMng = XCAppManager.getInstance();
            // Reload interval in milliseconds, default 30 minutes.
            int reloadCycle = appMng.getIntAppConfig("xciot.path.database.cmd.dispatch.reloadCycle", 30 * 60 * 1000);

            // Limits the queue: with the default 5, a request may be added while the queue holds 0
            // to 10, so the queue can reach 11.
            int threadNum = appMng.getIntAppConfig("xciot.database.dispatcher.threadNum", 5);
            boolean isUpdate = false;
            // 再読込時刻を超えた？
            if (expire <= System.currentTimeMillis()) {
                // 再読込時刻を更新
                expire = System.currentTimeMillis() + reloadCycle;
                isUpdate = true;
            }
            // A forced update drops all queued requests, which also removes them from processMap.
            // It then returns on each cycle until workers have reported every request still in
            // progress. Only then is the list rebuilt.
            if (isForceUpdate) {
                // キューを強制的にクリア
                if (commandQueue.size() != 0) {
                    commandQueue.clear();
                }
                // 処理マップが空になるまで待つ
                int size = processMap.size();
                if (size != 0) {
                    return;
                }
            }
            // リストが未取得、または更新が必要？
            if (recordList == null || isUpdate || isForceUpdate) {
                // キューをクリア
                commandQueue.clear();
                // リストを再取得
                recordList = getTargetRecord();
                //アクセスログの追記
                AccessLogManager.addLog(EnumLogEventType.TYPE_DBM, EnumLogResultType.SUCCESS,
                        "機器設定情報の更新");
                int size = recordList.size();
                // Keeps the index inside the new list: counter 7 with 5 records becomes 2. An
                // empty list uses divisor 1 to avoid division by zero, giving 0.
                counter = counter % (size == 0 ? 1 : size);
                isForceUpdate = false;
                // Read by updateDeviceConfig, which polls this flag after requesting a forced
                // update.
                isUpdateComplete = true;
            }
            // 処理を停止する場合
            if (isStopProcess) {
                return;
            }
            // キューのサイズが処理対象を超過した場合は、追加しない
            if (commandQueue.size() <= threadNum * 2) {
                if (recordList.size() == 0) {
                    return; //処理対象が無い場合は処理しない
                }
                // counter passes the end after queuing the last target: with 3 records, counter 3
                // resets to 0.
                if (counter > recordList.size() - 1) {
                    counter = 0; // カウンタのリセット
                }
                TargetRecord target = recordList.get(counter); // 処理対象の取得
                RequestCommand taskRecord = new RequestCommand(target); //要求オブジェクトの生成
                // すでにキューで同じ処理が保持されていないかチェック
                if (!commandQueue.hasQueue(target)) {
                    commandQueue.add(taskRecord);
                    processMap.put(taskRecord.getTaskUCd(), taskRecord);
                    counter++;
                }
            }
        }

        /**
         * Returns a copy so callers can iterate without holding the dispatcher lock.
         */
        public synchronized LinkedHashMap<String, RequestCommand> getProcessMap() {
            LinkedHashMap<String, RequestCommand> resultMap = new LinkedHashMap<>();
            for (String taskUCd : processMap.keySet()) {
                resultMap.put(taskUCd, processMap.get(taskUCd));
            }
            return resultMap;
        }

        /**
         * Called by CommandQueue.clear. The dispatcher is also handed to each XCDataCommandTask
         * for reporting results.
         */
        public synchronized void onProcessResult(final RequestCommand taskRecord) {
            processMap.remove(taskRecord.getTaskUCd());
        }

        /**
         * isUpdateComplete is cleared before setting the flag, so a waiting caller only sees
         * completion after a rebuild that started after this call.
         */
        public synchronized void setForceUpdate(final boolean isForceUpdate) {
            this.isUpdateComplete = false;
            this.isForceUpdate = isForceUpdate;
        }

        /**
         * Returns a copy of the current list, or null if no list has been built yet.
         */
        public synchronized TargetRecord[] getTargetRecordList() {
            if (recordList == null) return null;
            return recordList.toArray(new TargetRecord[0]);
        }

        public synchronized boolean isUpdateComplete() {
            return isUpdateComplete;
        }

        public synchronized boolean isStopProcess() {
            return isStopProcess;
        }

        public synchronized void setStopProcess(boolean isStopProcess) {
            this.isStopProcess = isStopProcess;
        }

    }

    /**
     * Shared by both executors, so thread names carry one running count across dispatcher and
     * worker threads.
     */
    private ThreadFactory threadFactory = new ThreadFactory() {
        private ThreadFactory defaultFactory = Executors.defaultThreadFactory();

        private Long threadNo = 0l;

        @Override
        public Thread newThread(final Runnable run) {
            final Thread t = defaultFactory.newThread(run);
            synchronized (threadNo) {
                threadNo++;
            }
            t.setName("DBWSchT[" + threadNo + "]");
            return t;
        }
    };

    /**
     * Creates the database directory if absent and ignores any failure. Executors are started only
     * when isExecProcess is true, so the dispatcher fields stay null otherwise.
     */
    private XCDataCommandProcessor(final boolean isExecProcess) {
        XCAppManager appMng = XCAppManager.getInstance();
        String strDatabasePath = appMng.getAppConfig("xciot.path.database.dbm");
        File databasePath = new File(strDatabasePath);
        if (!databasePath.exists()) {
            try {
                FileUtils.forceMkdir(databasePath);
            } catch (Exception ex) {
            }
        }
        if (isExecProcess) {
            // ディスパッチ周期とスレッド数の設定
            final int dispachCycle = XCAppManager.getInstance().getIntAppConfig("xciot.path.database.cmd.dispatch.cycle", 500);
            final int threadNum = XCAppManager.getInstance().getIntAppConfig("xciot.path.database.cmd.thread.num", 5);
            commandDispatcher = new XCCommandDispatcher();
            dispatcherExecutor = Executors.newScheduledThreadPool(1, threadFactory);
            dispatcherExecutor.scheduleWithFixedDelay(commandDispatcher, 1000, dispachCycle, TimeUnit.MILLISECONDS);
            // Pool size comes from configuration, default 5, while initDispatchThread schedules
            // exactly five worker tasks on it.
            commandTaskExecutor = Executors.newScheduledThreadPool(threadNum, threadFactory);
            initDispatchThread();
        }
    }

    public static void init(final boolean isExecProcess) {
        instance = new XCDataCommandProcessor(isExecProcess);
    }

    /**
     * Stops the dispatcher first so no new requests are queued, then the workers.
     */
    public static void shutdown() {
        if (instance != null) {
            if (instance.dispatcherExecutor != null) {
                shutdownExecutor(instance.dispatcherExecutor);
            }
            if (instance.commandTaskExecutor != null) {
                shutdownExecutor(instance.commandTaskExecutor);
            }
        }
    }

    /**
     * Waits up to 60 seconds for a normal stop, then interrupts running tasks and waits up to
     * another 60 seconds before logging that termination failed.
     */
    private static void shutdownExecutor(final ScheduledExecutorService executor) {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                executor.shutdownNow();
                if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                    XCWebLog.info("EXECUTER did not terminate");
                }
            }
        } catch (final InterruptedException ie) {
            // Forces the stop and restores the interrupt flag so the calling thread still sees the
            // interruption.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    public static XCDataCommandProcessor getInstance() {
        return instance;
    }

    private void initDispatchThread() {
        XCAppManager appMng = XCAppManager.getInstance();
        // Delay between runs of each worker, default 2000 ms.
        int cmmandThreadCycle = appMng.getIntAppConfig("xciot.path.database.cmd.thread.cycle", 2000);
        // Exactly five workers are created, each sharing the same dispatcher and queue.
        for (int i = 0; i < 5; i++) {
            final XCDataCommandTask task = new XCDataCommandTask(commandDispatcher, commandQueue);
            commandTaskExecutor.scheduleWithFixedDelay(task, 1000, cmmandThreadCycle, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * 機器設定を即時再読み込みする。
     *
     * @param timeout 更新完了待ち時間
     * @throws Exception 例外
     */
    public static void updateDeviceConfig(int timeout) throws Exception {
        // The forwarding manager is refreshed first with its own fixed 10000 ms wait, independent
        // of the timeout given here.
        ForwardFileTransferManager.updateDeviceConfig(10000);
        if (instance != null) {
            instance.commandDispatcher.setForceUpdate(true);
            long expire = System.currentTimeMillis() + timeout;
            // Polls every 200 ms until the dispatcher finishes a forced rebuild; a timeout of 5000
            // ms allows about 25 checks. Running out of time or being interrupted both surface as
            // TimeoutException.
            while (!instance.commandDispatcher.isUpdateComplete()) {
                if (expire <= System.currentTimeMillis()) {
                    throw new TimeoutException();
                }
                try {
                    Thread.sleep(200l);
                } catch (final InterruptedException ex) {
                    throw new TimeoutException();
                }
            }
        } else {
            throw new Exception("instance is null");
        }
    }

    public static void startCommandProcesser() {
        if (instance != null) {
            // Only the queuing of new requests pauses or resumes; list reloads and workers keep
            // running.
            instance.commandDispatcher.setStopProcess(false);
        }
    }

    public static void stopCommandProcesser() {
        if (instance != null) {
            instance.commandDispatcher.setStopProcess(true);
        }
    }

    /**
     * 指定した機器値に対する処理状態の取得を行う
     *
     * @param configUCd 設定UCD
     * @param valueUCd 機器値UCD
     * @return 状態
     */
    public CommandTaskStatus getStatus(final String configUCd, final String valueUCd) {
        // Creates the status on first request and returns the same object afterwards for that
        // valueUCd. The configUCd stored is the one from the first call.
        synchronized (statusMap) {
            CommandTaskStatus status = statusMap.get(valueUCd);
            if (status == null) {
                status = new CommandTaskStatus(configUCd, valueUCd);
                statusMap.put(valueUCd, status);
            }
            return status;
        }
    }

    /**
     * 処理対象のトランクションファイルを取得する
     *
     * @return 対象ファイル
     */
    public TargetRecord[] getTargetRecordList() {
        return commandDispatcher.getTargetRecordList();
    }

    /**
     * 処理対象のトランクションファイルを取得する
     *
     * @return 対象ファイル
     */
    private static List<TargetRecord> getTargetRecord() {
        System.out.println("updateDispatchThread");

        XCAppManager appMng = XCAppManager.getInstance();

        String trxTopPath = appMng.getAppConfig("xciot.path.database.trx");
        File trxTopFile = new File(trxTopPath);

        DeviceManager devMng = DeviceManager.getInstance();
        DeviceProcessManager devProcMng = DeviceProcessManager.getInstance();

        DeviceConfig[] configList = devMng.getDeviceConfigList();
        List<TargetRecord> fileArray = new ArrayList<>();

        for (int i = 0; i < configList.length; i++) {
            DeviceConfig config = configList[i];
            String configUCd = config.getConfigUCd();

            // 起動している場合は起動用の設定データで処理
            if (devProcMng.isStartup(configUCd)) {
                config = devProcMng.getProcessDeviceConfig(configUCd);
            }

            ModelManager modelMng = ModelManager.getInstance();
            // When the protocol code is unknown, every value of this device is skipped by the
            // continue inside the inner loop.
            ModelManager.ProtocolData protocolData = modelMng.getProtocolData(config.getProtocolCd());

            for (String valueUCd : config.getDeviceValueMap().keySet()) {
                try {
                    if (protocolData == null) {
                        continue; // プロトコル情報なし
                    }

                    DeviceValueConfig vConfig = config.getDeviceValueConfig(valueUCd);
                    File configFile = new File(trxTopFile, configUCd);
                    File trxPathFile = new File(configFile, valueUCd);
                    XCDataJsonStore.XCDataJsonStoreConfig storeConfig = null;

                    String className = protocolData.getProcessClass();
                    Class<?> classObject;
                    classObject = Class.forName(className);
                    // The protocol class is loaded by name and created through its no-argument
                    // constructor for each value, only to obtain that value's store settings.
                    Object object = classObject.getDeclaredConstructor().newInstance();
                    if (object instanceof AbstractProtocol) {
                        AbstractProtocol proto = (AbstractProtocol) object;
                        storeConfig = proto.getStoreConfigObject(vConfig);
                    }
                    // Depends on instance already being set. This holds because the dispatcher's
                    // first run comes 1000 ms after the constructor schedules it.
                    CommandTaskStatus status = instance.getStatus(configUCd, valueUCd);
                    TargetRecord record
                            = new TargetRecord(configUCd, valueUCd, config.getConfigName(), vConfig.getValueName(),
                                    trxPathFile, config, vConfig, status, storeConfig);
                    fileArray.add(record);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return fileArray;
    }

}
