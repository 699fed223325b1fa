/*
 * Parses chains of binary operators by precedence climbing over a shared token stream. doParse
 * reads one signed factor, then, for each following operator in the table, calls doShift to make a
 * node with the result so far on the left. doShift pops the operator, parses the next factor, and
 * keeps folding later operators into that right operand while they bind tighter. For example,
 * 1+2*3 becomes +(1, *(2,3)), while 1-2-3 becomes -(-(1,2),3) because the second "-" has the same
 * level and returns to the loop in doParse.
 */
package jp.co.sysarex.apl.expr.bnf;

import java.util.HashMap;

import jp.co.sysarex.apl.expr.element.XCGElement;
import jp.co.sysarex.apl.expr.element.XCGExprElement;
import jp.co.sysarex.apl.expr.exception.XCGParseException;

/**
 　* <Expression> ::= <Term> [ <Operator> <Expression> ]...<br>
 　*/
public class XCGBNFExprParser extends XCGBNFParserBase {
	private static class COperator{
		public int level = 0;
		public String operator = null;
		public boolean isLeftAssoc = false;

		public COperator(String op, int level, boolean leftAssoc) {
			this.operator = op;
			this.level = level;
			this.isLeftAssoc = leftAssoc;
		}
	}

	/**
	 * Keyed by operator text; every entry is left-associative, with levels 1 (comparison for
	 * equality) up to 6, so 2^3^2 groups as (2^3)^2.
	 */
	private HashMap<String, COperator> map = new HashMap<String, COperator>();

	public XCGBNFExprParser() {
		COperator[] op = new COperator[] {
				new COperator("=",1,true),
				new COperator("<>",1,true),
				new COperator("<",2,true),
				new COperator(">",2,true),
				new COperator("<=",2,true),
				new COperator(">=",2,true),
				new COperator("&",3,true),
				new COperator("+",4,true),
				new COperator("-",4,true),
				new COperator("*",5,true),
				new COperator("/",5,true),
				new COperator("^",6,true)
		};
		for(int i = 0;i < op.length;i++) {
			map.put(op[i].operator,op[i]);
		}
	}

	@Override
	public XCGElement doParse(XCGBNFTokenParser tokens) throws XCGParseException {
		XCGBNFSignedFactorParser term = new XCGBNFSignedFactorParser();
		XCGElement result = null;
		result = term.parse(tokens);
		COperator next = null;
		while((next = getNextOperator(tokens)) != null) {
			result = doShift(tokens, result, next);
		}
		return result;
	}

	public XCGElement doShift(XCGBNFTokenParser tokens, XCGElement element,COperator prec) throws XCGParseException {
		XCGExprElement exp = new XCGExprElement();
		// Consumes the operator that getNextOperator only peeked at.
		XCGBNFToken op = tokens.pop();
		exp.op = op.getText();
		exp.add(element);
		XCGElement result = null;
		XCGBNFSignedFactorParser term = new XCGBNFSignedFactorParser();
		result = term.parse(tokens);
		if(result == null) {
			// A missing right operand, as in "1+" at the end, is reported with the remaining token
			// count as its position.
			throw new XCGParseException("OPERATOR ERROR",tokens.size());
		}
		COperator next = null;
		while((next = getNextOperator(tokens)) != null) {
			if(isRightExpression(prec,next)) {
				result = doShift(tokens, result, next);
			}else {
				break;
			}
		}
		// The right operand is added only after absorbing higher-level operators, so it may
		// already be a nested node.
		exp.add(result);
		return exp;
	}

	/**
	 * Returns null when no token is left, when the token is not an operator, or when its text is
	 * not in the table; any of these ends the chain.
	 */
	private COperator getNextOperator(XCGBNFTokenParser tokens) throws XCGParseException {
		COperator result = null;
		XCGBNFToken token = tokens.peek(0);
		if(token != null) {
			if(token.isOperator()) {
				result = map.get(token.getText());
			}
		}
		return result;
	}

	/**
	 * Only a strictly higher level binds to the right for left-associative operators; a
	 * right-associative one would bind at an equal level as well.
	 */
	private boolean isRightExpression(COperator prec, COperator op) {
		if(op.isLeftAssoc) {
			//左から右へ結合の場合、現オペレーターの優先順位が
			//次のオペレーターの優先順位が大きければ右へ
			if(prec.level < op.level) {
				return true;
			}else {
				return false;
			}
		}else {
			if(prec.level <= op.level) {
				return true;
			}else {
				return false;
			}
		}
	}
}
