/*
 * Builds the system status screen from maintenance data. doExecute either sends a "back" command
 * to the screen saved under the return key, or fills the form bean through setInfo and forwards it
 * to the "sys4000" JSP. setInfo is public so that Sys4001View can fill the same bean for its JSON
 * reply. setMaintenanceInfo reads one MaintenanceBean snapshot and passes parts of it to
 * setMemoryInfo and setDiskInfo. Each of these turns raw numbers into display text, chart values
 * and usage rates. A negative measurement is treated as unmeasurable.
 */
package jp.co.sysarex.apl.cmd.system;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.process.ProcessTimeStatus;
import jp.co.sysarex.process.device.DeviceProcess;
import jp.co.sysarex.process.device.DeviceProcessManager;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.SessionBean;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

public class Sys4000View extends ActionCommand {
  private static String CLASSNAME = Sys4000View.class.getName();
 
 /**
  * メイン処理メソッドです。
  *
  * @param requestContext リクエストコンテキストです。
  * @param responseContext レスポンスコンテキストです。
  * @param formBean Sys4000Beanです。
  * @param forwardManager 転送情報管理です。
  * @return ForwardMessage 転送先情報です。
  * @throws CommandExecuteException 実行時例外です。
 */
  public ForwardMessage doExecute(RequestContext requestContext,
                                  ResponseContext responseContext,
                                  FormBean formBean,
                                  ForwardMessageManager forwardManager)
  throws CommandExecuteException {
    String METHODNAME = "doExecute";

    XCWebLog.info("START");

    // outBean is the same object as inBean, so every setter below writes into the form that came
    // with the request.
    Sys4000Bean inBean  = (Sys4000Bean)formBean;
    Sys4000Bean outBean = inBean;

    if (outBean == null) {
      outBean = new Sys4000Bean();
    }

    // When no return key is set yet, the key of the previous session is used, so that a later
    // "back" can find the calling screen.
    if (outBean.getReturnKey() == null) {
      outBean.setReturnKey(inBean.getPrevSessionKey());
    }

    XCAppManager apMng = XCAppManager.getInstance();

    // For "back", the session bean stored under the return key is looked up. Its pending command
    // action is cleared so the target screen does not run it again, and the browser is redirected
    // to that screen's action path with its saved form. If no session bean is found, the normal
    // screen is rendered instead.
    if (inBean.isCommandAction("back")) {
      SessionBean sessionBean = getSessionBean(inBean.getReturnKey());
      if (sessionBean != null) {
        sessionBean.inBean.clearCommandAction();
        ForwardMessage forward = forwardManager.getRedirectForwardMessage(sessionBean.action.path, sessionBean.inBean);
        
        XCWebLog.info("END");
        return forward;
      }
    }

    // The bean must be filled before the JSP forward, because the view reads its values from
    // outBean.
    setInfo(outBean, requestContext);

    ForwardMessage forward = forwardManager.getJspForwardMessage("sys4000", outBean);

    XCWebLog.info("END");

    return forward;
  }

  public static void setInfo(Sys4000Bean outBean, RequestContext requestContext) {
    setMaintenanceInfo(outBean, requestContext);
  }

  /**
   * Reads the current MaintenanceBean from the MaintenanceManager singleton and copies the OS
   * name, application version, CPU loads, memory, disk, start time and uptime into the bean.
   */
  private static void setMaintenanceInfo(Sys4000Bean outBean, RequestContext requestContext) {
    XCAppManager apMng = XCAppManager.getInstance();

    MaintenanceManager mtcMng = MaintenanceManager.getInstance();
    MaintenanceBean info = mtcMng.getMaintenanceBean();

    outBean.setOsName(info.getOsName());
    outBean.setXcgVersion(info.getAppVersion());

    // The load fraction is scaled to a percent and truncated: 0.237 gives 23 and "23%". A negative
    // load, for example -1.0, gives -100. That value shows the 測定不能 text and sets the chart
    // maximum to -1, which marks the value as unmeasured.
    int sysCpuLoad = (int)(info.getOsCpuLoad() * 100);
    int appCpuLoad = (int)(info.getAppCpuLoad() * 100);
    outBean.setOsCpuLoad((sysCpuLoad<0)?"測定不能":sysCpuLoad + "%");
    outBean.setXcgCpuLoad((appCpuLoad<0)?"測定不能":appCpuLoad + "%");
    outBean.setOsCpuData(sysCpuLoad);
    outBean.setOsCpuMaxData((sysCpuLoad<0)?-1:100);
    outBean.setXcgCpuData(appCpuLoad);
    outBean.setXcgCpuMaxData((appCpuLoad<0)?-1:100);

    setMemoryInfo(outBean, info.getMemoryInfo(), requestContext);
    setDiskInfo(outBean, info.getAppDiskInfo(), requestContext);

    // Milliseconds are split by taking the fractional remainder at each step. 5,400,000 ms is 1.5
    // h, so h=1, m=30 and s=0, shown as "1時間30分0秒". Hours do not wrap at 24.
    long upTime = info.getAppUpTime();
    long h = (long)((double)upTime / 1000 / 60 / 60);
    long m = (long)(((double)upTime / 1000 / 60 / 60 - h) * 60);
    long s = (long)(((((double)upTime / 1000 / 60 / 60 - h) * 60) - m) * 60);
    // The start time is shown to the millisecond. A new formatter is built on each call.
    outBean.setXcgStartTime(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(info.getAppStartTime()));
    outBean.setXcgUpTime(h + "時間" + m + "分" + s + "秒");
  }

  /**
   * Byte counts are turned into whole megabytes by integer division, which truncates.
   */
  private static void setMemoryInfo(Sys4000Bean bean, MtcMemoryBean info, RequestContext requestContext) {
    long systemTotalMemory = info.getMemoryTotalSpace() / 1024 / 1024;
    long systemFreeMemory = info.getMemoryFreeSpace() / 1024 / 1024;
    long systemUsedMemory = info.getMemoryUsedSpace() / 1024 / 1024;

    // The "MB" suffix is added outside the conditional, so an unmeasured value reads as "測定不能MB".
    bean.setOsTotalMemory(((systemTotalMemory<0)?"測定不能":systemTotalMemory) + "MB");
    bean.setOsFreeMemory(((systemFreeMemory<0)?"測定不能":systemFreeMemory) + "MB");
    bean.setOsUsedMemory(((systemUsedMemory<0)?"測定不能":systemUsedMemory) + "MB");

    // The chart values use -1 for an unmeasured quantity, the same marker as the CPU maximum.
    bean.setMemoryMaxData((systemTotalMemory<0)?-1:systemTotalMemory);
    bean.setMemoryFreeData((systemFreeMemory<0)?-1:systemFreeMemory);
    bean.setMemoryUsedData((systemUsedMemory<0)?-1:systemUsedMemory);

    BigDecimal useRate =  null;

    // A rate is computed only when both total and used are non-negative; free is not checked. For
    // used 3072 and total 8192, the rate is 37.5, cut to "37.50 %", and the text is "5120MB /
    // 8192MB".
    if ((systemTotalMemory >= 0) && (systemUsedMemory >= 0)) {
      bean.setMemoryText(bean.getOsFreeMemory() + " / " + bean.getOsTotalMemory());

      useRate = new BigDecimal(((double)systemUsedMemory / (double)systemTotalMemory) * 100);
      useRate = useRate.setScale(2, BigDecimal.ROUND_DOWN);

      bean.setMemoryUseRate(useRate.doubleValue());
      bean.setMemoryUseRateText(useRate + " %");
    } else {
      // When memory cannot be measured, the rate is pinned to 0 with the text "0.00 %".
      bean.setMemoryText("測定不能");

      bean.setMemoryUseRate(0);
      bean.setMemoryUseRateText("0.00 %");
    }
  }

  /**
   * Reports one volume under a fixed label. Each byte count is divided by 1024 three times as a
   * double and truncated to two decimals.
   */
  private static void setDiskInfo(Sys4000Bean bean, MtcDiskBean disk, RequestContext requestContext) {

    Sys4000Bean.DiskVolumeBean systemVolume = new Sys4000Bean.DiskVolumeBean(); 

    systemVolume.setDiskDriveName("システム領域");

    // For example, 123.456 GiB becomes 123.45, and a whole value such as 200 prints as "200.0GB"
    // because a double is concatenated.
    double total = new BigDecimal((double)disk.getDiskTotalSpace() / 1024 / 1024 / 1024).setScale(2, BigDecimal.ROUND_DOWN).doubleValue();
    double free = new BigDecimal((double)disk.getDiskFreeSpace() / 1024 / 1024 / 1024).setScale(2, BigDecimal.ROUND_DOWN).doubleValue();
    double used = new BigDecimal((double)disk.getDiskUsedSpace() / 1024 / 1024 / 1024).setScale(2, BigDecimal.ROUND_DOWN).doubleValue();

    systemVolume.setDiskTotalSpace(total + "GB");
    systemVolume.setDiskFreeSpace(free + "GB");
    systemVolume.setDiskUsedSpace(used + "GB");

    systemVolume.setDiskMaxData(total);
    systemVolume.setDiskUsedData(used);
    systemVolume.setDiskFreeData(free);

    BigDecimal useRate = null;

    // The rate uses the already truncated figures. Used 50.0 of total 200.0 gives 25.00. The text
    // comes from doubleValue, so it reads "25.0 %", unlike the memory text "37.50 %".
    useRate = new BigDecimal(((double)used / (double)total) * 100);

    useRate = useRate.setScale(2, BigDecimal.ROUND_DOWN);

    // The disk text is free over total, for example "150.0GB / 200.0GB".
    systemVolume.setDiskText(systemVolume.getDiskFreeSpace() + " / " + systemVolume.getDiskTotalSpace());

    systemVolume.setDiskUseRate(useRate.doubleValue());
    systemVolume.setDiskUseRateText(useRate.doubleValue() + " %");

    bean.setXcgDiskVolume(systemVolume);
  }

  /**
   * Builds four TaskThread entries into an array on the bean; only the first is given device
   * tasks. Each thread count comes from application config and defaults to 0 when the key is
   * absent.
   */
  private static void setTaskThreadInfo(Sys4000Bean bean, RequestContext requestContext) {
    XCAppManager appMng = XCAppManager.getInstance();

    ArrayList<Sys4000Bean.TaskThread> taskThreadList = new ArrayList<Sys4000Bean.TaskThread>();

    bean.setDeviceTaskList(new ArrayList<Sys4000Bean.DeviceTask>());

    Sys4000Bean.TaskThread taskThread = new Sys4000Bean.TaskThread("deviceThread", "機器データ取得", appMng.getIntAppConfig("xciot.device.threadNum", 0));

    DeviceProcessManager procMng = DeviceProcessManager.getInstance();
    HashMap<String, DeviceProcess> processMap = procMng.getProcessMap();

    DeviceManager devMng = DeviceManager.getInstance();

    String key = null;
    ProcessTimeStatus status = null;
    Sys4000Bean.ProcessThread processThread = null;
    DeviceProcess process = null;
    Sys4000Bean.DeviceTask deviceTask = null;

/**
 * 機器マネージャ
 * deviceCode key
 * 機器プロセラッサ
 * 機器設定情報
 *
 */

    Iterator<String> deviceProcessItr = processMap.keySet().iterator();
    // One DeviceTask per device process key, holding the process start time and runnable flag. If
    // reading the device config fails, the error is printed, config stays null, and the device and
    // value names stay unset.
    while (deviceProcessItr.hasNext()) {

      key = deviceProcessItr.next();
      deviceTask = new Sys4000Bean.DeviceTask();

      process = processMap.get(key);
      deviceTask.setStartTime(process.getProcessStartTm());
      deviceTask.setRunnable(process.isRunnable());

      DeviceConfig config = null;

      try {
        config = devMng.readDeviceConfig(key);

        deviceTask.setDeviceName(config.getConfigName());
      } catch (Exception e) {
        e.printStackTrace();
      }
  
      HashMap<String, ProcessTimeStatus> processTimeMap = process.getProcessTimeMap();
System.out.println(processTimeMap.size());
      Iterator<String> processTimeItr = processTimeMap.keySet().iterator();
      // One ProcessThread per value key of the process's time map. The task name comes from the
      // matching value config when one exists.
      while (processTimeItr.hasNext()) {
        String vKey = processTimeItr.next();
        processThread = new Sys4000Bean.ProcessThread();
        processThread.setTaskId(vKey);
  
        if (config != null) {
          DeviceValueConfig vConfig = config.getDeviceValueConfig(vKey);
  
          if (vConfig != null) {
            processThread.setTaskName(vConfig.getValueName());
          }
        }

        status = processTimeMap.get(vKey);
  
        // With no status for a key, the thread carries only its task id.
        if (status != null) {
          processThread.setRunnableCount(status.getCount());
          processThread.setStartTime(status.getStartTm());
          processThread.setCycleTime(status.getCycleTm());
  
          processThread.setCpuTime(status.getTotalCpuTm());
          processThread.setDiskTime(status.getTotalDiskTm());
          processThread.setNetworkWaitTime(status.getTotalNetworkTm());
  
          ProcessTimeStatus.TimeStatus timeStatus = status.getRecentTimeStatus();
          processThread.setCpuTime(timeStatus.getCpuTm());
          processThread.setDiskTime(timeStatus.getDiskTm());
          processThread.setNetworkWaitTime(timeStatus.getNetworkTm());
System.out.println(timeStatus.toString());

          processThread.setSectionUseRate(status.getSectionUseRate());
        }
        deviceTask.addProcessThreadList(processThread);
      }
      // Each device task is added both to the bean's list and to the device thread entry.
      bean.addDeviceTaskList(deviceTask);
      taskThread.addDeviceTask(deviceTask);
    }

    taskThreadList.add(taskThread);

    // The other three entries carry only an id, a label and their configured thread count.
    taskThread = new Sys4000Bean.TaskThread("forwardThread", "転送データ送信", appMng.getIntAppConfig("xciot.forward.threadNum", 0));
    taskThreadList.add(taskThread);

    taskThread = new Sys4000Bean.TaskThread("databaseThread", "XC-Connectデータ保存", appMng.getIntAppConfig("xciot.path.database.cmd.thread.num", 0));
    taskThreadList.add(taskThread);

    taskThread = new Sys4000Bean.TaskThread("forwardChainFileThread", "転送連携データ書き出し", appMng.getIntAppConfig("xciot.forward.xcc.threadNum", 0));
    taskThreadList.add(taskThread);

    bean.setTaskThreadList(taskThreadList.toArray(new Sys4000Bean.TaskThread[0]));
  }

 /**
  * チェックメソッドです。
  *
  * @param requestContext リクエストコンテキストです。
  * @param responseContext レスポンスコンテキストです。
  * @param formBean Sys4000Beanです。
  * @param errorMap エラー情報です。
  * @param forwardManager 転送情報管理です。
  * @return ForwardMessage 転送先情報です。
  * @throws ValidateException チェック時例外です。
 */
  public ForwardMessage doValidate(RequestContext requestContext,
                                   ResponseContext responseContext,
                                   FormBean formBean,
                                   ErrorMap errorMap,
                                   ForwardMessageManager forwardManager)
  throws ValidateException {
    // No checks are made; the method always returns null.
    String METHODNAME = "doValidate";

    XCWebLog.info("START");

    ForwardMessage forward = null;

    XCWebLog.info("END");
    return forward;
  }



}
