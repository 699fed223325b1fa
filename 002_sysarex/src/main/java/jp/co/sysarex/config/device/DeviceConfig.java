/*
 * Holds one device's settings as a serializable bean that DeviceManager turns to and from JSON:
 * identity and model fields, a free-form key/value map read through typed getters, and a map of
 * data point settings keyed by value ID. The typed getters getStrConfig, getIntConfig and
 * getLongConfig all read the same configMap and convert whatever object is stored. Both maps are
 * LinkedHashMaps, so entries keep the order in which they were added. The last-modified time is
 * set by DeviceManager from the file on each read, not taken from the stored JSON.
 */
package jp.co.sysarex.config.device;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;

/**
 * デバイス設定.
 *
 */
public class DeviceConfig implements Serializable {

    private static final long serialVersionUID = 5076515800146646721L;
    
    /**
     * Starts at 0 when no version is set or present in the JSON.
     */
    private int version = 0;
    
    private String makerTitle = null;
    
    private String makerName = null;
    
    private String modelName = null;
    
    private String protocolName = null;
    
    private String url = null;
    
    /**
     * デバイスコンフィグID。
     */
    private String configUCd = null;
    
    /**
     * デバイス名。
     */
    private String configName = null;
    
    /**
     * デバイスコメント。
     */
    private String configComment = null;
    
	/**
     * デバイスコード。
     */
    private String modelCd = null;
    
    /**
     * DeviceManager uses this code to look up the protocol class, and treats the value "XCC_DATA"
     * as a device whose data points may reference other devices.
     */
    private String protocolCd = null;
    
    /**
     * 自動開始。
     */
    private boolean isAutoStart = false;
    
    /**
     * 最終更新日時。
     */
    private Long configLastModified = null;
    
	/**
     * 設定マップ。
     */
    private LinkedHashMap<String, Object> configMap = new LinkedHashMap<String, Object>();
    
    /**
     * Data point settings keyed by their valueUCd, as setDeviceValue and removeDeviceValue use the
     * key.
     */
    private LinkedHashMap<String, DeviceValueConfig> deviceValueMap = new LinkedHashMap<String, DeviceValueConfig>();

    /**
     * 設定フォーマットバージョン.
     */
    public int getVersion() {
        return version;
    }

    /**
     * 設定フォーマットバージョン.
     */
    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * デバイスコンフィグID.
     */
    public String getConfigUCd() {
        return configUCd;
    }

    /**
     * デバイスコンフィグID.
     */
    public void setConfigUCd(String configUCd) {
        this.configUCd = configUCd;
    }

    /**
     * デバイス名.
     */
    public String getConfigName() {
        return configName;
    }

    /**
     * デバイス名.
     */
    public void setConfigName(String configName) {
        this.configName = configName;
    }

	/**
     * デバイスコメント.
     */
    public String getConfigComment() {
        return configComment;
    }

	/**
     * デバイスコメント.
     */
    public void setConfigComment(String configComment) {
        this.configComment = configComment;
    }

    /**
     * デバイスコード.
     */
    public String getModelCd() {
        return modelCd;
    }

    /**
     * デバイスコード.
     */
    public void setModelCd(String modelCd) {
        this.modelCd = modelCd;
    }
    
    /**
     * プロトコルコード.
     */
    public String getProtocolCd() {
        return protocolCd;
    }

    /**
     * プロトコルコード.
     */
    public void setProtocolCd(String protocolCd) {
        this.protocolCd = protocolCd;
    }

    /**
     * 自動開始.
     */
    public boolean isAutoStart() {
        return isAutoStart;
    }

    /**
     * 自動開始.
     */
    public void setAutoStart(boolean isAutoStart) {
        this.isAutoStart = isAutoStart;
    }

    /**
     * 最終更新日時.
     */
    public Long getConfigLastModified() {
        return configLastModified;
    }
    
    /**
     * 最終更新日時.
     */
    public String getConfigLastModified(String format) {
    	// Gives null when no time has been set, for example on a config built in memory and never
    	// read from a file.
    	if (configLastModified == null) return null;
    	// A new formatter is built on each call, and an invalid pattern makes the SimpleDateFormat
    	// constructor throw IllegalArgumentException.
    	SimpleDateFormat sdf = new SimpleDateFormat(format);
    	// SimpleDateFormat.format(Object) accepts a Number and treats it as epoch milliseconds, so
    	// the Long is passed as it is.
    	return sdf.format(configLastModified);
    }

    /**
     * 最終更新日時.
     */
    public void setConfigLastModified(Long configLastModified) {
        this.configLastModified = configLastModified;
    }

    /**
     * 設定マップ.
     */
    public LinkedHashMap<String, Object> getConfigMap() {
        // Returns the live map, so changes made by the caller change this config.
        return configMap;
    }

    /**
     * 設定マップ.
     */
    public void setConfigMap(LinkedHashMap<String, Object> configMap) {
        // The map is replaced by reference, and a null map makes every later getConfig, setConfig
        // and typed getter throw NullPointerException.
        this.configMap = configMap;
    }
    
    /**
     * 設定値.
     */
    public void setConfig(String key, Object value) {
    	// Putting an existing key overwrites its value but keeps its original position in the
    	// order.
    	configMap.put(key, value);
    }

    /**
     * データポイント設定マップ.
     */
    public LinkedHashMap<String, DeviceValueConfig> getDeviceValueMap() {
        // Returns the live map, so the caller can add or remove data points directly.
        return deviceValueMap;
    }
    
    /**
     * データポイント設定.
     */
    public DeviceValueConfig getDeviceValueConfig(String key) {
    	return deviceValueMap.get(key);
    }

    /**
     * データポイント設定マップ.
     */
    public void setDeviceValueMap(LinkedHashMap<String, DeviceValueConfig> deviceValueMap) {
        // A null map makes getDeviceValueConfig, setDeviceValue and removeDeviceValue throw
        // NullPointerException.
        this.deviceValueMap = deviceValueMap;
    }

    /**
     * データポイント設定.
     */
    public void setDeviceValue(String valueUCd, DeviceValueConfig deviceValueConfig) {
    	deviceValueMap.put(valueUCd, deviceValueConfig);
    }

    /**
     * データポイント設定.
     */
    public void removeDeviceValue(String valueUCd) {
    	deviceValueMap.remove(valueUCd);
    }

    public String getMakerTitle() {
        return makerTitle;
    }

    public void setMakerTitle(String makerTitle) {
        this.makerTitle = makerTitle;
    }

    public String getMakerName() {
        return makerName;
    }

    public void setMakerName(String makerName) {
        this.makerName = makerName;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getProtocolName() {
        return protocolName;
    }

    public void setProtocolName(String protocolName) {
        this.protocolName = protocolName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
    
    public Object getConfig(String key) {
    	return configMap.get(key);
    }
    
    public String getStrConfig(String key) {
    	String result = null;
    	Object value = configMap.get(key);
    	// Other types are turned into text with toString, so an Integer 5 gives "5", and a missing
    	// key gives null.
    	if (value instanceof String) result = (String)value;
    	else if (value != null) result = value.toString();
    	return result;
    }

    public Integer getIntConfig(String key) {
    	Integer result = null;
    	Object value = configMap.get(key);
    	// Only Integer and numeric String values convert; a Long, a Double or any other type
    	// yields null.
    	if (value instanceof Integer) result = (Integer)value;
    	// A String that does not parse leaves the result null: "42" gives 42, while "4x" or ""
    	// give null.
    	if (value instanceof String) try { result = Integer.parseInt((String)value); } catch (Exception ex) {}
    	return result;
    }

    public Integer getIntConfig(String key, int defaultValue) {
    	Integer result = null;
    	Object value = configMap.get(key);
    	if (value instanceof Integer) result = (Integer)value;
    	if (value instanceof String) try { result = Integer.parseInt((String)value); } catch (Exception ex) {}
    	// The default covers a missing key, an unparsable String and an unsupported type alike, so
    	// "4x" with default 10 gives 10.
    	if (result == null) result = defaultValue;
    	return result;
    }

    public Long getLongConfig(String key) {
    	Long result = null;
    	Object value = configMap.get(key);
    	// Integer values are widened so that settings stored as either Integer or Long both read
    	// back as Long.
    	if (value instanceof Integer) result = ((Integer)value).longValue();
    	if (value instanceof Long) result = (Long)value;
    	// An unparsable String leaves null, as in getIntConfig.
    	if (value instanceof String) try { result = Long.parseLong((String)value); } catch (Exception ex) {}
    	return result;
    }

}
