/*
 * Moves JSON transfer files from each device value's folder into the folder of every forward data
 * entry bound to that device value. The work runs on one scheduled background thread. init builds
 * the singleton, whose XCFileDispatcher fires every second after a two-second start delay; each
 * due pass first handles requested priority devices, then one device in round-robin order. For
 * each value folder the dispatcher copies the name-sorted files under an exclusive lock and then
 * deletes them. updateDeviceConfig and prioDeviceConfig reach the dispatcher through synchronized
 * flags and a map, and shutdown stops the executor.
 */
package jp.co.sysarex.process.forward;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jp.co.sysarex.apl.cmd.XCConnectManager;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.common.utils.XCFileLockManager;
import jp.co.sysarex.apl.common.utils.XCFileUtils;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardDataConfig;
import jp.co.sysarex.config.forward.ForwardManager;
import jp.co.sysarex.process.AccessLogManager;
import jp.co.sysarex.process.EnumLogEventType;
import jp.co.sysarex.process.EnumLogResultType;

import org.apache.commons.io.FileUtils;

public class ForwardFileTransferManager {
  private static ForwardFileTransferManager instance = null;
  
  private ScheduledExecutorService dispatcherExecutor = null;
  
  private XCFileDispatcher fileDispatcher = null;
  
  /**
   * Names each scheduler thread FTSchT[n], where n counts the threads this factory has made,
   * starting at 1.
   */
  private ThreadFactory threadFactory = new ThreadFactory() {
    private ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    private Long threadNo = 0L;
    
    @Override
    public Thread newThread(Runnable run) {
      Thread thread = defaultFactory.newThread(run);
      
      synchronized (threadNo) {
        threadNo = threadNo + 1;
      }
      
      thread.setName(new StringBuilder("FTSchT[")
          .append(threadNo)
          .append("]").toString());
      
      return thread;
    }
  };
  
  /**
   * Only names ending in .json, with that exact case, are picked up as transfer files.
   */
  private FilenameFilter filter = new FilenameFilter() {

    @Override
    public boolean accept(File dir, String name) {
      if (name.endsWith(".json") == true) {        
        return true;
      }
      return false;
    }
  };
  
  /**
   * The scheduled task. It caches the device and forward configs between passes and reloads them
   * on the first pass or when a forced update is requested.
   */
  protected class XCFileDispatcher implements Runnable {
    
    private DeviceConfig[] deviceConfigList = null;
    
    private ForwardConfig[] forwardConfigList = null;
    
    /**
     * Device codes to handle before the round-robin device, kept in request order. The code is
     * both key and value, so repeated requests collapse into one entry.
     */
    private LinkedHashMap<String, String> prioDeviceMap = new LinkedHashMap<>();
    
    private boolean isStopProcess = false;
    
    private boolean isForceUpdate = false;
    
    private boolean isPrioUpdate = false;
    
    /**
     * Set true after each reload and cleared by setForceUpdate; updateDeviceConfig polls it to
     * learn when the reload is done.
     */
    private boolean isUpdateComplete = false;
    
    /**
     * Index of the device the next pass dispatches in round-robin order.
     */
    private int counter = 0;
    
    /**
     * A pass does nothing until this time, unless a forced or priority update is pending.
     */
    private long expire = System.currentTimeMillis() + 1000;
    
    @Override
    public void run() {
      
      if (isStopProcess == true) {
        return; 
      }
      
      // The executor already waits one second between runs, and this gate adds a second wait
      // measured from the end of the last pass. A forced update or a priority request skips the
      // gate.
      if (expire <= System.currentTimeMillis() 
          || isForceUpdate == true
          || isPrioUpdate == true) {
      } else {
        return;
      }
      
      try {
        doProcess();
      } catch (Exception ex) {
        // Exceptions are printed and swallowed here. A task that throws out of run would stop
        // scheduleWithFixedDelay from scheduling any later runs.
        ex.printStackTrace();
      }
      
      expire = System.currentTimeMillis() + 1000;
    }
    
    /**
     * Synchronized with setForceUpdate, prioDevice and isUpdateComplete, so those calls wait while
     * a pass is dispatching files.
     */
    private synchronized void doProcess() throws Exception {
      
      if (this.deviceConfigList == null 
          || this.isForceUpdate == true) {
        DeviceManager devMng = DeviceManager.getInstance();
        ForwardManager frdMng = ForwardManager.getInstance();
        ForwardProcessManager frdProcMng = ForwardProcessManager.getInstance();
        
        this.deviceConfigList = devMng.getDeviceConfigList();
        this.forwardConfigList = frdMng.getForwardConfigList();
        
        // A forward whose process is running is replaced by the config that process uses, when one
        // is returned, so that copies follow the live settings.
        for (int i = 0; i < forwardConfigList.length; i++) {
          ForwardConfig forward = forwardConfigList[i];
          String forwardUCd = forward.getConfigUCd();
          if (frdProcMng.isStartup(forwardUCd) == true) {
            ForwardConfig execForward = frdProcMng.getProcessForwardConfig(forwardUCd);
            if (execForward != null) {
              forwardConfigList[i] = execForward;
            }
          }
        }
        
        // Wraps counter into the new device count; for example, counter 5 with 3 devices becomes
        // 2. A count of 0 is treated as 1 to avoid dividing by zero.
        int size = this.deviceConfigList.length;
        size = size == 0 ? 1 : size;
        this.counter = this.counter % size;
        
        this.isForceUpdate = false;
        // The update counts as complete once the configs are reloaded, before any file is
        // dispatched in this pass.
        this.isUpdateComplete = true;
      }
      if (this.isStopProcess == true) {
        return; 
      }
      if (this.deviceConfigList.length == 0) {
        return; 
      }
      
      // Turns the requested codes into configs in request order. A code that matches no device is
      // dropped.
      ArrayList<DeviceConfig> array = new ArrayList<>();
      for (String key : this.prioDeviceMap.keySet()) {
        for (int i = 0; i < this.deviceConfigList.length; i++) {
          DeviceConfig deviceConfig = this.deviceConfigList[i];
          if (deviceConfig.getConfigUCd().equals(key) == true) {
            array.add(deviceConfig);
            break;
          }
        }
      }
      // Each request is used once; later requests wait for a later pass.
      prioDeviceMap.clear();
      
      // A failure on one priority device is swallowed, so the remaining priority devices and the
      // round-robin step still run.
      for (int i = 0; i < array.size(); i++) {
        try {
          long dtm1 = System.currentTimeMillis();

          DeviceConfig deviceConfig = array.get(i);
          this.dispatchFile(deviceConfig);
          
          long dtm2 = System.currentTimeMillis();

          XCConnectManager.notifyForwardFileProcess(deviceConfig.getConfigUCd(), Thread.currentThread().getId(), Thread.currentThread().getName(), dtm2 - dtm1);
        } catch (Exception ex) {
        }
      }
      
      // Restarts at the first device after the last one; for example, with 3 devices a counter of
      // 3 becomes 0.
      if (this.counter > this.deviceConfigList.length - 1) {
        this.counter = 0;
      }
      DeviceConfig devConfig = this.deviceConfigList[this.counter];
      this.counter++;

      long dtm1 = System.currentTimeMillis();
      
      // Unlike the priority loop, this call is not guarded, so an exception skips the timing
      // notice and is caught in run.
      this.dispatchFile(devConfig);

      long dtm2 = System.currentTimeMillis();
      
      XCConnectManager.notifyForwardFileProcess(devConfig.getConfigUCd(), Thread.currentThread().getId(), Thread.currentThread().getName(), dtm2 - dtm1);
    }
    
    /**
     * Each value code of the device maps to the folder <device trx path>/<device code>/<value
     * code>. A value whose folder does not exist is skipped.
     */
    private void dispatchFile(DeviceConfig devConfig) throws Exception {
      XCAppManager appMng = XCAppManager.getInstance();
      String strDevTrxTopPath = appMng.getAppConfig("xciot.device.trx.path");
      
      String deviceUCd = devConfig.getConfigUCd();
      
      File devTrxPath = new File(strDevTrxTopPath, deviceUCd);
      
      XCFileLockManager lockMng = XCFileLockManager.getInstance();
      
      Map<String, DeviceValueConfig> deviceValueMap = devConfig.getDeviceValueMap();
      for (String valueUCd : deviceValueMap.keySet()) {
        File devValTrxPath = new File(devTrxPath, valueUCd);

        if (devValTrxPath.exists() == false) {
          continue;  
        }
        
        ArrayList<Path> fileArray = new ArrayList<Path>();
        
        File[] files = devValTrxPath.listFiles(filter);
        for (File f : files) {
          fileArray.add(Paths.get(f.getAbsolutePath()));
        }

        if (fileArray.size() == 0) {
          continue;
        }
        
        // Sorting by file name fixes which file is held back and the order in which files are
        // copied.
        fileArray.sort(new Comparator<Path>() {
          @Override
          public int compare(Path f1, Path f2) {
            return f1.getFileName().compareTo(f2.getFileName());
          }
        });
        
        // the last file in name order is left for a later pass
        if (fileArray.size() != 1) {
          // A single file is processed right away. For a.json, b.json and c.json, only a and b are
          // copied, and c waits.
          fileArray.remove(fileArray.size() - 1);
        }
        File targetTrxFile = fileArray.get(0).toFile();
        // The lock is named after the first file of the batch with .lock appended. processFile
        // either returns true or throws, and any result other than true leaves the source files in
        // place for a later pass.
        boolean result = (boolean)lockMng.exclusiveLock( 
            targetTrxFile.getAbsolutePath() + ".lock",
            true,
            500,
            () -> {
              return processFile(devConfig, deviceUCd, valueUCd, fileArray);
            });
        if (result == false) {
          continue;
        }
        
        // Deletes the batch from the last name to the first, and only after the copies to every
        // matching forward have finished.
        for (int i = 0; i < fileArray.size(); i++) {
          File deleteFile = fileArray.get(fileArray.size() - 1 - i).toFile();
          
          XCFileUtils.delete(null, deleteFile);
        }
      }
    }
    
    /**
     * Copies every file of the batch into <forward trx path>/<forward code>/<data code>, once for
     * each data entry of each forward bound to this device and value. Each copy is logged as a
     * success or a failure. The first failure is rethrown, which stops the remaining copies; files
     * already copied stay where they were copied.
     */
    public boolean processFile(DeviceConfig devConfig, String deviceUCd, String valueUCd, ArrayList<Path> fileArray) throws Exception {
      XCAppManager appMng = XCAppManager.getInstance();
      ForwardProcessManager frdProcMng = ForwardProcessManager.getInstance();
      
      DeviceValueConfig vConfig = devConfig.getDeviceValueConfig(valueUCd);
      String deviceName = devConfig.getConfigName();
      String deviceValueName = vConfig.getValueName();
      
      String strFrdTrxTopPath = appMng.getAppConfig("xciot.forward.trx.path");
      
      for (ForwardConfig forward : this.forwardConfigList) {
        if (deviceUCd.equals(forward.getDeviceConfigUCd()) == true 
            && valueUCd.equals(forward.getDeviceValueUCd()) == true) {
        } else {
          continue;
        }

        String forwardUCd = forward.getConfigUCd();
        String configName = forward.getConfigName();
        File frdTrxPath = new File(strFrdTrxTopPath, forwardUCd);
        
        Map<String, ForwardDataConfig> forwardDataMap = forward.getForwardDataMap();
        for (String dataUCd : forwardDataMap.keySet()) {
          
          ForwardDataConfig dataConfig = forward.getForwardDataConfig(dataUCd);

          String dataName = dataConfig.getDataName();
          String notifyType = dataConfig.getStrConfig("notifyType");
          
          String transTitle = new StringBuilder()
              .append(deviceName)
              .append(":")
              .append(deviceValueName)
              .append("->")
              .append(configName)
              .append(":")
              .append(dataName)
              .toString();
          
          // Data entries with notifyType "0" receive files only while their forward process is
          // running; entries of any other type receive them regardless.
          if ("0".equals(notifyType) == true) {
            if (frdProcMng.isStartup(forwardUCd) == false) {
              continue;
            }
          }
          
          File frdDatTrxPath = new File(frdTrxPath, dataUCd);
          
          if (frdDatTrxPath.exists() == false) {
            // forceMkdir also creates any missing parent folders.
            FileUtils.forceMkdir(frdDatTrxPath);
          }

          for (Path path : fileArray) {
            File srcFile = path.toFile();
            
            // The destination keeps the source file name, and FileUtils.copyFile overwrites a file
            // that already exists there.
            File dstFile = new File(frdDatTrxPath, srcFile.getName());
            
            try {
              FileUtils.copyFile(srcFile, dstFile);
              AccessLogManager.addLog(EnumLogEventType.TYPE_FILETRANS, EnumLogResultType.SUCCESS, forward, new StringBuilder().append("転送成功[")
                  .append(transTitle)
                  .append("]")
                  .toString());
              
            } catch (Exception ex) {
              AccessLogManager.addLog(EnumLogEventType.TYPE_FILETRANS, EnumLogResultType.ERROR_FATAL, forward, new StringBuilder().append("転送失敗[")
                  .append(transTitle)
                  .append("]")
                  .toString());
              throw ex;
            }
          }
        }
      }
      
      return true;
    }
    
    /**
     * Clears the completion flag first, so a waiting caller sees true only after the next reload.
     */
    public synchronized void setForceUpdate(boolean isForceUpdate) {
      this.isUpdateComplete = false;
      this.isForceUpdate = isForceUpdate;
    }
    
    public synchronized boolean isUpdateComplete() {
      return this.isUpdateComplete;
    }
    
    /**
     * Marks the device for the next pass and lets that pass skip the one-second gate.
     */
    public synchronized void prioDevice(String deviceUCd) {
      this.prioDeviceMap.put(deviceUCd, deviceUCd);
      this.isPrioUpdate = true;
    }
  }
  
  private ForwardFileTransferManager() {
    this.fileDispatcher = new XCFileDispatcher();
    
    // One thread runs the passes with a fixed delay, so passes never overlap. The first pass
    // starts after 2000 ms, and each later pass starts 1000 ms after the previous one ends.
    this.dispatcherExecutor = Executors.newScheduledThreadPool(1, this.threadFactory);
    this.dispatcherExecutor.scheduleWithFixedDelay(this.fileDispatcher, 2000, 1000, TimeUnit.MILLISECONDS);
  }
  
  public static void init() {
    // Must run before updateDeviceConfig or prioDeviceConfig, which throw while no instance
    // exists.
    instance = new ForwardFileTransferManager();
  }
  
  /**
   * Waits up to 10 seconds for a running pass to finish, then forces a stop and waits another 10
   * seconds. If the wait is interrupted, it forces a stop and restores the thread's interrupt
   * flag.
   */
  public static void shutdown() {
    try {
      instance.dispatcherExecutor.shutdown();
      if (instance.dispatcherExecutor.awaitTermination(10, TimeUnit.SECONDS) == false) {
        instance.dispatcherExecutor.shutdownNow();
        if (instance.dispatcherExecutor.awaitTermination(10, TimeUnit.SECONDS) == false) {
          XCWebLog.info("EXECUTER did not terminate");
        }
      }
    } catch (InterruptedException ie) {
      instance.dispatcherExecutor.shutdownNow();
      Thread.currentThread().interrupt();
    }
    instance.dispatcherExecutor = null;
  }

  /**
   * Requests a config reload and blocks until it is done, checking every 100 ms; with a timeout of
   * 3000 ms that is about 30 checks. Running out of time and being interrupted both end in a
   * TimeoutException.
   */
  public static void updateDeviceConfig(int timeout) throws Exception {
    if (instance == null || instance.fileDispatcher == null) {
      throw new Exception("instance is null");
    }
    instance.fileDispatcher.setForceUpdate(true);
    
    long expire = System.currentTimeMillis() + timeout;
    while(instance.fileDispatcher.isUpdateComplete() == false) {
      if (expire <= System.currentTimeMillis()) {
        throw new TimeoutException();
      }

      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        throw new TimeoutException();
      }
    }
  }
  
  /**
   * Queues the device for dispatch at the start of the next pass, ahead of the round-robin device.
   */
  public static void prioDeviceConfig(String deviceUCd) throws Exception {
    if (instance == null || instance.fileDispatcher == null) {
      throw new Exception("instance is null");
    }
    instance.fileDispatcher.prioDevice(deviceUCd);
  }
}
