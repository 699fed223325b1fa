/*
 * Forward message that carries the ActionCommandInfo of the command to run next, on top of the
 * ActionInfo and FormBean kept by ForwardMessage. ForwardMessageManager builds it and sets the
 * command after construction.
 */
package jp.co.sysarex.xc.webfw.ctrl.forward;

import jp.co.sysarex.xc.webfw.ctrl.ActionInfo;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommandInfo;

/**
 * {@code CommandForwardMessage} コマンドを実行して次画面を出力する情報.<br>
 * <br>
 * コマンド実行で使用される情報
 */
public class CommandForwardMessage extends ForwardMessage {

	/** シリアライズキー */
	private static final long serialVersionUID = 1L;

	/**
	 * Stays null until setCommandInfo is called, so getCommandInfo can return null.
	 */
	private ActionCommandInfo commandInfo = null;

	/**
	 * コンストラクタ
	 *
	 * @param actionInfo リクエスト情報
	 */
	protected CommandForwardMessage(ActionInfo actionInfo, FormBean formBean) {
		super(actionInfo, formBean);

	}

	public ActionCommandInfo getCommandInfo() {
		return commandInfo;
	}

	public void setCommandInfo(ActionCommandInfo commandInfo) {
		this.commandInfo = commandInfo;
	}

}
