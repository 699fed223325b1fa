/*
 * Drives the first step of adding a device, where a maker, model and protocol are chosen. For a
 * next request, doValidate checks the choice against ModelManager and sends the page back with
 * messages when it fails. doExecute then does one of three things: it returns to the screen stored
 * under the return key, redirects to the chosen protocol's device URL with a new configuration
 * bean, or renders the dev2000 JSP with the device and protocol data as JSON. Session keys chain
 * the screens, since the next bean records this screen's session key as its previous one.
 */
package jp.co.sysarex.apl.cmd.device;

import java.util.HashMap;

import jp.co.sysarex.apl.common.cmd.DeviceConfigBean;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.common.util.StringUtil;
import jp.co.sysarex.config.device.ModelManager;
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

public class Dev2000View extends ActionCommand {
	private static String CLASSNAME = Dev2000View.class.getName();
	
	@Override
	public ForwardMessage doExecute( RequestContext requestContext, ResponseContext responseContext,
			FormBean formBean, ForwardMessageManager forwardManager )
			throws CommandExecuteException {
		String METHODNAME = "doExecute";
		XCWebLog.info("START");

		Dev2000Bean inBean = (Dev2000Bean)formBean;
		// The incoming bean is reused as the output bean.
		Dev2000Bean outBean = inBean;
		if ( outBean == null ) {
			outBean = new Dev2000Bean();
		}
		
		// The return key is filled from the previous session key only when none is set yet.
		if ( outBean.getReturnKey() == null ) {
			outBean.setReturnKey( inBean.getPrevSessionKey() );
		}
		
		//戻る
		if ( inBean.isCommandAction("back") ) {
			// The return key names the session entry of the screen that opened this one, and its
			// command action is cleared before the redirect; if no entry is found, the selection
			// page is rendered again.
			SessionBean sessionBean = getSessionBean( inBean.getReturnKey() );
			if ( sessionBean != null ) {
				sessionBean.inBean.clearCommandAction();
				ForwardMessage forward = forwardManager.getRedirectForwardMessage(
						sessionBean.action.path, sessionBean.inBean );
				
				XCWebLog.info("END");
				return forward;
			}
		}

		XCAppManager.getInstance();
		ModelManager modelMng = ModelManager.getInstance();
		
		if ( inBean.isCommandAction("next") ) {
			String makerName = inBean.getMakerName();
			String modelCd = inBean.getModelCd();
			String protocolCd = inBean.getProtocolCd();
			
			// The lookups are repeated here; if the model or the protocol is not found, the
			// request falls through and the selection page is shown again.
			if ( makerName != null && modelCd != null ) {
				ModelManager.DeviceData deviceData = modelMng.getDeviceData(modelCd);
				if ( deviceData != null ) {
					ModelManager.ProtocolData protocolData = deviceData.getProtocol(protocolCd);
					if ( protocolData != null ) {
						String deviceUrl = protocolData.getDeviceUrl();
						// The protocol's device URL decides which configuration bean is created
						// and is also the redirect target.
						DeviceConfigBean nextBean = modelMng.createDeviceConfigBean(deviceUrl);
						nextBean.setModelCd(modelCd);
						nextBean.setProtocolCd(protocolCd);
						// The next screen records this screen's session key as its previous one.
						nextBean.setPrevSessionKey( inBean.getSessionKey() );
						
						ForwardMessage forward = forwardManager.getRedirectForwardMessage(deviceUrl, nextBean);
						XCWebLog.info("END");
						return forward;
					}
				}
			}
		}
		
		HashMap<String,Object> jsonMap = new HashMap<String,Object>();
		jsonMap.put( "devices", modelMng.getDeviceMap() );
		jsonMap.put( "protocols", modelMng.getProtocolMap() );
		// Both maps are serialised to JSON and passed through StringUtil.toScriptString before
		// being stored in the bean.
		String json = JsonUtils.toJson(jsonMap);
		outBean.json = StringUtil.toScriptString(json);
		
		// Null selections become empty strings for the page.
		if ( inBean.getMakerName() == null ) {
			outBean.setMakerName("");
		}
		if ( inBean.getModelCd() == null ) {
			outBean.setModelCd("");
		}
		if ( inBean.getProtocolCd() == null ) {
			outBean.setProtocolCd("");
		}
		
		ForwardMessage forward = forwardManager.getJspForwardMessage("dev2000", outBean);
		
		XCWebLog.info("END");
		return forward;
	}

	@Override
	public ForwardMessage doValidate( RequestContext requestContext, ResponseContext responseContext,
			FormBean formBean, ErrorMap errorMap, ForwardMessageManager forwardManager )
			throws ValidateException {
		String METHODNAME = "doValidate";
		XCWebLog.info("START");
		
		ForwardMessage forward = null;

		Dev2000Bean inBean = (Dev2000Bean)formBean;
		Dev2000Bean outBean = inBean;
		if ( outBean == null ) {
			outBean = new Dev2000Bean();
		}

		// 次へ
		if ( inBean.isCommandAction("next") ) {
			String makerName = inBean.getMakerName();
			String modelCd = inBean.getModelCd();
			String protocolCd = inBean.getProtocolCd();

			// All three required checks run, so every missing field gets its own message.
			if ( makerName == null || makerName.length() == 0 ) {
				outBean.setErrorMsg("makerName", "メーカ名は必須です。");
			}
			if ( modelCd == null || modelCd.length() == 0 ) {
				outBean.setErrorMsg("modelCd", "機種は必須です。");
			}
			if ( protocolCd == null || protocolCd.length() == 0 ) {
				outBean.setErrorMsg("protocolCd", "プロトコルは必須です。");
			}

			ModelManager monelMng = ModelManager.getInstance();
			// Only when maker and model are both non-null: the model must exist, its maker must
			// equal the chosen one, and the protocol must be one of that model's protocols.
			if ( makerName != null && modelCd != null ) {
				ModelManager.DeviceData deviceData = monelMng.getDeviceData( modelCd );
				if ( deviceData == null ) {
					outBean.setErrorMsg("modelCd", "選択された機種が不正です。");
				} else {
					if ( !deviceData.getMakerName().equals( makerName ) ) {
						outBean.setErrorMsg("makerName", "選択されたメーカ名が不正です。");
					}
					ModelManager.ProtocolData protocolData = deviceData.getProtocol( protocolCd );
					if ( protocolData == null ) {
						outBean.setErrorMsg("protocolData", "選択されたプロトコルが不正です。");
					}
				}
			}
			// On any error the dev2000 page is shown again with the messages; otherwise null is
			// returned.
			if ( outBean.isError() ) {
				forward = forwardManager.getJspForwardMessage("dev2000", outBean);
			}
		}
		
		XCWebLog.info("END");
		return forward;
	}

}
