/*
 * Base for the grammar-rule parsers. Subclasses implement doParse against the shared token queue,
 * and callers go through parse, which runs doParse and then copies the queue's log-mode flag onto
 * any non-null result element. The helper methods look at the front token without consuming it.
 */
package jp.co.sysarex.apl.expr.bnf;

import jp.co.sysarex.apl.expr.element.XCGElement;
import jp.co.sysarex.apl.expr.exception.XCGParseException;

public abstract class XCGBNFParserBase {

	/**
	 * 構文解析処理
	 * @param tokens
	 * @return
	 * @throws XCGParseException
	 */
	abstract protected XCGElement doParse(XCGBNFTokenParser tokens) throws XCGParseException;
	
	/**
	 * 構文解析対象か
	 * @param tokens
	 * @return
	 */
	public boolean isParse(XCGBNFTokenParser tokens) {
		return false;
	}
	
	/**
	 * 構文解析
	 * @param tokens
	 * @return
	 */
	public XCGElement parse(XCGBNFTokenParser tokens) throws XCGParseException {
		XCGElement result = doParse(tokens);

		if (result != null) {
			//LOG式モードを設定
			result.setLogMode(tokens.isLogMode());
		}
		return result;
	}
	
	/**
	 * Case-insensitive match of the front token, applied only when that token is TYPE_TOKEN. For
	 * example, a token "AND" matches "and", while a quoted string token never matches. Returns
	 * false on an empty queue or null text.
	 */
	protected boolean isNextOperator(XCGBNFTokenParser tokens, String tokenText) {
		XCGBNFToken token = tokens.peek(0);
		if (token == null) {
			return false;
		}
		
		if (tokenText == null) {
			return false;
		}

		//大文字小文字を無視して比較
		String t1 = token.getText();
		String t2 = tokenText;
		if (t1 != null) {
			t1 = t1.toLowerCase();
		}
		if (t2 != null) {
			t2 = t2.toLowerCase();
		}
		if (token.isOperator() && t1.equals(t2)) {
			return true;
		}

		return false;
	}

	/**
	 * Applies the same test as isNextOperator.
	 */
	protected boolean isNextToken(XCGBNFTokenParser tokens, String tokenText) {
		XCGBNFToken token = tokens.peek(0);
		if (token == null) {
			return false;
		}
		
		if (tokenText == null) {
			return false;
		}

		//大文字小文字を無視して比較
		String t1 = token.getText();
		String t2 = tokenText;
		if (t1 != null) {
			t1 = t1.toLowerCase();
		}
		if (t2 != null) {
			t2 = t2.toLowerCase();
		}
		if (token.isOperator() && t1.equals(t2)) {
			return true;
		}

		return false;
	}

}
