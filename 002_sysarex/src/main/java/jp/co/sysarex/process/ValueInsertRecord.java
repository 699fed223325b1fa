/*
 * Insert request pairing a value with a BigDecimal key, which is either given directly or computed
 * from key values.
 */
package jp.co.sysarex.process;

import java.math.BigDecimal;

public class ValueInsertRecord extends ValueBaseRecord {

	private static final long serialVersionUID = 5997117790825795185L;

	private BigDecimal key = null;
	private Object value = null;

	public ValueInsertRecord(BigDecimal key, Object value) {
		this.key = key;
		this.value = value;
	}

	public ValueInsertRecord(Object[] keyValues, Object value) throws Exception {
		// getKeyHash throws on a key part of an unsupported type, so construction fails before any
		// field is set.
		this.key = ValueBaseRecord.getKeyHash(keyValues);
		this.value = value;
	}

	public BigDecimal getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}

}
