/*
 * Drives the device connection settings page for one device: doExecute lets the inherited
 * processInit draw the first page, then acts on the bean's command action, where "back" leaves
 * through processBack, "save" goes through processSave, and anything else redraws the "snp1000"
 * page. doValidate runs the inherited validate, then for "save" or "test" checks that the JSON
 * value held in the bean has a host name and a port number. Both methods use the request bean as
 * their output bean, and make a new one only when the framework passes none.
 */
package jp.co.sysarex.apl.xciot.dev.snmp;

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

public class Snp1000View extends DeviceConfigView {
	private static String CLASSNAME = Snp1000View.class.getName();

	public ForwardMessage doExecute(RequestContext context,
			ResponseContext response, FormBean formBean,
			ForwardMessageManager forwardManager) throws CommandExecuteException {
		final String METHODNAME = "doExecute";
		XCWebLog.info("START");

		/*******************************
		 * 取得したBeanをInとする
		 *******************************/
		Snp1000Bean inBean = (Snp1000Bean)formBean;

		/*******************************
		 * 返却するBeanをOutとする
		 *******************************/
		Snp1000Bean outBean = inBean;
		// A null form bean is replaced only for output; the command checks below still read
		// inBean.
		if (outBean == null) {
			outBean = new Snp1000Bean();
		}

		/*******************************
		 * 初期画面描画
		 *******************************/
		try {
			// A non-null message from processInit ends the request with that page, so the command
			// handling below runs only when it returns null.
			ForwardMessage initMessage = processInit(context, response, inBean, forwardManager);
			if (initMessage != null) {
				return initMessage;
			}
		} catch (Exception e) {
			// An exception during initial drawing is printed and the request goes on to command
			// handling.
			e.printStackTrace();
		}

		/*******************************
		 * 戻る
		 *******************************/
		if (inBean.isCommandAction("back")) {
			// 登録した情報を破棄して一覧画面へ戻る
			return processBack(context, response, inBean, forwardManager);
		}

		/*******************************
		 * 保存
		 *******************************/
		if (inBean.isCommandAction("save")) {
			try {
				// An exception from processSave is printed, an error message is set, and the
				// snp1000 page is drawn again with the same bean.
				return processSave(context, response, inBean, forwardManager);
			} catch (Exception e) {
				e.printStackTrace();
				// The failure message is recorded under the hostName key, next to the first input
				// field the validation also reports on.
				outBean.setErrorMsg("hostName", "保存に失敗しました。");
			}
		}
		
		/*******************************
		 * 返却するページを設定
		 *******************************/
		ForwardMessage forward = forwardManager.getJspForwardMessage("snp1000", outBean);
		
		XCWebLog.info("END");
		
		/*******************************
		 * ページを返却
		 *******************************/
		return forward;
	}

	public ForwardMessage doValidate(RequestContext context,
			ResponseContext response, FormBean formBean,
			ErrorMap errorMap, ForwardMessageManager forwardManager)
			throws ValidateException {
		final String METHODNAME = "doValidate";
		XCWebLog.info("START");

		/*******************************
		 * 基本バリデーション
		 *******************************/
		ForwardMessage forward = validate(context, response, formBean, errorMap, forwardManager);

		// Beanの型合わせ
		Snp1000Bean inBean = (Snp1000Bean)formBean;
		Snp1000Bean outBean = inBean;
		if (outBean == null) {
			outBean = new Snp1000Bean();
		}

		if (inBean.isCommandAction("save") || inBean.isCommandAction("test")) {
    		// The form sends its fields as one JSON string; hostName and portNo are read from it
    		// as String values.
    		Map<String, Object> valueJsonMap = JsonUtils.toMap(inBean.getValueJson());
    		String hostName = (String) valueJsonMap.get("hostName");
    		String portNo = (String) valueJsonMap.get("portNo");
    		// An absent key and an empty string both count as missing.
    		if (hostName == null || hostName.length() == 0) {
    			outBean.setErrorMsg("hostName", "ホスト名は必須入力です。");
    		}
    		if (portNo == null || portNo.length() == 0) {
    			outBean.setErrorMsg("portNo", "ポート番号は必須入力です。");
    		}
    		// Clearing the command action stops the save or test from being carried out on a bean
    		// that failed these checks.
    		if (outBean.hasErrorMsg()) {
    			outBean.clearCommandAction();
    		}
		}

		XCWebLog.info("END");

		/*******************************
		 * ページを返却
		 *******************************/
		return forward;
	}

}
