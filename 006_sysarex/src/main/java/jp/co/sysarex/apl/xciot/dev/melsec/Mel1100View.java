/*
 * Handles the mel1100 device settings screen on top of DeviceConfigView. doExecute first lets the
 * inherited processInit end the request. It then routes back and save to the inherited processBack
 * and processSave, and otherwise redisplays the mel1100 JSP. doValidate runs the inherited
 * validate and, for save or test, requires a non-empty hostName and a portNo from 1 to 99999 in
 * valueJson. Any error message on the bean clears its command action.
 */
package jp.co.sysarex.apl.xciot.dev.melsec;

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
 *  Mitsubishi MC認証情報管理View
 */
public class Mel1100View extends DeviceConfigView {
	private static String CLASSNAME = Mel1100View.class.getName();

	/** 画面表示を行う前に値の確認・eventのフック処理等、様々な前処理を行う。何も処理しない場合nullを返すこと */
	@Override
	public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ForwardMessageManager forwardManager) throws CommandExecuteException {
		String METHODNAME="doExecute"; 
		XCWebLog.info("START");
		Mel1100Bean inBean = (Mel1100Bean)formBean;
		
		// The form bean serves as the output bean; only when it is null is an empty Mel1100Bean
		// made.
		Mel1100Bean outBean = inBean;
		if(outBean==null) { outBean = new Mel1100Bean(); }

		try {
			// A non-null forward from processInit ends the request. Its exceptions are printed and
			// swallowed, so command handling continues.
			ForwardMessage forward = processInit(requestContext, responseContext, inBean, forwardManager);
			if(forward!=null) {return forward;}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		//戻るボタンを押された場合
		if(inBean.isCommandAction("back")) {
			// The forward from processBack is returned directly, with no redisplay.
			return processBack(requestContext, responseContext, inBean, forwardManager);
		}
		
		//保存ボタンを押された場合
		if(inBean.isCommandAction("save")) {
			try {
				// If saving throws, the trace is printed, an error message is set and the mel1100 screen is shown again.
				return processSave(requestContext, responseContext, inBean, forwardManager);
			}
			catch(Exception e) {
				e.printStackTrace();
				outBean.setErrorMsg("save","保存に失敗しました。");
			}
		}
		
		// Reached for no command, an unhandled command such as test, or a failed save.
		ForwardMessage forward = forwardManager.getJspForwardMessage("mel1100",outBean);
		XCWebLog.info("END");
		return forward;
	}

    /** 入力の確認を行う。エラー場合、エラーメッセージをerrorMapに格納し、入力画面へ再遷移する */
    @Override
    public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ErrorMap errorMap, ForwardMessageManager forwardManager) throws ValidateException {
        String METHODNAME="doValidate"; 
        XCWebLog.info("START");
    	
		//基本Validate（Jsonの値以外）
		ForwardMessage forward = validate(requestContext, responseContext, formBean, errorMap, forwardManager);

    	// The checks below never change forward; they only add messages to the bean.
    	Mel1100Bean inBean = (Mel1100Bean)formBean;
		Mel1100Bean outBean = inBean;
		if(outBean==null) { outBean = new Mel1100Bean(); }

		//保存・テストボタンを押された場合
		if(inBean.isCommandAction("save") || inBean.isCommandAction("test")) {
			//Jsonを読み込み
	        Map<String,Object> valueJsonMap = JsonUtils.toMap(inBean.getValueJson());
	        // Both values are cast to String, so they must arrive as JSON strings or be absent.
	        String hostName = (String) valueJsonMap.get("hostName");
	        String portNo = (String) valueJsonMap.get("portNo");
	        if(hostName==null || hostName.length()==0) {
	        	outBean.setErrorMsg("hostName","アドレスは必須です。");
	        }
	        //ポート番号は必須で1～99999の範囲
	        try {
	            // For example, "5000" passes, while "0" or "100000" fail the range check. A
	            // missing or non-numeric value throws NumberFormatException, and the catch sets
	            // the same message.
	            int p = Integer.parseInt(portNo);
				if(p<=0 || p>99999) {
		        	outBean.setErrorMsg("portNo","ポート番号は1～99999の間で入力してください。");
				}
	        }
	        catch(Exception ex) {
	        	outBean.setErrorMsg("portNo","ポート番号は1～99999の間で入力してください。");
	        }
	        //エラーが存在
	        if(outBean.hasErrorMsg()) {
	        	// A message for either hostName or portNo is enough to clear the command action.
	        	outBean.clearCommandAction();
	        }
	    }
		
		XCWebLog.info("END");
    	return forward;
    }

}
