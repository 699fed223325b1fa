/*
 * Evaluates spreadsheet-style aggregate functions over its argument elements, choosing the
 * function by comparing funcName with fixed names inside run. Each argument element is run with
 * the same XCGStmtParam. A result that is an ArrayList is walked entry by entry, and any other
 * result is treated as one value. Numeric functions convert through the inherited _toNumber and
 * skip values for which it returns null; the counting functions use _toString or the inherited
 * _ifFuncExpr matcher instead. Failures other than XCGExecuteException are replaced by an
 * XCGExecuteException naming the function, and an unknown funcName makes run return null.
 */
package jp.co.sysarex.apl.expr.element;

import java.math.BigDecimal;
import java.util.ArrayList;

import jp.co.sysarex.apl.expr.exception.XCGExecuteException;

/**
 * 配列に対する関数計算式要素クラス
 */
public class XCGFunctionArrayElement extends XCGFunctionElement {

	private static final long serialVersionUID = 4190155045739728747L;

	/**
	 * 関数名
	 */
	public String funcName = null;

	/**
	 * デフォルトコンストラクタ
	 */
	public XCGFunctionArrayElement() {
	}

	/**
	 * コンストラクタ
	 * 
	 * @param funcName 関数名
	 */
	public XCGFunctionArrayElement(String funcName) {
		// Stores the name that run compares against; the comparisons are exact and case-sensitive,
		// and a null name matches nothing, so run then returns null.
		this.funcName = funcName;
	}

	/**
	 * 現在のインスタンスの文字列表現を取得します。
	 */
	@Override
	public String toString() {
		// Debug form: the name, then each argument's own toString joined by commas inside braces;
		// unlike toScriptString it does not mark environment references.
		StringBuilder sb = new StringBuilder();
		sb.append(this.funcName);
		sb.append("{");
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
		// Script form uses parentheses, and each argument that is an XCGEnvElement is wrapped as
		// {ref:...} so it is written as a reference; with no arguments the output is just the name
		// followed by ().
		StringBuilder sb = new StringBuilder();
		sb.append(this.funcName);
		sb.append("(");
		for (int i = 0; i < this.array.size(); i++) {
			XCGElement e = this.array.get(i);
			if (i != 0) {
				sb.append(",");
			}
			if (e instanceof XCGEnvElement) {
				sb.append("{ref:");
				sb.append(e.toScriptString());
				sb.append("}");
			} else {
				sb.append(e.toScriptString());
			}
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * 現在のインスタンスの実行結果を取得します。
	 * 
	 * @param param XCGStmtParamオブジェクト
	 * @return 現在のインスタンスの実行結果
	 */
	@Override
	public Object run(XCGStmtParam param) throws Exception {
		try {

			// The sum starts at zero, so arguments with no convertible value give 0 rather than an
			// error; e.g. an argument 2 plus a list whose entries convert to 3, null and 4 gives
			// 9.
			if ("CXSum".equals(this.funcName)) {
				try {
					BigDecimal result = BigDecimal.ZERO;
					for (XCGElement e : this.array) {
						Object res = e.run(param);
						if (res instanceof ArrayList<?>) {
							ArrayList<?> array = (ArrayList<?>)res;
							for (int i = 0; i < array.size(); i++) {
								Object val = array.get(i);
								BigDecimal num = this._toNumber(val, false, true, true, false);
								if (num == null) {
									continue;
								}
								result = result.add(num);
							}
						} else {
							BigDecimal num = this._toNumber(res, false, true, true, false);
							if (num == null) {
								continue;
							}
							result = result.add(num);
						}
					}
					return result;
				} catch (XCGExecuteException ex) {
					throw ex;
				} catch (Exception ex) {
					// Any other exception, such as a runtime error while running an argument, is
					// replaced by this message without attaching the original cause.
					throw new XCGExecuteException("sum関数でエラーが発生しました。");
				}
			}
			if ("CXMax".equals(this.funcName)) {
				try {
					// result stays null until the first convertible value seeds it; compareTo
					// ignores scale, so 2.0 and 2.00 tie and the earlier one is kept.
					BigDecimal result = null;
					for (XCGElement e : this.array) {
						Object res = e.run(param);
						if (res instanceof ArrayList<?>) {
							ArrayList<?> array = (ArrayList<?>)res;
							for (int i = 0; i < array.size(); i++) {
								Object val = array.get(i);
								BigDecimal num = this._toNumber(val, false, true, true, false);
								if (num == null) {
									continue;
								}
								if (result == null) {
									result = num;
								} else if (num.compareTo(result) > 0) {
									result = num;
								}
							}
						} else {
							BigDecimal num = this._toNumber(res, false, true, true, false);
							if (num == null) {
								continue;
							}
							if (result == null) {
								result = num;
							} else if (num.compareTo(result) > 0) {
								result = num;
							}
						}
					}
					// If no argument yields a convertible value, including when there are no
					// arguments, this is an error rather than a default.
					if (result == null) {
						throw new XCGExecuteException("max関数でエラーが発生しました。");
					}
					return result;
				} catch (XCGExecuteException ex) {
					throw ex;
				} catch (Exception ex) {
					throw new XCGExecuteException("max関数でエラーが発生しました。");
				}
			}
			if ("CXMin".equals(this.funcName)) {
				try {
					// Mirror of CXMax that replaces on compareTo < 0; e.g. the values 4, 1.5 and 7
					// leave 1.5.
					BigDecimal result = null;
					for (XCGElement e : this.array) {
						Object res = e.run(param);
						if (res instanceof ArrayList<?>) {
							ArrayList<?> array = (ArrayList<?>)res;
							for (int i = 0; i < array.size(); i++) {
								Object val = array.get(i);
								BigDecimal num = this._toNumber(val, false, true, true, false);
								if (num == null) {
									continue;
								}
								if (result == null) {
									result = num;
								} else if (num.compareTo(result) < 0) {
									result = num;
								}
							}
						} else {
							BigDecimal num = this._toNumber(res, false, true, true, false);
							if (num == null) {
								continue;
							}
							if (result == null) {
								result = num;
							} else if (num.compareTo(result) < 0) {
								result = num;
							}
						}
					}
					if (result == null) {
						throw new XCGExecuteException("min関数でエラーが発生しました。");
					}
					return result;
				} catch (XCGExecuteException ex) {
					throw ex;
				} catch (Exception ex) {
					throw new XCGExecuteException("min関数でエラーが発生しました。");
				}
			}
			if ("CXCount".equals(this.funcName)) {
				try {
					BigDecimal result = BigDecimal.ZERO;
					for (XCGElement e : this.array) {
						Object res = e.run(param);
						if (res instanceof ArrayList<?>) {
							ArrayList<?> array = (ArrayList<?>)res;
							for (int i = 0; i < array.size(); i++) {
								Object val = array.get(i);
								// Boolean entries inside a list are skipped before conversion, so
								// they never count; a Boolean returned directly by an argument has
								// no such check and counts if _toNumber converts it.
								if (val instanceof Boolean) continue;
								BigDecimal num = this._toNumber(val, false, true, true, false);
								if (num == null) {
									continue;
								}
								result = result.add(BigDecimal.ONE);
							}
						} else {
							BigDecimal num = this._toNumber(res, false, true, true, false);
							if (num == null) {
								continue;
							}
							result = result.add(BigDecimal.ONE);
						}
					}
					return result;
				} catch (XCGExecuteException ex) {
					throw ex;
				} catch (Exception ex) {
					throw new XCGExecuteException("count関数でエラーが発生しました。");
				}
			}
			// Counts entries whose _toString form is non-empty, without any numeric conversion.
			if ("CXCountA".equals(this.funcName)) {
				try {
					BigDecimal result = BigDecimal.ZERO;
					for (XCGElement e : this.array) {
						Object res = e.run(param);
						if (res instanceof ArrayList<?>) {
							ArrayList<?> array = (ArrayList<?>)res;
							for (int i = 0; i < array.size(); i++) {
								Object val = array.get(i);
								String str = this._toString(val);
								if ("".equals(str)) {
									continue;
								}
								result = result.add(BigDecimal.ONE);
							}
						} else {
							String str = this._toString(res);
							if ("".equals(str)) {
								continue;
							}
							result = result.add(BigDecimal.ONE);
						}
					}
					return result;
				} catch (XCGExecuteException ex) {
					throw ex;
				} catch (Exception ex) {
					throw new XCGExecuteException("counta関数でエラーが発生しました。");
				}
			}
			if ("CXCountIf".equals(this.funcName)) {
				try {
					BigDecimal result = BigDecimal.ZERO;
					// The first argument is the range and the second is the criterion, and any
					// further arguments are ignored; with fewer than two, get throws, and the
					// catch below turns that into the countif error.
					XCGElement e1 = this.array.get(0);
					XCGElement e2 = this.array.get(1);
					Object v1 = e1.run(param);
					Object v2 = e2.run(param);
	
					// The criterion value is turned into a matcher; when _ifFuncExpr gives null,
					// nothing is searched and the count stays 0.
					IfFunctionExpr ifExprElem = this._ifFuncExpr(v2);
					if (ifExprElem != null) {
						// A list range is tested entry by entry; any other value is tested once,
						// so the result is then 0 or 1.
						if (v1 instanceof ArrayList<?>) {
							ArrayList<?> array = (ArrayList<?>)v1;
							for (int i = 0; i < array.size(); i++) {
								Object val = array.get(i);
								if (ifExprElem.search(val)) {
									result = result.add(BigDecimal.ONE);
								}
							}
						} else {
							if (ifExprElem.search(v1)) {
								result = result.add(BigDecimal.ONE);
							}
						}
					}
					return result;
				} catch (XCGExecuteException ex) {
					throw ex;
				} catch (Exception ex) {
					throw new XCGExecuteException("countif関数でエラーが発生しました。");
				}
			}
			if ("CXAverage".equals(this.funcName)) {
				try {
					// sum and count advance together, and only for values that convert, so skipped
					// values affect neither.
					BigDecimal sum = BigDecimal.ZERO;
					BigDecimal count = BigDecimal.ZERO;
					for (XCGElement e : this.array) {
						Object res = e.run(param);
						if (res instanceof ArrayList<?>) {
							ArrayList<?> array = (ArrayList<?>)res;
							for (int i = 0; i < array.size(); i++) {
								Object val = array.get(i);
								BigDecimal num = this._toNumber(val, false, true, true, false);
								if (num == null) {
									continue;
								}
								sum = sum.add(num);
								count = count.add(BigDecimal.ONE);
							}
						} else {
							BigDecimal num = this._toNumber(res, false, true, true, false);
							if (num == null) {
								continue;
							}
							sum = sum.add(num);
							count = count.add(BigDecimal.ONE);
						}
					}
					// If no value converted, the result is 0 instead of a division by zero.
					if (BigDecimal.ZERO.equals(count)) {
						return BigDecimal.ZERO;
					}
					// The quotient keeps 18 decimal places, rounding half up; e.g. a sum of 2 over
					// a count of 3 gives 0.666666666666666667.
					return sum.divide(count, 18, BigDecimal.ROUND_HALF_UP);
				} catch (XCGExecuteException ex) {
					throw ex;
				} catch (Exception ex) {
					throw new XCGExecuteException("average関数でエラーが発生しました。");
				}
			}
			// Inverse test of CXCountA: it counts entries whose _toString form is empty.
			if ("CXCountBlank".equals(this.funcName)) {
				try {
					BigDecimal result = BigDecimal.ZERO;
					for (XCGElement e : this.array) {
						Object res = e.run(param);
						if (res instanceof ArrayList<?>) {
							ArrayList<?> array = (ArrayList<?>)res;
							for (int i = 0; i < array.size(); i++) {
								Object val = array.get(i);
								String str = this._toString(val);
								if (!"".equals(str)) {
									continue;
								}
								result = result.add(BigDecimal.ONE);
							}
						} else {
							String str = this._toString(res);
							if (!"".equals(str)) {
								continue;
							}
							result = result.add(BigDecimal.ONE);
						}
					}
					return result;
				} catch (XCGExecuteException ex) {
					throw ex;
				} catch (Exception ex) {
					throw new XCGExecuteException("countblank関数でエラーが発生しました。");
				}
			}
			// Reached when funcName matches none of the names above, including when it is null.
			return null;
		} catch (Exception ex) {
			throw ex;
		}
	}

};
