/*
 * Holds a table of column definitions and records as plain maps, so Jackson writes it as JSON and
 * reads it back. A column maps "name", "priKey" and "type"; a record maps each column name to a
 * small map holding either a field name under "fn" or a value under "fv". The string constructor
 * parses JSON into a temporary instance and copies its two lists. toJsonString serializes through
 * the getters, so testValueObject is written as well.
 */
package jp.co.sysarex.apl.common.xcc;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class DeviceDataConvert implements Serializable {
	private static final long serialVersionUID = -7649742508201313857L;

	/**
	 * Being a LinkedHashMap, it becomes a JSON object with keys in insertion order; the
	 * no-argument constructor lets Jackson create it when reading the columns list.
	 */
	public static class DeviceDataColumn extends LinkedHashMap<String, Object> {
		private static final long serialVersionUID = 4792462047309931394L;
		public DeviceDataColumn() {
		}
		public DeviceDataColumn(String name, boolean isPriKey,String columnType) {
			this.put("name",name);
			this.put("priKey", isPriKey);
			this.put("type", columnType);
		}
	}
	
	/**
	 * After a JSON round trip, "fv" numbers come back as the default ObjectMapper number types,
	 * not BigDecimal.
	 */
	public static class DeviceDataRecord extends LinkedHashMap<String, Object> {
		private static final long serialVersionUID = -4631712800473411938L;
		//コンストラクタメソッド
		public static DeviceDataRecord create() {
			return new DeviceDataRecord();
		}
		// フィールド設定（列名指定）
		public DeviceDataRecord setField(String columnName, String field) {
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("fn", field);
			// Each setter replaces the whole entry for the column, so a later setValue discards an
			// earlier setField on the same name and vice versa.
			this.put(columnName, map);
			return this;
		}
		// フィールド値設定
		public DeviceDataRecord setValue(String columnName, String value) {
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("fv", value);
			this.put(columnName, map);
			return this;
		}

		// フィールド値設定 BigDecimal
		public DeviceDataRecord setValue(String columnName, BigDecimal value) {
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("fv", value);
			this.put(columnName, map);
			return this;
		}

		// フィールド値設定 int
		public DeviceDataRecord setValue(String columnName, int value) {
			// The value goes through its decimal string, e.g. 42 becomes "42" and then BigDecimal
			// 42.
			return setValue(columnName, new BigDecimal(value + ""));
		}

		// フィールド値設定 long
		public DeviceDataRecord setValue(String columnName, long value) {
			return setValue(columnName, new BigDecimal(value + ""));
		}

		// フィールド値設定 float
		public DeviceDataRecord setValue(String columnName, float value) {
			// Going through the string keeps the printed form: 0.1f becomes "0.1" and so exactly
			// 0.1, not the binary expansion new BigDecimal(0.1f) would give; NaN or Infinity
			// yields a string BigDecimal rejects with NumberFormatException.
			return setValue(columnName, new BigDecimal(value + ""));
		}

		// フィールド値設定 double
		public DeviceDataRecord setValue(String columnName, double value) {
			return setValue(columnName, new BigDecimal(value + ""));
		}

	}

	private ArrayList<DeviceDataColumn> columns = new ArrayList<DeviceDataColumn>();
	private ArrayList<DeviceDataRecord> records = new ArrayList<DeviceDataRecord>();
	/**
	 * Not copied by the JSON constructor, so a value read from JSON is lost there.
	 */
	private Object testValueObject = null;

	// コンストラクタ
	public DeviceDataConvert() {
	}

	// コンストラクタ
	public DeviceDataConvert(String jsonString) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		DeviceDataConvert result = mapper.readValue(jsonString, new TypeReference<DeviceDataConvert>() {
		});
		// If the JSON has no "columns" or "records" key, the temporary instance keeps its empty
		// list and that is what gets copied.
		this.columns = result.columns;
		this.records = result.records;
	}

	public void addColumn(DeviceDataColumn column) {
		this.columns.add(column);
	}

	public void addRecord(DeviceDataRecord record) {
		this.records.add(record);
	}

	/**
	 * Returns the live list, so changes made by the caller change this object.
	 */
	public ArrayList<DeviceDataColumn> getColumns() {
		return this.columns;
	}

	public void setColumns(ArrayList<DeviceDataColumn> columns) {
		this.columns = columns;
	}

	public ArrayList<DeviceDataRecord> getRecords() {
		return this.records;
	}

	public void setRecords(ArrayList<DeviceDataRecord> records) {
		this.records = records;
	}

	public Object getTestValueObject() {
		return testValueObject;
	}

	public void setTestValueObject(Object testValueObject) {
		this.testValueObject = testValueObject;
	}

	public String toJsonString() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		// Properties come from the getters: columns, records and testValueObject.
		String json = mapper.writeValueAsString(this);
		return json;
	}

}
