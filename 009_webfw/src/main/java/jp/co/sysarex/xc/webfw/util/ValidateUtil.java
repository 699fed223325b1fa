package jp.co.sysarex.xc.webfw.util;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ValidateUtil class
 * 入力チェックユーティリティ
 */
public class ValidateUtil {

	/**
	 * Result class
	 * 実行結果
	 */
	public static class Result {

		/**
		 * isSuccess
		 * 正常な場合はｔｒｕｅを設定する
		 */
		public boolean isSuccess = true;

		/**
		 * isEmptyErr 入力不正フラグ
		 * 「入力必須」で入力が無い場合にｔｒｕｅを設定する
		 */
		public boolean isEmptyErr = false;

		/**
		 * isFmtErr フォーマット不正フラグ
		 * 形式（数値しか入力できないフィールドにアルファベットが入力されている等）が不正な場合にｔｒｕｅを設定する
		 */
		public boolean isFmtErr = false;

		/**
		 * isLenErr 長さエラーフラグ
		 * 長さ（「１文字以上２０文字まで」等の指定に対する違反有り）が不正な場合にｔｒｕｅを設定する
		 */
		public boolean isLenErr = false;

		/**
		 * Constructor Result
		 * コンストラクタ
		 *
		 */
		public Result() {
		};

		/**
		 * Constructor Result
		 * 内部処理で使用するコンストラクタ
		 *
		 * @param err [IN] エラーフラグ
		 */
		private Result(int err) {
			// Each set bit turns on one flag; for example err = 5 (ERR_EMPTY | ERR_LEN) sets
			// isEmptyErr and isLenErr. isSuccess is left at true.
			int emp = (err & ERR_EMPTY);
			int fmt = (err & ERR_FMT);
			int len = (err & ERR_LEN);

			if (emp != 0) isEmptyErr = true;
			if (fmt != 0) isFmtErr = true;
			if (len != 0) isLenErr = true;

		}

		/* (非 Javadoc)
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("{");
			sb.append("isEmptyErr").append(":").append(this.isEmptyErr).append(",");
			sb.append("isFmtErr").append(":").append(this.isFmtErr).append(",");
			sb.append("isLenErr").append(":").append(this.isLenErr);
			sb.append("}");

			return sb.toString();
		}
	}

	/**
	 * Read only once, by the static initializer, while it is still null, so the isName and
	 * isCompany patterns use XCGLang's default language; later assignments do not rebuild them.
	 */
	private static String language = null;

	// エラーパターン
	private static final int ERR_EMPTY = (1 << 0);  // 入力不正
	private static final int ERR_FMT   = (1 << 1);  // フォーマット不正
	private static final int ERR_LEN   = (1 << 2);  // 長さエラー

	// フォーマットパターンマップ
	private static HashMap<String,String> ptnMap = new HashMap<String,String>();

	static {

		// 文字種別

		ptnMap.put("isCode",       "[a-zA-Z0-9_@.-]");
		// Resolved once when the class loads, so XCGLang.init must already have loaded the
		// language packs. A missing key yields the key text itself.
		ptnMap.put("isName",       XCGLang.get(language, "util.validateutil.value001"));
		ptnMap.put("isPassword",   "[a-zA-Z0-9]");
		// Japanese keys can also be passed as fCD. 名前 has its own character class; the entries
		// below copy existing ones.
		ptnMap.put("名前",         "[a-zA-Z0-9_ 　亜-龠あ-んが-ぼぁ-ょゎっー]");// 氏名・カナ

		ptnMap.put("isCompany",    XCGLang.get(language, "util.validateutil.value002"));
		ptnMap.put("郵便番号",     "[0-9０-９‐-]");
		ptnMap.put("住所",         "[a-zA-Z0-9０-９_ 　亜-龠あ-んが-ぼぁ-ょゎっー]");
		ptnMap.put("isTel",        "[0-9-]");
		ptnMap.put("isFax",        "[0-9-]");
		ptnMap.put("isMail",       "[a-zA-Z0-9_@.-]");
		ptnMap.put("isUrl",        "[a-zA-Z0-9_:/.-]");

		ptnMap.put("isNumAndOthers", "[0-9.,-]");
		ptnMap.put("isNumOnly",    "[0-9]");
		ptnMap.put("isAlpha",      "[a-zA-Z]");
		ptnMap.put("isLAlpha",     "[A-Z]");
		ptnMap.put("isSAlpha",     "[a-z]");
		ptnMap.put("isKANA",       "[ァ-ンガ-ボァ-ョヮッー]");
		// Any character outside printable ASCII (space to tilde) and outside the half-width kana
		// range ｡-ﾟ.
		ptnMap.put("isJapanese",   "[^ -~｡-ﾟ]"); // 半角カナを除く

		// These copy the class already stored under the English key, so they must come after those
		// entries; otherwise they would store null.
		ptnMap.put("コード",       ptnMap.get("isCode"));
		ptnMap.put("名称",         ptnMap.get("isName"));
		ptnMap.put("パスワード",   ptnMap.get("isPassword"));

		ptnMap.put("会社",         ptnMap.get("isCompany"));
		ptnMap.put("電話番号",     ptnMap.get("isTel"));
		ptnMap.put("FAX番号",      ptnMap.get("isFax"));
		ptnMap.put("URL",          ptnMap.get("isUrl"));

		ptnMap.put("数字(他)",     ptnMap.get("isNumAndOthers"));
		ptnMap.put("数字(のみ)",   ptnMap.get("isNumOnly"));
		ptnMap.put("英字",         ptnMap.get("isAlpha"));
		ptnMap.put("英大文字",     ptnMap.get("isLAlpha"));
		ptnMap.put("英小文字",     ptnMap.get("isSAlpha"));
		ptnMap.put("カナ",         ptnMap.get("isKANA"));
		ptnMap.put("日本語",       ptnMap.get("isJapanese"));

	}

	/**
	 * fCheckStrFormat
	 * 文字列のフォーマットチェック
	 *
	 * @param fCD
	 * @param value
	 * @param banEmpty
	 * @param minLength
	 * @param maxLength
	 * @return
	 */
	public static Result fCheckStrFormat(String fCD, String value, boolean banEmpty, int minLength, int maxLength) {

		// チェックエラーを格納する変数
		int iError = 0;

		// 入力文字列の文字数を取得
		int valLength = (value != null) ? value.length(): 0;

		// パターン判別
		if (fCD == null) {

			// パターンが空の場合はエラーとする
			iError |= ERR_EMPTY;
		}

		// 空を許可
		if (banEmpty == false &&
			(value == null || "".equals(value))) {
			// An empty value that is not required is accepted before any length or format check,
			// even when fCD is null. A null return means the check passed.
			return null;
		}

		// 空を禁止
		if (banEmpty == true &&
			(value == null || "".equals(value))) {
			// A required empty value also fails the regex, because the quantifier becomes "+", so
			// a Result is returned.
			iError |= ERR_EMPTY;
		}

		// 文字長チェック（最小長）
		if (minLength != 0 && valLength < minLength) {
			// Zero disables each bound. Length violations set ERR_FMT, not ERR_LEN. For example,
			// minLength 3 with "ab" sets ERR_FMT.
			iError |= ERR_FMT;
		}

		// 文字長チェック（最大長）
		if (maxLength != 0 && valLength > maxLength) {
			iError |= ERR_FMT;
		}

		// フォーマットチェック
		String fPtnChar  = "";   // 文字パターン
		String fPtnQuant = "";   // 文字数パターン
		String fPattern  = "";   // 合体パターン

		// マップから文字パターンを取得
		fPtnChar = ptnMap.get(fCD);

		// マップに登録されていない場合、指定された文字列をパターンとする
		if (fPtnChar == null) fPtnChar = fCD;

		// カスタムパターンの場合は数量指定子を付けない
		if (fPtnChar == fCD) {
			// Reference comparison: true only when the map lookup missed and fPtnChar is fCD
			// itself. A full custom regex gets no quantifier, and any anchors it already has are
			// zero-width, so the extra ^ and $ change nothing.
			fPattern = "^" + fPtnChar + "$";

		}
		else {

			// 必須チェックの場合
			if (banEmpty) {
				// "+" demands at least one character; "*" lets an empty string match. isNumOnly
				// with banEmpty true becomes "^[0-9]+$".
				fPtnQuant = "+";
			} else {
				fPtnQuant = "*";
			}

			fPattern = "^" + fPtnChar + fPtnQuant + "$";
		}

		// 正規表現によるチェック
		if (iError == 0 && value != null && fMatch(fPattern, value) == true) {

			// A full match with no flags gathered above returns null; otherwise the flags reach
			// the caller.
			return null;
		}

		// 結果を返す
		return new Result(iError);
	}

	/**
	 * Compiles the pattern on every call. matches() requires the whole string to match, not a
	 * substring. A fCD that is neither a map key nor valid regex throws PatternSyntaxException
	 * here.
	 */
	public static boolean fMatch(String fPattern, String value) {

		Pattern ptn = Pattern.compile(fPattern);
		Matcher m = ptn.matcher(value);
		if (m.matches() == true) {
			return true;
		}
		return false;
	}

	/**
	 * isCode
	 * コードのチェックを行う
	 *
	 * @param value     [IN] 入力値
	 * @param banEmpty  [IN] 入力必須フラグ （ | true | 必須 |）（|false | 空可）
	 * @param minLength [IN] 最小長
	 * @param maxLength [IN] 最大長
	 * @return
	 */
	public static Result isCode(String value, boolean banEmpty, int minLength, int maxLength) {

		return fCheckStrFormat("isCode", value,  banEmpty, minLength, maxLength);

	}

	/**
	 * isName
	 * 名前のチェックを行う
	 *
	 * @param value     [IN] 入力値
	 * @param banEmpty  [IN] 入力必須フラグ （ | true | 必須 |）（ | false | 空可 |）
	 * @param minLength [IN] 最小長
	 * @param maxLength [IN] 最大長
	 * @param language  [IN] 言語選択
	 * @return
	 */
	public static Result isName(String value, boolean banEmpty, int minLength, int maxLength, String language) {

		// Sets the static field shared by all callers; the isName pattern was fixed at class load.
		ValidateUtil.language = language;
		return fCheckStrFormat("isName", value,  banEmpty, minLength, maxLength);

	}

	/**
	 * isPassword
	 * パスワードのチェックを行う
	 *
	 * @param value     [IN] 入力値
	 * @param banEmpty  [IN] 入力必須フラグ （ | true | 必須 |）（ | false | 空可 |）
	 * @param minLength [IN] 最小長
	 * @param maxLength [IN] 最大長
	 * @return
	 */
	public static Result isPassword(String value, boolean banEmpty, int minLength, int maxLength) {

		return fCheckStrFormat("isPassword", value,  banEmpty, minLength, maxLength);

	}

	/**
	 * isCompany
	 * 会社名のチェックを行う
	 *
	 * @param value     [IN] 入力値
	 * @param banEmpty  [IN] 入力必須フラグ （ | true | 必須 |）（ | false | 空可 |）
	 * @param minLength [IN] 最小長
	 * @param maxLength [IN] 最大長
	 * @param language  [IN] 言語選択
	 * @return
	 */
	public static Result isCompany(String value, boolean banEmpty, int minLength, int maxLength, String language) {

		ValidateUtil.language = language;
		return fCheckStrFormat("isCompany", value,  banEmpty, minLength, maxLength);

	}
	/**
	 * isTel
	 * 電話番号のチェックを行う
	 *
	 * @param value     [IN] 入力値
	 * @param banEmpty  [IN] 入力必須フラグ （ | true | 必須 |）（ | false | 空可 |）
	 * @param minLength [IN] 最小長
	 * @param maxLength [IN] 最大長
	 * @return
	 */
	public static Result isTel(String value, boolean banEmpty, int minLength, int maxLength) {

		return fCheckStrFormat("isTel", value,  banEmpty, minLength, maxLength);

	}

	/**
	 * isFax
	 * FAX番号のチェックを行う
	 *
	 * @param value     [IN] 入力値
	 * @param banEmpty  [IN] 入力必須フラグ （ | true | 必須 |）（ | false | 空可 |）
	 * @param minLength [IN] 最小長
	 * @param maxLength [IN] 最大長
	 * @return
	 */
	public static Result isFax(String value, boolean banEmpty, int minLength, int maxLength) {

		return fCheckStrFormat("isFax", value,  banEmpty, minLength, maxLength);

	}

	/**
	 * isMail
	 * メールアドレスのチェックを行う
	 *
	 * @param value     [IN] 入力値
	 * @param banEmpty  [IN] 入力必須フラグ （ | true | 必須 |）（ | false | 空可 |）
	 * @param minLength [IN] 最小長
	 * @param maxLength [IN] 最大長
	 *
	 * （ユーザ）@（ドメイン）という形式に対しての判定
	 *
	 * ユーザ
	 * 半角の英数記号
	 * 但し、1文字目は英数字
	 * 使用可能な記号： _ - .
	 *
	 * ドメイン
	 * 半角の英数字と記号 _ - .
	 * 但し、1文字目は英数字か _ -
	 *
	 * @return
	 */
	public static Result isMail(String value, boolean banEmpty, int minLength, int maxLength) {

		return fCheckStrFormat("^([a-zA-Z0-9])([a-zA-Z0-9._-])*@([a-zA-Z0-9_-])([a-zA-Z0-9._-])+$", value,  banEmpty, minLength, maxLength);

	}

	/**
	 * isUrl
	 * URL（http / https）のチェックを行う
	 *
	 * @param value     [IN] 入力値
	 * @param banEmpty  [IN] 入力必須
	 * @param minLength [IN] 最小長
	 * @param maxLength [IN] 最大長
	 * @return
	 */
	public static Result isUrl(String value, boolean banEmpty, int minLength, int maxLength) {

		// Requires http or https, a host containing a dot, and a final label of 2 to 6 letters.
		// Anything may follow an optional slash.
		return fCheckStrFormat("^https?://[a-zA-Z0-9][a-zA-Z0-9\\.\\-]+\\.[a-zA-Z]{2,6}/?.*$", value,  banEmpty, minLength, maxLength);

	}

	/**
	 * isNumAndOthers
	 * 数字（他）のチェックを行う
	 * 使用可能文字：[0-9.,-]
	 *
	 * @param value     [IN] 入力値
	 * @param banEmpty  [IN] 入力必須フラグ （ | true | 必須 |）（ | false | 空可 |）
	 * @param minLength [IN] [OPT] 最小長（0の場合、長さチェックは行わない）
	 * @param maxLength [IN] [OPT] 最大長（0の場合、長さチェックは行わない）
	 * @return
	 */
	public static Result isNumAndOthers(String value, boolean banEmpty, int minLength, int maxLength) {

		return fCheckStrFormat("isNumAndOthers", value,  banEmpty, minLength, maxLength);

	}

	/**
	 * isNumOnly
	 * 数字（のみ）のチェックを行う
	 * 使用不可文字：[^0-9]
	 *
	 * @param value     [IN] 入力値
	 * @param banEmpty  [IN] 入力必須フラグ （ | true | 必須 |）（ | false | 空可 |）
	 * @param minLength [IN] [OPT] 最小長（0の場合、長さチェックは行わない）
	 * @param maxLength [IN] [OPT] 最大長（0の場合、長さチェックは行わない）
	 * @return
	 */
	public static Result isNumOnly(String value, boolean banEmpty, int minLength, int maxLength) {

		return fCheckStrFormat("isNumOnly", value,  banEmpty, minLength, maxLength);

	}

	/**
	 * isAlpha
	 * 英字のチェックを行う
	 * 使用不可文字：[^a-zA-Z]
	 *
	 * @param value     [IN] 入力値
	 * @param banEmpty  [IN] 入力必須フラグ （ | true | 必須 |）（ | false | 空可 |）
	 * @param minLength [IN] [OPT] 最小長（0の場合、長さチェックは行わない）
	 * @param maxLength [IN] [OPT] 最大長（0の場合、長さチェックは行わない）
	 * @return
	 */
	public static Result isAlpha(String value, boolean banEmpty, int minLength, int maxLength) {

		return fCheckStrFormat("isAlpha", value,  banEmpty, minLength, maxLength);

	}

	/**
	 * isLAlpha
	 * 英大文字のチェックを行う
	 * 使用不可文字：[^A-Z]
	 *
	 * @param value     [IN] 入力値
	 * @param banEmpty  [IN] 入力必須フラグ （ | true | 必須 |）（ | false | 空可 |）
	 * @param minLength [IN] [OPT] 最小長（0の場合、長さチェックは行わない）
	 * @param maxLength [IN] [OPT] 最大長（0の場合、長さチェックは行わない）
	 * @return
	 */
	public static Result isLAlpha(String value, boolean banEmpty, int minLength, int maxLength) {

		return fCheckStrFormat("isLAlpha", value,  banEmpty, minLength, maxLength);

	}

	/**
	 * isSAlpha
	 * 英小文字のチェックを行う
	 * 使用不可文字：[^a-z]
	 *
	 * @param value     [IN] 入力値
	 * @param banEmpty  [IN] 入力必須フラグ （ | true | 必須 |）（ | false | 空可 |）
	 * @param minLength [IN] [OPT] 最小長（0の場合、長さチェックは行わない）
	 * @param maxLength [IN] [OPT] 最大長（0の場合、長さチェックは行わない）
	 * @return
	 */
	public static Result isSAlpha(String value, boolean banEmpty, int minLength, int maxLength) {

		return fCheckStrFormat("isSAlpha", value,  banEmpty, minLength, maxLength);

	}

	/**
	 * isKANA
	 * カナのチェックを行う
	 * 使用可能文字：全角カタカナ
	 *
	 * @param value     [IN] 入力値
	 * @param banEmpty  [IN] 入力必須フラグ （ | true | 必須 |）（ | false | 空可 |）
	 * @param minLength [IN] [OPT] 最小長（0の場合、長さチェックは行わない）
	 * @param maxLength [IN] [OPT] 最大長（0の場合、長さチェックは行わない）
	 * @return
	 */
	public static Result isKANA(String value, boolean banEmpty, int minLength, int maxLength) {

		return fCheckStrFormat("isKANA", value,  banEmpty, minLength, maxLength);

	}

	/**
	 * isJapanese
	 * 日本語のチェックを行う
	 * 使用不可文字：半角英数記号、半角カナ
	 *
	 * @param value     [IN] 入力値
	 * @param banEmpty  [IN] 入力必須フラグ （ | true | 必須 |）（ | false | 空可 |）
	 * @param minLength [IN] 最小長（0の場合、長さチェックは行わない）
	 * @param maxLength [IN] 最大長（0の場合、長さチェックは行わない）
	 * @return
	 */
	public static Result isJapanese(String value, boolean banEmpty, int minLength, int maxLength) {

		return fCheckStrFormat("isJapanese", value,  banEmpty, minLength, maxLength);

	}

	/**
	 * 日付フォーマットチェック
	 *
	 * @param value
	 * @param banEmpty
	 * @return
	 */
	public static Result isDate(String value, boolean banEmpty) {

		// 0, 0 disables the length checks. The year is four digits or one to two digits; / or .
		// separators are optional; the month is 0 to 12 and the day 00 to 31. No calendar check is
		// made.
		return fCheckStrFormat("^(?:\\d{4}|\\d{1,2})[/.]?(?:0?\\d|1[0-2])[/.]?(?:[0-2]\\d|30|31)$", value,  banEmpty, 0, 0);
	}

	/**
	 * 時間フォーマットチェック
	 *
	 * @param value
	 * @param banEmpty
	 * @return
	 */
	public static Result isTime(String value, boolean banEmpty) {

		// There are no anchors here, but fCheckStrFormat adds ^ and $. "9:05" and "12:30:15" both
		// match.
		return fCheckStrFormat("(?:[0-3]?[0-9]):(?:\\d|[0-6]\\d)(?::(?:\\d|[0-6]\\d))?", value,  banEmpty, 0, 0);
	}

	/**
	 * Always returns a Result, never null. Only isEmptyErr is set; isSuccess stays true.
	 */
	public static Result isEmpty(String value) {

		Result r = new Result();
		if (value == null) r.isEmptyErr = true;
		if ("".equals(value)) r.isEmptyErr = true;

		return r;
	}


}
