/*
 * Holds the values shown on a system information screen as a form bean: OS and XCG figures as
 * preformatted strings, memory and CPU figures as numbers for charts, disk volumes, and a tree of
 * task threads, device tasks and process threads. Every value is stored through a setter and read
 * back through a getter. Nothing here derives one field from another, so text and numeric forms of
 * the same figure stay consistent only if the caller sets both. Apart from the display-text
 * getters, no method computes anything.
 */
package jp.co.sysarex.apl.cmd.system;

import java.io.Serializable;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.sysarex.xc.webfw.ctrl.FormBean;

/**
 * システム情報画面の FormBean クラスです.
 */
public class Sys4000Bean extends FormBean {

	/**
     * シリアルバージョン UID.
     */
    private static final long serialVersionUID = -1058229977629175407L;

	///////////////////////////////////////////////////////////////
	// DB 項目定義

	/** 選択レコードキー. */
	public String returnKey = null;

	///////////////////////////////////////////////////////////////
	// リクエストパラメータ項目

	public String getReturnKey() {
		return returnKey;
	}

	/**
	 * Stores the key as given, null included; the field is also public, so it can be read or
	 * written without this setter.
	 */
	public void setReturnKey(String returnKey) {
		this.returnKey = returnKey;
	}

	///////////////////////////////////////////////////////////////
	// 画面表示用変数宣言部

	/** OS 種類 */
	private String osName;
	/** OS バージョン */
	private String osVersion;
	/** OS アーキテクチャ */
	private String osArchitecture;
	/** OS 使用可能な CPU 数 */
	private String osAvailableProcessors;
	/** OS システム負荷平均値  */
	private String osSystemLoadAverage;
	/** OS CPU 使用率 */
	private String osCpuLoad;
	/** OS メモリ総容量 */
	private String osTotalMemory;
	/** OS メモリ空き空き容量 */
	private String osFreeMemory;
	/** OS メモリ使用済み容量 */
	private String osUsedMemory;

	/** XCG 起動時間 */
	private String xcgStartTime;
	/** XCG アップ時間 */
	private String xcgUpTime;
	/** XCG CPU 使用率 */
	private String xcgCpuLoad;

	/** XCG バージョン */
	private String xcgVersion;

	/** ディスクボリューム情報 */
	private DiskVolumeBean xcgDiskVolume;

	/**
	 * Holds one disk volume twice over: as display strings (name, used, total, free) and as
	 * doubles for a chart and a rate. No setter updates any other field, so used, free, max and
	 * rate are not checked against each other.
	 */
	public static class DiskVolumeBean implements java.io.Serializable {
		/**
	     * シリアルバージョン UID
	     */
	    private static final long serialVersionUID = 7529132967493238442L;

	    /** XCG ディスク名 */
		private String diskDriveName;
		/** XCG ディスク使用済み容量 */
		private String diskUsedSpace;
		/** XCG ディスク総容量  */
		private String diskTotalSpace;
		/** XCG ディスク空き容量 */
		private String diskFreeSpace;


		/** ディスク使用済みパーセンテージ */
		private double diskUsedData;
		/** ディスク空きパーセンテージ */
		private double diskFreeData;
		/** ディスク総量 */
		private double diskMaxData;
		/** ディスク使用率 */
		private double diskUseRate;
		/** ディスク情報テクスト */
		private String diskText;
		/** ディスク使用率テクスト */
		private String diskUseRateText;

		public String getDiskDriveName() {
			return diskDriveName;
		}

		public void setDiskDriveName(String diskDriveName) {
			this.diskDriveName = diskDriveName;
		}

		public String getDiskFreeSpace() {
			return diskFreeSpace;
		}

		public void setDiskFreeSpace(String diskFreeSpace) {
			this.diskFreeSpace = diskFreeSpace;
		}

		public String getDiskUsedSpace() {
			return diskUsedSpace;
		}

		public void setDiskUsedSpace(String diskUsedSpace) {
			this.diskUsedSpace = diskUsedSpace;
		}

		public String getDiskTotalSpace() {
			return diskTotalSpace;
		}

		public void setDiskTotalSpace(String diskTotalSpace) {
			this.diskTotalSpace = diskTotalSpace;
		}

		/**
		 * Returns the stored total; it is not computed from used plus free data, and defaults to
		 * 0.0 until set.
		 */
		public double getDiskMaxData() {
			return diskMaxData;
		}

		public void setDiskMaxData(double diskMaxData) {
			this.diskMaxData = diskMaxData;
		}

		public void setDiskUsedData(double diskUsedData) {
			this.diskUsedData = diskUsedData;
		}

		public double getDiskUsedData() {
			return diskUsedData;
		}

		public double getDiskFreeData() {
			return diskFreeData;
		}

		public void setDiskFreeData(double diskFreeData) {
			this.diskFreeData = diskFreeData;
		}

		public double getDiskUseRate() {
			return diskUseRate;
		}

		public void setDiskUseRate(double diskUseRate) {
			this.diskUseRate = diskUseRate;
		}

		public String getDiskText() {
			return diskText;
		}

		public void setDiskText(String diskText) {
			this.diskText = diskText;
		}

		public String getDiskUseRateText() {
			return diskUseRateText;
		}

		public void setDiskUseRateText(String diskUseRateText) {
			this.diskUseRateText = diskUseRateText;
		}

	}

	/** ディスクボリューム情報の表示配列 */
	private DiskVolumeBean[] diskVolumeList;

	///////////////////////////////////////////////////////////////
	// 画面表示用変数のゲッター・セッター

	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getOsArchitecture() {
		return osArchitecture;
	}

	public void setOsArchitecture(String osArchitecture) {
		this.osArchitecture = osArchitecture;
	}

	public String getOsAvailableProcessors() {
		return osAvailableProcessors;
	}

	public void setOsAvailableProcessors(String osAvailableProcessors) {
		this.osAvailableProcessors = osAvailableProcessors;
	}

	public String getOsSystemLoadAverage() {
		return osSystemLoadAverage;
	}

	public void setOsSystemLoadAverage(String osSystemLoadAverage) {
		this.osSystemLoadAverage = osSystemLoadAverage;
	}

	public String getOsCpuLoad() {
		return osCpuLoad;
	}

	public void setOsCpuLoad(String osCpuLoad) {
		this.osCpuLoad = osCpuLoad;
	}

	public String getOsTotalMemory() {
		return osTotalMemory;
	}

	public void setOsTotalMemory(String osTotalMemory) {
		this.osTotalMemory = osTotalMemory;
	}

	public String getOsFreeMemory() {
		return osFreeMemory;
	}

	public void setOsFreeMemory(String osFreeMemory) {
		this.osFreeMemory = osFreeMemory;
	}

	public String getOsUsedMemory() {
		return osUsedMemory;
	}

	public void setOsUsedMemory(String osUsedMemory) {
		this.osUsedMemory = osUsedMemory;
	}

	/**
	 * Returns the array itself, not a copy, so changes to its elements are seen by the bean; it is
	 * null until setDiskVolumeList is called.
	 */
	public DiskVolumeBean[] getDiskVolumeList() {
		return diskVolumeList;
	}

	public void setDiskVolumeList(DiskVolumeBean[] diskVolumeList) {
		this.diskVolumeList = diskVolumeList;
	}

	public String getXcgVersion() {
		return xcgVersion;
	}

	public void setXcgVersion(String xcgVersion) {
		this.xcgVersion = xcgVersion;
	}

	/** Y軸メモリ最大値 */
	private double memoryMaxData;
	/** Y軸OSCPU最大値 */
	private int osCpuMaxData = 100;
	/** Y軸XCGCPU最大値 */
	private int xcgCpuMaxData = 100;

	/**
	 * Upper bound for the memory chart's Y axis; 0.0 until set, since no initialiser gives it
	 * another value.
	 */
	public double getMemoryMaxData() {
		return memoryMaxData;
	}

	public void setMemoryMaxData(double memoryMaxData) {
		this.memoryMaxData = memoryMaxData;
	}

	/**
	 * Reads a field declared further down the class; Java resolves fields regardless of
	 * declaration order, and the value is 0 until set.
	 */
	public int getOsCpuData() {
		return osCpuData;
	}

	public void setOsCpuData(int osCpuData) {
		this.osCpuData = osCpuData;
	}

	/**
	 * Returns 100 from the field initialiser unless setOsCpuMaxData has replaced it, so the CPU
	 * chart's Y axis tops out at 100 by default.
	 */
	public int getOsCpuMaxData() {
		return osCpuMaxData;
	}

	public void setOsCpuMaxData(int osCpuMaxData) {
		this.osCpuMaxData = osCpuMaxData;
	}

	/** OS メモリ使用済みデータ */
	private double memoryUsedData;
	/** OS メモリ空きデータ */
	private double memoryFreeData;

	public double getMemoryUsedData() {
		return memoryUsedData;
	}

	public void setMemoryUsedData(double memoryUsedData) {
		this.memoryUsedData = memoryUsedData;
	}

	public double getMemoryFreeData() {
		return memoryFreeData;
	}

	public void setMemoryFreeData(double memoryFreeData) {
		this.memoryFreeData = memoryFreeData;
	}

	/** OS メモリ情報テクスト */
	private String memoryText;
	public String getMemoryText() {
		return memoryText;
	}

	public void setMemoryText(String memoryText) {
		this.memoryText = memoryText;
	}

	/** OS メモリ使用率 */
	private double memoryUseRate;
	/** OS メモリ使用率テクスト */
	private String memoryUseRateText;


	/**
	 * The numeric rate and memoryUseRateText are separate fields; setting one leaves the other
	 * unchanged.
	 */
	public double getMemoryUseRate() {
		return memoryUseRate;
	}

	public void setMemoryUseRate(double memoryUseRate) {
		this.memoryUseRate = memoryUseRate;
	}

	public String getMemoryUseRateText() {
		return memoryUseRateText;
	}

	public void setMemoryUseRateText(String memoryUseRateText) {
		this.memoryUseRateText = memoryUseRateText;
	}

	public String getXcgStartTime() {
		return xcgStartTime;
	}

	public void setXcgStartTime(String xcgStartTime) {
		this.xcgStartTime = xcgStartTime;
	}

	public String getXcgUpTime() {
		return xcgUpTime;
	}

	public void setXcgUpTime(String xcgUpTime) {
		this.xcgUpTime = xcgUpTime;
	}

	public String getXcgCpuLoad() {
		return xcgCpuLoad;
	}

	public void setXcgCpuLoad(String xcgCpuLoad) {
		this.xcgCpuLoad = xcgCpuLoad;
	}

	/**
	 * A single volume kept apart from diskVolumeList; setting one does not affect the other.
	 */
	public DiskVolumeBean getXcgDiskVolume() {
		return xcgDiskVolume;
	}

	public void setXcgDiskVolume(DiskVolumeBean xcgDiskVolume) {
		this.xcgDiskVolume = xcgDiskVolume;
	}


	/** OS CPU負荷データ */
	private int osCpuData;

	/** XCG CPU負荷データ */
	private int xcgCpuData;

	public int getXcgCpuData() {
		return xcgCpuData;
	}

	public void setXcgCpuData(int xcgCpuData) {
		this.xcgCpuData = xcgCpuData;
	}

	/**
	 * Defaults to 100 through its initialiser, like the OS CPU maximum.
	 */
	public int getXcgCpuMaxData() {
		return xcgCpuMaxData;
	}

	public void setXcgCpuMaxData(int xcgCpuMaxData) {
		this.xcgCpuMaxData = xcgCpuMaxData;
	}

	/**
	 * Null until set, so code that iterates over the returned array must handle null.
	 */
	private TaskThread[] taskThreadList = null;

	public TaskThread[] getTaskThreadList() {
		return taskThreadList;
	}

	public void setTaskThreadList(TaskThread[] taskThreadList) {
		this.taskThreadList = taskThreadList;
	}

	/**
	 * Groups the device tasks that belong to one task code. threadNum is stored as passed in and
	 * is not derived from the size of deviceTaskList.
	 */
	public static class TaskThread implements java.io.Serializable {

		/**
	     * シリアルバージョン UID
	     */
	    private static final long serialVersionUID = 7529132967493238442L;

		/**
		 * The only constructor, so every instance starts with a code, a name and a thread count;
		 * deviceTaskList is already an empty ArrayList from its initialiser.
		 */
		public TaskThread(String taskCd, String taskName, int threadNum){
			this.taskCd = taskCd;
			this.taskName = taskName;
			this.threadNum = threadNum;
		}
		private String taskCd = null;
		private String taskName = null;
		private int threadNum = 0;
		private List<DeviceTask> deviceTaskList = new ArrayList<DeviceTask>();

		public String getTaskCd() {
			return taskCd;
		}
		public void setTaskCd(String taskCd) {
			this.taskCd = taskCd;
		}
		public String getTaskName() {
			return taskName;
		}
		public void setTaskName(String taskName) {
			this.taskName = taskName;
		}
		public int getThreadNum() {
			return threadNum;
		}
		public void setThreadNum(int threadNum) {
			this.threadNum = threadNum;
		}
		public List<DeviceTask> getDeviceTaskList() {
			return deviceTaskList;
		}
		/**
		 * Replaces the list wholesale; if null is passed, later calls to addDeviceTask and
		 * getTaskListNum throw NullPointerException, because neither method recreates the list.
		 */
		public void setDeviceTaskList(List<DeviceTask> deviceTaskList) {
			this.deviceTaskList = deviceTaskList;
		}

		/**
		 * Appends without checking for null elements or duplicates, so adding the same DeviceTask
		 * twice counts it twice.
		 */
		public void addDeviceTask(DeviceTask deviceTask){
			this.deviceTaskList.add(deviceTask);
		}

		/**
		 * Returns the number of device tasks in the list, for example 3 after three addDeviceTask
		 * calls, and 0 for an empty list.
		 */
		public int getTaskListNum(){
			if(deviceTaskList.size() != 0){
				return deviceTaskList.size();
			}else{
				return 0;
			}
		}
	}

	/**
	 * Describes one device's run: identifiers, a start time in epoch milliseconds, three
	 * independent status flags, and the process threads working for it.
	 */
	public static class DeviceTask implements Serializable {
		private String deviceUCd = null;
		private String deviceName = null;
		private long startTime = 0;
		private boolean isStartup = false;
		private boolean isRunnable = false;
		private boolean isError = false;
		private List<ProcessThread> processThreadList = new ArrayList<ProcessThread>();

		public String getDeviceUCd() {
			return deviceUCd;
		}
		public void setDeviceUCd(String deviceUCd) {
			this.deviceUCd = deviceUCd;
		}
		public String getDeviceName() {
			return deviceName;
		}
		public void setDeviceName(String deviceName) {
			this.deviceName = deviceName;
		}
		public long getStartTime() {
			return startTime;
		}
		public void setStartTime(long startTime) {
			this.startTime = startTime;
		}

		/**
		 * A start time of 0 means none has been recorded and yields "--"; any other value is read
		 * as epoch milliseconds and formatted as yy/MM/dd HH:mm:ss in the JVM default time zone. A
		 * new formatter is built on each call, so no SimpleDateFormat instance is shared between
		 * threads.
		 */
		public String getStartTimeStr() {
			String startTimeStr = null;
			if(startTime == 0){
				startTimeStr = "--";
			}else{
				SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
				startTimeStr = sdf.format(new Date(startTime));
			}
			return startTimeStr;
		}
		public boolean isStartup() {
			return isStartup;
		}
		public void setStartup(boolean isStartup) {
			this.isStartup = isStartup;
		}
		public boolean isRunnable() {
			return isRunnable;
		}
		public void setRunnable(boolean isRunnable) {
			this.isRunnable = isRunnable;
		}
		public boolean isError() {
			return isError;
		}
		public void setError(boolean isError) {
			this.isError = isError;
		}
		public List<ProcessThread> getProcessThreadList() {
			return processThreadList;
		}
		public void setProcessThreadList(List<ProcessThread> processThreadList) {
			this.processThreadList = processThreadList;
		}

		/**
		 * Recreates the list when it is null, for example after setProcessThreadList(null), so
		 * adding always succeeds; duplicates are kept.
		 */
		public void addProcessThreadList(ProcessThread processThread) {
			if(processThreadList == null){
				processThreadList = new ArrayList<ProcessThread>();
			}
			this.processThreadList.add(processThread);
		}

		/**
		 * Returns the list size directly; if the list was set to null and nothing has been added
		 * since, this throws NullPointerException.
		 */
		public int doProcessNum(){
			return processThreadList.size();
		}
	}

	/**
	 * Per-thread figures for a device task. Each numeric field has a raw getter plus a Str getter
	 * that formats it for display; the formatting is done when the getter is called and nothing is
	 * cached.
	 */
	public static class ProcessThread implements Serializable {
		private long threadId = 0;
		private String taskId = null;
		private String taskName = null;
		private int cycleTime = 0;
		private long startTime = 0;
		private long runnableTime =0;
		private int runnableCount = 0;
		private long cpuTime = 0;
		private long diskTime = 0;
		private long networkWaitTime = 0;
		/** 処理区間使用率 */
		private double sectionUseRate = 0;

		public long getThreadId() {
			return threadId;
		}
		public void setThreadId(long threadId) {
			this.threadId = threadId;
		}
		public String getTaskName() {
			return taskName;
		}
		public void setTaskName(String taskName) {
			this.taskName = taskName;
		}
		public int getCycleTime() {
			return cycleTime;
		}
		public void setCycleTime(int cycleTime) {
			this.cycleTime = cycleTime;
		}

		/**
		 * Formats with the default locale's number format, so 12345 becomes "12,345" under an
		 * English locale; the grouping separator changes with the locale.
		 */
		public String getCycleTimeStr() {
			return NumberFormat.getNumberInstance().format(cycleTime);
		}

		public String getTaskId() {
			return taskId;
		}
		public void setTaskId(String taskId) {
			this.taskId = taskId;
		}
		public long getStartTime() {
			return startTime;
		}
		public void setStartTime(long startTime) {
			this.startTime = startTime;
		}
		public long getRunnableTime() {
			return runnableTime;
		}
		public void setRunnableTime(long runnableTime) {
			this.runnableTime = runnableTime;
		}
		public int getRunnableCount() {
			return runnableCount;
		}
		public void setRunnableCount(int runnableCount) {
			this.runnableCount = runnableCount;
		}

		/**
		 * Same locale-dependent formatting as the cycle time: a count of 1000 shows as "1,000"
		 * under an English locale.
		 */
		public String getRunnableCountStr() {
			return NumberFormat.getNumberInstance().format(runnableCount);
		}

		public long getCpuTime() {
			return cpuTime;
		}
		public void setCpuTime(long cpuTime) {
			this.cpuTime = cpuTime;
		}

		/**
		 * Formats the long value as stored, with no unit conversion; 2500000 shows as "2,500,000"
		 * under an English locale.
		 */
		public String getCpuTimeStr() {
			return NumberFormat.getNumberInstance().format(cpuTime);
		}

		public long getDiskTime() {
			return diskTime;
		}
		public void setDiskTime(long diskTime) {
			this.diskTime = diskTime;
		}

		public String getDiskTimeStr() {
			return NumberFormat.getNumberInstance().format(diskTime);
		}

		public long getNetworkWaitTime() {
			return networkWaitTime;
		}
		public void setNetworkWaitTime(long networkWaitTime) {
			this.networkWaitTime = networkWaitTime;
		}

		public String getNetworkWaitTimeStr() {
			return NumberFormat.getNumberInstance().format(networkWaitTime);
		}

		/**
		 * Same rule as DeviceTask.getStartTimeStr, 0 gives "--", but adds milliseconds (.SSS) to
		 * the format.
		 */
		public String getStartTimeStrFormat(){
			String startTimeStr = null;
			if(startTime == 0){
				startTimeStr = "--";
			}else{
				SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd HH:mm:ss.SSS");
				startTimeStr = sdf.format(new Date(startTime));
			}
			return startTimeStr;
		}

		public double getSectionUseRate() {
			return sectionUseRate;
		}
		public void setSectionUseRate(double sectionUseRate) {
			this.sectionUseRate = sectionUseRate;
		}

		/**
		 * Joins Java's default text form of the double with "%" and does no rounding: 12.5 gives
		 * "12.5%", 50 gives "50.0%", and 100.0 / 3 shows every digit.
		 */
		public String getSectionUseRateStr(){
			return sectionUseRate + "%";
		}

	}

	/**
	 * A device-task list owned by the form itself, separate from the lists inside each TaskThread;
	 * it starts empty rather than null.
	 */
	private List<DeviceTask> deviceTaskList = new ArrayList<DeviceTask>();

	public List<DeviceTask> getDeviceTaskList() {
		return deviceTaskList;
	}

	public void setDeviceTaskList(List<DeviceTask> deviceTaskList) {
		this.deviceTaskList = deviceTaskList;
	}

	/**
	 * Appends with no null or duplicate check, and throws NullPointerException if
	 * setDeviceTaskList(null) was called first.
	 */
	public void addDeviceTaskList(DeviceTask deviceTask) {
		this.deviceTaskList.add(deviceTask);
	}

}
