/*
 * Handles the mel1010 screen on top of DeviceValueConfigView. When the command is columnEdit1,
 * doExecute writes a JSON-serialized Dev4000Options with messageShow set into the bean's
 * optionsJson. This happens before the inherited processInit runs, so processInit sees the
 * options. doExecute then handles back and save through the inherited handlers and otherwise
 * redisplays the mel1010 JSP. doValidate returns at once when the inherited validate gives a
 * non-null forward; otherwise, for save, it parses valueJson and reads databaseClear.
 */
package jp.co.sysarex.apl.xciot.dev.melsec;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import jp.co.sysarex.apl.cmd.device.Dev4000Bean;
import jp.co.sysarex.apl.common.cmd.DeviceValueConfigView;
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
 *  MitsubishiMelsecアドレスマップ管理View
 */
public class Mel1010View extends DeviceValueConfigView {
    private static String CLASSNAME = Mel1010View.class.getName();
	
    
    /** 画面表示を行う前に値の確認・eventのフック処理等、様々な前処理を行う。何も処理しない場合nullを返すこと */
    @Override
    public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ForwardMessageManager forwardManager) throws CommandExecuteException {
        String METHODNAME="doExecute"; 
        XCWebLog.info("START");
        
        Mel1010Bean inBean = (Mel1010Bean)formBean;
        
        // The form bean serves as the output bean; only when it is null is an empty Mel1010Bean
        // made for the redisplay.
        Mel1010Bean outBean = inBean;
        if(outBean==null) { outBean = new Mel1010Bean(); }

        // Any exception in this block, whether from serializing the options or from processInit,
        // is printed and swallowed, so the back and save handling below still runs.
        try {
            //Dev4000ViewのcolumnEditが押下された場合
            if(inBean.isCommandAction("columnEdit1")) {
                //Dev4000オプション初期形成
                Dev4000Bean.Dev4000Options options = new Dev4000Bean.Dev4000Options();
                // messageShow is the only option set; every other field keeps the value the
                // constructor gave it.
                options.setMessageShow(true);
                
                //オプションをjsonに変換して設定
                ObjectMapper mapper = new ObjectMapper();
                // Jackson serializes the options through their bean getters. A
                // JsonProcessingException from writeValueAsString lands in the catch below, and
                // processInit is then skipped.
                inBean.setOptionsJson(mapper.writeValueAsString(options));
            }
            
            // A non-null forward from processInit ends the request here.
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
                // On success the forward from processSave is returned. On failure the catch puts a
                // save error on outBean and falls through to the redisplay.
                return processSave(requestContext, responseContext, inBean, forwardManager);
            }
            catch(Exception e) {
                e.printStackTrace();
                outBean.setErrorMsg("save", "保存に失敗しました。");
            }
        }
        
        // Reached when nothing above returned: no command, a command this method does not handle,
        // or a failed save.
        ForwardMessage forward = forwardManager.getJspForwardMessage("mel1010",outBean);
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
		// A forward from the inherited validate takes precedence, and the save-specific reading
		// below is skipped.
		if(forward!=null) {return forward;}
		
		Mel1010Bean inBean = (Mel1010Bean)formBean;
        
        Mel1010Bean outBean = inBean;
        if(outBean==null) { outBean = new Mel1010Bean(); }

        //保存ボタンを押された場合
        if(inBean.isCommandAction("save")) {
            //Jsonを読み取り
            Map<String,Object> valueJsonMap = JsonUtils.toMap(inBean.getValueJson());
            // databaseClear must be a JSON string or absent, because the cast throws
            // ClassCastException for any other type.
            String s = (String)valueJsonMap.get("databaseClear");
		}
	    XCWebLog.info("END");
		return forward;
	}

}
