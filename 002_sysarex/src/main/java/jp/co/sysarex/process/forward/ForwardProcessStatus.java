/*
 * Keeps the runtime status of one forward configuration: the constructor creates one
 * ForwardDataStatus per key of the configuration's data map, and the outer object adds totals,
 * received values, an extension map and an overall exception history. Protocol code reports events
 * through the protected addAccessTime, addProtocolException, setError and setResult methods. Each
 * of these updates the matching per-data entry first and then the totals, and public getters read
 * the results back. Exception and access-time histories are capped at 1000 entries, and list
 * changes happen under a lockObject; counters and flags change outside any lock. isEqualValue
 * compares a new ForwardConfig with the held one, field by field, to tell whether the settings
 * changed.
 */
package jp.co.sysarex.process.forward;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardDataConfig;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolException;

/**
 * プロトコル通信のステータス管理クラス。
 * 
 * 各種キャリア通信のアクセス情報の保持などの機能を行う。
 * 
 */
public class ForwardProcessStatus implements Serializable {
	private static final long serialVersionUID = 4634724030767273712L;
	
	/**
	 * 各種アクセス情報保持クラス。
	 * 
	 * 接続日時、通信時間などの保持を行う。
	 */
	static public class AccessTime {
		/**
		 * Both times are stored exactly as given and no duration is derived here; a caller wanting
		 * the round trip subtracts requestTime from responseTime, so 1200 and 1500 give 300.
		 */
		private long requestTime = 0;
		private long responseTime = 0;

		/**
		 * コンストラクタ
		 * 
		 * @param requestTime 接続要求開始日時
		 * @param responseTime 応答受信完了時刻
		 */
		protected AccessTime(long requestTime, long responseTime) {
			this.requestTime = requestTime;
			this.responseTime = responseTime;
		}

		/**
		 * 接続要求開始日時を返す。
		 * 
		 * @return 接続要求開始日時
		 */
		public long getRequestTime() {
			return requestTime;
		}
		
		/**
		 * 応答受信完了日時を返す。
		 * 
		 * @return 応答受信完了日時
		 */
		public long getResponseTime() {
			return responseTime;
		}
	}

	/**
	 * 個別データ情報保持クラス。
	 * 
	 * 個別データごとの情報保持を行う。
	 */
	public static class ForwardDataStatus implements Serializable {
		private static final long serialVersionUID = 5590888621640150900L;

		/**
		 * configUCd and dataUCd identify the entry and are set once by the constructor; errorCd
		 * and isError are written directly by the outer class's setError methods.
		 */
		protected String configUCd = null;
		protected String dataUCd = null;
		protected String errorCd = null;
		// アクセス日時の履歴
		protected ArrayList<AccessTime> accessArray = new ArrayList<>();
		// 受信している例外の履歴
		protected ArrayList<ForwardProtocolException> protocolExceptionArray = new ArrayList<>();

		// 最終アクセス日時
		protected long lastAccessTime = 0;
		// アクセス成功回数
		protected long successCount = 0;
		// エラーかどうか
		protected boolean isError = false;
		// ロックオブジェクト
		protected Object lockObject = new Object();

		// アクセスエラー回数
		protected long errorCount = 0;

		/**
		 * コンストラクタ。
		 * 
		 * @param configUCd コンフィグユニークコード
		 * @param dataUCd 個別データユニークコード
		 */
		public ForwardDataStatus(String configUCd, String dataUCd) {
			this.configUCd = configUCd;
			this.dataUCd = dataUCd;
		}

		/**
		 * アクセスタイムを追加する。
		 * 
		 * 配列に追加します。追加時、1000件を超えた場合は先頭の情報を削除する
		 * 
		 * @param valueUCd 個別データユニークコード
		 * @param requestTime 接続要求開始日時
		 * @param responseTime 応答受信完了時刻
		 */
		protected void addAccessTime(String valueUCd, long requestTime, long responseTime) {
			// lastAccessTime takes this call's requestTime as is, not the maximum, so reports at
			// 200 and then 150 leave 150 here, while the outer total keeps 200. These two updates
			// run outside lockObject; only the list change is guarded.
			this.lastAccessTime = requestTime;
			this.successCount++;
		
			AccessTime accTime = new AccessTime(requestTime, responseTime);
			
			synchronized(lockObject) {
				accessArray.add(accTime);
				
				// The size is checked right after each add, so the list never holds more than 1000
				// entries: the 1001st add reaches 1001, and the oldest entry at index 0 is
				// dropped.
				if(accessArray.size() > 1000) {
					// 既に1,000件を超えている場合は最初の要素を削除。
					accessArray.remove(0);
				}
			}
		}

		/**
		 * アクセスタイムリストを返す。
		 * 
		 * @return アクセスタイムリスト
		 */
		public AccessTime[] getAccessTimeList() {
			synchronized(lockObject) {
				// The lock is held only while the list is copied into a new array, so callers can
				// iterate the result while recording goes on.
				return accessArray.toArray(new AccessTime[0]);
			}
		}
		
		/**
		 * 例外情報を登録する。
		 * 
		 * 配列に追加します。追加時、1000件を超えた場合は先頭の情報を削除する
		 * 
		 * @param exception {@link ForwardProtocolException} 内部通信例外クラス
		 */
		protected void addProtocolException(ForwardProtocolException exception) {
			synchronized(lockObject) {
				protocolExceptionArray.add(exception);

				if(protocolExceptionArray.size() > 1000) {
					// 既に1,000件を超えている場合は最初のアクセスエラーを削除。
					protocolExceptionArray.remove(0);
				}
				// The count is raised for every exception, including ones later trimmed from the
				// history, so after 1500 exceptions 1000 are stored but errorCount is 1500.
				this.errorCount++;
			}
		}

		/**
		 * 最終例外情報を返す。
		 * 
		 * @return 例外情報
		 */
		protected ForwardProtocolException getLastProtocolException() {
			synchronized(lockObject) {
				// New exceptions are appended at the end, so the last element is the newest; with
				// an empty history the result is null.
				if(protocolExceptionArray.size() == 0) {
					return null;
				}
				return protocolExceptionArray.get(protocolExceptionArray.size() - 1);
			}
		}

		/**
		 * 最終アクセス時刻を返す。
		 * 
		 * @return 最終アクセス時刻
		 */
		public long getLastAccessTime() {
			return this.lastAccessTime;
		}
		
		/**
		 * アクセス成功回数を返す。
		 * 
		 * @return アクセス成功回数
		 */
		public long getSuccessCount() {
			return successCount;
		}
		
		/**
		 * アクセスエラー回数を返す。
		 * 
		 * @return エラー発生回数
		 */
		public long getErrorCount() {
			return errorCount;
		}
		
		/**
		 * エラー発生情報を返す。
		 * 
		 * @return エラー発生時はエラー情報
		 */
		public String getErrorCd() {
			return errorCd;
		}

		/**
		 * エラー有無を返す。
		 * 
		 * @return エラー発生有無
		 */
		public boolean isError() {
			return isError;
		}
	}

	// 通信設定別のステータス
	protected HashMap<String, ForwardDataStatus> forwardStatusMap = new HashMap<>();
	// 各種返却値保持用マップ
	protected HashMap<String, Object> resultValueMap = new HashMap<>();
	// 受信している例外の履歴
	protected ArrayList<ForwardProtocolException> protocolExceptionArray = new ArrayList<>();
	// ステータス保持用のマップ。各クラスで独自で定義したステータスを保持する。
	protected HashMap<String, Object> extStatusMap = new HashMap<>();
	// 各種設定のユニークコード。
	protected String configUCd = null;
	// キャリア通信の接続状態（接続中）かどうかの判断用。
	protected boolean isConnect = false;
	// エラーかどうか
	protected boolean isError = false;

	// 最終接続開始時間
	protected long connectStartTime = 0;
	// 切断回数
	protected long disconnectCount = 0;
	// アクセス成功回数
	protected long accessCount = 0;
	// エラー回数
	protected long errorCount = 0;
	// エラーコード
	protected String errorCd = null;
	
	// 最終アクセス時刻
	protected long lastAccessTime = 0;
	
	// ロックオブジェクト
	protected Object lockObject = new Object();

	// フォワード設定情報
	protected ForwardConfig forwardConfig = null;

	/**
	 * コンストラクタ。
	 * 
	 * @param forwardConfig フォワード設定情報
	 */
	public ForwardProcessStatus(ForwardConfig forwardConfig) {
		// The loop fixes the key set of forwardStatusMap: each key of the data map gets one
		// ForwardDataStatus that shares this configUCd. Nothing here adds entries later, so the
		// update methods expect a dataUCd from this set.
		this.configUCd = forwardConfig.getConfigUCd();
		this.forwardConfig = forwardConfig;
		
		for(Iterator<String> dataItr = forwardConfig.getForwardDataMap().keySet().iterator(); dataItr.hasNext();) {
			String dataUCd = dataItr.next();
			// 個別データの設定をロードする。
			forwardConfig.getForwardDataConfig(dataUCd);
			
			forwardStatusMap.put(dataUCd, new ForwardDataStatus(this.configUCd, dataUCd));
		}
	}

	/**
	 * 切断回数を追加する。
	 * 
	 */
	public void incDisconnectCount() {
		// Counted without synchronization, like accessCount and errorCount.
		disconnectCount++;
	}
	
	/**
	 * 切断回数を返す。
	 * 
	 * @return 切断回数
	 */
	public long getDisconnectCount() {
		return disconnectCount;
	}
	
	/**
	 * 最終接続時間を返す。
	 * 
	 * @return 最終接続時間
	 */
	public long getConnectStartTime() {
		return connectStartTime;
	}

	/**
	 * アクセス回数を返す。
	 * 
	 * @return アクセス回数
	 */
	public long getAccessCount() {
		return accessCount;
	}

	/**
	 * エラー発生有無を返す。
	 * 
	 * @return エラー発生有無
	 */
	public boolean isError() {
		return isError;
	}

	/**
	 * コネクト状態かどうかを返す。
	 * 
	 * @return コネクト状態ならtrue
	 */
	public boolean isConnect() {
		return isConnect;
	}

	/**
	 * フォワード設定を返す。
	 * 
	 * @return フォワード設定
	 */
	public ForwardConfig getForwardConfig() {
		return forwardConfig;
	}

	/**
	 * 拡張マップを追加する。
	 * 
	 * @param key 拡張マップキー
	 * @param value 値
	 */
	public void setExtMap(String key, Object value) {
		// A later value under the same key replaces the earlier one.
		extStatusMap.put(key, value);
	}

	/**
	 * 拡張マップのキーを返す。
	 * 
	 * @return 拡張マップキー
	 */
	public Set<String> extMapKeySet() {
		// Returns the HashMap's live key set view rather than a copy, so it reflects later
		// setExtMap calls.
		return extStatusMap.keySet();
	}

	/**
	 * 拡張マップの値を返す。
	 * 
	 * @param key 拡張マップキー
	 */
	public Object getExtMap(String key) {
		return extStatusMap.get(key);
	}

	/**
	 * アクセス日時を追加する。
	 * 
	 * @param dataUCd データユニークコード
	 * @param requestTime 要求日時
	 * @param responseTime 応答日時
	 */
	protected void addAccessTime(String dataUCd, long requestTime, long responseTime) {
		// dataUCd must be a key created by the constructor; for any other key get returns null and
		// the next call throws NullPointerException.
		ForwardDataStatus status = forwardStatusMap.get(dataUCd);
		status.addAccessTime(dataUCd, requestTime, responseTime);

		// Unlike the per-data value, the total keeps the maximum request time, so 200 followed by
		// 150 stays 200; accessCount counts accesses across all data entries.
		this.lastAccessTime = Math.max(requestTime, this.lastAccessTime);
		accessCount++;
	}
	
	/**
	 * 共通で例外情報を登録する。
	 * 
	 * ステータスに保持しておく。
	 * 
	 * @param exception 内部通信例外
	 */
	protected void addProtocolException(ForwardProtocolException exception) {
		// Incremented before the lock is taken; the history kept here has the same 1000-entry cap
		// as the per-data one.
		this.errorCount++;

		synchronized(lockObject) {
			protocolExceptionArray.add(exception);

			if(protocolExceptionArray.size() > 1000) {
				// 既に1,000件を超えている場合は最初のアクセスエラーを削除。
				protocolExceptionArray.remove(0);
			}
		}
	}
	
	/**
	 * 個別データ別に、例外情報を登録する。
	 * 
	 * @param dataUCd データユニークコード
	 * @param exception 内部通信例外
	 */
	protected void addProtocolException(String dataUCd, ForwardProtocolException exception) {
		ForwardDataStatus status = forwardStatusMap.get(dataUCd);
		// The exception is stored in both the data entry's history and the overall one, so one
		// call raises both that entry's errorCount and the total errorCount by one. An unknown
		// dataUCd throws NullPointerException here.
		status.addProtocolException(exception);
		
		addProtocolException(exception);
	}

	/**
	 * エラー発生を設定する。
	 * 
	 * @param dataUCd データユニークコード
	 * @param isError エラーならtrue
	 */
	protected void setError(String dataUCd, boolean isError) {
		ForwardDataStatus status = forwardStatusMap.get(dataUCd);
		status.isError = isError;
		// Clearing the flag also clears the data's error code, while setting it keeps whatever
		// code was already there.
		if(isError == false) {
			status.errorCd = null;
		}
	}

	/**
	 * エラー発生を設定する。
	 * 
	 * @param dataUCd データユニークコード
	 * @param isError エラーならtrue
	 * @param errorCd エラーコード
	 */
	protected void setError(String dataUCd, boolean isError, String errorCd) {
		ForwardDataStatus status = forwardStatusMap.get(dataUCd);
		status.isError = isError;

		// With true the stored code is replaced, even by null; with false only the flag changes
		// and the earlier code stays, unlike the two-argument form.
		if(isError == true) {
			status.errorCd = errorCd ;
		} 
	}

	/**
	 * 受信した値を結果として保持する。
	 * 
	 * @param dataUCd データユニークコード
	 * @param value 値
	 */
	protected void setResult(String dataUCd, Object value) {
		synchronized(lockObject) {
			// Keys are not checked against forwardStatusMap, so any dataUCd is accepted, and a
			// later value for the same key replaces the earlier one.
			resultValueMap.put(dataUCd, value);
		}
	}
	/**
	 * 登録されているエラー状況を返す。
	 * 
	 * どれか１つでもエラーが含まれる場合はtrueを返す。
	 * 
	 * @return エラーの場合はture
	 */
	public Boolean getError() {
		boolean isResult = false;
		// The loop visits every entry instead of stopping at the first error; the result is true
		// if any entry is flagged and false when there are no entries.
		for(Iterator<String> itr = forwardStatusMap.keySet().iterator(); itr.hasNext();) {
			String key = itr.next();
			ForwardDataStatus status = forwardStatusMap.get(key);
			if(status.isError == true) {
				isResult = true;
			}
		}
		return isResult;
	}

	/**
	 * 最新のエラーコードを返す。
	 * 
	 * @return エラーコード
	 */
	public String getErrorCd() {
		return errorCd;
	}

	/**
	 * データ別のエラー状況を返す。
	 * 
	 * @param dataUCd データユニークコード
	 */
	public Boolean getError(String dataUCd) {
		ForwardDataStatus status = forwardStatusMap.get(dataUCd);
		// null marks a dataUCd that was never registered, which callers can tell apart from false.
		if(status == null) {
			return null;
		}
		
		return status.isError;
	}

	/**
	 * 登録されているアクセス日時リストを返す。
	 * 
	 * @return アクセス日時リスト
	 */
	public Map<String, Object> getAccessTimes() {
		// Each call builds a new map from dataUCd to that entry's array snapshot, so later
		// accesses do not change a returned result.
		Map<String, Object> map = new HashMap<String, Object>();
		for(Iterator<String> itr = forwardStatusMap.keySet().iterator(); itr.hasNext();) {
			String key = itr.next();
			ForwardDataStatus status = forwardStatusMap.get(key);
			map.put(key, status.getAccessTimeList());
		}
		return map;
	}
	
	/**
	 * 最終通信例外情報を返す。
	 * 
	 * @return 最終通信例外
	 */
	public ForwardProtocolException getLastProtocolException() {
		synchronized(lockObject) {
			// This is the newest exception across all data entries, since the per-data overload
			// also records into this history.
			if(protocolExceptionArray.size() == 0) {
				return null;
			}
			return protocolExceptionArray.get(protocolExceptionArray.size() - 1);
		}
	}
	/**
	 * 最終通信例外情報を返す。
	 * 
	 * @param dataUCd データユニークコード
	 * @return 最終通信例外
	 */
	public ForwardProtocolException getLastProtocolException(String dataUCd) {
		ForwardDataStatus status = forwardStatusMap.get(dataUCd);
		// null covers both an unregistered dataUCd and a data entry with no exceptions yet.
		if(status == null) {
			return null;
		}

		return status.getLastProtocolException();
	}

	/**
	 * アクセスエラー回数を返す。
	 * 
	 * @return エラー回数
	 */
	public long getErrorCount() {
		return errorCount;
	}

	/**
	 * 最終アクセス日時を返す。
	 * 
	 * @return 最終アクセス日時
	 */
	public long getLastAccessTime() {
		return this.lastAccessTime;
	}

	/**
	 * 受信・送信している値を返す。
	 * 
	 * @param dataUCd データユニークコード
	 * @return 値
	 */
	public Object getResult(String dataUCd) {
		synchronized(lockObject) {
			return resultValueMap.get(dataUCd);
		}
	}

	/**
	 * トピック別のステータスを返す。
	 * 
	 * @param dataUCd データユニークコード
	 * @return {@link ForwardDataStatus}
	 */
	public ForwardDataStatus getTopicStatus(String dataUCd) {
		synchronized(lockObject) {
			// Returns the live status object; the lock covers only the map lookup, not later reads
			// of its fields.
			return forwardStatusMap.get(dataUCd);
		}
	}

	/**
	 * 設定情報が一致するかどうか判断する。
	 * 
	 * @param forwardConfig フォワード設定
	 * @return 一致している場合はtrue
	 */
	public boolean isEqualValue(ForwardConfig forwardConfig) {
		// Checks run in this order: name, comment, protocol code, device config UCd, device value
		// UCd, the general config map, then the per-data configs. The first difference found
		// returns false, and isEqObj treats null on both sides as equal.
		ForwardConfig oldForwardConfig = this.forwardConfig;

		String newTmpName = forwardConfig.getConfigName();
		String oldTmpName = oldForwardConfig != null ? oldForwardConfig.getConfigName() : null;
		
		String newTmpComment = forwardConfig.getConfigComment();
		String oldTmpComment = oldForwardConfig != null ? oldForwardConfig.getConfigComment() : null;
		
		String newTmpProtocolCd = forwardConfig.getProtocolCd();
		String oldTmpProtocolCd = oldForwardConfig != null ? oldForwardConfig.getProtocolCd() : null;
		
		String newTmpDeviceConfigUCd = forwardConfig != null ? forwardConfig.getDeviceConfigUCd() : null;
		String oldTmpDeviceConfigUCd = oldForwardConfig != null ? oldForwardConfig.getDeviceConfigUCd() : null;
		
		String newTmpDeviceValueUCd = forwardConfig != null ? forwardConfig.getDeviceValueUCd() : null;
		String oldTmpDeviceValueUCd = oldForwardConfig != null ? oldForwardConfig.getDeviceValueUCd() : null;
		
		// 名称の変更有無チェック
		if(isEqObj(newTmpName, oldTmpName) == false) {
			return false;
		}

		// コメントの変更有無チェック
		if(isEqObj(newTmpComment, oldTmpComment) == false) {
			return false;
		}

		// プロトコル種別の変更有無チェック
		if(isEqObj(newTmpProtocolCd, oldTmpProtocolCd) == false) {
			return false;
		}

		// デバイス設定の変更有無チェック
		if(isEqObj(newTmpDeviceConfigUCd, oldTmpDeviceConfigUCd) == false) {
			return false;
		}

		// デバイス値の変更有無チェック
		if(isEqObj(newTmpDeviceValueUCd, oldTmpDeviceValueUCd) == false) {
			return false;
		}

		Object newTmpValue = null;
		Object oldTmpValue = null;

		// The key set of the new config is walked first and then the key set of the held config,
		// so a key present on only one side is compared with whatever the other side's getConfig
		// returns for it.
		for(Iterator<String> configItr = forwardConfig.getConfigMap().keySet().iterator(); configItr.hasNext();) {
			String tmpUCd = (String)configItr.next();
			// 通信設定の変更有無チェック
			newTmpValue = forwardConfig.getConfig(tmpUCd);
			oldTmpValue = oldForwardConfig.getConfig(tmpUCd);
			if(isEqObj(newTmpValue, oldTmpValue) == false) {
				return false;
			}
		}

		for(Iterator<String> configItr = oldForwardConfig.getConfigMap().keySet().iterator(); configItr.hasNext();) {
			String tmpUCd = (String)configItr.next();
			// 通信設定の変更有無チェック
			newTmpValue = forwardConfig.getConfig(tmpUCd);
			oldTmpValue = oldForwardConfig.getConfig(tmpUCd);
			if(isEqObj(newTmpValue, oldTmpValue) == false) {
				return false;
			}
		}

		ForwardDataConfig newTmpDataConfig = null;
		ForwardDataConfig oldTmpDataConfig = null;
		String dataUCd = null;
		// A data config present on only one side counts as a change. When both exist, the per-data
		// overload looks up its counterpart in the held config by the data config's own
		// getDataUCd. The second loop repeats the check for keys found only in the held config.
		for(Iterator<String> itr = forwardConfig.getForwardDataMap().keySet().iterator(); itr.hasNext();) {
			dataUCd = itr.next();
			newTmpDataConfig = forwardConfig.getForwardDataConfig(dataUCd);
			oldTmpDataConfig = oldForwardConfig.getForwardDataConfig(dataUCd);

			if((newTmpDataConfig == null) && (oldTmpDataConfig != null)) {
				return false;
			}

			if((newTmpDataConfig != null) && (oldTmpDataConfig == null)) {
				return false;
			}

			if((newTmpDataConfig != null) && (oldTmpDataConfig != null)) {
				if(isEqualValue(newTmpDataConfig) == false) {
					return false;
				}
			}
		}
		for(Iterator<String> itr = oldForwardConfig.getForwardDataMap().keySet().iterator(); itr.hasNext();) {

			dataUCd = itr.next();
			newTmpDataConfig = forwardConfig.getForwardDataConfig(dataUCd);
			oldTmpDataConfig = oldForwardConfig.getForwardDataConfig(dataUCd);

			if((newTmpDataConfig == null) && (oldTmpDataConfig != null)) {
				return false;
			}

			if((newTmpDataConfig != null) && (oldTmpDataConfig == null)) {
				return false;
			}

			if((newTmpDataConfig != null) && (oldTmpDataConfig != null)) {
				if(isEqualValue(newTmpDataConfig) == false) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * 個別データ設定情報が一致するかどうか判断する。
	 * 
	 * @param forwardDataConfig 個別データ設定
	 * @return 設定が一致すればtrue
	 */
	public boolean isEqualValue(ForwardDataConfig forwardDataConfig) {
		// The counterpart comes from the held forwardConfig; when it is missing, its name, comment
		// and cycle time are taken as null.
		ForwardDataConfig oldForwardDataConfig = this.forwardConfig.getForwardDataConfig(forwardDataConfig.getDataUCd());
		
		String newTmpDataName = forwardDataConfig.getDataName();
		String oldTmpDataName = oldForwardDataConfig != null ? oldForwardDataConfig.getDataName() : null;

		String newTmpDataComment = forwardDataConfig.getDataComment();
		String oldTmpDataComment = oldForwardDataConfig != null ? oldForwardDataConfig.getDataComment() : null;

		Integer newTmpCycleTime = forwardDataConfig.getCycleTime();
		Integer oldTmpCycleTime = oldForwardDataConfig != null ? oldForwardDataConfig.getCycleTime() : null;

		// 名称の変更有無チェック
		if(isEqObj(newTmpDataName, oldTmpDataName) == false) {
			return false;
		}

		// コメントの変更有無チェック
		if(isEqObj(newTmpDataComment, oldTmpDataComment) == false) {
			return false;
		}

		// サイクルタイムの変更有無チェック
		if((newTmpCycleTime == null) 
				|| (oldTmpCycleTime == null) 
				|| (newTmpCycleTime.compareTo(oldTmpCycleTime) != 0)) {
			// Unlike the other fields, a null cycle time on either side counts as a change, so two
			// null values return false here; 60 against 60 passes because compareTo gives 0.
			return false;
		}

		Object newTmpValue = null;
		Object oldTmpValue = null;

		// Config keys are compared in both directions, as in the overall overload; the reverse
		// pass runs only when a held data config exists.
		for(Iterator<String> configItr = forwardDataConfig.getConfigMap().keySet().iterator(); configItr.hasNext();) {
			String tmpUCd = (String)configItr.next();
			// 通信設定の変更有無チェック
			newTmpValue = forwardDataConfig.getConfig(tmpUCd);
			oldTmpValue = oldForwardDataConfig.getConfig(tmpUCd);
			if(isEqObj(newTmpValue, oldTmpValue) == false) {
				return false;
			}
		}

		if(oldForwardDataConfig != null) {
			for(Iterator<String> configItr = oldForwardDataConfig.getConfigMap().keySet().iterator(); configItr.hasNext();) {
				String tmpUCd = (String)configItr.next();
				// 通信設定の変更有無チェック
				newTmpValue = forwardDataConfig.getConfig(tmpUCd);
				oldTmpValue = oldForwardDataConfig.getConfig(tmpUCd);
				if(isEqObj(newTmpValue, oldTmpValue) == false) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * オブジェクトの値が一致するかどうか判断する。
	 * 
	 * @param obj1 比較用コンフィグ設定値
	 * @param obj2 比較用コンフィグ設定値
	 * @return 一致すればtrue
	 */
	private boolean isEqObj(Object obj1, Object obj2) {
		// Null-safe equality: two nulls are equal; otherwise equals is tried from each non-null
		// side. For example, "a" against "a" returns true at the first equals, and "a" against
		// null falls through both checks to false.
		if((obj1 == null) && (obj2 == null)) {
			return true;
		}

		if(obj1 != null) {
			if(obj1.equals(obj2) == true) {
				return true;
			}
		}

		if(obj2 != null) {
			if(obj2.equals(obj1) == true) {
				return true;
			}
		}

		return false;
	}
}
