/*
 * Drives the Xcd1010 value configuration screen. In doExecute, the columnEdit1 action builds a
 * temporary DeviceValueConfig from the form and queries the device through XcDataProtocol for
 * report columns, which it stores in the options JSON. processInit may then end the request, after
 * which back and save are dispatched. A save with databaseClear set to 1 first wipes the stored
 * data, provided no device process status exists. doValidate checks the report code and, for
 * master-type storage, the item settings, and refuses a data clear while a status exists.
 * Otherwise the xcd1010 JSP is shown with csvPath filled in.
 */
package jp.co.sysarex.apl.xciot.dev.sysarex;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

import jp.co.sysarex.apl.cmd.XCDatabaseFileSystem;
import jp.co.sysarex.apl.cmd.XCDatabaseTrxFileSystem;
import jp.co.sysarex.apl.cmd.device.Dev4000Bean;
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
import jp.co.sysarex.process.device.protocol.ProtocolException;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;
import jp.co.sysarex.xc.webfw.util.StringUtil;

/**
 * 電子帳簿BOX
 * 画面表示制御
 *
 */
public class Xcd1010View extends DeviceValueConfigView {
	private static String CLASSNAME = Xcd1010View.class.getName();

	/**
	 * 画面表示処理
	 */
	public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ForwardMessageManager forwardManager) throws CommandExecuteException {
		String METHODNAME = "doExecute";
		XCWebLog.info("START");

		Xcd1010Bean inBean = (Xcd1010Bean) formBean;
		Xcd1010Bean outBean = inBean;
		if (outBean == null) {
			outBean = new Xcd1010Bean();
		}

		try {
			// This branch does not return: afterwards processing continues into processInit and
			// the command checks with the same bean.
			if (inBean.isCommandAction("columnEdit1")) {
				// カラムの編集
				Dev4000Bean.Dev4000Options options = new Dev4000Bean.Dev4000Options();
				try {
					DeviceManager deviceMng = DeviceManager.getInstance();

					java.util.Map<java.lang.String, java.lang.Object> valueJsonMap = JsonUtils.toMap(inBean.getValueJson());

					DeviceValueConfig vConfig = new DeviceValueConfig();
					// A random UUID gives the temporary value config an identity; the config stays
					// local to this query and is not written back here.
					vConfig.setValueUCd(java.util.UUID.randomUUID().toString());
					vConfig.setValueName(inBean.getValueName());
					vConfig.setValueComment(inBean.getComment());
					vConfig.setCycleTime(inBean.getCycleTime());

					// Null values are skipped, so only keys with values reach the config; for
					// example, {reportCd: "A1", extra: null} sets only reportCd.
					for (java.lang.String key : valueJsonMap.keySet()) {
						java.lang.Object value = valueJsonMap.get(key);
						if (value == null) {
							continue;
						}
						vConfig.setConfig(key, value);
					}

					// The device side comes from the stored config for configUCd, while the value
					// side comes from unsaved form input.
					DeviceConfig deviceConfig = deviceMng.readDeviceConfig(inBean.getConfigUCd());

					XcDataProtocol xcDataProtocol = new XcDataProtocol();
					// The protocol is loaded with the device config, connected, and only then
					// asked for the report, in that order.
					xcDataProtocol.reload(deviceConfig);
					xcDataProtocol.connect();
					java.util.Map<java.lang.String, java.lang.Object> resultMap = xcDataProtocol.getReport(deviceConfig, vConfig);
					// A null result leaves the column JSON unset. Otherwise the reports entry is
					// written out with Jackson and passed through StringUtil.toScriptString before
					// being stored.
					if (resultMap != null) {
						java.util.Map<java.lang.String, java.lang.Object> reportMap = (java.util.Map<java.lang.String, java.lang.Object>) resultMap.get("reports");

						ObjectMapper fileMapper = new ObjectMapper();
						java.lang.String reportJson = StringUtil.toScriptString(fileMapper.writeValueAsString(reportMap));
						options.setColumnJson(reportJson);
					}

				} catch (ProtocolException ex) {
					// Protocol errors show their own message under protocolError, and any other
					// failure shows a generic message. Both clear the command action, so the back
					// and save checks below do not act on it.
					inBean.setErrorMsg("protocolError", ex.getMessage());
					inBean.clearCommandAction();
				} catch (Exception ex) {
					inBean.setErrorMsg("unexpectedError", "予期せぬエラーが発生しました。");
					inBean.clearCommandAction();
				}

				ObjectMapper mapper = new ObjectMapper();
				inBean.setOptionsJson(mapper.writeValueAsString(options));
			}

			// Runs for every action, including after a column edit; a non-null forward ends the
			// request here.
			ForwardMessage forward = processInit(requestContext, responseContext, inBean, forwardManager);
			if (forward != null) {
				return forward;
			}
		} catch (Exception ex) {
			// Exceptions from the column edit serialization or processInit are only printed, and
			// the request continues.
			ex.printStackTrace();
		}

		// 「戻る」ボタン押下時
		if (inBean.isCommandAction("back")) {
			return this.processBack(requestContext, responseContext, inBean, forwardManager);
		}

		// 「保存」ボタン押下時
		if (inBean.isCommandAction("save")) {
			try {
				DeviceManager devMng = DeviceManager.getInstance();
				DeviceProcessManager devProcMng = DeviceProcessManager.getInstance();
				java.lang.String configUCd = inBean.getConfigUCd();
				java.lang.String valueUCd = inBean.getValueUCd();
				java.util.Map<java.lang.String, java.lang.Object> valueJsonMap = JsonUtils.toMap(inBean.getValueJson());

				DeviceProcessStatus devProcStatus = devProcMng.getStatus(configUCd);
				java.lang.String databaseClear = (java.lang.String) valueJsonMap.get("databaseClear");
				// Clearing runs only when databaseClear is 1 and getStatus returns null for this
				// config; doValidate rejects the same request when a status exists.
				if ("1".equals(databaseClear) && devProcStatus == null) {
					// データ消去が選択された場合
					// 一度valueJsonMapのdatabaseClearはクリアーしておく(データ消去実行時にvalueJsonを保存するため)
					File configFile = devMng.getConfigFile(configUCd);
					XCFileLockManager lockMng = XCFileLockManager.getInstance();
					// Under an exclusive lock on the config file path plus .lock, the config is
					// reread, the value's stored data cleared and the config written back, so this
					// read-modify-write happens while holding that lock.
					lockMng.exclusiveLock( configFile.getAbsolutePath() + ".lock", true, 0, () -> {
						DeviceConfig config = devMng.readDeviceConfig(configUCd);
						DeviceValueConfig vConfig = config.getDeviceValueConfig(valueUCd);
						if (vConfig != null) {
							vConfig.clearValue();
							devMng.writeDeviceConfig(config);
						}
						return config;
					});
					// For example, a value JSON carrying databaseClear 1 is passed to processSave
					// with 0, so the saved settings do not ask for another clear.
					valueJsonMap.put("databaseClear", "0");
					inBean.setValueJson(JsonUtils.toJson(valueJsonMap));
					// データ消去実行
					try {
						// The command processor is stopped and updateDeviceConfig is called with
						// 15000 before both database stores for this value are removed. The
						// finally block restarts the processor even if a removal throws.
						XCDataCommandProcessor.stopCommandProcesser();
						XCDataCommandProcessor.updateDeviceConfig(15000);

						XCDatabaseTrxFileSystem.removeDatabase(configUCd, valueUCd);
						XCDatabaseFileSystem.removeDatabase(configUCd, valueUCd);
					} finally {
						XCDataCommandProcessor.startCommandProcesser();
					}
				}

				// processSave runs whether or not a clear happened. Any exception in this branch
				// is printed and recorded as unexpectedError, and the method falls through to
				// redisplay.
				return processSave(requestContext, responseContext, inBean, forwardManager);
			} catch (Exception e) {
				e.printStackTrace();
				inBean.setErrorMsg("unexpectedError", "予期せぬエラーが発生しました。");
			}
		}


		// 基本設定
		XCAppManager appMng = XCAppManager.getInstance();

		// csvPath is set on every redisplay, so the JSP always receives the configured path.
		outBean.csvPath = appMng.getAppConfig("xciot.path.xcdata");

		ForwardMessage forward = forwardManager.getJspForwardMessage("xcd1010", outBean);
		XCWebLog.info("END");
		return forward;
	}

	public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ErrorMap errorMap, ForwardMessageManager forwardManager) throws ValidateException {
		String METHODNAME = "doValidate";
		XCWebLog.info("START");

		// Unlike the Xcd1000 and Xcd2000 screens, a non-null forward from the base validate
		// returns before the field checks run.
		ForwardMessage forward = validate(requestContext, responseContext, formBean, errorMap, forwardManager);
		if (forward != null) {
			return forward;
		}

		Xcd1010Bean inBean = (Xcd1010Bean) formBean;
		Xcd1010Bean outBean = inBean;
		if (outBean == null) {
			outBean = new Xcd1010Bean();
		}

		if (inBean.isCommandAction("save")) {
			java.util.Map<java.lang.String, java.lang.Object> valueJsonMap = JsonUtils.toMap(inBean.getValueJson());
			java.lang.String databaseClear = (java.lang.String) valueJsonMap.get("databaseClear");
			java.lang.String dataConvertJson = (java.lang.String) valueJsonMap.get("dataConvertJson");
			java.lang.String databaseType = (java.lang.String) valueJsonMap.get("databaseType");
			java.lang.String databaseKeyColumn = (java.lang.String) valueJsonMap.get("databaseKeyColumn");
  			java.lang.String reportCd = (java.lang.String) valueJsonMap.get("reportCd");
  			// An empty report code both records a message and clears the command action at once,
  			// before the later checks.
  			if (reportCd == null || reportCd.length() == 0) {
  				outBean.setErrorMsg("reportCd", "帳票番号を入力してください。");
  				inBean.clearCommandAction();
  			}

  			// databaseType 1 requires both the conversion JSON and a key column; any other type
  			// skips these two checks.
  			if ("1".equals(databaseType)) {
	  			if (dataConvertJson == null || dataConvertJson.length() == 0) {
	  				outBean.setErrorMsg("dataConvertJson", "保存方式「マスタ（項目）形式」の選択時は必ず[項目設定]を設定してください。");
	  			}
	  			if (databaseKeyColumn == null || databaseKeyColumn.length() == 0) {
	  				outBean.setErrorMsg("databaseKeyColumn", "保存方式「マスタ（項目）形式」の選択時は必ず[項目設定]にてキー項目を設定してください。");
	  			}
  			}

  			DeviceProcessManager devProcMng = DeviceProcessManager.getInstance();
			java.lang.String configUCd = inBean.getConfigUCd();
			// A failure to read the status is swallowed, so the clear check is skipped rather than
			// blocking the save.
			try {
				DeviceProcessStatus devProcStatus = devProcMng.getStatus(configUCd);
				// Here a non-null status blocks the clear, which mirrors doExecute clearing only
				// when the status is null.
				if ("1".equals(databaseClear) && devProcStatus != null) {
					outBean.setErrorMsg("databaseClear", "データのクリアは停止中に実行してください。");
					inBean.clearCommandAction();
	  			}
			} catch (Exception ex) {
			}

			// Any message from the checks above clears the action, which also covers the
			// dataConvertJson and databaseKeyColumn checks that do not clear it themselves.
			if (outBean.hasErrorMsg()) {
				outBean.clearCommandAction();
			}
		}

		XCWebLog.info("END");
		return forward;
	}

	/**
	 * Widens an Integer or Long to Long; null and any other type, such as Double or String, give
	 * null.
	 */
	private static java.lang.Long toLong(java.lang.Object value) {
		if (value instanceof java.lang.Integer) {
			java.lang.Integer intVal = (java.lang.Integer) value;
			return intVal.longValue();
		} else if (value instanceof java.lang.Long) {
			java.lang.Long lngVal = (java.lang.Long) value;
			return lngVal.longValue();
		}
		return null;
	}
}
