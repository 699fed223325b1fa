/*
 * Evaluates one built-in numeric function of the expression language over the argument elements
 * held in the inherited array, choosing the function at run time by comparing funcName with a
 * fixed set of names. run evaluates each needed argument with the same XCGStmtParam and converts
 * the results through the inherited _toNumber; the base conversions instead read a BigDecimal or a
 * String directly. The result is a BigDecimal, except for the dec2 conversions, which return a
 * String. toString and toScriptString render the same name and argument list in two text forms.
 * funcName must be set before run is called, because a name that matches no branch makes run
 * return null.
 */
package jp.co.sysarex.apl.expr.element;

import java.math.BigDecimal;

import jp.co.sysarex.apl.expr.exception.XCGExecuteException;

/**
 * CXAbs,CXInt,CXFloor,CXCeiling,CXPower,CXSqrt,CXMod,CXRound,CXRoundUp,CXRoundDown,CXTrunc等の処理を実行します。
 *
 */
public class XCGFunctionMathElement extends XCGFunctionElement {
	private static final long serialVersionUID = 4190155045739728747L;
	/**
	 * Compared case-sensitively with exact names such as CXRound in run; null or any other value
	 * makes run fall through every branch and return null. It is also printed verbatim by both
	 * string forms.
	 */
	public String		funcName = null;	
	
	/**
	 * コンストラクターです。
	 */
	public XCGFunctionMathElement() {
	}	
	
	/**
	 * コンストラクターです。
	 * @param _name 識別名が設定されます
	 */
	public XCGFunctionMathElement(String _name) {
		this.funcName = _name;
	}	
	
	/**
	 * スクリプト内の文字列に変換して返します。
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(funcName);
		sb.append("{");
		// Each argument appears in its own toString form inside braces, separated by commas, so
		// CXAbs with one number argument 5 gives CXAbs{5}.
		for ( int i=0 ; i < array.size() ; i++ ) {
			XCGElement e = array.get(i);
			if ( i != 0 ) {
				sb.append(",");
			}
			sb.append(e);
		}	
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * スクリプトファイル形式の文字列に変換して返します。
	 */
	public String toScriptString()  {
		StringBuilder sb = new StringBuilder();
		sb.append(funcName);
		sb.append("(");
		for ( int i=0 ; i < array.size() ; i++ ) {
			XCGElement e = array.get(i);
			if ( i != 0 ) {
				sb.append(",");
			}
			// An argument that is an XCGEnvElement is wrapped in {ref:...} around its script text;
			// every other argument is written as its plain script text inside the parentheses.
			if (e instanceof XCGEnvElement) {
				sb.append("{ref:");
				sb.append(e.toScriptString());
				sb.append("}");
			}else {
				sb.append(e.toScriptString());
			}
		}	
		sb.append(")");
		return sb.toString();
	}
	
	/**
	 * 処理を実行します。
	 * @param param 実行時の共通パラメータです。
	 * @return 実行結果が返されます。
	 * @exception Exception 実行時例外が発生した場合にスローされます。
	 */
	public Object run(XCGStmtParam param) throws Exception {
		try {
			// Each branch evaluates its arguments left to right before any conversion, inside its
			// own try. An XCGExecuteException from a nested element passes through unchanged. Any
			// other failure, such as a missing argument index, division by zero or a bad number
			// string, is replaced by an XCGExecuteException naming this function, without the
			// original exception attached.
			if ( "CXAbs".equals(funcName) ) {	// abs関数
				try {
					BigDecimal result = BigDecimal.ZERO;
					XCGElement e1 = array.get(0);
					Object res1 = e1.run(param);
					
					BigDecimal v = _toNumber(res1,false,true,true,false);
					
					result = v.abs();
					
					return result;
				} catch (XCGExecuteException ex) {
					throw ex;
				} catch (Exception ex) { 
					throw new XCGExecuteException("abs関数でエラーが発生しました。");
				}
			} else if ( "CXInt".equals(funcName) ) {	// int関数
				try {
					BigDecimal result = BigDecimal.ZERO;
					XCGElement e1 = array.get(0);
					Object res1 = e1.run(param);
					
					BigDecimal v = _toNumber(res1,false,true,true,false);
					// ROUND_FLOOR moves toward negative infinity, so 2.7 gives 2 and -2.5 gives
					// -3, unlike plain truncation.
					result = v.setScale(0, BigDecimal.ROUND_FLOOR);
					
					return result;
				} catch (XCGExecuteException ex) {
					throw ex;
				} catch (Exception ex) { 
					throw new XCGExecuteException("int関数でエラーが発生しました。");
				}
			} else if ( "CXMod".equals(funcName) ) {	// mod関数
				try {
					Object result = BigDecimal.ZERO;
					XCGElement e1 = array.get(0);
					XCGElement e2 = array.get(1);
					Object res1 = e1.run(param);
					Object res2 = e2.run(param);
					
					BigDecimal b1 = _toNumber(res1,false,true,true,false);
					BigDecimal b2 = _toNumber(res2,false,true,true,false);
					
					// remainder keeps the sign of the dividend: mod(-7,3) gives -1 and mod(7,-3)
					// gives 1. A zero divisor throws and is reported as a mod error.
					result = b1.remainder(b2);
					return result;
				} catch (XCGExecuteException ex) {
					throw ex;
				} catch (Exception ex) { 
					throw new XCGExecuteException("mod関数でエラーが発生しました。");
				}
			} else if ( "CXFloor".equals(funcName) ) {	// floor関数
				try {
					BigDecimal result = BigDecimal.ZERO;
					XCGElement e1 = array.get(0);
					XCGElement e2 = array.get(1);
					Object res1 = e1.run(param);
					Object res2 = e2.run(param);
					
					BigDecimal b1 = _toNumber(res1,false,true,true,false);
					BigDecimal b2 = _toNumber(res2,false,true,true,false);
					
					// Rounds the first argument down to a multiple of the second: floor(17,5)
					// divides to 3.4, floors to 3 and multiplies back to 15, while floor(-17,5)
					// gives -4 and then -20. A zero second argument throws in divide.
					result = b1.divide(b2, 0, BigDecimal.ROUND_FLOOR);
					result = result.multiply(b2);
					
					return result;
				} catch (XCGExecuteException ex) {
					throw ex;
				} catch (Exception ex) { 
					throw new XCGExecuteException("floor関数でエラーが発生しました。");
				}
			} else if ( "CXCeiling".equals(funcName) ) {	// ceiling関数
				try {
					BigDecimal result = BigDecimal.ZERO;
					XCGElement e1 = array.get(0);
					XCGElement e2 = array.get(1);
					Object res1 = e1.run(param);
					Object res2 = e2.run(param);
					
					BigDecimal b1 = _toNumber(res1,false,true,true,false);
					BigDecimal b2 = _toNumber(res2,false,true,true,false);

					// Same scheme rounding toward positive infinity: ceiling(17,5) gives 3.4, then
					// 4, then 20, and ceiling(-17,5) gives -3, then -15.
					result = b1.divide(b2, 0, BigDecimal.ROUND_CEILING);
					result = result.multiply(b2);
					
					return result;
				} catch (XCGExecuteException ex) {
					throw ex;
				} catch (Exception ex) { 
					throw new XCGExecuteException("ceiling関数でエラーが発生しました。");
				}
			} else if ( "CXTrunc".equals(funcName) ) {	// trunc関数 ex)  151.835 = trunc(151.835,3)
				try {
					Object result = BigDecimal.ZERO;
					XCGElement e1 = array.get(0);
					Object res1 = e1.run(param);
					
					Object res2 = BigDecimal.ZERO;
					// The digit count is optional here, unlike in the other rounding branches, and
					// defaults to zero, so trunc(151.835) gives 151.
					if ( array.size() >= 2 ) {
						XCGElement e2 = array.get(1);
						res2 = e2.run(param);
					}
					
					BigDecimal b1 = _toNumber(res1,false,true,true,false);
					BigDecimal b2 = _toNumber(res2,false,true,true,false);

					// The digit count goes through intValue, so a fractional count such as 1.9
					// acts as 1.
					if ( b2.intValue() < 0 ) {
						BigDecimal divide = null;
						
						// A negative count truncates left of the decimal point: trunc(151.835,-2)
						// divides by 100 to 1.5 (one decimal, rounded down), drops the fraction to
						// 1 and multiplies back to 100, and setScale(0) then leaves 100.
						divide = BigDecimal.TEN.pow(b2.abs().intValue());
						b1 = b1.divide(divide,1, BigDecimal.ROUND_DOWN);

						b1 = b1.setScale(0, BigDecimal.ROUND_DOWN);
						b1 = b1.multiply(divide);
						b2 = BigDecimal.ZERO;
					}		
					
					// ROUND_DOWN drops digits toward zero, so -151.835 with a count of 2 gives
					// -151.83. A count larger than the current scale only appends zeros.
					result = b1.setScale(b2.intValue(), BigDecimal.ROUND_DOWN);
					
					return result;
				} catch (XCGExecuteException ex) {
					throw ex;
				} catch (Exception ex) { 
					throw new XCGExecuteException("trunc関数でエラーが発生しました。");
				}
			} else if ( "CXPower".equals(funcName) ) {	// power関数
				try {
					Object result = BigDecimal.ZERO;
					XCGElement e1 = array.get(0);
					XCGElement e2 = array.get(1);
					Object res1 = e1.run(param);
					Object res2 = e2.run(param);
					
					BigDecimal b1 = _toNumber(res1,false,true,true,false);
					BigDecimal b2 = _toNumber(res2,false,true,true,false);
					
					// The exponent is truncated through intValue, so power(2,3.9) gives 8.
					// BigDecimal.pow throws for a negative exponent, which surfaces as a power
					// error.
					result = b1.pow(b2.intValue());
					
					return result;
				} catch (XCGExecuteException ex) {
					throw ex;
				} catch (Exception ex) { 
					throw new XCGExecuteException("power関数でエラーが発生しました。");
				}
			} else if ( "CXSqrt".equals(funcName) ) {	// sqrt関数
				try {
					Object result = BigDecimal.ZERO;
					XCGElement e1 = array.get(0);
					Object res1 = e1.run(param);
					
					BigDecimal b1 = _toNumber(res1,false,true,true,false);
					
					// The root is taken in double precision, and new BigDecimal(double) keeps the
					// double's full binary expansion, so sqrt(2) yields many more digits than the
					// double prints. A negative input gives NaN, which the BigDecimal constructor
					// rejects, so it is reported as a sqrt error.
					result = new BigDecimal(Math.sqrt(b1.doubleValue()));
					return result;
				} catch (XCGExecuteException ex) {
					throw ex;
				} catch (Exception ex) { 
					throw new XCGExecuteException("sqrt関数でエラーが発生しました。");
				}
			} else if ( "CXRound".equals(funcName) ) {	// round関数 ex)  151.84 = round(151.835,2),  152 = round(151.835,0),  150 = round(151.835,-1)
				try {
					Object result = BigDecimal.ZERO;
					XCGElement e1 = array.get(0);
					XCGElement e2 = array.get(1);
					Object res1 = e1.run(param);
					Object res2 = e2.run(param);
					
					BigDecimal b1 = _toNumber(res1,false,true,true,false);
					BigDecimal b2 = _toNumber(res2,false,true,true,false);

					if ( b2.intValue() < 0 ) {
						BigDecimal divide = null;
						
						divide = BigDecimal.TEN.pow(b2.abs().intValue());
						// The intermediate division keeps only one decimal, rounded down, before
						// HALF_UP is applied, so round(154.99,-1) gives 15.4, then 15, then 150.
						b1 = b1.divide(divide,1, BigDecimal.ROUND_DOWN);

						b1 = b1.setScale(0, BigDecimal.ROUND_HALF_UP);
						b1 = b1.multiply(divide);
						b2 = BigDecimal.ZERO;
					}		
					
					// ROUND_HALF_UP moves ties away from zero: round(2.5,0) gives 3 and
					// round(-2.5,0) gives -3.
					result = b1.setScale(b2.intValue(), BigDecimal.ROUND_HALF_UP);

					return result;
				} catch (XCGExecuteException ex) {
					throw ex;
				} catch (Exception ex) { 
					throw new XCGExecuteException("round関数でエラーが発生しました。");
				}
			} else if ( "CXRoundUp".equals(funcName) ) {	// roundup関数
				try {
					Object result = BigDecimal.ZERO;
					XCGElement e1 = array.get(0);
					XCGElement e2 = array.get(1);
					Object res1 = e1.run(param);
					Object res2 = e2.run(param);
					
					BigDecimal b1 = _toNumber(res1,false,true,true,false);
					BigDecimal b2 = _toNumber(res2,false,true,true,false);
					
					if ( b2.intValue() < 0 ) {
						BigDecimal divide = null;
						
						divide = BigDecimal.TEN.pow(b2.abs().intValue());
						b1 = b1.divide(divide,1, BigDecimal.ROUND_UP);

						// UP moves away from zero: roundup(151.835,-1) gives 15.2, then 16, then
						// 160.
						b1 = b1.setScale(0, BigDecimal.ROUND_UP);
						b1 = b1.multiply(divide);
						b2 = BigDecimal.ZERO;
					}
						
					// ROUND_UP moves away from zero whenever digits are dropped:
					// roundup(151.831,2) gives 151.84 and roundup(-1.21,1) gives -1.3.
					result = b1.setScale(b2.intValue(), BigDecimal.ROUND_UP);
					return result;
				} catch (XCGExecuteException ex) {
					throw ex;
				} catch (Exception ex) { 
					throw new XCGExecuteException("roundup関数でエラーが発生しました。");
				}
			} else if ( "CXRoundDown".equals(funcName) ) {	// rounddown関数
				try {
					Object result = BigDecimal.ZERO;
					XCGElement e1 = array.get(0);
					XCGElement e2 = array.get(1);
					Object res1 = e1.run(param);
					Object res2 = e2.run(param);
					
					BigDecimal b1 = _toNumber(res1,false,true,true,false);
					BigDecimal b2 = _toNumber(res2,false,true,true,false);

					if ( b2.intValue() < 0 ) {
						BigDecimal divide = null;
						
						divide = BigDecimal.TEN.pow(b2.abs().intValue());
						// Same steps as the negative case of trunc, but this branch requires the
						// second argument: rounddown(-151.835,-1) gives -15.1, then -15, then
						// -150.
						b1 = b1.divide(divide,1, BigDecimal.ROUND_DOWN);

						b1 = b1.setScale(0, BigDecimal.ROUND_DOWN);
						b1 = b1.multiply(divide);
						b2 = BigDecimal.ZERO;
					}		
					
					result = b1.setScale(b2.intValue(), BigDecimal.ROUND_DOWN);

					return result;
				} catch (XCGExecuteException ex) {
					throw ex;
				} catch (Exception ex) { 
					throw new XCGExecuteException("rounddown関数でエラーが発生しました。");
				}
			} else if ( "CXSin".equals(funcName) ) {	// sin関数
				try {
					BigDecimal result = BigDecimal.ZERO;
					XCGElement e1 = array.get(0);
					Object res1 = e1.run(param);
					
					BigDecimal b1 = _toNumber(res1,false,true,true,false);
					
					// The trigonometric branches take the argument in radians and compute in
					// double, so results carry double rounding error; for example, sin of pi comes
					// out as a tiny non-zero value rather than 0.
					result = new BigDecimal(Math.sin(b1.doubleValue()));
					
					return result;
				} catch (XCGExecuteException ex) {
					throw ex;
				} catch (Exception ex) { 
					throw new XCGExecuteException("sin関数でエラーが発生しました。");
				}
			} else if ( "CXCos".equals(funcName) ) {	// cos関数
				try {
					BigDecimal result = BigDecimal.ZERO;
					XCGElement e1 = array.get(0);
					Object res1 = e1.run(param);
					
					BigDecimal b1 = _toNumber(res1,false,true,true,false);
					
					result = new BigDecimal(Math.cos(b1.doubleValue()));
					
					return result;
				} catch (XCGExecuteException ex) {
					throw ex;
				} catch (Exception ex) { 
					throw new XCGExecuteException("cos関数でエラーが発生しました。");
				}
			} else if ( "CXTan".equals(funcName) ) {	// tan関数
				try {
					BigDecimal result = BigDecimal.ZERO;
					XCGElement e1 = array.get(0);
					Object res1 = e1.run(param);
					
					BigDecimal b1 = _toNumber(res1,false,true,true,false);
					
					// A value too large for a double becomes infinity, so tan gives NaN and the
					// BigDecimal constructor throws, which is reported as a tan error.
					result = new BigDecimal(Math.tan(b1.doubleValue()));
					
					return result;
				} catch (XCGExecuteException ex) {
					throw ex;
				} catch (Exception ex) { 
					throw new XCGExecuteException("tan関数でエラーが発生しました。");
				}
			} else if ( "CXRadians".equals(funcName) ) {	// radians関数
				try {
					BigDecimal result = BigDecimal.ZERO;
					XCGElement e1 = array.get(0);
					Object res1 = e1.run(param);
					
					BigDecimal b1 = _toNumber(res1, false, true,true,false);
					
					// toRadians(180) gives the double closest to pi, expanded exactly by new
					// BigDecimal(double).
					result = new BigDecimal(Math.toRadians(b1.doubleValue()));

					return result;
				} catch (XCGExecuteException ex) {
					throw ex;
				} catch (Exception ex) { 
					throw new XCGExecuteException("radians関数でエラーが発生しました。");
				}
			} else if ( "CXDegrees".equals(funcName) ) {	// degrees関数
				try {
					BigDecimal result = BigDecimal.ZERO;
					XCGElement e1 = array.get(0);
					Object res1 = e1.run(param);
					
					BigDecimal b1 = _toNumber(res1,false,true,true,false);
					
					result = new BigDecimal(Math.toDegrees(b1.doubleValue()));

					return result;
				} catch (XCGExecuteException ex) {
					throw ex;
				} catch (Exception ex) { 
					throw new XCGExecuteException("degrees関数でエラーが発生しました。");
				}
			} else if ( "CXBin2Dec".equals(funcName) ) {	// bin2dec関数
				try {
					BigDecimal result = BigDecimal.ZERO;
					XCGElement e1 = array.get(0);
					Object res1 = e1.run(param);
					
					String strBin = null;
					// A BigDecimal argument is read through its decimal digits, so the number 1011
					// is parsed as binary text and gives 11. A fraction, an exponent form or a
					// digit other than 0 and 1 fails parsing. An argument of any other type leaves
					// the string null, which parseInt rejects.
					if ( res1 instanceof BigDecimal ) {
						BigDecimal b1 = (BigDecimal)res1;
						strBin = b1.toString();
					} else if ( res1 instanceof String ) {
						strBin = (String)res1;
					}

					// parseInt accepts a leading minus, so "-101" gives -5, and it fails beyond
					// the int range, that is, past 31 magnitude bits.
					result = new BigDecimal(Integer.parseInt(strBin, 2));
					
					return result;
				} catch (XCGExecuteException ex) {
					throw ex;
				} catch (Exception ex) { 
					throw new XCGExecuteException("bin2dec関数でエラーが発生しました。");
				}
			}else if ( "CXDec2Bin".equals(funcName) ) {	// dec2bin関数
				try {
					String result = null;
					XCGElement e1 = array.get(0);
					Object res1 = e1.run(param);
					
					BigDecimal decimalDec = null;
					if ( res1 instanceof BigDecimal ) {
						decimalDec = (BigDecimal)res1;
					} else if ( res1 instanceof String ) {
						String strDec = (String)res1;
						decimalDec = new BigDecimal(strDec);
					}

					// intValue drops any fraction, and toBinaryString writes a negative int as
					// 32-bit two's complement, so -1 gives thirty-two 1 characters. The result is
					// a String, not a BigDecimal. An argument of any other type leaves decimalDec
					// null and fails here.
					result = Integer.toBinaryString(decimalDec.intValue());
					
					return result;
				} catch (XCGExecuteException ex) {
					throw ex;
				} catch (Exception ex) { 
					throw new XCGExecuteException("dec2bin関数でエラーが発生しました。");
				}
			}else if ( "CXOct2Dec".equals(funcName) ) {	// oct2dec関数
				try {
					BigDecimal result = BigDecimal.ZERO;
					XCGElement e1 = array.get(0);
					Object res1 = e1.run(param);
					
					String strOct = null;
					if ( res1 instanceof BigDecimal ) {
						BigDecimal b1 = (BigDecimal)res1;
						strOct = b1.toString();
					} else if ( res1 instanceof String ) {
						strOct = (String)res1;
					}

					// The text is read as octal, so 17 gives 15, and the digits 8 or 9 fail
					// parsing.
					result = new BigDecimal(Integer.parseInt(strOct, 8));
					
					return result;
				} catch (XCGExecuteException ex) {
					throw ex;
				} catch (Exception ex) { 
					throw new XCGExecuteException("oct2dec関数でエラーが発生しました。");
				}
			}else if ( "CXDec2Oct".equals(funcName) ) {	// dec2oct関数
				try {
					String result = null;
					XCGElement e1 = array.get(0);
					Object res1 = e1.run(param);
					
					BigDecimal decimalDec = null;
					if ( res1 instanceof BigDecimal ) {
						decimalDec = (BigDecimal)res1;
					} else if ( res1 instanceof String ) {
						String strDec = (String)res1;
						decimalDec = new BigDecimal(strDec);
					}

					// Same rules as dec2bin but in base 8: 8 gives "10" and -1 gives
					// "37777777777".
					result = Integer.toOctalString(decimalDec.intValue());
					
					return result;
				} catch (XCGExecuteException ex) {
					throw ex;
				} catch (Exception ex) { 
					throw new XCGExecuteException("dec2oct関数でエラーが発生しました。");
				}
			}else if ( "CXHex2Dec".equals(funcName) ) {	// hex2dec関数
				try {
					BigDecimal result = BigDecimal.ZERO;
					XCGElement e1 = array.get(0);
					Object res1 = e1.run(param);
					
					String strHex = null;
					// A numeric argument can only express hexadecimal text made of decimal digits,
					// so 10 gives 16. Letters need a String argument, as in "ff" giving 255.
					if ( res1 instanceof BigDecimal ) {
						BigDecimal b1 = (BigDecimal)res1;
						strHex = b1.toString();
					} else if ( res1 instanceof String ) {
						strHex = (String)res1;
					}

					result = new BigDecimal(Integer.parseInt(strHex, 16));
					
					return result;
				} catch (XCGExecuteException ex) {
					throw ex;
				} catch (Exception ex) { 
					throw new XCGExecuteException("hex2dec関数でエラーが発生しました。");
				}
			}else if ( "CXDec2Hex".equals(funcName) ) {	// dec2hex関数
				try {
					String result = null;
					XCGElement e1 = array.get(0);
					Object res1 = e1.run(param);
					
					BigDecimal decimalDec = null;
					if ( res1 instanceof BigDecimal ) {
						decimalDec = (BigDecimal)res1;
					} else if ( res1 instanceof String ) {
						String strDec = (String)res1;
						decimalDec = new BigDecimal(strDec);
					}

					// toHexString writes lower-case digits, so 255 gives "ff", and a negative int
					// appears as eight hex digits of two's complement.
					result = Integer.toHexString(decimalDec.intValue());
					
					return result;
				} catch (XCGExecuteException ex) {
					throw ex;
				} catch (Exception ex) { 
					throw new XCGExecuteException("dec2hex関数でエラーが発生しました。");
				}
			}else if ( "CXRand".equals(funcName) ) {	// rand関数
				try {
					// Math.random gives a double in [0,1), expanded exactly by new
					// BigDecimal(double); any arguments are ignored.
					return new BigDecimal(Math.random());
				} catch (Exception ex) { 
					throw new XCGExecuteException("rand関数でエラーが発生しました。");
				}
			}else if ( "CXPi".equals(funcName) ) {	// pi関数 pi()
				try {
					// The literal is the double nearest pi, expanded exactly, so the result has
					// many more digits than 3.141592653589793 shows.
					return new BigDecimal(3.141592653589793);
				} catch (Exception ex) { 
					throw new XCGExecuteException("pi関数でエラーが発生しました。");
				}
			}
		} catch (Exception ex) {
			throw ex;
		}
		// Reached only when funcName matches no branch, including when it is null.
		return null;
	}
}
