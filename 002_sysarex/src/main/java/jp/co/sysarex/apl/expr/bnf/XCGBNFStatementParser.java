/*
 * Statement rule consisting of exactly one expression; it returns XCGBNFExprParser's element
 * unchanged.
 */
package jp.co.sysarex.apl.expr.bnf;

import jp.co.sysarex.apl.expr.element.XCGElement;
import jp.co.sysarex.apl.expr.exception.XCGParseException;

public class XCGBNFStatementParser extends XCGBNFParserBase {

	@Override
	public XCGElement doParse(XCGBNFTokenParser tokens) throws XCGParseException {
		XCGElement result = null;

		//＜statement＞ be ＜expr＞
		XCGBNFExprParser expression = new XCGBNFExprParser();
		result = expression.parse(tokens);
		return result;
	}

}
