/*
 * Controls the per-value settings screen, with the same flow as the connection screen. doExecute
 * gives processInit the chance to end the request, dispatches back or save, and otherwise renders
 * the pat2010 JSP. Before that render it adds the data path from application config. doValidate
 * returns early when the shared validate step produces a forward. Otherwise, for a save or test
 * action, it clears the command action when the bean already carries error messages.
 */
package jp.co.sysarex.apl.xciot.dev.patlite;

import java.util.Map;

import jp.co.sysarex.apl.common.cmd.DeviceValueConfigView;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.XCAppManager;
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
public class Pat2010View extends DeviceValueConfigView {
	// ----------------------------------------------------
	// static define
	private static String CLASSNAME = Pat2010View.class.getName();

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
		ForwardMessage fwd;
		Pat2010Bean inBean = (Pat2010Bean) formBean;
		Pat2010Bean outBean = inBean;
		if (outBean == null) {
			outBean = new Pat2010Bean();
		}

		try {
			// A non-null forward from processInit ends the request; an exception from it is
			// printed and dispatch continues.
			fwd = processInit(rc, resc, inBean, fwds);
			if (fwd != null) {
				return fwd;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (inBean.isCommandAction("back")) {
			return this.processBack(rc, resc, inBean, fwds);

		} else if (inBean.isCommandAction("save")) {
			try {
				return this.processSave(rc, resc, inBean, fwds);
			} catch (Exception e) {
				e.printStackTrace();
				// A failed save records a message on the bean and falls through, so the screen is
				// shown again with that message.
				outBean.setErrorMsg("save", "設定の保存に失敗しました。");
			}
		}
		// csvPath is set only on the render path, including after a failed save; the init, back
		// and successful save returns above leave it unset.
		XCAppManager appMng = XCAppManager.getInstance();
		outBean.csvPath = appMng.getAppConfig("xciot.path.xcdata");
		
		fwd = fwds.getJspForwardMessage("pat2010", outBean);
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
		ForwardMessage fwd = validate(rc, resc, formBean, errorMap, fwds);
		// A forward from the shared validate step ends validation at once, so the command action
		// is not touched.
		if (fwd != null) {
			return fwd;
		}
		Pat2010Bean inBean = (Pat2010Bean) formBean;
		Pat2010Bean outBean = inBean;
		if (outBean == null) {
			outBean = new Pat2010Bean();
		}
		
		if (inBean.isCommandAction("save")
				|| inBean.isCommandAction("test")) {
			Map<String, Object> valueJsonMap = JsonUtils.toMap(inBean.getValueJson());
			String deviceModelType = (String)valueJsonMap.get("deviceModelType");
			
			// No field checks are made here; only messages already on the bean decide whether the
			// command action is cleared.
			if(outBean.hasErrorMsg()) {
				outBean.clearCommandAction();
			}
		}
		XCWebLog.info("END");
		return fwd;
	}

}
