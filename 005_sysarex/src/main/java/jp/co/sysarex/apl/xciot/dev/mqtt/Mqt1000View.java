/*
 * Drives the MQTT device configuration screen. doValidate checks the broker settings held in the
 * bean's valueJson, and on any error it clears the command action so that doExecute only
 * redisplays the form. doExecute first merges a returned certificate result into valueJson and
 * then lets the inherited init step claim the request. Otherwise it dispatches on the command
 * action to a certificate-screen redirect, back or save, and renders the mqt1000 JSP with the
 * bean.
 */
package jp.co.sysarex.apl.xciot.dev.mqtt;

import java.util.Map;

import jp.co.sysarex.apl.cmd.cert.Cer1000Bean;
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
* Mqtt
*/
public class Mqt1000View extends DeviceConfigView {

	/** クラス名 */
	private static String CLASSNAME = Mqt1000View.class.getName();

	/**
	 * 実行
	 */
    @SuppressWarnings("unchecked")
	public ForwardMessage doExecute(
			RequestContext requestContext,
			ResponseContext responseContext,
			FormBean formBean,
			ForwardMessageManager forwardManager
			)throws CommandExecuteException {
		final String METHODNAME = "doExecute";
		XCWebLog.info("START");

		// The same bean object serves as input and output, so error messages set on outBean travel
		// back to the rendered JSP.
		Mqt1000Bean inBean =(Mqt1000Bean) formBean;
		Mqt1000Bean outBean = inBean;

		if(outBean==null){
			outBean = new Mqt1000Bean();
		}


		// 証明書作成から戻った場合
		if(formBean.isCommandAction("createCertResult")){
		    // Merges the bean's createEncryptJson into the parsed JSON under "encryptFileJson",
		    // keeping the other keys. The action is then cleared so none of the branches below
		    // fire. Because this runs before processInit, init receives the merged JSON.
		    Map<String, Object> valueJsonMap = JsonUtils.toMap(inBean.getValueJson());
		    valueJsonMap.put("encryptFileJson", inBean.createEncryptJson);
            inBean.setValueJson(JsonUtils.toJson(valueJsonMap));
            formBean.clearCommandAction();
		}

    		try{
    		    // A non-null forward from init ends the request. Exceptions are only printed, and
    		    // the command dispatch below still runs.
    		    ForwardMessage forward = this.processInit(requestContext,responseContext,inBean,forwardManager);
    		    if(forward!=null)return forward;
    		}catch(Exception ex){
    			ex.printStackTrace();
    		}

    	// 証明書作成
    	if(inBean.isCommandAction("createCert")){
    	    // The certificate bean carries this screen's session key as its return key and
    	    // "device" as its parent category for the redirect.
    	    Cer1000Bean cer1000 = new Cer1000Bean();
    	    cer1000.setReturnKey(inBean.getSessionKey());
    	    cer1000.setParentCategory("device");

    	    ForwardMessage forward = forwardManager.getRedirectForwardMessage("../../../cert/",cer1000);
    	    XCWebLog.info("END");
    	    return forward;
    	}

    	// 戻る
    	if(inBean.isCommandAction("back")){
    		return this.processBack(requestContext,responseContext,inBean,forwardManager);
    	}

    	// 保存
    	if(inBean.isCommandAction("save")){
			try{
			    return this.processSave(requestContext,responseContext,inBean,forwardManager);
			}catch(Exception ex){
				ex.printStackTrace();
				// A failed save does not propagate; it falls through to the JSP render below with
				// a "save" error message on the bean.
				outBean.setErrorMsg("save", "保存に失敗しました。");
			}
    	}

		// 画面初期化
		ForwardMessage forward = forwardManager.getJspForwardMessage("mqt1000", outBean);

		XCWebLog.info("END");
		return forward;

	}
    @SuppressWarnings("unchecked")
	public ForwardMessage doValidate(
			RequestContext requestContext,
			ResponseContext responseContext,
			FormBean formBean,
			ErrorMap errorMap,
			ForwardMessageManager forwardManager
			)throws ValidateException {

		final String METHODNAME = "doValidate";
		XCWebLog.info("START");

		// The base validation runs first, and its forward is returned unchanged even when the
		// checks below add errors.
		ForwardMessage forward = this.validate(requestContext, responseContext, formBean, errorMap, forwardManager);

		Mqt1000Bean inBean =(Mqt1000Bean) formBean;
		Mqt1000Bean outBean = inBean;
		if(outBean==null){
			outBean = new Mqt1000Bean();
		}
		if(inBean.isCommandAction("save") || inBean.isCommandAction("test")){

		    Map<String, Object> valueJsonMap = JsonUtils.toMap(inBean.getValueJson());
		    String brokerUrl = (String)valueJsonMap.get("brokerUrl");
		    String useProxy = (String)valueJsonMap.get("useProxy");

		    //必須チェック
		    if(brokerUrl == null || brokerUrl.length()==0){
		        outBean.setErrorMsg("brokerUrl", "brokerUrlは必須入力です。");
		    }

            // Proxy設定はws/wssの場合のみ有効
            if("1".equals(useProxy) && brokerUrl != null && !brokerUrl.toLowerCase().startsWith("ws")){
                outBean.setErrorMsg("useProxy", "Proxy設定はbrokerUrlが[ws/wss]で始まる場合のみ有効です。");
            }

            // エラーがあった場合は保存、試験実行しない
            if(outBean.hasErrorMsg())outBean.clearCommandAction();
		}

		XCWebLog.info("END");
		return forward;
	}
}
