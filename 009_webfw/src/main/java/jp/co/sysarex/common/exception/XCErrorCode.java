package jp.co.sysarex.common.exception;

/**
 * エラーコードのインタフェース<br>
 * 画面表示メッセージは言語ファイルの「errorcd.&lt;エラーコード小文字&gt;」から取得する。<br>
 */
public interface XCErrorCode {

	/**
	 * エラーコードを取得する。<br>
	 * @return エラーコード
	 */
	public String getErrorCd();

}
