/*
 * Lists the values of every device configuration for selection, then handles the command posted
 * from that list. The list is built on every request, even when a command redirects afterwards.
 * "selectDevice" writes the chosen configUCd and valueUCd into the calling forward-config bean and
 * sends it back with command "return". "back" returns to the caller with its command cleared.
 * "edit" opens the value-settings screen for the device's protocol. Any other case renders
 * "frd4000". doValidate performs no checks.
 */
package jp.co.sysarex.apl.cmd.forward;

import java.util.ArrayList;
import java.util.Map;

import jp.co.sysarex.apl.common.cmd.DeviceHeaderBean;
import jp.co.sysarex.apl.common.cmd.DeviceValueBean;
import jp.co.sysarex.apl.common.cmd.DeviceValueConfigBean;
import jp.co.sysarex.apl.common.cmd.ForwardConfigBean;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.config.device.ModelManager;
import jp.co.sysarex.process.device.DeviceProcessManager;
import jp.co.sysarex.process.device.EnumDataType;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.SessionBean;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

/**
 * Ｆｒｄ４０００データ転送対象選択画面
 *
 */
public class Frd4000View extends ActionCommand {
	private static String CLASSNAME = Frd4000View.class.getName();

	@SuppressWarnings("unused")
	@Override
	public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext, FormBean formBean,
			ForwardMessageManager forwardManager) throws CommandExecuteException {
		final String METHODNAME = "doExecute";
		XCWebLog.info("START");

		Frd4000Bean inBean = (Frd4000Bean) formBean;
		Frd4000Bean outBean = inBean;
		if(outBean == null) {
			outBean = new Frd4000Bean();
		}

		// Defaulting returnKey to the previous session key lets "selectDevice" and "back" find the
		// calling screen.
		if(outBean.getReturnKey() == null) {
			outBean.setReturnKey(inBean.getPrevSessionKey());
		}

		XCAppManager appMng = XCAppManager.getInstance();
		DeviceManager devMng = DeviceManager.getInstance();
		DeviceProcessManager devProcMng = DeviceProcessManager.getInstance();

		ArrayList<Frd4000Bean.DeviceValueRecord> array = new ArrayList<Frd4000Bean.DeviceValueRecord>();

		for(DeviceConfig config : devMng.getDeviceConfigList()) {
			DeviceHeaderBean deviceBean = new DeviceHeaderBean(config);
			
			// Devices whose plugin failed contribute no rows at all.
			if(deviceBean.isPluginError()) {
				continue;
			}

			for(String key : config.getDeviceValueMap().keySet()) {
				// An exception while building one value drops only that row; the rest of the loop
				// continues.
				try {
					DeviceValueConfig vConfig = config.getDeviceValueConfig(key);
					DeviceValueBean valueBean = new DeviceValueBean(config, vConfig);
					Frd4000Bean.DeviceValueRecord record = new Frd4000Bean.DeviceValueRecord();
					record.device = deviceBean;
					record.value = valueBean;

					// Only values of record type are selectable.
					if(record.value.getDataType() == EnumDataType.TYPE_RECORD) {
						record.isEnable = true;
					}

					// A value error takes precedence over a device error; with neither,
					// statusMessage stays null.
					if(record.value != null && record.value.isError()) {
						record.statusMessage = record.value.getStatusMessage();
					}else if(record.device != null && record.device.isError()) {
						record.statusMessage = record.device.getStatusMessage();
					}
					array.add(record);

				}catch(Exception e) {
				}
			}
		}

		outBean.recordList = array.toArray(new Frd4000Bean.DeviceValueRecord[0]);

		// Commandが"selectDevice".
		if(inBean.isCommandAction("selectDevice")) {
			// 戻って来た場合.
			SessionBean sessionBean = this.getSessionBean(inBean.getReturnKey());
			if(sessionBean != null) {
				sessionBean.inBean.clearCommandAction();

				// A caller bean of any other type is redirected to without receiving the
				// selection.
				if(sessionBean.inBean instanceof ForwardConfigBean) {
					ForwardConfigBean returnBean = (ForwardConfigBean) sessionBean.inBean;

					returnBean.setDeviceConfigUCd(inBean.getConfigUCd());
					returnBean.setDeviceValueUCd(inBean.getValueUCd());

					// The caller's valueJson is parsed into a map, the two keys are added or
					// overwritten, and the map is serialized back. For example, choosing configUCd
					// "dev01" results in "deviceConfigUCd":"dev01" in the JSON, and other keys are
					// kept.
					String strValueJson = returnBean.getValueJson();
					@SuppressWarnings("unchecked")
					Map<String, Object> valueJson = JsonUtils.toMap(strValueJson);
					valueJson.put("deviceConfigUCd", inBean.getConfigUCd());
					valueJson.put("deviceValueUCd", inBean.getValueUCd());

					returnBean.setValueJson(JsonUtils.toJson(valueJson));
					// Unlike "back", the caller gets command "return", so it processes the
					// selection when redirected to.
					returnBean.setCommandAction("return");
				}

				ForwardMessage forward = forwardManager.getRedirectForwardMessage(sessionBean.action.path, sessionBean.inBean);
				XCWebLog.info("END");
				return forward;
			}
		}

		// Commandが"back"
		if(inBean.isCommandAction("back")) {
			// 戻って来た場合.
			SessionBean sessionBean = this.getSessionBean(inBean.getReturnKey());
			if(sessionBean != null) {
				sessionBean.inBean.clearCommandAction();
				ForwardMessage forward = forwardManager.getRedirectForwardMessage(sessionBean.action.path, sessionBean.inBean);
				XCWebLog.info("END");
				return forward;
			}
		}

		// Commandが"edit"
		if(inBean.isCommandAction("edit")) {
			try {
				ModelManager modelMng = ModelManager.getInstance();
				DeviceManager deviceMng = DeviceManager.getInstance();

				DeviceConfig config = null;
				try {
					// If the read fails, config stays null, the next call throws, and the outer
					// catch sets the error message.
					config = deviceMng.readDeviceConfig(inBean.getConfigUCd());
				}catch(Exception e) {
					e.printStackTrace();
				}

				// プロトコルマスタからプロトコルデータ取得.
				ModelManager.ProtocolData protocolData = modelMng.getProtocolData(config.getProtocolCd());
				if(protocolData != null) {
					String valueUrl = protocolData.getValueUrl();
					DeviceValueConfigBean nextBean = modelMng.createDeviceValueConfigBean(valueUrl);
					nextBean.setConfigUCd(inBean.getConfigUCd());
					nextBean.setValueUCd(inBean.getValueUCd());
					// The value screen receives this screen's session key as returnKey so it can
					// come back here.
					nextBean.setReturnKey(inBean.getSessionKey());

					ForwardMessage forward = forwardManager.getRedirectForwardMessage(valueUrl, nextBean);
					XCWebLog.info("END");
					return forward;
				}
			}catch(Exception ex) {
				// The error is shown on this screen, which is rendered below with the list already
				// built.
				outBean.setErrorMsg("error", "編集ボタン処理で予期せぬエラー");
				ex.printStackTrace();
			}
		}

		ForwardMessage forward = forwardManager.getJspForwardMessage("frd4000", outBean);
		XCWebLog.info("END");
		return forward;
	}

	@SuppressWarnings("unused")
	@Override
	public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext, FormBean formBean,
			ErrorMap errorMap, ForwardMessageManager forwardManager) throws ValidateException {
		final String METHODNAME = "doValidate";
		XCWebLog.info("START");

		ForwardMessage forward = null;

		Frd4000Bean inBean = (Frd4000Bean)formBean;
		Frd4000Bean outBean = inBean;
		if(outBean == null) {
			outBean = new Frd4000Bean();
		}

		XCWebLog.info("END");
		return forward;
	}
}
