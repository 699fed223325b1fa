/*
 * Splits an expression string into tokens one at a time. pop returns the next token and removes it
 * from the held text, while peek returns the same token without consuming it. pop also calls peek
 * after a quoted string. A token is a quoted string, one of the listed symbols, or the text before
 * the next symbol; spaces are kept, so "a = 1" yields "a ", "=", " 1". isStmtToken and
 * isOperatorToken classify a token by exact match against their own lists.
 */
package jp.co.sysarex.xc.webfw.util;

public class TokenParser {
	
	/**
	 * Remaining unconsumed text; pop shortens it, peek leaves it unchanged.
	 */
	private String value = null;
	
	public TokenParser(String value) {
		this.value = value;
	}
	
	public String pop() {
		
		// 区切り文字(トークン)を優先順位順に列挙しておく
		String tokenSplit[] = {"(",")","+","-","*","/","^","||","&&","&",","
				, "[", "]", "<>", ">=", "<=", ">", "<", "==", "="};
		
		// ２文字までの接続詞に既対応しているが必要に応じて拡張すること
		int tokenPos = value.length() + 1;
		String targetToken = null;
		
		String c1 = null;
		if (value.length() > 0) {
			c1 = value.substring(0, 1);
		}
		
		if ("'".equals(c1) || "\"".equals(c1)) {
			int p1 = 0;
			int p2 = 0;
			while (true){
				// 文字列部分を検出して連結してしまう
				p1 = value.indexOf(c1, p2 + 1);
				p2 = value.indexOf(c1, p1 + 1);
				if (p2 - p1 > 1 || p1 == -1 || p2 == -1) {
					p2 = Math.min(p1, p2);
					if (p2 == -1) {
						p2 = Math.max(p1, p2);
					}
					if (p1 == -1) {
						p2 = value.length() - 1;
					}
					if (p2 != 0 || p1 == -1) {
						String token = value.substring(0, p2 + 1);
						value = value.substring(p2 + 1);
						// 直後の判定(!=)は対応としては複雑になってしまうので追加処理を行う
						String next = peek();
						if (next != null) {
							c1 = next.substring(0, 1);
							if ("!".equals(c1)) {
								token += pop();
							}
						}
						return token;
					}
				}
			}
		} else {
			// Picks the symbol at the smallest index; strict > keeps the earlier-listed one on a
			// tie, so &&, <>, >=, <= and == win over &, <, > and =.
			for (int i = 0; i < tokenSplit.length; i++) {
				int p = value.indexOf(tokenSplit[i]);
				if (p != -1 && tokenPos > p) {
					tokenPos = p;
					targetToken = tokenSplit[i];
				}
			}
			
			if (targetToken != null) {
				// At position 0 the symbol itself is the token; otherwise the text before it is
				// returned and the symbol stays for the next call.
				if (tokenPos == 0) {
					String token = value.substring(0, tokenPos + targetToken.length());
					value = value.substring(targetToken.length());
					return token;
				} else {
					String token = value.substring(0, tokenPos);
					value = value.substring(tokenPos);
					return token;
				}
				
			} else {
				if (value.length() != 0) {
					String token = value;
					value = "";
					return token;
				} else {
					return null;
				}
			}
		}
	}
	
	/**
	 * Same scanning as pop, leaving value unchanged.
	 */
	public String peek() {
		
		// 区切り文字(トークン)を優先順位順に列挙しておく
		String tokenSplit[] = {"(",")","+","-","*","/","^","||","&&","&",","
				, "[", "]", "<>", ">=", "<=", ">", "<", "==", "="};
		
		// ２文字までの接続詞に既対応しているが必要に応じて拡張すること
		int tokenPos = value.length() + 1;
		String targetToken = null;
		
		String c1 = null;
		if (value.length() > 0) {
			c1 = value.substring(0, 1);
		}
		
		if ("'".equals(c1) || "\"".equals(c1)) {
			int p1 = 0;
			int p2 = 0;
			while (true){
				// 文字列部分を検出して連結してしまう
				p1 = value.indexOf(c1, p2 + 1);
				p2 = value.indexOf(c1, p1 + 1);
				if (p2 - p1 > 1 || p1 == -1 || p2 == -1) {
					p2 = Math.min(p1, p2);
					if (p2 == -1) {
						p2 = Math.max(p1, p2);
					}
					if (p1 == -1) {
						p2 = value.length() - 1;
					}
					if (p2 != 0 || p1 == -1) {
						String token = value.substring(0, p2 + 1);
						return token;
					}
				}
			}
		} else {
			for (int i = 0; i < tokenSplit.length; i++) {
				int p = value.indexOf(tokenSplit[i]);
				if (p != -1 && tokenPos > p) {
					tokenPos = p;
					targetToken = tokenSplit[i];
				}
			}
			
			if (targetToken != null) {
				if (tokenPos == 0) {
					String token = value.substring(0, tokenPos + targetToken.length());
					return token;
				} else {
					String token = value.substring(0, tokenPos);
					return token;
				}
				
			} else {
				if (value.length() != 0) {
					String token = value;
					return token;
				} else {
					return null;
				}
			}
		}
	}
	
	/**
	 * True only for the comparison symbols; null gives false.
	 */
	public static boolean isStmtToken(String token) {
		if (token == null) {
			return false;
		}
		String tokenSplit[] = {"<>", ">=", "<=", ">", "<", "==", "="};
		for (int i = 0; i < tokenSplit.length; i++) {
			if (token.equals(tokenSplit[i])) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isOperatorToken(String token) {
		if (token == null) {
			return false;
		}
		String tokenSplit[] = {"&&", "||", "+", "-", "*", "/", "&", "|", "^"};
		for (int i = 0; i < tokenSplit.length; i++) {
			if (token.equals(tokenSplit[i])) {
				return true;
			}
		}
		return false;
	}
}
