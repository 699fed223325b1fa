/*
 * Holds a login's token key and password together with a sliding expiry: updateExpire restarts the
 * window from the current time, and isEnable tests it.
 */
package jp.co.sysarex.apl.cmd.login;

import java.io.Serializable;

/**
 * ログイン情報です。セッション属性 xciot.loginCtx に保持します。
 */
public class LoginContext implements Serializable {

	/** serialVersionUID */
	private static final long serialVersionUID = -3063618520475390718L;

	/** 有効期間(ミリ秒) 30分 */
	private static final long EXPIRE_TIME = 30L * 60L * 1000L;

	/** トークンキー */
	private String tokenKey = null;

	/** パスワード */
	private String password = null;

	/** 有効期限(エポックミリ秒) */
	private long expire = 0;

	/**
	 * トークンキーを設定します。
	 * @param tokenKey トークンキー
	 */
	public void setTokenKey(String tokenKey) {
		this.tokenKey = tokenKey;
	}

	/**
	 * パスワードを設定します。
	 * @param password パスワード
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * 有効期限を現在時刻から延長します。
	 */
	public void updateExpire() {
		this.expire = System.currentTimeMillis() + EXPIRE_TIME;
	}

	/**
	 * 有効期限内か判定します。
	 * @return 有効期限内の場合 true
	 */
	public boolean isEnable() {
		// expire starts at 0, so a new context is not enabled until updateExpire runs; after a
		// call at time T the check holds through T + 1800000 ms inclusive.
		return System.currentTimeMillis() <= expire;
	}
}
