/*
 * Drives the forwarding-settings list screen. Each request may carry a command action, and the
 * actions are handled in a fixed order before the list is built. Start, stop, delete, force delete
 * and the name-update connection test act on the configuration named by configUCd and then fall
 * through to redisplay the list. Back, add and edit return early with a redirect. The list merges
 * saved forwarding configurations with running processes that have no saved entry, filters them by
 * device codes when both codes are given, and forwards to the frd1000 JSP together with the
 * corrupted-configuration list.
 */
package jp.co.sysarex.apl.cmd.forward;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;

import jp.co.sysarex.apl.cmd.XCConnectManager;
import jp.co.sysarex.apl.common.cmd.ConfigFormBean;
import jp.co.sysarex.apl.common.cmd.ForwardBean;
import jp.co.sysarex.apl.common.dbm.XCDataCommandProcessor;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.common.utils.XCFileLockManager;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardManager;
import jp.co.sysarex.config.forward.ForwardModelManager;
import jp.co.sysarex.process.forward.ForwardProcessManager;
import jp.co.sysarex.process.forward.ForwardProcessStatus;
import jp.co.sysarex.process.forward.protocol.AbstractForwardProtocol;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolException;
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

/**
 * 転送データ設定画面JSP表示画面アクションコマンド
 */
public class Frd1000View extends ActionCommand {

    private static	String	CLASSNAME = Frd1000View.class.getName();
	/**
	 * 画面表示
	 * @see jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand#doExecute(jp.co.sysarex.xc.webfw.ctrl.context.RequestContext, jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext, jp.co.sysarex.xc.webfw.ctrl.FormBean, jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ForwardMessage doExecute(
		RequestContext			requestContext, 
		ResponseContext			responseContext, 
		FormBean				formBean, 
		ForwardMessageManager	forwardManager) throws CommandExecuteException {

		final	String METHODNAME = "doExecute";
		XCWebLog.info("START");
		
		ForwardMessage	forward = null;
		Frd1000Bean		inBean  = (Frd1000Bean)formBean;
		Frd1000Bean		outBean = inBean;
		if (outBean == null) {
			outBean = new Frd1000Bean();
		}
		XCAppManager 			xcMng      = XCAppManager.getInstance();
		ForwardManager			frdMng     = ForwardManager.getInstance();
		ForwardProcessManager	frdProcMng = ForwardProcessManager.getInstance();
		ForwardModelManager		modelMng   = ForwardModelManager.getInstance();
		XCConnectManager        xccMng     = XCConnectManager.getInstance(); 

		// When no return key was posted, the previous session key is used, so that a later back
		// action can find the calling screen's session.
		if (outBean.getReturnKey() == null) {
			outBean.setReturnKey(inBean.getPrevSessionKey());
		}
		// 開始・停止ボタン結果表示
		if (inBean.isCommandAction("start") || inBean.isCommandAction("stop")) {
			String configUCd = inBean.getConfigUCd();
			try {
				if (inBean.isCommandAction("start")) {
					frdProcMng.startService(configUCd);
				}
				if (inBean.isCommandAction("stop")) {
					frdProcMng.stopService(configUCd);
				}
				// Pauses 300 ms after the start or stop request, before the configuration is
				// reread and the list is built.
				Thread.sleep(300L);
				
				// Any failure in starting, stopping, pausing or rereading, including a null
				// configuration on the next line, goes to the catch below. That catch shows the
				// common error page with a missing-settings-file message instead of the list.
				ForwardConfig	config = frdMng.readForwardConfig(configUCd);
				// On-premises installs get a forbidFrd message for xc_message_service
				// configurations; the start or stop has already been requested by this point.
				if (xccMng.isOnPremises() && config.getProtocolCd().equals("xc_message_service")) {
					outBean.setErrorMsg("forbidFrd", "この転送設定は現在起動できません。");
				}
			} catch (Exception e) {
				e.printStackTrace();
				ConfigFormBean cf = outBean;
				cf.setViewException(new Exception("設定ファイルが存在しません。"));
				forward = forwardManager.getJspForwardMessage("commonerror", cf);
				XCWebLog.info("END");
				return forward;
			}
		}
		// 変数名の更新ボタン(モデルコンフィグ取得用)
		if (inBean.isCommandAction("xcUpdateName")) {
			try {
				String 				configUCd  = inBean.getConfigUCd();
				// The connection test uses the configuration just read, with connectTestMode and
				// valueNameForceUpdate set to "1" on that object.
				ForwardConfig 		config     = frdMng.readForwardConfig(configUCd);
				config.setConfig("connectTestMode", "1");
				config.setConfig("valueNameForceUpdate", "1");
				ForwardModelManager.ForwardProtocolData protocolData = modelMng.getForwardProtocolData(config.getProtocolCd());
				boolean				isSuccess  = false;
				String 				errorCd    = null;
				String 				errorMsg   = null;
				try {
					String              className = protocolData.getProcessClass();
					// The handler class is loaded by the name held in the protocol data and built
					// with its no-argument constructor. An object that is not an
					// AbstractForwardProtocol is never connected, so isSuccess stays false and the
					// JSON carries isError with null errorCd and errorMsg.
					Class<?>            classObject = Class.forName(className);
					Object              object = classObject.getDeclaredConstructor().newInstance();
					if (object instanceof AbstractForwardProtocol) {
						AbstractForwardProtocol proto = (AbstractForwardProtocol)object;
						proto.reload(config);
						try {
							proto.connect();
							if (proto.isConnect()) {
								isSuccess = true;
							}
						} catch (Exception ex) {	// 更新時エラー
							throw ex;
						} finally {
							// close runs whether connect succeeds or throws, and the exception is
							// rethrown to the catches below.
							proto.close();
						}
					}
				} catch (ForwardProtocolException ex) {
					errorCd  = ex.getErrorCode();
					errorMsg = ex.getMessage();
				} catch (Exception ex) {
					errorCd  = "XCERR";									// 内部エラー
					errorMsg = "名前の更新で予期せぬエラーが発生しました。:" + ex.getMessage();
				}
				HashMap<String,Object> jsonMap = new HashMap<String,Object>();	// JSON変換用のMap
				if (isSuccess) {
					jsonMap.put("isSuccess", true);
					// After a successful test, a running service is stopped and started again; a
					// stopped service is left stopped.
					if (frdProcMng.isStartup(configUCd)) {
						frdProcMng.stopService(configUCd);
						frdProcMng.startService(configUCd);
					}
				} else {
					jsonMap.put("isError", true);
					jsonMap.put("errorCd", errorCd);
					jsonMap.put("errorMsg", errorMsg);
					outBean.setErrorMsg("errorMsg", errorMsg);
				}
				ObjectMapper mapper = new ObjectMapper();
				// Jackson serialises the map, e.g. {"isSuccess":true} on success, or isError,
				// errorCd and errorMsg on failure; the HashMap gives no fixed key order.
				String json = mapper.writeValueAsString(jsonMap);
				outBean.setXcUpdateNameResultJson(json);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Backボタンによる表示
		if (inBean.isCommandAction("back")) {
			// If no session is found for the return key, the back action falls through and this
			// screen's list is redisplayed.
			SessionBean sessionBean = getSessionBean(inBean.getReturnKey());
			if (sessionBean != null) {
				sessionBean.inBean.clearCommandAction();
				forward = forwardManager.getRedirectForwardMessage(sessionBean.action.path, sessionBean.inBean);
				XCWebLog.info("END");
				return forward;
			}
		}
		// 新規追加
		if (inBean.isCommandAction("add")) {
			try {
				Frd2000Bean nextBean = new Frd2000Bean();
				// The next screen's return key is this screen's session key, which Frd2000View's
				// back action uses to redirect here.
				nextBean.setReturnKey(inBean.getSessionKey());
				forward = forwardManager.getRedirectForwardMessage("../add/", nextBean);
				XCWebLog.info("END");
				return forward;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// 詳細・編集ボタン結果表示
		if (inBean.isCommandAction("edit")) {
			String configUCd   = inBean.getConfigUCd();
			try {
				Frd3000Bean nextBean = new Frd3000Bean();
				nextBean.setConfigUCd(configUCd);
				// As with add, the detail screen gets this screen's session key as its return key,
				// plus the configUCd to show.
				nextBean.setReturnKey(inBean.getSessionKey());
				forward = forwardManager.getRedirectForwardMessage("../detail/", nextBean);
				XCWebLog.info("END");
				return forward;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// 削除ボタン表示
		if (inBean.isCommandAction("delete")) {
			String configUCd = inBean.getConfigUCd();
			try {
				ForwardProcessStatus 	status = frdProcMng.getStatus(configUCd);
				ForwardConfig			frdCfg = frdMng.readForwardConfig(configUCd);
				// A configuration that has a process status is refused with a message instead of
				// being deleted. One with no saved entry is reported as already deleted, even if a
				// status exists.
				if (status != null && frdCfg != null) {
					outBean.setErrorMsg("delete", "[" + frdCfg.getConfigName() + "]は実行中のため削除できません。停止後に削除を実施してください。");
				} else if (frdCfg != null) {
					XCFileLockManager   lockMng   = XCFileLockManager.getInstance();
					File 				configFile = frdMng.getForwardConfigFile(configUCd);
					// The configuration is removed while an exclusive lock is held on a file named
					// after the config file path plus ".lock".
					lockMng.exclusiveLock(configFile.getAbsolutePath() + ".lock", true, 0, ()-> {
						frdMng.removeForwardConfig(configUCd);
						return null;
					});
					// After removal come the device configuration update and the transaction-file
					// removal. An exception anywhere in this block is only printed, and the list
					// is still shown.
					XCDataCommandProcessor.updateDeviceConfig(15000);
					frdMng.removeTrxFile(configUCd);
				} else {
					outBean.setErrorMsg("delete", "[" + configUCd + "]は削除できません。既に削除されたかデータが存在しません。");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// 強制削除ボタン表示
		if (inBean.isCommandAction("forceDelete")) {
			String configUCd = inBean.getConfigUCd();
			try {
				ForwardProcessStatus 	status = frdProcMng.getStatus(configUCd);
				// Unlike delete, a running process is stopped first and given 300 ms before its
				// files are removed.
				if (status != null) {
					frdProcMng.stopService(configUCd);
					Thread.sleep(300L);
				}
				XCFileLockManager   lockMng   = XCFileLockManager.getInstance();
				// A lock or removal failure here is printed and skipped. The device configuration
				// update and transaction-file removal below still run, even when the file was not
				// removed.
				File 				configFile = frdMng.getForwardConfigFile(configUCd, false);
				if (configFile.exists()) {
					try {
						lockMng.exclusiveLock(configFile.getAbsolutePath() + ".lock", true, 0, ()-> {
							frdMng.removeForwardConfig(configUCd, false);
							return null;
						});
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				XCDataCommandProcessor.updateDeviceConfig(15000);
				frdMng.removeTrxFile(configUCd);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// 転送設定リスト表示
		LinkedHashMap<String,ForwardBean> forwardMap  = new LinkedHashMap<>();
		ForwardConfig[] 			configList = frdMng.getForwardConfigList();
		String 						deviceConfigUCd = inBean.getDeviceConfigUCd();
		String 						deviceValueUCd  = inBean.getDeviceValueUCd();
		// Null device codes become empty strings, so the equals checks below need no null tests.
		if (deviceConfigUCd == null) {
			deviceConfigUCd = "";
		}
		if (deviceValueUCd == null) {
			deviceValueUCd = "";
		}
		for (ForwardConfig config : configList) {
			ForwardBean record = new ForwardBean(config);
			// The filter applies only when both codes are non-empty; with deviceConfigUCd "A" and
			// deviceValueUCd "", every record is listed.
			if ("".equals(deviceConfigUCd) || "".equals(deviceValueUCd)) {
				// Records are keyed by configUCd. A repeated key replaces the earlier record but
				// keeps its first position in the LinkedHashMap.
				forwardMap.put(record.getConfigUCd(), record);
			} else {
				if (deviceConfigUCd.equals(record.getDeviceConfigUCd()) 
				&&  deviceValueUCd.equals(record.getDeviceValueUCd())) {
					forwardMap.put(record.getConfigUCd(), record);
				}
			}
		}
		LinkedHashMap<String, ForwardProcessStatus> processStatusMap = frdProcMng.getStatusMap();
		// Running processes whose configUCd is already listed from a saved configuration are
		// skipped, so the saved record wins. The rest are added after the saved ones, built from
		// the process's own configuration with the extra true flag.
		for (String configUCd : processStatusMap.keySet()) {
			if (forwardMap.get(configUCd) != null) {
				continue;
			}
			ForwardProcessStatus status = processStatusMap.get(configUCd);
			ForwardBean record = new ForwardBean(status.getForwardConfig(), true);
			if ("".equals(deviceConfigUCd) || "".equals(deviceValueUCd)) {
				forwardMap.put(record.getConfigUCd(), record);
			} else {
				if (deviceConfigUCd.equals(record.getDeviceConfigUCd()) 
				&&  deviceValueUCd.equals(record.getDeviceValueUCd())) {
					forwardMap.put(record.getConfigUCd(), record);
				}
			}
		}
		// Array order follows map insertion order: saved configurations first, then process-only
		// entries.
		outBean.recordList = forwardMap.values().toArray(new ForwardBean[0]);
		outBean.setCorruptedList(frdMng.getConfigErrorList());
		forward = forwardManager.getJspForwardMessage("frd1000", outBean);
		XCWebLog.info("END");
		return forward;
	}
	/**
	 * 入力チェック
	 * @see jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand#doValidate(jp.co.sysarex.xc.webfw.ctrl.context.RequestContext, jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext, jp.co.sysarex.xc.webfw.ctrl.FormBean, jp.co.sysarex.xc.webfw.ctrl.ErrorMap, jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager)
	 */
	@Override
	public ForwardMessage doValidate(
		RequestContext			requestContext, 
		ResponseContext			responseContext, 
		FormBean				formBean, 
		ErrorMap				errorMap, 
		ForwardMessageManager	forwardManager) throws ValidateException {

		final	String METHODNAME = "doValidate";
		XCWebLog.info("START");

		// No input is checked here; the method returns null, which is the value
		// Frd2000View.doValidate gives when the input has no errors.
		ForwardMessage forward = null;
		XCWebLog.info("END");
		return forward;
	}
}
