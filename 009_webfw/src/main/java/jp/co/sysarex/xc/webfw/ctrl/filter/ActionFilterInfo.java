/*
 * Serializable holder tying a filter's name and class to the ActionInfo it belongs to. Its fields
 * are public and start as null.
 */
package jp.co.sysarex.xc.webfw.ctrl.filter;

import java.io.Serializable;

import jp.co.sysarex.xc.webfw.ctrl.ActionInfo;

/**
 *  {@code ActionFilter} リクエスト情報に対して前処理を実装するフィルターの情報.<br>
 */
public class ActionFilterInfo implements Serializable {

	/** シリアライズキー */
	private static final long serialVersionUID = 1L;

	public ActionInfo actionInfo = null;

	public String filterName = null;

	public Class<?> filterClass = null;

}
