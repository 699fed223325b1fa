/*
 * Drives the screen that registers a forward destination's connection settings. doValidate acts
 * only on the "save" and "test" commands: it reads the form's valueJson into a map, runs the
 * inherited validate, and adds a message for each of serverUrl, companyCd, userCd and password
 * that is missing or empty. When any message is present it clears the command action. doExecute
 * first lets processInit return a forward. It then handles "back" and "save" through the inherited
 * processBack and processSave, and otherwise renders JSP "xcf1000" with the bean.
 */
package jp.co.sysarex.apl.xciot.frd.sysarex;

import java.util.Map;

import jp.co.sysarex.apl.common.cmd.ForwardConfigView;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardManager;
import jp.co.sysarex.process.forward.ForwardProcessManager;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

/**
 * 転送先連携設定情報登録画面制御(XCGATE)
 *
 */
public class Xcf1000View extends ForwardConfigView {
	
	private static String CLASSNAME = Xcf1000View.class.getName();
	
	@Override
	public ForwardMessage doExecute(
			RequestContext req,
			ResponseContext res,
			FormBean bean,
			ForwardMessageManager mng) throws CommandExecuteException {

		final String METHODNAME = "doExecute";
		ForwardManager frdMng = ForwardManager.getInstance();
		ForwardProcessManager frdProcMng = ForwardProcessManager.getInstance();

		//###################################################
		// コマンド受取/チェック
		//###################################################
		XCWebLog.info("START");

		// 入力チェック
		Xcf1000Bean inBean = (Xcf1000Bean)bean;
		
		// bean 初期化
		Xcf1000Bean outBean = inBean;
		// The final JSP forward is built from outBean, so a new empty bean takes its place when
		// none was passed in.
		if (outBean == null) {
			outBean = new Xcf1000Bean();
		}
		
		//###################################################
		// 画面初期化処理
		//###################################################
		try {
			
			// 親画面からの必要情報を保持させる
			ForwardMessage forward = processInit(req, res, inBean, mng);
			// A non-null forward from processInit ends the request at once, and no command is
			// handled; null lets processing continue.
			if (forward != null) {
				return forward;
			}
			
		} catch (Exception ex) {
			// An initialization failure is only printed; the command checks and the screen render
			// still run.
			ex.printStackTrace();
		}

		//###################################################
		// コマンド [0]：画面制御：[戻る]ボタン
		//###################################################
		if (inBean.isCommandAction("back")) {
			// "back" returns processBack's forward directly and skips the render at the end.
			return processBack(req, res, inBean, mng);
		}
		
		//###################################################
		// コマンド [2]：画面制御：[登録]ボタン
		//###################################################
		if (inBean.isCommandAction("save")) {
			try {
				// A successful save returns processSave's forward; the write callback passed here
				// receives the ForwardConfig and makes no changes to it.
				return this.processSave(req, res, inBean, mng, new ForwardServerConfigWriteEvent() {
					public void process(ForwardConfig frdCfg) {
						
						
						
					}
				});
			} catch (Exception ex) {
				// If save throws, the trace is printed, an error message is set and the same screen
				// is shown again instead of moving on.
				ex.printStackTrace();
				outBean.setErrorMsg("save", "登録に失敗しました。");
			}
		}

		// JSPファイルを指定して遷移
		ForwardMessage forward = mng.getJspForwardMessage("xcf1000", outBean);
		XCWebLog.info("END");

		// メッセージマネージャーを返す
		return forward;
	}

	@Override
	public ForwardMessage doValidate(
			RequestContext req,
			ResponseContext res,
			FormBean bean,
			ErrorMap err,
			ForwardMessageManager mng) throws ValidateException {

		final String METHODNAME = "doValidate";

		//###################################################
		// 初期宣言
		//###################################################
		XCWebLog.info("START");
		// Stays null unless the command is "save" or "test", in which case the parent validate's
		// result is returned.
		ForwardMessage forward = null;
		
		// 入力チェック
		Xcf1000Bean inBean = (Xcf1000Bean)bean;
		
		// bean 初期化
		Xcf1000Bean outBean = inBean;
		if (outBean == null) {
			outBean = new Xcf1000Bean();
		}
		
		
		//###################################################
		// コマンド(コマンド名:"save","test")
		//###################################################
		if (inBean.isCommandAction("save") || inBean.isCommandAction("test")) {

			// 親クラスの入力値チェック実施
			Map<String, Object> row = JsonUtils.toMap(inBean.getValueJson());
			// The parent check's forward becomes the return value, while the required-field checks
			// below still add their own messages on outBean.
			forward = this.validate(req, res, bean, err, mng);

			String strCompanyCd = (String)row.get("companyCd");
			String strUserCd = (String)row.get("userCd");
			String strPassword = (String)row.get("password");
			String strServerUrl = (String)row.get("serverUrl");
			// Each field is checked on its own, so all gaps are reported together. For example,
			// serverUrl "" and no password key give two messages, under "serverUrl" and
			// "password".
			if (strServerUrl == null || strServerUrl.length()==0) {
				outBean.setErrorMsg("serverUrl", "XCサーバーURLは必須です。");
			}

			if (strCompanyCd == null || strCompanyCd.length()==0) {
				outBean.setErrorMsg("companyCd", "会社コードは必須です。");
			}
			if (strUserCd == null || strUserCd.length()==0) {
				outBean.setErrorMsg("userCd", "USER情報は必須です。");
			}
			if (strPassword == null || strPassword.length()==0) {
				outBean.setErrorMsg("password", "PASSWORD情報は必須です。");
			}
			
			// エラーがあれば後続行わない
			if (outBean.hasErrorMsg()) {
				// With the command action cleared, the save or test request no longer counts as
				// requested, and the form is shown again with its messages.
				outBean.clearCommandAction();
			}

		}
		
		XCWebLog.info("END");

		// メッセージマネージャーを返す
		return forward;
	}
}
