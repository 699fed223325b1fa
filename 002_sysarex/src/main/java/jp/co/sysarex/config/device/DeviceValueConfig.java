package jp.co.sysarex.config.device;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

/**
 * 各機器からの値取得の設定情報を格納するクラスです。<br>
 * <br>
 * 各機器からの値取得の設定情報を格納するクラスです。 <br>
 */
public class DeviceValueConfig implements Serializable {

	/** シリアルID */
	private static final long serialVersionUID = -3718220092109974990L;

	private String valueUCd = null;
	private String valueName = null;
	private String valueComment = null;
	
	private String taskCycleRunType = "timer";
	private int cycleTime = 0;
	private int cycleRunHour = 0;
	private int cycleRunMinutes = 0;
	private Long valueLastModified = null;

	/**
	 * Both maps are serialized with this object, so every stored value must itself be Serializable
	 * or writing the object fails.
	 */
	private LinkedHashMap<String, Object> configMap = new LinkedHashMap<String, Object>();
	private LinkedHashMap<String, Object> valueMap = new LinkedHashMap<String, Object>();

	/**
	 * valueUCdを取得します。
	 *
	 * @return the valueUCd
	 */
	public String getValueUCd() {
		return valueUCd;
	}

	/**
	 * valueUCdをセットします。
	 *
	 * @param valueUCd the valueUCd to set
	 */
	public void setValueUCd(String valueUCd) {
		this.valueUCd = valueUCd;
	}

	/**
	 * valueNameを取得します。
	 *
	 * @return the valueName
	 */
	public String getValueName() {
		return valueName;
	}

	/**
	 * valueNameをセットします。
	 *
	 * @param valueName the valueName to set
	 */
	public void setValueName(String valueName) {
		this.valueName = valueName;
	}

	/**
	 * valueCommentを取得します。
	 *
	 * @return the valueComment
	 */
	public String getValueComment() {
		return valueComment;
	}

	/**
	 * valueCommentをセットします。
	 *
	 * @param valueComment the valueComment to set
	 */
	public void setValueComment(String valueComment) {
		this.valueComment = valueComment;
	}

	/**
	 * taskCycleRunTypeを取得します。
	 *
	 * @return the taskCycleRunType
	 */
	public String getTaskCycleRunType() {
		return taskCycleRunType;
	}

	/**
	 * taskCycleRunTypeをセットします。
	 *
	 * @param taskCycleRunType the taskCycleRunType to set
	 */
	public void setTaskCycleRunType(String taskCycleRunType) {
		this.taskCycleRunType = taskCycleRunType;
	}

	/**
	 * cycleTimeを取得します。
	 *
	 * @return the cycleTime
	 */
	public int getCycleTime() {
		return cycleTime;
	}

	/**
	 * cycleTimeをセットします。
	 *
	 * @param cycleTime the cycleTime to set
	 */
	public void setCycleTime(int cycleTime) {
		this.cycleTime = cycleTime;
	}

	/**
	 * cycleRunHourを取得します。
	 *
	 * @return the cycleRunHour
	 */
	public int getCycleRunHour() {
		return cycleRunHour;
	}

	/**
	 * cycleRunHourをセットします。
	 *
	 * @param cycleRunHour the cycleRunHour to set
	 */
	public void setCycleRunHour(int cycleRunHour) {
		this.cycleRunHour = cycleRunHour;
	}

	/**
	 * cycleRunMinutesを取得します。
	 *
	 * @return the cycleRunMinutes
	 */
	public int getCycleRunMinutes() {
		return cycleRunMinutes;
	}

	/**
	 * cycleRunMinutesをセットします。
	 *
	 * @param cycleRunMinutes the cycleRunMinutes to set
	 */
	public void setCycleRunMinutes(int cycleRunMinutes) {
		this.cycleRunMinutes = cycleRunMinutes;
	}

	/**
	 * valueLastModifiedを取得します。
	 *
	 * @return the valueLastModified
	 */
	public Long getValueLastModified() {
		return valueLastModified;
	}

	/**
	 * valueLastModifiedを指定の書式で取得します。
	 *
	 * @param format 日付の書式
	 * @return the valueLastModified
	 */
	public String getValueLastModified(String format) {
		// Holds epoch milliseconds; null means never set and yields null rather than a formatted
		// string.
		if(valueLastModified == null) {
			return null;
		}
		// A fresh formatter is made on each call because SimpleDateFormat keeps mutable state and
		// must not be shared across threads. An invalid pattern throws IllegalArgumentException,
		// and the output uses the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(this.valueLastModified);
	}

	/**
	 * valueLastModifiedをセットします。
	 *
	 * @param valueLastModified the valueLastModified to set
	 */
	public void setValueLastModified(Long valueLastModified) {
		this.valueLastModified = valueLastModified;
	}

	/**
	 * 現在の時刻をValueLastModifiedに設定します。
	 */
	public void updateValueLastModified() {
		// Epoch milliseconds, the scale getValueLastModified(String) formats.
		this.valueLastModified = new Date().getTime();
	}

	/**
	 * configMapを取得します。
	 *
	 * @return the configMap
	 */
	public LinkedHashMap<String, Object> getConfigMap() {
		// Returns the live map; changes made through it are seen by this object.
		return configMap;
	}

	/**
	 * configMapをセットします。
	 *
	 * @param configMap the configMap to set
	 */
	public void setConfigMap(LinkedHashMap<String, Object> configMap) {
		// The map is stored by reference, not copied; passing null makes setConfig and getConfig
		// throw NullPointerException.
		this.configMap = configMap;
	}

	/**
	 * 設定のKeyに対応する値を設定します。<br>
	 *
	 * @param key
	 * @param value
	 */
	public void setConfig(String key, Object value) {
		configMap.put(key, value);
	}

	/**
	 * 設定のKeyに対応する値を取得します。<br>
	 *
	 * @param key
	 */
	public Object getConfig(String key) {
		return configMap.get(key);
	}

	/**
	 * valueMapを取得します。
	 *
	 * @return the valueMap
	 */
	public LinkedHashMap<String, Object> getValueMap() {
		return valueMap;
	}

	/**
	 * valueMapをセットします。
	 *
	 * @param valueMap the valueMap to set
	 */
	public void setValueMap(LinkedHashMap<String, Object> valueMap) {
		this.valueMap = valueMap;
	}

	/**
	 * 値のKeyに対応する値を設定します。<br>
	 *
	 * @param key
	 * @param value
	 */
	public void setValue(String key, Object value) {
		valueMap.put(key, value);
	}

	/**
	 * 値のKeyに対応する値を取得します。<br>
	 *
	 * @param key
	 */
	public Object getValue(String key) {
		return valueMap.get(key);
	}

	/**
	 * 値のKeyに対応する値を取得します。<br>
	 *
	 * @param key
	 */
	public Long getLongValue(String key) {
		Long result = null;
		Object value = valueMap.get(key);
		// Only Integer, Long and String convert; any other type, such as Double, yields null.
		// Strings are parsed strictly: "42" gives 42, while " 42" or "4.2" give null because the
		// parse failure is swallowed.
		if(value instanceof Integer) {
			result = Long.valueOf(((Integer)value).intValue());
		}
		if(value instanceof Long) {
			result = (Long)value;
		}
		if(value instanceof String) {
			try {
				result = Long.parseLong((String)value);
			} catch(Exception ex) {
			}
		}
		return result;
	}

	/**
     * 全ての値を削除します。<br>
     */
	public void clearValue() {
		valueMap.clear();
	}

	/**
	 * Configから文字列を取得します。<br>
	 *
	 * @param key ConfigのKey
	 * @param defaultValue 取得できなかった場合に返す値
	 * @return Configの値
	 */
	public String getStrConfig(String key, String defaultValue) {
		String result = getStrConfig(key);
		// An empty string counts as missing, so a stored "" also returns defaultValue.
		if(result == null || result.length() == 0) {
			result = defaultValue;
		}
		return result;
	}

	/**
	 * Configから文字列を取得します。<br>
	 *
	 * @param key ConfigのKey
	 * @return Configの値
	 */
	public String getStrConfig(String key) {
		String result = null;
		Object value = configMap.get(key);
		if(value instanceof String) {
			result = (String)value;
		} else if(value != null) {
			result = value.toString();
		}
		return result;
	}

	/**
	 * Configから数値を取得します。<br>
	 *
	 * @param key ConfigのKey
	 * @param defaultValue 取得できなかった場合に返す値
	 * @return Configの値
	 */
	public Integer getIntConfig(String key, int defaultValue) {
		Integer val = getIntConfig(key);
		// Only a null result falls back; unparseable strings and unsupported types already arrive
		// here as null.
		if(val == null) {
			val = Integer.valueOf(defaultValue);
		}
		return val;
	}

	/**
	 * Configから数値を取得します。<br>
	 *
	 * @param key
	 * @return Configの値
	 */
	public Integer getIntConfig(String key) {
		Integer result = null;
		Object value = configMap.get(key);
		// A stored Long is not narrowed and yields null. So does a String outside int range, e.g.
		// "3000000000".
		if(value instanceof Integer) {
			result = (Integer)value;
		}
		if(value instanceof String) {
			try {
				result = Integer.parseInt((String)value);
			} catch(Exception ex) {
			}
		}
		return result;
	}

	/**
	 * Configから数値を取得します。<br>
	 *
	 * @param key
	 * @return Configの値
	 */
	public Long getLongConfig(String key) {
		Long result = null;
		Object value = configMap.get(key);
		// Same conversion rules as getLongValue, applied to configMap instead of valueMap.
		if(value instanceof Integer) {
			result = Long.valueOf(((Integer)value).intValue());
		}
		if(value instanceof Long) {
			result = (Long)value;
		}
		if(value instanceof String) {
			try {
				result = Long.parseLong((String)value);
			} catch(Exception ex) {
			}
		}
		return result;
	}
}
