/*
 * Drives the DB connection value-setting screen. doExecute first renames an old jdbcSqlTimeout
 * JSON key to testTimeout and lets processInit answer. On "save" it compares the form's
 * databaseType with the one stored in the device config. If the type changed and the device has no
 * process status, it stops the data command processor, deletes the transaction and database files,
 * and restarts the processor. A resetCarryOverData of "1" then clears the stored value under a
 * file lock before processSave. doValidate refuses a missing key column for type "1", and a type
 * change while a process status exists, by setting an error and clearing the command action.
 */
package jp.co.sysarex.apl.xciot.dev.database;

import java.io.File;
import java.util.Map;

import jp.co.sysarex.apl.cmd.XCDatabaseFileSystem;
import jp.co.sysarex.apl.cmd.XCDatabaseTrxFileSystem;
import jp.co.sysarex.apl.common.cmd.DeviceValueConfigView;
import jp.co.sysarex.apl.common.dbm.XCDataCommandProcessor;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.common.utils.XCFileLockManager;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.process.device.DeviceProcessManager;
import jp.co.sysarex.process.device.DeviceProcessStatus;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

/**
 * DB接続設定モデル<br>
 * 
 * XCデバイス設定View<br>
 * 
 * @see DeviceValueConfigView
 */
public class Dbd1010View extends DeviceValueConfigView {
	// コールクラス名
	private static String CLASSNAME = Dbd1010View.class.getName();

	// ■デスクトップ画面実行処理
	@Override
	public ForwardMessage doExecute(RequestContext _request, ResponseContext _response, FormBean _inBean, ForwardMessageManager _forwardManager) throws CommandExecuteException {
		// メソッド名
		final String METHODNAME = "doExecute";
		XCWebLog.info("START");
		Dbd1010Bean inBean  = (Dbd1010Bean)_inBean;
		Dbd1010Bean outBean = inBean;
		if ( outBean == null ) {
			outBean = new Dbd1010Bean();
		}
		try {
			// JDBCタイムアウト設定項目名変更(jdbcSqlTimeout -> testTimeout)
			if ( inBean.getValueJson() != null && !"".equals(inBean.getValueJson())) {
				Map<String, Object> valueJsonMap = JsonUtils.toMap(inBean.getValueJson());
				if ( valueJsonMap != null && valueJsonMap.containsKey("jdbcSqlTimeout")) {
					// The value is copied, not moved: jdbcSqlTimeout stays in the map, and any
					// existing testTimeout is overwritten. For example, {"jdbcSqlTimeout":30}
					// becomes a map holding both keys with 30.
					valueJsonMap.put("testTimeout", valueJsonMap.get("jdbcSqlTimeout"));
					// 変換後のJSONを設定
					inBean.setValueJson(JsonUtils.toJson(valueJsonMap));
				}
			}
			ForwardMessage fwdMsg = null;
			fwdMsg = this.processInit(_request, _response, inBean, _forwardManager);
			if ( fwdMsg != null ) {
				return fwdMsg;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		if ( inBean.isCommandAction("back") ) {
			return processBack(_request, _response, inBean, _forwardManager);
		}else
		if ( inBean.isCommandAction("save") ) {
			try {
				// ★保存方法変更存在チェック★
				DeviceManager devMng = DeviceManager.getInstance();
				DeviceProcessManager devProcMng = DeviceProcessManager.getInstance();
				// [コアIF]設定ユニークコード
				String configUCd = inBean.getConfigUCd();
				// [コアIF]値設定ユニークコード
				String valueUCd = inBean.getValueUCd();
				// 設定JSON(Bean)
				Map<String, Object> valueJsonMap = JsonUtils.toMap(inBean.getValueJson());
				// プロセス実行状況を取得する。
				DeviceProcessStatus devProcStatus = devProcMng.getStatus(configUCd);
				// デバイス設定情報を取得する。
				DeviceConfig devConfig = devMng.readDeviceConfig(configUCd);
				// 値設定情報を取得する。
				DeviceValueConfig vConfig = devConfig.getDeviceValueConfig(valueUCd);
				// 値設定情報から保存方法取得する。
				String fileDatabaseType = ( vConfig != null ) ? vConfig.getStrConfig("databaseType") : "";
				// 設定画面の保存方法を取得する。
				String databaseType = (String)valueJsonMap.get("databaseType");
				// 設定変更時にはサービス停止・保存方法変更・サービス再起動
				if ( databaseType != null && !databaseType.equals(fileDatabaseType)) {
					// Files are deleted only when getStatus returns null for this config. With a
					// non-null status, the changed type reaches processSave without the files
					// being touched; doValidate rejects that case first.
					if ( devProcStatus == null ) {
						// サービス停止
						try {
							// The processor is stopped before the files are deleted. The finally
							// block restarts it even when updateDeviceConfig or either removal
							// throws.
							XCDataCommandProcessor.stopCommandProcesser();
							XCDataCommandProcessor.updateDeviceConfig(15000);
							// トランザクションファイルを削除
							XCDatabaseTrxFileSystem.removeDatabase(configUCd, valueUCd);
							// データベースファイルを削除
							XCDatabaseFileSystem.removeDatabase(configUCd, valueUCd);
						}finally {
							// サービス再開
							XCDataCommandProcessor.startCommandProcesser();
						}
					}
				}
				// 繰越データ情報の初期化がリクエストされている場合、繰越データ情報を削除する。
				String resetCarryOverData = (String)valueJsonMap.get("resetCarryOverData");
				// Only the exact string "1" triggers the reset; a missing key or any other value
				// skips it.
				if ( "1".equals(resetCarryOverData) ) {
					File configFile = devMng.getConfigFile(configUCd);
					XCFileLockManager lockMng = XCFileLockManager.getInstance();
					// Inside the exclusive lock on "<config path>.lock", the config is read again
					// instead of reusing devConfig, so changes written since the earlier read are
					// kept. The value is cleared and the file written only when that value config
					// exists.
					lockMng.<DeviceConfig>exclusiveLock(configFile.getAbsolutePath() + ".lock", true, 0, () -> {
						DeviceConfig config = devMng.readDeviceConfig(configUCd);
						DeviceValueConfig vConfig1 = config.getDeviceValueConfig(valueUCd);
						if ( vConfig1 != null ) {
							vConfig1.clearValue();
							devMng.writeDeviceConfig(config);
						}
						return config;
					});
					// resetCarryOverDataをリセットする。
					valueJsonMap.put("resetCarryOverData","0");
					// 変換後のJSONを設定
					inBean.setValueJson(JsonUtils.toJson(valueJsonMap));
				}
				// When a reset ran, processSave gets the JSON with resetCarryOverData set back to
				// "0".
				return processSave(_request, _response, inBean, _forwardManager);
			}catch(Exception e) {
				// A failure anywhere in the save path is printed, and the dbd1010 screen is
				// redisplayed with an error message.
				e.printStackTrace();
				// The error is keyed to databaseType whichever step of the save failed.
				outBean.setErrorMsg("databaseType", "設定の保存に失敗しました。");
			}
		}
		// Reached on first display, on any command other than back or save, and after a failed
		// save.
		ForwardMessage forwardMessage = _forwardManager.getJspForwardMessage("dbd1010", outBean);
		XCWebLog.info("END");
		return forwardMessage;
	}
	// ■デスクトップ画面入力チェック処理
	@Override
	public ForwardMessage doValidate(RequestContext _request, ResponseContext _response, FormBean _inBean, ErrorMap _errorMap, ForwardMessageManager _forwardManager) throws ValidateException {
		// メソッド名
		final String METHODNAME = "doValidate";
		XCWebLog.info("START");
		ForwardMessage forwardMessage = null;
		forwardMessage =  validate(_request, _response, _inBean, _errorMap, _forwardManager);
		// A non-null forward from validate ends validation before the save-specific checks.
		if(forwardMessage != null) {
			return forwardMessage;
		}
		Dbd1010Bean inBean  = (Dbd1010Bean)_inBean;
		Dbd1010Bean outBean = inBean;
		if ( outBean == null ) {
			outBean = new Dbd1010Bean();
		}
		if ( inBean.isCommandAction("save") ) {
			// 保存方式「マスタ」選択時キー必須
			DeviceManager devMng = DeviceManager.getInstance();
			// 設定画面の保存方式を取得する。
			Map<String, Object> valueJsonMap = JsonUtils.toMap(inBean.getValueJson());
			String databaseType = (String)valueJsonMap.get("databaseType");
			String databaseKeyColumn = (String)valueJsonMap.get("databaseKeyColumn");
			// The key check applies only when databaseType is "1", which the message ties to the
			// master (item) format, and the key column is present; a null key column passes. An
			// input of ",," splits into an empty array and fails on keyList.length. An input of ""
			// splits into one empty string and fails on the string length check.
			if ( "1".equals(databaseType) && databaseKeyColumn != null ) {
				String[] keyList = databaseKeyColumn.split(",");
				if ( databaseKeyColumn.length() == 0 || keyList.length == 0 ) {
					outBean.setErrorMsg("databaseKeyColumn", "保存方式「マスタ（項目）形式」の選択時はキー項目が必須入力です。");
					inBean.clearCommandAction();
				}
			}
			// ★保存方法変更存在チェック★
			DeviceProcessManager devProcMng = DeviceProcessManager.getInstance();
			// [コアIF]設定ユニークコード
			String configUCd = inBean.getConfigUCd();
			// [コアIF]値設定ユニークコード
			String valueUCd = inBean.getValueUCd();
			// If reading the status or config throws, for example getStrConfig on a null value
			// config, the exception is ignored and no type-change error is set.
			try {
				// プロセス実行状況を取得する。
				DeviceProcessStatus devProcStatus = devProcMng.getStatus(configUCd);
				// デバイス設定情報を取得する。
				DeviceConfig devConfig = devMng.readDeviceConfig(configUCd);
				// 値設定情報を取得する。
				DeviceValueConfig vConfig = devConfig.getDeviceValueConfig(valueUCd);
				// 値設定情報から保存方法取得する。
				String fileDatabaseType = vConfig.getStrConfig("databaseType");
				// 稼働中の保存方法変更はエラーにする。
				if ( databaseType != null && !databaseType.equals(fileDatabaseType)) {
					// A non-null status is treated as running, so a type change is refused here.
					// This mirrors doExecute, which deletes files only when the status is null.
					if ( devProcStatus != null ) {
						outBean.setErrorMsg("databaseType", "保存方式の変更は停止中に実行してください。");
						inBean.clearCommandAction();
					}
				}
			}catch(Exception e) {
			}
		}
		XCWebLog.info("END");
		return forwardMessage;
	}
}
