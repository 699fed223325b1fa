/*
 * Common parent of the results that end a command by writing a response, passing the request
 * information and form bean up to ForwardMessage.
 */
package jp.co.sysarex.xc.webfw.ctrl.forward;

import jp.co.sysarex.xc.webfw.ctrl.ActionInfo;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;

/**
 * {@code ViewForwardMessage} 画面(レスポンス)を出力する情報.<br>
 * <br>
 * このクラスを継承したメッセージを受け取るとコマンドの実行を終了し、レスポンスを出力する。
 */
public class ViewForwardMessage extends ForwardMessage {

	/** シリアライズキー */
	private static final long serialVersionUID = 1L;

	/**
	 * コンストラクタ
	 *
	 * @param actionInfo リクエスト情報
	 * @param formBean フォームデータ
	 */
	protected ViewForwardMessage(ActionInfo actionInfo, FormBean formBean) {
		// Protected, so only subclasses and code in this package can create one.
		super(actionInfo, formBean);
	}

}
