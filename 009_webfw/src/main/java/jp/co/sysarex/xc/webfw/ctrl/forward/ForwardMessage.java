package jp.co.sysarex.xc.webfw.ctrl.forward;

import java.io.Serializable;

import jp.co.sysarex.xc.webfw.ctrl.ActionInfo;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;

/**
 * {@code ForwardMessage} 次画面を出力する情報.<br>
 */
public class ForwardMessage implements Serializable {

	/** シリアライズキー */
	private static final long serialVersionUID = 1L;

	protected ActionInfo actionInfo = null;

	protected FormBean formBean = null;

	/**
	 * コンストラクタ
	 *
	 * @param actionInfo リクエスト情報
	 * @param formBean フォームデータ
	 */
	protected ForwardMessage(ActionInfo actionInfo, FormBean formBean) {
		// Both values are stored as given and either may be null; ForwardMessageManager builds
		// redirect messages with a null action info.
		this.actionInfo = actionInfo;
		this.formBean = formBean;

	}

	/**
	 * @return the formBean
	 */
	public FormBean getFormBean() {
		return formBean;
	}

}
