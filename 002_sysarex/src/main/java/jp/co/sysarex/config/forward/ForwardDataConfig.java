/*
 * Describes one data item inside a forward configuration: its code, name, comment, cycle time and
 * last-modified time, plus two separate maps. configMap holds settings read through typed getters
 * that convert strings or integers. valueMap holds values that can be cleared as a whole without
 * touching the settings.
 */
package jp.co.sysarex.config.forward;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

public class ForwardDataConfig implements Serializable {

	private static final long serialVersionUID = 7680010264882610597L;
	private String dataUCd = null;
	private String dataName = null;
	private String dataComment = null;
	private int cycleTime = 0;
	private Long dataLastModified = null;
	/**
	 * Settings for this data item, kept in insertion order and read by the typed getters below.
	 */
	private LinkedHashMap<String, Object> configMap = new LinkedHashMap<String, Object>();
	/**
	 * Values held apart from configMap so that clearValue can empty them and leave the settings
	 * intact.
	 */
	private LinkedHashMap<String, Object> valueMap = new LinkedHashMap<String, Object>();

	public String getDataUCd() {
		return dataUCd;
	}
	public void setDataUCd(String dataUCd) {
		this.dataUCd = dataUCd;
	}
	public String getDataName() {
		return dataName;
	}
	public void setDataName(String dataName) {
		this.dataName = dataName;
	}
	public String getDataComment() {
		return dataComment;
	}
	public void setDataComment(String dataComment) {
		this.dataComment = dataComment;
	}
	public int getCycleTime() {
		return cycleTime;
	}
	public void setCycleTime(int cycleTime) {
		this.cycleTime = cycleTime;
	}
	public Long getDataLastModified() {
		return this.dataLastModified;
	}
	/**
	 * Formats the stored epoch milliseconds with a fresh SimpleDateFormat built from the pattern,
	 * or returns null when unset.
	 */
	public String getDataLastModified(String format) {
		if (this.dataLastModified == null) return null;
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(this.dataLastModified);
	}
	public void setDataLastModified(Long dataLastModified) {
		this.dataLastModified = dataLastModified;
	}
	/**
	 * Stamps the current system time in milliseconds, replacing any earlier value.
	 */
	public void updateDataLastModified() {
		this.dataLastModified = new Date().getTime();
	}
	public LinkedHashMap<String, Object> getConfigMap() {
		return this.configMap;
	}
	/**
	 * Replaces the map object, so setConfig and getConfig then work on the passed map; it must not
	 * be null.
	 */
	public void setConfigMap(LinkedHashMap<String, Object> configMap) {
		this.configMap = configMap;
	}
	public void setConfig(String key, Object value) {
		this.configMap.put(key, value);
	}
	public Object getConfig(String key) {
		return this.configMap.get(key);
	}
	/**
	 * Non-string values come back through toString, for example Long 3 becomes "3"; an absent key
	 * gives null.
	 */
	public String getStrConfig(String key) {
		String result = null;
		Object value = this.configMap.get(key);
		if (value instanceof String)
		{
			result = (String) value;
		}
		else if (value != null)
		{
			result = value.toString();
		}
		return result;
	}
	/**
	 * Only Integer values and parseable strings produce a result. A Long value or "1.5" gives null
	 * because parse failures are swallowed.
	 */
	public Integer getIntConfig(String key) {
		Integer result = null;
		Object value = this.configMap.get(key);
		if (value instanceof Integer)
		{
			result = ((Integer) value);
		}
		if (value instanceof String)
		{
			try {
				result = Integer.parseInt((String)value);
			}
			catch (Exception e) { }
		}
		return result;
	}
	/**
	 * Falls back to defaultValue for an absent key, a wrong type or an unparseable string, since
	 * all of these make getIntConfig return null.
	 */
	public Integer getIntConfig(String key, int defaultValue) {
		Integer val = getIntConfig(key);
		if (val == null) val = defaultValue;
		return val;
	}
	/**
	 * Integer is widened to long, Long is returned as stored and strings are parsed. "12" gives
	 * 12L, and anything else gives null.
	 */
	public Long getLongConfig(String key) {
		Long result = null;
		Object value = this.configMap.get(key);
		if (value instanceof Integer)
		{
			result = (long)((Integer) value).intValue();
		}
		if (value instanceof Long)
		{
			result = ((Long) value);
		}
		if (value instanceof String)
		{
			try {
				result = Long.parseLong((String)value);
			}
			catch (Exception e) { }
		}
		return result;
	}

	public LinkedHashMap<String, Object> getValueMap() {
		return this.valueMap;
	}
	public void setValueMap(LinkedHashMap<String, Object> valueMap) {
		this.valueMap = valueMap;
	}
	public void setValue(String key, Object value) {
		this.valueMap.put(key, value);
	}
	public Object getValue(String key) {
		return this.valueMap.get(key);
	}
	/**
	 * Applies the same Integer, Long and String conversion to valueMap, so an absent key or a bad
	 * string gives null.
	 */
	public Long getLongValue(String key) {
		Long result = null;
		Object value = this.valueMap.get(key);
		if (value instanceof Integer)
		{
			result = (long)((Integer) value).intValue();
		}
		if (value instanceof Long)
		{
			result = ((Long) value);
		}
		if (value instanceof String)
		{
			try {
				result = Long.parseLong((String)value);
			}
			catch (Exception e) { }
		}
		return result;
	}
	/**
	 * Empties valueMap only; the settings and last-modified time keep their values.
	 */
	public void clearValue() {
		this.valueMap.clear();
	}
}
