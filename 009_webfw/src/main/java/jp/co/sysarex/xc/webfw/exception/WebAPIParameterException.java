package jp.co.sysarex.xc.webfw.exception;

/**
 * {@code WebAPIParameterException} WEB API 利用時に入力エラーがあった場合の例外.<br>
 */
public class WebAPIParameterException extends Exception  {

	/** シリアライズキー */
	private static final long serialVersionUID = 1L;

	/**
	 * コンストラクタ
	 */
	public WebAPIParameterException() {
		// Checked exception, so callers must catch or declare it.
		super();
	}

	/**
	 * メッセージ出力版
	 *
	 * @param message
	 */
	public WebAPIParameterException(String message) {
		super(message);
	}

}
