/*
 * Serves the pna2000 device-configuration page. doValidate runs the inherited validate. For save
 * or test it then requires hostName and portNo in the value JSON, and clears the command if any
 * error is on the bean. doExecute runs the inherited init, returns early for back or a successful
 * save, and otherwise renders pna2000.
 */
package jp.co.sysarex.apl.xciot.dev.panasonic;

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

public class Pna2000View extends DeviceConfigView {
	
	private static String CLASSNAME =  Pna2000View.class.getName();
	
	public ForwardMessage doExecute(
		RequestContext requestContext, 
		ResponseContext responseContext, 
		FormBean formBean,
		ForwardMessageManager forwardManager
	) throws CommandExecuteException{
		String METHODNAME = "doExecute";
		XCWebLog.info("START");
		
		// outBean is the same object as inBean unless no form bean was supplied, so errors set on
		// outBean land on inBean too.
		Pna2000Bean inBean  = (Pna2000Bean)formBean;
		Pna2000Bean outBean = inBean; 
		if(outBean == null) {
			outBean = new Pna2000Bean();
		}
		try {
			//初期処理.
			ForwardMessage forward = processInit(
					requestContext, responseContext, inBean, forwardManager);
			// A non-null forward from init ends the request. An exception from init is only
			// printed, and the command checks still run.
			if(forward != null) return forward;
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//戻る.
		if(inBean.isCommandAction("back")){
			return processBack(requestContext, responseContext, inBean, forwardManager);
		}
		
		//保存.
		if(inBean.isCommandAction("save")){
			// If save throws, the stack trace is printed, an error message is set and the request
			// falls through to re-render the page.
			try {
				return this.processSave(requestContext, responseContext, inBean, forwardManager);
			} catch (Exception e) {
				e.printStackTrace();
				outBean.setErrorMsg("save", "保存に失敗しました。");
			}
		}
		
		// Reached with no command, an unmatched command or a failed save.
		ForwardMessage forward = forwardManager.getJspForwardMessage("pna2000", outBean);
		XCWebLog.info("END");
		return forward;
	}
	
	@Override
	public ForwardMessage doValidate(
		RequestContext requestContext, 
		ResponseContext responseContext, 
		FormBean formBean,
		ErrorMap errorMap,
		ForwardMessageManager forwardManager
	) throws ValidateException{
		String METHODNAME = "doValidate";
		XCWebLog.info("START");
		
		// Returned at the end, but a non-null forward does not skip the host and port checks
		// below.
		ForwardMessage forward = validate(requestContext, responseContext, formBean, errorMap, forwardManager);
		
		Pna2000Bean inBean  = (Pna2000Bean)formBean;
		Pna2000Bean outBean = inBean; 
		if(outBean == null) {
			outBean = new Pna2000Bean();
		}
		
		//保存時. configキーチェック.
		if(inBean.isCommandAction("save") || inBean.isCommandAction("test")) {
			
			// Both values are cast to String, so a port sent as a JSON number would make the cast
			// throw.
			Map<String,Object> valueJsonMap = JsonUtils.toMap(inBean.getValueJson());
			String hostName = (String)valueJsonMap.get("hostName");
			String portNo   = (String)valueJsonMap.get("portNo");
			
			// A missing key and an empty string are both errors, while a string of spaces passes.
			if(hostName == null || hostName.length() == 0) {
				outBean.setErrorMsg("hostName", "ホスト名は必須入力です。");
			}
			if(portNo == null || portNo.length() == 0) {
				outBean.setErrorMsg("portNo", "ポート番号は必須入力です。");
			}
			// Any error on the bean, whether set here or earlier, clears the command action.
			if(outBean.hasErrorMsg()) {
				outBean.clearCommandAction();
			}
		}
		XCWebLog.info("END");
		return forward;
	}
}
