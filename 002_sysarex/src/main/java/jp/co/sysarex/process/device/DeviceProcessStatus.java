/*
 * Keeps the runtime status of one device configuration. The constructor builds one
 * DeviceValueStatus per value code in that configuration, and each one holds that value's access
 * times, protocol exceptions and error flag. Device-wide counters, the newest result per value and
 * a device-wide exception history sit beside that map. Package code records events through the
 * protected add/set methods, and callers read them through the public getters. The isEqualValue
 * overloads compare another configuration with the stored one, and isEqObj treats Integer and Long
 * holding the same number as equal.
 */
package jp.co.sysarex.process.device;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.process.device.protocol.ProtocolException;

public class DeviceProcessStatus implements Serializable {
	private static final long serialVersionUID = 8353913231035241989L;

	/**
	 * One request/response timestamp pair; the constructor is protected, so instances come from
	 * addAccessTime in this package.
	 */
	public static class AccessTime {
		private long requestTime = 0;
		private long responseTime = 0;

		protected AccessTime(long requestTime, long responseTime) {
			this.requestTime = requestTime;
			this.responseTime = responseTime;
		}

		public long getRequestTime() {
			return requestTime;
		}

		public long getResponseTime() {
			return responseTime;
		}
	}

	/**
	 * Per-value status record; both history lists are touched only while holding this object's own
	 * lockObject.
	 */
	public static class DeviceValueStatus implements Serializable {

		private static final long serialVersionUID = 5590888621640150900L;
		protected String configUCd = null;
		protected String valueUCd = null;
		protected ArrayList<AccessTime> accessArray = new ArrayList<AccessTime>();
		protected ArrayList<ProtocolException> protocolExceptionArray = new ArrayList<ProtocolException>();
		protected long lastAccessTime = 0;
		protected long successCount = 0;
		protected boolean isError = false;
		protected Object lockObject = new Object();

		public DeviceValueStatus(String configUCd, String valueUCd) {
		}

		protected void addAccessTime(String valueUCd, long requestTime, long responseTime) {
			// Unlike the device-wide field, which keeps the maximum, this simply takes the latest
			// call's requestTime.
			lastAccessTime = requestTime;
			successCount++;
			AccessTime accTime = new AccessTime(requestTime, responseTime);
			synchronized (lockObject) {
				accessArray.add(accTime); // アクセス時間は最後から1000個まで保持する。
				// Caps the history: the 1001st add grows the list to 1001 and removes index 0, so
				// the newest 1000 remain.
				if (accessArray.size() > 1000) {
					accessArray.remove(0);
				}
			}
		}

		public AccessTime[] getAccessTimeList() {
			synchronized (lockObject) {
				// Returns an array copy made under the lock, so callers can iterate it while new
				// times are added.
				return accessArray.toArray(new AccessTime[0]);
			}
		}

		protected void addProtocolException(ProtocolException exception) {
			synchronized (lockObject) {
				protocolExceptionArray.add(exception); // 例外は最後から1000個まで保持する。
				if (protocolExceptionArray.size() > 1000) {
					protocolExceptionArray.remove(0);
				}
			}
		}

		protected ProtocolException getLastProtocolException() {
			synchronized (lockObject) {
				// Gives null when this value has no recorded exception yet.
				if (protocolExceptionArray.size() == 0) {
					return null;
				}
				return protocolExceptionArray.get(protocolExceptionArray.size() - 1);
			}
		}
	}

	/**
	 * Keys are fixed by the constructor; lookups with any other value code return null.
	 */
	protected HashMap<String, DeviceValueStatus> deviceStatusMap = new HashMap<String, DeviceValueStatus>();
	/**
	 * Newest result per value code, read and written only under lockObject.
	 */
	protected HashMap<String, Object> resultValueMap = new HashMap<String, Object>();
	/**
	 * Device-wide history of every exception from any value, capped at the newest 1000 like the
	 * per-value lists.
	 */
	protected ArrayList<ProtocolException> protocolExceptionArray = new ArrayList<ProtocolException>();
	protected String configUCd = null;
	protected boolean isConnect = false;
	protected boolean isError = false;
	protected long connectStartTime = 0;
	protected long disconnectCount = 0;
	protected long accessCount = 0;
	protected long errorCount = 0;
	protected long lastAccessTime = 0;
	protected Object lockObject = new Object();
	protected DeviceConfig deviceConfig = null;

	public DeviceProcessStatus(DeviceConfig deviceConfig) {
		super();
		this.configUCd = deviceConfig.getConfigUCd();

		// Pre-creates a status entry for each configured value, so later per-value calls find one
		// without creating it.
		for (String valueUCd : deviceConfig.getDeviceValueMap().keySet()) {
			deviceConfig.getDeviceValueConfig(valueUCd);
			deviceStatusMap.put(valueUCd, new DeviceValueStatus(configUCd, valueUCd));
		}
		this.deviceConfig = deviceConfig;
	}

	public DeviceConfig getDeviceConfig() {
		return this.deviceConfig;
	}

	/**
	 * 切断回数
	 */
	public void incDisconnectCount() {
		disconnectCount++;
	}

	public long getDisconnectCount() {
		return disconnectCount;
	}

	public long getConnectStartTime() {
		return connectStartTime;
	}

	public long getAccessCount() {
		return accessCount;
	}

	public boolean isError() {
		return isError;
	}

	public boolean isConnect() {
		return isConnect;
	}

	/**
	 * DeviceValueConfig の内容が等しいか比較します。
	 */
	public boolean isEqualValue(DeviceValueConfig vConfig) {
		// Looks up the stored value config with the same value code; if none exists the name and
		// comment are compared against null.
		DeviceValueConfig baseConfig = deviceConfig.getDeviceValueConfig(vConfig.getValueUCd());

		String v1_name = vConfig.getValueName();
		String v1_comment = vConfig.getValueComment();
		String v2_name = (baseConfig != null) ? baseConfig.getValueName() : null;
		String v2_comment = (baseConfig != null) ? baseConfig.getValueComment() : null;

		if (isEqObj(v1_name, v2_name) == false)
			return false;
		if (isEqObj(v1_comment, v2_comment) == false)
			return false;

		// Entries are checked from both sides, so an entry present in only one config is compared
		// against the other's value for that key.
		for (String key : vConfig.getConfigMap().keySet()) {
			Object v1 = vConfig.getConfig(key);
			Object v2 = baseConfig.getConfig(key);
			if (isEqObj(v1, v2) == false)
				return false;
		}

		// value_config に ベースに存在する config 値項目が追加されているかチェック
		if (baseConfig != null) {
			for (String key : baseConfig.getConfigMap().keySet()) {
				Object v1 = vConfig.getConfig(key); // (保存された)
				Object v2 = baseConfig.getConfig(key); // base..
				if (isEqObj(v1, v2) == false)
					return false;
			}
		}
		return true;
	}

	/**
	 * DeviceConfig の内容が等しいか比較します。
	 */
	public boolean isEqualValue(DeviceConfig config) {
		// Compares name, comment, model and protocol codes, then config entries in both
		// directions, then each value config in both directions through the other overload; it
		// returns false at the first mismatch.
		DeviceConfig baseConfig = deviceConfig;

		String v1_name = config.getConfigName();
		String v1_comment = config.getConfigComment();
		String v1_modelCd = config.getModelCd();
		String v1_protocolCd = config.getProtocolCd();
		String v2_name = baseConfig.getConfigName();
		String v2_comment = baseConfig.getConfigComment();
		String v2_modelCd = baseConfig.getModelCd();
		String v2_protocolCd = baseConfig.getProtocolCd();

		if (isEqObj(v1_name, v2_name) == false)
			return false;
		if (isEqObj(v1_comment, v2_comment) == false)
			return false;
		if (isEqObj(v1_modelCd, v2_modelCd) == false)
			return false;
		if (isEqObj(v1_protocolCd, v2_protocolCd) == false)
			return false;

		for (String key : config.getConfigMap().keySet()) {
			Object v1 = config.getConfig(key);
			Object v2 = baseConfig.getConfig(key);
			if (isEqObj(v1, v2) == false)
				return false;
		}

		// config に ベースに存在する config 値項目が追加されているかチェック
		for (String key : baseConfig.getConfigMap().keySet()) {
			Object v1 = config.getConfig(key); // (保存された)
			Object v2 = baseConfig.getConfig(key); // base..
			if (isEqObj(v1, v2) == false)
				return false;
		}

		for (String valueUCd : config.getDeviceValueMap().keySet()) {
			DeviceValueConfig v1 = config.getDeviceValueConfig(valueUCd);
			DeviceValueConfig v2 = baseConfig.getDeviceValueConfig(valueUCd);

			if ((v1 == null) && (v2 != null))
				return false;
			if ((v1 != null) && (v2 == null))
				return false;
			if ((v1 != null) && (v2 != null)) {
				if (isEqualValue(v1) == false) {
					return false;
				}
			}
		}

		// config に ベースに存在する value_config 項目が追加されているかチェック
		for (String valueUCd : baseConfig.getDeviceValueMap().keySet()) {
			DeviceValueConfig v1 = config.getDeviceValueConfig(valueUCd);
			DeviceValueConfig v2 = baseConfig.getDeviceValueConfig(valueUCd);
			if ((v1 == null) && (v2 != null))
				return false;
			if ((v1 != null) && (v2 == null))
				return false;
			if ((v1 != null) && (v2 != null)) {
				if (isEqualValue(v1) == false) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Example: Integer 5 vs Long 5L fails both equals calls, then both convert to 5L and match;
	 * Integer 5 vs String "5" gives null from toLong and returns false.
	 */
	private boolean isEqObj(Object v1, Object v2) {
		if ((v1 == null) && (v2 == null))
			return true;
		if ((v1 != null) && v1.equals(v2))
			return true;
		if ((v2 != null) && v2.equals(v1)) // 逆比較
			return true;

		// Integer と Long は equals で一致しないので long 値に変換して比較
		if ((v1 instanceof Integer) || (v1 instanceof Long) || (v2 instanceof Integer) || (v2 instanceof Long)) {
			Long ln1 = toLong(v1);
			Long ln2 = toLong(v2);
			if ((ln1 == null) || (ln2 == null))
				return false;
			if (ln1.longValue() == ln2.longValue())
				return true;
		}
		return false;
	}

	/**
	 * Returns null for anything but Integer or Long, which makes isEqObj report a mismatch.
	 */
	private static Long toLong(Object value) {
		if (value instanceof Integer) {
			Integer intVal = (Integer) value;
			return intVal.longValue();
		}
		if (value instanceof Long) {
			Long lngVal = (Long) value;
			return lngVal.longValue();
		}
		return null;
	}

	/**
	 * Expects a value code created in the constructor; accessCount counts accesses across all
	 * values.
	 */
	protected void addAccessTime(String valueUCd, long requestTime, long responseTime) {
		DeviceValueStatus status = deviceStatusMap.get(valueUCd);
		status.addAccessTime(valueUCd, requestTime, responseTime);

		// Keeps the latest request time even if calls arrive out of order: times 200 then 150
		// leave 200.
		lastAccessTime = Math.max(requestTime, lastAccessTime);
		accessCount++;
	}

	protected void addProtocolException(ProtocolException exception) {
		// Counts every exception, including ones later trimmed from the history, so it can exceed
		// 1000.
		errorCount++;
		synchronized (lockObject) {
			protocolExceptionArray.add(exception); // 例外は最後から1000個まで保持する。
			if (protocolExceptionArray.size() > 1000) {
				protocolExceptionArray.remove(0);
			}
		}
	}

	/**
	 * Records the exception in the value's own history and, through the other overload, in the
	 * device-wide history and errorCount.
	 */
	protected void addProtocolException(String valueUCd, ProtocolException exception) {
		DeviceValueStatus status = deviceStatusMap.get(valueUCd);
		status.addProtocolException(exception);
		addProtocolException(exception);
	}

	protected void setError(String valueUCd, boolean isError) {
		DeviceValueStatus status = deviceStatusMap.get(valueUCd);
		status.isError = isError;
	}

	protected void setResult(String valueUCd, Object value) {
		synchronized (lockObject) {
			resultValueMap.put(valueUCd, value);
		}
	}

	/**
	 * True if any value is flagged; false when no value is flagged or the map is empty.
	 */
	public Boolean getError() {
		boolean isResult = false;
		for (String key : deviceStatusMap.keySet()) {
			DeviceValueStatus status = deviceStatusMap.get(key);
			if (status.isError) {
				isResult = true;
			}
		}
		return isResult;
	}

	public Boolean getError(String valueUCd) {
		DeviceValueStatus status = deviceStatusMap.get(valueUCd);
		// An unknown value code reports no error instead of failing.
		if (status == null)
			return false;
		return status.isError;
	}

	/**
	 * Each map entry is an AccessTime[] snapshot for one value code.
	 */
	public Map<String, Object> getAccessTimes() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (String key : deviceStatusMap.keySet()) {
			DeviceValueStatus status = deviceStatusMap.get(key);
			map.put(key, status.getAccessTimeList());
		}
		return map;
	}

	public ProtocolException getLastProtocolException() {
		synchronized (lockObject) {
			if (protocolExceptionArray.size() == 0) {
				return null;
			}
			return protocolExceptionArray.get(protocolExceptionArray.size() - 1);
		}
	}

	public ProtocolException getLastProtocolException(String valueUCd) {
		// Unlike getError(String), this expects a known value code.
		DeviceValueStatus status = deviceStatusMap.get(valueUCd);
		return status.getLastProtocolException();
	}

	public long getErrorCount() {
		return errorCount;
	}

	public long getLastAccessTime() {
		return lastAccessTime;
	}

	/**
	 * Returns null both when no result was set and when null was stored.
	 */
	public Object getResult(String valueUCd) {
		synchronized (lockObject) {
			return resultValueMap.get(valueUCd);
		}
	}
}
