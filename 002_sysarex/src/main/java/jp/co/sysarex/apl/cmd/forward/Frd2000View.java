/*
 * Handles the protocol-selection screen reached from the forwarding list's add action. A back
 * action redirects to the session stored under the return key. A next action with a known protocol
 * code redirects to that protocol's settings screen, passing this screen's session key along,
 * except that only one xc_message_service configuration may exist. In every other case, the full
 * protocol map goes to the frd2000 JSP as JSON. doValidate runs the required and consistency
 * checks for next and returns the JSP forward when an error was recorded.
 */
package jp.co.sysarex.apl.cmd.forward;

import java.util.HashMap;

import jp.co.sysarex.apl.common.cmd.ForwardConfigBean;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.common.util.StringUtil;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardManager;
import jp.co.sysarex.config.forward.ForwardModelManager;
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
 * 転送設定プロトコル選択画面JSP表示アクションコマンド
 */
public class Frd2000View extends ActionCommand {

	private static	String	CLASSNAME = Frd2000View.class.getName();
	/**
	 * 画面表示
	 * @see jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand#doExecute(jp.co.sysarex.xc.webfw.ctrl.context.RequestContext, jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext, jp.co.sysarex.xc.webfw.ctrl.FormBean, jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager)
	 */
	@Override
	public ForwardMessage doExecute(
		RequestContext			requestContext, 
		ResponseContext			responseContext, 
		FormBean 				formBean, 
		ForwardMessageManager 	forwardManager) throws CommandExecuteException {

		final	String METHODNAME = "doExecute";
		XCWebLog.info("START");

		ForwardMessage	forward = null;
		Frd2000Bean		inBean  = (Frd2000Bean)formBean;
		Frd2000Bean		outBean = inBean;
		if (outBean == null) {
			outBean = new Frd2000Bean();
		}
		// Frd1000View's add action sets the return key directly; when it is absent, the previous
		// session key is used instead.
		if (outBean.getReturnKey() == null) {
			outBean.setReturnKey(inBean.getPrevSessionKey());
		}
		XCAppManager 		xcMng    = XCAppManager.getInstance();
		ForwardModelManager	modelMng = ForwardModelManager.getInstance();
		ForwardManager		frdMng   = ForwardManager.getInstance();
		// 前の画面から開いた場合
		if (inBean.isCommandAction("back")) {
			SessionBean sessionBean = getSessionBean(inBean.getReturnKey());
			if (sessionBean != null) {
				sessionBean.inBean.clearCommandAction();
				forward = forwardManager.getRedirectForwardMessage(sessionBean.action.path, sessionBean.inBean);
				XCWebLog.info("END");
				return forward;
			}
		}
		// 「次へ」通過
		if (inBean.isCommandAction("next")) {
			String meker          = inBean.getProtocolCategory();
			String protocolCd     = inBean.getProtocolCd();
			// A null code or an unknown protocol skips the redirect, and the selection screen is
			// shown again.
			if (protocolCd != null) {
				ForwardModelManager.ForwardProtocolData protocolData = modelMng.getForwardProtocolData(protocolCd);
				if (protocolData != null) {
					boolean checkError = false;
					if ("xc_message_service".equals(protocolCd)) {
						// Any saved configuration that already uses xc_message_service blocks a
						// second one: the error message is set and the screen is redisplayed.
						ForwardConfig[] frdConfigList = frdMng.getForwardConfigList();
						for (ForwardConfig config : frdConfigList) {
							if ("xc_message_service".equals(config.getProtocolCd())) {
								checkError = true;
								break;
							}
						}
						if (checkError) {
							outBean.setErrorMsg("errorMessage", "XC通信サービスは複数設定できません。");
						}
					}
					if (!checkError) {
						String serverUrl  = protocolData.getServerUrl();
						// modelMng chooses the config bean from the server URL, and the same URL
						// is the redirect target.
						ForwardConfigBean nextBean  = modelMng.createConfigBean(serverUrl);
						nextBean.setProtocolCd(protocolCd);
						// The next bean's previous session key is this screen's session key,
						// matching how this class falls back to getPrevSessionKey for its own
						// return key.
						nextBean.setPrevSessionKey(inBean.getSessionKey());
						forward = forwardManager.getRedirectForwardMessage(serverUrl, nextBean);
						XCWebLog.info("END");
						return forward;
					}
				}
			}
		}
		// プロトコル一覧をJSONで渡す
		HashMap<String,Object> jsonMap = new HashMap<String,Object>();
		jsonMap.put("protocols", modelMng.getForwardProtocolMap());
		String json = JsonUtils.toJson(jsonMap);
		// The JSON is passed through StringUtil.toScriptString before it is stored for the page.
		outBean.json = StringUtil.toScriptString(json);
		// 空の場合はクリア
		if (inBean.getProtocolCategory() == null) {
			outBean.setProtocolCategory("");
		}
		if (inBean.getProtocolCd() == null) {
			outBean.setProtocolCd("");;
		}
		// プロトコル選択画面へ
		forward = forwardManager.getJspForwardMessage("frd2000", outBean);
		XCWebLog.info("END");
		return forward;
	}

	/**
	 * 入力チェック
	 * @see jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand#doValidate(jp.co.sysarex.xc.webfw.ctrl.context.RequestContext, jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext, jp.co.sysarex.xc.webfw.ctrl.FormBean, jp.co.sysarex.xc.webfw.ctrl.ErrorMap, jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager)
	 */
	@Override
	public ForwardMessage doValidate(
		RequestContext 			requestContext, 
		ResponseContext 		responseContext, 
		FormBean 				formBean,
		ErrorMap 				errorMap, 
		ForwardMessageManager 	forwardManager) throws ValidateException {

		final	String METHODNAME = "doValidate";
		XCWebLog.info("START");

		ForwardMessage	forward = null;
		Frd2000Bean		inBean  = (Frd2000Bean)formBean;
		Frd2000Bean		outBean = inBean;
		if (outBean == null) {
			outBean = new Frd2000Bean();
		}
		// プロトコル選択後の選択チェック
		if (inBean.isCommandAction("next")) {
			String protocolCategory = inBean.getProtocolCategory();
			String protocolCd     = inBean.getProtocolCd();
			// The two required checks are independent, so both messages can be set in one request.
			if (protocolCategory == null || protocolCategory.length() == 0) {
				outBean.setErrorMsg("protocolCategory", "メーカーは必須です。");
			}
			if (protocolCd == null || protocolCd.length() == 0) {
				outBean.setErrorMsg("protocolCd", "プロトコルは必須です。");
			}
			ForwardModelManager	monelMng  = ForwardModelManager.getInstance();
			// The lookup runs whenever both values are non-null, even if they are empty. For
			// example, category "" and code "" can add a protocolData message on top of both
			// required messages.
			if (protocolCategory != null && protocolCd != null) {
				ForwardModelManager.ForwardProtocolData forwardData = monelMng.getForwardProtocolData(protocolCd);
				if (forwardData == null) {
					outBean.setErrorMsg("protocolData", "選択されたプロトコルが不正です。");
				} else if (!forwardData.getProtocolCategory().equals(protocolCategory)) {
					outBean.setErrorMsg("makerName", "選択されたメーカーが不正です。");
				}
			}
			// The forward is returned only when an error was recorded; every other case, including
			// actions other than next, returns null.
			if (outBean.isError()) {
				forward = forwardManager.getJspForwardMessage("frd2000", outBean);
			}
		}
		XCWebLog.info("END");
		return forward;
	}
}
