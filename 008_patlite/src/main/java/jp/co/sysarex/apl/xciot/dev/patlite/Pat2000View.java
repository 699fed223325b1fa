/*
 * Controls the device connection settings screen. doValidate runs the shared validate step and,
 * for a save or test action, requires hostName and portNo in the bean's JSON value. When any error
 * message is present, it clears the command action. doExecute first gives processInit the chance
 * to end the request, then dispatches back or save. Every other case, including a cleared action
 * or a failed save, renders the pat2000 JSP with the bean and its messages.
 */
package jp.co.sysarex.apl.xciot.dev.patlite;

import java.util.Map;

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
 * パトライトデバイスの設定画面を制御します。<BR>
 * <BR>
 */
public class Pat2000View extends DeviceConfigView {
	// ----------------------------------------------------
	// static define
	private static String CLASSNAME = Pat2000View.class.getName();

	// ----------------------------------------------------
	// implements of super class

	/**
	 * コマンドに対する処理を実行します。<BR>
	 * 
	 * @param rc
	 *          リクエストコンテキスト
	 * @param resc
	 *          レスポンスコンテキスト
	 * @param formBean
	 *          フォームオブジェクト
	 * @param fwds
	 *          フォワードメッセージ管理
	 * @return 処理後のフォワードメッセージ
	 */
	public ForwardMessage doExecute(RequestContext rc, ResponseContext resc, FormBean formBean,
			ForwardMessageManager fwds) throws CommandExecuteException {
		String METHODNAME = "doExecute";
		XCWebLog.info("START");
		// outBean is the same object as inBean unless the form bean is null, so messages set on
		// outBean reach the rendered page through the bean that was posted.
		Pat2000Bean inBean = (Pat2000Bean) formBean;
		ForwardMessage fwd;
		Pat2000Bean outBean = inBean;
		if (outBean == null) {
			outBean = new Pat2000Bean();
		}

		try {
			// A non-null forward from processInit ends the request here; an exception from it is
			// only printed and command dispatch still runs.
			fwd = processInit(rc, resc, inBean, fwds);
			if (fwd != null) {
				return fwd;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Only back and save are dispatched; a test action, an empty action or one cleared by
		// doValidate falls through to the screen render below.
		if (inBean.isCommandAction("back")) {
			return this.processBack(rc, resc, inBean, fwds);

		} else if (inBean.isCommandAction("save")) {
			try {
				return this.processSave(rc, resc, inBean, fwds);
			} catch (Exception e) {
				// If save throws, an error message is set and control falls through, so the pat2000
				// screen is shown again with the same bean.
				e.printStackTrace();
				outBean.setErrorMsg("save", "設定の保存に失敗しました。");
			}
		}

		fwd = fwds.getJspForwardMessage("pat2000", outBean);
		XCWebLog.info("END");
		return fwd;
	}

	/**
	 * コマンドに対する入力チェックを実行します。<BR>
	 * 
	 * @param rc
	 *          リクエストコンテキスト
	 * @param resc
	 *          レスポンスコンテキスト
	 * @param formBean
	 *          フォームオブジェクト
	 * @param fwds
	 *          フォワードメッセージ管理
	 * @return 処理後のフォワードメッセージ
	 */
	public ForwardMessage doValidate(RequestContext rc, ResponseContext resc, FormBean formBean,
			ErrorMap errorMap, ForwardMessageManager fwds) throws ValidateException {
		String METHODNAME = "doValidate";
		XCWebLog.info("START");
		// The forward from the shared validate step is returned unchanged at the end, whatever the
		// field checks below find.
		ForwardMessage fwd = validate(rc, resc, formBean, errorMap, fwds);
		Pat2000Bean inBean = (Pat2000Bean) formBean;
		Pat2000Bean outBean = inBean;
		if (outBean == null) {
			outBean = new Pat2000Bean();
		}

		if (inBean.isCommandAction("save")
				|| inBean.isCommandAction("test")) {
			// The JSON value is parsed to a map and both fields are read as strings; a missing key
			// or an empty string each add their own message, e.g. hostName "" with portNo "502"
			// yields only the hostName error.
			Map<String, Object> valueJsonMap = JsonUtils.toMap(inBean.getValueJson());
			String hostName = (String)valueJsonMap.get("hostName");
			String portNo = (String)valueJsonMap.get("portNo");
			if(hostName == null || hostName.length() == 0) {
				outBean.setErrorMsg("hostName", "ホスト名(IPアドレス)は必須入力です。");
			}
			if(portNo == null || portNo.length() == 0) {
				outBean.setErrorMsg("portNo", "ポート番号は必須入力です。");
			}
			// Any message on the bean, including ones set before this point, clears the command
			// action, so a following doExecute on this bean matches neither back nor save.
			if(outBean.hasErrorMsg()) {
				outBean.clearCommandAction();
			}
		}
		XCWebLog.info("END");
		return fwd;
	}

}
