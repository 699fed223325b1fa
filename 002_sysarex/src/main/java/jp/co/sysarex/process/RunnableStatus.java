/*
 * Holds a thread's id, its name and a process time, all set together by the constructor.
 */
package jp.co.sysarex.process;

public class RunnableStatus {


	public long currentProcessTm = 0;
	public long currentThreadId = 0;
	public String currentThreadName = null;

	public RunnableStatus(long currentThreadId, String currentThreadName, long currentProcessTm) {
		this.currentThreadId = currentThreadId;
		this.currentThreadName = currentThreadName;
		this.currentProcessTm = currentProcessTm;
	}

}
