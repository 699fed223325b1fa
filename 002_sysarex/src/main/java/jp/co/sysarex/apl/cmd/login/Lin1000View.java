/*
 * Handles the login screen: before any login work it redirects to initial setup when no connection
 * configuration can be read, or to the update page while an update flag file exists. Otherwise a
 * "login" command has its password checked against the configured hash. On a match it stores a new
 * LoginContext in the HTTP session and redirects to the top page. Every other path re-renders the
 * lin1000 JSP with any error messages. Validation adds no checks, so all input handling happens in
 * doExecute.
 */
package jp.co.sysarex.apl.cmd.login;

import java.io.File;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jp.co.sysarex.apl.cmd.XCConnectConfig;
import jp.co.sysarex.apl.cmd.XCConnectManager;
import jp.co.sysarex.apl.cmd.setup.Sup1000Bean;
import jp.co.sysarex.apl.cmd.setup.Sup3000Bean;
import jp.co.sysarex.apl.cmd.top.Top1000Bean;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.common.utils.CryptoUtils;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;


public class Lin1000View extends ActionCommand {

	/** ログ出力用クラス名 */
	private static String CLASSNAME = Lin1000View.class.getName();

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
		Lin1000Bean inBean = (Lin1000Bean) formBean;

		// Output - Bean
		Lin1000Bean outBean = inBean;
		if(outBean == null) {
			outBean = new Lin1000Bean();
		}

		// Application Manager
		XCAppManager appMng = XCAppManager.getInstance();

		// Connect Manager
		XCConnectManager xccMng = XCConnectManager.getInstance();
		// Connect Config
		XCConnectConfig config = xccMng.readConfig();
		// With no readable connection configuration, no password hash exists to compare against,
		// so the user is sent to setup before the update or login checks run.
		if(config == null) {
			// 初期設定画面へ
			ForwardMessage forward = forwardManager.getRedirectForwardMessage("/app/setup/", new Sup1000Bean());
			XCWebLog.info("END");
			return forward;
		}

		// Flag - Update File
		String updateFlgFile = appMng.getAppConfig("xciot.path.updateFlgFile");
		// Only the flag file's existence matters, not its content; the path comes from the
		// "xciot.path.updateFlgFile" application setting. Because this check follows the
		// configuration check, an unconfigured system goes to setup even when the flag exists.
		File flgFile = new File(updateFlgFile);
		if(flgFile.exists()) {
			// Update Start Page
			ForwardMessage forward = forwardManager.getRedirectForwardMessage("/app/setup_update/", new Sup3000Bean());
			XCWebLog.info("END");
			return forward;
		}

		// Commands other than "login", such as a plain first visit, skip authentication and fall
		// through to render the login page with no errors.
		if(inBean.isCommandAction("login")) {
			// ログイン処理

			// Input - データ
			String password = inBean.getPassword();

			// エラー有無
			boolean isError = false;
			if(password == null || password.length() == 0) {
				// 未入力
				outBean.setErrorMsg("password", "パスワードを入力してください。");
				isError = true;
			}
			// An empty or null password never reaches the hash comparison; only the "please enter"
			// message set above is shown.
			if(isError == false) {
				// パスワードのハッシュ値で照合
				if(CryptoUtils.matchPassword(password, config.getPwdHash())) {
					// ログイン成功
					ForwardMessage forward = forwardManager.getRedirectForwardMessage("/app/top/", new Top1000Bean());
					// Request - Context
					HttpServletRequest req = requestContext.getRequest();
					// Session取得
					HttpSession session = req.getSession();
					if(session == null) {
						// Session Create
						session = req.getSession(true);
					}
					// Login Context
					LoginContext loginCtx = new LoginContext();
					// A fresh random UUID token is issued on every successful login, and
					// updateExpire sets the expiry before the context is stored under
					// "xciot.loginCtx".
					loginCtx.setTokenKey(UUID.randomUUID().toString());
					loginCtx.setPassword(password);
					// Login Expire
					loginCtx.updateExpire();
					// Login Context - Session
					session.setAttribute("xciot.loginCtx", loginCtx);

					// A successful login returns the top-page redirect here, so the JSP forward
					// below is skipped.
					XCWebLog.info("END");
					return forward;
				}
				else {
					// password NG
					outBean.setErrorMsg("password", "パスワードが違います。");
				}
			}
		}

		// JSP
		ForwardMessage forward = forwardManager.getJspForwardMessage("lin1000", outBean);

		// Reached on first display, on empty input or on a wrong password; outBean carries any
		// "password" error message into the lin1000 JSP.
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

		// Returns null after doing nothing, so validation never blocks or redirects a request and
		// all checks are left to doExecute.
		ForwardMessage forward = null;

		XCWebLog.info("END");
		return forward;
	}
}
