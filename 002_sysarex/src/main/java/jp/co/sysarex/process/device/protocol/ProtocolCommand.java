/*
 * Carries one device command and its parameter between a requesting thread and the thread that
 * runs it. The runner stores the result, error flag or exception and then calls setComplete, which
 * wakes any thread blocked in waitComplete on the shared lock. The requester checks isTimeout,
 * isError and getResult after waitComplete returns.
 */
package jp.co.sysarex.process.device.protocol;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * デバイス実行コマンドのオブジェクト
 */
public class ProtocolCommand implements Serializable {
	private static final long serialVersionUID = -7015210554325628697L;
	private String command = null;
	private Object paramValue = null;
	private Object result = null;
	private boolean isConnect = false;
	private boolean isComplete = false;
	private boolean isError = false;
	private boolean isTimeout = false;
	private ProtocolReadParams params = null;
	private Exception exception = null;
	private ReentrantLock lockObject = new ReentrantLock();
	private Condition condition1 = lockObject.newCondition();
	public ProtocolCommand(String command, Serializable paramValue) {
		this.command = command;
		this.paramValue = paramValue;
	}
	public ProtocolCommand(String command, Object paramValue, ProtocolReadParams params) {
		this.command = command;
		this.paramValue = paramValue;
		this.params = params;
	}
	public boolean isConnect() {
		return isConnect;
	}
	public void setConnect(boolean isConnect) {
		this.isConnect = isConnect;
	}
	/**
	 * 完了まで待機します。
	 * @return true=完了:false=タイムアウト
	 */
	public boolean waitComplete(long expire) {
		// expire is an absolute time in epoch milliseconds. The wait polls in 200 ms steps, so a
		// timeout is noticed up to 200 ms late, and completion is still seen even if a signal is
		// missed.
		try {
			lockObject.lock();
			while (!this.isComplete()) {
				condition1.await(200, TimeUnit.MILLISECONDS);
				if (System.currentTimeMillis() >= expire) {
					this.setTimeout(true);
					return false;
				}
			}
			return true;
		}
		catch (Exception ex) {
			// An interrupt also returns false, but without setting the timeout flag.
			return false;
		}
		finally {
			lockObject.unlock();
		}
	}
	public void setComplete() {
		try {
			lockObject.lock();
			// Set under the lock so a waiter cannot check the flag and then miss this signal.
			isComplete = true;
			condition1.signalAll();
		}
		finally {
			lockObject.unlock();
		}
	}
	public boolean isComplete() {
		return isComplete;
	}
	public String getCommand() {
		return command;
	}
	public Object getParamValue() {
		return paramValue;
	}
	public ProtocolReadParams getParams() {
		return params;
	}
	public Object getResult() {
		return result;
	}
	public void setResult(Object result) {
		this.result = result;
	}
	public boolean isError() {
		return isError;
	}
	public void setError(boolean isError) {
		this.isError = isError;
	}
	public boolean isTimeout() {
		return isTimeout;
	}
	public void setTimeout(boolean isTimeout) {
		this.isTimeout = isTimeout;
	}
	public Exception getException() {
		return exception;
	}
	public void setException(Exception exception) {
		this.exception = exception;
	}
}
