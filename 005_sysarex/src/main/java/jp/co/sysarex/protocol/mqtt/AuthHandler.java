/*
 * Builds the value of an HTTP Proxy-Authorization header for Basic authentication from a stored
 * user ID and password.
 */
package jp.co.sysarex.protocol.mqtt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * プロキシサーバ接続認証(Basic認証)
 */
public class AuthHandler {

	/** ユーザID */
	private String userCd = null;
	/** パスワード */
	private String password = null;

	/**
	 * コンストラクタ
	 * @param userCd ユーザID
	 * @param password パスワード
	 */
	public AuthHandler(String userCd, String password) {
		this.userCd = userCd;
		this.password = password;
	}

	/**
	 * Proxy-Authorization ヘッダの値を返す。
	 * @return "Basic " + BASE64(ユーザID:パスワード)
	 */
	public String getProxyAuthorization() {
		// A null user ID or password counts as empty, so a null password with user "u" encodes
		// "u:".
		String user = (userCd != null) ? userCd : "";
		String pass = (password != null) ? password : "";
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
	}
}
