package jp.co.sysarex.apl.cmd.setup;

/**
 * パスワード再設定画面のBeanです。
 * 項目(パスワード、パスワード(確認)、キーワード)は初期設定画面と同じです。
 */
public class Sup2000Bean extends Sup1000Bean {

	/** serialVersionUID */
	private static final long serialVersionUID = 2206513190473218476L;
}
