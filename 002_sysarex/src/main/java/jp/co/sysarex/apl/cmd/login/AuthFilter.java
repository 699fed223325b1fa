/*
 * Login gate run by the web framework before protected commands. It reads the LoginContext stored
 * under the session key "xciot.loginCtx", which Lin1000View sets on a successful login. An expired
 * context or a missing one produces a redirect to /app/login/; a live context has its expiry
 * pushed forward. Whenever the update flag file from the app config exists, every request is also
 * redirected to login. Any redirect removes the login context from the session, and a null return
 * means the request continues unchanged.
 */
package jp.co.sysarex.apl.cmd.login;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.exception.XCException;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.filter.ActionFilter;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.FilterExecuteException;
import jp.co.sysarex.xc.webfw.log.XCWebFwLog;

public class AuthFilter extends ActionFilter {

	/** ログ出力用クラス名 */
	private static String CLASSNAME = AuthFilter.class.getName();

	/**
	 * @see jp.co.sysarex.xc.webfw.ctrl.filter.ActionFilter#doExecute(jp.co.sysarex.xc.webfw.ctrl.context.RequestContext,
	 *      jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext,
	 *      jp.co.sysarex.xc.webfw.ctrl.FormBean,
	 *      jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager)
	 */
	@Override
	public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext,
			FormBean formBean, ForwardMessageManager forwardManager) throws FilterExecuteException, XCException {

		String METHODNAME = "doExecute";
		XCWebFwLog.log(CLASSNAME, METHODNAME, "start");

		ForwardMessage msg = null;

		// Request - Context
		HttpServletRequest req = requestContext.getRequest();
		// Response - Context
		responseContext.getResponse();

		// Application Manager
		XCAppManager appMng = XCAppManager.getInstance();

		appMng.getPath(req.getRequestURI());

		HttpSession session = req.getSession();
		if(session == null) {
			// Session Create
			session = req.getSession(true);
		}
		// ログイン情報あるか
		LoginContext loginCtx = (LoginContext) session.getAttribute("xciot.loginCtx");
		// A context found in the session is checked with isEnable(). If it still holds,
		// updateExpire() extends it and it is stored again under the same key. So each request
		// that passes through this filter keeps the login alive.
		if(loginCtx != null) {
			// Session・Cookieの時間切れ確認
			if(loginCtx.isEnable() != true) {
				// 期限切れ⇒強制的にログイン画面へ
				msg = forwardManager.getRedirectForwardMessage("/app/login/", new Lin1000Bean());
			}
			else {
				// 期限の延長
				loginCtx.updateExpire();
				session.setAttribute("xciot.loginCtx", loginCtx);
			}
		}
		else {
			// 未ログイン - Loginページへ
			msg = forwardManager.getRedirectForwardMessage("/app/login/", new Lin1000Bean());
		}
		// This check runs after the login check and overwrites msg. So while the flag file exists,
		// even a valid login is sent to the login page, where Lin1000View forwards it on to the
		// update screen.
		String updateFlgFile = appMng.getAppConfig("xciot.path.updateFlgFile");
		File flgFile = new File(updateFlgFile);
		if(flgFile.exists()) {
			// Update Start Page
			msg = forwardManager.getRedirectForwardMessage("/app/login/", new Lin1000Bean());
		}
		// Any redirect decision also logs the user out. After an expiry or an update redirect, the
		// next login has to create a new context.
		if(msg != null) {
			session.removeAttribute("xciot.loginCtx");
		}

		XCWebFwLog.log(CLASSNAME, METHODNAME, "end");
		// A null msg, when logged in, not expired and no update flag present, lets the request go
		// on to its command.
		return msg;
	}
}
