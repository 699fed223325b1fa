/*
 * Holds one disk's path name and its free, used and total capacity in bytes. The setters are
 * package-private, so only classes in this package can fill it, while the public getters let any
 * caller read it. The three sizes are stored independently, and nothing checks that used plus free
 * equals total.
 */
package jp.co.sysarex.apl.cmd.system;

/**
 * ディスク情報Bean
 *
 */
public class MtcDiskBean {

	/** ディスクパス名 */
	private String diskPathName;
	/** 空き容量(Byte) */
	private long diskFreeSpace;
	/** 使用容量(Byte) */
	private long diskUsedSpace;
	/** ディスク全体容量(Byte) */
	private long diskTotalSpace;

	public String getDiskPathName() {
		return diskPathName;
	}

	void setDiskPathName(String diskPathName) {
		this.diskPathName = diskPathName;
	}

	public long getDiskFreeSpace() {
		return diskFreeSpace;
	}

	void setDiskFreeSpace(long diskFreeSpace) {
		this.diskFreeSpace = diskFreeSpace;
	}

	public long getDiskUsedSpace() {
		return diskUsedSpace;
	}

	void setDiskUsedSpace(long diskUsedSpace) {
		this.diskUsedSpace = diskUsedSpace;
	}

	public long getDiskTotalSpace() {
		return diskTotalSpace;
	}

	void setDiskTotalSpace(long diskTotalSpace) {
		this.diskTotalSpace = diskTotalSpace;
	}

}
