/*
 * Checks a folder path one segment at a time and returns false as soon as a segment is . or .., or
 * holds ; * ? " < > |, or a colon anywhere except as the second character of the first segment.
 */
package jp.co.sysarex.apl.common.utils;

public class FileNameUtils {
	public static boolean isFolderNameCheck(String folderName) throws Exception {
		// Backslashes become slashes so both separators split the same way; empty segments pass
		// every check.
		String targetName = folderName.replaceAll("\\\\", "/");
		String[] folders = targetName.split("/");

		for (int i = 0; i < folders.length; i++) {
			final String name = folders[i];
			boolean isError = false;

			if (".".equals(name)) {
				isError = true;
			}
			if ("..".equals(name)) {
				isError = true;
			}

			if (name.indexOf(";") != -1) {
				isError = true;
			}

			// ドライブ指定（先頭要素の2文字目のコロン）のみ許可
			if (name.indexOf(":") != -1) {
				// Example: "C:\data" passes, while "a/C:" and "ab:" fail.
				if (i != 0 || name.indexOf(":") != 1) {
					isError = true;
				}
			}

			if (name.indexOf("*") != -1) {
				isError = true;
			}

			if (name.indexOf("?") != -1) {
				isError = true;
			}

			if (name.indexOf("\"") != -1) {
				isError = true;
			}

			if (name.indexOf("<") != -1) {
				isError = true;
			}

			if (name.indexOf(">") != -1) {
				isError = true;
			}

			if (name.indexOf("|") != -1) {
				isError = true;
			}

			if (isError) {
				return false;
			}
		}

		return true;
	}
}
