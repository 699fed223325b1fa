/*
 * Parses a call to one named function. It matches the funcName token and, when hasKakko is true,
 * requires "(" and ")" around comma-separated argument statements. It builds a function element
 * whose subclass is picked by group and which carries scriptFuncName. When hasKakko is false, only
 * the name is consumed and an element with no arguments is returned. Null is returned when the
 * next token is not the name, so a caller can try other function parsers; isParseTarget makes the
 * same check without consuming anything.
 */
package jp.co.sysarex.apl.expr.bnf;

import jp.co.sysarex.apl.expr.element.XCGElement;
import jp.co.sysarex.apl.expr.element.XCGFunctionArrayElement;
import jp.co.sysarex.apl.expr.element.XCGFunctionDateElement;
import jp.co.sysarex.apl.expr.element.XCGFunctionElement;
import jp.co.sysarex.apl.expr.element.XCGFunctionLogicElement;
import jp.co.sysarex.apl.expr.element.XCGFunctionMathElement;
import jp.co.sysarex.apl.expr.element.XCGFunctionStringElement;
import jp.co.sysarex.apl.expr.element.XCGNullElement;
import jp.co.sysarex.apl.expr.exception.XCGParseException;

public class XCGBNFFunctionParser extends XCGBNFParserBase {
	private String funcName = null;
	private String scriptFuncName = null;
	private String group = null;
	/**
	 * Stays true for the two shorter constructors, so those always require brackets.
	 */
	private boolean hasKakko = true;

	public XCGBNFFunctionParser(String funcName,String scriptFuncName) {
		this.funcName = funcName;
		this.scriptFuncName = scriptFuncName;
	}

	public XCGBNFFunctionParser(String funcName,String scriptFuncName,String group) {
		this.funcName = funcName;
		this.scriptFuncName = scriptFuncName;
		this.group = group;
	}

	public XCGBNFFunctionParser(String funcName,String scriptFuncName,String group,boolean hasKakko) {
		this.funcName = funcName;
		this.scriptFuncName = scriptFuncName;
		this.group = group;
		this.hasKakko = hasKakko;
	}

	@Override
	public XCGElement doParse(XCGBNFTokenParser tokens) throws  XCGParseException {
		XCGElement result = null;
		XCGBNFToken token = tokens.peek(0);
		if(token == null)return null;

		if (isNextToken(tokens, funcName)) {
			tokens.pop();
			if(hasKakko) {
				if (!isNextToken(tokens, "(")) {
					throw new XCGParseException(funcName.toUpperCase() + " 左括弧「 ( 」が不足しています。",0,funcName.toUpperCase());
				}
				tokens.pop();
			}
			XCGFunctionElement func = new XCGFunctionElement(scriptFuncName);
			// A null or unknown group falls through to the plain XCGFunctionElement, replacing the
			// one made above.
			if("string".equals(this.group)) {
				func = new XCGFunctionStringElement(scriptFuncName);
			}else if("date".equals(this.group)) {
				func = new XCGFunctionDateElement(scriptFuncName);
			}else if("logic".equals(this.group)) {
				func = new XCGFunctionLogicElement(scriptFuncName);
			}else if("math".equals(this.group)) {
				func = new XCGFunctionMathElement(scriptFuncName);
			}else if("array".equals(this.group)) {
				func = new XCGFunctionArrayElement(scriptFuncName);
			}else {
				func = new XCGFunctionElement(scriptFuncName);
			}
			if(hasKakko) {
				boolean isFirstFlg = true;
				// The first pass runs without a comma and each later pass pops one, so each
				// argument slot is visited once.
				while(isNextToken(tokens, ",") || isFirstFlg) {
					if(isFirstFlg) {
						isFirstFlg = false;
					}else {
						tokens.pop();
					}
					// An empty slot adds XCGNullElement to keep positions: F(1,,3) gives 1, null,
					// 3, and F() gives one null argument.
					if(isNextToken(tokens, ",") || isNextToken(tokens, ")")) {
						//空の場合
						func.add(new XCGNullElement());
					}else {
						XCGBNFStatementParser expr = new XCGBNFStatementParser();
						XCGElement stmtElement = expr.parse(tokens);
						// A null statement is dropped rather than stored; if parsing stops before
						// a comma or ")", the loop ends and the check below throws.
						if(stmtElement != null) {
							func.add(stmtElement);
						}
					}
				}
				if(!isNextToken(tokens, ")")) {
					throw new XCGParseException(funcName.toUpperCase() + " 右括弧「 ) 」が不足しています。",0,funcName.toUpperCase());
				}
				tokens.pop();
			}
			result = func;
		}
		return result;
	}

	public boolean isParseTarget(XCGBNFTokenParser tokens) {
		// Token text is compared with funcName, and no tokens are consumed.
		if (isNextToken(tokens, funcName)) {
			return true;
		}else {
			return false;
		}
	}
}
