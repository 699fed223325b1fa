/*
 * Runs the Modbus TCP data item settings screen. doValidate runs the shared input check and, when
 * errors were recorded, clears a save or test command. doExecute then runs the shared init step,
 * handles back and save, and otherwise redisplays the "mod1010" page with the data folder path
 * filled in.
 */
package jp.co.sysarex.apl.xciot.dev.modbus;

import jp.co.sysarex.apl.common.cmd.DeviceValueConfigView;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

/**
 * Screen controller for the Modbus TCP data item settings page rendered as "mod1010".
 */
public class Mod1010View extends DeviceValueConfigView {
	private static String CLASSNAME = Mod1010View.class.getName();

	public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext
			, FormBean formBean, ForwardMessageManager forwardManager) throws CommandExecuteException {
		final String METHODNAME = "doExecute";
		XCWebLog.info("START");

		// 画面Beanの取得
		Mod1010Bean inBean = (Mod1010Bean) formBean;
		// The input bean doubles as the output bean, so entered values and error messages go back
		// to the same page.
		Mod1010Bean outBean = inBean;
		if (outBean == null) { outBean = new Mod1010Bean(); }

		// 初期処理
		try {
			// A non-null forward from the init step ends the request; an exception there is only
			// printed and handling goes on.
			ForwardMessage forward = processInit(requestContext, responseContext, inBean, forwardManager);
			if(forward!=null) { return forward; }
		}catch(Exception ex) {
			ex.printStackTrace();
		}

		// 戻る
		if(inBean.isCommandAction("back")) { return processBack(requestContext, responseContext, inBean, forwardManager); }
		// 保存
		if(inBean.isCommandAction("save")) {
			try {
				// A successful save returns its own forward; on failure an error message is set
				// and the page is shown again.
				return processSave(requestContext, responseContext, inBean, forwardManager);
			} catch (Exception e) {
				e.printStackTrace();
				outBean.setErrorMsg("save", "設定の保存に失敗しました。");
			}
		}

		XCAppManager appMng = XCAppManager.getInstance();
		// The page gets the data folder from the application setting "xciot.path.xcdata" on every
		// redisplay.
		outBean.csvPath = appMng.getAppConfig("xciot.path.xcdata");

		ForwardMessage forward = forwardManager.getJspForwardMessage("mod1010", outBean);
		XCWebLog.info("END");
		return forward;
	}

	public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext
			, FormBean formBean, ErrorMap errorMap, ForwardMessageManager forwardManager) throws ValidateException {
		final String METHODNAME = "doValidate";
		XCWebLog.info("START");

		// 入力チェック処理
		ForwardMessage forward = validate(requestContext, responseContext, formBean, errorMap, forwardManager);
		// A non-null forward from the shared check ends validation at once.
		if (forward != null) {
			return forward;
		}

		Mod1010Bean inBean = (Mod1010Bean) formBean;
		Mod1010Bean outBean = inBean;
		if (outBean == null) { outBean = new Mod1010Bean(); }

		if (inBean.isCommandAction("save") || inBean.isCommandAction("test")) {
			// エラーがあった場合は保存、試験実行しない
			if (outBean.hasErrorMsg()) { outBean.clearCommandAction(); }
		}

		XCWebLog.info("END");
		return forward;
	}

}
