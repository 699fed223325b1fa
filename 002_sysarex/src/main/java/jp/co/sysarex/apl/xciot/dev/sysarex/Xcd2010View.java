/*
 * Handles one device-value settings screen and the actions posted from it. doExecute goes down one
 * of three paths. The "databaseEdit" action redirects to the data-edit screen and carries
 * carry-over state with it. Otherwise processInit or processBack from the parent class may produce
 * the response. The "save" action can first clear stored values and databases under a file lock,
 * then calls processSave. doValidate checks the same save inputs before doExecute runs. Both
 * methods read the bean's valueJson string as a map of string flags such as "databaseClear",
 * "resetCarryOverData" and "useCarryOver".
 */
package jp.co.sysarex.apl.xciot.dev.sysarex;

import java.io.File;
import java.util.Map;

import jp.co.sysarex.apl.cmd.XCDatabaseFileSystem;
import jp.co.sysarex.apl.cmd.XCDatabaseTrxFileSystem;
import jp.co.sysarex.apl.common.cmd.DeviceValueConfigView;
import jp.co.sysarex.apl.common.dbm.XCDataCommandProcessor;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.common.utils.XCFileLockManager;
import jp.co.sysarex.common.XCAppManager;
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
 * Builds on DeviceValueConfigView and uses its inherited validate, processInit, processBack and
 * processSave.
 */
public class Xcd2010View extends DeviceValueConfigView {
	
	/** ソースファイル名 */
	private static String CLASSNAME = Xcd2010View.class.getName();
	
	
	// -------------------------------------------------------------------------------------------------------
	//                                                                      View
	//                                                                        ======
	public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext,
			FormBean formBean, ForwardMessageManager forwardManager) throws CommandExecuteException
	{
		String METHODNAME = "doExecute";
		XCWebLog.info("START");
		ForwardMessage forward = null;
		// formBean must be an Xcd2010Bean or the cast throws; outBean is the same object, so error
		// messages set on it are visible through inBean too.
		Xcd2010Bean inBean = (Xcd2010Bean)formBean;
		Xcd2010Bean outBean = inBean;
		if(outBean == null) {
			outBean = new Xcd2010Bean();
		}
		
		try {
			// Only the "databaseEdit" action builds a new Xcd2020Bean for the edit screen instead
			// of reusing the incoming bean.
			if(inBean.isCommandAction("databaseEdit")) {
				Xcd2020Bean bean = new Xcd2020Bean();
				Map<String, Object> valueJsonMap = JsonUtils.toMap(inBean.getValueJson());
				DeviceManager devMng = DeviceManager.getInstance();
				DeviceConfig config = devMng.readDeviceConfig(inBean.getConfigUCd());
				DeviceValueConfig vConfig = config.getDeviceValueConfig(inBean.getValueUCd());
				//キャリーオーバーON戻り時の値設定
				Map<String, Object> prevLastRecord = null;
				// Carry-over is on only for the exact string "1"; a missing key, "0" or any other
				// string turns it off, and a non-string value throws and is caught below.
				String useCarryOver = (String)valueJsonMap.get("useCarryOver");
				boolean isUseCarryOver = "1".equals(useCarryOver);
				if(isUseCarryOver) {
					// The stored "prevResultJson" is used only if it is a Map; a missing value
					// config or any other type leaves prevLastRecord null, and that null is still
					// passed to the serializer.
					Object prevResultJson = vConfig == null ? null : vConfig.getValue("prevResultJson");
					if(prevResultJson != null && prevResultJson instanceof Map) {
						prevLastRecord = (Map)prevResultJson;
					}
					bean.setPrevResultJson(JsonUtils.toJsonCustomEscapeOrExceptNull(prevLastRecord));
				}
				
				// These copied identifiers and the session key let the edit screen locate the same
				// device config and value.
				bean.setPrevSessionKey(inBean.getSessionKey());
				bean.setDataConfigJson((String)valueJsonMap.get("dataConfigJson"));
				bean.setConfigUCd(inBean.getConfigUCd());
				bean.setValueUCd(inBean.getValueUCd());
				bean.setValueName(inBean.getValueName());
				bean.setUseCarryOver(useCarryOver);
				
				forward = forwardManager.getRedirectForwardMessage("../data_edit/", bean);
				return forward;
			}
			
			// A non-null forward from processInit ends the request here; a null one continues to
			// the back and save checks.
			forward = processInit(requestContext, responseContext, inBean, forwardManager);
			if(forward != null) {
				return forward;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		if(inBean.isCommandAction("back")) {
			forward = processBack(requestContext, responseContext, inBean, forwardManager);
			return forward;
		}
		if(inBean.isCommandAction("save")) {
			try {
				DeviceManager devMng = DeviceManager.getInstance();
				DeviceProcessManager devProcMng = DeviceProcessManager.getInstance();
				String configUCd = inBean.getConfigUCd();
				String valueUCd = inBean.getValueUCd();
				Map<String, Object> valueJsonMap = JsonUtils.toMap(inBean.getValueJson());
				// A null status is treated as a stopped device; doValidate rejects a clear when a
				// status exists.
				DeviceProcessStatus devProcStatus = devProcMng.getStatus(configUCd);
				String databaseClear = (String)valueJsonMap.get("databaseClear");
				if("1".equals(databaseClear) && devProcStatus == null) {
					File configFile = devMng.getConfigFile(configUCd);
					XCFileLockManager lockMng = XCFileLockManager.getInstance();
					// The config is re-read inside the lock, so the clear-and-write step works on
					// the latest file and not on a copy read earlier.
					lockMng.exclusiveLock(configFile.getAbsolutePath() + ".lock", true, 0, () -> {
						DeviceConfig config = devMng.readDeviceConfig(configUCd);
						DeviceValueConfig vConfig = config.getDeviceValueConfig(valueUCd);
						if(vConfig != null) {
							vConfig.clearValue();
							devMng.writeDeviceConfig(config);
						}
						return config;
					});
					// The flag is reset to "0" in the saved valueJson, so later saves do not
					// repeat the clear.
					valueJsonMap.put("databaseClear", "0");
					inBean.setValueJson(JsonUtils.toJson(valueJsonMap));
					try {
						// The command processor is stopped while both database stores are removed;
						// the finally block restarts it even when a removal throws.
						XCDataCommandProcessor.stopCommandProcesser();
						XCDataCommandProcessor.updateDeviceConfig(15 * 1000);
						XCDatabaseTrxFileSystem.removeDatabase(configUCd, valueUCd);
						XCDatabaseFileSystem.removeDatabase(configUCd, valueUCd);
					} finally {
						XCDataCommandProcessor.startCommandProcesser();
					}
				}
				
				// キャリーオーバーデータの初期化..
				String resetCarryOverData = (String)valueJsonMap.get("resetCarryOverData");
				// Runs even while the device has a status and leaves the database files in place;
				// if both flags are "1", clearValue runs twice.
				if("1".equals(resetCarryOverData)) {
					File configFile = devMng.getConfigFile(configUCd);
					XCFileLockManager lockMng = XCFileLockManager.getInstance();
					lockMng.exclusiveLock(configFile.getAbsolutePath() + ".lock", true, 0, () -> {
						DeviceConfig config = devMng.readDeviceConfig(configUCd);
						DeviceValueConfig vConfig = config.getDeviceValueConfig(valueUCd);
						if(vConfig != null) {
							vConfig.clearValue();
							devMng.writeDeviceConfig(config);
						}
						return config;
					});
					valueJsonMap.put("resetCarryOverData", "0");
					inBean.setValueJson(JsonUtils.toJson(valueJsonMap));
				}
				
				// processSave receives the bean with the flags already reset in valueJson.
				forward = processSave(requestContext, responseContext, inBean, forwardManager);
				return forward;
			} catch(Exception e) {
				e.printStackTrace();
				// On failure the screen is shown again with this error on the valueJson field.
				outBean.setErrorMsg("valueJson", "保存に失敗しました。設定内容を確認してください。");
			}
		}
		
		XCAppManager appMng = XCAppManager.getInstance();
		// The JSP gets its CSV path from the "xciot.path.xcdata" application setting.
		outBean.csvPath = appMng.getAppConfig("xciot.path.xcdata");
		forward = forwardManager.getJspForwardMessage("xcd2010", outBean);
		XCWebLog.info("END");
		return forward;
	}

	
	// -------------------------------------------------------------------------------------------------------
	//                                                                   Validate
	//                                                                   ==========
	public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext,
			FormBean formBean, ErrorMap errorMap, ForwardMessageManager forwardManager) throws ValidateException
	{
		String METHODNAME = "doValidate";
		XCWebLog.info("START");
		// If the inherited validation returns a forward, the checks in this method are skipped.
		ForwardMessage forward = validate(requestContext, responseContext, formBean, errorMap, forwardManager);
		if(forward != null) {
			return forward;
		}
		
		Xcd2010Bean inBean = (Xcd2010Bean)formBean;
		Xcd2010Bean outBean = inBean;
		if(outBean == null) {
			outBean = new Xcd2010Bean();
		}
		
		// 入力チェック
		if(inBean.isCommandAction("save")) {
			Map<String, Object> valueJsonMap = JsonUtils.toMap(inBean.getValueJson());
			String databaseClear = (String)valueJsonMap.get("databaseClear");
			String dataConvertJson = (String)valueJsonMap.get("dataConvertJson");
			String databaseType = (String)valueJsonMap.get("databaseType");
			String databaseKeyColumn = (String)valueJsonMap.get("databaseKeyColumn");
			// For databaseType "1", both dataConvertJson and databaseKeyColumn must be non-empty;
			// with an empty key column only that one error is set.
			if("1".equals(databaseType)) {
				if(dataConvertJson == null || dataConvertJson.length() == 0) {
					outBean.setErrorMsg("dataConvertJson", "保存方式「マスタ（項目）形式」の選択時は必ず[項目設定]を設定してください。");
				}
				if(databaseKeyColumn == null || databaseKeyColumn.length() == 0) {
					outBean.setErrorMsg("databaseKeyColumn", "保存方式「マスタ（項目）形式」の選択時は必ず[項目設定]にてキー項目を設定してください。");
				}
			}
			
			DeviceProcessManager devProcMng = DeviceProcessManager.getInstance();
			String configUCd = inBean.getConfigUCd();
			try {
				DeviceProcessStatus devProcStatus = devProcMng.getStatus(configUCd);
				// A clear is refused while the device has a process status, and the action is
				// cleared at once.
				if("1".equals(databaseClear) && devProcStatus != null) {
					outBean.setErrorMsg("databaseClear", "データのクリアは停止中に実行してください。");
					inBean.clearCommandAction();
				}
			} catch(Exception e) {
				// 処理状態取得エラーは無視
			}
			
			// Any error recorded above, including from the type checks, clears the command action.
			if(outBean.hasErrorMsg()) {
				outBean.clearCommandAction();
			}
		}

		XCWebLog.info("END");
		return forward;
	}
	
	
	// -------------------------------------------------------------------------------------------------------
	//                                                                     私用
	//                                                                   ========
	// Integer / Long を Long に変換（それ以外は null）
	private static Long toLong(Object value) {
		// Widens Integer to Long and keeps Long; for example 5 becomes 5L, while a String "5" or a
		// Double gives null.
		if(value instanceof Integer) {
			Integer intVal = (Integer)value;
			return intVal.longValue();
		} else if(value instanceof Long) {
			Long lngVal = (Long)value;
			return lngVal.longValue();
		} else {
			return null;
		}
	}
	
}
