/*
 * Carries one protocol command: its name, a Serializable parameter, optional read parameters, and
 * the outcome fields for result, error flag, exception and timeout flag. A ReentrantLock and its
 * condition let one thread block in waitComplete until another thread calls setComplete, which
 * wakes all waiters.
 */
package jp.co.sysarex.process.forward.protocol;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <B>[機能]</B> 転送プロトコル用コマンド<BR>
 * <B>[解説]</B><BR>
 */
public class ForwardProtocolCommand implements Serializable {

	private static final long serialVersionUID = -7015210554325628697L;
	private String command = null;
	private Object paramValue = null;
	private Object result = null;
	private boolean isComplete = false;
	private boolean isError = false;
	private boolean isTimeout = false;
	private ForwardProtocolReadParams params = null;
	private Exception exception = null;
	/**
	 * Guards changes to isComplete and the condition; the outcome setters below do not take this
	 * lock.
	 */
	private ReentrantLock lockObject = new ReentrantLock();
	private Condition condition1 = lockObject.newCondition();

	public ForwardProtocolCommand(String command, Serializable paramValue) {
		this.command = command;
		this.paramValue = paramValue;
	}

	public ForwardProtocolCommand(String command, Serializable paramValue, ForwardProtocolReadParams params) {
		this.command = command;
		this.paramValue = paramValue;
		this.params = params;
	}

	/**
	 * <B>[機能] </B>完了を待ちます<BR>
	 * 
	 * @param expire 期日
	 * @return true:完了、false:完了待ちタイムアウト
	 */
	public boolean waitComplete(long expire) {
		// Under the lock it returns true once the command is complete; otherwise it waits up to
		// 200 ms, then compares the clock with expire, an absolute time in epoch milliseconds. The
		// deadline is checked right after each wait, before completion is checked again, so expire
		// = now + 1000 allows about five waits when no signal arrives. An interrupt or other
		// exception returns false without setting the timeout flag.
		try {
			lockObject.lock();
			while (true) {
				if (isComplete()) {
					return true;
				}
				condition1.await(200, TimeUnit.MILLISECONDS);
				if (System.currentTimeMillis() >= expire) {
					setTimeout(true);
					return false;
				}
			}
		} catch (Exception ex) {
			return false;
		} finally {
			lockObject.unlock();
		}
	}

	/**
	 * <B>[機能] </B>完了を設定します<BR>
	 * <P>
	 * </P>
	 */
	public void setComplete() {
		try {
			lockObject.lock();
			isComplete = true;
			// signalAll wakes every waiter at once, instead of leaving them to the 200 ms poll.
			condition1.signalAll();
		} finally {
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

	public ForwardProtocolReadParams getParams() {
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

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public boolean isTimeout() {
		return isTimeout;
	}

	public void setTimeout(boolean isTimeout) {
		this.isTimeout = isTimeout;
	}

}
