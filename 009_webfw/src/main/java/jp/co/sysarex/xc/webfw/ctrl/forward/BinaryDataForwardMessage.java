/*
 * Marks a command result as a binary response, carrying a BinaryDataFormBean that decides what is
 * sent. The parameter type means only that bean type can be attached.
 */
package jp.co.sysarex.xc.webfw.ctrl.forward;

import jp.co.sysarex.xc.webfw.ctrl.ActionInfo;
import jp.co.sysarex.xc.webfw.ctrl.BinaryDataFormBean;

/**
 * {@code BinaryDataForwardMessage} バイナリデータ(ファイル)を出力する情報.<br>
 * <br>
 * 出力内容は{@link BinaryDataFormBean}で指定する。
 */
public class BinaryDataForwardMessage extends ViewForwardMessage {

	/** シリアライズキー */
	private static final long serialVersionUID = 1L;

	/**
	 * コンストラクタ
	 *
	 * @param actionInfo リクエスト情報
	 * @param formBean バイナリデータのフォームデータ
	 */
	protected BinaryDataForwardMessage(ActionInfo actionInfo, BinaryDataFormBean formBean) {
		// Protected, so commands do not build this directly; the tests get one through
		// ForwardMessageManager.getBinaryDataForwardMessage.
		super(actionInfo, formBean);
	}

}
