/*
 * One lexical token produced by XCGBNFTokenParser: a type tag plus a number, a text or an
 * environment name. setNumber and setEnv also set the type, but setText does not, which is why the
 * tokenizer calls setType explicitly before setText.
 */
package jp.co.sysarex.apl.expr.bnf;

import java.math.BigDecimal;

public class XCGBNFToken {

	/** BNFトークンタイプ */
	public enum XCGPLCActBNFTokenType
	{
		TYPE_NONE,		//未設定
		TYPE_STRING,	//文字列
		TYPE_NUMBER,	//数値
		TYPE_ENV,		//変数
		TYPE_TOKEN,		//切片(記号)
	}

	private XCGPLCActBNFTokenType type = XCGPLCActBNFTokenType.TYPE_NONE;
	private BigDecimal number = BigDecimal.ZERO;
	private String text = null;
	private String env = null;
	/**
	 * コンストラクタ
	 */
	public XCGBNFToken() {
		
	}

	/**
	 * Tags the token TYPE_STRING; call setType afterwards to use the text for another kind.
	 */
	public XCGBNFToken(String text) {
		this.type = XCGPLCActBNFTokenType.TYPE_STRING;
		this.text = text;
	}
	
	public XCGBNFToken(BigDecimal number) {
		this.type = XCGPLCActBNFTokenType.TYPE_NUMBER;
		this.number = number;
	}
	
	public XCGPLCActBNFTokenType getType() {
		return type;
	}

	public void setType(XCGPLCActBNFTokenType type) {
		this.type = type;
	}

	public BigDecimal getNumber() {
		return number;
	}

	public void setNumber(BigDecimal number) {
		this.type = XCGPLCActBNFTokenType.TYPE_NUMBER;
		this.number = number;
	}

	public String getText() {
		return text;
	}

	/**
	 * Leaves the type unchanged, unlike setNumber and setEnv.
	 */
	public void setText(String text) {
		this.text = text;
	}

	public String getEnv() {
		return env;
	}

	public void setEnv(String env) {
		this.type = XCGPLCActBNFTokenType.TYPE_ENV;
		this.env = env;
	}
	
	public boolean isString() {
		if (this.type == XCGPLCActBNFTokenType.TYPE_STRING) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isNumber() {
		if (this.type == XCGPLCActBNFTokenType.TYPE_NUMBER) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isEnv() {
		if (this.type == XCGPLCActBNFTokenType.TYPE_ENV) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * TYPE_TOKEN covers punctuation, operators, identifiers such as function names, and cell
	 * references, so parsers compare the text to tell these apart.
	 */
	public boolean isOperator() {
		if (this.type == XCGPLCActBNFTokenType.TYPE_TOKEN) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public String toString() {
		if (env != null) {
			return env;
		} else {
			if (number != null) {
				return number.toString();
			} else {
				if (text != null) {
					return text;
				} else {
					return text;
				}
			}
		}
	}
}
