package jp.co.sysarex.apl.common.dbm.sql.element;

import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlException;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;

/**
 * Like演算子：「LIKE」を判定（実行）するクラス
 *
 */
public class XCSqlOpLikeElement extends XCSqlElement {
	/**
	 * Serial
	 */
	private static final long serialVersionUID = 7880784182495485934L;

	/** 比較対象データ */
	protected Object value = null;
	/** 演算子名 */
	protected String name = null;
	/** NOT LIKE の場合 true */
	private boolean isNot = false;

	/** 直前に正規表現へ変換したlikeパターン文字列 */
	private String baseLikePat = null;

	/**
	 * Like演算子のコンストラクタ
	 * @param name 演算子名
	 * @param isNot NOT LIKE の場合 true
	 */
	public XCSqlOpLikeElement(String name, boolean isNot) {
		this.name = name;
		this.isNot = isNot;

	}

	/**
	 * 実行モジュール
	 *
	 * @param params 実行パラメータ
	 * @return like判定結果（true or false）
	 * @exception Exception
	 */
	@Override
	public Object execute(XCSqlExecuteParams params) throws Exception {
        XCSqlElement[] childs = this.getChild();

		Object result = null;
		if (childs.length < 2) {
			throw new XCSqlException("like句の構成が異常です。");
		}

		XCSqlElement leftElement = childs[0];
		XCSqlElement rightElement = childs[1];

		Object leftValue = leftElement.execute(params);
		Object rightValue = rightElement.execute(params);

		// The pattern is compiled again only when the right operand's text differs from the last
		// compiled one, so repeated calls with the same LIKE text reuse regPat.
		if (baseLikePat == null
				|| (baseLikePat != null && baseLikePat
						.equals(rightValue.toString()) == false)) {
			regPat = Pattern.compile(makePatternString(rightValue.toString()), Pattern.DOTALL);
			baseLikePat = rightValue.toString();
		}

		// A null left value never matches, with or without NOT. The pattern cache above is still
		// updated before this return.
		if (leftValue == null) {
			return false;
		}

		// find() behaves as a full match here because the built pattern is anchored with ^ and $.
		Matcher m = regPat.matcher(leftValue.toString());
		// isNot turns this into NOT LIKE by inverting the match.
		result = m.find() != this.isNot;

		return result;
	}

	@Override
	public String toString() {
		return this.name;
	}

	/** likeパターン */
	private Pattern regPat = null;

	/**
	 * likeパターンから正規表現パターンを作成する
	 *
	 * @param likePattern likeパターン
	 * @return 正規表現パターン文字列
	 */
	private static String makePatternString(String likePattern) {
		// メタ文字（%,_）のみを対象にするのみでよい（それ以外の文字は文字として扱ってよい）
		final String placeholderRegex = "(?=[^\\]])[%_]((?=[^\\]])|$)";
		// A % or _ directly followed by ']' is not matched and so stays literal. All other % and _
		// become wildcards.
		Pattern placeholderPattern = Pattern.compile(placeholderRegex);
		Matcher matcher = placeholderPattern.matcher(likePattern);

		// Wildcards are recorded in order, so the n-th delimiter in the replaced text maps to
		// array.get(n).
		ArrayList<String> array = new ArrayList<String>();
		while (matcher.find()) {
			array.add(matcher.group());
		}

		String delimiter = null;
		// A new delimiter is drawn until it is absent from the input, so split points cannot
		// collide with user text.
		do {
			delimiter = "*---" + UUID.randomUUID() + "---*";
		} while (likePattern.indexOf(delimiter) != -1);

		String replaced = matcher.replaceAll(delimiter);

		int spos = 0;
		int pos = 0;
		int cnt = 0;
		String pat = "";
		// Each pass quotes one literal segment and then appends the wildcard that follows it. For
		// example, "a%b_" becomes "^\Qa\E(.*)\Qb\E(.)$".
		while (1 > 0) {
			int pos2 = replaced.indexOf(delimiter, spos);
			pos = pos2;
			if (pos == -1) {
				// This handles trailing text after the last wildcard. On the next pass spos is
				// past the end and the loop breaks.
				if (spos < replaced.length()) {
					pos = replaced.length();
				} else {
					break;
				}
			}

			String part = replaced.substring(spos, pos);
			if (part.length() != 0) {
				part = part.replaceAll("\\\\'", "'"); // \' を ' に戻す
				pat += Pattern.quote(part);
			}

			if (pos2 != -1) {
				String wildcard = array.get(cnt);
				if ("%".equals(wildcard)) {
					pat += "(.*)";
				} else if ("_".equals(wildcard)) {
					pat += "(.)";
				}
			}
			spos = pos + delimiter.length();
			cnt++;
		}

		pat = "^" + pat + "$";
		return pat;

	}

}
