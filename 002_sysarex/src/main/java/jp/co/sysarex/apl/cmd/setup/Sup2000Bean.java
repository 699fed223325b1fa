package jp.co.sysarex.apl.cmd.setup;

import jp.co.sysarex.xc.webfw.ctrl.FormBean;

/**
 * パスワード再設定画面のBeanです。
 */
public class Sup2000Bean extends FormBean {

	/** serialVersionUID */
	private static final long serialVersionUID = 2206513190473218476L;

	/** パスワード */
	private String pass1 = null;

	/** パスワード(確認) */
	private String pass2 = null;

	/** キーワード */
	private String keyword = null;

	/**
	 * パスワードを取得します。
	 * @return パスワード
	 */
	public String getPass1() {
		return pass1;
	}

	/**
	 * パスワードを設定します。
	 * @param pass1 パスワード
	 */
	public void setPass1(String pass1) {
		this.pass1 = pass1;
	}

	/**
	 * パスワード(確認)を取得します。
	 * @return パスワード(確認)
	 */
	public String getPass2() {
		return pass2;
	}

	/**
	 * パスワード(確認)を設定します。
	 * @param pass2 パスワード(確認)
	 */
	public void setPass2(String pass2) {
		this.pass2 = pass2;
	}

	/**
	 * キーワードを取得します。
	 * @return キーワード
	 */
	public String getKeyword() {
		return keyword;
	}

	/**
	 * キーワードを設定します。
	 * @param keyword キーワード
	 */
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
}
