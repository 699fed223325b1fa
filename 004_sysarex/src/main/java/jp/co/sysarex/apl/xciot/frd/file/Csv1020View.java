/*
 * Backs the screen that lists files on a remote share while a CSV forward setting is edited.
 * doExecute first checks the command action. "browse" redirects to the select_file screen. "back",
 * "parent" and "select" redirect to a screen bean kept in the session, and "select" first writes
 * the chosen name into that bean's JSON. With no action, or no saved bean, it builds a throwaway
 * ForwardDataConfig from the form JSON, runs a "browse" test command against the node's forward
 * config, and renders the csv1020 JSP with the returned file list. doValidate only passes on the
 * base validation's redirect.
 */
package jp.co.sysarex.apl.xciot.frd.file;

import java.util.Map;
import java.util.UUID;

import jp.co.sysarex.apl.common.cmd.ForwardDataConfigView;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardDataConfig;
import jp.co.sysarex.config.forward.ForwardManager;
import jp.co.sysarex.process.forward.ForwardProcessManager;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolCommand;
import jp.co.sysarex.protocol.smb.XCSmbClient;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.SessionBean;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

/**
 * CSV設定画面 ファイル一覧<br>
 * 
 */
public class Csv1020View extends ForwardDataConfigView {

	private static String CLASSNAME = Csv1020View.class.getName();

	/**
	 * 実行<br>
	 * @param reqContext リクエストコンテキスト
	 * @param resContext レスポンスコンテキスト
	 * @param formBean FormBean
	 * @param forwardManager ForwardMessageManager
	 * @return ForwardMessage
	 * @throws CommandExecuteException
	 */
	public ForwardMessage doExecute(RequestContext reqContext, ResponseContext resContext, FormBean formBean, ForwardMessageManager forwardManager) throws CommandExecuteException {
		final String METHODNAME = "doExecute";
		
		XCWebLog.info("START");
		
		ForwardManager frdMng = ForwardManager.getInstance();
		ForwardProcessManager frdProcMng = ForwardProcessManager.getInstance();
		XCAppManager.getInstance();
		
		Csv1020Bean inBean = (Csv1020Bean)formBean;
		Csv1020Bean outBean = inBean;
		if (outBean == null) {
			outBean = new Csv1020Bean();
		}
		
		// ノードコード
		String configUCd = inBean.getConfigUCd();
		
		// The new bean gets this request's session key as its return key, the key the "parent"
		// branch below looks up.
		if (inBean.isCommandAction("browse")) {
			Csv1020Bean csv1020 = new Csv1020Bean();
			csv1020.setConfigUCd(inBean.getConfigUCd());
			csv1020.setReturnKey(inBean.getSessionKey());
			csv1020.setParentReturnKey(inBean.getParentReturnKey());
			csv1020.setSelectFileName(inBean.getSelectFileName());
			csv1020.setParentFileName(inBean.getParentFileName());
			ForwardMessage forward = forwardManager.getRedirectForwardMessage("../select_file/", csv1020);
			XCWebLog.info("END");
			return forward;
		}
		
		// If no bean is stored under the key, control falls through to the normal listing below
		// rather than redirecting.
		if (inBean.isCommandAction("back")) {
			SessionBean sessionBean = getSessionBean(inBean.getParentReturnKey());
			if (sessionBean != null) {
				sessionBean.inBean.clearCommandAction();
				ForwardMessage forward = forwardManager.getRedirectForwardMessage(sessionBean.action.path, sessionBean.inBean);
				XCWebLog.info("END");
				return forward;
			}
		}
		
		// Unlike "back" and "select", this looks up the return key rather than the parent return
		// key.
		if (inBean.isCommandAction("parent")) {
			SessionBean sessionBean = getSessionBean(inBean.getReturnKey());
			if (sessionBean != null) {
				sessionBean.inBean.clearCommandAction();
				ForwardMessage forward = forwardManager.getRedirectForwardMessage(sessionBean.action.path, sessionBean.inBean);
				XCWebLog.info("END");
				return forward;
			}
		}
		
		if (inBean.isCommandAction("select")) {
			SessionBean sessionBean = getSessionBean(inBean.getParentReturnKey());
			if (sessionBean != null) {
				// The stored bean's command action is cleared before the redirect to it.
				sessionBean.inBean.clearCommandAction();
				
				if (sessionBean.inBean instanceof Csv1000Bean) {
					Csv1000Bean csv1000 = (Csv1000Bean)sessionBean.inBean;
					// The whole JSON is parsed, one key is replaced, and the JSON is written back,
					// so the bean's other settings are kept.
					Map<String, Object> valueJsonMap = JsonUtils.toMap(csv1000.getValueJson());
					valueJsonMap.put("remoteShareName", inBean.getSelectFileName());
					csv1000.setValueJson(JsonUtils.toJson(valueJsonMap));
				} else if (sessionBean.inBean instanceof Csv1010Bean) {
					Csv1010Bean csv1010 = (Csv1010Bean)sessionBean.inBean;
					Map<String, Object> valueJsonMap = JsonUtils.toMap(csv1010.getDataJson());
					valueJsonMap.put("folderName", inBean.getSelectFileName());
					csv1010.setDataJson(JsonUtils.toJson(valueJsonMap));
				}
				ForwardMessage forward = forwardManager.getRedirectForwardMessage(sessionBean.action.path, sessionBean.inBean);
				XCWebLog.info("END");
				return forward;
			}
		}
		
		ForwardMessage forward = null;
		ForwardDataConfig dataConfig = new ForwardDataConfig();
		// Each request gets a fresh random data code, since this config exists only for the test
		// command.
		dataConfig.setDataUCd(UUID.randomUUID().toString());
		
		// Null-valued entries are skipped, so {"host":"a","user":null} passes only "host" to
		// setConfig. A null or empty JSON leaves the config with just its data code.
		if ((inBean.getDataJson() != null) && (inBean.getDataJson().length() != 0)) {
			Map<String, Object> dataJsonMap = JsonUtils.toMap(inBean.getDataJson());
			dataConfig.setDataName(inBean.getDataName());
			dataConfig.setDataComment(inBean.getComment());
			dataConfig.setCycleTime(inBean.getCycleTime());
			for(String key : dataJsonMap.keySet())
			{
				Object value = dataJsonMap.get(key);
				if (value == null) {
					continue;
				}
				dataConfig.setConfig(key, value);
			}
		}
		
		// In share list mode no browse command is run.
		if (!outBean.isShareListMode) {

			Object result = null;
			try {
				ForwardProtocolCommand cmd = new ForwardProtocolCommand("browse", new Object[] {dataConfig, inBean.getSelectFileName()});
				ForwardConfig config = frdMng.readForwardConfig(configUCd);
				// If reading the config or running the command throws, result stays null and only
				// the error message is set.
				result = frdProcMng.executeTestCommand(config, dataConfig, cmd);
			} catch(Exception ex) {
				outBean.setErrorMsg("errorMessage", "ノード情報を取得できませんでした。");
			}
			
			// A null result or one of any other type leaves recordList as it was.
			if (result instanceof XCSmbClient.XCFileInfo[]) {
				outBean.recordList = (XCSmbClient.XCFileInfo[])result;
			}
		}
		
		// The flag records which parent screen this came from: false for Csv1000, true for
		// Csv1010, unchanged otherwise.
		SessionBean sessionBean = getSessionBean(inBean.getParentReturnKey());
		if (sessionBean != null) {
			if (sessionBean.inBean instanceof Csv1000Bean) {
				outBean.setPrevProtocolDetail(false);
			} else if (sessionBean.inBean instanceof Csv1010Bean) {
				outBean.setPrevProtocolDetail(true);
			}
		}
		
		forward = forwardManager.getJspForwardMessage("csv1020", outBean);
		
		XCWebLog.info("END");
		
		return forward;
	}

	/**
	 * バリデート<br>
	 * @param reqContext リクエストコンテキスト
	 * @param resContext レスポンスコンテキスト
	 * @param formBean FormBean
	 * @param errorMap ErrorMap
	 * @param forwardManager ForwardMessageManager
	 * @return ForwardMessage実行結果
	 * @throws ValidateException
	 */
	@Override
	public ForwardMessage doValidate(RequestContext reqContext, ResponseContext resContext, FormBean formBean, ErrorMap errorMap, ForwardMessageManager forwardManager)
			throws ValidateException {

		final String METHODNAME = "doValidate";

		XCWebLog.info("START");

		ForwardMessage forward = validate(reqContext, resContext, formBean, errorMap, forwardManager);
		// A non-null forward from the base validation is returned at once, before the bean is
		// read.
		if (forward != null) {
			// 画面遷移指示を返す
			return forward;
		}

		Csv1020Bean inBean = (Csv1020Bean)formBean;
		Csv1020Bean outBean = inBean;
		if (outBean == null) {
			outBean = new Csv1020Bean();
		}
		
		if(inBean.isCommandAction("save")){
		} else if(inBean.isCommandAction("test")){
		}
		
		XCWebLog.info("END");

		// Reached only when forward is null.
		return forward;
	}
}
