/*
 * Holds records in an in-memory list and acts as both its own Iterable and Iterator, so every
 * iteration shares one cursor that only reset() rewinds. It also issues per-store record keys from
 * an atomic counter. open and close do nothing here.
 */
package jp.co.sysarex.apl.common.dbm.sql;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

public class XCSqlDataStore  implements Iterator<XCSqlDataRecord>,Iterable<XCSqlDataRecord>{
	private AtomicLong counter = new AtomicLong();
	private ArrayList<XCSqlDataRecord> array = new ArrayList<XCSqlDataRecord>();
	private int cnt=0;

	protected long getRecordUniqueKey() {
		// Keys start at 1 for the first record and wrap to 0 after Long.MAX_VALUE; updateAndGet
		// gives each concurrent caller a distinct value.
		long uniqueKey = counter.updateAndGet(current -> (current == Long.MAX_VALUE) ? 0 : current + 1);
		return uniqueKey;
	}

	public void add(XCSqlDataRecord... list) {
        for (XCSqlDataRecord v : list) {
			array.add(v);
		}
	}

	public void add(ArrayList<XCSqlDataRecord> array) {
		for (XCSqlDataRecord v : array) {
			this.array.add(v);
		}
	}

	public long size() {
		return array.size();
	}

	public void reset() {
		cnt=0;
	}

	public void open() throws Exception {
		open(null);
	}

	/**
	 * データストアで使うリソースをオープンする
	 * @throws Exception
	 */
	public void open(XCSqlExecuteParams params) throws Exception {
	}

	/**
	 * データストアで使うリソースをクローズする
	 * @throws Exception
	 */
	public void close() throws Exception {
	}

	@Override
	public boolean hasNext() {
        if(array.size() > cnt) {
        	return true;
        }
		return false;
	}

	@Override
	public XCSqlDataRecord next() {
		XCSqlDataRecord result = array.get(cnt);
		cnt++;
		return result;
	}

	@Override
	public Iterator<XCSqlDataRecord> iterator() {
		return this;
	}
}
