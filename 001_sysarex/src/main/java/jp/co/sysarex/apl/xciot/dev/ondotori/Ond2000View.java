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
public class Ond2000View extends DeviceConfigView {

	/** デバッグ出力用 CLASS名 */
	private static String CLASSNAME = Ond2000View.class.getName();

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
		Ond2000Bean inBean = (Ond2000Bean) form;
		Ond2000Bean outBean = inBean;
		if (outBean == null) {
			outBean = new Ond2000Bean();
		}
		// 初期化処理
		try {
			// A non-null forward from processInit ends the request here. An exception is only
			// printed, and the command checks still run.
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
				// If processSave throws, the trace is printed and the entry page is forwarded
				// instead with an error message.
				return this.processSave(request, response, inBean, manager);
			} catch (Exception e) {
				e.printStackTrace();
				outBean.setErrorMsg("save", "登録処理に失敗しました。");
			}
		}
		ForwardMessage forward = manager.getJspForwardMessage("ond2000", outBean);

		XCWebLog.info("END");
		return forward;
	}

	/**
	 * 入力チェック処理<BR>
	 * 
	 * 共通の入力チェック後、登録・テスト処理の場合はホスト名をチェックします。<BR>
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
		// The common check result is not returned early, so the hostName check still runs and that
		// result is returned at the end.
		Ond2000Bean inBean = (Ond2000Bean) form;
		Ond2000Bean outBean = inBean;
		if (outBean == null) {
			outBean = new Ond2000Bean();
		}

		// 登録・テスト処理の場合、入力チェックを行います。
		if(inBean.isCommandAction("save") || inBean.isCommandAction("test")) {

			Map<String, Object> valueJsonMap = JsonUtils.toMap(inBean.getValueJson());
			// hostName is cast to String, and a non-string JSON value fails with
			// ClassCastException. Only emptiness is checked, not the format.
			String hostName = (String) valueJsonMap.get("hostName");
			if (hostName == null || hostName.length() == 0) {
				outBean.setErrorMsg("hostName", "ホスト名は必須入力です。");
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
