/*
 * Shows one forward configuration and the list of its data-forward entries, and handles the
 * commands posted from that screen. doExecute first handles "back". It then reads the
 * configuration named by configUCd and acts on the command: add, xcmqsView, edit and valueEdit
 * redirect to another screen, while start, stop and valueDelete change state and fall through to
 * rebuild the list. Whichever path falls through ends by rendering "frd3000" with the list and a
 * header built from the configuration. doValidate checks configUCd beforehand and routes to an
 * error view when it is missing or malformed.
 */
package jp.co.sysarex.apl.cmd.forward;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.sysarex.apl.cmd.XCConnectManager;
import jp.co.sysarex.apl.common.cmd.ConfigFormBean;
import jp.co.sysarex.apl.common.cmd.ForwardBean;
import jp.co.sysarex.apl.common.cmd.ForwardConfigBean;
import jp.co.sysarex.apl.common.cmd.ForwardDataBean;
import jp.co.sysarex.apl.common.cmd.ForwardDataConfigBean;
import jp.co.sysarex.apl.common.dbm.XCDataCommandProcessor;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.common.utils.XCFileLockManager;
import jp.co.sysarex.apl.xciot.frd.sysarex.Xcm1020Bean;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardDataConfig;
import jp.co.sysarex.config.forward.ForwardManager;
import jp.co.sysarex.config.forward.ForwardModelManager;
import jp.co.sysarex.process.forward.ForwardProcessManager;
import jp.co.sysarex.process.forward.ForwardProcessStatus;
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
 * 転送設定一覧画面
 *
 */
public class Frd3000View extends ActionCommand {
	private static String CLASSNAME = Frd3000View.class.getName();

	@SuppressWarnings("unused")
	@Override
	public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext, FormBean formBean,
			ForwardMessageManager forwardManager) throws CommandExecuteException {
		final String METHODNAME = "doExecute";
		XCWebLog.info("START");

		// outBean is the same object as inBean whenever formBean is non-null, so flags and
		// messages set on outBean are also visible through inBean; a fresh bean is created only
		// for a null formBean.
		Frd3000Bean inBean = (Frd3000Bean) formBean;
		Frd3000Bean outBean = inBean;
		if(outBean == null) {
			outBean = new Frd3000Bean();
		}

		// Defaulting returnKey to the previous session key lets "back" find the screen that opened
		// this one.
		if(outBean.getReturnKey() == null) {
			outBean.setReturnKey(inBean.getPrevSessionKey());
		}

		// Commandが"back".
		if(inBean.isCommandAction("back")) {
			// 戻って来た場合.
			SessionBean sessionBean = this.getSessionBean(inBean.getReturnKey());
			// When no stored session matches the key, "back" falls through and this screen is
			// rendered normally.
			if(sessionBean != null) {
				// The stored caller bean has its command cleared so the caller does not repeat its
				// last action when redirected to.
				sessionBean.inBean.clearCommandAction();
				ForwardMessage forward = forwardManager.getRedirectForwardMessage(sessionBean.action.path, sessionBean.inBean);
				XCWebLog.info("END");
				return forward;
			}
		}

		XCAppManager appMng = XCAppManager.getInstance();
		ForwardModelManager modelMng = ForwardModelManager.getInstance();
		ForwardManager forwardMng = ForwardManager.getInstance();
		ForwardProcessManager frdProcMng = ForwardProcessManager.getInstance();
		XCConnectManager xccMng = XCConnectManager.getInstance();

		String configUCd = inBean.getConfigUCd();
		String dataUCd = inBean.getDataUCd();

		ForwardConfig config = null;
		try {
			// If reading the configuration throws, the catch below sends the user to the common
			// error page, and no command is processed.
			config = forwardMng.readForwardConfig(configUCd);
			// 連携プロトコルによる処理追加 → XC簡易Ｍｓｇモード でのみ存在.
			if("xc_message_service".equals(config.getProtocolCd())) {
				outBean.isXCMqsMode = true;
				// In this mode add and valueDelete are cleared, so those requests fall through and
				// simply redisplay the list.
				if(inBean.isCommandAction("add") || inBean.isCommandAction("valueDelete")) {
					// 新規追加はなし.
					inBean.clearCommandAction();
				}
			}
			// DATA_XCINOモード
			if("FRD_XCINO_DATA".equals(config.getProtocolCd())) {
				outBean.isXCINODataMode = true;
			}
		} catch(Exception e) {
			e.printStackTrace();
			// The form bean is used as a ConfigFormBean to carry the error shown by the
			// "commonerror" page.
			ConfigFormBean cf = outBean;
			cf.setViewException(new Exception("設定ファイルが存在しません。"));
			ForwardMessage forward = forwardManager.getJspForwardMessage("commonerror", cf);
			XCWebLog.info("END");
			return forward;
		}

		if(inBean.isCommandAction("start") || inBean.isCommandAction("stop")) {
			try {
				if(inBean.isCommandAction("start")) {
					frdProcMng.startService(configUCd);
				}else if(inBean.isCommandAction("stop")) {
					frdProcMng.stopService(configUCd);
				}
				// Waits 500 ms after the start or stop request before the page is built; an
				// interruption lands in the catch below.
				Thread.sleep(500);

				// オンプレミスの場合は、XC簡易Ｍｓｇモードでメッセージを表示
				if(xccMng.isOnPremises() && config.getProtocolCd().equals("xc_message_service")) {
					outBean.setErrorMsg("forbidFrd", "この転送設定は現在起動できません。");
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}

		// Commandが"add".
		if(inBean.isCommandAction("add")) {

			// プロトコルマスタからプロトコルデータ取得.
			ForwardModelManager.ForwardProtocolData protocolData = modelMng.getForwardProtocolData(config.getProtocolCd());

			// The topic URL is used both to pick the data-config bean type and as the redirect
			// target.
			String topicUrl = protocolData.getTopicUrl();
			ForwardDataConfigBean nextBean = modelMng.createDataConfigBean(topicUrl);
			nextBean.setConfigUCd(configUCd);
			// prevSessionKey lets the data-config screen return here.
			nextBean.setPrevSessionKey(inBean.getSessionKey());

			ForwardMessage forward = forwardManager.getRedirectForwardMessage(topicUrl, nextBean);
			XCWebLog.info("END");
			return forward;
		}

		// Commandが"xcmqsView".
		if(inBean.isCommandAction("xcmqsView")) {
			// This screen is given returnKey rather than prevSessionKey to find its way back.
			ForwardDataConfigBean xcm1020 = new Xcm1020Bean();
			xcm1020.setConfigUCd(configUCd);
			xcm1020.setReturnKey(inBean.getSessionKey());
			// xcm1020へ.
			ForwardMessage forward = forwardManager.getRedirectForwardMessage("../xc_mqs/queue_ctrl/", xcm1020);
			XCWebLog.info("END");
			return forward;
		}

		// Commandが"edit" オプション設定呼び出し
		if(inBean.isCommandAction("edit")) {
			try {
				// プロトコルマスタからプロトコルデータ取得
				ForwardModelManager.ForwardProtocolData protocolData = modelMng.getForwardProtocolData(config.getProtocolCd());
				// With no protocol data the command falls through and this screen is redisplayed.
				if(protocolData != null) {
					String serverUrl = protocolData.getServerUrl();
					ForwardConfigBean nextBean = modelMng.createConfigBean(serverUrl);
					nextBean.setConfigUCd(configUCd);
					nextBean.setPrevSessionKey(inBean.getSessionKey());
	
					ForwardMessage forward = forwardManager.getRedirectForwardMessage(serverUrl, nextBean);
					XCWebLog.info("END");
					return forward;
				}
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}

		// Commandが"valueEdit" データ転送設定呼び出し.
		if(inBean.isCommandAction("valueEdit")) {
			try {
				// プロトコルマスタからプロトコルデータ取得.
				ForwardModelManager.ForwardProtocolData protocolData = modelMng.getForwardProtocolData(config.getProtocolCd());
				if(protocolData != null) {
					String topicUrl = protocolData.getTopicUrl();
					ForwardDataConfigBean nextBean = modelMng.createDataConfigBean(topicUrl);
					nextBean.setConfigUCd(configUCd);
					// dataUCd selects the existing entry to edit; the add path leaves it unset, so
					// the target screen starts a new entry.
					nextBean.setDataUCd(dataUCd);
					nextBean.setPrevSessionKey(inBean.getSessionKey());

					ForwardMessage forward = forwardManager.getRedirectForwardMessage(topicUrl, nextBean);
					XCWebLog.info("END");
					return forward;
				}
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}

		// Commandが"valueDelete".
		if(inBean.isCommandAction("valueDelete")) {
			try {
				ForwardProcessStatus status = frdProcMng.getStatus(configUCd);

				// Any non-null status is treated as running, and deletion is refused; the entry
				// stays in the list.
				if(status != null) {
					// 実行中の場合、削除できない.
					ForwardDataConfig dataConfig = config.getForwardDataConfig(dataUCd);
					outBean.setErrorMsg("valueDelete", "[" + config.getConfigName() + "]が実行中のため[" + dataConfig.getDataName() + "]は削除できません。停止後に削除を実施してください。");

				}else {
					// 排他ロックの上、対象データ転送設定を削除.
					XCFileLockManager lockMng = XCFileLockManager.getInstance();
					File configFile = forwardMng.getForwardConfigFile(configUCd);
					// The lock file is the config file path plus ".lock". Inside the lock the
					// configuration is read again from disk instead of reusing the copy read
					// earlier, so changes saved since then are kept. The returned copy replaces
					// config, so the list below no longer shows the deleted entry.
					config = (ForwardConfig) lockMng.exclusiveLock(configFile.getAbsolutePath() + ".lock", true, 0, () -> {
						ForwardConfig frdCfg = forwardMng.readForwardConfig(configUCd);
						frdCfg.removeForwardDataConfig(dataUCd);
						// ファイルに反映.
						forwardMng.writeForwardConfig(frdCfg);
						return frdCfg;
					});
					// デバイスコンフィグに即時反映.
					XCDataCommandProcessor.updateDeviceConfig(15000);
					
					// ログファイルも削除
					forwardMng.removeTrxFile(configUCd, dataUCd);

				}
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}

		// configが存在する場合、データ転送設定の一覧を作成.
		if(config != null) {
			ArrayList<ForwardDataBean> array = new ArrayList<ForwardDataBean>();

			// One row is built per data-forward entry, in the map's key iteration order.
			for(String key : config.getForwardDataMap().keySet()) {
				ForwardDataConfig vConfig = config.getForwardDataMap().get(key);
				ForwardDataBean value = new ForwardDataBean(config, vConfig);
				array.add(value);
			}

			outBean.recordList = array.toArray(new ForwardDataBean[0]);
		}

		// The header is built from config after any deletion above.
		outBean.configHeader = new ForwardBean(config);

		ForwardMessage forward = forwardManager.getJspForwardMessage("frd3000", outBean);
		XCWebLog.info("END");
		return forward;
	}

	@SuppressWarnings("unused")
	@Override
	public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext, FormBean formBean,
			ErrorMap errorMap, ForwardMessageManager forwardManager) throws ValidateException {
		final String METHODNAME = "doValidate";
		XCWebLog.info("START");

		ForwardMessage forward = null;

		Frd3000Bean inBean = (Frd3000Bean)formBean;
		Frd3000Bean outBean = inBean;
		if(outBean == null) {
			outBean = new Frd3000Bean();
		}

		String configUCd = inBean.getConfigUCd();
		if(configUCd != null && configUCd.length() != 0) {
			Pattern viewerPattern1 = Pattern.compile("^[A-Za-z0-9_-]+$");
			Matcher viewerMatch1 = viewerPattern1.matcher(configUCd);
			if(!viewerMatch1.matches()) {
				outBean.setErrorMsg("configUCd", "ERROR");
				forward = forwardManager.getJspForwardMessage("dev3000", outBean);
			}
		}else {
			outBean.setErrorMsg("configUCd", "ERROR");
			forward = forwardManager.getJspForwardMessage("dev3000", outBean);
		}

		XCWebLog.info("END");
		return forward;
	}
}
