/*
 * Drives the xcm2000 forwarding settings screen through the inherited ForwardConfigView steps.
 * processInit runs first, then processBack for back or processSave for save; otherwise xcm2000 is
 * redisplayed. The posted form bean doubles as the output bean, so a save error is rendered
 * together with the posted values. The save callback leaves the configuration unchanged, and
 * doValidate adds no error of its own.
 */
package jp.co.sysarex.apl.xciot.frd.sysarex;

import java.util.Map;

import jp.co.sysarex.apl.common.cmd.ForwardConfigView;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

/**
 * xcm2000の画面表示クラスです。
 */
public class Xcm2000View extends ForwardConfigView {
    /** クラス名 */
    private static String CLASSNAME = Xcm2000View.class.getName();

    /**
     * 入力チェック後の処理を行います。
     * 本メソッドを実装することで独自ビュー処理を実装することができます。
     * 
     * @param requestContext リクエスト情報
     * @param responseContext レスポンス情報
     * @param formBean FormBean情報
     * @param forwardManager 遷移先管理クラス
     * @return ForwardMessage 遷移メッセージ
     * @throws CommandExecuteException
     */
    public ForwardMessage doExecute(RequestContext requestContext,
                                    ResponseContext responseContext,
                                    FormBean formBean,
                                    ForwardMessageManager forwardManager) throws CommandExecuteException {

        String METHODNAME = "doExecute";
        
        XCWebLog.info("START");

        Xcm2000Bean inBean =  (Xcm2000Bean)formBean;
        Xcm2000Bean outBean = null;
        
        outBean = inBean;
        if(outBean == null) {
            outBean = new Xcm2000Bean();
        }

        // A non-null result from processInit ends the request. An exception from it is only
        // printed, and the back and save checks still run.
        try {
    		ForwardMessage forward = processInit(requestContext, responseContext, inBean, forwardManager);
    		if(forward != null) {
            	return forward;
            }
        } catch(Exception ex) {
        	//画面項目の初期化に失敗してもいったんは処理続行    
            ex.printStackTrace();
        }
        
        if(inBean.isCommandAction("back")) {
            // 戻る処理
    		return processBack(requestContext, responseContext, inBean, forwardManager);
        }
        
        if(inBean.isCommandAction("save")) {
            // 保存処理
            try {
                // The write callback is empty, so processSave stores the configuration without
                // adding any data entry, unlike Xcm1000View, which seeds one when there are none.
                return processSave(requestContext, responseContext, inBean, forwardManager, new ForwardServerConfigWriteEvent() {
                	public void process(ForwardConfig config) {
                	}
                });
            } catch(Exception ex) {
                ex.printStackTrace();
                // The failure message is stored under the "save" key, and execution falls through
                // to redisplay xcm2000.
                outBean.setErrorMsg("save", "設定の保存に失敗しました。");
            }
        }
        
        //表示のアクションを行う
        ForwardMessage forward = forwardManager.getJspForwardMessage("xcm2000", outBean);
        
        XCWebLog.info("END");

        return forward;
        
    }
    
    /**
     * 入力チェック処理を行います。
     * 本メソッドを実装することで独自チェック処理を実装することができます。
     * 
     * @param requestContext リクエスト情報
     * @param responseContext レスポンス情報
     * @param formBean FormBean情報
     * @param errorMap エラー情報
     * @param forwardManager 遷移先管理クラス
     * @return ForwardMessage エラー時の遷移先メッセージ
     * @throws ValidateException
     */
    public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ErrorMap errorMap, ForwardMessageManager forwardManager) throws ValidateException {

        String METHODNAME = "doValidate";
        
        XCWebLog.info("START");
        
        ForwardMessage forward = null;
        

        Xcm2000Bean inBean =  (Xcm2000Bean)formBean;
        Xcm2000Bean outBean =  null;

        outBean = inBean;    
        if(outBean == null) {
            outBean = new Xcm2000Bean();
        }

        // Only save and test requests are inspected. The settings JSON is parsed and xcmqsUrl is
        // read, but no message is added here.
        if(inBean.isCommandAction("save") || inBean.isCommandAction("test")) {
            // 保存 or 接続テスト処理
        	Map<String, Object> configJsonMap = JsonUtils.toMap(inBean.getValueJson());
            String xcmqsUrl = (String)configJsonMap.get("xcmqsUrl");


            // hasErrorMsg therefore reacts only to messages already on the bean; if there are any,
            // the command action is cleared before doExecute runs.
            if(outBean.hasErrorMsg()) {
                formBean.clearCommandAction();
            }
        }
        
        XCWebLog.info("END");
        
        return forward;
    }
}
