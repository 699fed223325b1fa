/*
 * Drives the column-pick screen: it first makes sure the bean holds the caller's session key. On
 * "back" or "select" it redirects to the caller's action with the command "selectedColumn", and on
 * select it also copies the picked column into the caller's Tag2000Bean. Otherwise, or when no
 * caller session bean is found, it converts sampleData to a JSON string for the page and forwards
 * to the tag2020 JSP.
 */
package jp.co.sysarex.apl.cmd.tag;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.ModelManager;
import jp.co.sysarex.process.device.DeviceProcessManager;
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
import jp.co.sysarex.xc.webfw.util.ObjectUtil;
import jp.co.sysarex.xc.webfw.util.StringUtil;

public class Tag2020View extends ActionCommand {
	private static String CLASSNAME = Tag2020View.class.getName();
	public ForwardMessage doExecute(
		RequestContext requestContext,
		ResponseContext responseContext,
		FormBean formBean,
		ForwardMessageManager forwardManager
	) throws CommandExecuteException{
		final String METHODNAME = "doExecute";
		XCWebLog.info("START");
		// formBean must be a Tag2020Bean; outBean is the same object, so values set on either are
		// seen by both.
		Tag2020Bean inBean =(Tag2020Bean)formBean;
		Tag2020Bean outBean = inBean;
		if(outBean == null){
			outBean = new Tag2020Bean();
		}

		XCAppManager appMng = XCAppManager.getInstance();
		DeviceManager devMng = DeviceManager.getInstance();
		DeviceProcessManager devProcMng = DeviceProcessManager.getInstance();
		ModelManager mdlMng = ModelManager.getInstance();

		// Only the first entry takes the previous session key; later posts keep the key the page
		// sent back, so back and select still reach the original caller.
		if (outBean.getReturnKey() == null) {
			outBean.setReturnKey(inBean.getPrevSessionKey());
		}

		// Back redirects to the caller's action path with its bean unchanged except for the
		// command, which becomes "selectedColumn"; if no session bean is stored under the key, the
		// screen is rendered again.
		if (inBean.isCommandAction("back")) {
			// 前画面情報の取得
			SessionBean sessionBean = this.getSessionBean(inBean.getReturnKey());
			if(sessionBean != null) {
				sessionBean.inBean.clearCommandAction();
				sessionBean.inBean.setCommandAction("selectedColumn");
				ForwardMessage forward = forwardManager.getRedirectForwardMessage(sessionBean.action.path, sessionBean.inBean);
				XCWebLog.info("END");
				return forward;
			}
		
		}

		if (inBean.isCommandAction("select")) {
			inBean.clearCommandAction();

			// 前画面情報の取得
			SessionBean sessionBean = this.getSessionBean(inBean.getReturnKey());
			if(sessionBean != null) {
				sessionBean.inBean.clearCommandAction();
				// The stored caller bean must be a Tag2000Bean; the picked values are copied into
				// it before the redirect, so the caller receives them together with the
				// "selectedColumn" command.
				Tag2000Bean tag2000Bean = (Tag2000Bean)sessionBean.inBean;
				tag2000Bean.setSelectColumnUCd(inBean.getColumnUCd());
				tag2000Bean.setSelectColumnName(inBean.getColumnName());
				tag2000Bean.setSelectColumnDispName(inBean.getSelectColumnDispName());
				tag2000Bean.setSelectValueFieldName(inBean.getValueFieldName());
				tag2000Bean.setSelectValueFieldType(inBean.getValueFieldType());
				tag2000Bean.setSelectValueFieldJson(inBean.getValueFieldJson());
				tag2000Bean.setSelectColumnType(inBean.getSelectColumnType());
				tag2000Bean.setCommandAction("selectedColumn");
				ForwardMessage forward = forwardManager.getRedirectForwardMessage(sessionBean.action.path, sessionBean.inBean);
				XCWebLog.info("END");
				return forward;
			}
		}

		// Reached on a plain display or when no caller was found. LinkedHashMap keeps each row's
		// key order when Jackson writes the list back out, and toScriptString prepares the text
		// for the page script. Any exception, such as sampleData not being a list, leaves
		// sampleDataJson unchanged.
		try {
			ObjectMapper fileMapper = new ObjectMapper();
			Object jsonObj = ObjectUtil.toObject(inBean.getSampleData());
			@SuppressWarnings("unchecked")
			ArrayList<LinkedHashMap<String, Object>> setObj = (ArrayList<LinkedHashMap<String, Object>>)jsonObj;
			outBean.sampleDataJson = StringUtil.toScriptString(fileMapper.writeValueAsString(setObj));
		}catch (Exception ex) {
		}

		ForwardMessage forward = forwardManager.getJspForwardMessage("tag2020", outBean);
		XCWebLog.info("END");
		return forward;

	}

	/**
	 * Adds nothing to errorMap and always returns null.
	 */
	public ForwardMessage doValidate(
		RequestContext requestContext,
		ResponseContext responseContext,
		FormBean formBean,
		ErrorMap errorMap,
		ForwardMessageManager forwardManager
	) throws ValidateException{
		final String METHODNAME = "doValidate";
		XCWebLog.info("START");
		ForwardMessage forward = null;

		XCWebLog.info("END");
		return forward;
	}

}
