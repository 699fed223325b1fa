/*
 * Answers an Ajax request with the value map of one device value setting, as JSON. doExecute reads
 * the device configuration named by configUCd through the DeviceManager singleton and looks up the
 * value setting named by valueUCd. It returns a map holding vMap and success, or only isError when
 * any of these steps throws. The map is serialized with Jackson and sent as application/json
 * binary data; doValidate makes no checks.
 */
package jp.co.sysarex.apl.cmd.device;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;

import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.xc.webfw.ctrl.BinaryDataFormBean;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

/**
 * 
 * デバイス値設定の値マップ取得API
 *
 */
public class Dev5000View extends ActionCommand {
	
	private static String CLASSNAME = Dev5000View.class.getName();

	/**
	 * 処理を実行します。
	 *
	 * @param requestContext リクエストコンテキスト
	 * @param responseContext レスポンスコンテキスト
	 * @param formBean FormBean
	 * @param forwardManager フォワード処理に備えるForwardMessageManager
	 * @return フォワード処理を表すForwardMessage
	 * @exception CommandExecuteException 処理に失敗した場合
	 */
	public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ForwardMessageManager forwardManager) throws CommandExecuteException {
		String METHODNAME = "doExecute";

		XCWebLog.info("START");
		ForwardMessage forward = null;
		Dev5000Bean inBean = (Dev5000Bean)formBean;
		Dev5000Bean outBean = inBean;
		if (outBean==null) {
			outBean = new Dev5000Bean();
		}
		DeviceManager deviceMng = DeviceManager.getInstance();
		String configUCd = inBean.getConfigUCd();
		String valueUCd = inBean.getValueUCd();
		HashMap<String, Object> jsonMap = new HashMap<String, Object>();
		try {
			// A null config or vConfig raises a NullPointerException, which the catch turns into
			// the same isError response as a failed read.
			DeviceConfig config = deviceMng.readDeviceConfig(configUCd);
			DeviceValueConfig vConfig = config.getDeviceValueConfig(valueUCd);
			// "success" is stored only after getValueMap has run.
			jsonMap.put("vMap", vConfig.getValueMap());
			jsonMap.put("success", true);
		} catch(Exception e) {
			// Example responses: vMap plus success true on success, or isError true alone on
			// failure. Neither flag is ever set to false, so the client has to test which key is
			// present.
			jsonMap.put("isError", true);
		}

		// Ajax通信のレスポンスにjson形式を指定します
		byte[] bytes = null;
		ObjectMapper mapper = new ObjectMapper();
		try {
			// If serialization fails, the exception is dropped and bytes stays null, so
			// setBinaryData below receives null.
			bytes = mapper.writeValueAsBytes(jsonMap);
		} catch (Exception e) {
		}

		BinaryDataFormBean binaryBean = new BinaryDataFormBean();
		binaryBean.setContentType("application/json");
		binaryBean.setBinaryData(bytes);
		
		// JSONをバイナリデータとして返す
		forward = forwardManager.getBinaryDataForwardMessage(binaryBean);

		XCWebLog.info("END");
		return forward;
	}

	/**
	 *
	 * 入力チェックを行います。
	 *
	 * @param requestContext リクエストコンテキスト
	 * @param responseContext レスポンスコンテキスト
	 * @param formBean FormBean
	 * @param errorMap 入力チェック時のエラー情報を保持するErrorMap
	 * @param forwardManager フォワード処理に備えるForwardMessageManager
	 * @return フォワード処理を表すForwardMessage
	 * @exception ValidateException 処理に失敗した場合
	 */
	public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ErrorMap errorMap, ForwardMessageManager forwardManager) throws ValidateException {

		String METHODNAME = "doValidate";

		// No input checks are made, so missing codes reach doExecute unchecked; the returned
		// forward is always null.
		XCWebLog.info("START");
		ForwardMessage forward = null;

		XCWebLog.info("END");
		return forward;
	}

}
