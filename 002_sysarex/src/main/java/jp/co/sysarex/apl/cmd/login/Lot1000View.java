/*
 * Logout command. doExecute gets the HTTP session, creating one if the first call returned null.
 * It removes the "xciot.loginCtx" attribute that Lin1000View set and AuthFilter checks, then
 * redirects to /app/login/ with a new Lin1000Bean. Only that attribute is removed and the session
 * itself stays. doValidate does no checks and returns null.
 */
package jp.co.sysarex.apl.cmd.login;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

public class Lot1000View extends ActionCommand {

	/** ログ出力用クラス名 */
	private static String CLASSNAME = Lot1000View.class.getName();

	/**
	 * @see jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand#doExecute(jp.co.sysarex.xc.webfw.ctrl.context.RequestContext,
	 *      jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext,
	 *      jp.co.sysarex.xc.webfw.ctrl.FormBean,
	 *      jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager)
	 */
	@Override
	public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext,
			FormBean formBean, ForwardMessageManager forwardManager) throws CommandExecuteException {

		String METHODNAME = "doExecute";
		XCWebLog.info("START");

		// Input - Bean
		Lot1000Bean inBean = (Lot1000Bean) formBean;

		// Output - Bean
		Lot1000Bean outBean = inBean;
		if(outBean == null) {
			outBean = new Lot1000Bean();
		}

		// Request - Context
		HttpServletRequest req = requestContext.getRequest();
		// Response - Context
		responseContext.getResponse();

		// Session取得
		HttpSession httpSession = req.getSession();
		// This null check makes removeAttribute below always run on a session object, even when
		// none was returned at first.
		if(httpSession == null) {
			// Session Create
			httpSession = req.getSession(true);
		}
		// Login Context - Session 削除
		httpSession.removeAttribute("xciot.loginCtx");
		// Login Page Action
		ForwardMessage forward = forwardManager.getRedirectForwardMessage("/app/login/", new Lin1000Bean());

		XCWebLog.info("END");
		return forward;
	}

	/**
	 * @see jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand#doValidate(jp.co.sysarex.xc.webfw.ctrl.context.RequestContext,
	 *      jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext,
	 *      jp.co.sysarex.xc.webfw.ctrl.FormBean, jp.co.sysarex.xc.webfw.ctrl.ErrorMap,
	 *      jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager)
	 */
	@Override
	public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext,
			FormBean formBean, ErrorMap errorMap, ForwardMessageManager forwardManager)
			throws ValidateException {

		String METHODNAME = "doValidate";
		XCWebLog.info("START");

		// Returning null here means logout runs with no input validation.
		ForwardMessage forward = null;

		XCWebLog.info("END");
		return forward;
	}
}
