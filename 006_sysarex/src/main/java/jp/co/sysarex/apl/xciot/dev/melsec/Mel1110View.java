/*
 * Handles the mel1110 screen on top of DeviceValueConfigView. For columnEdit1, doExecute stores
 * JSON-serialized Dev4000Options with messageShow set in the bean's optionsJson before the
 * inherited processInit runs. It then routes back and save to the inherited handlers and otherwise
 * redisplays the mel1110 JSP. doValidate adds no checks of its own; it returns whatever the
 * inherited validate gives.
 */
package jp.co.sysarex.apl.xciot.dev.melsec;

import com.fasterxml.jackson.databind.ObjectMapper;

import jp.co.sysarex.apl.cmd.device.Dev4000Bean;
import jp.co.sysarex.apl.common.cmd.DeviceValueConfigView;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

/**
 *  MitsubishiMCアドレスマップ管理View
 */
public class Mel1110View extends DeviceValueConfigView {
    private static String CLASSNAME = Mel1110View.class.getName();
	
    
    /** 画面表示を行う前に値の確認・eventのフック処理等、様々な前処理を行う。何も処理しない場合nullを返すこと */
    @Override
    public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ForwardMessageManager forwardManager) throws CommandExecuteException {
        String METHODNAME="doExecute"; 
        XCWebLog.info("START");
        
        Mel1110Bean inBean = (Mel1110Bean)formBean;
        
        // The form bean serves as the output bean; only when it is null is an empty Mel1110Bean
        // made.
        Mel1110Bean outBean = inBean;
        if(outBean==null) { outBean = new Mel1110Bean(); }

        // Exceptions from the options serialization or from processInit are printed and swallowed,
        // so back and save are still handled.
        try {
            //Dev4000ViewのcolumnEditが押下された場合
            if(inBean.isCommandAction("columnEdit1")) {
                //Dev4000オプション初期形成
                Dev4000Bean.Dev4000Options options = new Dev4000Bean.Dev4000Options();
                // Only messageShow is set; every other option keeps the value the constructor gave
                // it.
                options.setMessageShow(true);
                
                //オプションをjsonに変換して設定
                ObjectMapper mapper = new ObjectMapper();
                // Jackson serializes through bean getters. If it throws, the catch runs and
                // processInit is skipped.
                inBean.setOptionsJson(mapper.writeValueAsString(options));
            }
            
            ForwardMessage forward = processInit(requestContext, responseContext, inBean, forwardManager);
            // A non-null forward from processInit ends the request here.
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
                // On failure the catch puts a save error on outBean and falls through to the
                // redisplay.
                return processSave(requestContext, responseContext, inBean, forwardManager);
            }
            catch(Exception e) {
                e.printStackTrace();
                outBean.setErrorMsg("save", "保存に失敗しました。");
            }
        }
        
        // Reached for no command, an unhandled command, or a failed save.
        ForwardMessage forward = forwardManager.getJspForwardMessage("mel1110",outBean);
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
		// A forward from the inherited validate is returned at once. Otherwise the null forward is
		// returned below, since no screen-specific checks follow.
		if(forward!=null) {return forward;}
		
		Mel1110Bean inBean = (Mel1110Bean)formBean;
        
        Mel1110Bean outBean = inBean;
        if(outBean==null) { outBean = new Mel1110Bean(); }

	    XCWebLog.info("END");
		return forward;
	}

}
