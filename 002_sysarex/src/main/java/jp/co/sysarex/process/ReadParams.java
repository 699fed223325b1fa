/*
 * Ordered map of named parameters with default-aware getters and integer conversion. Insertion
 * order is kept for copying and for toString.
 */
package jp.co.sysarex.process;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class ReadParams implements Serializable {

	private static final long serialVersionUID = -5779493815360273056L;

	private LinkedHashMap<String, Object> paramsMap = new LinkedHashMap<String, Object>();

	public ReadParams() {
	}

	/**
	 * The copy gets a new map in the same order but shares the value objects; a null argument
	 * leaves it empty.
	 */
	public ReadParams(ReadParams params) {
		if (params != null) {
			for (String key : params.paramsMap.keySet()) {
				put(key, params.paramsMap.get(key));
			}
		}
	}

	public void put(String key, Object value) {
		paramsMap.put(key, value);
	}

	public Object get(String key) {
		return paramsMap.get(key);
	}

	public Object get(String key, Object defaultValue) {
		Object result = paramsMap.get(key);
		// A key that is stored with a null value is treated the same as an absent key.
		if (result == null) {
			result = defaultValue;
		}
		return result;
	}

	public Integer getInt(String key, Integer defaultValue) throws Exception {
		Object result = paramsMap.get(key);
		if (result == null) {
			result = defaultValue;
		}
		// A String such as "42" becomes 42, and a non-numeric string throws NumberFormatException.
		// If both the stored value and the default are null, the result is null.
		if (result instanceof String) {
			result = Integer.valueOf((String) result);
		}
		return (Integer) result;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		Object value;
		for (String key : paramsMap.keySet()) {
			value = paramsMap.get(key);
			// Entries are joined with no separator, giving {a:1b:2}.
			sb.append(key + ":" + value);
		}
		sb.append("}");
		return sb.toString();
	}

}
