/*
 * Evaluates a conditional: the control expression in expr picks which of the first two argument
 * elements is run, and only that branch is evaluated. expr must be set, by setExpr or direct
 * assignment, before toScriptString, getCellReference or run is called, because each of them
 * dereferences it.
 */
package jp.co.sysarex.apl.expr.element;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * IF文に対する関数計算式要素クラス
 */
public class XCGFunctionIfElement extends XCGElement {

	private static final long serialVersionUID = 6480797160331359572L;

	/**
	 * 関数名
	 */
	public String funcName = null;

	/**
	 * 制御式
	 */
	public XCGElement expr = null;

	/**
	 * 制御式を設定します。
	 * @param node 制御式
	 */
	public void setExpr(XCGElement node) {
		this.expr = node;
	}

	/**
	 * デフォルトコンストラクタ
	 */
	public XCGFunctionIfElement() {
	}

	/**
	 * コンストラクタ
	 * 
	 * @param funcName 関数名
	 */
	public XCGFunctionIfElement(String funcName) {
		this.funcName = funcName;
	}

	/**
	 * 現在のインスタンスの文字列表現を取得します。
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.funcName).append("{");
		for (int i = 0; i < this.array.size(); i++) {
			XCGElement e = this.array.get(i);
			if (i != 0) {
				sb.append(",");
			}
			sb.append(e);
		}
		sb.append("}");
		return sb.toString();
	}

	/**
	 * スクリプト内のインスタンスの文字列表現を取得します。
	 */
	public String toScriptString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.funcName).append("(");
		sb.append(this.expr.toScriptString());
		for (int i = 0; i < this.array.size(); i++) {
			XCGElement e = this.array.get(i);
			sb.append(",");
			// Each branch is written as a function(){ return ...; } wrapper after the condition,
			// so the branches stay deferred in the script form.
			sb.append("function(){");
			sb.append(" return ");
			sb.append(e.toScriptString());
			sb.append("; }");
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * ローカル参照インスタンスを取得します。
	 * 
	 * @return 現在のインスタンスが参照しているXCGEnvElementインスタンスを返します。
	 */
	@Override
	public XCGEnvElement[] getCellReference() {
		ArrayList<XCGEnvElement> resultArray = new ArrayList<XCGEnvElement>();
		resultArray.addAll(Arrays.asList(super.getCellReference()));
		// References from the condition are appended after those of the branch arguments, without
		// removing duplicates, so callers see every cell the whole expression reads.
		resultArray.addAll(Arrays.asList(this.expr.getCellReference()));
		return resultArray.toArray(new XCGEnvElement[resultArray.size()]);
	}

	/**
	 * 現在のインスタンスの実行結果を取得します。
	 * 
	 * @param param XCGStmtParamオブジェクト
	 * @return 現在のインスタンスの実行結果
	 */
	@Override
	public Object run(XCGStmtParam param) throws Exception {
		Object result = true;
		XCGElement e = this.expr;
		// Both branch elements are fetched before the condition runs, so fewer than two arguments
		// throws even if only one branch would be taken.
		XCGElement res1 = this.array.get(0);
		XCGElement res2 = this.array.get(1);
		Object res = e.run(param);
		if (res == null) {
			result = null;
		}
		// A Boolean selects the branch directly. A BigDecimal counts as false only when compareTo
		// zero is 0, so 0.00 picks the second branch and -1 picks the first. A null condition
		// returns null, and any other type leaves the initial value true.
		if (res instanceof Boolean) {
			if (((Boolean)res).booleanValue()) {
				result = res1.run(param);
			} else {
				result = res2.run(param);
			}
		} else if (res instanceof BigDecimal) {
			BigDecimal exp = (BigDecimal)res;
			if (exp.compareTo(BigDecimal.ZERO) == 0) {
				result = res2.run(param);
			} else {
				result = res1.run(param);
			}
		}
		return result;
	}

};
