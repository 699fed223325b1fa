/*
 * Marks a command result that ends with an HTTP redirect. It adds the target path to the request
 * information and form data held by the base class.
 */
package jp.co.sysarex.xc.webfw.ctrl.forward;

import jp.co.sysarex.xc.webfw.ctrl.ActionInfo;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;

/**
 * {@code RedirectForwardMessage} リダイレクトを実行する情報.<br>
 * <br>
 * 以下のような情報で構成される。<br>
 * <ol>
 *  <li>redirectPath : リダイレクトパス</li>
 * </ol>
 */
public class RedirectForwardMessage extends ViewForwardMessage {

	/** シリアライズキー */
	private static final long serialVersionUID = 1L;

	/** リダイレクトパス */
	private String redirectPath = null;

	/**
	 * コンストラクタ
	 *
	 * @param actionInfo リクエスト情報
	 * @param formBean フォームデータ
	 */
	protected RedirectForwardMessage(ActionInfo actionInfo, FormBean formBean) {
		super(actionInfo, formBean);
	}

	/**
	 * @return the redirectPath
	 */
	public String getRedirectPath() {
		// Null until setRedirectPath is called, because the constructor takes no path.
		return redirectPath;
	}

	/**
	 * @param redirectPath リダイレクトパスを設定
	 */
	public void setRedirectPath(String redirectPath) {
		// Stored unchanged; nothing here adds a context path or query string to it.
		this.redirectPath = redirectPath;
	}

}
