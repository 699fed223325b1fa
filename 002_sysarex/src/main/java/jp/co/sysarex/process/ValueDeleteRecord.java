/*
 * Delete request that names its target in one of three ways, depending on the constructor: by
 * field name and value, by a key hashed from key values, or by a record number with deleteType
 * "RECNUM". Fields that the chosen constructor does not set stay null.
 */
package jp.co.sysarex.process;

import java.math.BigDecimal;

public class ValueDeleteRecord extends ValueBaseRecord {

	private static final long serialVersionUID = -5760275230287467507L;

	private String deleteType = null;
	private String fieldName = null;
	private BigDecimal key = null;
	private Object value = null;

	public ValueDeleteRecord(String fieldName, Object value) {
		this.fieldName = fieldName;
		this.value = value;
	}

	public ValueDeleteRecord(Object[] keyValues, Object value) throws Exception {
		// Only key and value are set here; fieldName and deleteType stay null.
		this.key = ValueBaseRecord.getKeyHash(keyValues);
		this.value = value;
	}

	/**
	 * A Long argument selects this constructor over the (String, Object) one, but the same number
	 * passed as an Object does not.
	 */
	public ValueDeleteRecord(String fieldName, Long stockRecordNum) {
		this.deleteType = "RECNUM";
		this.fieldName = fieldName;
		this.value = stockRecordNum;
	}

	public String getDeleteType() {
		return deleteType;
	}

	public String getFieldName() {
		return fieldName;
	}

	public BigDecimal getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}

}
