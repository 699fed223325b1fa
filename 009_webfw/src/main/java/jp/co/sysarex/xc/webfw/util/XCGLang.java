/*
 * Holds one Properties table per language, loaded from /WEB-INF/lang/ and keyed by file name, and
 * returns texts from it with "{n}" placeholders filled. init fills the shared map. get needs init
 * to have run for the requested language; otherwise the lookup fails inside get's try block and it
 * returns null.
 */
package jp.co.sysarex.xc.webfw.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Matcher;

import jp.co.sysarex.common.XCAppManager;

/**
 * XCGLang class
 * 言語パックマネージャー
 * 多言語対応のための言語パックマネージャーです。
 *
 */
public class XCGLang {

	/**
	 * propMap 各言語のプロパティマップ
	 * lang/に配置された言語パックファイルをこのMapへ読み込みます。
	 * ファイル名（拡張子を除く）をキーとしてmapに格納されます。
	 */
	private static HashMap<String, Properties> propMap = new HashMap<String, Properties>();

	/**
	 * init void
	 * コンテキストからlangのディレクトリパスを取得し、そのディレクトリ内のファイルを列挙します。
	 * ファイルが見つかった場合、プロパティとして読み込みを行い、ファイル名をキーとしてpropMapにプロパティを格納します。
	 */
	public static void init() {

		XCAppManager appMng = XCAppManager.getInstance();

		try {

			String langPath = appMng.getAbsolutePath("/WEB-INF/lang/");
			File langPathFile = new File(langPath);
			File[] langFiles = langPathFile.listFiles();

			for (File langFile : langFiles) {

				if (langFile.exists() == false) continue;      // 存在しない
				if (langFile.isDirectory() == true) continue;  // フォルダ
				// プロパティファイルの読み込み処理

				String fileName = langFile.getName();
				// Version-control folders are skipped by name.
				if (".svn".equals(fileName)) continue;

				// ファイル名によって言語プロパティを判別する
				Properties prop = new Properties();

				FileInputStream fileInputStream = null;
				// A file that fails to load is still stored, holding whatever was read before the
				// failure.
				try {
					fileInputStream = new FileInputStream(langFile);
					prop.load(fileInputStream);
					fileInputStream.close();
					fileInputStream = null;
				}
				catch (Exception e) {

				}

				// The key is the name before the first dot, so "en.properties" gives "en". Two
				// files with that prefix share a key, and the one listed later replaces the other.
				int dotIndex = fileName.indexOf(".");
				String lang = fileName.substring(0, dotIndex);

				propMap.put(lang, prop);

			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * get String
	 * 言語別のテキストを取得
	 *
	 * @param lang JSP上の言語名
	 * @param id プロパティファイルのキーID
	 * @param args フォーマットに与える変数群
	 * @return
	 */
	public static String get(String lang, String id, String ... args) {

		try {
			// 言語未指定の場合は既定の言語
			if (lang == null || "".equals(lang)) {
				// A null or empty language falls back to "jp".
				lang = "jp";
			}
	
			Properties prop = propMap.get(lang);
			String value = prop.getProperty(id);
	
			// 値が見つからない場合は、IDそのもの（デバッグ用）
			if (value == null) {
				// A missing key returns the id itself, so gaps show up on screen.
				value = id;
			}
	
			// 引数が無い場合はそのまま返す
			if (args == null) return value;
	
			// {1}等のフォーマット文字を引数で置き換える
			for (int i = 0; i < args.length; i++) {
				// Numbering starts at 1: args[0] fills "{1}", so "Hi {1}" with "x" gives "Hi x".
				String key = "\\{" + (i + 1) + "\\}";
				value = value.replaceAll(key, Matcher.quoteReplacement(args[i]));
			}
	
			return value;
		}
		catch (Exception e) {
			// Any failure, such as a language with no loaded table, gives null.
			return null;
		}

	}
}
