/*
 * Runs as a background task that packs the selected device, forward and tag settings into one
 * compressed tar archive and reports progress and messages through taskStatus. call marks the task
 * running and hands off to executeTask. executeTask reads each requested config and writes an
 * export.json describing them into a staging folder named by preUUID. It adds that file and every
 * config file to the archive, optionally unpacks and re-reads the archive in checkTarFile, renames
 * it to the requested name and moves the whole folder to the output path. On failure it sets
 * isRollback, and writeErrorLog records the error code, message, checkErrorList entries, stack
 * trace and requested UCds, and copies the staging files. rollbackExport then deletes
 * trxTaskFolder, so the log must be written first.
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
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import jp.co.sysarex.apl.common.cmd.DeviceHeaderBean;
import jp.co.sysarex.apl.common.cmd.ForwardBean;
import jp.co.sysarex.apl.common.cmd.TagBean;
import jp.co.sysarex.apl.common.task.AbstractTask;
import jp.co.sysarex.apl.common.task.TaskStatus;
import jp.co.sysarex.apl.common.utils.XCFileLockManager;
import jp.co.sysarex.apl.common.utils.XCTarCompressorManager;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.common.util.TarCompressorUtil;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardManager;
import jp.co.sysarex.config.tag.TagConfig;
import jp.co.sysarex.config.tag.TagManager;
import jp.co.sysarex.xc.webfw.util.FileUtil;

import org.apache.commons.io.FileUtils;

public class TaskSettingExport extends AbstractTask {

	/** エラーが発生された時、ロールバック用のフラグ*/
	private boolean isRollback = false;

	/** エクスポートファイル名 */
	private String fileName = "";

	/** 機器設定UCド一覧 */
	private String [] deviceUCdList = null;

	/** 転送設定UCド一覧 */
	private String [] forwardUCdList = null;

	/** タグ設定UCド一覧 */
	private String [] tagUCdList = null;

	/** 生成ファイルをチェックするかのフラグ("1"でチェック) */
	private String checkCompletion = "1";

	/** トランザクションフォルダ */
	private File trxTaskFolder = null;

	/** エラー時用、タスク開始日付 */
	private Date taskStartDate = null;

	/** チェック時のエラー情報 */
	private ArrayList<String> checkErrorList = new ArrayList<>();

	/**
	 * TaskSettingExportコンストラクタ
	 */
	public TaskSettingExport() {
		// A new TaskStatus is built for each task instance, so progress, flags and extra values
		// belong to this export only.
		super("task.setting.export", "setting-export", new TaskStatus());
	}

	/**
	 * フィールド[fileName]のgetterメソッド
	 * @return
	 */
	public String getFileName() {
		return this.fileName;
	}

	/**
	 * フィールド[fileName]のsetterメソッド
	 * @param fileName
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * フィールド[deviceUCdList]のgetterメソッド
	 * @return
	 */
	public String[] getDeviceUCdList() {
		return this.deviceUCdList;
	}

	/**
	 * フィールド[deviceUCdList]のsetterメソッド
	 * @param deviceUCdList
	 */
	public void setDeviceUCdList(String[] deviceUCdList) {
		this.deviceUCdList = deviceUCdList;
	}

	/**
	 * フィールド[forwardUCdList]のgetterメソッド
	 * @return
	 */
	public String[] getForwardUCdList() {
		return this.forwardUCdList;
	}

	/**
	 * フィールド[forwardUCdList]のsetterメソッド
	 * @param forwardUCdList
	 */
	public void setForwardUCdList(String[] forwardUCdList) {
		this.forwardUCdList = forwardUCdList;
	}

	/**
	 * フィールド[tagUCdList]のgetterメソッド
	 * @return
	 */
	public String[] getTagUCdList() {
		return this.tagUCdList;
	}

	/**
	 * フィールド[tagUCdList]のsetterメソッド
	 * @param tagUCdList
	 */
	public void setTagUCdList(String[] tagUCdList) {
		this.tagUCdList = tagUCdList;
	}

	/**
	 * フィールド[checkCompletion]のgetterメソッド
	 * @return
	 */
	public String getCheckCompletion() {
		return this.checkCompletion;
	}

	/**
	 * フィールド[checkCompletion]のsetterメソッド
	 * @param checkCompletion
	 */
	public void setCheckCompletion(String checkCompletion) {
		// Only the exact string "1" turns on the archive check in executeTask; any other value,
		// including null, skips it.
		this.checkCompletion = checkCompletion;
	}

	/**
	 * {@inheritDoc}
	 * タスクを自動で中間ファイルおよびステータス情報の削除時間を指定する。
	 * 10分を設定
	 */
	@Override
	public void setTaskCleanTime() {
		// 10分間
		this.taskCleanTime = 10 * 60 * 1000;
	}

	/**
	 * Callメソッド実装
	 */
	@Override
	public String call() throws Exception {

		// Set before any work, so anything reading the status sees the task as running while
		// executeTask is still validating paths.
		taskStatus.setRunning(true);

		// タスク開始日付を入れる
		taskStartDate = new Date();

		try {
			// The requested file name is put on the status as an extra value before the export
			// starts, so it is available while the task runs.
			taskStatus.putExtraValue("fileName", fileName);

			// On normal return executeTask has already set the completion message and 100
			// progress, and that message is what call returns.
			executeTask();

		} catch (InterruptedException ie) {
			// Catching InterruptedException clears the thread's interrupt flag, so it is set again
			// here for callers further up.
			Thread.currentThread().interrupt();
			ie.printStackTrace();
			// This overwrites the message executeTask set on cancellation; the early return still
			// passes through the finally below, so running and finish are updated on this path
			// too.
			taskStatus.setStop(true);
			taskStatus.setProgressNum(0);
			taskStatus.setMessage("[" + fileName + "]のエクスポートを中断しました。現在、エクスポートは実行されていません。");
			return taskStatus.getMessage();
		} catch (Exception ex) {
			// ex.getMessage() is usually the step message executeTask already built, so the final
			// text is the file-name prefix followed by that step message.
			taskStatus.setError(true);
			// エラーの場合、タスクのエンドメッセージをセットする
			taskStatus.setMessage("[" + fileName + "]のエクスポートに失敗しました。" + ex.getMessage());
			ex.printStackTrace();
		} finally {
			// Runs on success, failure and cancellation alike, so a finished task never stays
			// marked as running.
			taskStatus.setRunning(false);
			taskStatus.setFinish(true);

			// Completion time is recorded in epoch milliseconds on every path.
			taskStatus.setCompletionTime(System.currentTimeMillis());
		}

		return taskStatus.getMessage();
	}

	/**
	 * タスク実行メソッド
	 */
	private void executeTask()
			throws InterruptedException, Exception {

		XCAppManager appMng = XCAppManager.getInstance();
		String taskId = taskStatus.getTaskId();
		// preUUID names both the staging folder under trxOutputPath and the final folder under
		// outputPath, which keeps the two locations paired for the move at the end.
		String preUUID = taskStatus.getPreUUID();

		// 機器設定UCド一覧が未指定の場合初期化
		String[] deviceList = deviceUCdList == null ? new String[0] : deviceUCdList;
		// Null lists become empty arrays here, so from this point the three local lists are never
		// null and the compress loops can iterate them directly.
		String[] forwardList = forwardUCdList == null ? new String[0] : forwardUCdList;
		String[] tagList = tagUCdList == null ? new String[0] : tagUCdList;

		// The local copy has the same value as the field; the rename step uses it to build the
		// final archive name.
		String fileName = this.fileName;

		// outputPath is where the finished folder ends up, and trxOutputPath is the staging root
		// where everything is built first; both are required.
		String outputPath = appMng.getAppConfig("xciot.path.setting.export");
		String trxOutputPath = appMng.getAppConfig("xciot.path.setting.export.trx");

		// tar圧縮マネージャを作成
		XCTarCompressorManager tarManager = new XCTarCompressorManager();
		// Integer division shares 70 percent of the progress bar among the requested entries. For
		// example, 3 devices, 2 forwards and 2 tags give 70 / 7 = 10 per file, while 9 entries
		// give 70 / 9 = 7, for 63 in total. The count includes null and blank UCds even though the
		// loops skip them. With nothing chosen the divisor is kept at 1.
		long procNum = (long)70 / Math.max(1, deviceList.length + forwardList.length + tagList.length);

		taskStatus.setMessage("エクスポート中です。しばらくお待ちください。");

		try {
			DeviceManager devMng = DeviceManager.getInstance();
			ForwardManager frdMng = ForwardManager.getInstance();
			TagManager tagMng = TagManager.getInstance();

			// The check is inside the outer try, so this failure takes the generic catch below and
			// goes through writeErrorLog and the rollback. trxTaskFolder is still null at this
			// point.
			if (outputPath == null || trxOutputPath == null) {
				taskStatus.setMessage("[" + this.fileName + "]のエクスポートに失敗しました。システム設定の出力パスに未設定の内容があります。");
				taskStatus.setErrorCd("ERR-TSE-001");
				throw new Exception(taskStatus.getMessage());
			}

			// キャンセルされた場合、Exceptionが投げる
			isCallCancel();

			// トランザクションタスクフォルダを作成
			String trxTaskPath = FileUtil.pathAppend(trxOutputPath, preUUID);
			// Stored in the field because rollbackExport and writeErrorLog both work on this
			// folder after executeTask has failed.
			trxTaskFolder = new File(trxTaskPath);
			trxTaskFolder.mkdirs();
			// Progress steps are 5 here, 5 after export.json, up to 70 across config files, 5
			// after the tar and 10 after the rename, which is at most 95. The final
			// setProgressNum(100) closes the gap.
			taskStatus.addProgressNum(5);

			// キャンセルされた場合、Exceptionが投げる
			isCallCancel();

			// エクスポート定義Mapにデータ追加
			LinkedHashMap<String, Object> taskFileMap = new LinkedHashMap<>();
			taskFileMap.put("taskId", taskId);
			taskFileMap.put("preUUID", preUUID);
			taskFileMap.put("fileName", fileName);
			// The counts are of requested entries, including blank UCds and ones whose config
			// could not be read, so they can exceed the number of entries in the lists below.
			taskFileMap.put("deviceListCount", (deviceList == null ? 0 : deviceList.length));
			taskFileMap.put("forwardListCount", (forwardList == null ? 0 : forwardList.length));
			taskFileMap.put("tagListCount", (tagList == null ? 0 : tagList.length));

			// エクスポート定義に機器設定を取得
			try {
				// Keys are the requested UCds in request order, because the map is a
				// LinkedHashMap; a UCd requested twice ends up as a single entry.
				if (deviceList != null && deviceList.length != 0) {
					LinkedHashMap<String, Object> listData = new LinkedHashMap<>();
					for (String ucd: deviceList) {
						if (ucd == null || "".equals(ucd)) continue;
						// Any failure while reading or wrapping one device is swallowed by the
						// empty catch, so that device is just left out of deviceList and the
						// export goes on.
						try {
							DeviceConfig config = devMng.readDeviceConfig(ucd);
							if (config == null) continue;

							DeviceHeaderBean record = new DeviceHeaderBean(config);

							// 当プロトコルに対して選択デバイスの設定がある場合
							if (config.getProtocolCd().equals("XCC_DATA")) {
								//使用している選択デバイスの設定
								String[] selectUCds = config.getDeviceValueMap().values().stream()
										.map(e -> e.getConfig("selectDeviceValueListJson"))
										.filter(Objects::nonNull)
										.map(String.class::cast)
										.filter(Predicate.not(String::isEmpty))
										.flatMap(e -> JsonUtils.toArray(e).stream())
										.map(e -> ((Map<?, ?>) e).get("selectDeviceUCd"))
										.filter(Objects::nonNull)
										// 自機器のUCdを除く
										.filter(e -> !record.getConfigUCd().equals(e))
										.distinct()
										.toArray(String[]::new);
								// Collects the other devices referenced by selectDeviceUCd in each
								// value's selectDeviceValueListJson, excluding this device and
								// without repeats. For example, values on device D1 that point at
								// D2, D2 and D1 give [D2].
								record.setUsedSelectDeviceUCdList(selectUCds);
							}

							listData.put(ucd, record);
						} catch (Exception ex) {
							// 今回は何もしない
						}
					}

					// The key is written whenever the request list is non-empty, even if every
					// entry was skipped, in which case it maps to an empty object.
					taskFileMap.put("deviceList", listData);
				}

				// キャンセルされた場合、Exceptionが投げる
				isCallCancel();
			} catch (InterruptedException ie) {
				// Cancellation is rethrown unchanged so the generic catch below does not turn it
				// into ERR-TSE-002.
				throw ie;
			} catch (Exception ex) {
				ex.printStackTrace();
				taskStatus.setMessage("機器設定の初期設定中に予期せぬエラーが発生しました:" + ex.getMessage());
				taskStatus.setErrorCd("ERR-TSE-002");
				throw new Exception(taskStatus.getMessage());
			}

			// キャンセルされた場合、Exceptionが投げる
			isCallCancel();

			// エクスポート定義に転送設定を取得
			try {
				// Same pattern as the devices: keyed by requested UCd, with unreadable or missing
				// forwards silently left out.
				if (forwardList != null && forwardList.length != 0) {
					LinkedHashMap<String, Object> listData = new LinkedHashMap<>();
					for (String ucd: forwardList) {
						if (ucd == null || "".equals(ucd)) continue;

						try {
							ForwardConfig config = frdMng.readForwardConfig(ucd);
							if (config == null) continue;

							ForwardBean record = new ForwardBean(config);
							listData.put(ucd, record);
						} catch (Exception ex) {
							// 今回は何もしない
						}
					}

					taskFileMap.put("forwardList", listData);
				}

				// キャンセルされた場合、Exceptionが投げる
				isCallCancel();
			} catch (InterruptedException ie) {
				// Rethrown so a cancellation is not reported as ERR-TSE-003.
				throw ie;
			} catch (Exception ex) {
				ex.printStackTrace();
				taskStatus.setMessage("転記設定の初期設定中に予期せぬエラーが発生しました:" + ex.getMessage());
				taskStatus.setErrorCd("ERR-TSE-003");
				throw new Exception(taskStatus.getMessage());
			}

			// キャンセルされた場合、Exceptionが投げる
			isCallCancel();

			// エクスポート定義にタグ設定を取得
			try {
				// Same pattern for tags, but no per-entry extra data is gathered.
				if (tagList != null && tagList.length != 0) {
					LinkedHashMap<String, Object> listData = new LinkedHashMap<>();
					for (String ucd: tagList) {
						if (ucd == null || "".equals(ucd)) continue;

						try {
							TagConfig config = tagMng.readTagConfig(ucd);
							if (config == null) continue;

							TagBean record = new TagBean(config);
							listData.put(ucd, record);
						} catch (Exception ex) {
							// 今回は何もしない
						}
					}

					taskFileMap.put("tagList", listData);
				}

				// キャンセルされた場合、Exceptionが投げる
				isCallCancel();
			} catch (InterruptedException ie) {
				throw ie;
			} catch (Exception ex) {
				ex.printStackTrace();
				taskStatus.setMessage("タグ設定の初期設定中に予期せぬエラーが発生しました:" + ex.getMessage());
				taskStatus.setErrorCd("ERR-TSE-004");
				throw new Exception(taskStatus.getMessage());
			}

			// キャンセルされた場合、Exceptionが投げる
			isCallCancel();

			// エクスポート定義のファイルを出力
			File exportJsonFile = new File(FileUtil.pathAppend(trxTaskPath, "export.json"));
			try {
				// The whole definition, with counts and the three lists, is serialized to JSON in
				// one go before anything is written.
				String taskJson = JsonUtils.toJson(taskFileMap);

				XCFileLockManager lockMng = XCFileLockManager.getInstance();
				// The file is written while holding the exclusive lock named by its path plus
				// ".lock"; the lambda returns null because only the write matters.
				lockMng.exclusiveLock(exportJsonFile.getAbsolutePath() + ".lock", true, 0, () -> {
					// The bytes are encoded as UTF-8, which matches the UTF-8 decoding
					// checkTarFile uses when it reads the file back.
					FileUtils.writeByteArrayToFile(exportJsonFile, taskJson.getBytes("UTF-8"));
					return null;
				});

				taskStatus.addProgressNum(5);

				// キャンセルされた場合、Exceptionが投げる
				isCallCancel();

				// tarの根目ルートにコピー
				tarManager.addFileEntry(exportJsonFile.getAbsolutePath(), "export.json");
			} catch (InterruptedException ie) {
				throw ie;
			} catch (Exception ex) {
				ex.printStackTrace();
				taskStatus.setMessage("エクスポート定義ファイルの出力中に予期せぬエラーが発生しました:" + ex.getMessage());
				taskStatus.setErrorCd("ERR-TSE-005");
				throw new Exception(taskStatus.getMessage());
			}

			// キャンセルされた場合、Exceptionが投げる
			isCallCancel();

			// 機器設定を圧縮
			try {
				// This loop uses the requested UCds, not the entries that made it into deviceList,
				// so a UCd skipped earlier still has its config file fetched and added here.
				// checkTarFile looks under device/ for a file named after each entry's configUCd.
				for (String ucd: deviceList) {
					if (ucd == null || "".equals(ucd)) continue;
					File configFile = devMng.getConfigFile(ucd);
					tarManager.addFileEntry(configFile.getAbsolutePath(), "device/" + configFile.getName());
					// procNum is added once for each non-blank UCd, so skipped blanks leave part
					// of the 70 unused.
					taskStatus.addProgressNum(procNum);

					// キャンセルされた場合、Exceptionが投げる
					isCallCancel();
				}
			} catch (InterruptedException ie) {
				throw ie;
			} catch (Exception ex) {
				ex.printStackTrace();
				taskStatus.setMessage("機器設定の圧縮設定中に予期せぬエラーが発生しました:" + ex.getMessage());
				taskStatus.setErrorCd("ERR-TSE-006");
				throw new Exception(taskStatus.getMessage());
			}

			// キャンセルされた場合、Exceptionが投げる
			isCallCancel();

			// 転送設定を圧縮
			try {
				for (String ucd: forwardList) {
					if (ucd == null || "".equals(ucd)) continue;
					// Forward files go under forward/ in the archive, which is the folder
					// checkTarFile searches for forward entries.
					File configFile = frdMng.getForwardConfigFile(ucd);
					tarManager.addFileEntry(configFile.getAbsolutePath(), "forward/" + configFile.getName());
					taskStatus.addProgressNum(procNum);

					// キャンセルされた場合、Exceptionが投げる
					isCallCancel();
				}
			} catch (InterruptedException ie) {
				throw ie;
			} catch (Exception ex) {
				ex.printStackTrace();
				taskStatus.setMessage("転送設定の圧縮設定中に予期せぬエラーが発生しました:" + ex.getMessage());
				taskStatus.setErrorCd("ERR-TSE-007");
				throw new Exception(taskStatus.getMessage());
			}

			// キャンセルされた場合、Exceptionが投げる
			isCallCancel();

			// タグ設定を圧縮
			try {
				for (String ucd: tagList) {
					if (ucd == null || "".equals(ucd)) continue;
					// Tag files go under tag/, matched by the tag branch of checkTarFile.
					File configFile = tagMng.getXcTagConfigFile(ucd);
					tarManager.addFileEntry(configFile.getAbsolutePath(), "tag/" + configFile.getName());
					taskStatus.addProgressNum(procNum);

					// キャンセルされた場合、Exceptionが投げる
					isCallCancel();
				}
			} catch (InterruptedException ie) {
				throw ie;
			} catch (Exception ex) {
				ex.printStackTrace();
				taskStatus.setMessage("タグ設定の圧縮設定中に予期せぬエラーが発生しました:" + ex.getMessage());
				// Tag compression failures share the forward compression code: the later steps
				// hold the codes after it.
				taskStatus.setErrorCd("ERR-TSE-007");
				throw new Exception(taskStatus.getMessage());
			}

			// キャンセルされた場合、Exceptionが投げる
			isCallCancel();

			String ext = appMng.getAppConfig("xciot.setting.export.extension");

			// With no configured extension the archive is a .tar.gz; a configured value without a
			// leading dot gets one, so "tgz" becomes ".tgz".
			if (ext == null) {
				ext = ".tar.gz";
			}
			if (!ext.startsWith(".")) {
				ext = "." + ext;
			}

			// TarGz形式で出力
			String tarPath = FileUtil.pathAppend(trxTaskPath, "export" + ext);
			try {
				// The archive is first named "export" plus the extension in the staging folder and
				// is only renamed after the optional check.
				tarManager.createTarGz(tarPath, false);
			} catch (Exception ex) {
				ex.printStackTrace();
				taskStatus.setMessage("圧縮中に予期せぬエラーが発生しました:" + ex.getMessage());
				taskStatus.setErrorCd("ERR-TSE-008");
				throw new Exception(taskStatus.getMessage());
			}
			taskStatus.addProgressNum(5);

			// キャンセルされた場合、Exceptionが投げる
			isCallCancel();

			// 圧縮ファイルをチェック
			try {
				if ("1".equals(checkCompletion)) {
					// The extraction folder handed over here equals trxTaskPath, so the check
					// subfolder is created inside the staging folder and removed again before the
					// move.
					checkTarFile(tarPath, FileUtil.pathAppend(trxOutputPath, preUUID));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				taskStatus.setMessage("生成ファイルのチェック中に予期せぬエラーが発生しました:" + ex.getMessage());
				taskStatus.setErrorCd("ERR-TSE-009");
				throw new Exception(taskStatus.getMessage());
			}

			// 圧縮ファイルの名前をユーザ指定の名前に変更
			try {
				// export.json is removed once it is inside the archive, so only the archive and
				// other staging contents move to the output folder.
				exportJsonFile.delete();
				File tarFileOld = new File(tarPath);
				File tarFileNew = new File(FileUtil.pathAppend(
						tarFileOld.getParentFile().getAbsolutePath(), fileName + ext));
				java.nio.file.Path taskDirPath = tarFileOld.getParentFile().getCanonicalFile().toPath();
				java.nio.file.Path newFilePath = tarFileNew.getCanonicalFile().toPath();
				// The names are compared in canonical form, so any requested name that resolves
				// outside the task folder, or to the folder itself, is rejected. For example
				// "../report" gives trxOutputPath/report plus the extension, which does not start
				// with the task folder path.
				if (!newFilePath.startsWith(taskDirPath) || newFilePath.equals(taskDirPath)) {
					throw new Exception("ファイル名が不正です。");
				}
				tarFileOld.renameTo(tarFileNew);
				taskStatus.addProgressNum(10);
			} catch (Exception ex) {
				ex.printStackTrace();
				taskStatus.setMessage("圧縮ファイルの予期せぬエラーが発生しました:" + ex.getMessage());
				taskStatus.setErrorCd("ERR-TSE-010");
				throw new Exception(taskStatus.getMessage());
			}

			// キャンセルされた場合、Exceptionが投げる
			isCallCancel();

			// デバッグ用の待機
			debugTaskSleep();

			// 保存処理
			try {
				// The whole preUUID folder moves from staging to output, so the archive ends up at
				// outputPath/preUUID/fileName plus ext. Commons IO throws if the destination
				// folder already exists.
				FileUtils.moveDirectory(
						new File(FileUtil.pathAppend(trxOutputPath, preUUID)),
						new File(FileUtil.pathAppend(outputPath, preUUID)));
			} catch (Exception ex) {
				ex.printStackTrace();
				taskStatus.setMessage("ファイルの保存中に予期せぬエラーが発生しました:" + ex.getMessage());
				taskStatus.setErrorCd("ERR-TSE-011");
				throw new Exception(taskStatus.getMessage());
			}

		} catch (InterruptedException ie) {
			// Cancellation marks the task for rollback but writes no error log; call then replaces
			// this message with its own cancellation text.
			isRollback = true;
			taskStatus.setStop(true);
			taskStatus.setProgressNum(0);
			taskStatus.setMessage("現在、エクスポートは実行されていません。");
			throw ie;
		} catch (Exception ex) {
			isRollback = true;
			// The log is written before the finally runs rollbackExport, because writeErrorLog
			// copies files out of the staging folder that the rollback deletes.
			writeErrorLog(ex);

			throw ex;

		} finally {
			// On success isRollback stays false; by then the staging folder has already been moved
			// away by moveDirectory.
			if (isRollback) {
				rollbackExport();
			}
		}

		// This covers the rounding left by procNum. For example, nine entries give 5 + 5 + 63 + 5
		// + 10 = 88 before this line.
		taskStatus.setProgressNum(100);
		// タスク終了フラグをセットする
		taskStatus.setFinish(true);

		// メッセージを設定
		taskStatus.setMessage("[" + this.fileName + "]のエクスポートが完了しました。一覧からダウンロード可能です。");
	}

	/**
	 * 生成された圧縮ファイルをチェック
	 * @param tarPath
	 * @param trxPath
	 * @throws Exception
	 */
	private void checkTarFile(String tarPath, String trxPath) throws Exception {

		DeviceManager devMng = DeviceManager.getInstance();
		ForwardManager frdMng = ForwardManager.getInstance();
		TagManager tagMng = TagManager.getInstance();

		// 出力ルート
		String checkOutPutPath = FileUtil.pathAppend(trxPath, "check");
		// The finally below deletes the extraction folder whether the check passes or throws, so
		// it never moves along with the output.
		try {
			// The archive is unpacked into a "check" subfolder so its contents can be read back
			// the same way an import would see them.
			TarCompressorUtil.extractTarGz(Paths.get(tarPath), Paths.get(checkOutPutPath));

			Map<String, Object> jsonData = null;
			File exportJsonFile = new File(FileUtil.pathAppend(checkOutPutPath, "export.json"));
			if (!exportJsonFile.exists()) {
				throw new Exception("圧縮ファイル内に設定ファイルが確認できませんでした。");
			}

			try {
				XCFileLockManager lockMng = XCFileLockManager.getInstance();
				// The file is read under the shared lock for its path plus ".lock", then decoded
				// as UTF-8 and parsed into a map.
				byte[] bytes = lockMng.sharedLock(exportJsonFile.getAbsolutePath() + ".lock", true, 0, () -> {
					return FileUtils.readFileToByteArray(exportJsonFile);
				});
				jsonData = JsonUtils.toMap(new String(bytes, StandardCharsets.UTF_8));
			} catch (Exception ex) {
				ex.printStackTrace();
				// Any read or parse problem is reported with a fixed message instead of the
				// original one, whose stack trace is only printed.
				throw new Exception("圧縮ファイル内の設定ファイルを確認中に予期せぬエラーが発生しました。");
			}

			// 機器設定ファイルチェック
			if (jsonData.containsKey("deviceList")) {
				// The cast requires JsonUtils.toMap to return nested objects as LinkedHashMap;
				// otherwise a ClassCastException leaves this method and executeTask reports it as
				// ERR-TSE-009.
				LinkedHashMap<String, Object> readMap = (LinkedHashMap<String, Object>) jsonData.get("deviceList");
				for (String ucd: readMap.keySet()) {
					Object dataMap = readMap.get(ucd);
					ObjectMapper mapper = new ObjectMapper();
					try {
						// The generic map is turned back into JSON and read into the bean. Unknown
						// properties are ignored so that extra serialized fields do not fail the
						// read; the setting only affects readValue, so calling it after
						// writeValueAsString is enough.
						String jsonString = mapper.writeValueAsString(dataMap);
						mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
						DeviceHeaderBean record = mapper.readValue(jsonString, DeviceHeaderBean.class);

						String configUCd = record.getConfigUCd();
						String filePath = FileUtil.pathAppend(checkOutPutPath, "device", configUCd);
						File configFile = new File(filePath);

						// A missing file is recorded and the loop moves on, so every entry is
						// checked before the method decides whether to fail.
						if (!configFile.exists()) {
							this.checkErrorList.add("圧縮ファイル内の機器設定ファイルに「"
									+ record.getTitle() + "(" + configUCd + ")」が確認できませんでした。");
							continue;
						}

						try {
							XCFileLockManager lockMng = XCFileLockManager.getInstance();
							// The loaded config is not used further; reading it and then every
							// value config inside the lock makes a broken value file count as this
							// device's error.
							DeviceConfig config = lockMng.exclusiveLock(configFile.getAbsolutePath() + ".lock", true, 0, () -> {
								DeviceConfig result = devMng.readDeviceConfig(configUCd, configFile);
								// 事前に全てのデータを取っておく
								for (String valueKey: result.getDeviceValueMap().keySet()) {
									result.getDeviceValueConfig(valueKey);
								}
								return result;
							});
						} catch (Exception ex) {
							ex.printStackTrace();
							this.checkErrorList.add("圧縮ファイル内の機器設定の「"
									+ record.getTitle() + "(" + configUCd + ")」の確認で予期せぬエラーが発生しました。："
									+ ex.getMessage());
						}
					} catch(JsonProcessingException e) {
						// A failed bean round trip is recorded for this entry only, and checking
						// goes on.
						e.printStackTrace();
						this.checkErrorList.add("機器設定の圧縮されたファイルの確認で予期せぬエラーが発生しました。"
								+ e.getMessage());
					}
				}
			}

			// 転送設定ファイルチェック
			if (jsonData.containsKey("forwardList")) {
				LinkedHashMap<String, Object> readMap = (LinkedHashMap<String, Object>) jsonData.get("forwardList");
				for (String ucd: readMap.keySet()) {
					Object dataMap = readMap.get(ucd);
					ObjectMapper mapper = new ObjectMapper();
					try {
						String jsonString = mapper.writeValueAsString(dataMap);
						mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
						ForwardBean record = mapper.readValue(jsonString, ForwardBean.class);

						String configUCd = record.getConfigUCd();
						String filePath = FileUtil.pathAppend(checkOutPutPath, "forward", configUCd);
						File configFile = new File(filePath);

						if (!configFile.exists()) {
							this.checkErrorList.add("圧縮ファイル内の転送設定ファイルに「"
									+ record.getTitle() + "(" + configUCd + ")」が確認できませんでした。");
							continue;
						}

						try {
							XCFileLockManager lockMng = XCFileLockManager.getInstance();
							// Forward data configs are all loaded inside the lock for the same
							// reason as the device values.
							ForwardConfig config = lockMng.exclusiveLock(configFile.getAbsolutePath() + ".lock", true, 0, () -> {
								ForwardConfig result = frdMng.readForwardConfig(configUCd, configFile);
								// 事前に全てのデータを取っておく
								for (String valueKey: result.getForwardDataMap().keySet()) {
									result.getForwardDataConfig(valueKey);
								}
								return result;
							});
						} catch (Exception ex) {
							ex.printStackTrace();
							this.checkErrorList.add("圧縮ファイル内の転送設定の「"
									+ record.getTitle() + "(" + configUCd + ")」の確認で予期せぬエラーが発生しました。："
									+ ex.getMessage());
						}
					} catch(JsonProcessingException e) {
						e.printStackTrace();
						this.checkErrorList.add("転送設定の圧縮されたファイルの確認で予期せぬエラーが発生しました。"
								+ e.getMessage());
					}
				}
			}

			// タグ設定ファイルチェック
			if (jsonData.containsKey("tagList")) {
				LinkedHashMap<String, Object> readMap = (LinkedHashMap<String, Object>) jsonData.get("tagList");
				for (String ucd: readMap.keySet()) {
					Object dataMap = readMap.get(ucd);
					ObjectMapper mapper = new ObjectMapper();
					try {
						String jsonString = mapper.writeValueAsString(dataMap);
						mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
						TagBean record = mapper.readValue(jsonString, TagBean.class);

						String configUCd = record.getConfigUCd();
						String filePath = FileUtil.pathAppend(checkOutPutPath, "tag", configUCd);
						File configFile = new File(filePath);

						if (!configFile.exists()) {
							this.checkErrorList.add("圧縮ファイル内のタグ設定ファイルに「"
									+ record.getConfigName() + "(" + configUCd + ")」が確認できませんでした。");
							continue;
						}

						try {
							XCFileLockManager lockMng = XCFileLockManager.getInstance();
							// Tags are only read as a whole, with no per-item loading.
							TagConfig config = lockMng.exclusiveLock(configFile.getAbsolutePath() + ".lock", true, 0, () -> {
								TagConfig result = tagMng.readTagConfig(configUCd, configFile);
								return result;
							});
						} catch (Exception ex) {
							ex.printStackTrace();
							this.checkErrorList.add("圧縮ファイル内のタグ設定の「"
									+ record.getConfigName() + "(" + configUCd + ")」の確認で予期せぬエラーが発生しました。："
									+ ex.getMessage());
						}
					} catch(JsonProcessingException e) {
						e.printStackTrace();
						this.checkErrorList.add("タグ設定の圧縮されたファイルの確認で予期せぬエラーが発生しました。"
								+ e.getMessage());
					}
				}
			}

			// Any recorded problem fails the check. Only the count goes into the message; the
			// details stay in checkErrorList for writeErrorLog to print.
			if (this.checkErrorList.size() != 0) {
				throw new Exception("圧縮ファイルのチェック中にエラーが発生しています。エラー件数:" + checkErrorList.size());
			}
		} finally {
			// 一時出力パスを削除
			FileUtil.deleteRecursively(new File(checkOutPutPath));
		}
	}

	/**
	 * エクスポートロールバック
	 */
	private void rollbackExport() {
		// Deletes the whole staging task folder, including any partial archive and export.json; a
		// failure here is only printed, so it cannot hide the original error.
		try {
			// 一時ファイルの削除
			FileUtil.deleteRecursively(trxTaskFolder);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * エラーログを書き込み
	 * @param throwable
	 */
	private void writeErrorLog(Throwable throwable) {
		try {
			XCAppManager appMng = XCAppManager.getInstance();

			// Falls back to the current time if call never set a start date, so the folder name
			// below can always be formatted.
			Date startData = this.taskStartDate;
			if (startData == null) {
				startData = new Date();
			}

			String outputPath = appMng.getAppConfig("xciot.path.setting.export.error");

			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			// One folder per start second, named yyyyMMddHHmmss. Two failed exports that started
			// in the same second share it, and the later error.log replaces the earlier one, since
			// FileWriter truncates the file.
			File outputFolder = new File(FileUtil.pathAppend(outputPath, sdf.format(startData)));
			FileUtils.forceMkdir(outputFolder);

			File outputFile = new File(FileUtil.pathAppend(outputFolder.getAbsolutePath(), "error.log"));

            try (FileWriter writer = new FileWriter(outputFile);
                 BufferedWriter bufferedWriter = new BufferedWriter(writer)) {
                // The error code comes first and the message second, so the first two lines
                // identify the failing step.
                bufferedWriter.write(taskStatus.getErrorCd());
                bufferedWriter.newLine();
                bufferedWriter.write(taskStatus.getMessage());
                bufferedWriter.newLine();

                // チェック時のエラー情報を出力
                if (this.checkErrorList.size() != 0) {
    				bufferedWriter.write("-------------------------------");
    				bufferedWriter.newLine();

    				int i = 1;
    				for (String error: this.checkErrorList) {
    					bufferedWriter.write("  " + i + " : " + error);
    					i++;
    					bufferedWriter.newLine();
    				}
    				bufferedWriter.newLine();
                }

                // エラー内容を出力
                bufferedWriter.newLine();
                bufferedWriter.write("---------------------------------------------------------");
                bufferedWriter.newLine();
                bufferedWriter.write("エラー内容");
                bufferedWriter.newLine();
                try {
                	// The stack trace is captured through a StringWriter so it can go into the
                	// same buffered file; any failure there only drops this section.
                	StringWriter sw = new StringWriter();
                	PrintWriter pw = new PrintWriter(sw);
                	throwable.printStackTrace(pw);
                    bufferedWriter.write(sw.toString());
                } catch (Exception ex) {
                	// ここでエラーが発生する場合、何もしない
                }
                bufferedWriter.newLine();

                // 実行情報を出力
                bufferedWriter.write("---------------------------------------------------------");
                bufferedWriter.newLine();
                bufferedWriter.write("実行情報");
                bufferedWriter.newLine();
                bufferedWriter.write("---------------------------------------------------------");
                bufferedWriter.newLine();
                // 機器設定
                if (this.deviceUCdList != null && this.deviceUCdList.length != 0) {
                	bufferedWriter.write("---------------- 機器設定 ----------------");
                	bufferedWriter.newLine();
                	int i = 1;
                	for (String ucd: this.deviceUCdList) {
                		if (ucd == null || "".equals(ucd)) continue;

                        bufferedWriter.write(" " + i + " --");
                        bufferedWriter.newLine();
                        bufferedWriter.write("   ucd :" + ucd);
                		i++;
                        bufferedWriter.newLine();
                    }
                    bufferedWriter.newLine();
                }

                // 転送設定
                if (this.forwardUCdList != null && this.forwardUCdList.length != 0) {
                	bufferedWriter.write("---------------- 転送設定 ----------------");
                	bufferedWriter.newLine();
                	int i = 1;
                	for (String ucd: this.forwardUCdList) {
                		if (ucd == null || "".equals(ucd)) continue;

                        bufferedWriter.write(" " + i + " --");
                        bufferedWriter.newLine();
                        bufferedWriter.write("   ucd :" + ucd);
                		i++;
                        bufferedWriter.newLine();
                    }
                    bufferedWriter.newLine();
                }

                // タグ設定
                if (this.tagUCdList != null && this.tagUCdList.length != 0) {
                	bufferedWriter.write("---------------- タグ設定 ----------------");
                	bufferedWriter.newLine();
                	int i = 1;
                	for (String ucd: this.tagUCdList) {
                		if (ucd == null || "".equals(ucd)) continue;

                        bufferedWriter.write(" " + i + " --");
                        bufferedWriter.newLine();
                        bufferedWriter.write("   ucd :" + ucd);
                		i++;
                        bufferedWriter.newLine();
                    }
                    bufferedWriter.newLine();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

			// 一時ファイルをエラー出力フォルダにコピー
			File outputFolderData = new File(outputFolder.getAbsolutePath(), "data");
			FileUtils.forceMkdir(outputFolderData);
			// This runs before rollbackExport, so the staging folder still holds the files being
			// copied.
			String uploadPath = this.trxTaskFolder.getAbsolutePath();

			File uploadDir = new File(uploadPath);
			if (uploadDir.exists()) {
				for (File file: uploadDir.listFiles()) {
					if (!file.isDirectory()) {
						FileUtils.copyFileToDirectory(file, outputFolderData);
					}
				}
			}
		} catch (Exception ex) {
			// Every failure inside logging is swallowed here, so writeErrorLog never replaces the
			// exception executeTask rethrows.
			ex.printStackTrace();
		}
	}
}
