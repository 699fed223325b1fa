/*
 * Drives the XC communication server data settings screen (xcm1010) through the inherited
 * ForwardDataConfigView steps. processInit runs first, then processBack for back or processSave
 * for save; any other request, or a failed save, redisplays xcm1010 with the posted bean, which
 * also serves as the output bean. doValidate performs no checks and always returns null.
 */
package jp.co.sysarex.apl.xciot.frd.sysarex;

import jp.co.sysarex.apl.common.cmd.ForwardDataConfigBean;
import jp.co.sysarex.apl.common.cmd.ForwardDataConfigView;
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
 * XC通信サーバー通信設定の表示処理クラスです。
 */
public class Xcm1010View extends ForwardDataConfigView {
    /** クラス名 */
    private static String CLASSNAME = Xcm1010View.class.getName();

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

        Xcm1010Bean inBean =  (Xcm1010Bean)formBean;
        Xcm1010Bean outBean = null;
        
        outBean = inBean;
        if(outBean == null) {
            outBean = new Xcm1010Bean();
        }

        
        // A non-null result from processInit ends the request. An exception from it is only
        // printed, and the back and save checks still run on the posted bean.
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
                // This save passes no write callback, unlike the server connection screens, so
                // processSave gets only the request, the bean and the forward manager.
                return processSave(requestContext, responseContext, inBean, forwardManager);
            } catch(Exception ex) {
                ex.printStackTrace();
                // The failure message is stored under the "save" key, and execution falls through
                // to redisplay xcm1010.
                outBean.setErrorMsg("save", "設定の保存に失敗しました。");
            }
        }

        if(inBean.isCommandAction("tag")) {
            ForwardDataConfigBean bean = (ForwardDataConfigBean)formBean;
        }


        //表示のアクションを行う
        ForwardMessage forward = forwardManager.getJspForwardMessage("xcm1010", outBean);
        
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
        
        XCWebLog.info("END");
        
        return forward;
    }
}
