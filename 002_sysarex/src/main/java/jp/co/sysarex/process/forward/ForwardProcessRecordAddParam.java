/*
 * Keeps an ordered set of named add-parameters, each holding a key, a parameter-type code, a value
 * and a value-type code, all stored as strings taken from the two enums. addParams stores an entry
 * under its key, and the getters read one field of the entry for a given key. A repeated key
 * replaces the earlier entry but keeps its first position, and each getter returns null for an
 * unknown key.
 */
package jp.co.sysarex.process.forward;

import java.util.LinkedHashMap;

public class ForwardProcessRecordAddParam {
	private static final long serialVersionUID = -2557995009417350033L;

	public enum EnumValueType {
		NUMBER("num"),
		STRING("str");
		
		private String value = null;

		private EnumValueType(String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}
	}

	public enum EnumParamType {
		COLUMN("0"),
		TEXT("1"),
		FORMULA("2");
		
		private String value = null;

		private EnumParamType(String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}
	}

	private LinkedHashMap<String, AddDataParams> datas = new LinkedHashMap<>();
	
	public ForwardProcessRecordAddParam() {
	}

	public void addParams(String key, EnumParamType type, String value, EnumValueType valueType) {
		// Stores the enums' codes, not the enums: addParams("x", TEXT, "abc", STRING) stores type
		// "1" and valueType "str".
		this.datas.put(key, new AddDataParams(key, type.getValue(), value, valueType.getValue()));
	}
	
	public int getSize() {
		return this.datas.size();
	}
	
	public String[] getKeys() {
		// Keys come back in the order they were first added.
		return this.datas.keySet().toArray(new String[0]);
	}
	
	public AddDataParams getParams(String key) {
		return this.datas.get(key);
	}
	
	public String getDataKey(String key) {
		// Looks the key up twice, so a concurrent removal between the two lookups is not covered.
		return this.datas.get(key) == null ? null : this.datas.get(key).key;
	}
	
	public String getDataType(String key) {
		return this.datas.get(key) == null ? null : this.datas.get(key).type;
	}
	
	public String getDataValue(String key) {
		return this.datas.get(key) == null ? null : this.datas.get(key).value;
	}
	
	public String getDataValueType(String key) {
		return this.datas.get(key) == null ? null : this.datas.get(key).valueType;
	}
	
	public static class AddDataParams {
		public String key;
		public String type;
		public String value;
		public String valueType;
		
		public AddDataParams(String key, String type, String value, String valueType) {
			this.key = key;
			this.type = type;
			this.value = value;
			this.valueType = valueType;
		}
	}
}
