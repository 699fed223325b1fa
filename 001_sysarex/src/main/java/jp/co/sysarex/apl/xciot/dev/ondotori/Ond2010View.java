/*
 * Handles a device value configuration screen. doValidate runs the shared validate, then for save
 * or test requires an 8-character remoteSerial and clears the command action on error. doExecute
 * stores column options on the bean, runs processInit, then handles back or save, and otherwise
 * forwards to the ond2010 JSP with the data directory from application config. The form bean
 * carries messages and the command action between the two methods.
 */
package jp.co.sysarex.apl.xciot.dev.ondotori;

import java.util.Map;

import jp.co.sysarex.apl.cmd.device.Dev4000Bean;
import jp.co.sysarex.apl.common.cmd.DeviceValueConfigView;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.XCAppManager;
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
public class Ond2010View extends DeviceValueConfigView {

	/** デバッグ出力用 CLASS名 */
	private static String CLASSNAME = Ond2010View.class.getName();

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
		Ond2010Bean inBean = (Ond2010Bean) form;
		// outBean becomes a new bean only when form is null; it carries error messages and csvPath
		// to the JSP.
		Ond2010Bean outBean = inBean;
		if (outBean == null) {
			outBean = new Ond2010Bean();
		}
		try {
			// The time and dataid columns are registered through createNoUse with a fixed layout,
			// and stored as JSON before processInit runs.
			Dev4000Bean.Dev4000Options opt = new Dev4000Bean.Dev4000Options();
			opt.setFixedColumn(true);
			opt.addEditColumn( Dev4000Bean.Dev4000EditColumn.createNoUse("time", true));
			opt.addEditColumn( Dev4000Bean.Dev4000EditColumn.createNoUse("dataid", true));
			inBean.setOptionsJson( opt.toJsonString());

			// 初期化処理
			ForwardMessage fwd = this.processInit(request, response, inBean, manager);
			// A non-null forward from processInit ends the request before back and save are looked
			// at.
			if ( fwd != null ) {
				return fwd;
			}

		} catch (Exception e) {
			// Exceptions here are only printed; execution continues to the command checks.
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
				// instead, with an error message.
				return this.processSave(request, response, inBean, manager);
			} catch (Exception e) {
				e.printStackTrace();
				outBean.setErrorMsg("save", "登録処理に失敗しました。");
			}
		}

		// 計測データのセーブ場所取得
		XCAppManager appMng = XCAppManager.getInstance();
		// csvPath is set only on the path to the JSP forward, including after a failed save.
		outBean.csvPath = appMng.getAppConfig("xciot.path.xcdata");

		ForwardMessage forward = manager.getJspForwardMessage("ond2010", outBean);

		XCWebLog.info("END");
		return forward;
	}

	/**
	 * 入力チェック処理<BR>
	 * 
	 * 共通の入力チェックでフォワード先が決まればそれを返します。<BR>
	 * 登録・テスト処理の場合は機器シリアル番号をチェックし、<BR>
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
		// Device checks run only when the shared validate returned null.
		if ( forward != null ) {
			return forward;
		}
			
		Ond2010Bean inBean = (Ond2010Bean) form;
		Ond2010Bean outBean = inBean;
		if (outBean == null) {
			outBean = new Ond2010Bean();
		}

		// 登録・テスト処理の場合、入力チェックを行います。
		if(inBean.isCommandAction("save") || inBean.isCommandAction("test")) {
			Map<String, Object> valueJsonMap = JsonUtils.toMap(inBean.getValueJson());

			// A missing key gives null: the required message is set but the length check is
			// skipped.
			String remoteSerial = (String) valueJsonMap.get("remoteSerial");
			
			if (remoteSerial == null || remoteSerial.length() == 0) {
				outBean.setErrorMsg("remoteSerial", "機器シリアル番号は必須入力です。");
			}
			// Example: "ABCD1234" passes, "ABC" gets the length message, and "" triggers both
			// messages under the same key.
			if (remoteSerial != null && remoteSerial.length() != 8) {
				outBean.setErrorMsg("remoteSerial", "機器シリアル番号は8文字です。");
			}

			if(outBean.hasErrorMsg() ) {
				// doExecute calls processSave only while isCommandAction("save") is true, so
				// clearing the command keeps a failed check from saving.
				outBean.clearCommandAction();
			}
		}

		XCWebLog.info("END");
		// forward is always null here, since a non-null value returned earlier.
		return forward;
	}

	/**
	 * Widens an Integer to Long, returns a Long as is, and returns null for any other type or
	 * null.
	 */
	private static Long toLong(Object v) {
		if (v instanceof Integer) {
			Integer i = (Integer) v;
			return i.longValue();
		}
		if (v instanceof Long) {
			Long l = (Long) v;
			return l;
		}
		return null;
	}
}
