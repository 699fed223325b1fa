/*
 * Marks a command result whose response body is the string held in an XMLDataFormBean. The
 * constructor's parameter type ensures only that bean type is attached.
 */
package jp.co.sysarex.xc.webfw.ctrl.forward;

import jp.co.sysarex.xc.webfw.ctrl.ActionInfo;
import jp.co.sysarex.xc.webfw.ctrl.XMLDataFormBean;

/**
 * {@code XMLDataForwardMessage} XML(文字列データ)を出力する情報.<br>
 * <br>
 * 出力内容は{@link XMLDataFormBean}で指定する。
 */
public class XMLDataForwardMessage extends ViewForwardMessage {

	/** シリアライズキー */
	private static final long serialVersionUID = 1L;

	/**
	 * コンストラクタ
	 *
	 * @param actionInfo リクエスト情報
	 * @param formBean XMLのフォームデータ
	 */
	protected XMLDataForwardMessage(ActionInfo actionInfo, XMLDataFormBean formBean) {
		// Protected, so subclasses and code in this package are the only ones that can create it.
		super(actionInfo, formBean);
	}

}
