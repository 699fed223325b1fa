/*
 * Screen controller for the SNMP forward settings page. doExecute merges a returned certificate
 * result into the form JSON and runs the shared init step. It then dispatches on the command
 * action: open the certificate screen, go back, or save. Anything else redisplays the snf1000 JSP.
 * doValidate runs the shared validation and drops a save or test action when the form has errors.
 */
package jp.co.sysarex.apl.xciot.frd.snmp;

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

public class Snf1000View extends ForwardConfigView {

	private static String CLASSNAME = Snf1000View.class.getName();

	public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ForwardMessageManager forwardManager) throws CommandExecuteException {
		final String METHODNAME = "doExecute";
		XCWebLog.info("START");
		
		Snf1000Bean inBean = (Snf1000Bean)formBean;
		Snf1000Bean outBean = inBean;
		if(outBean==null){
			outBean = new Snf1000Bean();
		}

		// Handled before processInit so that init sees the updated valueJson; the action is
		// cleared so it is not handled again.
		if(formBean.isCommandAction("createCertResult")){
			//証明書アップロード
			Map<String, Object> valueJsonMap = JsonUtils.toMap(inBean.getValueJson());
			// Stores the encrypted certificate JSON under encryptFileJson, replacing any earlier
			// value in the form JSON.
			valueJsonMap.put("encryptFileJson", inBean.createEncryptJson);
			inBean.setValueJson(JsonUtils.toJson(valueJsonMap));
			formBean.clearCommandAction();
		}

		try{
			ForwardMessage forward = processInit(requestContext,responseContext,inBean,forwardManager);
			// A non-null result from init ends processing, so none of the command actions below
			// run.
			if(forward != null){
				return forward;
			}
		}catch(Exception ex){
			// Init failures are only printed, and the request continues to the action dispatch.
			ex.printStackTrace();
		}
		if(inBean.isCommandAction("createCert")){
			//証明書画面を開く
			Cer1000Bean cer1000 = new Cer1000Bean();
			// Passes the session key, parent category "device" and config code so the certificate
			// screen can return here and attach to this config.
			cer1000.setReturnKey(inBean.getSessionKey());
			cer1000.setParentCategory("device");
			cer1000.setConfigUCd(inBean.getConfigUCd());
			ForwardMessage forward = forwardManager.getRedirectForwardMessage("../../../cert/", cer1000);
			XCWebLog.info("END");
			return forward;
		}
		if(inBean.isCommandAction("back")){
			return processBack(requestContext,responseContext,inBean,forwardManager);
		}
		if(inBean.isCommandAction("save")){
			try {
				return processSave(requestContext,responseContext,inBean,forwardManager);
			} catch (Exception e) {
				e.printStackTrace();
				// A failed save falls through to redisplay the form with this error message
				// instead of leaving the page.
				outBean.setErrorMsg("save", "設定の保存に失敗しました。");
			}
		}

		ForwardMessage forward = forwardManager.getJspForwardMessage("snf1000", outBean);
		XCWebLog.info("END");
		return forward;
	}

	public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ErrorMap errorMap, ForwardMessageManager forwardManager) throws ValidateException {
		final String METHODNAME = "doValidate";
		XCWebLog.info("START");

		ForwardMessage forward = validate(requestContext,responseContext,formBean,errorMap,forwardManager);
	
		Snf1000Bean inBean = (Snf1000Bean)formBean;
		Snf1000Bean outBean = inBean;
		if(outBean==null){
			outBean = new Snf1000Bean();
		}

		// Clearing the action on error makes later isCommandAction("save") or ("test") checks
		// fail, so a form with errors is redisplayed rather than saved or tested.
		if(inBean.isCommandAction("save") || inBean.isCommandAction("test")){
			if(outBean.hasErrorMsg()){
				outBean.clearCommandAction();
			}
		}

		XCWebLog.info("END");
		return forward;
	}
}
