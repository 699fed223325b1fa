/*
 * Handles requests for the Xcd1000 device configuration screen on top of DeviceConfigView.
 * doValidate runs the base validate and, for a save or test action, checks that serverUrl,
 * companyCd, userCd and password in the bean's value JSON are non-empty. When any message results,
 * it clears the command action. doExecute runs processInit, then dispatches on the command action:
 * back goes to processBack and save goes to processSave. Any other action, or a save that throws,
 * shows the xcd1000 JSP with the same bean and its messages.
 */
package jp.co.sysarex.apl.xciot.dev.sysarex;

import jp.co.sysarex.apl.common.cmd.DeviceConfigView;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

/**
 *
 * 電子帳簿BOX 基本設定
 *
 */
public class Xcd1000View extends DeviceConfigView {
	private static String CLASSNAME = Xcd1000View.class.getName();

	/**
	 * 画面表示処理
	 */
	public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ForwardMessageManager forwardManager) throws CommandExecuteException {
		String METHODNAME = "doExecute";
		XCWebLog.info("START");

		// formBean is expected to be non-null: inBean is used directly by isCommandAction below,
		// and outBean is replaced only when it is null.
		Xcd1000Bean inBean = (Xcd1000Bean) formBean;
		Xcd1000Bean outBean = inBean;
		if (outBean == null) {
			outBean = new Xcd1000Bean();
		}

		try {
			// A non-null forward from processInit ends the request at once. An exception here is
			// only printed, and the request goes on to the command checks.
			ForwardMessage forward = processInit(requestContext, responseContext, inBean, forwardManager);
			if (forward != null) {
				return forward;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// 「戻る」ボタン押下時
		if (inBean.isCommandAction("back")) {
			// The back action returns whatever processBack yields, so the save check and screen
			// redisplay below are not reached.
			return this.processBack(requestContext, responseContext, inBean, forwardManager);
		}

		// 「保存」ボタン押下時
		if (inBean.isCommandAction("save")) {
			try {
				// On success the save forward is returned. On failure the message is stored under
				// the key save and the method falls through to redisplay the screen.
				return processSave(requestContext, responseContext, inBean, forwardManager);
			} catch (Exception e) {
				e.printStackTrace();
				outBean.setErrorMsg("save", "設定の保存に失敗しました。");
			}
		}


		// Reached for any action other than back or a successful save; the bean is passed along so
		// the JSP can show any messages set above.
		ForwardMessage forward = forwardManager.getJspForwardMessage("xcd1000", outBean);
		XCWebLog.info("END");
		return forward;
	}

	public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ErrorMap errorMap, ForwardMessageManager forwardManager) throws ValidateException {
		String METHODNAME = "doValidate";
		XCWebLog.info("START");

		// The base validation's forward is kept and returned at the end whatever the checks below
		// find; the checks only record messages on the bean.
		ForwardMessage forward = validate(requestContext, responseContext, formBean, errorMap, forwardManager);

		Xcd1000Bean inBean = (Xcd1000Bean) formBean;
		Xcd1000Bean outBean = inBean;
		if (outBean == null) {
			outBean = new Xcd1000Bean();
		}

		if (inBean.isCommandAction("save") || inBean.isCommandAction("test")) {
			// Field values come from the JSON in getValueJson rather than bean properties. A
			// missing key yields null, and each cast expects a string value.
			java.util.Map<java.lang.String, java.lang.Object> valueJsonMap = JsonUtils.toMap(inBean.getValueJson());
			java.lang.String companyCd = (java.lang.String) valueJsonMap.get("companyCd");
			java.lang.String userCd = (java.lang.String) valueJsonMap.get("userCd");
			java.lang.String password = (java.lang.String) valueJsonMap.get("password");
			java.lang.String serverUrl = (java.lang.String) valueJsonMap.get("serverUrl");

			// Each check is independent, so all empty fields are reported together; for example,
			// empty userCd and password give two messages.
			if (serverUrl == null || serverUrl.length() == 0) {
				outBean.setErrorMsg("serverUrl", "XCサーバーURLは必須です。");
			}
			if (companyCd == null || companyCd.length() == 0) {
				outBean.setErrorMsg("companyCd", "会社コードは必須です。");
			}
			if (userCd == null || userCd.length() == 0) {
				outBean.setErrorMsg("userCd", "USER情報は必須です。");
			}
			if (password == null || password.length() == 0) {
				outBean.setErrorMsg("password", "PASSWORD情報は必須です。");
			}
			// Clearing the command action when any message exists keeps doExecute on this bean
			// from taking the save branch with invalid values.
			if (outBean.hasErrorMsg()) {
				outBean.clearCommandAction();
			}
		}


		XCWebLog.info("END");
		return forward;
	}
}
