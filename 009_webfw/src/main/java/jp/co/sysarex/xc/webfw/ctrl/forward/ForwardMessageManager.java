/*
 * Builds the ForwardMessage subclass that tells the controller what to output next: a JSP view, a
 * redirect, a validation-error redirect, a chained command, binary data or XML. Callers set the
 * ActionInfo on an instance first. The JSP, binary and XML builders read that stored ActionInfo.
 * The command builder instead resolves its own ActionInfo from the request path through
 * ActionManager, and the redirect builders pass no ActionInfo at all. The JSP and command builders
 * return null when their lookup finds nothing, so callers must check the result before forwarding.
 */
package jp.co.sysarex.xc.webfw.ctrl.forward;

import com.fasterxml.jackson.databind.ObjectMapper;

import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.xc.webfw.ctrl.ActionInfo;
import jp.co.sysarex.xc.webfw.ctrl.ActionManager;
import jp.co.sysarex.xc.webfw.ctrl.ActionViewInfo;
import jp.co.sysarex.xc.webfw.ctrl.BinaryDataFormBean;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.XMLDataFormBean;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommandInfo;
import jp.co.sysarex.xc.webfw.log.XCWebFwLog;

/**
 * {@code ForwardMessageManager} 画面遷移情報の生成機能を提供クラス.<br>
 * <br>
 * 以下のような画面遷移の出力メッセージを生成する。<br>
 * <ol>
 *  <li>CommandForwardMessage : 画面遷移後処理で実行するAction/Commandの情報。</li>
 *  <li>JspForwardMessage : JSPを表示する。</li>
 *  <li>RedirectForwardMessage : 画面のリダイレクトを実行する。</li>
 * </ol>
 *
 */
public class ForwardMessageManager {

	/** クラス名 */
	private static String CLASSNAME = ForwardMessageManager.class.getName();

	/** リクエスト情報 */
	private ActionInfo actionInfo = null;

	/** コマンド情報 */
	private ActionCommandInfo commandInfo = null;

	private ObjectMapper mapper = new ObjectMapper();

	/**
	 * actionInfoを返す。<br>
	 *
	 * @return リクエスト情報
	 */
	public ActionInfo getActionInfo() {
		return actionInfo;
	}

	/**
	 * actionInfoを設定する。<br>
	 *
	 * @param actionInfo リクエスト情報
	 */
	public void setActionInfo(ActionInfo actionInfo) {
		// Must be set before getJspForwardMessage, which calls getViewInfo on it. The binary and
		// XML builders pass it into their messages as is.
		this.actionInfo = actionInfo;
	}

	/**
	 * @return the commandInfo
	 */
	public ActionCommandInfo getCommandInfo() {
		return commandInfo;
	}

	/**
	 * @param commandInfo the commandInfo to set
	 */
	public void setCommandInfo(ActionCommandInfo commandInfo) {
		this.commandInfo = commandInfo;
	}

	/**
	 * JSP画面遷移を実行するForwardMessageを生成.<br>
	 *
	 * @param viewName 画面ID
	 * @param formBean フォームデータ
	 *
	 * @return ForwardMessage
	 */
	public ForwardMessage getJspForwardMessage(String viewName, FormBean formBean) {

		final String METHODNAME =  "getJspForwardMessage";
		XCWebFwLog.log(CLASSNAME, METHODNAME, "START");

		// Viewの情報を取得
		ActionViewInfo viewInfo = actionInfo.getViewInfo(viewName);

		// A view name not registered on the ActionInfo yields null, and the END log is skipped, so
		// callers must treat null as no forward.
		if (viewInfo == null) {
			// ViewInfoが見つからない場合nullを返す。
			return null;
		}

		// JSP遷移を実行するForwardMessageを生成
		JspForwardMessage forwardMessage = new JspForwardMessage(actionInfo, formBean);

		// 画面IDを設定
		forwardMessage.setViewName(viewInfo.viewName);

		XCWebFwLog.log(CLASSNAME, METHODNAME, "END");

		return forwardMessage;
	}

	/**
	 * リダイレクトを実行するForwardMessageを生成.<br>
	 *
	 * @param redirectPath リダイレクト先のパス
	 * @param formBean フォームデータ
	 *
	 * @return ForwardMessage
	 */
	public ForwardMessage getRedirectForwardMessage(String redirectPath, FormBean formBean) {

		final String METHODNAME = "getRedirectForwardMessage";

		XCWebFwLog.log(CLASSNAME, METHODNAME, "start");

		// A path starting with '/' is made context-relative by prefixing the application context
		// name. For example, with a context name of "/app", "/menu" becomes "/app/menu". Any other
		// path passes through unchanged. redirectPath must not be null, since indexOf is called on
		// it.
		if (redirectPath.indexOf("/") == 0) {
			XCAppManager appMng = XCAppManager.getInstance();
			String ctxName = appMng.getContextName();
			redirectPath = new StringBuilder(String.valueOf(ctxName)).append(redirectPath).toString();
			XCWebFwLog.log(CLASSNAME, METHODNAME, new StringBuilder("redirectPath:").append(redirectPath).toString());
		}

		// リダイレクトを実行するForwardMessageを生成
		RedirectForwardMessage forwardMessage = new RedirectForwardMessage(null, formBean);
		// The message is built with a null ActionInfo, so only the path and the form bean describe
		// the target.
		forwardMessage.setRedirectPath(redirectPath);

		XCWebFwLog.log(CLASSNAME, METHODNAME, "end");

		return forwardMessage;

	}

	/**
	 * バリデーション用のリダイレクトを実行するForwardMessageを生成.<br>
	 *
	 * @param redirectPath リダイレクト先のパス
	 * @param formBean フォームデータ
	 *
	 * @return ForwardMessage
	 */
	public ForwardMessage getValidateErrorForwardMessage(String redirectPath, FormBean formBean) {

		// Unlike getRedirectForwardMessage, this stores the path as given, without adding the
		// context-name prefix.
		final String METHODNAME = "getValidateErrorForwardMessage";
		XCWebFwLog.log(CLASSNAME, METHODNAME, "start");

		// リダイレクトを実行するForwardMessageを生成
		ValidateErrorForwardMessage forwardMessage = new ValidateErrorForwardMessage(null, formBean);

		// リダイレクトパスを設定
		forwardMessage.setRedirectPath(redirectPath);

		XCWebFwLog.log(CLASSNAME, METHODNAME, "end");

		return forwardMessage;
	}

	/**
	 * コマンド実行処理を連鎖する画面遷移情報を生成.<br>
	 * <br>
	 * 次処理のコマンドのリクエストパスを検索し、実行するFormBeanの設定を行う。
	 *
	 * @param requestUrl リクエストパス
	 * @param formBean formBean
	 * @return 画面遷移情報
	 */
	public ForwardMessage getCommandForwardMessage(String requestUrl, FormBean formBean) {

		// Ignores the stored actionInfo and commandInfo fields and resolves both from requestUrl
		// through the ActionManager singleton, so it works on a manager whose fields are unset.
		final String METHODNAME = "getCommandForwardMessage";
		XCWebFwLog.log(CLASSNAME, METHODNAME, new StringBuilder("start(").append(requestUrl).append(")").toString());

		// ActionManager取得
		ActionManager actMng = ActionManager.getInstance();

		// ActionInfoの取得
		ActionInfo actionInfo = actMng.getActionInfo(requestUrl);

		// ActionCommandInfoの取得
		ActionCommandInfo commandInfo = actMng.getActionCommandInfo(actionInfo, requestUrl);

		// A path with no registered command yields null, and the end log is skipped.
		if (commandInfo == null) {
			// commandが見つからない場合nullを返す。
			return null;
		}

		// コマンド実行を実行するForwardMessageを生成
		CommandForwardMessage forwardMessage = new CommandForwardMessage(actionInfo, formBean);
		// The command is attached after construction because the constructor takes only ActionInfo
		// and FormBean.
		forwardMessage.setCommandInfo(commandInfo);

		XCWebFwLog.log(CLASSNAME, METHODNAME, "end");

		return forwardMessage;

	}

	/**
	 * バイナリデータ用のForwardMessageを生成
	 *
	 * @param binaryData バイナリデータ
	 *
	 * @return バイナリデータ用のForwardMessage.
	 */
	public ForwardMessage getBinaryDataForwardMessage(byte[] binaryData) {

		// Wraps the raw bytes in a new BinaryDataFormBean, so the message carries that new bean
		// rather than any form bean from the request.
		final String METHODNAME = "getBinaryDataForwardMessage";

		// BinaryDataFormBeanの生成
		BinaryDataFormBean formBean = new BinaryDataFormBean();
		formBean.setBinaryData(binaryData);

		// The log shows the toString of the stored actionInfo and of the new bean, and a null
		// actionInfo prints as "null".
		XCWebFwLog.log(CLASSNAME, METHODNAME, new StringBuilder("バイナリデータ出力メッセージ生成:[").append(actionInfo).append(":").append(formBean).append("]").toString());

		// バイナリデータ出力を実行するForwardMessageを生成
		ForwardMessage forwardMessage =  new BinaryDataForwardMessage(actionInfo, formBean);

		return forwardMessage;
	}

	/**
	 * バイナリデータ用のForwardMessageを生成
	 *
	 * @param formBean バイナリデータのフォームデータ
	 *
	 * @return バイナリデータ用のForwardMessage.
	 */
	public ForwardMessage getBinaryDataForwardMessage(BinaryDataFormBean formBean) {

		// Same as the byte[] overload, but uses the caller's BinaryDataFormBean as given instead
		// of creating one.
		final String METHODNAME = "getBinaryDataForwardMessage";

		XCWebFwLog.log(CLASSNAME, METHODNAME, new StringBuilder("バイナリデータ出力メッセージ生成:[").append(actionInfo).append(":").append(formBean).append("]").toString());

		// バイナリデータ出力を実行するForwardMessageを生成
		ForwardMessage forwardMessage =  new BinaryDataForwardMessage(actionInfo, formBean);

		return forwardMessage;
	}

	/**
	 * XML用のForwardMessageを生成
	 *
	 * @param formBean フォームデータ
	 *
	 * @return XML用のForwardMessage.
	 */
	public ForwardMessage getXMLDataForwardMessage(XMLDataFormBean formBean) {

		// Pairs the stored actionInfo with the XML form bean. No lookup is done, so this builder
		// never returns null.
		final String METHODNAME = "getXMLDataForwardMessage";

		XCWebFwLog.log(CLASSNAME, METHODNAME, new StringBuilder("XML出力メッセージ生成:[").append(actionInfo).append(":").append(formBean).append("]").toString());

		// XML出力を実行するForwardMessageを生成
		ForwardMessage forwardMessage =  new XMLDataForwardMessage(actionInfo, formBean);

		return forwardMessage;
	}



}
