/*
 * Handles the CSV forward-config edit screen. doExecute first lets the inherited processInit end
 * the request with its own forward. It then acts on the command action. "selectShare" builds a
 * ForwardConfig from the form, runs a browse-share test command and redirects to the
 * file-selection screen with the entries it found. "back" and "save" go to the inherited handlers.
 * Any other action, and any failure, redisplays the "csv1000" JSP with the bean. For "save" and
 * "test", doValidate runs the inherited validate and clears the bean's command action when an
 * error message was recorded.
 */
package jp.co.sysarex.apl.xciot.frd.file;

import java.util.Map;
import java.util.UUID;

import jp.co.sysarex.apl.common.cmd.ForwardConfigView;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardManager;
import jp.co.sysarex.process.forward.ForwardProcessManager;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolCommand;
import jp.co.sysarex.protocol.smb.XCSmbClient;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

public class Csv1000View extends ForwardConfigView {

	/** クラス名 */
	@SuppressWarnings("unused")
	private static String CLASSNAME = Csv1000View.class.getName();

	@Override
	public ForwardMessage doExecute(
			RequestContext requestContext,
			ResponseContext responseContext,
			FormBean formBean,
			ForwardMessageManager forwardManager) throws CommandExecuteException {
		// クラスマネージャーのインスタンス取得
		String METHODNAME = "doExecute";
		ForwardManager frdMng = ForwardManager.getInstance();
		ForwardProcessManager frdProcMng = ForwardProcessManager.getInstance();
		
		XCWebLog.info("START");
		Csv1000Bean inBean = (Csv1000Bean)formBean;
		// outBean is the same object as the form bean, so error messages set on it travel with the
		// bean the JSP is given; a new bean is made only when none was passed.
		Csv1000Bean outBean = inBean;
		if (outBean == null) {
			outBean =  new Csv1000Bean();
		}

		// 継承先で画面の値を設定する
		try {
			// A non-null forward from processInit ends the request; an exception from it is only
			// printed, and the action checks still run.
			ForwardMessage forward = this.processInit(requestContext, responseContext, inBean, forwardManager);
			if (forward != null) {
				return forward;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// On success this branch returns a redirect; on any exception the message is stored under
		// "errorMessage" and control falls through to the back/save checks and then the redisplay.
		if (inBean.isCommandAction("selectShare")) {
			Object result = null;
			try {
				// 共有フォルダの一覧を取得する
				// エラー時は ErrorMsg へエラーメッセージを設定する
				String configUCd = inBean.getConfigUCd();
				Map<String, Object> valueJsonMap = JsonUtils.toMap(inBean.getValueJson());
				ForwardConfig config = new ForwardConfig();
				String protocolCd = inBean.getProtocolCd();
				// A missing or empty config code gets a fresh random UUID; otherwise the stored
				// config is loaded, and the form's current values are then written over it.
				if (configUCd == null || configUCd.length() == 0) {
					config = new ForwardConfig();
					config.setConfigUCd(UUID.randomUUID().toString());
				}
				else {
					config = frdMng.readForwardConfig(configUCd);
				}
				config.setConfigName(inBean.getConfigName());
				config.setProtocolCd(protocolCd);
				// Auto start is on only when the service start type is exactly "1"; any other
				// value, null included, turns it off.
				config.setAutoStart("1".equals(inBean.getServiceStartType()));
				config.setConfig("isBrowseShare", "1");

				// Each non-null entry of the value JSON is copied into the config; entries with
				// null values are skipped.
				for (String key : valueJsonMap.keySet()) {
					Object value = valueJsonMap.get(key);
					if (value == null) {
						continue;
					}
					config.setConfig(key, value);
				}
				// The command reports failure through its own state and does not throw, so isError
				// is checked and the stored exception is rethrown into the catch below.
				ForwardProtocolCommand cmd = new ForwardProtocolCommand("browseShare", new Object[]{null, ""});
				result = frdProcMng.executeTestCommand(config, null, cmd);
				if (cmd.isError()) {
					throw cmd.getException();
				}
				Csv1020Bean csv1020 = new Csv1020Bean();
				// ファイル選択画面に移動
				csv1020.isShareListMode = true;
				// A result that is not an XCFileInfo array raises ClassCastException, which the
				// catch turns into an error message.
				csv1020.recordList = (XCSmbClient.XCFileInfo[])result;
				csv1020.setDataJson(inBean.getValueJson());
				csv1020.setConfigUCd(inBean.getConfigUCd());
				// Both return keys are this screen's session key, so the selection screen can come
				// back here.
				csv1020.setReturnKey(inBean.getSessionKey());
				csv1020.setParentReturnKey(inBean.getSessionKey());

				ForwardMessage forward = forwardManager.getRedirectForwardMessage("../select_file/", csv1020);
				XCWebLog.info("END");
				return forward;
			}
			catch (Exception ex) {
				outBean.setErrorMsg("errorMessage", ex.getMessage());
			}
		}
		if (inBean.isCommandAction("back")) {
			return processBack(requestContext, responseContext, inBean, forwardManager);
		}
		else if (inBean.isCommandAction("save")) {
			try {
			// 継承先で保存処理を呼び出す
				return processSave(requestContext, responseContext, inBean, forwardManager, new ForwardServerConfigWriteEvent() {
					@Override
					public void process(ForwardConfig config) {
						// 必要に応じて転送設定に独自の設定を行う
					}
				});
			}
			catch (Exception e) {
				e.printStackTrace();
				// On a save failure the user stays on this screen with a fixed message; the
				// exception detail is only printed.
				outBean.setErrorMsg("errorMessage", "転送設定の保存に失敗しました。");
			}
		}
		// 画面を再表示する
		ForwardMessage forward = forwardManager.getJspForwardMessage("csv1000", outBean);
		XCWebLog.info("END");
		return forward;
	}

	@Override
	public ForwardMessage doValidate(
			RequestContext requestContext,
			ResponseContext responseContext,
			FormBean formBean,
			ErrorMap errorMap,
			ForwardMessageManager forwardManager) throws ValidateException {
		String METHODNAME = "doValidate";
		XCWebLog.info("START");
		ForwardMessage forward = null;
		Csv1000Bean inBean = (Csv1000Bean)formBean;
		Csv1000Bean outBean = inBean;
		if (outBean == null) {
			outBean =  new Csv1000Bean();
		}
		// Only "save" and "test" are checked; other actions return a null forward.
		if (inBean.isCommandAction("save") || inBean.isCommandAction("test")) {
			// 自動処理を呼び出す前のチェック処理
			Map<String, Object> valueJsonMap = JsonUtils.toMap(inBean.getValueJson());
			String xcmqsUrl = (String)valueJsonMap.get("xcmqsUrl");
			forward = this.validate(requestContext, responseContext, formBean, errorMap, forwardManager);
			if (outBean.hasErrorMsg()) {
				// エラー発生時はコマンドアクションをクリアする
				formBean.clearCommandAction();
			}
		}
		XCWebLog.info("END");
		return forward;
	}
}
