/*
 * Represents one result row as an insertion-ordered map from column name to value. Alongside the
 * map it holds a store-issued unique key, an optional group key and the arrays of order and having
 * values that callers set.
 */
package jp.co.sysarex.apl.common.dbm.sql;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class XCSqlDataRecord extends LinkedHashMap<String,Object> {
	private static final long serialVersionUID = -1674753628336716581L;	private final long uniqueKey;
	private final BigInteger groupKey;
	private Object[] orderValues = null;
	private Object[] havingValues = null;

	/**
	 * Without a store the unique key is 0 and the group key is BigInteger.ZERO; the store
	 * constructor below leaves the group key null.
	 */
	public XCSqlDataRecord() {
		this.uniqueKey = 0;
		groupKey = BigInteger.ZERO;
	}

	public XCSqlDataRecord(XCSqlDataStore dataStore) {
		this.uniqueKey = dataStore.getRecordUniqueKey();
		this.groupKey = null;
	}

	public XCSqlDataRecord(XCSqlDataStore dataStore,BigInteger groupKey) {
		this.uniqueKey = dataStore.getRecordUniqueKey();
		this.groupKey = groupKey;
	}

	public BigInteger getGroupKey() {
		return this.groupKey;
	}

	public long getUniqueKey() {
		return this.uniqueKey;
	}

	/**
	 * Position follows insertion order, so after put("id"), put("v") and put("null"), index 1
	 * returns the v value. The values are copied into a new list on every call.
	 */
	public Object get(int idx) {
		List<Object> list = new ArrayList<Object>(values());
		return list.get(idx);
	}

	public Object[] getOrderValues() {
		return orderValues;
	}

	public void setOrderValues(Object[] orderValues) {
		this.orderValues = orderValues;
	}

	/**
	 * Throws NullPointerException until setOrderValues has been called.
	 */
	public Object getOrderValue(int idx) {
		return orderValues[idx];
	}

	public Object[] getHavingValues() {
		return havingValues;
	}

	public void setHavingValues(Object[] havingValues) {
		this.havingValues = havingValues;
	}

	public Object getHavingValue(int idx) {
		return havingValues[idx];
	}
}
