/*
 * Changes the stored password and keyword after setup. On a "save" action it reads the existing
 * config and checks the entered keyword against its stored hash. It also requires the two password
 * entries to match and be at least 8 characters. When all checks pass, it writes a fresh UUID and
 * new hashes back to the same config and redirects to login. Otherwise the sup2000 page is shown
 * again with the bean's error messages.
 */
package jp.co.sysarex.apl.cmd.setup;

import java.util.UUID;

import jp.co.sysarex.apl.cmd.XCConnectConfig;
import jp.co.sysarex.apl.cmd.XCConnectManager;
import jp.co.sysarex.apl.cmd.login.Lin1000Bean;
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


public class Sup2000View extends ActionCommand {
	private static String CLASSNAME = Sup2000View.class.getName();

	@Override
	public ForwardMessage doExecute(RequestContext requestContext,ResponseContext responseContext,FormBean formBean,ForwardMessageManager forwardManager) throws CommandExecuteException {
		final String METHODNAME = "doExecute";
		XCWebLog.info("START");

		Sup2000Bean inBean = (Sup2000Bean)formBean;
		Sup2000Bean outBean = inBean;
		if(outBean == null){
			outBean = new Sup2000Bean();
		}

		//マネージャ
		XCAppManager.getInstance();
		XCConnectManager xccMng = XCConnectManager.getInstance();

		if(inBean.isCommandAction("save")){
			// This config supplies the stored keyword hash for the check below, and the same
			// object is updated and written back.
			XCConnectConfig config = xccMng.readConfig();
			
			String pass1 = inBean.getPass1();
			String pass2 = inBean.getPass2();
			String keyword = inBean.getKeyword();
			boolean isError = false;
			
			// A non-empty keyword is checked with matchPassword against the stored hash, since the
			// plain keyword is never stored.
			if(keyword != null && keyword.length() != 0){
				if(!CryptoUtils.matchPassword(keyword, config.getKeyword())){
					outBean.setErrorMsg("keyword", "キーワードが一致していません。");
					isError = true;
				}
			}else{
				outBean.setErrorMsg("keyword", "キーワードは必須です。");
				isError = true;
			}

			// Same rule as the setup screen: a mismatch sets the pass2 error, and a short matching
			// pair sets the pass1 error.
			if(pass1 != null && pass2 != null && pass1.equals(pass2)){
				if(pass1.length() < 8){
					outBean.setErrorMsg("pass1", "パスワードは8文字以上で入力をしてください。");
					isError = true;
				}
			}else{
				outBean.setErrorMsg("pass2", "パスワードが不一致です。");
				isError = true;
			}

			

			if(!isError){
				try{
					//コンフィグ
					config.setApplicationUId(UUID.randomUUID().toString());
					config.setPwdHash(CryptoUtils.hashPassword(pass1));
					// The keyword that just matched is hashed again from the entered text, so its
					// value stays the same.
					config.setKeyword(CryptoUtils.hashPassword(keyword));
					xccMng.writeConfig(config);

					ForwardMessage forward = forwardManager.getRedirectForwardMessage("/app/login/",new Lin1000Bean());
					XCWebLog.info("END");
					return forward;
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}

		
		ForwardMessage forward = forwardManager.getJspForwardMessage("sup2000",outBean);
		XCWebLog.info("END");

		return forward;
	}

	/**
	 * Does no checks and always returns null.
	 */
	@Override
	public ForwardMessage doValidate(RequestContext requestContext,ResponseContext responseContext,FormBean formBean,ErrorMap errorMap,ForwardMessageManager forwardManager) throws ValidateException {
		final String METHODNAME = "doValidate";
		XCWebLog.info("START");

		ForwardMessage forward = null;

		XCWebLog.info("END");

		return forward;
	}
}
