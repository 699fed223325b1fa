/*
 * Parses one operand by peeking at the first token and testing, in order, for "(", a number, a
 * string, a variable and finally a function call. A bracket holds a full statement and must be
 * closed. A number, string or variable token is consumed and turned into its own element. Anything
 * else goes to the function parser, and an error is thrown if that returns nothing.
 */
package jp.co.sysarex.apl.expr.bnf;

import jp.co.sysarex.apl.expr.element.XCGElement;
import jp.co.sysarex.apl.expr.element.XCGEnvElement;
import jp.co.sysarex.apl.expr.element.XCGNumberElement;
import jp.co.sysarex.apl.expr.element.XCGStringElement;
import jp.co.sysarex.apl.expr.exception.XCGEnvException;
import jp.co.sysarex.apl.expr.exception.XCGFunctionNotDefineException;
import jp.co.sysarex.apl.expr.exception.XCGParseException;

/**
 　* <Factor> ::= "(" <Statement> ")"<br>
 　*| <Number>【数値】<br>
 　*| <String>【文字列】<br>
 　*| <Function>【関数】<br>
 　*| <EnvValue>【環境変数】<br>
 */

public class XCGBNFFactorParser  extends  XCGBNFParserBase{
	@Override
	public XCGElement doParse(XCGBNFTokenParser tokens) throws  XCGParseException {
		XCGBNFToken token = tokens.peek(0);
		// Null on an empty stream lets the caller decide, e.g. doShift turns it into "OPERATOR
		// ERROR".
		if(token == null)return null;
		if(isNextOperator(tokens,"(")) {
			tokens.pop();
			XCGBNFStatementParser expr = new XCGBNFStatementParser();
			XCGElement exp= expr.parse(tokens);
			if(!isNextOperator(tokens,")")) {
				throw new XCGParseException(" 右括弧「 ) 」が不足しています。", 0);
			}
			tokens.pop();
			// The inner element is returned without a wrapper node, so the bracket shows only in
			// the tree shape.
			return exp;
		}else {
			if(token.isNumber()) {
				tokens.pop();
				XCGNumberElement num = new XCGNumberElement(token.getNumber());
				return num;
			}else {
				if(token.isString()) {
					tokens.pop();
					XCGStringElement strElement = new XCGStringElement();
					strElement.value = token.getText();
					return strElement;
				}else if(token.isEnv()) {
					tokens.pop();
					XCGEnvElement env = new XCGEnvElement();
					env.envName = token.getEnv();
					// A variable that fails isCheck throws XCGEnvException after its token has
					// been consumed.
					if(!env.isCheck()) {
						throw new XCGEnvException("変数[" + env.envName + "]の指定が間違っています。", 0);
					}
					return env;
				}else {
					XCGBNFFunctionsParser functions = new XCGBNFFunctionsParser();
					XCGElement result = functions.parse(tokens);
					if(result != null) {
						return result;
					}
				}
				// Reached when no function matches; the message names the peeked token.
				throw new XCGFunctionNotDefineException("[" + token + "]の解析でエラーが発生しました。", 0);
			}
		}
	}

}
