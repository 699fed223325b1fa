/*
 * Backs the MQTT connection settings screen. doValidate checks the broker URL and proxy rule on
 * save or test, and clears the command action when errors exist. With the action cleared,
 * doExecute skips createCert, back and save, and redisplays the screen. doExecute first merges a
 * certificate result into the settings JSON and runs the common init. It then redirects to the
 * certificate screen, goes back, saves, or shows the mqf1000 JSP.
 */
package jp.co.sysarex.apl.xciot.frd.mqtt;

import java.util.Map;

import jp.co.sysarex.apl.cmd.cert.Cer1000Bean;
import jp.co.sysarex.apl.common.cmd.ForwardConfigView;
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
 * MQTT転送設定 View
 * 
 */
public class Mqf1000View extends ForwardConfigView {

	/** CLASSNAME */
	private static String CLASSNAME = Mqf1000View.class.getName();
	
	public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext,
									FormBean formBean, ForwardMessageManager forwardManager) throws CommandExecuteException {

		final String METHODNAME = "doExecute";

		// ---- START ----
		XCWebLog.info("START");

		// リクエストからFormBeanを取得
		Mqf1000Bean inBean = (Mqf1000Bean) formBean;

		// 一覧の更新値を保持するFormBean
		Mqf1000Bean outBean = (Mqf1000Bean) inBean;
		if (outBean == null) {
			outBean = new Mqf1000Bean();
		}

		// On return from certificate creation, the generated JSON is stored under
		// "encryptFileJson", the key connect() reads. The action is then cleared so the later
		// command branches do not react to it.
		if(formBean.isCommandAction("createCertResult")) {
			Map valueJsonMap = JsonUtils.toMap(inBean.getValueJson());
			valueJsonMap.put("encryptFileJson", inBean.createEncryptJson);
			inBean.setValueJson(JsonUtils.toJson(valueJsonMap));
			formBean.clearCommandAction();
		}
		
		try {
			// A non-null result from the common init ends the request. An exception is only
			// printed, and processing continues with the command checks.
			ForwardMessage forward = super.processInit(requestContext, responseContext, inBean, forwardManager);
			if(forward != null) {
				return forward;
			}
			
		}catch(Exception ex) {
			
			ex.printStackTrace();
		}
		
		if(inBean.isCommandAction("createCert")) {

			 
			// Hands the certificate screen this bean's session key as its return key, plus the
			// "forward" category and the config code.
			Cer1000Bean cer1000 = new Cer1000Bean();
			cer1000.setReturnKey(inBean.getSessionKey());
			cer1000.setParentCategory("forward");
			cer1000.setConfigUCd(inBean.getConfigUCd());
			
			ForwardMessage forward = forwardManager.getRedirectForwardMessage("../../../cert/", cer1000);

			// ---- END ----
			XCWebLog.info("END");

			return forward;
		}

		//戻る
		if (inBean.isCommandAction("back")) {
			return super.processBack(requestContext, responseContext, inBean, forwardManager);
		}

		// 保存
		if (inBean.isCommandAction("save")) {
			try {
				// When save throws, the code falls through and redisplays this screen with the
				// current values and an error message.
				return super.processSave(requestContext, responseContext, inBean, forwardManager);
			}catch(Exception e) {
				//保存に失敗した場合はエラーを表示して再表示する
				e.printStackTrace();
				// The error message is attached to the same bean that the screen is redisplayed
				// with below.
				outBean.setErrorMsg("save", "保存に失敗しました。");
			}
		}
		
		//初回表示
		ForwardMessage forward = forwardManager.getJspForwardMessage("mqf1000", outBean);

		// ---- END ----
		XCWebLog.info("END");

		return forward;
	}

	public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext,
									FormBean formBean, ErrorMap errorMap, ForwardMessageManager forwardManager) throws ValidateException {

		final String METHODNAME = "doValidate";

		// ---- START ----
		XCWebLog.info("START");

		// 共通チェックを実行
		ForwardMessage forward = super.validate(requestContext, responseContext, formBean, errorMap,
												forwardManager);

		// リクエストからFormBeanを取得
		Mqf1000Bean inBean = (Mqf1000Bean) formBean;

		// 一覧の更新値を保持するFormBean
		Mqf1000Bean outBean = (Mqf1000Bean) inBean;
		if (outBean == null) {
			outBean = new Mqf1000Bean();
		}
		
		// Validation runs only for save and test, reading the settings from the bean's value JSON
		// map.
		if (inBean.isCommandAction("save")
			|| inBean.isCommandAction("test")) {

			Map valueJsonMap = JsonUtils.toMap(inBean.getValueJson());

			String brokerUrl = (String)valueJsonMap.get("brokerUrl");
			String useProxy = (String)valueJsonMap.get("useProxy");
			
			// MQTTTBroker
			if (brokerUrl == null || brokerUrl.length() == 0) {
				outBean.setErrorMsg("brokerUrl", "brokerUrlは必須入力です。");
			}

			// プロキシ設定
			if("1".equals(useProxy)) {
				if(brokerUrl != null && !brokerUrl.toLowerCase().startsWith("ws")) {
					outBean.setErrorMsg("useProxy", "Proxy設定はbrokerUrlが[ws/wss]で始まる場合のみ有効です。");
				}
			}

			if(outBean.hasErrorMsg()) {
				outBean.clearCommandAction();
			}
			
		}

		// ---- END ----
		XCWebLog.info("END");

		return forward;
	}

}
