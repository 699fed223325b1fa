/*
 * Handles requests for the Xcd2000 device configuration screen on top of DeviceConfigView.
 * doExecute runs processInit, then dispatches on the command action: back to processBack and save
 * to processSave. Any other action, or a save that throws, shows the xcd2000 JSP with the same
 * bean. For a save or test action, doValidate parses the value JSON and reads four fields but adds
 * no messages of its own. It clears the command action only when the bean already holds a message,
 * and it returns the base validation's forward.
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
public class Xcd2000View extends DeviceConfigView {
	private static String CLASSNAME = Xcd2000View.class.getName();

	/**
	 * 画面表示処理
	 */
	public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ForwardMessageManager forwardManager) throws CommandExecuteException {
		String METHODNAME = "doExecute";
		XCWebLog.info("START");

		// formBean is expected to be non-null: inBean is used directly below, and outBean is
		// replaced only when it is null.
		Xcd2000Bean inBean = (Xcd2000Bean) formBean;
		Xcd2000Bean outBean = inBean;
		if (outBean == null) {
			outBean = new Xcd2000Bean();
		}

		try {
			// A non-null forward from processInit ends the request. An exception is only printed,
			// and the command checks still run.
			ForwardMessage forward = processInit(requestContext, responseContext, inBean, forwardManager);
			if (forward != null) {
				return forward;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// 「戻る」ボタン押下時
		if (inBean.isCommandAction("back")) {
			// The back action returns processBack's forward directly, skipping the save check and
			// redisplay.
			return this.processBack(requestContext, responseContext, inBean, forwardManager);
		}

		// 「保存」ボタン押下時
		if (inBean.isCommandAction("save")) {
			try {
				// A failed save records its message under the key save on outBean and falls
				// through to redisplay instead of returning.
				return processSave(requestContext, responseContext, inBean, forwardManager);
			} catch (Exception e) {
				e.printStackTrace();
				outBean.setErrorMsg("save", "設定の保存に失敗しました。");
			}
		}


		// Reached for any action other than back or a successful save, and renders the xcd2000
		// view with the bean's messages.
		ForwardMessage forward = forwardManager.getJspForwardMessage("xcd2000", outBean);
		XCWebLog.info("END");
		return forward;
	}

	public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ErrorMap errorMap, ForwardMessageManager forwardManager) throws ValidateException {
		String METHODNAME = "doValidate";
		XCWebLog.info("START");

		// This forward is returned at the end regardless of the bean checks below.
		ForwardMessage forward = validate(requestContext, responseContext, formBean, errorMap, forwardManager);

		Xcd2000Bean inBean = (Xcd2000Bean) formBean;
		Xcd2000Bean outBean = inBean;
		if (outBean == null) {
			outBean = new Xcd2000Bean();
		}

		if (inBean.isCommandAction("save") || inBean.isCommandAction("test")) {
			// The value JSON is parsed and each field is cast to String, so a non-string value for
			// any of the four keys throws here.
			java.util.Map<java.lang.String, java.lang.Object> valueJsonMap = JsonUtils.toMap(inBean.getValueJson());
			java.lang.String companyCd = (java.lang.String) valueJsonMap.get("companyCd");
			java.lang.String userCd = (java.lang.String) valueJsonMap.get("userCd");
			java.lang.String password = (java.lang.String) valueJsonMap.get("password");
			java.lang.String serverUrl = (java.lang.String) valueJsonMap.get("serverUrl");

			// This depends on messages already on the bean when doValidate runs, since nothing
			// above adds one.
			if (outBean.hasErrorMsg()) {
				outBean.clearCommandAction();
			}
		}


		XCWebLog.info("END");
		return forward;
	}
}
