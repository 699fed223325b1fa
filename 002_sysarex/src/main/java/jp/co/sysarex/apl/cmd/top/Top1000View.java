/*
 * Builds the main menu page: it flags whether any forward configuration uses the
 * "xc_message_service" protocol code, formats the size of the manual PDF for display, and forwards
 * both to the top1000 JSP. The manual path depends on whether XCConnectManager reports on-premises
 * mode. Any failure while sizing is printed, and the bean's default size is kept.
 */
package jp.co.sysarex.apl.cmd.top;

import java.io.File;

import jp.co.sysarex.apl.cmd.XCConnectManager;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardManager;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

import org.apache.commons.io.FileUtils;

/**
 * メインメニュー用の入力view
 */
public class Top1000View extends ActionCommand {
	private static String CLASSNAME = Top1000View.class.getName();
	public ForwardMessage doExecute(
		RequestContext requestContext,
		ResponseContext responseContext,
		FormBean formBean,
		ForwardMessageManager forwardManager
	) throws CommandExecuteException{
		final String METHODNAME = "doExecute";
		XCWebLog.info("START");
		Top1000Bean inBean =(Top1000Bean)formBean;
		Top1000Bean outBean = inBean;
		if(outBean == null){
			outBean = new Top1000Bean();
		}
		XCAppManager appMng = XCAppManager.getInstance();
		boolean hasXCMsgSrv = false;
		ForwardManager frdMng = ForwardManager.getInstance();
		// Stops at the first match; an empty list leaves the flag false.
		for(ForwardConfig config : frdMng.getForwardConfigList()) {
			if("xc_message_service".equals(config.getProtocolCd())) {
				hasXCMsgSrv = true;
				break;
			}
		}
		outBean.hasXcMsgSrv = hasXCMsgSrv;


		try {
			XCConnectManager xccMng = XCConnectManager.getInstance();
			String manualPath = (xccMng.isOnPremises()) ? "/common/xcc_onpremises_manual.pdf" : "/common/xcc_manual.pdf";
			String manualFilePath = appMng.getAbsolutePath(manualPath);
			if(manualFilePath != null) {
				File file = new File(manualFilePath);
				if(file != null) {
					// FileUtils.sizeOf throws when the file does not exist, which lands in the
					// catch below and keeps the default size.
					long size = FileUtils.sizeOf(file);
					// 1024 * 1024 * 1024 is 1,073,741,824, still within int range, so the product
					// does not overflow before it is widened to long.
					long szGB = 1024 * 1024 * 1024;
					long szMB = 1024 * 1024;
					long szKB = 1024;
					// Uses the largest unit the size reaches, with two decimals in the default
					// locale: 3,145,728 bytes gives "3.00 MB", 1,536 gives "1.50 KB", and 500
					// gives "500Byte" with no space.
					if (size >= szGB) {
						outBean.manualSize = String.format("%.2f", ((double)size / szGB)) + " GB";
					} else if (size >= szMB) {
						outBean.manualSize = String.format("%.2f", ((double)size / szMB)) + " MB";
					} else if (size >= szKB) {
						outBean.manualSize = String.format("%.2f", ((double)size / szKB)) + " KB";
					} else {
						outBean.manualSize = size + "Byte";
					}
					
				}
			}
			
		}catch(Exception ex) {
			ex.printStackTrace();
		}

		ForwardMessage forward = forwardManager.getJspForwardMessage("top1000", outBean);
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
