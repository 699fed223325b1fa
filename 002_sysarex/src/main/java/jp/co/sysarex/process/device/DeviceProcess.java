/*
 * Runs one configured device through a protocol object loaded by reflection: the constructor
 * builds a cycle timer per value, derives the processing period and instantiates the protocol
 * class named in the model data. Each call to run() goes through doProcess, which handles
 * disconnect, reconnect and retry waits, then drains the queued commands, then polls every due
 * value, starting with the one read least often. Each read is stored as the latest result, written
 * to per-value transaction files by addResultBuffer and batched into JSON forwarding files by
 * notifyData. startProcess and shutdownProcess switch isProcess, which doProcess checks on every
 * pass, and lockObject guards the command queue, results and cycle map that other threads reach
 * through addCommand, getResult and immediate.
 */
package jp.co.sysarex.process.device;

import com.carrotsearch.sizeof.RamUsageEstimator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import jp.co.sysarex.apl.cmd.XCConnectManager;
import jp.co.sysarex.apl.cmd.XCDatabaseTrxFileSystem;
import jp.co.sysarex.apl.common.utils.XCFileLockManager;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.config.device.ModelManager;
import jp.co.sysarex.process.AccessLogManager;
import jp.co.sysarex.process.CycleTime;
import jp.co.sysarex.process.EnumLogEventType;
import jp.co.sysarex.process.EnumLogResultType;
import jp.co.sysarex.process.ProcessTimeStatus;
import jp.co.sysarex.process.RunnableStatus;
import jp.co.sysarex.process.ValueBaseRecord;
import jp.co.sysarex.process.ValueDeleteRecord;
import jp.co.sysarex.process.ValueInsertRecord;
import jp.co.sysarex.process.device.protocol.AbstractProtocol;
import jp.co.sysarex.process.device.protocol.ProtocolCommand;
import jp.co.sysarex.process.device.protocol.ProtocolException;
import jp.co.sysarex.process.device.protocol.ProtocolFatalException;
import jp.co.sysarex.process.device.protocol.ProtocolReadCommand;
import jp.co.sysarex.process.device.protocol.ProtocolReadCompleteCommand;
import jp.co.sysarex.process.device.protocol.ProtocolReadParams;
import jp.co.sysarex.process.device.protocol.ProtocolWarnException;
import jp.co.sysarex.process.forward.ForwardFileTransferManager;

import org.apache.commons.io.FileUtils;

/**
 * 設定に基づいて、デバイスのクライアントまたはサーバ制御を行う.
 */
public class DeviceProcess
  implements Runnable
{
  /**
   * スケジュール実行開始用オブジェクト.
   */
  protected ScheduledFuture<?> future = null;
  
  /**
   * 稼働中状態.
   */
  private boolean isProcess = false;
  
  /**
   * プロセスのステータス.
   */
  private DeviceProcessStatus status = null;
  
  /**
   * 機器設定.
   */
  private DeviceConfig deviceConfig = null;
  
  /**
   * 取得周期時間管理情報.
   */
  private HashMap<String, CycleTime> cycleMap = new HashMap<>();
  
  /**
   * 最新の取得情報.
   */
  private HashMap<String, Object> resultMap = new HashMap<>();
  
  /**
   * プロトコル処理オブジェクト.
   */
  private AbstractProtocol protocol = null;
  
  /**
   * 接続リトライ期限.
   */
  private long connectRetryExpire = System.currentTimeMillis();
  
  /**
   * プロセスサイクルタイム.
   */
  private Long processCycleTm = null;
  
  /**
   * ロックオブジェクト.
   */
  private Object lockObject = new Object();

  /**
   * コマンド格納エリア.
   */
  private ArrayList<ProtocolCommand> commandArray = new ArrayList<>();

  /**
   * 書き込みバッファ.
   */
  private HashMap<String, ArrayList<ValueBaseRecord>> writeBufferMap = new HashMap<>();
  
  /**
   * 内部転送処理キューバッファ.
   */
  private HashMap<String, ArrayList<Object>> bufferMap = new HashMap<>();
  
  /**
   * プライオリティ管理キュー.
   */
  private LinkedHashMap<String, Long> priorityMap = new LinkedHashMap<>();
  
  /**
   * 実行中フラグ.
   */
  private boolean isRunnable = false;
  
  /**
   * プロセスの実行開始時間.
   */
  private long processStartTm = 0;
  
  /**
   * 実行中の場合の実行開始時刻.
   */
  private long currentStartTm = 0;
  
  /**
   * Id of the thread running run(); set at the start of each run and reset to 0 when it ends.
   */
  private long currentThreadId = 0;
  
  /**
   * Deadline in epoch milliseconds for the time-based flush in notifyData; 0 means no flush window
   * has started yet.
   */
  private long notifyExpire = 0; 
  
  /**
   * Name of the thread running run(); null outside a run.
   */
  private String currentThreadName = null;
  
  /**
   * Per-value timing records, created on first poll in doProcess or on demand in getProcessTime;
   * not guarded by lockObject.
   */
  private HashMap<String, ProcessTimeStatus> processTimeMap = new HashMap<>();

  /**
   * Used only in the constructor to switch on thread CPU time measurement.
   */
  private ThreadMXBean threadMXBean = null;
  
  private boolean isThreadCpuTimeSupported = false;
  
  /**
   * Returns 0 when no run is in progress.
   */
  public long getCurrentThreadId() {
    return currentThreadId;
  }
  
  /**
   * Returns the live map itself, so callers see the same entries that doProcess updates.
   */
  public HashMap<String, ProcessTimeStatus> getProcessTimeMap() {
    return processTimeMap;
  }
  
  /**
   * Never returns null: an empty record is created on first request. A record created here is
   * later reused by doProcess as found, without the start time, cycle and run-time settings that
   * doProcess gives the records it creates itself.
   */
  public ProcessTimeStatus getProcessTime(String valueUCd) {
    ProcessTimeStatus timeStatus = processTimeMap.get(valueUCd);
    if (timeStatus == null) {
      processTimeMap.put(valueUCd, new ProcessTimeStatus());
    }
    return processTimeMap.get(valueUCd);
  }
  
  /**
   * コンストラクタ.
   * @param deviceConfig 機器設定
   */
  public DeviceProcess(DeviceConfig deviceConfig) throws Exception {
    // Used after the value loop to look up the protocol implementation class for this device's
    // protocol code.
    ModelManager modelMng = ModelManager.getInstance();
    
    threadMXBean = ManagementFactory.getThreadMXBean();
    // スレッドのCPU消費時間を取得するためには、事前に以下を実行
    isThreadCpuTimeSupported = threadMXBean.isThreadCpuTimeSupported();
    // setThreadCpuTimeEnabled throws UnsupportedOperationException on JVMs without support, hence
    // the guard; when enabled, the setting applies to every thread in the JVM, not just this one.
    if (isThreadCpuTimeSupported) {
      // CPU時間の計測を有効化
      if (!threadMXBean.isThreadCpuTimeEnabled()) {
        threadMXBean.setThreadCpuTimeEnabled(true);
      }
    }
    
    // Any failure while reading the value settings or creating the protocol is logged as a fatal
    // init and rethrown, so no instance is built from a bad configuration.
    try {
      this.deviceConfig = deviceConfig;
      this.status = new DeviceProcessStatus(deviceConfig);
      
      // Stays null only when the device has no values, which selects the 1000 ms base below.
      Long minCycleTm = null;
      
      for (String valueUCd : deviceConfig.getDeviceValueMap().keySet()) {
        DeviceValueConfig vConfig = deviceConfig.getDeviceValueConfig(valueUCd);
        
        // -1 marks whichever timing fields do not apply: schedule entries keep cycleTm at -1,
        // periodic entries keep hour and minute at -1.
        int cycleTm = -1;
        int cycleRunHour = -1;
        int cycleRunMinutes = -1;
        
        if ("schedule".equals(vConfig.getTaskCycleRunType())) {
          cycleRunHour = vConfig.getCycleRunHour();
          cycleRunMinutes = vConfig.getCycleRunMinutes();
          minCycleTm = minCycleTm != null ? Math.min(minCycleTm, 5000) : (long)5000;
        } else {
          cycleTm = vConfig.getCycleTime();
          if (minCycleTm != null) {
            // Math.min of a Long and an int unboxes and widens to long, and the result boxes back
            // into the Long.
            minCycleTm = Math.min(minCycleTm, cycleTm);  
          } else {
            minCycleTm = (long)cycleTm;
          }
        }
        
        // The same value code keys cycleMap, priorityMap, resultMap and the write buffers
        // throughout the class.
        cycleMap.put(valueUCd, new CycleTime(cycleTm, cycleRunHour, cycleRunMinutes));
        // Every value starts with an execution count of 0, so on the first pass the stable sort in
        // doProcess keeps the insertion order used here.
        priorityMap.put(valueUCd, (long)0);
      }
      
      // 処理周期は、最小の周期の3分の1とする 
      processCycleTm = minCycleTm != null ? minCycleTm : (long)1000;
      
      // The processing cycle is one third of the shortest cycle, kept within 20–500 ms. For
      // example, a 300 ms minimum gives 100 ms, a 30 ms minimum gives 10 and is raised to 20, and
      // 3000 ms gives 1000 and is cut to 500. With no values the base is 1000, giving 333 ms. A
      // schedule entry counts as 5000 when the shortest cycle is taken.
      processCycleTm = processCycleTm / 3;
      if (processCycleTm < 20) {
        processCycleTm = (long)20;
      }
      if (processCycleTm >= 500) {
        processCycleTm = (long)500;
      }
      
      // The named class must extend AbstractProtocol and have a no-argument constructor reachable
      // by reflection; otherwise the cast or newInstance throws and the catch fails construction.
      ModelManager.ProtocolData protocolData = modelMng.getProtocolData(deviceConfig.getProtocolCd());
      String className = protocolData.getProcessClass();
      
      Class<?> cls = Class.forName(className);
      protocol = (AbstractProtocol)cls.getDeclaredConstructor().newInstance();
      
      AccessLogManager.addLog(EnumLogEventType.TYPE_INIT, EnumLogResultType.SUCCESS, deviceConfig);
      
    } catch (Exception ex) {
      AccessLogManager.addLog(EnumLogEventType.TYPE_INIT, EnumLogResultType.ERROR_FATAL, deviceConfig, ex);
      throw ex;
    }
    
    // A new instance stays idle until startProcess; until then doProcess only takes its stopped
    // branch.
    isProcess = false;
  }
  
  /**
   * 処理実行.
   */
  @Override
  public void run() {
    
    // Recorded so getRunnableStatus and getCurrentThreadId can report which thread is busy and for
    // how long.
    currentThreadId = Thread.currentThread().getId();
    currentThreadName = Thread.currentThread().getName();
    currentStartTm = System.currentTimeMillis();
    isRunnable = true;
    
    try {
      // Exceptions reaching this method are printed and not rethrown, so they do not escape run().
      doProcess();
      
      long dtm2 = System.currentTimeMillis();
      // Reports the elapsed time of this pass; skipped when doProcess or the notification throws.
      XCConnectManager.notifyDeviceProcess(deviceConfig.getConfigUCd(), Thread.currentThread().getId(), Thread.currentThread().getName(), dtm2 - currentStartTm);
      
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    
    // These resets run after every pass, including failed ones, because the catch above does not
    // rethrow.
    isRunnable = false;
    currentStartTm = 0;
    currentThreadId = 0;
    currentThreadName = null;
  }
  
  /**
   * プロトコル処理主制御.
   * @return 処理実行可否
   */
  public boolean doProcess() {
    // The method returns false only when no protocol object exists; every other path, including
    // failures, returns true.
    boolean isResult = false;

    // Stopped branch: on each pass while stopped, any open connection is closed and the status is
    // reset, so stopping takes effect on the next scheduled pass.
    if (!isProcess) {
      if (protocol == null) return isResult;
      
      try {
        if (protocol != null && protocol.isConnect()) {
          // 稼働中でない場合で、接続中の場合は切断する
          status.isConnect = false;
          status.incDisconnectCount();
          protocol.close();

          AccessLogManager.addLog(EnumLogEventType.TYPE_CLOSE, EnumLogResultType.SUCCESS, deviceConfig);
        }
        
      } catch (ProtocolException ex) {
        AccessLogManager.addLog(EnumLogEventType.TYPE_CLOSE, EnumLogResultType.ERROR_WORN, deviceConfig, ex);
        status.addProtocolException(ex);
      }
      
      // Clears the connection time and the error flag so a stopped device does not show as faulty.
      status.connectStartTime = 0;
      status.isError = false;
      isResult = true;
      
      return isResult;
    } 

    if (protocol == null) return isResult;
    
    try {
      if (protocol != null && isProcess) {

        // Reconnect handling; a successful connect falls through to command and poll processing in
        // the same pass.
        if (!protocol.isConnect()) {
          // 接続が維持されていない場合は、接続要求を行う
          isResult = true;
          
          // Queued commands cancel the retry wait: setting the deadline to now makes the check
          // below false. For example, with a 10000 ms retry time and a command queued 2 s after a
          // failure, the connect is tried on the next pass rather than 8 s later.
          if (commandArray.size() != 0) {
            connectRetryExpire = System.currentTimeMillis();
          }
          // Otherwise the pass ends here, doing nothing, until the retry deadline has passed.
          if (connectRetryExpire > System.currentTimeMillis()) {
            return isResult;
          }
          
          try {
            // Marked disconnected before the attempt so the status never reports connected while
            // connect() is still running.
            status.isConnect = false;
            protocol.connect();
            status.isConnect = true;
            status.connectStartTime = System.currentTimeMillis();
            
            AccessLogManager.addLog(EnumLogEventType.TYPE_CONNECT, EnumLogResultType.SUCCESS, deviceConfig);

          } catch (ProtocolException ex) {
            // 接続に失敗した場合は、再接続を待つ
            AccessLogManager.addLog(EnumLogEventType.TYPE_CONNECT, EnumLogResultType.ERROR_FATAL, deviceConfig, ex);
            
            status.addProtocolException(ex);
            status.connectStartTime = 0;
            status.isError = true;
            status.isConnect = false;
            status.incDisconnectCount();
            
            // 接続に失敗した場合には、ソケットを閉じておくことにする
            try {
              protocol.close();
              AccessLogManager.addLog(EnumLogEventType.TYPE_CLOSE, EnumLogResultType.SUCCESS, deviceConfig);
            } catch (Exception exc) {
              AccessLogManager.addLog(EnumLogEventType.TYPE_CLOSE, EnumLogResultType.ERROR_WORN, deviceConfig, ex);
            }
            
            // Sets the next retry time from the protocol's retry interval; later passes return
            // early at the check above until it passes or a command arrives.
            connectRetryExpire = System.currentTimeMillis() + protocol.getConnectRetryTm();
            return true;
          }
        }
        
        isResult = true;
        // Only the last fatal exception is kept; it is rethrown after every command and poll of
        // this pass has run, which then resets the connection.
        ProtocolFatalException fatalException = null;
        ProtocolWarnException warnException = null;
        
        ProtocolCommand[] commandList = new ProtocolCommand[0];
        // The queue is copied and cleared under the lock so addCommand never waits on device I/O;
        // commands added during this loop run on the next pass.
        synchronized (lockObject) {
          commandList = commandArray.toArray(new ProtocolCommand[0]);
          commandArray.clear();
        }
        
        ProtocolCommand[] commands = commandList;
        for (ProtocolCommand cmd : commands) {

          if (cmd instanceof ProtocolReadCommand) {
            ProtocolReadCommand readCmd = (ProtocolReadCommand)cmd;
            String valueUCd = readCmd.getValueUCd();
            
            try {
              // An unknown value code leaves the command with no result and no error; it is still
              // marked complete below.
              DeviceValueConfig vConfig = deviceConfig.getDeviceValueConfig(valueUCd);
              if (vConfig != null) {
                long tm1 = System.currentTimeMillis();
                
                Object readData = protocol.read(vConfig, readCmd.getParams());
                // Writes the read to the transaction store; a write failure arrives here as a
                // ProtocolFatalException and is handled like a fatal read failure.
                addResultBuffer(deviceConfig, vConfig, protocol, readCmd.getParams(), readData, false, null);

                if (readCmd.isAutoComplete()) {
                  protocol.readComplete(vConfig, readCmd.getParams(), readData);
                }
                
                // The result is set on the command even when null, whereas the stored latest value
                // below is kept only for non-null data.
                readCmd.setResult(readData);
         
                if (readData != null) {
                  synchronized (lockObject) {
                    resultMap.put(valueUCd, readData);
                    status.setResult(valueUCd, readData);
                  }
                }

                long tm2 = System.currentTimeMillis();
                status.addAccessTime(valueUCd, tm1, (tm2 - tm1));
                status.setError(valueUCd, false);
                
                AccessLogManager.addLog(EnumLogEventType.TYPE_COMMAND, EnumLogResultType.SUCCESS, deviceConfig, cmd);
              }
            } catch (ProtocolWarnException ex) {
              status.isError = true;
              status.setError(valueUCd, true);
              status.addProtocolException(valueUCd, ex);
              status.addProtocolException(ex);
              cmd.setError(true);
              cmd.setException(ex);
              
              AccessLogManager.addLog(EnumLogEventType.TYPE_COMMAND, EnumLogResultType.ERROR_WORN, deviceConfig, cmd, ex);
              warnException = ex;
            } catch (ProtocolFatalException ex) {
              status.isError = true;
              status.setError(valueUCd, true);
              status.addProtocolException(valueUCd, ex);
              status.addProtocolException(ex);
              cmd.setError(true);
              cmd.setException(ex);
              
              AccessLogManager.addLog(EnumLogEventType.TYPE_COMMAND, EnumLogResultType.ERROR_FATAL, deviceConfig, cmd, ex);
              fatalException = ex;
            } catch (ProtocolException ex) {
              status.isError = true;
              status.setError(valueUCd, true);
              status.addProtocolException(ex);
              cmd.setError(true);
              cmd.setException(ex);
              
              AccessLogManager.addLog(EnumLogEventType.TYPE_COMMAND, EnumLogResultType.ERROR_WORN, deviceConfig, cmd, ex);
            }
            
          } else if (cmd instanceof ProtocolReadCompleteCommand) {
            ProtocolReadCompleteCommand readCompCmd = (ProtocolReadCompleteCommand)cmd;
            String valueUCd = readCompCmd.getValueUCd();
            DeviceValueConfig vConfig = deviceConfig.getDeviceValueConfig(valueUCd);
            if (vConfig != null) {
              try {
                // Passes back the result the caller got from an earlier read so the protocol can
                // finish that read.
                protocol.readComplete(vConfig, readCompCmd.getParams(), readCompCmd.getResult());
              } catch (ProtocolException ex) {
                status.isError = true;
                status.addProtocolException(ex);
                cmd.setError(true);
                cmd.setException(ex);
                AccessLogManager.addLog(EnumLogEventType.TYPE_COMMAND, EnumLogResultType.ERROR_WORN, deviceConfig, cmd, ex);
                // A fatal completion failure resets the connection after the loop, just as a fatal
                // read does.
                if (ex instanceof ProtocolFatalException) fatalException = (ProtocolFatalException)ex;
              }
            }
          } else {
            try {
              // Any other command type is handed to the protocol; only a fatal failure triggers a
              // reconnect, and any other exception is logged as a warning.
              protocol.executeCommand(cmd);
              AccessLogManager.addLog(EnumLogEventType.TYPE_COMMAND, EnumLogResultType.SUCCESS, deviceConfig, cmd);
            } catch (ProtocolFatalException ex) {
              status.isError = true;
              status.addProtocolException(ex);
              cmd.setError(true);
              cmd.setException(ex);
              
              AccessLogManager.addLog(EnumLogEventType.TYPE_COMMAND, EnumLogResultType.ERROR_FATAL, deviceConfig, cmd, ex);
              fatalException = ex;
            } catch (Exception ex) {
              AccessLogManager.addLog(EnumLogEventType.TYPE_COMMAND, EnumLogResultType.ERROR_WORN, deviceConfig, cmd, ex);
              cmd.setError(true);
              cmd.setException(ex);
            }
          }
          // Every command is marked complete, whether it succeeded, failed or named an unknown
          // value, so anything waiting on it is released.
          cmd.setComplete();
        }
        
        // 定期処理の実行
        Map<String, Long> priority = priorityMap.entrySet().stream().sorted(Map.Entry.comparingByValue()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> oldValue, LinkedHashMap::new));

        for (String valueUCd1 : priority.keySet()) {
          CycleTime cycleTm = null;
          // Read under the lock, matching immediate(), which reaches cycleMap from other threads.
          synchronized (lockObject) {
            cycleTm = cycleMap.get(valueUCd1);
          }
          if (cycleTm != null) {
            // Values whose cycle or schedule time has not yet come are skipped on this pass.
            if (!cycleTm.checkExpire()) continue;
          }
          
          DeviceValueConfig vConfig = deviceConfig.getDeviceValueConfig(valueUCd1);
          ProcessTimeStatus processTimeStatus = processTimeMap.get(valueUCd1);
          // On first poll the timing record takes this run's start time and either the schedule
          // time or the cycle length, with -1 in the fields that do not apply.
          if (processTimeStatus == null) {
            processTimeStatus = new ProcessTimeStatus();
            processTimeStatus.setStartTm(currentStartTm);
            if ("schedule".equals(vConfig.getTaskCycleRunType())) {
              processTimeStatus.setCycleTm(-1);
              processTimeStatus.setRunTime(vConfig.getCycleRunHour(), vConfig.getCycleRunMinutes());
            } else {
              processTimeStatus.setCycleTm(vConfig.getCycleTime());
              processTimeStatus.setRunTime(-1, -1);
            }
            processTimeMap.put(valueUCd1, processTimeStatus);
          }
          // Starts this read's timing entry; saveTimeStatus at the end of the iteration stores it
          // only when the read ends in a handled outcome.
          ProcessTimeStatus.TimeStatus timeStatus = processTimeStatus.initTimeStatus();
          
          try {
            
            long tm1 = System.currentTimeMillis();
            
            // Obtained before the read so notifyData can tag the buffered data with its type code.
            EnumDataType dataType = protocol.getDataType(vConfig, null);
            
            // Measured with currentTimeMillis, so this span is the elapsed wall time of the read.
            timeStatus.setCpuTmStart(System.currentTimeMillis());
            Object readData = protocol.read(vConfig, null);
            timeStatus.setCpuTmEnd(System.currentTimeMillis());
            
            // The transaction write and the forwarding buffer come before readComplete, so a fatal
            // failure in either one skips readComplete for this data.
            addResultBuffer(deviceConfig, vConfig, protocol, null, readData, false, timeStatus);
            // A pending immediate request makes notifyData flush its buffer right away instead of
            // waiting for the flush window.
            notifyData(deviceConfig.getConfigUCd(), valueUCd1, readData, dataType, false, cycleTm.isImmediate());
            
            protocol.readComplete(vConfig, null,readData);
            
            // Polled values are kept as the latest result only when the protocol allows it,
            // whereas command reads always keep theirs.
            if (protocol.isEnableResult(vConfig)) {
              // 最新の取得値を格納する場合は、結果を保持
              if (readData != null) {
                synchronized (lockObject) {
                  resultMap.put(valueUCd1, readData);
                  status.setResult(valueUCd1, readData);
                }
              }
            }

            long tm2 = System.currentTimeMillis();
            status.addAccessTime(valueUCd1, tm1, (tm2 - tm1));
            status.setError(valueUCd1, false);
            
            // The count rises only after a successful read, so a failing value keeps its low count
            // and is tried first on later passes.
            Long execCount = priorityMap.get(valueUCd1);
            priorityMap.put(valueUCd1, (execCount == null ? 0 : execCount) + 1);
            
            AccessLogManager.addLog(EnumLogEventType.TYPE_ACCESS, EnumLogResultType.SUCCESS, deviceConfig, vConfig, null);
            
          } catch (ProtocolWarnException ex) {
            AccessLogManager.addLog(EnumLogEventType.TYPE_ACCESS, EnumLogResultType.ERROR_WORN, deviceConfig, vConfig, null, ex);
            
            status.isError = true;
            status.setError(valueUCd1, true);
            status.addProtocolException(valueUCd1, ex);
            status.addProtocolException(ex);
            warnException = ex;
            
          } catch (ProtocolFatalException ex) {
            AccessLogManager.addLog(EnumLogEventType.TYPE_ACCESS, EnumLogResultType.ERROR_FATAL, deviceConfig, vConfig, null, ex);
            
            status.isError = true;
            status.setError(valueUCd1, true);
            status.addProtocolException(valueUCd1, ex);
            status.addProtocolException(ex);
            fatalException = ex;
          } finally {
            // The next due time is set whatever the outcome, so a failing value is retried on its
            // normal cycle rather than on every pass; periodic values take their next interval
            // from the protocol.
            if (cycleTm != null) {
              if ("schedule".equals(vConfig.getTaskCycleRunType())) {
                cycleTm.updateExpire();
              } else {
                cycleTm.updateExpire(protocol.getNextCycleTm(valueUCd1));
              }
            }
            
          }
          
          processTimeStatus.saveTimeStatus();
        }
        
        // Raising the fatal exception here sends control to the outer catch, which closes the
        // connection and starts the retry wait.
        if (fatalException != null) {
          throw fatalException;
        }
        
        if (!status.getError()) {
          status.isError = false;
        }
        
        return true;
      } 
    } catch (ProtocolException ex) {
      status.addProtocolException(ex);
      status.connectStartTime = 0;
      status.isConnect = false;
      status.incDisconnectCount();
      status.isError = true;
      
      // 接続に失敗した場合には、ソケットを閉じておくことにする
      try {
        protocol.close();
        AccessLogManager.addLog(EnumLogEventType.TYPE_CLOSE, EnumLogResultType.SUCCESS, deviceConfig);
      } catch (ProtocolException exc) {
        AccessLogManager.addLog(EnumLogEventType.TYPE_CLOSE, EnumLogResultType.ERROR_WORN, deviceConfig, exc);
        exc.printStackTrace();
      }
      
      connectRetryExpire = System.currentTimeMillis() + protocol.getConnectRetryTm();
      
    } catch (Throwable ex) {
      AccessLogManager.addLog(EnumLogEventType.TYPE_CLOSE, EnumLogResultType.ERROR_FATAL, deviceConfig, ex);
      ex.printStackTrace();
      
      status.connectStartTime = 0;
      status.isConnect = false;
      status.incDisconnectCount();
      status.isError = true;
      
      try {
        protocol.close();
        AccessLogManager.addLog(EnumLogEventType.TYPE_CLOSE, EnumLogResultType.SUCCESS, deviceConfig);
      } catch (ProtocolException exc) {
        AccessLogManager.addLog(EnumLogEventType.TYPE_CLOSE, EnumLogResultType.ERROR_WORN, deviceConfig, exc);
        exc.printStackTrace();
      }
      
      connectRetryExpire = System.currentTimeMillis() + protocol.getConnectRetryTm();
      
    }
    return true;
  }
  
  /**
   * 機器処理を開始する.
   */
  public void startProcess() {
    // Pushes the current device settings into the protocol; on failure the process stays stopped
    // because isProcess is never set.
    try {
      protocol.reload(deviceConfig);
    } catch (ProtocolException e) {
      AccessLogManager.addLog(EnumLogEventType.TYPE_START, EnumLogResultType.ERROR_FATAL, deviceConfig);
      e.printStackTrace();
      return;
    }
    
    XCAppManager appMng = XCAppManager.getInstance();
    
    // Builds a directory per device under the configured transaction database root, with one
    // subdirectory per value; creation errors are ignored and start continues.
    String databasePath = appMng.getAppConfig("xciot.path.database.trx");
    
    File dbTopFile = new File(databasePath);
    File dbPathFile = new File(dbTopFile, deviceConfig.getConfigUCd());
    
    if (!dbTopFile.exists()) try {FileUtils.forceMkdir(dbTopFile);} catch (IOException ex) {}
    if (!dbPathFile.exists()) try {FileUtils.forceMkdir(dbPathFile);} catch (IOException ex) {}
    
    for (String valueUCd : deviceConfig.getDeviceValueMap().keySet()) {
      DeviceValueConfig vConfig = deviceConfig.getDeviceValueConfig(valueUCd);
      
      File dbPath = new File(dbPathFile, valueUCd);
      if (!dbPath.exists()) try {FileUtils.forceMkdir(dbPath);} catch (IOException ex) {}
    }
    
    // Set only after reload and directory setup, so the next doProcess pass begins connecting.
    isProcess = true;
    processStartTm = System.currentTimeMillis();
    AccessLogManager.addLog(EnumLogEventType.TYPE_START, EnumLogResultType.SUCCESS, deviceConfig);
  }
  
  /**
   * 機器処理を終了する.
   */
  public void shutdownProcess() {
    // For each value, buffered log records are force-written and the forwarding buffer is flushed;
    // failures are ignored so every value and the final close still run.
    AccessLogManager.addLog(EnumLogEventType.TYPE_SHUTDOWN, EnumLogResultType.SUCCESS, deviceConfig);
    
    for (String valueUCd : deviceConfig.getDeviceValueMap().keySet()) {
      DeviceValueConfig vConfig = deviceConfig.getDeviceValueConfig(valueUCd);
      
      try {
        addResultBuffer(deviceConfig, vConfig, protocol, null, null, true, null);
      } catch (Exception ex) {}
      
      try {
        notifyData(deviceConfig.getConfigUCd(), valueUCd, null, null, true, false);
      } catch (Exception ex) {}
    }

    // Cleared before closing, so a pass running concurrently takes the stopped branch next time.
    isProcess = false;
    if (protocol == null) return;

    try {
      // シャットダウン時には、切断する
      status.isConnect = false;
      protocol.close();
      AccessLogManager.addLog(EnumLogEventType.TYPE_CLOSE, EnumLogResultType.SUCCESS, deviceConfig);
      
    } catch (Exception ex) {
      AccessLogManager.addLog(EnumLogEventType.TYPE_CLOSE, EnumLogResultType.ERROR_WORN, deviceConfig, ex);
      ex.printStackTrace();
    }
  }
  
  public DeviceProcessStatus getStatus() {
    return status;
  }
  
  /**
   * Looks up the value settings and asks the protocol for the data type; an unknown code passes a
   * null config straight to the protocol.
   */
  public EnumDataType getDataType(String valueUCd, ProtocolReadParams params) throws Exception {
    DeviceValueConfig vConfig = deviceConfig.getDeviceValueConfig(valueUCd);
    
    return protocol.getDataType(vConfig, params);
  }

  /**
   * コマンドを実行キューに登録する.<br>
   * 当該コマンドは、優先して実行されるが、実行順番の担保は無い.
   * @param command 実行コマンド
   */
  protected void addCommand(ProtocolCommand command) {
    // Picked up on the next doProcess pass; a queued command also cancels any reconnect wait.
    synchronized (lockObject) {
      commandArray.add(command);
    }
  }
  
  /**
   * 最新の取得値を取得する.
   * @param valueUCd バリューのユニークコード
   * @return 最新の取得値
   */
  public Object getResult(String valueUCd) {
    // Returns the last non-null read for the value, from either a command read or a poll the
    // protocol allows to be kept; null if nothing has been stored.
    synchronized (lockObject) {
      return resultMap.get(valueUCd);
    }
  }
  
  /**
   * 実行中状態の確認.
   * @return 実行中状態(true 実行中/false 停止中)
   */
  public boolean isRunnable() {
    return isRunnable;
  }
  
  /**
   * 機器の設定情報を取得する.
   * @return 機器設定情報
   */
  public DeviceConfig getDeviceConfig() {
    return deviceConfig;
  }
  
  /**
   * 処理の実行開始時間を取得.
   * @return 実行開始時間
   */
  public long getCurrentStartTm() {
    return currentStartTm;
  }
  
  /**
   * 実行中状態のステータスを取得する.
   * @return 実行中ステータス/実行していない場合はnullを返す
   */
  public RunnableStatus getRunnableStatus() {
    // The elapsed time is now minus the start of the current run; null is returned when no run is
    // in progress.
    long threadId = currentThreadId;
    String threadName = currentThreadName;
    long result = System.currentTimeMillis() - currentStartTm;
    
    if (!isRunnable()) {
      return null;
    }
    RunnableStatus status = new RunnableStatus(threadId, threadName, result);
    
    return status;
  }
  
  /**
   * 即時実行あるいはスケジュール実行を伴う処理か否か.
   * @param valueUCd バリューのユニークコード
   * @return 即説実行あるいはスケジュール実行を伴う処理か否か
   */
  protected boolean isExecuteType(String valueUCd) {
    // True only when the configured cycle time is exactly 0; an unknown value code returns false.
    DeviceValueConfig vConfig = deviceConfig.getDeviceValueConfig(valueUCd);
    
    if (vConfig != null && vConfig.getCycleTime() == 0) {
      return true;
    }
    
    return false;
  }
  
  /**
   * プロセス周期時間を取得する.
   * @return プロセス周期時間
   */
  public Long getProcessCycleTm() {
    return processCycleTm;
  }
  
  /**
   * プロセスの実行開始時間を取得する.
   * @return 実行開始時間.
   */
  public long getProcessStartTm() {
    return processStartTm;
  }
  
  /**
   * databaseType "2" stores nothing. "1" writes every call's records at once and does nothing on a
   * forced write. Any other type buffers records per value and writes when enough accumulate or
   * when a write is forced.
   */
  public void addResultBuffer(DeviceConfig deviceConfig, DeviceValueConfig vConfig, AbstractProtocol protocol, ProtocolReadParams params, Object result, boolean isForceWrite, ProcessTimeStatus.TimeStatus timeStatus) throws Exception {
    String databaseType = vConfig.getStrConfig("databaseType");
    if ("2".equals(databaseType)) return;
    
    Integer databaseLogBufferNum = vConfig.getIntConfig("databaseLogBufferNum", 50);
    long tm = System.currentTimeMillis();
    
    if ("1".equals(databaseType)) {
      try {
        if (!isForceWrite) {
          ArrayList<ValueBaseRecord> tempArray = new ArrayList<ValueBaseRecord>();

          // Block records come first, then the per-read records, in the order the protocol returns
          // them.
          ValueBaseRecord[] blockValues = this.protocol.getBlockWriteObject(vConfig, result);
          ValueBaseRecord[] resultValues = this.protocol.getWriteObject(vConfig, result, params);
          if (blockValues != null) for (ValueBaseRecord v : blockValues) tempArray.add(v);
          if (resultValues != null) for (ValueBaseRecord v : resultValues) tempArray.add(v);
          
          ValueBaseRecord[] values = tempArray.toArray(new ValueBaseRecord[0]);
          if (timeStatus != null) timeStatus.setDiskTmStart(System.currentTimeMillis());
          XCDatabaseTrxFileSystem.writeTrxProcess(deviceConfig, vConfig, values);
          if (timeStatus != null) timeStatus.setDiskTmEnd(System.currentTimeMillis());
        }
      } catch (Exception ex) {
        ex.printStackTrace();
        // Any failure becomes a fatal exception, which in doProcess ends the pass with a
        // connection reset.
        throw new ProtocolFatalException("DEVTX-E0001", "MASTER-TRXファイルの出力に失敗しました。");
      }
    } else {
      try {
        ArrayList<ValueBaseRecord> array = writeBufferMap.get(vConfig.getValueUCd());
        if (array == null) {
          array = new ArrayList<ValueBaseRecord>();
          writeBufferMap.put(vConfig.getValueUCd(), array);
        }

        if (!isForceWrite) {
          ValueBaseRecord[] blockValues = this.protocol.getBlockWriteObject(vConfig, result);
          ValueBaseRecord[] resultValues = this.protocol.getWriteObject(vConfig, result, params);
          
          if (blockValues != null) for (ValueBaseRecord v : blockValues) array.add(v);
          if (resultValues != null) for (ValueBaseRecord v : resultValues) array.add(v);
        }
        
        // 書き込み対象件数の集計
        int arrayLength = 0;
        try {
          for (ValueBaseRecord e : array) {
            if (e instanceof ValueInsertRecord) {
              arrayLength++;
            }
            if (e instanceof ValueDeleteRecord) {
              ValueDeleteRecord d = (ValueDeleteRecord)e;
              if (!"RECNUM".equals(d.getDeleteType())) arrayLength++;
            }
          }
        } catch (Exception ex) {arrayLength = array.size();}
        
        // A forced write with no countable records writes nothing, even if RECNUM deletes are
        // pending.
        if ((isForceWrite && arrayLength != 0) || arrayLength >= databaseLogBufferNum) {
          ValueBaseRecord[] values = array.toArray(new ValueBaseRecord[0]);
          array.clear();
          
          ArrayList<ValueBaseRecord> tempArray = new ArrayList<ValueBaseRecord>();
          if (values != null) for (ValueBaseRecord v : values) tempArray.add(v);
          values = tempArray.toArray(new ValueBaseRecord[0]);
          
          if (timeStatus != null) timeStatus.setDiskTmStart(System.currentTimeMillis());
          XCDatabaseTrxFileSystem.writeTrxProcess(deviceConfig, vConfig, values);
          if (timeStatus != null) timeStatus.setDiskTmEnd(System.currentTimeMillis());
          
          tempArray.clear();
        }
      } catch (Exception ex) {
        throw new ProtocolFatalException("DEVTX-E0002", "LOG-TRXファイルの出力に失敗しました。");
      }
    }
  }
  
  /**
   * Marks the value for immediate polling. A timeout of -1 returns at once, 0 waits with no limit,
   * and a positive value waits up to that many milliseconds, checking every 100 ms. With 250,
   * checks near 0, 100 and 200 ms find time left, and the check near 300 ms throws
   * TimeoutException. Waiting also ends when the process stops. Unknown codes do nothing.
   */
  public void immediate(String valueUCd, int timeout) throws Exception {
    CycleTime cycleTm = null;
    synchronized (lockObject) {
      cycleTm = cycleMap.get(valueUCd);
    }
    if (cycleTm != null) {
      cycleTm.immediate();
      
      if (timeout == -1) return;
      try {
        long expire = System.currentTimeMillis() + timeout;
        
        while (isProcess && cycleTm.isImmediate()) {
          if (timeout != 0) {
            if (expire <= System.currentTimeMillis()) {
              throw new TimeoutException();
            }
          }
          Thread.sleep(100);
        }
      } catch (Exception ex) {
        throw ex;
      }
    }
  }
  
  /**
   * Queues non-empty record data for forwarding as {"v": data, "t": type code}. Only a Map with a
   * "records" list or a plain List is queued, and any other result is ignored. The buffer is then
   * written to a timestamped JSON file when the flush test passes.
   */
  private void notifyData(String deviceUCd, String valueUCd, Object resultData, EnumDataType dataType, boolean isForceWrite, boolean isImmWrite) throws Exception {
    // Blank device or value codes are ignored silently.
    if (deviceUCd == null || deviceUCd.length() == 0) return;
    if (valueUCd == null || valueUCd.length() == 0) return;
    
    ArrayList<Object> array = bufferMap.get(valueUCd);
    if (array == null) {
      array = new ArrayList<Object>();
      bufferMap.put(valueUCd, array);
    }
    
    if (!isForceWrite) {
      try {
        if (resultData instanceof Map) {
          @SuppressWarnings("unchecked")
          Map<String, Object> resultMap = (Map<String, Object>)resultData;
          
          if (resultMap.containsKey("records") && (resultMap.get("records") instanceof List)) {
            @SuppressWarnings("unchecked")
            List<Object> records = (List<Object>)resultMap.get("records");
            if (records.size() != 0) {
              HashMap<String, Object> data = new HashMap<String, Object>();
              data.put("v", resultData);
              data.put("t", dataType.getValue());
              
              array.add(data);
            }
          }
        } else if (resultData instanceof List) {
          List<Object> records = (List<Object>)resultData;
          if (records.size() != 0) {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("v", resultData);
            data.put("t", dataType.getValue());
            
            array.add(data);
          }
        }
      } catch (Exception ex) {ex.printStackTrace();}
    }
    
    try {
      XCAppManager appMng = XCAppManager.getInstance();
      // Flush window length in milliseconds, from application settings, defaulting to 5000.
      int expire = appMng.getIntAppConfig("xciot.device.notifyExpire",5000);
      
      // The first call opens the window; later windows restart only after a flush.
      if (notifyExpire == 0) {
        notifyExpire = System.currentTimeMillis() + expire;
      }
      // Estimated deep memory size of the buffered entries, used as a size trigger below.
      long arrayMemorySize = RamUsageEstimator.sizeOf(array);
      
      int arraySize = array.size();
      
      // && binds tighter than ||, so this reads ((forced or immediate or window over) and buffer
      // not empty) or more than 20 entries or over 32 MiB. For example, 21 entries flush even
      // inside the window, and a forced call with an empty buffer writes nothing.
      if (
          (isForceWrite ||
          (isImmWrite) ||
          (notifyExpire < System.currentTimeMillis())) && (array.size() != 0) || (arraySize > 20) || (arrayMemorySize > (long)(32 * 1024) * 1024)
      ) {
        // Restarts the flush window on each flush.
        notifyExpire = System.currentTimeMillis() + expire;
        
        String strTrxRootPath = appMng.getAppConfig("xciot.device.trx.path");
        
        File trxRootPath = new File(strTrxRootPath);
        File trxDevicePath = new File(trxRootPath, deviceUCd);
        File trxValuePath = new File(trxDevicePath, valueUCd);
        
        if (!trxValuePath.exists()) {
          FileUtils.forceMkdir(trxValuePath);
        }
        
        ObjectMapper mapper = new ObjectMapper();
        // Serialized before the lock is taken, so the file holds the buffer as it was at this
        // moment.
        byte[] bytes = mapper.writeValueAsBytes(array);
        
        XCFileLockManager lockMng = XCFileLockManager.getInstance();
        
        ArrayList<Object> dataArray = array;
        // Files go to trx root / device code / value code, named by the current epoch milliseconds
        // with ".json".
        File trxFile = new File(trxValuePath, System.currentTimeMillis() + ".json");
        // Held through a sibling ".lock" file; the buffer is cleared inside the callback only
        // after the write returns, so entries survive a failed write for the next flush.
        lockMng.exclusiveLock(trxFile.getAbsolutePath() + ".lock", true, 10000, () -> {
          FileUtils.writeByteArrayToFile(trxFile, bytes);
          
          dataArray.clear();
          
          return null;
        });
        
        // Asks the forward transfer manager to give this device priority now that a new file
        // exists.
        ForwardFileTransferManager.prioDeviceConfig(deviceUCd);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      // Any failure in the flush path becomes a fatal exception, which doProcess treats as a
      // reason to reset the connection.
      throw new ProtocolFatalException("DEVTX-E0003", "転送用TRXファイルの出力に失敗しました。");
    }
  }
}
