/*
 * Top-level rule that parses one statement and requires it to consume the whole token queue.
 */
package jp.co.sysarex.apl.expr.bnf;

import jp.co.sysarex.apl.expr.element.XCGElement;
import jp.co.sysarex.apl.expr.exception.XCGParseException;

public class XCGBNFProgramParser extends XCGBNFParserBase {

	@Override
	public XCGElement doParse(XCGBNFTokenParser tokens) throws XCGParseException {
		XCGElement result = null;

		XCGBNFStatementParser stmt = new XCGBNFStatementParser();
		result = stmt.parse(tokens);

		// Any leftover token means trailing input; the remaining token count is passed as the
		// error position.
		if (tokens.size() > 0 && tokens.size() > 0) {
			//BNF解析にエラーが発生した可能性あり
			throw new XCGParseException("式に不正な値が存在します。", tokens.size());
		}
		
		return result;
	}

}
