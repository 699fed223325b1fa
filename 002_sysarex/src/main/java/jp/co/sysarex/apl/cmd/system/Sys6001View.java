/*
 * Serves the settings import screen's status polling and answers with UTF-8 JSON. doExecute first
 * honours a "back" action by redirecting to the screen saved under the return key, then clears the
 * bean's error messages. An "import_status" action looks up the import task in the shared
 * TaskManager singleton. Depending on the task id and the doClear flag read from Sys6000Bean, it
 * returns the task's progress JSON, a standby marker or a clear confirmation. Any other action
 * gets a generic error JSON, and doValidate performs no checks.
 */
package jp.co.sysarex.apl.cmd.system;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;

import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.common.task.TaskManager;
import jp.co.sysarex.apl.common.task.TaskStatus;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.xc.webfw.ctrl.BinaryDataFormBean;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.SessionBean;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

/**
 * 画面コントロールコマンド
 */
public class Sys6001View extends ActionCommand {
	private static String CLASSNAME = Sys6001View.class.getName();

	/**
	 * コマンドの実行
	 */
	@Override
	public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext, FormBean formBean,
			ForwardMessageManager forwardManager) throws CommandExecuteException {
		String METHODNAME = "doExecute";
		XCWebLog.info("START");
		// 共通Beanのキャスト
		Sys6000Bean inBean = (Sys6000Bean) formBean;
		// 出力Beanの設定
		Sys6000Bean outBean = inBean;
		// nullチェック
		if (outBean == null) {
			outBean = new Sys6000Bean();
		}
		// return keyの取得
		if (outBean.getReturnKey() == null) {
			// The return key is set from the previous session key only when the bean carries none,
			// so an existing key is kept across polls.
			outBean.setReturnKey(inBean.getPrevSessionKey());
		}
		// アプリケーション管理クラスの取得
		XCAppManager appMng = XCAppManager.getInstance();

		// If no session bean exists for the return key, execution continues below and ends in the
		// generic error JSON.
		if (inBean.isCommandAction("back")) {
			SessionBean nextSessionBean = getSessionBean(inBean.getReturnKey());
			if (nextSessionBean != null) {
				nextSessionBean.inBean.clearCommandAction();
				ForwardMessage forward = forwardManager.getRedirectForwardMessage(nextSessionBean.action.path,
						nextSessionBean.inBean);
				XCWebLog.info("END");
				return forward;
			}
		}

		// Error messages are reset only after the back check, so a back redirect leaves them
		// untouched.
		outBean.clearErrorMsg();

		boolean isRedirect = false;

		// タスクマネージャの取得
		TaskManager taskManager = TaskManager.getInstance();
		// インスタンス化
		TaskSettingImport task = new TaskSettingImport();

		// 進捗確認
		if (inBean.isCommandAction("import_status")) {
			String taskId = inBean.getTaskId();
			int doClear = inBean.getDoClear();
			// 進捗データ
			String statusJson = null;
			LinkedHashMap<String, Object> returnData = new LinkedHashMap<String, Object>();
			returnData.put("error", false);
			try {
				// タスクIDの指定が無ければ、指定のタスク種別のIDを検索
				if (taskId == null || "".equals(taskId)) {
					// Without an explicit id, the import task is found by its type. A null result
					// returns {"error":false,"standby":true}.
					taskId = taskManager.findTaskId(task.getTaskType());
				}
				if (taskId == null) {
					returnData.put("standby", true);
					statusJson = JsonUtils.toJson(returnData);
				} else if (doClear == 1) {
					// With doClear equal to 1, only a finished task is cleared. A missing or
					// running task leaves statusJson null, which becomes the generic error below.
					TaskStatus status = taskManager.getTaskStatus(taskId);
					if (status != null && status.isFinish()) {
						// ステータス初期化
						try {
							taskManager.clearTask(taskId);
						} catch (Exception e) {
							// 画面に影響は無いのでスタックトレースを出力して処理続行
							e.printStackTrace();
						}
						// clear:true is reported even when clearTask threw, because that failure
						// is only printed.
						returnData.put("clear", true);
						statusJson = JsonUtils.toJson(returnData);
					}
				} else {
					// 進捗を取得
					statusJson = taskManager.getTaskStatusJson(taskId);
				}
			} catch (IOException e) {
				// An IOException from a TaskManager call becomes error:true with the exception's
				// message appended.
				e.printStackTrace();
				returnData.put("error", true);
				returnData.put("message", "エクスポート進捗の確認中にエラーが発生しました。内容：" + e.getMessage());
				statusJson = JsonUtils.toJson(returnData);
			}

			// エラーチェック
			if (statusJson == null) {
				// Covers every path that left statusJson unset.
				returnData.put("error", true);
				returnData.put("message", "原因不明なエラーが発生しました。");
				statusJson = JsonUtils.toJson(returnData);
			}

			// バイトデータの作成
			byte[] bytes = null;
			try {
				// UTF-8 is a charset every Java platform must support, so this catch is not
				// expected to run.
				bytes = statusJson.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// MimeTypeがjsonのForwardMessageを作成
			BinaryDataFormBean dataBean = new BinaryDataFormBean();
			dataBean.setContentType(BinaryDataFormBean.MimeType.APPLICATION_JSON.getType());
			dataBean.setBinaryData(bytes);
			// Returns the JSON as the response body before the END log is written.
			return forwardManager.getBinaryDataForwardMessage(dataBean);
		}

		// 文字列JSON
		LinkedHashMap<String, Object> returnData = new LinkedHashMap<String, Object>();
		// Reached for every action other than import_status, including back with no session bean.
		returnData.put("error", true);
		returnData.put("message", "原因不明なエラーが発生しました。");
		// バイトデータの作成
		byte[] bytes = null;
		try {
			bytes = JsonUtils.toJson(returnData).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// MimeTypeがjsonのForwardMessageを作成
		BinaryDataFormBean dataBean = new BinaryDataFormBean();
		dataBean.setContentType(BinaryDataFormBean.MimeType.APPLICATION_JSON.getType());
		dataBean.setBinaryData(bytes);
		ForwardMessage forward = forwardManager.getBinaryDataForwardMessage(dataBean);

		XCWebLog.info("END");
		return forward;
	}

	/**
	 * パラメータのValidation
	 */
	@Override
	public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext, FormBean formBean,
			ErrorMap errorMap, ForwardMessageManager forwardManager) throws ValidateException {
		String METHODNAME = "doValidate";
		XCWebLog.info("START");
		ForwardMessage forward = null;
		XCWebLog.info("END");

		return forward;
	}

}
