/*
 * Holds free, used and total memory in bytes. The setters are package-private, so only code in
 * this package can fill it, while the public getters let other callers read it. The values are
 * stored separately and nothing checks that they add up.
 */
package jp.co.sysarex.apl.cmd.system;

/**
 * メモリ情報Bean
 *
 */
public class MtcMemoryBean {

	/** 空きメモリ容量(Byte) */
	private long memoryFreeSpace;
	/** 使用メモリ容量(Byte) */
	private long memoryUsedSpace;
	/** 全体メモリ容量(Byte) */
	private long memoryTotalSpace;

	public long getMemoryFreeSpace() {
		return memoryFreeSpace;
	}

	void setMemoryFreeSpace(long memoryFreeSpace) {
		this.memoryFreeSpace = memoryFreeSpace;
	}

	public long getMemoryUsedSpace() {
		return memoryUsedSpace;
	}

	void setMemoryUsedSpace(long memoryUsedSpace) {
		this.memoryUsedSpace = memoryUsedSpace;
	}

	public long getMemoryTotalSpace() {
		return memoryTotalSpace;
	}

	void setMemoryTotalSpace(long memoryTotalSpace) {
		this.memoryTotalSpace = memoryTotalSpace;
	}

}
