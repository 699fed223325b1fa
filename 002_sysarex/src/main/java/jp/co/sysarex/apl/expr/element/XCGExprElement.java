/*
 * Represents one binary operator node of an expression tree: op holds the operator text and the
 * inherited array list holds the operand nodes, of which only the first two are used. isCheck
 * reports whether op is a supported operator, and toScriptString renders the node and its operands
 * recursively as a call such as OP_PLS(a,b). run evaluates both operands afresh by calling their
 * run methods, then combines the results as op dictates; nothing is cached between calls. An op
 * matching none of the branches makes run return null.
 */
package jp.co.sysarex.apl.expr.element;

import java.math.BigDecimal;

import jp.co.sysarex.apl.expr.exception.XCGExecuteException;

/**
 * APL数式要素.
 *  演算子の要素を表します。
 */
public class XCGExprElement extends XCGElement {

	private static final long serialVersionUID = -8373106999166362087L;

	/** 演算子文字列 */
	public String op = null;

	/**
	 * <pre>
	 * インスタンスを生成します。
	 * </pre>
	 */
	public XCGExprElement() {
		super();
	}
	/**
	 * <pre>
	 * インスタンスを生成します。
	 * </pre>
	 * @param op 演算子文字列
	 */
	public XCGExprElement(String op) {
		super();
		// A null op, as left by the default constructor, never throws in the methods below,
		// because every test is written as literal.equals(op); it just matches no branch.
		this.op = op;
	}

	/**
	 * System Out出力用の文字列を作成します。
	 *
	 * @return 文字列
	 */
	public String toString() {
		// Produces a debug form such as "+{1,2}" for operands whose toString gives 1 and 2; a null
		// op prints as "null".
		StringBuilder sb = new StringBuilder();
		sb.append(op);
		sb.append("{");
		for (int i=0; i<array.size(); i++) {
			XCGElement e = array.get(i);
			if (i!=0) {
				sb.append(",");
			}
			sb.append(e);
		}
		sb.append("}");
		return sb.toString();
	}

	/**
	 * 型チェックします
	 */
	public boolean isCheck() {
		// Accepts exactly the fourteen operator strings that run and toScriptString handle, so a
		// new operator has to be added to all three methods together or they fall out of step.
		boolean result = false;

		// 算術演算子
		if ("+".equals(op) ||
			"-".equals(op) ||
			"*".equals(op) ||
			"/".equals(op) ) {

			result = true;
		}

		// 文字列連結
		else if ("&".equals(op)) {
			result = true;
		}

		// 比較演算子
		else if ("=".equals(op) ||
				"==".equals(op) ||
				"!=".equals(op) ||
				"<>".equals(op) ||
				">".equals(op) ||
				">=".equals(op) ||
				"<".equals(op) ||
				"<=".equals(op) ) {

			result = true;
		}

		// 累乗
		else if ("^".equals(op)) {
			result = true;
		}
		return result;
	}

	/**
	 * <pre>
	 * スクリプト文字列に変換します。
	 * </pre>
	 */
	public String toScriptString() {
		// Both spellings "=" and "==" map to OP_EQ, and both "<>" and "!=" map to OP_NE, so the
		// script form does not keep the spelling. An unknown op yields only the parenthesised
		// operand list.
		StringBuilder sb = new StringBuilder();

		// 算術演算.

		if ("+".equals(op)) {
			sb.append("OP_PLS");
		} else if ("-".equals(op)) {
			sb.append("OP_MIN");
		} else if ("*".equals(op)) {
			sb.append("OP_MLU");
		} else if ("/".equals(op)) {
			sb.append("OP_DIV");
		}

		// 文字列連結

		else if ("&".equals(op)) {
			sb.append("OP_AMP");
		}

		// 比較演算子
		else if ("=".equals(op) || "==".equals(op)) {
			sb.append("OP_EQ");
		} else if ("<>".equals(op) || "!=".equals(op)) {
			sb.append("OP_NE");
		} else if (">".equals(op)) {
			sb.append("OP_GT");
		} else if (">=".equals(op)) {
			sb.append("OP_GE");
		} else if ("<".equals(op)) {
			sb.append("OP_LT");
		} else if ("<=".equals(op)) {
			sb.append("OP_LE");
		}

		// 累乗
		else if ("^".equals(op)) {
			sb.append("OP_POW");
		}
		sb.append("(");

		for (int i=0; i<array.size(); i++) {
			XCGElement e = array.get(i);
			if (i!=0) {
				sb.append(",");
			}

			// Each operand is rendered by its own toScriptString, so every element in the list
			// must be non-null here.
			sb.append(e.toScriptString());
		}
		sb.append(")");

		return sb.toString();
	}

	/**
	 * <pre>
	 * APLを実行します。
	 * </pre>
	 * @param param  共通パラメータ
	 * @return 実行結果
	 */
	public Object run(XCGStmtParam param)
		throws Exception {

			// Stays null when op matches no branch below.
			Object result = null;
		try {

			// 加算
			if ("+".equals(op)) {
				// Each branch follows the same pattern: an XCGExecuteException passes through
				// unchanged, while any other exception is replaced by a generic message naming the
				// operator. One such exception is the index error that occurs when fewer than two
				// operands are present.
				try {
					XCGElement e1 = array.get(0);
					XCGElement e2 = array.get(1);
					// A null operand node gives a null value, which is handed to _toNumber, where
					// its acceptance is decided.
					Object o1 = (e1 != null) ? e1.run(param) : null;
					Object o2 = (e2 != null) ? e2.run(param) : null;
					// The same four flags are passed for all of +, -, * and /; only ^ passes false
					// as the first flag.
					BigDecimal b1 = _toNumber(o1, true, true, true, false);
					BigDecimal b2 = _toNumber(o2, true, true, true, false);
					result = b1.add(b2);
				}
				catch(XCGExecuteException ex) {
					throw ex;
				}
				catch(Exception ex) {
					throw new XCGExecuteException("[" + op + "]演算でエラーが発生しました。");
				}
			}
			// 減算
			else if ("-".equals(op)) {
				try {
					XCGElement e1 = array.get(0);
					XCGElement e2 = array.get(1);
					Object o1 = (e1 != null) ? e1.run(param) : null;
					Object o2 = (e2 != null) ? e2.run(param) : null;
					BigDecimal b1 = _toNumber(o1, true, true, true, false);
					BigDecimal b2 = _toNumber(o2, true, true, true, false);
					result = b1.subtract(b2);
				}
				catch(XCGExecuteException ex) {
					throw ex;
				}
				catch(Exception ex) {
					throw new XCGExecuteException("[" + op + "]演算でエラーが発生しました。");
				}
			}
			// 乗算
			else if ("*".equals(op)) {
				try {
					XCGElement e1 = array.get(0);
					XCGElement e2 = array.get(1);
					Object o1 = (e1 != null) ? e1.run(param) : null;
					Object o2 = (e2 != null) ? e2.run(param) : null;
					BigDecimal b1 = _toNumber(o1, true, true, true, false);
					BigDecimal b2 = _toNumber(o2, true, true, true, false);
					result = b1.multiply(b2);
				}
				catch(XCGExecuteException ex) {
					throw ex;
				}
				catch(Exception ex) {
					throw new XCGExecuteException("[" + op + "]演算でエラーが発生しました。");
				}
			}
			// 除算
			else if ("/".equals(op)) {
				try {
					XCGElement e1 = array.get(0);
					XCGElement e2 = array.get(1);
					Object o1 = (e1 != null) ? e1.run(param) : null;
					Object o2 = (e2 != null) ? e2.run(param) : null;
					BigDecimal b1 = _toNumber(o1, true, true, true, false);
					BigDecimal b2 = _toNumber(o2, true, true, true, false);
					// Keeps 30 decimal places with half-up rounding, so 2/3 gives 0.666…667 with
					// 30 fractional digits. Division by zero raises ArithmeticException, which the
					// generic catch below reports.
					result = b1.divide(b2, 30, BigDecimal.ROUND_HALF_UP);
				}
				catch(XCGExecuteException ex) {
					throw ex;
				}
				catch(Exception ex) {
					throw new XCGExecuteException("[" + op + "]演算でエラーが発生しました。");
				}
			}

			// 文字列連結.
			else if ("&".equals(op)) {
				try {
					XCGElement e1 = array.get(0);
					XCGElement e2 = array.get(1);
					Object o1 = (e1 != null) ? e1.run(param) : null;
					Object o2 = (e2 != null) ? e2.run(param) : null;
					String s1 = _toString(o1);
					String s2 = _toString(o2);

					// 実行時エラー.
					if (s1 == null || s2 == null) {
						throw new XCGExecuteException("&演算で非対応の型を指定しようとしました。");
					}
					result = s1 + s2;
				}
				catch(XCGExecuteException ex) {
					throw ex;
				}
				catch(Exception ex) {
					throw new XCGExecuteException("[" + op + "]演算でエラーが発生しました。");
				}
			}

			else if ("=".equals(op) || "==".equals(op)) {
				try {
					XCGElement e1 = array.get(0);
					XCGElement e2 = array.get(1);
					// Unlike the other branches, the operand nodes are run without a null check.
					Object r1 = e1.run(param);
					Object r2 = e2.run(param);

					// 文字列は大文字小文字は区別しない.
					if (r1 instanceof String && r2 instanceof String) {
						r1 = ((String) r1).toUpperCase();
						r2 = ((String) r2).toUpperCase();
					}
					if (r1 == null && r2 == null) {
						result = true;
					}

					// 数値の場合
					else if (r1 instanceof BigDecimal && r2 instanceof BigDecimal) {
						// compareTo ignores scale, so 1.0 = 1.00 is true, which BigDecimal.equals
						// would reject.
						result = (r1 != null) ? ((BigDecimal)r1).compareTo((BigDecimal)r2) == 0 : false;
					}
					else {
						// Mixed types fall back to equals, so the number 1 compared with the
						// string "1" is false, and a null left side with a non-null right side is
						// false.
						result = (r1 != null) ? r1.equals(r2) : false;
					}
				}
				catch(XCGExecuteException ex) {
					throw ex;
				}
				catch(Exception ex) {
					throw new XCGExecuteException("[" + op + "]演算でエラーが発生しました。");
				}
			}

			// 比較演算子 NE 判定.
			else if ("<>".equals(op) || "!=".equals(op)) {
				try {
					XCGElement e1 = array.get(0);
					XCGElement e2 = array.get(1);
					Object r1 = e1.run(param);
					Object r2 = e2.run(param);

					// 文字列は大文字小文字は区別しない.
					if (r1 instanceof String && r2 instanceof String) {
						r1 = ((String) r1).toUpperCase();
						r2 = ((String) r2).toUpperCase();
					}
					// Mirrors "=": two nulls are equal, so they are not unequal.
					if (r1 == null && r2 == null) {
						result = false;
					}
					// 数値の場合
					else if (r1 instanceof BigDecimal && r2 instanceof BigDecimal) {
						result = (r1 != null) ? ((BigDecimal)r1).compareTo((BigDecimal)r2) != 0 : false;
					}
					else {
						// 通常文字列
						if ("".equals(r2)) {
							result = (r1 == null || r2.equals(r1)) ? false : true;
						}
						else {
							// A null left side against any non-empty right side counts as unequal.
							result = (r1 != null) ? !r1.equals(r2) : true;
						}
					}
				}
				catch(XCGExecuteException ex) {
					throw ex;
				}
				catch(Exception ex) {
					throw new XCGExecuteException("[" + op + "]演算でエラーが発生しました。");
				}
			}
			// 比較演算子 GT 判定.
			else if (">".equals(op)) {
				try {
					XCGElement e1 = array.get(0);
					XCGElement e2 = array.get(1);
					Object o1 = (e1 != null) ? e1.run(param) : null;
					Object o2 = (e2 != null) ? e2.run(param) : null;

					// Only same-type pairs are ordered: numbers by value, strings by their
					// uppercased lexicographic order, and Booleans with true above false. Any
					// mixed or null pair gives false.
					if (o1 instanceof BigDecimal && o2 instanceof BigDecimal) {
						int cmp = ((BigDecimal)o1).compareTo((BigDecimal)o2);
						result = false;
						if (cmp > 0) {
							result = true;
						}
					}
					else if (o1 instanceof String && o2 instanceof String) {
						int cmp = ((String)o1).toUpperCase().compareTo(((String)o2).toUpperCase());
						result = false;
						if (cmp > 0) {
							result = true;
						}
					}
					else if (o1 instanceof Boolean && o2 instanceof Boolean) {
						int cmp = ((Boolean)o1).compareTo((Boolean)o2);
						result = false;
						if (cmp > 0) {
							result = true;
						}
					}
					else {
						result = false;
					}
				}
				catch(XCGExecuteException ex) {
					throw ex;
				}
				catch(Exception ex) {
					throw new XCGExecuteException("[" + op + "]演算でエラーが発生しました。");
				}
			}
			// 比較演算子 GE 判定.
			else if (">=".equals(op)) {
					try {
					XCGElement e1 = array.get(0);
					XCGElement e2 = array.get(1);
					Object o1 = (e1 != null) ? e1.run(param) : null;
					Object o2 = (e2 != null) ? e2.run(param) : null;
					if (o1 instanceof BigDecimal && o2 instanceof BigDecimal) {
						int cmp = ((BigDecimal)o1).compareTo((BigDecimal)o2);
						result = false;
						if (cmp >= 0) {
							result = true;
						}
					}
					else if (o1 instanceof String && o2 instanceof String) {
						int cmp = ((String)o1).toUpperCase().compareTo(((String)o2).toUpperCase());
						result = false;
						if (cmp >= 0) {
							result = true;
						}
					}
					else if (o1 instanceof Boolean && o2 instanceof Boolean) {
						int cmp = ((Boolean)o1).compareTo((Boolean)o2);
						result = false;
						if (cmp >= 0) {
							result = true;
						}
					}
					// Null-Null は 等しい.
					else if (o1 == null && o2 == null) {
						result = true;
					}
					else {
						result = false;
					}
				}
				catch(XCGExecuteException ex) {
					throw ex;
				}
				catch(Exception ex) {
					throw new XCGExecuteException("[" + op + "]演算でエラーが発生しました。");
				}
			}

			// 比較演算子 LT 判定.
			else if ("<".equals(op)) {
				try {
					XCGElement e1 = array.get(0);
					XCGElement e2 = array.get(1);
					Object o1 = (e1 != null) ? e1.run(param) : null;
					Object o2 = (e2 != null) ? e2.run(param) : null;
					if (o1 instanceof BigDecimal && o2 instanceof BigDecimal) {
						int cmp = ((BigDecimal)o1).compareTo((BigDecimal)o2);
						result = false;
						if (cmp < 0) {
							result = true;
						}
					}
					else if (o1 instanceof String && o2 instanceof String) {
						int cmp = ((String)o1).toUpperCase().compareTo(((String)o2).toUpperCase());
						// Uses the same case-insensitive ordering as the other comparisons, so "a"
						// < "B" is true.
						result = (cmp < 0) ? true : false;
					}
					else if (o1 instanceof Boolean && o2 instanceof Boolean) {
						int cmp = ((Boolean)o1).compareTo((Boolean)o2);
						result = false;
						if (cmp < 0) {
							result = true;
						}
					}
					else {
						result = false;
					}
				}
				catch(XCGExecuteException ex) {
					throw ex;
				}
				catch(Exception ex) {
					throw new XCGExecuteException("[" + op + "]演算でエラーが発生しました。");
				}
			}
			// 比較演算子 LE 判定.
			else if ("<=".equals(op)) {
				try {
					XCGElement e1 = array.get(0);
					XCGElement e2 = array.get(1);
					Object o1 = (e1 != null) ? e1.run(param) : null;
					Object o2 = (e2 != null) ? e2.run(param) : null;
					if (o1 instanceof BigDecimal && o2 instanceof BigDecimal) {
						int cmp = ((BigDecimal)o1).compareTo((BigDecimal)o2);
						result = false;
						if (cmp <= 0) {
							result = true;
						}
					}
					else if (o1 instanceof String && o2 instanceof String) {
						int cmp = ((String)o1).toUpperCase().compareTo(((String)o2).toUpperCase());
						result = false;
						if (cmp <= 0) {
							result = true;
						}
					}
					else if (o1 instanceof Boolean && o2 instanceof Boolean) {
						int cmp = ((Boolean)o1).compareTo((Boolean)o2);
						result = false;
						if (cmp <= 0) {
							result = true;
						}
					}
					// Null-Null は 等しい.
					else if (o1 == null && o2 == null) {
						result = true;
					}
					else {
						result = false;
					}
				}
				catch(XCGExecuteException ex) {
					throw ex;
				}
				catch(Exception ex) {
					throw new XCGExecuteException("[" + op + "]演算でエラーが発生しました。");
				}
			}

			// 累乗
			else if ("^".equals(op)) {
				try {
					XCGElement e1 = array.get(0);
					XCGElement e2 = array.get(1);
					Object o1 = (e1 != null) ? e1.run(param) : null;
					Object o2 = (e2 != null) ? e2.run(param) : null;
					// The exponent is cut to an int by intValue, so 2 ^ 3.7 gives 8. A negative
					// exponent makes BigDecimal.pow throw ArithmeticException, which is reported
					// through the generic message.
					BigDecimal b1 = _toNumber(o1, false, true, true, false);
					BigDecimal b2 = _toNumber(o2, false, true, true, false);
					result = b1.pow(b2.intValue());
				}
				catch(XCGExecuteException ex) {
					throw ex;
				}
				catch(Exception ex) {
					throw new XCGExecuteException("[" + op + "]演算でエラーが発生しました。");
				}
			}

		}
		catch(Exception ex) {
			// Rethrows unchanged; the branch-level handlers have already converted unexpected
			// errors into XCGExecuteException.
			throw ex;
		}
		return result;
	}
}
