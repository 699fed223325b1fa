/*
 * Handles the mel1200 device settings screen on top of DeviceConfigView. doExecute first lets the
 * inherited processInit end the request. It then routes back and save to the inherited processBack
 * and processSave, and otherwise redisplays the mel1200 JSP. doValidate runs the inherited
 * validate and, for save or test, requires a non-empty hostName and a portNo from 1 to 99999 in
 * valueJson. If any error message results, the bean's command action is cleared.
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
 *  Mitsubishi Q認証情報管理View
 */
public class Mel1200View extends DeviceConfigView {
	private static String CLASSNAME = Mel1200View.class.getName();

	/** 画面表示を行う前に値の確認・eventのフック処理等、様々な前処理を行う。何も処理しない場合nullを返すこと */
	@Override
	public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ForwardMessageManager forwardManager) throws CommandExecuteException {
		String METHODNAME="doExecute"; 
		XCWebLog.info("START");
		Mel1200Bean inBean = (Mel1200Bean)formBean;
		
		// The form bean serves as the output bean; only when it is null is an empty Mel1200Bean
		// made.
		Mel1200Bean outBean = inBean;
		if(outBean==null) { outBean = new Mel1200Bean(); }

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
			return processBack(requestContext, responseContext, inBean, forwardManager);
		}
		
		//保存ボタンを押された場合
		if(inBean.isCommandAction("save")) {
			try {
				// On success the forward from processSave is returned. On failure the catch sets a
				// save error and falls through to the redisplay.
				return processSave(requestContext, responseContext, inBean, forwardManager);
			}
			catch(Exception e) {
				e.printStackTrace();
				outBean.setErrorMsg("save", "保存に失敗しました。");
			}
		}
		
		// Reached for no command, an unhandled command such as test, or a failed save.
		ForwardMessage forward = forwardManager.getJspForwardMessage("mel1200",outBean);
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

    	// The checks below never change forward; their errors exist only as bean messages.
    	Mel1200Bean inBean = (Mel1200Bean)formBean;
		Mel1200Bean outBean = inBean;
		if(outBean==null) { outBean = new Mel1200Bean(); }

		//保存・テストボタンを押された場合
		if(inBean.isCommandAction("save") || inBean.isCommandAction("test")) {
			//Jsonを読み込み
	        Map<String,Object> valueJsonMap = JsonUtils.toMap(inBean.getValueJson());
	        // Both values are cast to String, so they must be JSON strings or absent.
	        String hostName = (String) valueJsonMap.get("hostName");
	        String portNo = (String) valueJsonMap.get("portNo");
	        if(hostName==null || hostName.length()==0) {
	        	outBean.setErrorMsg("hostName","アドレスは必須です。");
	        }
	        //ポート番号は必須で1～99999の範囲
	        try {
	            // For example, "1025" passes, while "0" or "100000" fail the range check. A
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
	        	// An error on either field clears the command action.
	        	outBean.clearCommandAction();
	        }
	    }
		
		XCWebLog.info("END");
    	return forward;
    }

}
