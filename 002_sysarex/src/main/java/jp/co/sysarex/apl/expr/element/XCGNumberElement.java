package jp.co.sysarex.apl.expr.element;

import java.math.BigDecimal;

/**
 * 数字値を返します。数字のみを保持します。<br>
 * 保持できる数字の上限と下限、及び小数点以下の桁数の固定は設定されません。<br>
 *
 */
public class XCGNumberElement extends XCGElement {
	private static final long serialVersionUID = 3797494759854441795L;
	/**
	 * The no-argument constructor leaves zero here.
	 */
	public BigDecimal number = BigDecimal.ZERO;
	
	/**
	 * コンストラクターです。
	 */
	public XCGNumberElement() {
	}	
	
	/**
	 * コンストラクターです。
	 * @param num 数字値を指定します。
	 */
	public XCGNumberElement(BigDecimal num) {
		this.number = num;
	}	
	
	/**
	 * コンストラクターです。
	 * @param dbl 数字値を指定します。
	 */
	public XCGNumberElement(double dbl) {
		// new BigDecimal(double) keeps the exact binary value: 0.1 becomes
		// 0.1000000000000000055511151231257827021181583404541015625, and both string forms print
		// every digit.
		this.number = new BigDecimal(dbl);
	}	
	
	/**
	 * スクリプト内の文字列に変換して返します。
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(number);
		return sb.toString();
	}
	
	/**
	 * スクリプトファイル形式の文字列に変換して返します。
	 */
	public String toScriptString()  {
		StringBuilder sb = new StringBuilder();
		sb.append(number);
		return sb.toString();
	}
	
	/**
	 * 処理を実行します。
	 * @param param 実行時の共通パラメータです。
	 * @return 実行結果が返されます。
	 * @exception Exception 実行時例外が発生した場合にスローされます。
	 */
	public Object run(XCGStmtParam param) throws Exception {
		// Returns the same instance on every call.
		return number;
	}
}
