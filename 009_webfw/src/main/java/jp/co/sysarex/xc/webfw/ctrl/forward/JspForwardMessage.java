/*
 * Marks a command result that ends by forwarding to a JSP, and adds the JSP path to the request
 * information and form data held by the base class.
 */
package jp.co.sysarex.xc.webfw.ctrl.forward;

import jp.co.sysarex.xc.webfw.ctrl.ActionInfo;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;

/**
 * {@code JspForwardMessage} JSPを表示する情報.<br>
 * <br>
 * 以下のような情報で構成される。<br>
 * <ol>
 *  <li>viewName : 表示するJSPのパス</li>
 * </ol>
 */
public class JspForwardMessage extends ViewForwardMessage {

	/** シリアライズキー */
	private static final long serialVersionUID = 1L;

	/** JSPのパス */
	private String viewName = null;

	/**
	 * コンストラクタ
	 *
	 * @param actionInfo リクエスト情報
	 * @param formBean フォームデータ
	 */
	protected JspForwardMessage(ActionInfo actionInfo, FormBean formBean) {
		super(actionInfo, formBean);
	}

	/**
	 * @return the viewName
	 */
	public String getViewName() {
		// Returns null until setViewName is called; the constructor does not set a path.
		return viewName;
	}

	/**
	 * @param viewName JSPのパスを設定
	 */
	public void setViewName(String viewName) {
		// Takes the path as given, with no check that it names an existing JSP.
		this.viewName = viewName;
	}

}
