/*
 * Handles the OID picker page that Snp1010View redirects to. "back" leaves through processBack.
 * "select" sets the chosen OID on the Snp1010Bean stored in the session under the return key, then
 * redirects to that bean's page. Otherwise doExecute reads the device configuration and shows its
 * URL. For "browseOid" it walks the device's OID tree and answers with JSON instead of a page; in
 * other cases it builds a value configuration from the bean and redraws "snp1020". doValidate only
 * runs the inherited validation.
 */
package jp.co.sysarex.apl.xciot.dev.snmp;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.sysarex.apl.common.cmd.DeviceValueConfigView;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.xciot.snmp.SnmpViewUtil;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.process.device.DeviceProcessManager;
import jp.co.sysarex.process.device.protocol.ProtocolCommand;
import jp.co.sysarex.xc.webfw.ctrl.BinaryDataFormBean;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.SessionBean;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

import org.snmp4j.smi.VariableBinding;

public class Snp1020View extends DeviceValueConfigView {
	
	private static String CLASSNAME = Snp1020View.class.getName();

	public ForwardMessage doExecute(RequestContext context,
			ResponseContext response, FormBean formBean,
			ForwardMessageManager forwardManager) throws CommandExecuteException {
		final String METHODNAME = "doExecute";
		
		DeviceManager deviceMng = DeviceManager.getInstance();
		DeviceProcessManager devProcMng = DeviceProcessManager.getInstance();
		
		XCWebLog.info("START");

		/*******************************
		 * 取得したBeanをInとする
		 *******************************/
		Snp1020Bean inBean = (Snp1020Bean)formBean;

		/*******************************
		 * 返却するBeanをOutとする
		 *******************************/
		Snp1020Bean outBean = inBean;
		if (outBean == null) {
			outBean = new Snp1020Bean();
		}

		/*******************************
		 * 戻る
		 *******************************/
		if (inBean.isCommandAction("back")) {
			// 登録した情報を破棄して一覧画面へ戻る
			return processBack(context, response, inBean, forwardManager);
		}

		/*******************************
		 * OID選択
		 *******************************/
		if (inBean.isCommandAction("select")) {
			// The return key is the session key Snp1010View set before redirecting here.
			SessionBean sessionBean = getSessionBean(inBean.getReturnKey());
			
			// If no session entry is found, the request falls through to the normal page drawing
			// below.
			if (sessionBean != null) {
				// The stored bean is cast to Snp1010Bean, the type Snp1010View keeps in the
				// session before sending the user here.
				Snp1010Bean cer1010 = (Snp1010Bean)sessionBean.inBean;
				cer1010.setSelectOId(inBean.getSelectOId());
				
				// Without clearing, the returned bean would still carry "select", and
				// Snp1010View.doExecute would send the user straight back to the picker.
				sessionBean.inBean.clearCommandAction();

				ForwardMessage forward = forwardManager.getRedirectForwardMessage(
						sessionBean.action.path, sessionBean.inBean);
		
				XCWebLog.info("END");
				
				/*******************************
				 * ページを返却
				 *******************************/
				return forward;
			}
		}

		// Any failure while reading the configuration or walking the device is printed, and the
		// snp1020 page is still drawn.
		try {
			
			String configUCd = inBean.getConfigUCd();
			DeviceConfig config = deviceMng.readDeviceConfig(configUCd);
			DeviceValueConfig vConfig = new DeviceValueConfig();
			
			outBean.setDeviceURL(config.getUrl());
			
			if (inBean.isCommandAction("browseOid")) {
				
				// ルートからwalkしてOID階層をJSONで返却
				String root = "1";
				ProtocolCommand cmd = new ProtocolCommand("walk", root);
				// The walk runs as a test command with an empty value configuration; its result is
				// cast to the list of variable bindings returned.
				Object result = devProcMng.executeTestCommand(config, vConfig, cmd);
				@SuppressWarnings("unchecked")
				List<VariableBinding> list = (List<VariableBinding>)result;

				// The flat list of bindings is turned into a nested JSON tree and sent back as raw
				// application/json bytes, not a page.
				byte[] bytes = SnmpViewUtil.createHierarchyJsonBinary(list);

				BinaryDataFormBean binaryBean = new BinaryDataFormBean();
				binaryBean.setContentType("application/json");
				binaryBean.setBinaryData(bytes);

				ForwardMessage forward = forwardManager.getBinaryDataForwardMessage(binaryBean);

				XCWebLog.info("END");

				/*******************************
				 * ページを返却
				 *******************************/
				return forward;
			}
			
			Map<String, Object> valueJsonMap = JsonUtils.toMap(inBean.getValueJson());

			// Each request gets a new random value code, and nothing is reused from the bean's own
			// value code.
			vConfig.setValueUCd(UUID.randomUUID().toString());

			vConfig.setValueName(inBean.getValueName());
			vConfig.setValueComment(inBean.getComment());

			vConfig.setCycleTime(inBean.getCycleTime());

    		// Copies each non-null entry of the JSON value into the configuration; null entries
    		// are skipped.
    		for (String key : valueJsonMap.keySet()) {
    			Object value = valueJsonMap.get(key);
    			if (value == null) {
    				continue;
    			}
    			vConfig.setConfig(key, value);
    		}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		/*******************************
		 * 返却するページを設定
		 *******************************/
		ForwardMessage forward = forwardManager.getJspForwardMessage("snp1020", outBean);
		
		XCWebLog.info("END");
		
		/*******************************
		 * ページを返却
		 *******************************/
		return forward;
	}

	public ForwardMessage doValidate(RequestContext context,
			ResponseContext response, FormBean formBean,
			ErrorMap errorMap, ForwardMessageManager forwardManager)
			throws ValidateException {
		final String METHODNAME = "doValidate";
		XCWebLog.info("START");

		/*******************************
		 * 基本バリデーション
		 *******************************/
		ForwardMessage forward = validate(context, response, formBean, errorMap, forwardManager);
		if (forward != null) {
			/*******************************
			 * ページを返却
			 *******************************/
			return forward;
		}

		// Beanの型合わせ
		Snp1020Bean inBean = (Snp1020Bean)formBean;
		Snp1020Bean outBean = inBean;
		if (outBean == null) {
			outBean = new Snp1020Bean();
		}

		XCWebLog.info("END");

		/*******************************
		 * ページを返却
		 *******************************/
		return forward;
	}

}
