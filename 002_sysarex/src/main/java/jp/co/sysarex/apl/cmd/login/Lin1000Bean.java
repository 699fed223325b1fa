/*
 * Form bean for the login screen that carries only the entered password, kept exactly as set and
 * null until then.
 */
package jp.co.sysarex.apl.cmd.login;

import jp.co.sysarex.xc.webfw.ctrl.FormBean;

/**
 * ログイン画面のBeanです。
 */
public class Lin1000Bean extends FormBean {

	/** serialVersionUID */
	private static final long serialVersionUID = 4517722368049183951L;

	/** パスワード */
	private String password = null;

	/**
	 * パスワードを取得します。
	 * @return パスワード
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * パスワードを設定します。
	 * @param password パスワード
	 */
	public void setPassword(String password) {
		this.password = password;
	}
}
