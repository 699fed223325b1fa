/*
 * Splits an expression string into a queue of XCGBNFToken using one case-insensitive regular
 * expression, then serves the tokens to the grammar parsers through pop, peek and size. Tokenizing
 * happens eagerly in the constructor, so a lexing error surfaces there as XCGParseException. The
 * queue is the state shared by all parsers, which consume it front to back. The log-mode flag is
 * only stored here and handed back through isLogMode.
 */
package jp.co.sysarex.apl.expr.bnf;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.sysarex.apl.expr.exception.XCGParseException;

public class XCGBNFTokenParser {
	private String text = null;
	private String sheetName = null;
	private LinkedList<XCGBNFToken> queue = new LinkedList<XCGBNFToken>();
	private Pattern pat = null;
	private boolean isLogMode = false;
	
	/**
	 * A null text fails on the first statement with NullPointerException, not with a parse
	 * exception. Trailing line breaks are removed so that a final newline yields no token.
	 */
	public XCGBNFTokenParser(String text, boolean isLogMode) throws XCGParseException {

		//最後の改行は削除
		text = text.replaceAll("(\\r\\n|\\n|\\r)+$", "");
		
		this.isLogMode = isLogMode;

		// Capture groups used by parse: 1 is the whole lexeme, 2 a // comment to end of line, 6 a
		// number, 7 a quoted string including its quotes, and 10 a {..} environment name including
		// its braces. Otherwise the lexeme is a cell reference with an optional sheet prefix (e.g.
		// Sheet1!$A$1 or A1:B2), or an identifier or operator. Group 1 is optional, so whitespace
		// alone can match.
		String reg = "\\s*((//.*)|" +
				//シート名	(a-zA-Z_0-9の文字にシングル、ダブルクォートが付いている場合は対応) 上記に見つかるセル参照
				"((?:" +
					"((?:\"(?:[^\"]|\"\")+\")|" +
					    "(?:'(?:[^']|'')+')|" +
					    "(?:[^-+\\*/%&=><'\",()]+)" +
					  ")!)?" +
					  //セル参照 $A$1(A-Zのクォートを跨ぐ参照は使用不可)、A1:A2、A:B、1:2
					  //３文字以内のアルファベットの後に７桁までの数字
					  //Excel の最大制限
					  //機能				最大制限
					  //列数				16,384 (A から XFD の列見出し)
					  //行数				1,048,576
					  //列文字数（またはX方向のスクロール領域）	3 文字 (A から XFD の列見出し)
					  //行数（またはY方向のスクロール領域）	7 文字 (1 から 1048576 の行見出し)
					"((?![A-Z_a-z]+[0-9]+[A-Z_a-z]+)(?:\\$?[A-Za-z]{1,3}\\$?[0-9]{1,7}(?::\\$?[A-Za-z]{1,3}\\$?[0-9]{1,7})?)|" +
					"(?:\\$?[A-Za-z]{1,3}:\\$?[A-Za-z]{1,3})|" +
					"(?:\\$?[0-9]{1,7}:\\$?[0-9]{1,7}))" +
				")|" +
				"([0-9]+(?:\\.[0-9]*)?)|" + // 実数
				"((\"(?:\\\\\"|\\\\\\\\|\\\\n|[^\"]|\"\")*\"(?!!))|('(?:\\\\'|\\\\\\\\|\\\\n|[^']|'')*'(?!!)))" + //文字
				"|((\\{(.*?)\\}))" + //１行の間で環境変数を検索
				"|([A-Z_a-z][A-Z_a-z0-9]*|==|!=|<>|<=|>=|&&|\\|\\||\\p{Punct}|\\\\n))?"; // その他のトークン
		
		pat = Pattern.compile(reg, Pattern.CASE_INSENSITIVE);

		this.text = text;
		parse();
	}

	/**
	 * 式をトークンに分割する
	 * @throws XCGParseException 
	 */
	public void parse() throws XCGParseException {
		int pos = 0;
		try {
			Matcher matcher = pat.matcher(text);
			int next = 0;
			
			pos = 0;
			int e = text.length();

			int loopCounter = 0;
			XCGBNFToken token = null;
			while (pos < e) {

				// Each iteration consumes one lexeme, so input with more than 500 lexemes,
				// comments included, is rejected.
				if (++loopCounter > 500) {
					throw new Exception("関数や演算が500を超えました。演算や関数が500以下になるように削減してください。");
				}

				//前回のトークンを破棄
				token = null;

				matcher.region(pos, e);
				// lookingAt anchors the match at pos, so lexemes must follow one another with only
				// whitespace between them. For example, "A1+12.5" yields A1 (TYPE_TOKEN), +
				// (TYPE_TOKEN) and 12.5 (TYPE_NUMBER). A match of whitespace alone leaves group 1
				// null and is rejected.
				if (matcher.lookingAt()) {
					String group1 = matcher.group(1);
					if (group1 != null) {
						//コメント以外はトークンとして登録
						if (matcher.group(2) == null) {
							if (matcher.group(6) != null) {
								// BigDecimal keeps the decimal digits exactly as written in the
								// expression.
								BigDecimal number = new BigDecimal(group1);

								token = new XCGBNFToken();
								token.setType(XCGBNFToken.XCGPLCActBNFTokenType.TYPE_NUMBER);
								token.setNumber(number);
								
							} else if (matcher.group(7) != null) {
								token = new XCGBNFToken();
								token.setType(XCGBNFToken.XCGPLCActBNFTokenType.TYPE_STRING);
								token.setText(group1);
							} else if (matcher.group(10) != null) {
								token = new XCGBNFToken();
								token.setType(XCGBNFToken.XCGPLCActBNFTokenType.TYPE_ENV);
								token.setEnv(group1);
							} else {
								token = new XCGBNFToken();
								token.setType(XCGBNFToken.XCGPLCActBNFTokenType.TYPE_TOKEN);
								token.setText(group1);
							}
							queue.offer(token);
						}
					} else {
						throw new Exception("[" + pos + "]文字目付近に解析できない文字が含まれています。セル参照で全角アルファベットや、解析できない文字が含まれている可能性があります。");
					}
					
					next = matcher.end();
					
					// Guards against an empty match, which would otherwise loop forever at the
					// same position.
					if (next == 0 || next == pos) {
						throw new Exception("[" + pos + "]文字目付近に解析できない文字が含まれています。セル参照で全角アルファベットや、解析できない文字が含まれている可能性があります。");
					}
					
					pos = next;
					
				} else {
					throw new Exception("[" + pos + "]文字目付近に解析できない文字が含まれています。セル参照で全角アルファベットや、解析できない文字が含まれている可能性があります。");
				}
			}
		} catch (Exception e) {
			// Every failure, including a BigDecimal format error, becomes an XCGParseException
			// carrying the offset reached. Tokens queued before the failure stay in the queue.
			throw new XCGParseException(e.getMessage(), pos, String.valueOf(pos));
		}
	}
	
	/**
	 * Removes the front token. Returns null instead of throwing when the queue is empty, so
	 * callers must check for null.
	 */
	public XCGBNFToken pop() {
		if (queue.size() <= 0) {
			return null;
		}
		XCGBNFToken t = queue.pop();
		return t;
	}

	/**
	 * Looks idx tokens ahead without consuming any; returns null past the end of the queue.
	 */
	public XCGBNFToken peek(int idx) {
		if (queue.size() <= idx) {
			return null;
		}
		return queue.get(idx);
	}
	
	public int size() {
		return queue.size();
	}

	public boolean isLogMode() {
		return isLogMode;
	}

}
