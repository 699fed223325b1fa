/*
 * Evaluates logical and type-test functions, choosing the behaviour by comparing funcName with
 * fixed names inside run. Arguments are element nodes run against the same XCGStmtParam. and/or
 * flatten ArrayList results and look only at Boolean values, throwing XCGExecuteException when
 * none is found. The IS-style tests and type catch any failure of their argument and return a
 * value instead. not, if, exact and nz turn other failures into an XCGExecuteException naming the
 * function, and an unknown funcName makes run return null.
 */
package jp.co.sysarex.apl.expr.element;

import java.math.BigDecimal;
import java.util.ArrayList;

import jp.co.sysarex.apl.expr.exception.XCGExecuteException;

/**
 * 論理演算関数に対する関数計算式要素クラス
 */
public class XCGFunctionLogicElement extends XCGFunctionElement {

	private static final long serialVersionUID = 4190155045739728747L;

	/**
	 * 関数名
	 */
	public String funcName = null;

	/**
	 * デフォルトコンストラクタ
	 */
	public XCGFunctionLogicElement() {
	}

	/**
	 * コンストラクタ
	 * 
	 * @param funcName 関数名
	 */
	public XCGFunctionLogicElement(String funcName) {
		// Stores the name that run compares against; a null name matches nothing, so run returns
		// null.
		this.funcName = funcName;
	}

	/**
	 * 現在のインスタンスの文字列表現を取得します。
	 */
	@Override
	public String toString() {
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
		StringBuilder sb = new StringBuilder();
		sb.append(this.funcName);
		sb.append("(");
		for (int i = 0; i < this.array.size(); i++) {
			XCGElement e = this.array.get(i);
			if (i != 0) {
				sb.append(",");
			}
			// Arguments that are XCGEnvElement are written as {ref:...} so the script form keeps
			// them as references.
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

			if ("CXAnd".equals(this.funcName)) {
				// result stays null until the first Boolean seeds it, and non-Boolean values are
				// ignored; e.g. the values true, "x", true give true.
				Boolean result = null;
				for (XCGElement e : this.array) {
					Object res = e.run(param);
					if (res instanceof ArrayList<?>) {
						ArrayList<?> array = (ArrayList<?>)res;
						for (int i = 0; i < array.size(); i++) {
							Object val = array.get(i);
							if (!(val instanceof Boolean)) {
								continue;
							}
							Boolean bol = (Boolean)val;
							if (result == null) {
								result = bol;
								// This break ends only the walk of the current list; later
								// arguments are still run, but once result is false nothing sets
								// it back to true.
								if (!result.booleanValue()) break;
							} else {
								if (!bol.booleanValue()) {
									result = false;
									break;
								}
							}
						}
					} else {
						if (!(res instanceof Boolean)) {
							continue;
						}
						Boolean bol = (Boolean)res;
						if (result == null) {
							result = bol;
							// A false scalar argument breaks the outer loop, so later arguments
							// are not run at all.
							if (!result.booleanValue()) break;
						} else {
							if (!bol.booleanValue()) {
								result = false;
								break;
							}
						}
					}
				}
				// If no argument yields a Boolean, including when there are no arguments, this is
				// an error rather than a default.
				if (result == null) {
					throw new XCGExecuteException("and関数でエラーが発生しました。");
				}
				return result;
			}
			// Same walk as CXAnd with true and false swapped: the first true ends the scan of its
			// list, or of all arguments when it is a scalar, and cannot be turned back to false.
			if ("CXOr".equals(this.funcName)) {
				Boolean result = null;
				for (XCGElement e : this.array) {
					Object res = e.run(param);
					if (res instanceof ArrayList<?>) {
						ArrayList<?> array = (ArrayList<?>)res;
						for (int i = 0; i < array.size(); i++) {
							Object val = array.get(i);
							if (!(val instanceof Boolean)) {
								continue;
							}
							Boolean bol = (Boolean)val;
							if (result == null) {
								result = bol;
								if (result.booleanValue()) break;
							} else {
								if (bol.booleanValue()) {
									result = true;
									break;
								}
							}
						}
					} else {
						if (!(res instanceof Boolean)) {
							continue;
						}
						Boolean bol = (Boolean)res;
						if (result == null) {
							result = bol;
							if (result.booleanValue()) break;
						} else {
							if (bol.booleanValue()) {
								result = true;
								break;
							}
						}
					}
				}
				if (result == null) {
					throw new XCGExecuteException("or関数でエラーが発生しました。");
				}
				return result;
			}
			if ("CXTrue".equals(this.funcName)) {
				return new Boolean(true);
			}
			if ("CXFalse".equals(this.funcName)) {
				return new Boolean(false);
			}
			if ("CXNot".equals(this.funcName)) {
				try {
					Boolean result = null;
					XCGElement e1 = this.array.get(0);
					Object res1 = e1.run(param);
					// Only a Boolean argument is accepted; any other value, including null, falls
					// through to the error.
					if (res1 instanceof Boolean) {
						Boolean b = (Boolean)res1;
						result = !b.booleanValue();
						return result;
					}
					throw new XCGExecuteException("not関数でエラーが発生しました。");
				} catch (XCGExecuteException ex) {
					throw ex;
				} catch (Exception ex) {
					throw new XCGExecuteException("not関数でエラーが発生しました。");
				}
			}
			if ("CXIf".equals(this.funcName)) {
				try {
					Object result = null;
					XCGElement e1 = this.array.get(0);
					XCGElement e2 = this.array.get(1);
					Object res1 = e1.run(param);
					// A non-Boolean condition, including null, is an error rather than being
					// treated as false.
					if (res1 instanceof Boolean) {
						Boolean b = (Boolean)res1;
						if (b.booleanValue()) {
							result = e2.run(param);
							return result;
						} else {
							// With no third argument, a false condition yields Boolean.FALSE.
							if (this.array.size() >= 3) {
								XCGElement e3 = this.array.get(2);
								result = e3.run(param);
								return result;
							} else {
								result = Boolean.FALSE;
								return result;
							}
						}
					}
					throw new XCGExecuteException("if関数でエラーが発生しました。");
				} catch (XCGExecuteException ex) {
					throw ex;
				} catch (Exception ex) {
					throw new XCGExecuteException("if関数でエラーが発生しました。");
				}
			}
			// The argument's value is discarded; only whether running it throws matters, so any
			// exception gives true and a normal return, even null, gives false.
			if ("CXIsError".equals(this.funcName)) {
				Object result = null;
				try {
					XCGElement e1 = this.array.get(0);
					e1.run(param);
					result = false;
					return result;
				} catch (XCGExecuteException ex) {
					result = true;
					return result;
				} catch (Exception ex) {
					result = true;
					return result;
				}
			}
			// Failures while running the argument give false rather than an error, as in the other
			// IS-style tests below.
			if ("CXIsText".equals(this.funcName)) {
				Object result = null;
				try {
					XCGElement e1 = this.array.get(0);
					Object res = e1.run(param);
					result = res instanceof String;
					return result;
				} catch (XCGExecuteException ex) {
					result = false;
					return result;
				} catch (Exception ex) {
					result = false;
					return result;
				}
			}
			if ("CXIsNumber".equals(this.funcName)) {
				Object result = null;
				try {
					XCGElement e1 = this.array.get(0);
					Object res = e1.run(param);
					result = this._isNumber(res);
					return result;
				} catch (XCGExecuteException ex) {
					result = false;
					return result;
				} catch (Exception ex) {
					result = false;
					return result;
				}
			}
			if ("CXIsLogical".equals(this.funcName)) {
				Object result = null;
				try {
					XCGElement e1 = this.array.get(0);
					Object res = e1.run(param);
					result = res instanceof Boolean;
					return result;
				} catch (XCGExecuteException ex) {
					result = false;
					return result;
				} catch (Exception ex) {
					result = false;
					return result;
				}
			}
			// Only a null result counts as blank; an empty String is not null, so it gives false.
			if ("CXIsBlank".equals(this.funcName)) {
				Object result = null;
				try {
					XCGElement e1 = this.array.get(0);
					Object res = e1.run(param);
					result = res == null;
					return result;
				} catch (XCGExecuteException ex) {
					result = false;
					return result;
				} catch (Exception ex) {
					result = false;
					return result;
				}
			}
			// Checks run in this order: _isNumber gives 1, String gives 2, Boolean gives 4 and
			// ArrayList gives 64. A value matching none, including null, leaves result null, and
			// any failure of the argument gives 16.
			if ("CXType".equals(this.funcName)) {
				Object result = null;
				try {
					XCGElement e1 = this.array.get(0);
					Object res1 = e1.run(param);
					if (this._isNumber(res1)) {
						result = new BigDecimal(1);
						return result;
					}
					if (res1 instanceof String) {
						result = new BigDecimal(2);
						return result;
					}
					if (res1 instanceof Boolean) {
						result = new BigDecimal(4);
						return result;
					}
					if (res1 instanceof ArrayList<?>) {
						result = new BigDecimal(64);
					}
					return result;
				} catch (XCGExecuteException ex) {
					result = new BigDecimal(16);
					return result;
				} catch (Exception ex) {
					result = new BigDecimal(16);
					return result;
				}
			}
			if ("CXExact".equals(this.funcName)) {
				try {
					Object result = null;
					XCGElement e1 = this.array.get(0);
					XCGElement e2 = this.array.get(1);
	
					Object r1 = e1.run(param);
					Object r2 = e2.run(param);

					// Two nulls are equal and one null is not; otherwise Object.equals decides, so
					// a BigDecimal never equals a String, and BigDecimal.equals also compares
					// scale, so 1.0 and 1.00 are not exact.
					if (r1 == null && r2 == null) {
						result = true;
						return result;
					}
					result = (r1 != null) ? r1.equals(r2) : false;
					return result;
				} catch (XCGExecuteException ex) {
					throw ex;
				} catch (Exception ex) {
					throw new XCGExecuteException("exact関数でエラーが発生しました。");
				}
			}
			if ("CXNz".equals(this.funcName)) {
				try {
					Object result = null;
					// Only one or two arguments are accepted; other counts throw a bare Exception,
					// which the catch below turns into the nz error. Arguments after the first
					// non-null one are not run, and if all are null the result is null.
					if (this.array.size() < 3 && this.array.size() != 0) {
						// 最初のnullでない値を返す
						for (XCGElement e : this.array) {
							Object res = e.run(param);
							if (res == null) continue;
							result = res;
							break;
						}
						return result;
					}
					throw new Exception();
				} catch (XCGExecuteException ex) {
					throw ex;
				} catch (Exception ex) {
					throw new XCGExecuteException("nz関数でエラーが発生しました。");
				}
			}
			// Reached when funcName matches none of the names above, including when it is null.
			return null;
		} catch (Exception ex) {
			throw ex;
		}
	}

};
