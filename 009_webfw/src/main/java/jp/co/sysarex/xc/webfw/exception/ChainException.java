package jp.co.sysarex.xc.webfw.exception;

/**
 *  処理チェーンの中で連鎖する例外を定義インターフェイス.
 *
 */
public interface ChainException {

	/**
	 *  例外を追加.
	 */
	public void addException(Exception exception);

	/**
	 * @return Exception
	 */
	public Exception getException();

}
