/*
 * Holds one snapshot of server and JVM metrics, which MaintenanceManager.getMaintenanceBean builds
 * and fills and callers then only read. Most setters are package-private, so code outside this
 * package reads the values through the public getters.
 */
package jp.co.sysarex.apl.cmd.system;

/**
 * サーバのベンチデータ.
 *
 */
public class MaintenanceBean {

	private String osName;
	/**
	 * System-wide CPU load from the platform bean, or -1 when the detailed OS bean is not
	 * available.
	 */
	private double osCpuLoad;
	/**
	 * CPU load of this JVM process, following the same -1 rule as osCpuLoad.
	 */
	private double appCpuLoad;

	private String appVersion;
	private String appRevision;
	private String appDBVersion;

	/**
	 * Physical memory figures; each one is -1 when the detailed OS bean is not available.
	 */
	private MtcMemoryBean memoryInfo;
	/**
	 * Heap usage, where total is the heap maximum and free is total minus used.
	 */
	private MtcMemoryBean jvmHeapMemoryInfo;
	private MtcMemoryBean jvmNonHeapMemoryInfo;

	/**
	 * Space figures for the partition that holds the configured application root path.
	 */
	private MtcDiskBean appDiskInfo;

	/** アプリケーション起動時間(ms) */
	private long appStartTime;
	/** アプリケーション起動時間(ms) */
	private long appUpTime;

	private String arch;

	/**
	 * Processor count reported to the JVM when the snapshot was taken.
	 */
	private int availableProcessors;
	/** アプリケーションルートディレクトリパス */
	private String appRootPath;

	/**
	 * Wall-clock milliseconds stamped after all other readings, so it marks when the snapshot was
	 * completed.
	 */
	private long time;

	public MaintenanceBean()
	{
	}

	public MtcDiskBean getAppDiskInfo()
	{
		return appDiskInfo;
	}
	void setAppDiskBean(MtcDiskBean appDiskInfo) {
		this.appDiskInfo = appDiskInfo;
	}

	public String getOsName() {
		return osName;
	}
	void setOsName(String osName) {
		this.osName = osName;
	}

	public double getOsCpuLoad() {
		return osCpuLoad;
	}
	void setOsCpuLoad(double osCpuLoad) {
		this.osCpuLoad = osCpuLoad;
	}

	public double getAppCpuLoad() {
		return appCpuLoad;
	}
	void setAppCpuLoad(double appCpuLoad) {
		this.appCpuLoad = appCpuLoad;
	}

	public String getAppVersion() {
		return appVersion;
	}
	void setAppVersion(String xcgVersion) {
		appVersion = xcgVersion;
	}

	public MtcMemoryBean getMemoryInfo() {
		return memoryInfo;
	}
	void setMemoryBean(MtcMemoryBean memoryInfo) {
		this.memoryInfo = memoryInfo;
	}

	public long getAppStartTime() {
		return appStartTime;
	}
	void setAppStartTime(long appStartTime) {
		this.appStartTime = appStartTime;
	}

	public long getAppUpTime() {
		return appUpTime;
	}
	void setAppUpTime(long appUpTime) {
		this.appUpTime = appUpTime;
	}

	public String getArch() {
		return arch;
	}
	public void setArch(String arch) {
		this.arch = arch;
	}

	public int getAvailableProcessors() {
		return availableProcessors;
	}
	public void setAvailableProcessors(int availableProcessors) {
		this.availableProcessors = availableProcessors;
	}

	public String getAppRevision() {
		return appRevision;
	}
	public void setAppRevision(String appRevision) {
		this.appRevision = appRevision;
	}

	public String getAppDBVersion() {
		return appDBVersion;
	}
	public void setAppDBVersion(String appDBVersion) {
		this.appDBVersion = appDBVersion;
	}

	public String getAppRootPath() {
		return appRootPath;
	}
	public void setAppRootPath(String appRootPath) {
		this.appRootPath = appRootPath;
	}

	public MtcMemoryBean getJvmHeapMemoryInfo() {
		return jvmHeapMemoryInfo;
	}
	void setJvmHeapMemoryInfo(MtcMemoryBean jvmHeapMemoryInfo) {
		this.jvmHeapMemoryInfo = jvmHeapMemoryInfo;
	}

	public MtcMemoryBean getJvmNonHeapMemoryInfo() {
		return jvmNonHeapMemoryInfo;
	}
	void setJvmNonHeapMemoryInfo(MtcMemoryBean jvmNonHeapMemoryInfo) {
		this.jvmNonHeapMemoryInfo = jvmNonHeapMemoryInfo;
	}

	public long getTime()
	{
		return time;
	}
	public void setTime( long time )
	{
		this.time = time;
	}

}
