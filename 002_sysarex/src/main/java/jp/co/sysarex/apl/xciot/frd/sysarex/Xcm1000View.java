/*
 * Drives the XC communication server connection settings screen (xcm1000). doValidate checks the
 * posted settings JSON for save and test requests. doExecute then picks a default numbered name
 * when none was posted, runs the inherited init, back and save steps, and otherwise redisplays
 * xcm1000. The posted form bean doubles as the output bean, so error messages set in doValidate
 * are still on it when the page is rendered. On save, a callback adds one data entry to a
 * configuration that has none.
 */
package jp.co.sysarex.apl.xciot.frd.sysarex;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.co.sysarex.apl.common.cert.ClientCertificate;
import jp.co.sysarex.apl.common.cmd.ForwardConfigView;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardDataConfig;
import jp.co.sysarex.config.forward.ForwardManager;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

import org.apache.commons.codec.binary.Base64;

/**
 * XC通信サーバー接続の設定請求に対するビュー処理クラスです。
 */
public class Xcm1000View extends ForwardConfigView {
    /** クラス名 */
    private static String CLASSNAME = Xcm1000View.class.getName();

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

        Xcm1000Bean inBean =  (Xcm1000Bean)formBean;
        Xcm1000Bean outBean = null;
        
        // inBean is reused as outBean, so posted values and any error messages written to outBean
        // go back to the same screen.
        outBean = inBean;
        if(outBean == null) {
            outBean = new Xcm1000Bean();
        }

        // When the posted name is empty, a default is built from the base name plus the lowest
        // free sequence number among the existing forwarding configurations.
        String configName =  inBean.getConfigName();
        if(configName == null || configName.length() == 0) {
        	String baseName = "XC通信サーバー接続";
            configName = baseName;
            ForwardManager frdMng = ForwardManager.getInstance();
            HashMap<String,String> nameMap = new HashMap<String,String>();
            // nameMap holds every existing config name that starts with the base name (indexOf ==
            // 0 is a prefix test), mapped to its UCd. A config whose lookup throws is skipped, not
            // fatal.
            for (ForwardConfig config : frdMng.getForwardConfigList()) {
                try {
                    String name = config.getConfigName();
                    if(name.indexOf(baseName) == 0) {
                        nameMap.put(name, config.getConfigUCd());
                    }
                } catch(Exception ex) {
                }
            }
            // 未使用の連番付き名称を探す
            for(long i = 1;i <= 999999;i++) {
            	// Indexes below 10 are zero-padded to two digits, so i = 3 gives "03" and i = 12
            	// gives "12". The first candidate not in nameMap is kept: with suffixes 01 and 02
            	// taken, the result ends in 03. If every index up to 999999 is taken, the loop
            	// ends without a break and the last candidate stays in configName.
            	String idx = null;
            	if(i < 10) {
            		idx = "0" + i;
            	} else {
                	idx = i + "";
            	}
            	configName = baseName + idx;
            	if(nameMap.get(configName) == null) {
                    break;
               	}
            }
        	// The generated name is written back only in this empty-name case; a posted name is
        	// left as it is.
        	outBean.setConfigName(configName);
        }
        
        try {
            // For a test request, valueNameForceUpdate is merged into the settings JSON and
            // written back to valueJson before processInit sees the bean.
            if(inBean.isCommandAction("test")) {
                Map<String, Object> configJsonMap = JsonUtils.toMap(inBean.getValueJson());
                configJsonMap.put("valueNameForceUpdate", inBean.getValueNameForceUpdate());
                String valueJson = JsonUtils.toJson(configJsonMap);
                inBean.setValueJson(valueJson);
            }
    		// A non-null result from processInit ends the request. An exception from it is only
    		// printed, and processing continues with the posted bean.
    		ForwardMessage forward = processInit(requestContext, responseContext, inBean, forwardManager);
    		if(forward != null) {
            	return forward;
            }
        } catch(Exception ex) {
           //画面項目の初期化に失敗しても処理続行
            ex.printStackTrace();
        }
        
        if(inBean.isCommandAction("back")) {
            // 戻る処理
    		return processBack(requestContext, responseContext, inBean, forwardManager);
        }
        
        if(inBean.isCommandAction("save")) {
            // 保存処理
            try {
                // If saving throws, the error is printed and the screen is shown again with the
                // posted values and an error message.
                return processSave(requestContext, responseContext, inBean, forwardManager, new ForwardServerConfigWriteEvent() {
                	// The callback adds a data entry only when the configuration's data map is
                	// empty, so re-saving a configuration that already has entries leaves them as
                	// they are. The new entry gets a random UUID as both its key and its dataUCd,
                	// a fixed name, and a cycle time of 15000.
                	public void process(ForwardConfig config) {

                    	/* 転送サーバーの中身のTopicを作成 */
                    	ForwardDataConfig topic = new ForwardDataConfig();
                    	if(config.getForwardDataMap().size() == 0) {
                        	String dataUCd = UUID.randomUUID().toString();
                        	topic.setDataUCd(dataUCd);
                        	topic.setDataName("XCデータ通信01");
                        	topic.setCycleTime(15000);
                        	config.setForwardDataConfig(topic.getDataUCd(), topic);
                    	}
                    	
                	}
                });
            } catch(Exception ex) {
                ex.printStackTrace();
                // The failure message is attached under the configName key, and execution falls
                // through to redisplay xcm1000 with the posted values.
                outBean.setErrorMsg("configName", "設定の保存に失敗しました。");
            }
        }
        
        //表示のアクションを行う
        ForwardMessage forward = forwardManager.getJspForwardMessage("xcm1000", outBean);
        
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
        

        Xcm1000Bean inBean =  (Xcm1000Bean)formBean;
        Xcm1000Bean outBean =  null;


        
        // outBeanにエラーメッセージを設定していく
        outBean = inBean;    
        if(outBean == null) {
            outBean = new Xcm1000Bean();
        }
        
        // Only save and test requests are validated; for any other action this method returns null
        // without checks.
        if(inBean.isCommandAction("save") || inBean.isCommandAction("test")) {
            // 保存 or 接続テスト処理
            //バリデーションチェック
            Map<String, Object> configJsonMap = JsonUtils.toMap(inBean.getValueJson());
            // A missing or empty xcmqsUrl adds an error but does not stop the checks. The
            // inherited validate still runs, and its result becomes this method's return value.
            String xcmqsUrl = (String)configJsonMap.get("xcmqsUrl");
            if(xcmqsUrl == null || xcmqsUrl.length() == 0) {
                outBean.setErrorMsg("xcmqsUrl", "XCMQSアドレスは必須です。");
            }
            forward = validate(requestContext, responseContext, formBean, errorMap, forwardManager);
            
            try {
                // The certificate arrives as a nested JSON string holding the Base64 PFX bytes and
                // their password. checkValidity throws when the current time is outside the
                // certificate's validity period.
                String encryptFileJson = (String)configJsonMap.get("encryptFileJson");
                Map<String, Object> encryptFileJsonMap = JsonUtils.toMap(encryptFileJson);
                String strPfxBytes = (String)encryptFileJsonMap.get("pfxBytes");
                String pfxPassword = (String)encryptFileJsonMap.get("pfxPassword");
                byte[] pfxBytes = Base64.decodeBase64(strPfxBytes);    
                ClientCertificate clientCert = new ClientCertificate(pfxBytes, pfxPassword);
                X509Certificate x509Cert = clientCert.getClientCertificate();
                x509Cert.checkValidity();
            } catch(Exception ex) {
                // Any exception in the certificate steps gives this one message, so a missing
                // file, a wrong password and an expired certificate are all reported the same way.
                outBean.setErrorMsg("encryptFileJson", "証明書ファイルは必須です。");
            }

            
            // If any error is on the bean, including ones set before this method ran, the command
            // action is cleared before doExecute handles the request.
            if(outBean.hasErrorMsg()) {
                formBean.clearCommandAction();
            }
        }
        
        XCWebLog.info("END");
        
        return forward;
    }
}
