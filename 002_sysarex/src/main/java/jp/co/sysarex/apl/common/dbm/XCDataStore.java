/*
 * Holds one opened MVStore with its file name and the lock that guards access to it.
 */
package jp.co.sysarex.apl.common.dbm;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;

import org.h2.mvstore.MVStore;

public class XCDataStore {

	public MVStore dataStore = null;
	public String fileName = null;
	public Lock lock = null;
	
	public XCDataStore(String fileName, Lock lock) {
		this.fileName = fileName;
		this.lock = lock;
	}
	
	protected void lock() {
		lock.lock();
	}
	
	protected void tryLock(int timeout) throws Exception {
		// Waits up to timeout milliseconds and throws TimeoutException if the lock is not
		// acquired.
		if(!lock.tryLock(timeout, TimeUnit.MILLISECONDS))
			throw new TimeoutException("DBファイルの読み取りロックでタイムアウトが発生しました。");
	}
	
	protected void unlock() {
		lock.unlock();
	}
	protected boolean isReadOnly() {
		// Requires setDataStore to have been called first.
		return dataStore.isReadOnly();
	}
	
	protected void setDataStore(MVStore dataStore) {
		this.dataStore = dataStore;
	}
}
