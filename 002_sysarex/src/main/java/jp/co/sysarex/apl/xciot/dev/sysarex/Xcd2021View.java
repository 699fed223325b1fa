/*
 * Runs a data-setting preview for a web request and returns the outcome as a JSON byte body. The
 * form's JSON string is parsed into a map, and its "requestCate" value picks one of two
 * XccDataProtocol runs. The columns and records from that run are written back under "columns" and
 * "result". An exception during parsing or processing becomes an {"error":"1","message":...} body
 * instead of propagating, and validation passes every request through.
 */
package jp.co.sysarex.apl.xciot.dev.sysarex;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.expr.element.XCGFunctionCacheParam;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.ModelManager;
import jp.co.sysarex.process.device.DeviceProcessManager;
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
 * デバイスコントローラ上のデータ設定で利用するXccオプションを処理するView処理
 *
 */
public class Xcd2021View extends ActionCommand {
	@SuppressWarnings("unused")
	private static String CLASSNAME = Xcd2021View.class.getName();

	/**
	 *  doExecute
	 *
	 * @param context リクエスト
	 * @param responseContext レスポンス
	 * @param form 入力パラメータ
	 * @param forwardManager
	 * @return ForwardMessage 遷移先情報
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ForwardMessage doExecute(RequestContext context, ResponseContext responseContext, FormBean form, ForwardMessageManager forwardManager) throws CommandExecuteException {
		final String METHODNAME = "doExecute";
		XCWebLog.info("START");

		// The form is cast before the try block, so a FormBean of another type raises
		// ClassCastException to the caller rather than becoming a JSON error body.
		Xcd2020Bean inBean = (Xcd2020Bean)form;
		Xcd2020Bean outBean = inBean;
		if (outBean==null) {
			outBean = new Xcd2020Bean();
		}

		XCAppManager appManager = XCAppManager.getInstance();
		DeviceManager deviceManager = DeviceManager.getInstance();
		DeviceProcessManager deviceProcessManager = DeviceProcessManager.getInstance();
		ModelManager modelManager = ModelManager.getInstance();

		ObjectMapper jsonMapper = new ObjectMapper();

		String json = inBean.getJsonString();

		// Stays null when requestCate matches neither branch, or when even the error map cannot be
		// serialized, so the response then carries null binary data.
		byte[] bytes = null;
		try {
			Map<String,Object> jsonMap = jsonMapper.readValue(json,Map.class);
			String requestCate = (String)jsonMap.get("requestCate");
			if("PREVIEW".equals(requestCate)) {
				//プレビュー用処理
				String prevResultJson = (String)jsonMap.get("prevResultJson");
				String useCarryOver = (String)jsonMap.get("useCarryOver");
				Map<String,Object> prevLastRecord = null;
				// Only the exact string "1" turns carry-over on. For example, "1" with
				// prevResultJson "" leaves prevLastRecord null but still passes true, so the
				// processor runs in carry-over mode with no previous record.
				boolean isUseCarryOver = "1".equals(useCarryOver);
				if(isUseCarryOver) {
					if((prevResultJson!=null) && !"".equals(prevResultJson)) {
						prevLastRecord = JsonUtils.toMap(prevResultJson);
					}
				}
				// In this branch dataConfig must already be a nested JSON object, because it is
				// cast straight to a map.
				Map<String,Object> recMap = XccDataProtocol.executeXCCDataProcess((Map<String,Object>)jsonMap.get("dataConfig"), prevLastRecord, isUseCarryOver, false, true);
				HashMap<String,Object> resultMap = new HashMap<String,Object>();
				resultMap.put("success","1");
				resultMap.put("columns",recMap.get("columns"));
				resultMap.put("result",recMap.get("records"));
				bytes = jsonMapper.writeValueAsBytes(resultMap);
			}else
			if("DEVICE-PREVIEW".equals(requestCate)) {
				//デバイスストア用データ設定プレビュー処理
				String useCarryOver = (String)jsonMap.get("useCarryOver");
				String rootColumnConfig = (String)jsonMap.get("rootColumnConfigJson");
				String prevResultJson = (String)jsonMap.get("prevResultJson");
				// Unlike dataConfig above, deviceDataConfig arrives as a JSON string inside the
				// JSON, so it is parsed a second time; if the key is missing, readValue gets null
				// and the failure lands in the catch block.
				Map<String,Object> deviceDataConfigMap = jsonMapper.readValue((String)jsonMap.get("deviceDataConfig"),Map.class);
				XccDataProtocol.CarryOverArguments coargs = null;
				boolean isUseCarryOver = "1".equals(useCarryOver);
				if(isUseCarryOver) {
					// Carry-over arguments are built only when enabled; otherwise null is passed,
					// and each request gets a fresh XCGFunctionCacheParam.
					coargs = XccDataProtocol.createCarryOverArguments(rootColumnConfig, prevResultJson, isUseCarryOver);
				}
				Map<String,Object> recMap = XccDataProtocol.executeXCCDeviceStoreProcess(deviceDataConfigMap,coargs,new XCGFunctionCacheParam(), false, true, true);
				HashMap<String,Object> resultMap = new HashMap<String,Object>();
				// Both branches rename the processor's "records" entry to "result" in the
				// response.
				resultMap.put("success","1");
				resultMap.put("columns",recMap.get("columns"));
				resultMap.put("result",recMap.get("records"));
				bytes = jsonMapper.writeValueAsBytes(resultMap);
			}
		} catch(Exception ex) {
			// The failure body has "error" in place of "success", so a client tells the two
			// outcomes apart by which key is present; "message" is null when the exception has no
			// message.
			HashMap<String,String> errorMap = new HashMap<String,String>();
			errorMap.put("error","1");
			errorMap.put("message",ex.getMessage());
			try {
				// A failure here is swallowed, which leaves bytes as it was before the exception.
				bytes = jsonMapper.writeValueAsBytes(errorMap);
			} catch(Exception ex2) {

			}
			ex.printStackTrace();
		}

		// Whatever bytes holds, including null, is sent as application/json through the
		// binary-data forward.
		BinaryDataFormBean binaryBean = new BinaryDataFormBean();
		binaryBean.setContentType("application/json");
		binaryBean.setBinaryData(bytes);

		ForwardMessage forward = forwardManager.getBinaryDataForwardMessage(binaryBean);

		XCWebLog.info("END");
		return forward;
	}

	/**
	 *  doValidate
	 *
	 * @param context リクエスト
	 * @param response レスポンス
	 * @param form 入力パラメータ
	 * @param errors エラー情報
	 * @param forwardManager
	 * @return ForwardMessage 遷移先情報
	 */
	@Override
	public ForwardMessage doValidate(RequestContext context, ResponseContext response, FormBean form, ErrorMap errors, ForwardMessageManager forwardManager) throws ValidateException {
		final String METHODNAME = "doValidate";
		XCWebLog.info("START");

		// No check is done and null is always returned, so every request goes on to doExecute.
		ForwardMessage forward = null;

		XCWebLog.info("END");
		return forward;
	}
}
