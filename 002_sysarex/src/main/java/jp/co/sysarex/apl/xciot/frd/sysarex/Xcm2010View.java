/*
 * Handles requests for the xcm2010 screen. doExecute first runs an init step, which can end the
 * request with its own forward. It then dispatches on the command action: "back" returns
 * processBack's forward and "save" returns processSave's forward. Every other case, including a
 * failed save, redisplays the xcm2010 JSP with the form bean. doValidate performs no checks and
 * returns null.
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

public class Xcm2010View extends ForwardDataConfigView {
    private static String CLASSNAME = Xcm2010View.class.getName();
    public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext, FormBean formBean,
            ForwardMessageManager forwardManager) throws CommandExecuteException {
        
        final String METHODNAME = "doExecute";
        XCWebLog.info( "START");

        // outBean is the same object as inBean, so any error set on it is shown by the JSP
        // rendered at the end; a new bean is made only when no form bean was passed.
        Xcm2010Bean inBean = (Xcm2010Bean) formBean;
        Xcm2010Bean outBean = inBean;
        if(outBean == null){
            outBean = new Xcm2010Bean();
        }
        ForwardMessage forward;
        // 画面イニシャライズ
        try {
            // A non-null forward from initialization ends the request before any command is looked
            // at; an exception here is printed and processing goes on to the command checks.
            forward = processInit(requestContext, responseContext, inBean, forwardManager);
            if( forward != null ){
                return forward;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Commands are tested in the order back, save, tag; back and a successful save return at
        // once without reaching the JSP forward below.
        if (inBean.isCommandAction("back")) {
            return processBack(requestContext, responseContext, inBean, forwardManager);
        }
        if (inBean.isCommandAction("save")) {
            // If saving throws, the error is printed, an error message is set and the request falls
            // through to redisplaying xcm2010 with the same bean.
            try {
                return processSave(requestContext, responseContext, inBean, forwardManager);
            } catch (Exception e) {
                e.printStackTrace();
                outBean.setErrorMsg("save", "設定の保存に失敗しました。");
            }
        }
        if (inBean.isCommandAction("tag")){
            ForwardDataConfigBean bean = (ForwardDataConfigBean) formBean;
        }
        forward = forwardManager.getJspForwardMessage("xcm2010", outBean);

        XCWebLog.info( "END");
        return forward;
    }

    public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ErrorMap errorMap,
            ForwardMessageManager forwardManager) throws ValidateException {
        final String METHODNAME = "doValidate";
        XCWebLog.info( "START");
        ForwardMessage forward = null;
        
        XCWebLog.info( "END");
        return forward;
    }
}
