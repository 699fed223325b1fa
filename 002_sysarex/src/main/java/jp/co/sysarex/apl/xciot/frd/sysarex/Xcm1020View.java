/*
 * Shows the XCMQS queue list for one forwarding configuration (xcm1020) and can clear that queue.
 * doExecute either redirects back to the screen saved under the return key, or loads the
 * configuration by its UCd, logs in through XcMqsHttpUtils, runs a requested clear, fetches the
 * queue list and renders it as JSON. On each successful render a random cmdId is stored in the
 * HTTP session, and a clear runs only when the request carries that latest cmdId. Any failure
 * becomes an errorMessage on the bean, and the list screen is still shown.
 */
package jp.co.sysarex.apl.xciot.frd.sysarex;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.deser.std.NumberDeserializers;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jp.co.sysarex.apl.common.cmd.ForwardDataConfigView;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardManager;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolException;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolFatalException;
import jp.co.sysarex.protocol.http.HttpClientFatalException;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.SessionBean;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

/**
 * XCMQSのキュー一覧の表示処理クラスです。
 */
public class Xcm1020View extends ForwardDataConfigView {
    /** クラス名 */
    private static String CLASSNAME = Xcm1020View.class.getName();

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

        Xcm1020Bean inBean =  (Xcm1020Bean)formBean;
        Xcm1020Bean outBean = null;
        
        outBean = inBean;
        if(outBean == null) {
            outBean = new Xcm1020Bean();
        }

        HttpServletRequest request = requestContext.getRequest();
        // Passing false avoids creating a session just to read the stored cmdId; a session is
        // created later only when a new cmdId has to be stored.
        HttpSession session = request.getSession(false);

        if(formBean.isCommandAction("back")) {
            // Back redirects to the action path saved in the session bean, after clearing that
            // bean's command action. If no session bean exists under the return key, the request
            // falls through and the list is shown again.
            SessionBean sessionBean = getSessionBean(inBean.getReturnKey());
            if(sessionBean != null) {
                sessionBean.inBean.clearCommandAction();
                ForwardMessage forward = forwardManager.getRedirectForwardMessage(sessionBean.action.path, sessionBean.inBean);
                XCWebLog.info("END");
                return forward;
            }
        }
        
        ForwardManager frdMng = ForwardManager.getInstance();
        try {
            ForwardConfig forwardConfig = frdMng.readForwardConfig(inBean.getConfigUCd());
            // The login result supplies companyCd for the page and is passed to each later queue
            // request.
            XcMqsHttpUtils.XcMqsLoginInfo loginInfo = XcMqsHttpUtils.xcmqsConnect(forwardConfig);
            outBean.configName = forwardConfig.getConfigName();
            outBean.companyCd = loginInfo.companyCd;
            
            if(formBean.isCommandAction("clear")) {
                // 画面表示時に発行したcmdIdと一致する場合のみクリアを実行する
                String cmdId = session == null ? null : (String)session.getAttribute("xcm1020_cmdId");
                // A missing session, a missing cmdId or a stale cmdId skips the clear without any
                // message. Each successful list render issues a new cmdId, so resubmitting the
                // same clear form after a success no longer matches.
                if(cmdId != null && cmdId.equals(inBean.getCmdId())) {
                    Map<String,Object> resultMap = XcMqsHttpUtils.xcmqsRequestQueueClear(forwardConfig, loginInfo);
                    if(resultMap == null) {
                        // A null result is turned into an exception, which one of the catch
                        // clauses below turns into an errorMessage; the queue list is then not
                        // fetched.
                        throw new ForwardProtocolFatalException("XMQ-301", "キューの初期化を実行できませんでした。");
                    }
                    // The success notice travels through setErrorMsg under its own key,
                    // "successMessage".
                    outBean.setErrorMsg("successMessage", "キューの初期化を実行しました。");
                }
            }
            
            Map<String,Object> resultMap = XcMqsHttpUtils.xcmqsRequestQueueList(forwardConfig, loginInfo);
            if(resultMap == null) {
                throw new ForwardProtocolFatalException("XMQ-300", "キュー一覧を取得できませんでした。");
            }
            ObjectMapper mapper = new ObjectMapper();
            ObjectWriter objectWriter = null;
            mapper = new ObjectMapper();
            SimpleModule module = new SimpleModule();
            module.addDeserializer(Number.class, new NumberDeserializers.BigDecimalDeserializer() {
                /** serialVersionUID */
                private static final long serialVersionUID = 7928507881364343061L;
            });
            mapper.registerModule(module);
            objectWriter = mapper.writerFor(Object.class);
            // A new cmdId is issued only after the list has been fetched, so after an error the
            // session keeps the previous value.
            outBean.setCmdId(UUID.randomUUID().toString());
            if(session == null) session = request.getSession(true);
            session.setAttribute("xcm1020_cmdId", outBean.getCmdId());

            // The result map is written as a generic Object into resultJson for the page.
            outBean.setResultJson(objectWriter.writeValueAsString(resultMap));
        } catch(ForwardProtocolException ex) {
            // Protocol exceptions show their own message. HTTP client failures and any other
            // exception get a fixed prefix before the exception message. In every case this
            // request sets no resultJson, and xcm1020 is still rendered.
            outBean.setErrorMsg("errorMessage", ex.getMessage());
        } catch(HttpClientFatalException ex) {
            outBean.setErrorMsg("errorMessage", "通信サーバーとの接続でエラーが発生しました。" + ex.getMessage());
        } catch(Exception ex) {
            outBean.setErrorMsg("errorMessage", "予期せぬエラーが発生しました。" + ex.getMessage());
        }
        
        //表示のアクションを行う
        ForwardMessage forward = forwardManager.getJspForwardMessage("xcm1020", outBean);
        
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
