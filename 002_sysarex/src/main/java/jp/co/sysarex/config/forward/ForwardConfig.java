/*
 * Holds one forward configuration: protocol and URL details, identifying codes, an auto-start
 * flag, a last-modified time, a free-form settings map and an ordered set of per-data
 * configurations keyed by a data code. The settings map is read through typed getters that convert
 * stored strings or integers and return null rather than throw when a value is absent or cannot be
 * converted. Each ForwardDataConfig in forwardDataMap carries its own settings and values. Both
 * maps are LinkedHashMaps, so iteration follows insertion order.
 */
package jp.co.sysarex.config.forward;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;

public class ForwardConfig implements Serializable {

	private static final long serialVersionUID = 8428011736281080202L;
	private int version = 0;
	private String protocolName = null;
	private String protocolCategory = null;
	private String protocolCategoryTitle = null;
	private String url = null;
	private String configUCd = null;
	private String configName = null;
	private String configComment = null;
	private String protocolCd = null;
	private boolean isAutoStart = false;
	private String deviceConfigUCd = null;
	private String deviceValueUCd = null;
	private Long configLastModified = null;
	/**
	 * Generic settings store read by the typed getters below; keys are caller-defined and a
	 * repeated put replaces the earlier value.
	 */
	private LinkedHashMap<String, Object> configMap = new LinkedHashMap<String, Object>();
	/**
	 * Per-data configurations keyed by their data code, which removeForwardDataConfig uses as its
	 * key.
	 */
	private LinkedHashMap<String, ForwardDataConfig> forwardDataMap = new LinkedHashMap<String, ForwardDataConfig>();

	public int getVersion() {
		return this.version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public String getConfigUCd() {
		return configUCd;
	}
	public void setConfigUCd(String configUCd) {
		this.configUCd = configUCd;
	}
	public String getConfigName() {
		return configName;
	}
	public void setConfigName(String configName) {
		this.configName = configName;
	}
	public String getConfigComment() {
		return configComment;
	}
	public void setConfigComment(String configComment) {
		this.configComment = configComment;
	}
	public String getProtocolCd() {
		return protocolCd;
	}
	public void setProtocolCd(String protocolCd) {
		this.protocolCd = protocolCd;
	}
	public boolean isAutoStart() {
		return isAutoStart;
	}
	public void setAutoStart(boolean isAutoStart) {
		this.isAutoStart = isAutoStart;
	}
	/**
	 * Returns the live map, so changes made through it are seen by getConfig and the typed
	 * getters.
	 */
	public LinkedHashMap<String, Object> getConfigMap() {
		return configMap;
	}
	/**
	 * Replaces the map object itself; later setConfig and getConfig calls act on the passed map,
	 * so it must not be null.
	 */
	public void setConfigMap(LinkedHashMap<String, Object> configMap) {
		this.configMap = configMap;
	}
	public LinkedHashMap<String, ForwardDataConfig> getForwardDataMap() {
		return forwardDataMap;
	}

	public void setForwardDataMap(LinkedHashMap<String, ForwardDataConfig> forwardDataMap) {
		this.forwardDataMap = forwardDataMap;
	}

	public void setForwardDataConfig(String key, ForwardDataConfig value) {
		this.forwardDataMap.put(key, value);
	}

	public ForwardDataConfig getForwardDataConfig(String key) {
		return this.forwardDataMap.get(key);
	}

	/**
	 * The key is the same string used in setForwardDataConfig; removing an absent key leaves the
	 * map unchanged.
	 */
	public void removeForwardDataConfig(String dataUCd) {
		this.forwardDataMap.remove(dataUCd);
	}

	public String getDeviceConfigUCd() {
		return deviceConfigUCd;
	}
	public void setDeviceConfigUCd(String deviceConfigUCd) {
		this.deviceConfigUCd = deviceConfigUCd;
	}
	public String getDeviceValueUCd() {
		return deviceValueUCd;
	}
	public void setDeviceValueUCd(String deviceValueUCd) {
		this.deviceValueUCd = deviceValueUCd;
	}
	public Long getConfigLastModified() {
		return configLastModified;
	}
	/**
	 * Formats the stored epoch milliseconds with the given SimpleDateFormat pattern; a new
	 * formatter is built on every call. Returns null when no time is set.
	 */
	public String getConfigLastModified(String format) {
		if (this.configLastModified == null) return null;
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(this.configLastModified);
	}
	public void setConfigLastModified(Long configLastModified) {
		this.configLastModified = configLastModified;
	}
	public void setConfig(String key, Object value) {
		this.configMap.put(key, value);
	}
	public Object getConfig(String key) {
		return this.configMap.get(key);
	}
	/**
	 * Returns strings as stored and any other non-null value through toString, for example Integer
	 * 5 becomes "5"; an absent key gives null.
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
	 * Accepts only Integer or a String that Integer.parseInt accepts. "42" gives 42, while "4.2",
	 * " 42" or a Long value give null, because parse errors are swallowed.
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
	 * An absent key, an unparseable string and any other value type all fall back to defaultValue.
	 * For example, "abc" with default 10 returns 10.
	 */
	public Integer getIntConfig(String key, int defaultValue) {
		Integer result = null;
		Object value = this.configMap.get(key);
		if (value == null)
		{
			return defaultValue;
		}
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
		if (result == null)
		{
			result = defaultValue;
		}
		return result;
	}
	/**
	 * Integers are widened, so Integer 7 gives 7L, and strings beyond int range parse, so
	 * "9999999999" gives 9999999999L. Other types and bad strings give null.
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
	public String getProtocolName() {
		return protocolName;
	}
	public void setProtocolName(String protocolName) {
		this.protocolName = protocolName;
	}
	public String getProtocolCategory() {
		return protocolCategory;
	}
	public void setProtocolCategory(String protocolCategory) {
		this.protocolCategory = protocolCategory;
	}
	public String getProtocolCategoryTitle() {
		return protocolCategoryTitle;
	}
	public void setProtocolCategoryTitle(String protocolCategoryTitle) {
		this.protocolCategoryTitle = protocolCategoryTitle;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
