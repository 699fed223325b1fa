/*
 * Handles the mod1000 device settings screen. doValidate runs the shared validation, then requires
 * hostName and portNo in the submitted value JSON for the save and test actions. On a missing
 * field it records an error message and clears the command action. doExecute runs the initial
 * processing, dispatches back or save, and otherwise redisplays the mod1000 page with the bean.
 */
package jp.co.sysarex.apl.xciot.dev.modbus;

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

public class Mod1000View extends DeviceConfigView {
	private static String CLASSNAME = Mod1000View.class.getName();

	public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext
			, FormBean formBean, ForwardMessageManager forwardManager) throws CommandExecuteException {
		final String METHODNAME = "doExecute";
		XCWebLog.info("START");

		// 画面Beanの取得
		Mod1000Bean inBean = (Mod1000Bean) formBean;
		// outBean is the same object as inBean, so error messages set on it reach the redisplayed
		// page.
		Mod1000Bean outBean = inBean;
		if (outBean == null) { outBean = new Mod1000Bean(); }

		// 初期処理
		try {
			// A forward returned by the initial processing is used immediately. Exceptions thrown
			// there are printed and processing continues.
			ForwardMessage forward = processInit(requestContext, responseContext, inBean, forwardManager);
			if(forward!=null) { return forward; }
		}catch(Exception ex) {
			ex.printStackTrace();
		}


		// "back" is handled before "save". A failing save is printed and falls through to
		// redisplay the screen with an error message.
		if(inBean.isCommandAction("back")) { return processBack(requestContext, responseContext, inBean, forwardManager); }
		if(inBean.isCommandAction("save")) {
			try {
				return processSave(requestContext, responseContext, inBean, forwardManager);
			} catch (Exception e) {
				e.printStackTrace();
				outBean.setErrorMsg("save", "設定の保存に失敗しました。");
			}
		}


		// Reached when no action returned a forward, including after a failed save.
		ForwardMessage forward = forwardManager.getJspForwardMessage("mod1000", outBean);
		XCWebLog.info("END");
		return forward;
	}

	/*** 概要 ********************************************************************
	* 入力チェック処理
	* <pre>
	* 　Beanのデータ項目をチェックし、エラーがある場合はエラーを登録してください。
	*
	* </pre>
	* @param
	* <pre>
	* 　第1引数 　requestContext( RequestContext) ：リクエスト情報
	* 　第2引数 　responseContext( ResponseContext) ：レスポンス情報
	* 　第3引数 　formBean( FormBean) ：画面情報Bean
	* 　第4引数 　errorMap( ErrorMap) ：エラー情報
	* 　第5引数 　forwardManager( ForwardMessageManager) ：画面遷移情報マネージャ
	* </pre>
	* @return ForwardMessage
	* <pre>
	* 　画面遷移情報
	* </pre>
	* @throws ValidateException
	*/
	public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext
			, FormBean formBean, ErrorMap errorMap, ForwardMessageManager forwardManager) throws ValidateException {
		final String METHODNAME = "doValidate";
		XCWebLog.info("START");

		// 入力チェック処理
		ForwardMessage forward = validate(requestContext, responseContext, formBean, errorMap, forwardManager);

		Mod1000Bean inBean = (Mod1000Bean) formBean;
		Mod1000Bean outBean = inBean;
		if (outBean == null) { outBean = new Mod1000Bean(); }

		// hostName and portNo are read as strings from the valueJson text. A missing or empty
		// value adds a field error, and any error clears the command action so the request no
		// longer counts as save or test.
		if (inBean.isCommandAction("save") || inBean.isCommandAction("test")) {
			var valueJsonMap = JsonUtils.toMap(inBean.getValueJson());
			String hostName = (String)valueJsonMap.get("hostName");
			String portNo = (String)valueJsonMap.get("portNo");
			if (hostName == null || hostName.length()==0) { outBean.setErrorMsg("hostName", "ホスト名は必須入力です。"); }
			if (portNo == null || portNo.length()==0) { outBean.setErrorMsg("portNo", "ポート番号は必須入力です。"); }
			if (outBean.hasErrorMsg()) { outBean.clearCommandAction(); }
		}

		XCWebLog.info("END");
		// Returns the forward from the shared validate call. The field checks here only add error
		// messages.
		return forward;
	}



}
