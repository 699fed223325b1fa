/*
 * Static file helpers that answer null input with false, null or an empty result instead of
 * throwing. pathAppend joins path parts; the other methods check, create or delete files and
 * inspect file names.
 */
package jp.co.sysarex.common.util;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * ファイル操作ユーティリティ<br>
 * jp.co.sysarex.xc.webfw.util.FileUtilはこのクラスを継承する。<br>
 * どのメソッドもチェック例外を投げない。<br>
 */
public class FileUtil {

	/** ファイル名に使用できない文字 */
	private static final String INVALID_FILE_NAME_CHARS = "\\/:*?\"<>|";

	protected FileUtil() {
	}

	/**
	 * パスを連結する。<br>
	 * 区切り文字(File.separator)を重複させずに連結する。null、空文字の要素は無視する。<br>
	 * @param paths パスの要素
	 * @return 連結したパス
	 */
	public static String pathAppend(String... paths) {
		StringBuilder sb = new StringBuilder();
		if (paths == null) {
			return sb.toString();
		}
		for (String path : paths) {
			if (path == null || path.length() == 0) {
				continue;
			}
			// The first non-empty part is kept whole, leading separators included, so an absolute
			// path stays absolute.
			if (sb.length() == 0) {
				sb.append(path);
				continue;
			}
			int start = 0;
			// Later parts lose their leading separators, and exactly one separator is added unless
			// the text already ends in one. For example, on Linux "/a/", "/b" and "c" give
			// "/a/b/c".
			while (start < path.length() && isSeparator(path.charAt(start))) {
				start++;
			}
			if (!isSeparator(sb.charAt(sb.length() - 1))) {
				sb.append(File.separator);
			}
			sb.append(path, start, path.length());
		}
		return sb.toString();
	}

	private static boolean isSeparator(char c) {
		// '/' counts as a separator on every platform, in addition to File.separatorChar.
		return c == '/' || c == File.separatorChar;
	}

	/**
	 * ファイル・フォルダが存在するか判定する。<br>
	 * @param path パス
	 * @return 存在する場合はtrue
	 */
	public static boolean exists(String path) {
		if (path == null) {
			return false;
		}
		return new File(path).exists();
	}

	/**
	 * フォルダを作成する(親フォルダも作成)。<br>
	 * @param path パス
	 * @return 作成後にフォルダが存在する場合はtrue
	 */
	public static boolean mkdir(String path) {
		if (path == null) {
			return false;
		}
		File dir = new File(path);
		// The mkdirs result is not used; checking isDirectory afterwards also returns true for a
		// folder that already existed.
		dir.mkdirs();
		return dir.isDirectory();
	}

	/**
	 * ファイル・フォルダを削除する(フォルダは配下も削除)。<br>
	 * @param file ファイル・フォルダ
	 * @return 削除した場合はtrue
	 */
	public static boolean delete(File file) {
		if (file == null) {
			return false;
		}
		// deleteQuietly reports a failure as false instead of throwing.
		return FileUtils.deleteQuietly(file);
	}

	/**
	 * フォルダを配下も含めて削除する。<br>
	 * @param file ファイル・フォルダ
	 * @return 削除した場合はtrue
	 */
	public static boolean deleteRecursively(File file) {
		return delete(file);
	}

	/**
	 * 拡張子を取得する(「.」は含まない)。<br>
	 * 例:report.pdf → pdf、拡張子がない場合は""<br>
	 * @param fileName ファイル名(パスを含んでもよい)
	 * @return 拡張子 nullの場合はnull
	 */
	public static String getExtention(String fileName) {
		if (fileName == null) {
			return null;
		}
		String name = fileName;
		// Only the part after the last separator of either kind is examined. So "v1.2/readme"
		// gives "", ".bashrc" gives "bashrc" and "a." gives "".
		int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		if (sep != -1) {
			name = name.substring(sep + 1);
		}
		int dot = name.lastIndexOf('.');
		if (dot == -1) {
			return "";
		}
		return name.substring(dot + 1);
	}

	/**
	 * ファイル名に使用できない文字(\ / : * ? " &lt; &gt; |、制御文字)を含まないか判定する。<br>
	 * @param fileName ファイル名
	 * @return 使用できない文字を含まない場合はtrue
	 */
	public static boolean isFileNameNonInvalidChar(String fileName) {
		if (fileName == null) {
			return false;
		}
		for (int i = 0; i < fileName.length(); i++) {
			char c = fileName.charAt(i);
			if (INVALID_FILE_NAME_CHARS.indexOf(c) != -1 || Character.isISOControl(c)) {
				return false;
			}
		}
		return true;
	}

}
