/*
 * Serves the settings export screen's asynchronous requests and answers each one with a UTF-8 JSON
 * body instead of a page. doExecute branches on the command action in the form bean. A "back"
 * action redirects to the screen stored under the return key. "export_status" reports or clears
 * the export task's progress through the shared TaskManager singleton. "export_list" scans the
 * configured export folder for archive files and formats their sizes with getSizeStr. Any other
 * action, and a back request whose session bean is gone, ends in a generic error JSON, while
 * doValidate performs no checks and returns no forward.
 */
package jp.co.sysarex.apl.cmd.system;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;

import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.common.task.TaskManager;
import jp.co.sysarex.apl.common.task.TaskStatus;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.xc.webfw.ctrl.BinaryDataFormBean;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.SessionBean;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

import org.apache.commons.io.FileUtils;

/**
 * 画面コントロールコマンド
 */
public class Sys5001View extends ActionCommand {
	private static String CLASSNAME = Sys5001View.class.getName();

	/**
	 * コマンドの実行
	 */
	@Override
	public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext, FormBean formBean,
			ForwardMessageManager forwardManager) throws CommandExecuteException {
		String METHODNAME = "doExecute";
		XCWebLog.info("START");
		// 共通Beanのキャスト
		Sys5000Bean inBean = (Sys5000Bean) formBean;
		// 出力Beanの設定
		Sys5000Bean outBean = inBean;
		// nullチェック
		if (outBean == null) {
			outBean = new Sys5000Bean();
		}
		// return keyの取得
		if (outBean.getReturnKey() == null) {
			// The return key is filled from the previous session key only while it is null, so a
			// key the bean already carries survives repeated requests.
			outBean.setReturnKey(inBean.getPrevSessionKey());
		}
		// アプリケーション管理クラスの取得
		XCAppManager appMng = XCAppManager.getInstance();

		// When no session bean is found for the return key, the back action does not return here;
		// it matches none of the later branches and gets the generic error JSON.
		if (inBean.isCommandAction("back")) {
			SessionBean sessionBean = getSessionBean(inBean.getReturnKey());
			if (sessionBean != null) {
				// The stored bean's command action is cleared before the redirect, so the restored
				// screen receives it with no pending action.
				sessionBean.inBean.clearCommandAction();
				ForwardMessage forward = forwardManager.getRedirectForwardMessage(sessionBean.action.path,
						sessionBean.inBean);
				XCWebLog.info("END");
				return forward;
			}
		}

		boolean isRedirect = false;

		// タスクマネージャの取得
		TaskManager taskManager = TaskManager.getInstance();
		// インスタンス化
		TaskSettingExport task = new TaskSettingExport();

		// 進捗確認
		if (inBean.isCommandAction("export_status")) {
			String taskId = inBean.getTaskId();
			int doClear = inBean.getDoClear();
			// 進捗データ
			String statusJson = null;
			LinkedHashMap<String, Object> returnData = new LinkedHashMap<String, Object>();
			returnData.put("error", false);
			try {
				// タスクIDの指定が無ければ、指定のタスク種別のIDを検索
				if (taskId == null || "".equals(taskId)) {
					// Without an explicit id, the task is looked up by the export task's type. A
					// null result means no export task exists, and the reply becomes
					// {"error":false,"standby":true}.
					taskId = taskManager.findTaskId(task.getTaskType());
				}
				if (taskId == null) {
					returnData.put("standby", true);
					statusJson = JsonUtils.toJson(returnData);
				} else if (doClear == 1) {
					// With doClear equal to 1, the task is cleared only once it reports finished.
					// If the status is missing or still running, statusJson stays null and the
					// generic error below is returned.
					TaskStatus status = taskManager.getTaskStatus(taskId);
					if (status != null && status.isFinish()) {
						// A failed clear is only printed, and the reply still says clear:true.
						try {
							// ステータス初期化
							taskManager.clearTask(taskId);
						} catch (Exception e) {
							// 画面に影響は無いのでスタックトレースを出力して処理続行
							e.printStackTrace();
						}
						returnData.put("clear", true);
						statusJson = JsonUtils.toJson(returnData);
					}
				} else {
					// 進捗を取得
					statusJson = taskManager.getTaskStatusJson(taskId);
				}
			} catch (IOException e) {
				// An IOException from any TaskManager call becomes error:true with the exception's
				// message appended to the text.
				e.printStackTrace();
				returnData.put("error", true);
				returnData.put("message", "エクスポート進捗の確認中にエラーが発生しました。内容：" + e.getMessage());
				statusJson = JsonUtils.toJson(returnData);
			}

			// エラーチェック
			if (statusJson == null) {
				returnData.put("error", true);
				returnData.put("message", "原因不明なエラーが発生しました。");
				statusJson = JsonUtils.toJson(returnData);
			}

			// バイトデータの作成
			byte[] bytes = null;
			try {
				// UTF-8 is a charset every Java platform must support, so this catch is not
				// expected to run; if it did, bytes would stay null.
				bytes = statusJson.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// MimeTypeがjsonのForwardMessageを作成
			BinaryDataFormBean dataBean = new BinaryDataFormBean();
			dataBean.setContentType(BinaryDataFormBean.MimeType.APPLICATION_JSON.getType());
			dataBean.setBinaryData(bytes);
			// The JSON goes straight back as the response body, and this branch returns before the
			// END log.
			return forwardManager.getBinaryDataForwardMessage(dataBean);
		}

		// ダウンロードリスト取得
		if (inBean.isCommandAction("export_list")) {
			// listJson stays null when the export path setting is absent, which leads to the
			// generic error. An existing path with nothing to list yields error:false and listSize
			// 0.
			String listJson = null;
			LinkedHashMap<String, Object> returnData = new LinkedHashMap<String, Object>();
			returnData.put("error", false);
			returnData.put("listSize", 0);

			try {
				// export情報リスト
				ArrayList<LinkedHashMap<String, Object>> fileList = new ArrayList<LinkedHashMap<String, Object>>();

				// ダウンロードファイル格納フォルダ
				String exportPath = appMng.getAppConfig("xciot.path.setting.export");
				if (exportPath != null) {
					File exportFolder = new File(exportPath);
					if (exportFolder != null && exportFolder.exists()) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
						// ダウンロード対象の拡張子
						String ext = appMng.getAppConfig("xciot.setting.export.extension");
						if (ext == null) {
							ext = ".tar.gz";
						}
						// Normalises the configured extension so that a value such as tar.gz
						// becomes .tar.gz before the endsWith test, while .tar.gz is kept as it
						// is.
						if (ext.startsWith(".") == false) {
							ext = "." + ext;
						}
						// エクスポートファイルのリストを取得
						File[] folders = exportFolder.listFiles();
						if (folders != null) {
							// 更新日時の降順
							Arrays.sort(folders, (f1, f2) -> {
								return Long.compare(f2.lastModified(), f1.lastModified());
							});

							// Each subdirectory adds at most one entry: export.json is skipped,
							// and the first file ending with the extension is recorded before the
							// break. Plain files directly in the export folder are ignored.
							// File.listFiles guarantees no order, so when a folder holds several
							// matching files, the one picked depends on the file system.
							for (File folder : folders) {
								if (folder.isDirectory() && folder.listFiles() != null
										&& folder.listFiles().length >= 1) {
									// ファイルの一覧を取得
									for (int i = 0; i < folder.listFiles().length; i++) {
										try {
											File file = folder.listFiles()[i];
											if ("export.json".equals(file.getName())) {
												continue;
											}
											if (file.getName().endsWith(ext)) {
												// ファイル名
												String fileName = file.getName();
												// ファイルサイズ（バイト）
												long fileSizeInBytes = file.length();
												// 最終更新日時
												long lastModifiedTime = file.lastModified();
												// 日付型に変換
												Date lastModifiedDate = new Date(lastModifiedTime);

												LinkedHashMap<String, Object> info = new LinkedHashMap<String, Object>();
												// exportUcd is the name of the folder holding the
												// archive, not the file name.
												info.put("exportUcd", folder.getName());
												info.put("fileName", fileName);
												info.put("fileSizeBytes", fileSizeInBytes);
												// fileSizeBytes keeps the raw byte length, and
												// fileSize keeps the formatted text.
												info.put("fileSize", getSizeStr(file));
												// This key holds the Date object itself, and its
												// JSON form is whatever JsonUtils produces for a
												// Date.
												info.put("lastModifiedDateLong", lastModifiedDate);
												info.put("lastModifiedDate", sdf.format(lastModifiedDate));
												fileList.add(info);
												break;
											}
										} catch (Exception e) {
											// A failure on one file is printed and the loop moves
											// on, so one unreadable entry does not drop the rest
											// of the list.
											e.printStackTrace();
											continue;
										}
									}
								}
							}
						}
					}

					// Both branches serialise returnData; fileList is added only when it is
					// non-empty, so an empty result has no fileList key.
					if (fileList.size() != 0) {
						returnData.put("listSize", fileList.size());
						returnData.put("fileList", fileList);
						listJson = JsonUtils.toJson(returnData);
					} else {
						listJson = JsonUtils.toJson(returnData);
					}
				}
			} catch (Exception e) {
				// Any failure while scanning, including a failing configuration lookup, replaces
				// the list with error:true and the exception's message.
				e.printStackTrace();
				returnData.put("error", true);
				returnData.put("message", "リストの取得中にエラーが発生しました。内容：" + e.getMessage());
				listJson = JsonUtils.toJson(returnData);
			}

			// エラーチェック
			if (listJson == null) {
				returnData.put("error", true);
				returnData.put("message", "原因不明なエラーが発生しました。");
				listJson = JsonUtils.toJson(returnData);
			}

			// バイトデータの作成
			byte[] bytes = null;
			try {
				bytes = listJson.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// MimeTypeがjsonのForwardMessageを作成
			BinaryDataFormBean dataBean = new BinaryDataFormBean();
			dataBean.setContentType(BinaryDataFormBean.MimeType.APPLICATION_JSON.getType());
			dataBean.setBinaryData(bytes);
			return forwardManager.getBinaryDataForwardMessage(dataBean);
		}

		// 文字列JSON
		LinkedHashMap<String, Object> returnData = new LinkedHashMap<String, Object>();
		returnData.put("error", true);
		returnData.put("message", "原因不明なエラーが発生しました。");
		// バイトデータの作成
		byte[] bytes = null;
		try {
			bytes = JsonUtils.toJson(returnData).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// MimeTypeがjsonのForwardMessageを作成
		BinaryDataFormBean dataBean = new BinaryDataFormBean();
		dataBean.setContentType(BinaryDataFormBean.MimeType.APPLICATION_JSON.getType());
		dataBean.setBinaryData(bytes);
		ForwardMessage forward = forwardManager.getBinaryDataForwardMessage(dataBean);

		// Only this fallback path and the back redirect write the END log.
		XCWebLog.info("END");
		return forward;
	}

	/**
	 * パラメータのValidation
	 */
	@Override
	public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext, FormBean formBean,
			ErrorMap errorMap, ForwardMessageManager forwardManager) throws ValidateException {
		String METHODNAME = "doValidate";
		XCWebLog.info("START");
		ForwardMessage forward = null;
		XCWebLog.info("END");

		return forward;
	}

	/**
	 * ファイルまたはフォルダの容量表示
	 * 
	 * @param file
	 * @return 容量表示（ KB / MB / GB ）
	 */
	private String getSizeStr(File file) {
		// A null file gives "0B" with no space, unlike the " B" suffix used below.
		if (file == null) {
			return "0B";
		}

		// ファイルサイズ
		long size = 0;

		// Directories are measured recursively through FileUtils.sizeOfDirectory; the export list
		// passes only files.
		if (file.isDirectory()) {
			size = FileUtils.sizeOfDirectory(file);
		} else {
			size = FileUtils.sizeOf(file);
		}

		long szGB = 1024L * 1024L * 1024L;
		long szMB = 1024L * 1024L;
		long szKB = 1024L;
		// Thresholds are powers of 1024 tested from largest down. For example, 1,572,864 bytes
		// takes the MB branch, 1572864 / 1048576 = 1.50 MB, and 1536 bytes gives 1.50 KB.
		if (size >= szGB) {
			return String.format("%.2f", (double) size / szGB) + " GB";
		} else if (size >= szMB) {
			return String.format("%.2f", (double) size / szMB) + " MB";
		} else if (size >= szKB) {
			return String.format("%.2f", (double) size / szKB) + " KB";
		}
		// Below 1024 the exact count is shown, for example 512 B.
		return size + " B";
	}

}
