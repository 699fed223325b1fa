/*
 * Handles requests for the mel1210 device-value screen, building on DeviceValueConfigView's init,
 * back, save and validate helpers. doExecute first runs the shared init step, letting it take over
 * the response, then sends the back and save actions to their handlers. Anything else, including a
 * failed save, falls through to the mel1210 JSP with the form bean. doValidate only hands back a
 * forward when the shared validation produces one.
 */
package jp.co.sysarex.apl.xciot.dev.melsec;

import com.fasterxml.jackson.databind.ObjectMapper;

import jp.co.sysarex.apl.cmd.device.Dev4000Bean;
import jp.co.sysarex.apl.common.cmd.DeviceValueConfigView;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

/**
 * Mel1210 のコマンド
 *
 */
public class Mel1210View extends DeviceValueConfigView {
	private static String CLASSNAME = Mel1210View.class.getName();

	@Override
	/**
	 * 初期処理
	 */
	public ForwardMessage doExecute(RequestContext req, ResponseContext res, FormBean input,
			ForwardMessageManager forwardMessages) throws CommandExecuteException {
		final String METHODNAME = "doExecute";
		XCWebLog.info("START");

		Mel1210Bean inBean = (Mel1210Bean) input;
		Mel1210Bean outBean = inBean;
		if (outBean == null) {
			outBean = new Mel1210Bean();
		}

		// 初期処理
		try {
			// For the columnEdit1 action, the options JSON has message display turned on before
			// processInit runs, so the init step sees it.
			if (inBean.isCommandAction("columnEdit1")) {
				// 「変更」ボタン...メッセージ表示オプションを設定
				Dev4000Bean.Dev4000Options options = new Dev4000Bean.Dev4000Options();
				options.setMessageShow(true);
				ObjectMapper mapper = new ObjectMapper();
				inBean.setOptionsJson(mapper.writeValueAsString(options));
			}
			// A non-null result from processInit replaces all later handling. Exceptions from here
			// or from JSON serialization are only printed, and processing continues to the back
			// and save checks.
			ForwardMessage overwriteMessage = this.processInit(req, res, inBean, forwardMessages);
			if (overwriteMessage != null) {
				return overwriteMessage;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Back is checked before save, so a request marked with both actions is handled as back.
		if (inBean.isCommandAction("back")) {
			// 戻る
			return this.processBack(req, res, inBean, forwardMessages);
		}
		if (inBean.isCommandAction("save")) {
			// 保存
			try {
				return this.processSave(req, res, inBean, forwardMessages);
			} catch (Exception e) {
				// If saving throws, the error is printed, an error message is set and the mel1210
				// screen is shown again with the same bean.
				e.printStackTrace();
				outBean.setErrorMsg("save", "保存に失敗しました。");
			}
		}

		// 次画面(jsp)の設定
		final ForwardMessage forward = forwardMessages.getJspForwardMessage("mel1210", outBean);

		XCWebLog.info("END");
		return forward;
	}

	@Override
	/**
	 * 入力チェック処理
	 */
	public ForwardMessage doValidate(RequestContext req, ResponseContext res, FormBean input, ErrorMap errors,
			ForwardMessageManager forwardMessages) throws ValidateException {
		final String METHODNAME = "doValidate";
		XCWebLog.info("START");

		// 入力チェック結果の遷移先があればそれを返す
		final ForwardMessage forward = this.validate(req, res, input, errors, forwardMessages);
		if (forward != null) {
			return forward;
		}

		Mel1210Bean inBean = (Mel1210Bean) input;
		Mel1210Bean outBean = inBean;
		if (outBean == null) {
			outBean = new Mel1210Bean();
		}

		XCWebLog.info("END");
		// forward is always null here, which tells the caller validation passed.
		return forward;
	}

}
