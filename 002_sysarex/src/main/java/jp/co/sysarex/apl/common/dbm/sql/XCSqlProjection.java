/*
 * Base for projection steps: subclasses turn joined input rows into result records, and this class
 * keeps them in objectMap in insertion order, keyed by each record's unique key. process() calls
 * projection(), treats null as filtered out, stores the record and enforces the record limit,
 * while isLimit() reports when offset plus limit records are held.
 */
package jp.co.sysarex.apl.common.dbm.sql;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public abstract class XCSqlProjection {
	/**
	 * A record whose unique key is already present replaces the earlier one without raising the
	 * count.
	 */
	private LinkedHashMap<Long, XCSqlDataRecord> objectMap = new LinkedHashMap<>();
	private XCSqlDataStore dataStore = null;
	protected boolean isProjectionLimit = false;
	protected int limit = -1;
	protected int offset = 0;

	public XCSqlProjection(XCSqlDataStore dataStore1) {
		dataStore = dataStore1;
	}
	
	public XCSqlDataRecord process(LinkedHashMap<String, XCSqlDataRecord> joinMap, XCSqlExecuteParams params) throws Exception {
		XCSqlDataRecord record = projection(joinMap, params);
		if (record == null) {
			return null; // where句でfilterされた場合
		}
		objectMap.put(record.getUniqueKey(), record);

		// filterの後でレコード数の上限をチェックする
		if (params.getRecordLimit() != 0 && objectMap.size() > params.getRecordLimit()) {
			throw new XCSqlException("抽出レコードが多すぎます。条件を指定して結果を減らしてください。");
		}
		return record;
	}
	
	public XCSqlDataRecord createNewRecord() {
		return new XCSqlDataRecord(dataStore);
	}
	
	public XCSqlDataRecord createNewRecord(BigInteger groupKey) {
		return new XCSqlDataRecord(dataStore, groupKey);
	}
	
	public void setOffset(int offset1) {
		offset = offset1;
	}
	
	public void setLimit(int limit1) {
		limit = limit1;
	}
	
	public boolean isLimit() {
		if (isProjectionLimit == false) {
			return false;
		}
		// With offset 10 and limit 10, isLimit becomes true once 20 records are held.
		if (limit == 0 || objectMap.size() < offset + limit) {
			return false;
		}
		return true;
	}

	public ArrayList<XCSqlDataRecord> getArray() {
		return new ArrayList<>(objectMap.values());
	}
	
	public abstract XCSqlDataRecord groupBy(XCSqlExecuteParams params) throws Exception;
	public abstract XCSqlDataRecord projection(LinkedHashMap<String, XCSqlDataRecord> joinMap, XCSqlExecuteParams params) throws Exception;
	public abstract ArrayList<XCSqlDataRecord> afterProcess(ArrayList<XCSqlDataRecord> subList, XCSqlExecuteParams params) throws Exception;

	public void setProjectionLimit(boolean isProjectionLimit1) {
		isProjectionLimit = isProjectionLimit1;
	}

	public boolean isProjectionLimit() {
		return isProjectionLimit;
	}
}
