package jp.co.sysarex.apl.expr.bnf;

import jp.co.sysarex.apl.expr.element.XCGElement;
import jp.co.sysarex.apl.expr.element.XCGExprElement;
import jp.co.sysarex.apl.expr.element.XCGNumberElement;
import jp.co.sysarex.apl.expr.exception.XCGParseException;

public class XCGBNFSignedFactorParser extends XCGBNFParserBase {

	@Override
	public XCGElement doParse(XCGBNFTokenParser tokens) throws XCGParseException {
		XCGElement result = null;

		XCGBNFToken token = tokens.peek(0);
		if (token == null) {
			return null;
		}

		// A unary minus becomes the product -1 * operand, e.g. "-x" gives (-1.0) * x. The
		// recursion also handles "--x" as -1 * (-1 * x).
		if (isNextOperator(tokens, "-")) {
			//＜signed factor＞ be [ + | - ] ＜factor＞
			//1) ＜signed factor＞ be + ＜factor＞
			//2) ＜signed factor＞ be - ＜factor＞
			XCGExprElement exp = new XCGExprElement();
			exp.op = "*";
			exp.add(new XCGNumberElement(-1.0));
			// The sign is popped before recursing so that the nested parse does not see the same
			// sign again.
			tokens.pop();
			XCGBNFSignedFactorParser sigFactor = new XCGBNFSignedFactorParser();
			exp.add(sigFactor.parse(tokens));
			return exp;
		}else if (isNextOperator(tokens, "+")) {
			//＜signed factor＞ be [ + | - ] ＜factor＞
			//1) ＜signed factor＞ be + ＜factor＞
			//2) ＜signed factor＞ be - ＜factor＞
			XCGExprElement exp = new XCGExprElement();
			// A unary plus is kept as 1.0 * operand, so both signs produce the same element shape.
			exp.op = "*";
			exp.add(new XCGNumberElement(1.0));
			tokens.pop();
			XCGBNFSignedFactorParser sigFactor = new XCGBNFSignedFactorParser();
			exp.add(sigFactor.parse(tokens));
			return exp;
		}

		//＜signed factor＞ be [ + | - ] ＜factor＞
		XCGBNFFactorParser factor = new XCGBNFFactorParser();
		// With no leading sign, the tokens go to the factor parser unchanged.
		result = factor.parse(tokens);
		
		return result;
	}
}
