package jp.co.sysarex.apl.expr.element;

/**
 * NULL値を返します。
 *
 */
public class XCGNullElement extends XCGElement {
	private static final long serialVersionUID = 1515087988435976577L;
	
	/**
	 * スクリプト内の文字列に変換して返します。
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Follows the name{} form the other elements use in toString.
		sb.append("null{}");
		return sb.toString();
	}
	
	/**
	 * スクリプトファイル形式の文字列に変換して返します。
	 */
	public String toScriptString()  {
		return "null";
	}
	
	/**
	 * コンストラクターです。
	 */
	public XCGNullElement() {
	}

	/**
	 * 処理を実行します。
	 * @param param 実行時の共通パラメータです。
	 * @return 実行結果が返されます。
	 * @exception Exception 実行時例外が発生した場合にスローされます。
	 */
	public Object run(XCGStmtParam param) throws Exception {
		// Evaluates to Java null rather than to an element or value object.
		return null;
	}
}
