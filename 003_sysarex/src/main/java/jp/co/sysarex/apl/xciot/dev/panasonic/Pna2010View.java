/*
 * Serves the pna2010 value-configuration page. For columnEdit1, doExecute stores options as JSON,
 * then runs the inherited init and dispatches back or save. Otherwise it renders the page with the
 * data path read from app config. doValidate returns at once when the inherited validate gives a
 * forward. For save or test, it only clears the command if errors are already on the bean.
 */
package jp.co.sysarex.apl.xciot.dev.panasonic;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import jp.co.sysarex.apl.cmd.device.Dev4000Bean;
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

public class Pna2010View extends DeviceValueConfigView {
	
	private static String CLASSNAME =  Pna2010View.class.getName();
	
	public ForwardMessage doExecute(
		RequestContext requestContext, 
		ResponseContext responseContext, 
		FormBean formBean,
		ForwardMessageManager forwardManager
	) throws CommandExecuteException{
		String METHODNAME = "doExecute";
		XCWebLog.info("START");
		
		Pna2010Bean inBean  = (Pna2010Bean)formBean;
		Pna2010Bean outBean = inBean; 
		if(outBean == null) {
			outBean = new Pna2010Bean();
		}
		
		//列編集 Action.
		try {
			// For columnEdit1, options with message display on are serialised by Jackson into the
			// bean's options JSON before the inherited init receives the bean.
			if(inBean.isCommandAction("columnEdit1")) {
				
				Dev4000Bean.Dev4000Options options = new Dev4000Bean.Dev4000Options();
				options.setMessageShow(true);
				
				ObjectMapper mapper = new ObjectMapper();
				inBean.setOptionsJson(mapper.writeValueAsString(options));
			}
			
			//初期処理.
			ForwardMessage forward = processInit(
					requestContext, responseContext, inBean, forwardManager);
			// A forward from init ends the request. A failure in serialising or in init is
			// printed, and processing continues to the command checks.
			if(forward != null) return forward;
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		//戻る.
		if(inBean.isCommandAction("back")){
			return processBack(requestContext, responseContext, inBean, forwardManager);
		}
		
		//保存.
		if(inBean.isCommandAction("save")){
			try {
				// A failed save is caught, printed and recorded as a save error on outBean, and
				// the page is rendered with it.
				return this.processSave(requestContext, responseContext, inBean, forwardManager);
			} catch (Exception e) {
				e.printStackTrace();
				outBean.setErrorMsg("save", "保存に失敗しました。");
			}
		}
		
		XCAppManager appMng = XCAppManager.getInstance();
		// Read from application config on every render, overwriting any csvPath already on the
		// bean.
		outBean.csvPath = appMng.getAppConfig("xciot.path.xcdata");
		
		ForwardMessage forward = forwardManager.getJspForwardMessage("pna2010", outBean);
		XCWebLog.info("END");
		return forward;
	}
	
	@Override
	public ForwardMessage doValidate(
		RequestContext requestContext, 
		ResponseContext responseContext, 
		FormBean formBean,
		ErrorMap errorMap,
		ForwardMessageManager forwardManager
	) throws ValidateException{
		String METHODNAME = "doValidate";
		XCWebLog.info("START");
		
		// Here a non-null forward from validate skips the screen-specific checks below.
		ForwardMessage forward = validate(requestContext, responseContext, formBean, errorMap, forwardManager);
		
		if(forward != null) return forward;
			
		Pna2010Bean inBean  = (Pna2010Bean)formBean;
		Pna2010Bean outBean = inBean; 
		if(outBean == null) {
			outBean = new Pna2010Bean();
		}
		
		//保存時. configキーチェック.
		if(inBean.isCommandAction("save") || inBean.isCommandAction("test")) {
			
			// Parsed only for save or test, and a non-String deviceModelType would make the cast
			// throw.
			Map<String,Object> valueJsonMap = JsonUtils.toMap(inBean.getValueJson());
			String deviceModelType   = (String)valueJsonMap.get("deviceModelType");
			
			// No field is checked here, so only an error already on the bean clears the command
			// action.
			if(outBean.hasErrorMsg()) {
				outBean.clearCommandAction();
			}
		}
		XCWebLog.info("END");
		return forward;
	}
	
	private static Long toLong(Object value) {
		if (value instanceof Integer) {
	        Integer intVal = (Integer)value;
	        return intVal.longValue();
	    }
	    if (value instanceof Long) {
	        Long lngVal = (Long)value;
	        return lngVal.longValue();
	    }
	    return null;
	}
}
