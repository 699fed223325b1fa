/*
 * Imports selected device, forward and tag settings from an unpacked export in a per-transaction
 * work folder, giving each a fresh UUID and a new name before writing it through the setting
 * managers. call() wraps executeTask(), which reads export.json, maps every selected device and
 * each of its value keys to new UUIDs, then writes devices, forwards and tags in that order.
 * Forward, tag and XCC_DATA references are rewired only when the referenced device and value are
 * also being imported. The new UCDs written so far are kept in three lists; when a step fails or
 * is interrupted, the isRollback flag makes the finally block delete them, and a plain failure
 * also makes writeErrorLog save the status, the selection and the input files to a time-stamped
 * error folder. The task reads trxUCd, fileName and the three selection maps, so they are set
 * before it runs.
 */
package jp.co.sysarex.apl.cmd.system;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.sysarex.apl.cmd.XCDatabaseFileSystem;
import jp.co.sysarex.apl.cmd.XCDatabaseTrxFileSystem;
import jp.co.sysarex.apl.common.cmd.DeviceHeaderBean;
import jp.co.sysarex.apl.common.cmd.ForwardBean;
import jp.co.sysarex.apl.common.cmd.TagBean;
import jp.co.sysarex.apl.common.dbm.XCDataCommandProcessor;
import jp.co.sysarex.apl.common.task.AbstractTask;
import jp.co.sysarex.apl.common.task.TaskStatus;
import jp.co.sysarex.apl.common.utils.XCFileLockManager;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardDataConfig;
import jp.co.sysarex.config.forward.ForwardManager;
import jp.co.sysarex.config.tag.TagConfig;
import jp.co.sysarex.config.tag.TagManager;
import jp.co.sysarex.process.device.DeviceProcessManager;
import jp.co.sysarex.process.device.DeviceProcessStatus;
import jp.co.sysarex.process.forward.ForwardProcessManager;
import jp.co.sysarex.process.forward.ForwardProcessStatus;
import jp.co.sysarex.xc.webfw.util.FileUtil;

import org.apache.commons.io.FileUtils;

/**
 * Runs as an AbstractTask whose String result is the final status message; the per-import inputs
 * and the rollback flag live in instance fields shared by call, executeTask,
 * rollbackImportSettings and writeErrorLog.
 */
public class TaskSettingImport extends AbstractTask {

	/**
	 * Set to true by either failure handler in executeTask; its finally block checks it to decide
	 * whether to delete what was written.
	 */
	private boolean isRollback = false;

	/**
	 * Names the subfolder of the configured transaction import path that holds export.json and the
	 * device, forward and tag folders; it is also published as a status extra value.
	 */
	private String trxUCd = null;

	/**
	 * Published as a status extra value and, on failure, used as the name of the uploaded file
	 * that writeErrorLog copies from the work folder.
	 */
	private String fileName = "";

	/**
	 * Selected devices keyed by their old UCD, each carrying its new name; HashMap iteration
	 * order, not selection order, decides the order devices are imported.
	 */
	private HashMap<String, DeviceImportData> deviceListMap = new HashMap<String, DeviceImportData>();

	private HashMap<String, ForwardImportData> forwardListMap = new HashMap<String, ForwardImportData>();

	private HashMap<String, TagImportData> tagListMap = new HashMap<String, TagImportData>();

	/**
	 * Set once the upload path is built; writeErrorLog reads it to find the files to copy.
	 */
	private File trxTaskFolder = null;

	/**
	 * Stamped at the start of call; names the error-log folder.
	 */
	private java.util.Date taskStartDate = null;

	/**
	 * Pairs the old UCD of a selected device with the name its imported copy will get.
	 */
	public class DeviceImportData {
		public String selectUCd;
		public String selectChangeName;

		public DeviceImportData(String selectUCd, String selectChangeName) {
			this.selectUCd = selectUCd;
			this.selectChangeName = selectChangeName;
		}
	}

	public static class ForwardImportData {
		public String selectUCd;
		public String selectChangeName;

		public ForwardImportData(String selectUCd, String selectChangeName) {
			this.selectUCd = selectUCd;
			this.selectChangeName = selectChangeName;
		}
	}

	public static class TagImportData {
		public String selectUCd;
		public String selectChangeName;

		public TagImportData(String selectUCd, String selectChangeName) {
			this.selectUCd = selectUCd;
			this.selectChangeName = selectChangeName;
		}
	}

	public TaskSettingImport() {
		super("task.setting.import", "setting-import", new TaskStatus());
	}

	public String getTrxUCd() {
		return trxUCd;
	}

	public void setTrxUCd(String trxUCd) {
		this.trxUCd = trxUCd;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public HashMap<String, DeviceImportData> getDeviceListMap() {
		return deviceListMap;
	}

	/**
	 * Replaces the map itself, so the task then works on the caller's instance.
	 */
	public void setDeviceListMap(HashMap<String, DeviceImportData> deviceListMap) {
		this.deviceListMap = deviceListMap;
	}

	/**
	 * Keyed by ucd, so adding the same ucd twice keeps only the last name.
	 */
	public void addDeviceList(String ucd, String name) {
		this.deviceListMap.put(ucd, new DeviceImportData(ucd, name));
	}

	public HashMap<String, ForwardImportData> getForwardListMap() {
		return forwardListMap;
	}

	public void setForwardListMap(HashMap<String, ForwardImportData> forwardListMap) {
		this.forwardListMap = forwardListMap;
	}

	/**
	 * Same keying as for devices: a repeated ucd overwrites the earlier entry.
	 */
	public void addForwardList(String ucd, String name) {
		this.forwardListMap.put(ucd, new ForwardImportData(ucd, name));
	}

	public HashMap<String, TagImportData> getTagListMap() {
		return tagListMap;
	}

	public void setTagListMap(HashMap<String, TagImportData> tagListMap) {
		this.tagListMap = tagListMap;
	}

	/**
	 * Same keying again: a repeated ucd overwrites the earlier entry.
	 */
	public void addTagList(String ucd, String name) {
		this.tagListMap.put(ucd, new TagImportData(ucd, name));
	}

	@Override
	public void setTaskCleanTime() {
		// 1000 × 60 × 10 = 600000, which is ten minutes when read as milliseconds.
		this.taskCleanTime = 1000L * 60 * 10;
	}

	@Override
	public String call() throws Exception {
		// Marked running before any work, so status polling sees the task as active while
		// executeTask works.
		this.taskStatus.setRunning(true);
		this.taskStartDate = new java.util.Date();
		try {
			this.taskStatus.putExtraValue("trxUCd", this.trxUCd);
			this.taskStatus.putExtraValue("fileName", this.fileName);

			executeTask();

		} catch (InterruptedException e) {
			// Cancellation path: the interrupt flag is restored, progress reset to zero and a stop
			// message returned; the finally block still marks the task finished.
			Thread.currentThread().interrupt();
			e.printStackTrace();
			this.taskStatus.setStop(true);
			this.taskStatus.setProgressNum(0L);
			this.taskStatus.setMessage("インポートを中断しました。インポート済みのデータは削除しました。現在、インポートは実行されていません。");
			return this.taskStatus.getMessage();
		} catch (Exception e) {
			// Other failures put a general failure text in front of the exception message, which
			// executeTask builds from its own specific status message, so both end up in the
			// status.
			this.taskStatus.setError(true);
			this.taskStatus.setMessage("インポートに失敗しました。" + e.getMessage());
			e.printStackTrace();
		} finally {
			// Runs on every exit path, including the early return above, so the status always ends
			// not running, finished and time-stamped.
			this.taskStatus.setRunning(false);
			this.taskStatus.setFinish(true);
			this.taskStatus.setCompletionTime(System.currentTimeMillis());
		}
		// On success this is the completion message set at the end of executeTask.
		return this.taskStatus.getMessage();
	}

	/**
	 * Runs the import in fixed steps: check paths, read export.json, map old UCDs to new UUIDs,
	 * write devices, then forwards, then tags, then delete the work folder. Devices are mapped
	 * first because forwards, tags and XCC_DATA values look up the new device and value UUIDs in
	 * updateUCdMap.
	 */
	private void executeTask() throws InterruptedException, Exception {
		XCAppManager appMng = XCAppManager.getInstance();
		String trxUCd = this.trxUCd;
		String tid = this.taskStatus.getTaskId();
		String tuuid = this.taskStatus.getPreUUID();
		String outputPath = appMng.getAppConfig("xciot.path.setting.import");
		String trxOutputPath = appMng.getAppConfig("xciot.path.setting.import.trx");
		DeviceManager devMng = DeviceManager.getInstance();
		ForwardManager frdMng = ForwardManager.getInstance();
		TagManager tagMng = TagManager.getInstance();

		// These hold the new UCDs of configs actually written; the rollback in the finally block
		// deletes exactly these, and each UCD is added only after its write call returns.
		ArrayList<String> deviceSuccessUCdList = new ArrayList<String>();
		ArrayList<String> forwardSuccessUCdList = new ArrayList<String>();
		ArrayList<String> tagSuccessUCdList = new ArrayList<String>();

		this.taskStatus.setMessage("インポート中です。しばらくお待ちください。インポートの完了までは選択された設定の編集、起動は行わないでください。");
		try {

			// Missing either configured path fails with ERR-TSI-001 before anything is written;
			// the generic catch below still logs and marks rollback, with all three lists empty.
			if (outputPath == null || trxOutputPath == null) {
				this.taskStatus.setMessage("インポートに失敗しました。システム設定の出力パスに未設定の内容があります。");
				this.taskStatus.setErrorCd("ERR-TSI-001");
				throw new Exception(this.taskStatus.getMessage());
			}

			// Cancellation point between steps; an InterruptedException raised here is rethrown by
			// each inner catch and ends in the stop handling at the bottom.
			isCallCancel();

			// The work folder is <trx path>/<trxUCd>; export.json and the device, forward and tag
			// subfolders are read from it.
			String uploadPath = FileUtil.pathAppend(
					new String[] {
							trxOutputPath,
							trxUCd
					});
			trxTaskFolder = new File(uploadPath);

			// Progress steps of 5 here and after export.json is read; the per-item share below is
			// computed from what is left up to 80.
			this.taskStatus.addProgressNum(5);
			isCallCancel();

			// updateUCdMap keeps old-to-new pairs: an old device UCD maps to its new UCD, and
			// "<old device UCD>_<value key>" maps to the new value UCD. For example, device A with
			// value keys v1 and v2 yields three entries: A, A_v1 and A_v2.
			LinkedHashMap<String, String> updateUCdMap = new LinkedHashMap<String, String>();
			LinkedHashMap<String, DeviceHeaderBean> deviceMap = new LinkedHashMap<String, DeviceHeaderBean>();
			LinkedHashMap<String, ForwardBean> forwardMap = new LinkedHashMap<String, ForwardBean>();
			LinkedHashMap<String, TagBean> tagMap = new LinkedHashMap<String, TagBean>();

			try {

				File exportJsonFile = new File(FileUtil.pathAppend(new String[] {
						uploadPath,
						"export.json"
				}));

				Map<String, Object> jsonData = null;
				// A missing export.json is thrown inside this try, so it is reported as
				// ERR-TSI-002.
				if (!exportJsonFile.exists()) {
					throw new Exception("エクスポートのファイルの定義ファイルが存在しませんでした。");
				} else {
					// The file is read under a shared lock on a sibling ".lock" path, the same
					// naming the exclusive locks below use, and decoded as UTF-8.
					XCFileLockManager lockMng = XCFileLockManager.getInstance();
					byte[] bytes = lockMng.sharedLock(exportJsonFile.getAbsolutePath() +".lock", true, 0, () -> {
						return FileUtils.readFileToByteArray(exportJsonFile);
					});
					jsonData = JsonUtils.toMap(new String(bytes, StandardCharsets.UTF_8));
				}

				isCallCancel();

				// Each deviceList entry is turned back into JSON and bound to DeviceHeaderBean
				// with unknown properties ignored; an entry that fails to bind is printed and
				// skipped without failing the import, while a list of the wrong type raises a
				// ClassCastException reported as ERR-TSI-002.
				if (jsonData.containsKey("deviceList")) {
					@SuppressWarnings("unchecked")
					LinkedHashMap<String, Object> readMap = (LinkedHashMap<String, Object>)jsonData.get("deviceList");
					readMap.forEach((ucd, dataMap) -> {
						// A new mapper for each entry; the unknown-property switch is set before
						// readValue, the only call it affects.
						ObjectMapper mapper = new ObjectMapper();
						try {
							String jsonString = mapper.writeValueAsString(dataMap);
							mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
							DeviceHeaderBean record = mapper.readValue(jsonString, DeviceHeaderBean.class);
							deviceMap.put(ucd, record);
						} catch (JsonProcessingException e) {
							e.printStackTrace();
						}
					});
				}

				isCallCancel();

				// Same binding as for devices, into ForwardBean.
				if (jsonData.containsKey("forwardList")) {
					@SuppressWarnings("unchecked")
					LinkedHashMap<String, Object> readMap = (LinkedHashMap<String, Object>)jsonData.get("forwardList");
					readMap.forEach((ucd, dataMap) -> {
						ObjectMapper mapper = new ObjectMapper();
						try {
							String jsonString = mapper.writeValueAsString(dataMap);
							// 定義されていないデータは除外
							mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
							ForwardBean record = mapper.readValue(jsonString, ForwardBean.class);
							forwardMap.put(ucd, record);
						} catch (JsonProcessingException e) {
							e.printStackTrace();
						}
					});
				}

				isCallCancel();

				// Same binding again, into TagBean.
				if (jsonData.containsKey("tagList")) {
					@SuppressWarnings("unchecked")
					LinkedHashMap<String, Object> readMap = (LinkedHashMap<String, Object>)jsonData.get("tagList");
					readMap.forEach((ucd, dataMap) -> {
						ObjectMapper mapper = new ObjectMapper();
						try {
							String jsonString = mapper.writeValueAsString(dataMap);
							// 定義されていないデータは除外
							mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
							TagBean record = mapper.readValue(jsonString, TagBean.class);
							tagMap.put(ucd, record);
						} catch (JsonProcessingException e) {
							e.printStackTrace();
						}
					});
				}

				isCallCancel();

			} catch (InterruptedException e) {
				// Interruptions pass through unchanged so they are not reported as a damaged file.
				throw e;
			} catch (Exception e) {
				// Any other problem reading or binding the export becomes ERR-TSI-002, with the
				// cause text appended.
				e.printStackTrace();
				this.taskStatus.setMessage("インポートファイルの展開で予期せぬエラーが発生しました。ファイルが破損している可能性があります。：" + e.getMessage());
				this.taskStatus.setErrorCd("ERR-TSI-002");
				throw new Exception("インポートファイルの展開で予期せぬエラーが発生しました。ファイルが破損している可能性があります。：" + e.getMessage());
			}

			this.taskStatus.addProgressNum(5);

			isCallCancel();

			// Per-item progress share: what is left up to 80, divided by the total number of
			// selected items, using integer division. For example, at progress 10 with 3 devices,
			// 2 forwards and 1 tag, (80 - 10) / 6 = 11 per item, and the remainder of 4 is
			// dropped.
			long processNum = (80 - this.taskStatus.getProgressNum())
					/ (this.deviceListMap.size() + this.forwardListMap.size() + this.tagListMap.size());

			// 選択された機器設定の旧UCDと新UCD、旧UCD_値キーと新しい値UCDをマッピング
			try {
				// First pass over the devices only assigns new UUIDs and writes nothing, so the
				// XCC_DATA values of any device, and the forwards and tags below, can find the new
				// UUIDs of every selected device even before that device is written.
				for (DeviceImportData importData : this.deviceListMap.values()) {
					String ucd = importData.selectUCd;

					String newConfigUCd = UUID.randomUUID().toString();
					updateUCdMap.put(ucd, newConfigUCd);

					String configUCd = importData.selectUCd;
					// Each selected device's exported config is the file named by its old UCD
					// under the device subfolder.
					String filePath = FileUtil.pathAppend(new String[] { uploadPath, "device", configUCd });

					try {
						File configFile = new File(filePath);

						XCFileLockManager lockMng = XCFileLockManager.getInstance();
						// The config is read under its exclusive lock only to list its value keys;
						// the lambda returns null, and that result is not used.
						@SuppressWarnings("unused")
						DeviceConfig config = (DeviceConfig) lockMng.exclusiveLock(configFile.getAbsolutePath() +".lock", true, 0, () -> {
							DeviceConfig result = null;

							DeviceConfig target = devMng.readDeviceConfig(configUCd, configFile);

							for (String valueKey : target.getDeviceValueMap().keySet()) {
								// Every value key of the device gets its own fresh UUID.
								String newValueUCd = UUID.randomUUID().toString();
								updateUCdMap.put(configUCd + "_" + valueKey, newValueUCd);
							}

							return result;
						});
					} catch (Exception e) {
						// A failure here sets ERR-TSI-003, but the enclosing catch below wraps it
						// again, so the status ends with ERR-TSI-004 and both messages.
						e.printStackTrace();
						this.taskStatus.setMessage("機器設定の初期化処理中に予期せぬエラーが発生しました。:" + e.getMessage());
						this.taskStatus.setErrorCd("ERR-TSI-003");
						throw new Exception(this.taskStatus.getMessage());
					}
				}
			} catch (InterruptedException e) {
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
				this.taskStatus.setMessage("機器設定のインポート中に予期せぬエラーが発生しました。:" + e.getMessage());
				this.taskStatus.setErrorCd("ERR-TSI-004");
				throw new Exception(this.taskStatus.getMessage());
			}

			// 機器設定をファイルに保存
			try {
				// Another 5 percent step; it comes after processNum was computed, so it is not
				// part of the per-item shares.
				this.taskStatus.addProgressNum(5);
				isCallCancel();

				// Second pass writes each device under its new UCD and name, reading the exported
				// file again rather than reusing the first pass's result.
				for (DeviceImportData importData : this.deviceListMap.values()) {
					String configUCd = importData.selectUCd;
					String newConfigName = importData.selectChangeName;

					String filePath = FileUtil.pathAppend(new String[] { uploadPath, "device", configUCd });

					try
					{
						File configFile = new File(filePath);

						XCFileLockManager lockMng = XCFileLockManager.getInstance();

						// 同じ名前のチェック
						try {
							// The new name is checked before the lock is taken. A rejected name
							// stops the import, and what it wrote so far is rolled back.
							devMng.checkConfigName(null, newConfigName);
						} catch (Exception e) {
							// The text thrown by checkConfigName, called with null and the new
							// name, is appended to the device-name error.
							throw new Exception("機器設定の項目名にエラーがあります。" + e.getMessage());
						}

						// Under the file's exclusive lock a new DeviceConfig is built: UCD and
						// name are new, model, protocol and auto-start are copied, and the config
						// map is copied with configName overwritten.
						@SuppressWarnings("unused")
						DeviceConfig config = (DeviceConfig) lockMng.exclusiveLock(configFile.getAbsolutePath() +".lock", true, 0, () -> {
							String newConfigUCd = updateUCdMap.get(configUCd);
							DeviceConfig target = devMng.readDeviceConfig(configUCd, configFile);
							DeviceConfig result = null;
							result = new DeviceConfig();
							result.setConfigUCd(newConfigUCd);
							result.setConfigName(newConfigName);
							result.setModelCd(target.getModelCd());
							result.setProtocolCd(target.getProtocolCd());
							result.setAutoStart(target.isAutoStart());

							LinkedHashMap<String, Object> configMap = new LinkedHashMap<String, Object>();
							configMap.putAll(target.getConfigMap());
							configMap.put("configName", newConfigName);
							result.setConfigMap(configMap);

							// Each value config from the exported file gets its new value UUID
							// from updateUCdMap and is cleared with clearValue before being
							// stored.
							for (String valueKey : target.getDeviceValueMap().keySet()) {
								DeviceValueConfig vConfig = target.getDeviceValueConfig(valueKey);
								vConfig.setValueUCd(updateUCdMap.get(configUCd +"_"+ valueKey));
								vConfig.clearValue();

								// XCC_DATA設定の場合、関連IF、DB設定のUCD、名前のUPDATE
								if (target.getProtocolCd().equals("XCC_DATA")) {

									// For XCC_DATA devices, the JSON in selectDeviceValueListJson
									// and dataConfigJson points at device values; those references
									// are rewritten so they follow the imported copies.
									List<Object> selectDeviceValueList = new ArrayList<Object>();
									String selectDeviceValueListjson = (String)vConfig.getConfig("selectDeviceValueListJson");
									// A null list JSON leaves the list empty, and that empty list
									// is what gets written back below.
									if (selectDeviceValueListjson != null) {
										List<Object> data = JsonUtils.toArray(selectDeviceValueListjson);
										data.stream().forEach(map -> {
											@SuppressWarnings("unchecked")
											HashMap<String, Object> temp = (HashMap<String, Object>)map;
											// 機器ucdと値ucdがインポート対象に含まれる場合のみ新しいUCDに置き換える
											String deviceUCd  = (String)temp.get("selectDeviceUCd");
											String valueUCd  = (String)temp.get("selectValueUCd");
											// A reference is switched only when both its device
											// and its device_value pair were mapped, otherwise it
											// keeps the old UCDs; every entry is kept in the list
											// either way.
											if (updateUCdMap.containsKey(deviceUCd) && updateUCdMap.containsKey(deviceUCd +"_"+ valueUCd)) {
												temp.put("selectDeviceUCd", updateUCdMap.get(deviceUCd));
												temp.put("selectValueUCd", updateUCdMap.get(deviceUCd +"_"+ valueUCd));
											}
											selectDeviceValueList.add(temp);
										});
									}
									// 関連IF設定を個別に設定値を更新
									String dataConfigJson = (String)vConfig.getConfig("dataConfigJson");
									// dataConfigJson holds a "databases" map whose values are
									// themselves JSON strings; each is parsed, possibly changed
									// and written back under the same key.
									Map<String, Object> dataConfigMap = JsonUtils.toMap(dataConfigJson);
									Map<String, Object> dbsmap = (Map<String, Object>)dataConfigMap.get("databases");
									for (String key : dbsmap.keySet()) {
										String dbmapJson = (String)dbsmap.get(key);
										Map<String, Object> dbmap = JsonUtils.toMap(dbmapJson);
										// Only entries whose isBaseMode is Boolean true are
										// changed; a missing or false flag leaves the entry as it
										// was, though it is still serialised again.
										boolean isBaseMode = Boolean.TRUE.equals(dbmap.get("isBaseMode"));
										if (isBaseMode) {
											// 設定名、機器値のUCDを更新する。
											String dataConfigUCd = (String)dbmap.get("dataConfigUCd");
											String dataConfigName = (String)dbmap.get("dataConfigName");
											String configName = (String)dbmap.get("configName");
											String deviceUCd = (String)dbmap.get("selectDeviceUCd");
											String valueUCd = (String)dbmap.get("selectValueUCd");

											// 設定値の名前の変更設定
											DeviceImportData deviceImportData = deviceListMap.get(deviceUCd);
											// configName takes the new name only when the
											// referenced device is in this import's selection,
											// looked up by its old UCD.
											if (deviceImportData != null) {
												String newDeviceName = deviceImportData.selectChangeName;
												dbmap.put("configName", newDeviceName);
											}

											// 機器ucd、値ucdの更新
											if (updateUCdMap.containsKey(deviceUCd) && updateUCdMap.containsKey(deviceUCd +"_"+ valueUCd)) {
												dbmap.put("selectDeviceUCd", updateUCdMap.get(deviceUCd));
												dbmap.put("selectValueUCd", updateUCdMap.get(deviceUCd +"_"+ valueUCd));
											}
										}
                                        // Putting a value back under a key that is already present
                                        // changes no structure, so the key-set loop keeps going.
                                        dbsmap.put(key, JsonUtils.toJson(dbmap));
									}

									vConfig.setConfig("selectDeviceValueListJson", JsonUtils.toJsonCustomEscapeOrExceptNull(selectDeviceValueList));
                                    vConfig.setConfig("dataConfigJson", JsonUtils.toJsonCustomEscape(dataConfigMap));
								}
								// Values are keyed by their new UCD in the new config.
								result.setDeviceValue(vConfig.getValueUCd(), vConfig);
							}

							// Only after the write returns is the new UCD recorded for rollback.
							devMng.writeDeviceConfig(result);
							deviceSuccessUCdList.add(result.getConfigUCd());

							return result;
						});

						// コンフィグをロード
						XCDataCommandProcessor.updateDeviceConfig(15000);
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					}

					// Each written device adds its share; the check after it lets a cancel stop
					// between items, and rollback removes those already written.
					this.taskStatus.addProgressNum(processNum);
					isCallCancel();
				}

			} catch (InterruptedException e) {
				throw e;
			} catch (Exception e) {
				// Failures while writing devices, including a rejected name, end as ERR-TSI-004
				// with the cause text.
				e.printStackTrace();
				this.taskStatus.setMessage("機器設定のインポート中に予期せぬエラーが発生しました。:" + e.getMessage());
				this.taskStatus.setErrorCd("ERR-TSI-004");
				throw new Exception(this.taskStatus.getMessage());
			}

			// 転送設定をファイルに保存
			try {
				// Forwards are written after all devices, and their device and value references
				// are switched to the new UUIDs only when both were mapped.
				for (ForwardImportData importData : this.forwardListMap.values()) {
					String configUCd = importData.selectUCd;
					String newConfigName = importData.selectChangeName;

					String filePath = FileUtil.pathAppend(new String[] { uploadPath, "forward", configUCd });
					try
					{
						File configFile = new File(filePath);

						XCFileLockManager lockMng = XCFileLockManager.getInstance();

						// 同じ名前のチェック
						try {
							// Same name check as for devices, done before the lock is taken.
							frdMng.checkConfigName(null, newConfigName);
						} catch (Exception e) {
							throw new Exception("転送設定の項目名にエラーがあります。" + e.getMessage());
						}

						// Unlike the device pass, the ForwardConfig that is read is edited in
						// place and written under a new UUID with the new name.
						@SuppressWarnings("unused")
						ForwardConfig config = (ForwardConfig) lockMng.exclusiveLock(configFile.getAbsolutePath() +".lock", true, 0, () -> {
							ForwardConfig result = frdMng.readForwardConfig(configUCd, configFile);

							String deviceUCd = result.getDeviceConfigUCd();
							String valueUCd = result.getDeviceValueUCd();

							String newForwardUCd = UUID.randomUUID().toString();
							result.setConfigUCd(newForwardUCd);
							result.setConfigName(newConfigName);

							// 機器設定の対応する設定が存在する場合はUCDを変更する。
							String newDeviceUCd = deviceUCd;
							String newValueUCd = valueUCd;
							// When the forward's device and device_value pair were both imported,
							// the config map's configName, deviceConfigUCd and deviceValueUCd
							// entries are updated too; otherwise the forward keeps pointing at the
							// original device.
							if (updateUCdMap.containsKey(deviceUCd) && updateUCdMap.containsKey(deviceUCd +"_"+ valueUCd)) {
								newDeviceUCd = updateUCdMap.get(deviceUCd);
								newValueUCd = updateUCdMap.get(deviceUCd +"_"+ valueUCd);
								result.setDeviceConfigUCd(newDeviceUCd);
								result.setDeviceValueUCd(newValueUCd);
								result.setConfig("configName", newConfigName);
								result.setConfig("deviceConfigUCd", newDeviceUCd);
								result.setConfig("deviceValueUCd", newValueUCd);
							}

							// The data map is rebuilt because its keys must follow the new data
							// UCDs; a new LinkedHashMap keeps the entries in their original order
							// under their new keys.
							LinkedHashMap<String, ForwardDataConfig> forwardDataMap = new LinkedHashMap<String, ForwardDataConfig>();
							// 転送設定に含まれる転送IFのUCDを採番しなおして変更する
							for (String valueKey : result.getForwardDataMap().keySet()) {
								ForwardDataConfig vConfig = result.getForwardDataConfig(valueKey);
								vConfig.setDataUCd(UUID.randomUUID().toString());
								forwardDataMap.put(vConfig.getDataUCd(), vConfig);
							}
							result.setForwardDataMap(forwardDataMap);

							frdMng.writeForwardConfig(result);
							// Recorded for rollback only after a successful write.
							forwardSuccessUCdList.add(result.getConfigUCd());

							return result;
						});

						// コンフィグをロード
						XCDataCommandProcessor.updateDeviceConfig(15000);
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					}
					this.taskStatus.addProgressNum(processNum);
					isCallCancel();
				}
			} catch (InterruptedException e) {
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
				// Failures while writing forwards end as ERR-TSI-005; devices already written stay
				// in their list and are rolled back.
				this.taskStatus.setMessage("転送設定のインポート中に予期せぬエラーが発生しました。:" + e.getMessage());
				this.taskStatus.setErrorCd("ERR-TSI-005");
				throw new Exception(this.taskStatus.getMessage());
			}

			// タグ設定をファイルに保存
			try {
				// Tags are written last, with the same read, rename, rewire and write pattern as
				// forwards, but with no inner data to renumber and no reload call afterwards.
				for (TagImportData importData : this.tagListMap.values()) {
					String configUCd = importData.selectUCd;
					String newConfigName = importData.selectChangeName;

					String filePath = FileUtil.pathAppend(new String[] { uploadPath, "tag", configUCd });
					try
					{
						File configFile = new File(filePath);

						XCFileLockManager lockMng = XCFileLockManager.getInstance();

						// 同じ名前のチェック
						try {
							tagMng.checkConfigName(null, newConfigName);
						} catch (Exception e) {
							throw new Exception("タグ設定の項目名にエラーがあります。" + e.getMessage());
						}

						@SuppressWarnings("unused")
						TagConfig config = (TagConfig) lockMng.exclusiveLock(configFile.getAbsolutePath() +".lock", true, 0, () -> {
							TagConfig result = tagMng.readTagConfig(configUCd, configFile);

							String deviceUCd = result.getSelectDeviceUCd();
							String valueUCd =result.getSelectValueUCd();

							// newForwardUCd here holds the tag's new UUID.
							String newForwardUCd = UUID.randomUUID().toString();
							result.setConfigUCd(newForwardUCd);
							result.setConfigName(newConfigName);

							// 機器設定の対応する設定が存在する場合はUCDを変更する。
							String newDeviceUCd = deviceUCd;
							String newValueUCd = valueUCd;
							// Only the select device and value UCDs change; there is no config-map
							// copy of them to update for tags.
							if (updateUCdMap.containsKey(deviceUCd) && updateUCdMap.containsKey(deviceUCd +"_"+ valueUCd)) {
								newDeviceUCd = updateUCdMap.get(deviceUCd);
								newValueUCd = updateUCdMap.get(deviceUCd +"_"+ valueUCd);
								result.setSelectDeviceUCd(newDeviceUCd);
								result.setSelectValueUCd(newValueUCd);
							}

							tagMng.writeTagConfig(result);
							tagSuccessUCdList.add(result.getConfigUCd());

							return result;
						});
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					}
					this.taskStatus.addProgressNum(processNum);
					isCallCancel();
				}

			} catch (InterruptedException e) {
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
				this.taskStatus.setMessage("タグ設定のインポート中に予期せぬエラーが発生しました。:" + e.getMessage());
				// Tag failures end as ERR-TSI-006.
				this.taskStatus.setErrorCd("ERR-TSI-006");
				throw new Exception(this.taskStatus.getMessage());
			}

			isCallCancel();


			// デバッグ用Sleep
			debugTaskSleep();

			// インポート対象の保存先を削除
			try {
				// The work folder is deleted only after every item is written; a failed delete
				// records ERR-TSI-007 but is not rethrown, so it neither fails the import nor
				// triggers rollback.
				FileUtil.deleteRecursively(new File(uploadPath));
			} catch (Exception e) {
				e.printStackTrace();
				this.taskStatus.setMessage("作業フォルダの削除に失敗しましたが、一定時間後に自動的に削除されます。:" + e.getMessage());
				this.taskStatus.setErrorCd("ERR-TSI-007");
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
			// Interrupt path: marks rollback, resets progress and sets a stop message, then
			// rethrows to call, which sets and returns its own stop message.
			isRollback = true;
			this.taskStatus.setStop(true);
			this.taskStatus.setProgressNum(0L);
			this.taskStatus.setMessage("インポートを中断しました。現在、インポートは実行されていません。");
			throw e;
		} catch (Exception e) {
			// エラーが発生
			e.printStackTrace();
			// Other failures mark rollback and write the error log before rethrowing, while the
			// status still holds the failing step's code and message.
			isRollback = true;
			writeErrorLog(e);
			throw e;
		} finally {
			// Runs after either catch block, so rollback sees every UCD recorded up to the
			// failure.
			if (isRollback) {
				rollbackImportSettings(deviceSuccessUCdList, forwardSuccessUCdList, tagSuccessUCdList);
			}
		}

		// Reached only when no exception escaped.
		this.taskStatus.setProgressNum(100);
		this.taskStatus.setFinish(true);
		this.taskStatus.setMessage("インポートが完了しました。");
	}

	/**
	 * Deletes newly imported configs in the reverse of the order they were made: tags, then
	 * forwards, then devices. Each item has its own try, so a failed removal is printed and the
	 * rest still go ahead; nothing is thrown to the caller.
	 */
	private void rollbackImportSettings(
			ArrayList<String> deviceSuccessUCdList
			, ArrayList<String> forwardSuccessUCdList
			, ArrayList<String> tagSuccessUCdList ) {

		DeviceManager devMng = DeviceManager.getInstance();
		ForwardManager frdMng = ForwardManager.getInstance();
		TagManager tagMng = TagManager.getInstance();

		try {
			for (String configUCd : tagSuccessUCdList) {
				try {

					// Removal is skipped when the manager returns no file for the UCD.
					File configFile = tagMng.getXcTagConfigFile(configUCd, false);
					if (configFile != null) {
						// 有効な場合はファイルに対しての排他を行う
						XCFileLockManager lockMng = XCFileLockManager.getInstance();
						lockMng.exclusiveLock(configFile.getAbsolutePath() +".lock", true, 0, () -> {
							tagMng.removeTagConfig(configUCd);
							return null;
						});
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}


			for (String configUCd : forwardSuccessUCdList) {
				try {
					File configFile = frdMng.getForwardConfigFile(configUCd, false);
					if (configFile != null) {

						// A forward that has a process status is stopped before its file is
						// removed; a stop failure is printed and removal continues.
						ForwardProcessManager frdProcMng = ForwardProcessManager.getInstance();
						ForwardProcessStatus status = frdProcMng.getStatus(configUCd);
						try {
							if (status != null) {
								frdProcMng.stopService(configUCd);
							}
						} catch (Exception de) {
							de.printStackTrace();
						}

						XCFileLockManager lockMng = XCFileLockManager.getInstance();
						// Removal runs under the same lock naming as the write and is followed by
						// a reload and removal of the forward's trx file.
						lockMng.exclusiveLock(configFile.getAbsolutePath() +".lock", true, 0, () -> {
							frdMng.removeForwardConfig(configUCd, false);
							return null;
						});
						// コンフィグをロード
						XCDataCommandProcessor.updateDeviceConfig(15000);
						frdMng.removeTrxFile(configUCd);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}


			for (String configUCd : deviceSuccessUCdList) {
				try {

					File configFile = devMng.getConfigFile(configUCd, false);
					if (configFile != null) {

						// Devices follow the same stop-then-remove order.
						DeviceProcessManager devProcMng = DeviceProcessManager.getInstance();
						DeviceProcessStatus devProcStatus =  devProcMng.getStatus(configUCd);
						try {
							if (devProcStatus != null) {
								devProcMng.stopService(configUCd);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						XCFileLockManager lockMng = XCFileLockManager.getInstance();
						lockMng.exclusiveLock(configFile.getAbsolutePath() +".lock", true, 0, () -> {
							devMng.removeDeviceConfig(configUCd);
							return null;
						});
						// コンフィグをロード
						try {
							// The command processor is stopped around the reload and the removal
							// of the device's two databases; the finally restarts it even when one
							// of those calls fails.
							XCDataCommandProcessor.stopCommandProcesser();
							XCDataCommandProcessor.updateDeviceConfig(15000);
							XCDatabaseTrxFileSystem.removeDatabase(configUCd);
							XCDatabaseFileSystem.removeDatabase(configUCd);
						} finally {
							XCDataCommandProcessor.startCommandProcesser();
						}

					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes error.log into <error path>/<start time as yyyyMMddHHmmss>, a 14-digit folder name,
	 * holding the error code, status message, stack trace and a numbered list of the selection,
	 * then copies export.json and the uploaded file named fileName into a data subfolder. Every
	 * exception inside is printed and swallowed, so logging never replaces the exception being
	 * reported.
	 */
	private void writeErrorLog(Throwable e) {
		try {
			XCAppManager appMng = XCAppManager.getInstance();
			java.util.Date startData =  this.taskStartDate;
			// Falls back to the current time when call has not stamped a start.
			if (startData  == null) {
				startData = new java.util.Date();
			}
			String outputPath = appMng.getAppConfig("xciot.path.setting.import.error");
			// エラーログを出力
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			File outputFolder = new File(FileUtil.pathAppend(new String[] {
					outputPath,
					sdf.format(startData)
			}));
			FileUtils.forceMkdir(outputFolder);
			File outputFile = new File(FileUtil.pathAppend(new String[] {
					outputFolder.getAbsolutePath(),
					"error.log"
			}));

			// try-with-resources closes both writers; a write failure is printed and the data copy
			// below still runs.
			try (FileWriter writer = new FileWriter(outputFile);
					BufferedWriter bufferedWriter = new BufferedWriter(writer)) {
				bufferedWriter.write(this.taskStatus.getErrorCd());
				bufferedWriter.newLine();
				bufferedWriter.write(this.taskStatus.getMessage());
				bufferedWriter.newLine();
				bufferedWriter.newLine();
				bufferedWriter.write("---------------------------------------------------------");
				bufferedWriter.newLine();
				bufferedWriter.write("エラー内容");
				bufferedWriter.newLine();
				// A failure turning the stack trace into text is ignored so the rest of the log is
				// still written.
				try {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					bufferedWriter.write(sw.toString());
				} catch (Exception ex) {
				}
				bufferedWriter.newLine();
				bufferedWriter.write("---------------------------------------------------------");
				bufferedWriter.newLine();
				bufferedWriter.write("実行情報");
				bufferedWriter.newLine();
				bufferedWriter.write("---------------------------------------------------------");
				bufferedWriter.newLine();

				// Each non-empty selection map gets its own section, with items numbered from 1 in
				// the map's iteration order.
				if (this.deviceListMap.size() != 0) {
					bufferedWriter.write("---------------- 機器設定 ----------------");
					bufferedWriter.newLine();
					int i = 1;
					for (DeviceImportData importData : this.deviceListMap.values()) {
						bufferedWriter.write(" " + i + " --");
						bufferedWriter.newLine();
						bufferedWriter.write("   ucd :" +importData.selectUCd);
						bufferedWriter.newLine();
						bufferedWriter.write("   設定名 :" + importData.selectChangeName);
						i++;
						bufferedWriter.newLine();
					}
					bufferedWriter.newLine();
				}
				if (this.forwardListMap.size() != 0) {
					bufferedWriter.write("---------------- 転送設定 ----------------");
					bufferedWriter.newLine();
					int i = 1;
					for (ForwardImportData importData : this.forwardListMap.values()) {
						bufferedWriter.write(" " + i + " --");
						bufferedWriter.newLine();
						bufferedWriter.write("   ucd :" +importData.selectUCd);
						bufferedWriter.newLine();
						bufferedWriter.write("   設定名 :" + importData.selectChangeName);
						i++;
						bufferedWriter.newLine();
					}
					bufferedWriter.newLine();
				}
				if (this.tagListMap.size() != 0) {
					bufferedWriter.write("---------------- タグ設定 ----------------");
					bufferedWriter.newLine();
					int i = 1;
					for (TagImportData importData : this.tagListMap.values()) {
						bufferedWriter.write(" " + i + " --");
						bufferedWriter.newLine();
						bufferedWriter.write("   ucd :" +importData.selectUCd);
						bufferedWriter.newLine();
						bufferedWriter.write("   設定名 :" + importData.selectChangeName);
						i++;
						bufferedWriter.newLine();
					}
					bufferedWriter.newLine();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			File outputFolderData = new File(outputFolder.getAbsolutePath(), "data");
			FileUtils.forceMkdir(outputFolderData);

			String uploadPath = this.trxTaskFolder.getAbsolutePath();
			File uploadDir = new File(uploadPath);
			// Files are copied only if they still exist in the work folder.
			if (uploadDir.exists()) {
				File exportJsonFile = new File(FileUtil.pathAppend(new String[] { uploadPath, "export.json" }));
				if (exportJsonFile.exists()) {
					FileUtils.copyFileToDirectory(exportJsonFile, outputFolderData);
				}

				File exportTarFile = new File(FileUtil.pathAppend(new String[] { uploadPath, this.fileName }));
				if (exportTarFile.exists()) {
					FileUtils.copyFileToDirectory(exportTarFile, outputFolderData);
				}
			}


		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
}
