package jp.co.sysarex.apl.xciot.dev.ondotori;

import java.util.Map;

import jp.co.sysarex.apl.common.cmd.DeviceConfigView;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

/**
 * おんどとり入力パラメータ用View<BR/>
 * <BR/>
 */
public class Ond1000View extends DeviceConfigView {

	/** デバッグ出力用 CLASS名 */
	private static String CLASSNAME = Ond1000View.class.getName();

	/**
	 * 実行処理<BR>
	 * 
	 * 以下の順で処理を行います。<BR>
	 * 1)処理開始ログ出力 <BR>
	 * 2)処理結果バインド<BR>
	 * 3)初期化処理の実行(必要であれば)<BR>
	 * 4)以下コマンド処理の実行<BR>
	 * 　  コマンドIDの種類<BR>
	 * 　　　　"save"  ：登録処理 　
	 * 　　　　"back"  ：戻る処理　<BR>
	 * 5)処理終了ログ出力
	 * 
	 * @param request  :requestコンテキストのハンドルクラス<BR>
	 * @param response :responseコンテキストのハンドルクラス
	 * @param form     :Formバインドクラス
	 * @param manager  :フォワードマネージャー
	 * @return フォワードするメッセージ
	 * 
	 * @exception CommandExecuteException
	 */
	@Override
	public ForwardMessage doExecute(
			RequestContext request
			, ResponseContext response
			, FormBean form
			, ForwardMessageManager manager
	) throws CommandExecuteException {
		final String METHODNAME = "doExecute";
		XCWebLog.info("START");

		// 処理結果取得
		Ond1000Bean inBean = (Ond1000Bean) form;
		// outBean is the bound form itself when one exists, so messages and values set on it
		// travel with the form.
		Ond1000Bean outBean = inBean;
		if (outBean == null) {
			outBean = new Ond1000Bean();
		}
		// 初期化処理
		try {
			// A non-null forward from processInit ends the request here. An exception is only
			// printed, and processing goes on to the command checks.
			ForwardMessage fwd = this.processInit(request, response, inBean, manager);
			if ( fwd != null ) {
				return fwd;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 戻る処理
		if(inBean.isCommandAction("back")) {
			return this.processBack(request, response, inBean, manager);
		}
		// 登録処理
		if(inBean.isCommandAction("save")) {
			try {
				// If processSave throws, the trace is printed, an error message is set and control
				// falls through to the entry page forward below.
				return this.processSave(request, response, inBean, manager);
			} catch (Exception e) {
				e.printStackTrace();
				outBean.setErrorMsg("save", "登録に失敗しました。");
			}
		}
		ForwardMessage forward = manager.getJspForwardMessage("ond1000", outBean);

		XCWebLog.info("END");
		return forward;
	}

	/**
	 * 入力チェック処理<BR>
	 * 
	 * 共通の入力チェック後、登録・テスト処理の場合は接続パラメータをチェックします。<BR>
	 * エラーがあればコマンドをクリアします。
	 * 
	 * @param request  :requestコンテキストのハンドルクラス<BR>
	 * @param response :responseコンテキストのハンドルクラス
	 * @param form     :Formバインドクラス
	 * @param errorMap :入力チェック結果ハンドルクラス
	 * @param manager  :フォワードマネージャー
	 * @return フォワードするメッセージ
	 * 
	 * @exception ValidateException
	 */
	@Override
	public ForwardMessage doValidate(
			RequestContext request
			, ResponseContext response
			, FormBean form
			, ErrorMap errorMap
			, ForwardMessageManager manager
	) throws ValidateException {
		final String METHODNAME = "doValidate";
		XCWebLog.info("START");

		// 入力チェック
		ForwardMessage forward = this.validate(request, response, form, errorMap, manager);
		// The result of the common check is not returned early here. The connection checks below
		// still run, and that result is returned at the end.
		Ond1000Bean inBean = (Ond1000Bean) form;
		Ond1000Bean outBean = inBean;
		if (outBean == null) {
			outBean = new Ond1000Bean();
		}

		// 登録・テスト処理の場合、入力チェックを行います。
		if(inBean.isCommandAction("save") || inBean.isCommandAction("test")) {

			// Each value is cast to String, so a non-string JSON value fails with
			// ClassCastException.
			Map<String, Object> valueJsonMap = JsonUtils.toMap(inBean.getValueJson());
			String serverUrl = (String) valueJsonMap.get("serverUrl");
			String apiKey = (String) valueJsonMap.get("apiKey");
			String userCd = (String) valueJsonMap.get("userCd");
			String password = (String) valueJsonMap.get("password");
			
			if (serverUrl == null || serverUrl.length() == 0) {
				outBean.setErrorMsg("serverUrl", "は必須入力です。");
			}
			if (apiKey == null || apiKey.length() == 0) {
				outBean.setErrorMsg("apiKey", "API-KEYは必須入力です。");
			}
			if (userCd == null || userCd.length() == 0) {
				outBean.setErrorMsg("userCd", "利用者IDは必須入力です。");
			}
			if (password == null || password.length() == 0) {
				outBean.setErrorMsg("password", "パスワードは必須入力です。");
			}
			// An empty key also fails this 45-character rule, so two messages are set on apiKey.
			if (apiKey != null && apiKey.length() != 45) {
				outBean.setErrorMsg("apiKey", "API-KEYは45文字です。");
			}
			// Clearing the command keeps the save branch in doExecute from being taken while
			// errors remain.
			if(outBean.hasErrorMsg() ) {
				outBean.clearCommandAction();
			}
		}

		XCWebLog.info("END");
		return forward;
	}
}
