/*
 * Fetches logger readings from a remote web API over HTTP and turns each response into record rows
 * for one value instance. reload must run first, because every other method reads the deviceConfig
 * it stores. connect probes the current-data endpoint. read fetches the latest-data endpoint for
 * the value's serials, drops rows already seen using the maxTime and maxId kept on the value
 * config, and converts the rest. readComplete saves the new maxima back to the config file under a
 * file lock. getBlockWriteObject and getWriteObject then turn the result into delete and insert
 * records keyed on the time field t.
 */
package jp.co.sysarex.apl.xciot.dev.ondotori;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import jp.co.sysarex.apl.common.dbm.XCDataJsonStore;
import jp.co.sysarex.apl.common.utils.XCFileLockManager;
import jp.co.sysarex.apl.common.utils.XCStringUtils;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.process.ValueBaseRecord;
import jp.co.sysarex.process.ValueDeleteRecord;
import jp.co.sysarex.process.ValueDeleteStore;
import jp.co.sysarex.process.ValueInsertRecord;
import jp.co.sysarex.process.device.EnumDataType;
import jp.co.sysarex.process.device.protocol.AbstractProtocol;
import jp.co.sysarex.process.device.protocol.ProtocolCommand;
import jp.co.sysarex.process.device.protocol.ProtocolException;
import jp.co.sysarex.process.device.protocol.ProtocolFatalException;
import jp.co.sysarex.process.device.protocol.ProtocolReadParams;
import jp.co.sysarex.process.device.protocol.ProtocolWarnException;
import jp.co.sysarex.protocol.http.HttpClient;
import jp.co.sysarex.protocol.http.HttpClientFatalException;
import jp.co.sysarex.protocol.http.HttpClientParams;

/**
 * おんどとりWebStorage。
 * <pre>
 * ・全てが値インスタンス単位で動作する。
 * </pre>
 *
 */
public class OndotoriWebStorageProtocol extends AbstractProtocol {

	/** デバイス設定情報 */
	private DeviceConfig deviceConfig = null;

	/** 接続状態を保持する */
	private boolean isConnect = false;

	/**
	 * コンストラクタ。
	 */
	public OndotoriWebStorageProtocol() {
		// none.
	}

	/**
	 * おんどとり固有シリアル番号を取得する。
	 *
	 * @param vConfig 値設定情報
	 * @return おんどとり固有シリアル番号
	 */
	public String getDevice(DeviceValueConfig vConfig) {

		/** おんどとり固有シリアル番号 */
		String remoteSerial = (String) vConfig.getConfig("remoteSerial");

		// Returns null when remoteSerial is not configured; a non-String setting fails the cast
		// with ClassCastException.
		return remoteSerial;
	}

	/**
	 * URLとして、APIキーを返却する。
	 *
	 * @param deviceConfig デバイス設定情報
	 * @return APIキー
	 */
	public String getUrl(DeviceConfig deviceConfig) {

		/** APIキー */
		String apiKey = deviceConfig.getStrConfig("apiKey");

		return apiKey;
	}

	/**
	 * 接続リトライ時間を取得する
	 *
	 * @return 接続リトライ時間
	 */
	public int getConnectRetryTm() {

		/** 接続リトライ時間(ミリ秒) */
		Integer connectRetryTime = deviceConfig.getIntConfig("connectRetryTm");
		// deviceConfig is set by reload, so calling this before reload throws
		// NullPointerException; a missing setting falls back to 10000 ms.
		if (connectRetryTime == null) {
			// デフォルト値
			connectRetryTime = 10000;
		}
		return connectRetryTime;
	}

	/**
	 * サイクル時間を取得する。
	 *
	 * @return サイクル時間(ms)
	 */
	public int getCycleTm() {

		/** サイクル時間(ms) */
		int cycleTm = 30000;

		// Each configured value contributes half its cycle time and the smallest half is kept, so
		// the result can never exceed the 30000 ms starting value.
		for (String key : deviceConfig.getDeviceValueMap().keySet()) {
			/** 値設定情報 */
			DeviceValueConfig vConfig = deviceConfig.getDeviceValueConfig(key);
			/** サイクル時間 */
			int tm = vConfig.getCycleTime();
			cycleTm = Math.min(cycleTm, (tm / 2));
		}

		if (cycleTm <= 30000) {
			// 最低でも、30秒間隔とする
			cycleTm = 30000;
		}

		return cycleTm;
	}

	/**
	 * 再読み込み処理をする。
	 *
	 * @param deviceConfig デバイス設定情報
	 * @throws jp.co.sysarex.process.device.protocol.ProtocolException プロトコル例外
	 */
	public void reload(DeviceConfig deviceConfig) throws ProtocolException {

		// ---------------------------------------
		// 状態を更新する
		// ---------------------------------------
		this.deviceConfig = deviceConfig;
	}

	/**
	 * 接続処理をする。
	 *
	 * @throws jp.co.sysarex.process.device.protocol.ProtocolException プロトコル例外
	 */
	public void connect() throws ProtocolException {

		// ---------------------------------------
		// 接続テストを行う
		// ---------------------------------------
		/** 取得データ */
		Object oDat = requestCurrentValue(deviceConfig);
		// requestCurrentValue returns a map or throws, so a ProtocolException propagates and
		// leaves isConnect as it was rather than setting it false.
		if (oDat != null) {
			this.isConnect = true;
		} else {
			this.isConnect = false;
		}
	}

	/**
	 * 切断処理をする。
	 *
	 * @throws jp.co.sysarex.process.device.protocol.ProtocolException プロトコル例外
	 */
	public void close() throws ProtocolException {

		// ---------------------------------------
		// 接続状態を切断にする
		// ---------------------------------------
		this.isConnect = false;

	}

	/**
	 * 接続状態を返す。
	 *
	 * @return true:接続/false:未接続
	 * @throws jp.co.sysarex.process.device.protocol.ProtocolException プロトコル例外
	 */
	public boolean isConnect() throws ProtocolException {
		return this.isConnect;
	}

	/**
	 * データ読み込み処理をする。
	 * <pre>
	 * ・値インスタンス単位
	 * </pre>
	 *
	 * @param vConfig 値設定情報
	 * @param params プロトコル読み込み時のパラメータ
	 * @return ツリー構造マップ
	 * @throws jp.co.sysarex.process.device.protocol.ProtocolException プロトコル例外
	 */
	public Object read(DeviceValueConfig vConfig, ProtocolReadParams params) throws ProtocolException {

		/** 結果マップ */
		Object result = null;

		/** 値UCd */
		vConfig.getValueUCd();

		// ------------------------------------
		// パラメータの取得
		// ------------------------------------
		// 同期対象データ
		String databaseSyncType = vConfig.getStrConfig("databaseSyncType");
		// おんどとり固有シリアル番号(リモートシリアル）
		String remoteSerial = vConfig.getStrConfig("remoteSerial");
		// おんどとり固有シリアル番号（親機シリアル）
		String baseSerial = vConfig.getStrConfig("baseSerial");
		// おんどとりモデルタイプ
		String deviceModelType = vConfig.getStrConfig("deviceModelType");
		// 取得対象データ種別
		String databaseType = vConfig.getStrConfig("databaseType");

		// Any non-ProtocolException in this block is rewrapped below, including
		// NullPointerException from missing JSON keys and NumberFormatException from bad numbers:
		// ExecutionException becomes fatal EXC-200 and anything else becomes warning EXC-201.
		try {
			/** JSONデータ */
			Object historyValue = requestHistoryValue(deviceConfig, deviceModelType, remoteSerial, baseSerial);

			// A response that is not a JSON object is a fatal format error; it passes through the
			// ProtocolException catch unchanged.
			if (!(historyValue instanceof Map)) {
				throw new ProtocolFatalException("EXC-200", "受信したデータ形式が異常です。");
			}

			@SuppressWarnings("unchecked")
			/** JSONマップ */
			Map<String, Object> jsonMap = (Map<String, Object>) historyValue;

			// データ部分
			/** おんどとり固有シリアル番号 */
			String serial = (String) jsonMap.get("serial");
			/** おんどとりモデル */
			String model = (String) jsonMap.get("model");
			/** おんどとり名 */
			String name = (String) jsonMap.get("name");

			/** チャンネルデータ */
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> channelList = (List<Map<String, Object>>) jsonMap.get("channel");
			/** 計測データ */
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> dataList = (List<Map<String, Object>>) jsonMap.get("data");

			// 前回最大時間
			Long maxTime = vConfig.getLongValue("maxTime");
			// 前回最大ID
			Long maxId = vConfig.getLongValue("maxId");

			/** 返却値 */
			ArrayList<Object> array = new ArrayList<>();
			// dataList and channelList must both be present in the response; a missing key throws
			// here and the whole read fails as EXC-201.
			for (int i = 0; i < dataList.size(); i++) {
				/** マップ */
				Map<String, Object> record = new LinkedHashMap<>();
				/** 計測データ：1件 */
				Map<String, Object> dataValueMap = dataList.get(i);

				/** 時間(sec) */
				String strUnixTime = ((String) dataValueMap.get("unixtime"));
				// データID
				String strDataId = ((String) dataValueMap.get("data-id"));

				// Longに変換
				long unixTime = Long.parseLong(strUnixTime);
				// データIDに変換
				long dataId = Long.parseLong(strDataId);

				// databaseType 2 keeps every row on every cycle. Other types drop rows already
				// stored: by time when databaseSyncType is 2, by data-id when it is 3. Any other
				// sync type keeps all rows.
				if (!"2".equals(databaseType)) {
					// おんどとり単位デバイス以外は、前回取得分を除外する

					if ("2".equals(databaseSyncType)) {
						if (maxTime != null) {
							// maxTime is held in milliseconds, so the API's seconds are scaled
							// first: unixtime 100 becomes 100000 and is skipped when maxTime is
							// 100000 or more.
							if (unixTime * 1000 <= maxTime) {
								continue;
							}
						}
					}

					if ("3".equals(databaseSyncType)) {
						if (maxId != null) {
							// With maxId 57, rows with data-id 57 or below are skipped and data-id
							// 58 is kept.
							if (dataId <= maxId) {
								continue;
							}
						}
					}
				}

				/** 値 */
				BigDecimal[] values = new BigDecimal[channelList.size()];
				// Builds one BigDecimal per channel from keys ch1, ch2 and so on; a missing or
				// non-numeric value throws and fails the whole read.
				for (int j = 0; j < channelList.size(); j++) {
					// 値データ
					String strValue = (String) dataValueMap.get("ch" + (j + 1));
					values[j] = new BigDecimal(strValue);
				}

				// データ部
				record.put("time", unixTime * 1000);
				record.put("dataid", dataId);
				record.put("serial", XCStringUtils.convertString(serial));
				record.put("model", XCStringUtils.convertString(model));
				record.put("name", XCStringUtils.convertString(name));
				// チャンネル
				for (int j = 0; j < values.length; j++) {
					/** チャンネル */
					Map<String, Object> channelMap = channelList.get(j);
					String chName = (String) channelMap.get("name");
					String chUnit = (String) channelMap.get("unit");

					// Each channel contributes its value, name and unit under the same index
					// suffix, so channel 2 yields ch2, chName2 and chUnit2.
					record.put("ch" + (j + 1), values[j]);
					record.put("chName" + (j + 1), XCStringUtils.convertString(chName));
					record.put("chUnit" + (j + 1), XCStringUtils.convertString(chUnit));
				}

				array.add(record);
			}

			/** 特殊カラム */
			ColumnsMap fields = new ColumnsMap();
			// time and dataid are registered with putKey and the other columns with put. Only the
			// first two channels get column types here, although rows can carry more channels.
			fields.putKey("time", "num");
			fields.putKey("dataid", "num");
			fields.put("serial", "str");
			fields.put("model", "str");
			fields.put("name", "str");
			fields.put("ch1", "num");
			fields.put("chName1", "str");
			fields.put("chUnit1", "str");
			fields.put("ch2", "num");
			fields.put("chName2", "str");
			fields.put("chUnit2", "str");

			// readComplete and getWriteObject later treat this result as a LinkedHashMap holding a
			// records list.
			result = defaultConvertRecord(vConfig, array, fields, null);

		} catch (ProtocolException ex) {
			// Rethrown unchanged so the fatal or warning type already chosen is not turned into
			// EXC-201.
			throw ex;

		} catch (Exception ex) {

			if (ex instanceof ExecutionException) {
				throw new ProtocolFatalException("EXC-200", "データが取得できません。(" + vConfig.getValueName() + "):" + ex.getMessage());
			}
			throw new ProtocolWarnException("EXC-201", "データが取得できません。(" + vConfig.getValueName() + "):" + ex.getMessage());
		}

		return result;
	}

	/**
	 * データ種別を取得する。
	 *
	 * @param vConfig 値設定情報
	 * @param params プロトコル読み込み時のパラメータ
	 * @return データ種別
	 * @throws Exception 例外
	 */
	@Override
	public EnumDataType getDataType(DeviceValueConfig vConfig, ProtocolReadParams params) throws Exception {
		// 常にレコード形式とする
		return EnumDataType.TYPE_RECORD;
	}

	/**
	 * 読み込み完了後処理をする。
	 *
	 * @param vConfig 値設定情報
	 * @param params プロトコル読み込み時のパラメータ
	 * @param result 処理結果
	 * @throws jp.co.sysarex.process.device.protocol.ProtocolException プロトコル例外
	 */
	@SuppressWarnings("unchecked")
	public void readComplete(DeviceValueConfig vConfig, ProtocolReadParams params, Object result) throws ProtocolException {

		// ---------------------------------------
		// 最大時間・最大IDをdeviceConfigに保存する
		// ---------------------------------------

		// ResultMapから最大値を取得。
		/** 保存日時 */
		Long maxTime = null;
		/** 保存ID */
		Long maxId = null;
		/** 結果 */
		LinkedHashMap<String, Object> map = (LinkedHashMap<String, Object>) result;
		/** 入力配列 */
		List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("records");
		// A null list leaves both maxima null. When rows exist, maxTime and maxId are set together
		// in one pass; for example, times 1000, 3000 and 2000 give maxTime 3000.
		for (int i = 0; list != null && i < list.size(); i++) {
			Map<String, Object> record = list.get(i);

			Long time = toLong(record.get("time"));

			Long id = toLong(record.get("dataid"));

			maxTime = Math.max((maxTime == null ? time : maxTime), time);
			maxId = Math.max((maxId == null ? id : maxId), id);
		}

		if (vConfig == null) {
			// 値設定情報がない場合は保存しない
			return;
		}

		// 取得対象データ種別
		String databaseType = vConfig.getStrConfig("databaseType");
		// 同期タイプ
		String databaseSyncType = vConfig.getStrConfig("databaseSyncType");

		if ("2".equals(databaseType)) {
			// おんどとり単位デバイスの場合

			if (maxTime == null || maxId == null) {
				// 最大値が取得できない場合は、処理しない
				return;
			}

		} else {
			// データベース単位デバイス

			// データ種別が異なる場合と、最大値が存在しない場合は、処理しない
			if (!"2".equals(databaseSyncType) && maxTime == null) {
				return;
			}
			if (!"3".equals(databaseSyncType) && maxId == null) {
				return;
			}
		}

		// The maxima are copied into final locals for the lambda. Inside an exclusive lock on the
		// config path plus .lock, the config file is read again so concurrent edits are kept and
		// only maxTime and maxId change. vConfig gets the same values, so the next read filters
		// without reloading.
		try {
			/** 保存日時 */
			Long writeMaxTime = maxTime;
			/** 保存ID */
			Long writeMaxId = maxId;
			/** デバイス設定情報管理 */
			DeviceManager devMng = DeviceManager.getInstance();
			/** ロックマネージャ */
			XCFileLockManager lockMng = XCFileLockManager.getInstance();
			/** 設定ファイル */
			String configUCd = deviceConfig.getConfigUCd();
			File configFile = devMng.getConfigFile(configUCd);
			// ロック単位はconfigのフルパス+.lock
			lockMng.exclusiveLock(configFile.getAbsolutePath() + ".lock", true, 0, () -> {

				// 必ず再取得する
				/** デバイスコンフィグ */
				DeviceConfig devCnf = devMng.readDeviceConfig(deviceConfig.getConfigUCd());
				/** 値コンフィグ */
				DeviceValueConfig vCfg = devCnf.getDeviceValueConfig(vConfig.getValueUCd());
				vCfg.setValue("maxTime", writeMaxTime);
				vConfig.setValue("maxTime", writeMaxTime);
				vCfg.setValue("maxId", writeMaxId);
				vConfig.setValue("maxId", writeMaxId);

				devMng.writeDeviceConfig(devCnf);

				return devCnf;
			});
		} catch (Exception e) {
			// Failures are printed and swallowed, so reading continues; if the save failed, the
			// old maxima may remain and the same rows may be returned again.
			e.printStackTrace();
		}
	}

	/**
	 * 独自コマンド実行。
	 *
	 * @param command プロトコルコマンド
	 * @throws java.lang.Exception 例外
	 */
	public void executeCommand(ProtocolCommand command) throws Exception {

		/** 返却値 */
		Object result = null;

		// ------------------------------------
		// 接続テスト時の処理
		// ------------------------------------
		if ("test".equals(command.getCommand())) {

			/** 値コンフィグ */
			DeviceValueConfig vConfig = (DeviceValueConfig) command.getParamValue();
			// A test command reads the value supplied as the parameter straight away and returns
			// the converted rows; every other command sets a null result.
			result = read(vConfig, command.getParams());
		}

		command.setResult(result);

	}

	/**
	 * Storeコントロール時に必要なオブジェクトを返却する。
	 * <pre>
	 * ・storeを必要とするものは、実装する。
	 * </pre>
	 *
	 * @param vConfig 値設定情報
	 * @param config Store設定
	 * @return Store設定
	 * @throws Exception 例外
	 */
	@Override
	public XCDataJsonStore.XCDataJsonStoreConfig getStoreConfigObject(DeviceValueConfig vConfig, XCDataJsonStore.XCDataJsonStoreConfig config) throws Exception {

		// インデックスに時間「t」を設定する
		config.setIndexFieldName("idx02", "t");

		// Index idx02 is bound to field t, the key value that getWriteObject and
		// getBlockWriteObject set through setKeyValue.
		return config;
	}

	/**
	 * ブロック処理をするオブジェクトを返却する。
	 *
	 * @param vConfig 値設定情報
	 * @param result 処理結果
	 * @return ブロック処理オブジェクト
	 * @throws Exception 例外
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public ValueBaseRecord[] getBlockWriteObject(DeviceValueConfig vConfig, Object result) throws Exception {

		// データベースの同期タイプ
		String databaseSyncType = vConfig.getStrConfig("databaseSyncType");

		// Sync type 1 queues a ValueDeleteStore at priority 0. Otherwise, a positive
		// databaseMaxRecord yields a single ValueDeleteRecord on t with that count, stamped with
		// the current time and given priority Integer.MAX_VALUE.
		ArrayList<ValueBaseRecord> array = new ArrayList<>();

		// 「1」の場合は、全削除を行う
		if ("1".equals(databaseSyncType)) {

			/** 削除処理 */
			ValueDeleteStore deleteStore = new ValueDeleteStore();
			deleteStore.setPriority(0);
			((ArrayList) array).add(deleteStore);

		} else {

			// 最大件数が設定されている場合は、最大件数を保持する
			Long databaseMaxRecord = vConfig.getLongConfig("databaseMaxRecord");
			if (databaseMaxRecord != null && databaseMaxRecord > 0) {
				/** 現在時刻 */
				long timestamp = System.currentTimeMillis();
				/** 結果 */
				ValueBaseRecord resultRecord = new ValueDeleteRecord("t", databaseMaxRecord);
				resultRecord.setKeyValue("t", BigDecimal.valueOf(timestamp));
				resultRecord.setPriority(Integer.MAX_VALUE);

				return new ValueBaseRecord[]{resultRecord};
			}

		}

		// Returns an empty array when the sync type is not 1 and no positive maximum record count
		// is set.
		return array.toArray(new ValueBaseRecord[0]);
	}

	/**
	 * Storeコントロール時の保存オブジェクトを返却する。
	 *
	 * @param vConfig 値設定情報
	 * @param result 処理結果
	 * @param params プロトコル読み込み時のパラメータ
	 * @return ValueBaseRecord配列
	 * @throws Exception 例外
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ValueBaseRecord[] getWriteObject(DeviceValueConfig vConfig, Object result, ProtocolReadParams params) throws Exception {

		// 結果がない場合は、nullを返却する
		if (result == null) {
			return null;
		}

		/** 保存リスト */
		ArrayList<ValueBaseRecord> resultArray = new ArrayList<>();

		// A non-map result gives an empty array, whereas a null result gives null.
		if (result instanceof Map) {

			/** 結果 */
			LinkedHashMap<String, Object> map = (LinkedHashMap<String, Object>) result;
			/** 入力配列 */
			List<Map<String, Object>> array = (List<Map<String, Object>>) map.get("records");

			// Key example: time 100000 ms with xccRowNo 3 gives 100000003. Rows without xccRowNo
			// use 0, so rows sharing a time get distinct keys while their row numbers stay below
			// 1000.
			for (Map<String, Object> value : array) {

				/** 時間 */
				BigDecimal time = BigDecimal.valueOf(toLong(value.get("time")));
				/** 行No */
				BigDecimal rowNo = value.get("xccRowNo") == null ? BigDecimal.ZERO : BigDecimal.valueOf(toLong(value.get("xccRowNo")));
				/** キー */
				BigDecimal key = (time.multiply(BigDecimal.valueOf(1000))).add(rowNo);

				ValueBaseRecord record = new ValueInsertRecord(key, value);
				record.setKeyValue("t", time);

				resultArray.add(record);
			}
		}

		return resultArray.toArray(new ValueBaseRecord[0]);
	}

	/**
	 * 最新値の取得。
	 *
	 * @param deviceConfig デバイス設定情報
	 * @return JSONマップ
	 * @throws ProtocolException プロトコル例外
	 */
	private Object requestCurrentValue(DeviceConfig deviceConfig) throws ProtocolException {
		// Passing no model type and no serials selects the current-data path and leaves the serial
		// fields out of the body.
		return requestHistoryValue(deviceConfig, null, null, null);
	}

	/**
	 * おんどとりWebStorageのウェブAPIに対してリクエストする。
	 *
	 * @param deviceConfig デバイス設定情報
	 * @param deviceModelType おんどとりモデルタイプ
	 * @param remoteSerial おんどとりシリアル（リモートシリアル）
	 * @param baseSerial おんどとりシリアル（親機シリアル）
	 * @return 結果MAP
	 * @throws ProtocolException プロトコル例外
	 */
	@SuppressWarnings("unchecked")
	private Object requestHistoryValue(DeviceConfig deviceConfig, String deviceModelType, String remoteSerial, String baseSerial) throws ProtocolException {

		// ---------------------------------------
		// 接続設定を取得する
		// ---------------------------------------
		// 接続先サーバー
		String serverUrl = deviceConfig.getStrConfig("serverUrl");
		// APIキー
		String apiKey = deviceConfig.getStrConfig("apiKey");
		// ユーザーCD
		String userCd = deviceConfig.getStrConfig("userCd");
		// パスワード
		String password = deviceConfig.getStrConfig("password");
		// 接続タイムアウト
		int connectTimeout = deviceConfig.getIntConfig("connectTimeout", 10000);

		// Any failure other than HttpClientFatalException surfaces as EXC-001 naming serverUrl.
		// This includes an unsupported model type, a null serverUrl and a body that is not JSON.
		try {

			// ---------------------------------------
			// URLを構築する
			// ---------------------------------------
			/** ＜変数＞APIパス。 */
			String path = null;
			// 接続URLを構築する

			String requestURL = serverUrl + "";

			// モデルタイプに応じてAPIパスを決定する
			if ("1".equals(deviceModelType) || "2".equals(deviceModelType)) {
				// おんどとり
				path = "/v1/devices/latest-data";
			} else if ("3".equals(deviceModelType)) {
				// RTR500
				path = "/v1/devices/latest-data-rtr500";
			} else if (deviceModelType == null) {
				// 未選択
				path = "/v1/devices/current";
			} else {
				// 未対応のモデルタイプ
				throw new Exception("");
			}

			// Avoids a double slash: when serverUrl ends in '/', the path's leading '/' is dropped
			// before joining.
			if (serverUrl.lastIndexOf("/") == (serverUrl.length() - 1)) {
				// 最後の文字が「/」についている場合、pathから先頭の「/」を削除する。
				requestURL = serverUrl + path.substring(1, path.length());
			} else {
				requestURL = serverUrl + path;
			}

			// ---------------------------------------
			// HTTPClientの準備をする
			// ---------------------------------------
			/** 通信用パラメータ */
			HttpClientParams params = new HttpClientParams();
			// 通信URL
			params.setRequestUrl(requestURL);
			// ヘッダ情報
			params.addHeader("Content-Type", "application/json");
			// The call goes out as POST with a JSON body, and the override header asks the server
			// to handle it as GET.
			params.addHeader("X-HTTP-Method-Override", "GET");
			// メソッド
			params.setMethod("POST");
			// 接続タイムアウト
			params.setConnectTimeout(connectTimeout);
			// 応答タイムアウト(接続タイムアウトと同じ値)
			params.setResponseTimeout(connectTimeout);

			// ---------------------------------------
			// プロキシの構築
			// ---------------------------------------
			String useProxy = deviceConfig.getStrConfig("useProxy");
			// When useProxy is 1, proxyPortNo must be configured, because unboxing a missing value
			// throws and ends as EXC-001. Proxy credentials are applied only when proxyUserCd is
			// set.
			if ("1".equals(useProxy)) {
				// プロキシ設定値を設定
				/** プロキシアドレス */
				String proxyAddr = deviceConfig.getStrConfig("proxyAddr");
				/** プロキシポート */
				int proxyPortNo = deviceConfig.getIntConfig("proxyPortNo");
				/** プロキシユーザーCD */
				String proxyUserCd = deviceConfig.getStrConfig("proxyUserCd");
				/** プロキシパスワード */
				String proxyPassword = deviceConfig.getStrConfig("proxyPassword");

				params.setUseProxy(true);
				params.setProxyHostName(proxyAddr);
				params.setProxyPortNo(proxyPortNo);
				if (proxyUserCd != null) {
					params.setProxyUserName(proxyUserCd);
					params.setProxyPassword(proxyPassword);
				}
			}

			// ---------------------------------------
			// HTTP通信を開始する
			// ---------------------------------------
			// Method設定
			params.setMethod("POST");

			// body部分
			Map<String, Object> loginMap = new HashMap<>();
			loginMap.put("api-key", apiKey);
			loginMap.put("login-id", userCd);
			loginMap.put("login-pass", password);
			// Serial fields are added only when given, which is how the connection test omits
			// them.
			if (remoteSerial != null) {
				// おんどとり固有シリアル（リモートシリアル）
				loginMap.put("remote-serial", remoteSerial);
			}
			if (baseSerial != null) {
				// おんどとり固有シリアル（親機シリアル）
				loginMap.put("base-serial", baseSerial);
			}

			// パラメータを指定
			params.setPostBodyJson(loginMap);

			// 送受信を行う
			byte[] responseBytes = HttpClient.requestMethod(params);
			/** 取込結果 */
			String strJson = new String(responseBytes, "UTF-8");

			/** JSON */
			Map<String, Object> jsonMap = JsonUtils.toMap(strJson);

			if (jsonMap == null) {
				// JSONに変換できない場合
				throw new Exception("");
			}

			return jsonMap;

		} catch (HttpClientFatalException ex) {

			// -----------------------------------
			// 応答内容がある場合は、エラーデータを取得しておく
			// -----------------------------------
			/** デフォルトメッセージ */
			String message = ex.getErrorMessage();
			// When the error reply has a body, message becomes code:message from its error object;
			// for example, code 5 with message X gives 5:X. Any parse problem keeps the client's
			// default message.
			if (ex.hasContents()) {
				try {
					/** 取込結果 */
					String strJson = new String(ex.getContents(), "UTF-8");
					/** JSON */
					Map<String, Object> jsonMap = JsonUtils.toMap(strJson);
					Map<String, Object> errorMap = (Map<String, Object>) jsonMap.get("error");
					int code = (Integer) errorMap.get("code");
					String msg = (String) errorMap.get("message");

					message = code + ":" + msg;

				} catch (Exception ex2) {
					// 取得できない場合はデフォルトメッセージとする
				}
			}

			throw new ProtocolException("EXC-002", "接続時にエラーが発生しました。(" + message + ")");

		} catch (Exception ex) {

			throw new ProtocolException("EXC-001", "接続できません。(" + serverUrl + ")");
		}
	}

	/**
	 * Numberをlongに変換する。
	 *
	 * @param value オブジェクト
	 * @return long値,変換できない場合はnull
	 */
	private static Long toLong(Object value) {

		// BigDecimal values lose any fraction through longValue; String, Double and null inputs
		// give null.
		if (value instanceof Integer) {
			Integer intVal = (Integer) value;
			return intVal.longValue();
		} else if (value instanceof Long) {
			Long lngVal = (Long) value;
			return lngVal.longValue();

		} else if (value instanceof BigDecimal) {
			BigDecimal decimalVal = (BigDecimal) value;
			return decimalVal.longValue();
		}

		return null;
	}
}
