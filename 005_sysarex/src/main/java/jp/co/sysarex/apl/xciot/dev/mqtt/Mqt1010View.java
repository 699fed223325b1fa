/*
 * Handles the MQTT value-setting screen in the same order as the device screen. It runs init with
 * column-level connect editing enabled, then handles back or save by command action, and otherwise
 * renders mqt1010 with the configured data directory in csvPath. doValidate runs the base
 * validation and returns early if that yields a forward. For save or test, it clears the action
 * when the bean already holds errors, so nothing is saved.
 */
package jp.co.sysarex.apl.xciot.dev.mqtt;

import java.util.Map;

import jp.co.sysarex.apl.common.cmd.DeviceValueConfigView;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

public class Mqt1010View extends DeviceValueConfigView {

	/** クラス名 */
	private static String CLASSNAME = Mqt1010View.class.getName();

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

		Mqt1010Bean inBean =(Mqt1010Bean) formBean;
		Mqt1010Bean outBean = inBean;
		if(outBean==null){
			outBean = new Mqt1010Bean();
		}

		try{
			
			// Set before processInit runs, so any use of this flag inside init sees true.
			inBean.setColumnEditDoConnectLevel(true);

		    ForwardMessage forward = this.processInit(requestContext,responseContext,inBean,forwardManager);
		    // A non-null forward from init ends the request. Init exceptions are printed and
		    // swallowed, and dispatch continues.
		    if(forward!=null)return forward;
		}catch(Exception ex){
			ex.printStackTrace();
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
				// A failed save falls through to the render below with a "save" error message
				// instead of propagating.
				outBean.setErrorMsg("save", "保存に失敗しました。");
			}
    	}
    	
		XCAppManager appMng = XCAppManager.getInstance();
		
		// Read from the application config key "xciot.path.xcdata" on every render, including
		// after a failed save.
		outBean.csvPath = appMng.getAppConfig("xciot.path.xcdata");

		ForwardMessage forward = forwardManager.getJspForwardMessage("mqt1010", outBean);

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

		ForwardMessage forward = this.validate(requestContext, responseContext, formBean, errorMap, forwardManager);
		// A non-null forward from base validation ends validation before the save/test check runs.
		if(forward!=null){
			return forward;
		}

		Mqt1010Bean inBean =(Mqt1010Bean) formBean;
		Mqt1010Bean outBean = inBean;
		if(outBean==null){
			outBean = new Mqt1010Bean();
		}
		if(inBean.isCommandAction("save") || inBean.isCommandAction("test")){

		    Map<String, Object> valueJsonMap = JsonUtils.toMap(inBean.getValueJson());
			String deviceModelType = (String)valueJsonMap.get("deviceModelType");

			// エラーがあった場合は保存、試験実行しない
			if(outBean.hasErrorMsg())outBean.clearCommandAction();
		}
		XCWebLog.info("END");
		return forward;
	}

	/**
	 * Widens an Integer or Long to a Long. Any other type, including null, yields null.
	 */
	private static Long toLong(Object value){
		if(value instanceof Integer){
			Integer intVal  = (Integer) value;
			return intVal.longValue();
		}
		if(value instanceof Long){
			Long lngVal  = (Long) value;
			return lngVal.longValue();
		}
		return null;
	}
}
