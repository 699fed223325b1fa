/*
 * Handles the mel1000 device settings screen on top of DeviceConfigView. doExecute first lets the
 * inherited processInit end the request. It then sends a back or save command to the inherited
 * processBack or processSave, and otherwise redisplays the mel1000 JSP with the bean. doValidate
 * runs the inherited validate and, for save or test, checks the valueJson for a non-empty hostName
 * and for a portNo from 1 to 99999. If the bean then holds any error message, its command action
 * is cleared.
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
 *  Mitsubishi Melsec認証情報管理View
 */
public class Mel1000View extends DeviceConfigView {
	private static String CLASSNAME = Mel1000View.class.getName();

	/** 画面表示を行う前に値の確認・eventのフック処理等、様々な前処理を行う。何も処理しない場合nullを返すこと */
	@Override
	public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ForwardMessageManager forwardManager) throws CommandExecuteException {
		String METHODNAME="doExecute"; 
		XCWebLog.info("START");
		Mel1000Bean inBean = (Mel1000Bean)formBean;
		
		// The cast form bean also serves as the output bean; only when it is null is an empty
		// Mel1000Bean made for the redisplay.
		Mel1000Bean outBean = inBean;
		if(outBean==null) { outBean = new Mel1000Bean(); }

		try {
			// A non-null forward from processInit ends the request. An exception from it is
			// printed and swallowed, so the back and save checks below still run.
			ForwardMessage forward = processInit(requestContext, responseContext, inBean, forwardManager);
			if(forward!=null) {return forward;}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		//戻るボタンを押された場合
		if(inBean.isCommandAction("back")) {
			// The forward from processBack is returned as is, skipping the JSP redisplay.
			return processBack(requestContext, responseContext, inBean, forwardManager);
		}
		
		//保存ボタンを押された場合
		if(inBean.isCommandAction("save")) {
			try {
				// On success the forward from processSave is returned. On failure the catch puts a
				// save error on outBean and falls through to the redisplay.
				return processSave(requestContext, responseContext, inBean, forwardManager);
			}
			catch(Exception e) {
				e.printStackTrace();
				outBean.setErrorMsg("save","保存に失敗しました。");
			}
		}
		
		// Reached when no earlier step returned: no command, a command this method does not handle
		// such as test, or a failed save.
		ForwardMessage forward = forwardManager.getJspForwardMessage("mel1000",outBean);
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

    	// The checks below never change forward; their errors are recorded only as messages on the
    	// bean.
    	Mel1000Bean inBean = (Mel1000Bean)formBean;
		Mel1000Bean outBean = inBean;
		if(outBean==null) { outBean = new Mel1000Bean(); }

		//保存・テストボタンを押された場合
		if(inBean.isCommandAction("save") || inBean.isCommandAction("test")) {
			//Jsonを読み込み
	        Map<String,Object> valueJsonMap = JsonUtils.toMap(inBean.getValueJson());
	        // Both values are cast to String, so hostName and portNo must arrive as JSON strings
	        // or be absent.
	        String hostName = (String) valueJsonMap.get("hostName");
	        String portNo = (String) valueJsonMap.get("portNo");
	        if(hostName==null || hostName.length()==0) {
	        	outBean.setErrorMsg("hostName","アドレスは必須です。");
	        }
	        //ポート番号は必須で1～99999の範囲
	        try {
	            // For example, "502" passes, while "0" or "100000" fail the range check. An empty,
	            // missing or non-numeric value makes parseInt throw NumberFormatException, and the
	            // catch sets the same message.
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
	        	// A message for either field, hostName or portNo, is enough to clear the command
	        	// action.
	        	outBean.clearCommandAction();
	        }
	    }
		
		XCWebLog.info("END");
    	return forward;
    }

}
