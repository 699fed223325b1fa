package jp.co.sysarex.xc.webfw.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SuperFileUtils {

	/**
	 * ディレクトリの階層コピーを行う
	 * @param srcPath コピー元のパス
	 * @param destPath コピー先のパス
	 * @throws IOException
	 */
	public static void copyTransfer(String srcPath, String destPath) throws IOException {
		copyTransfer(new File(srcPath), new File(destPath));
	}
	/**
	 * ディレクトリの階層コピーを行う
	 * @param src コピー元のフォルダ
	 * @param dest コピー先のフォルダ
	 * @throws IOException
	 */
	public static void copyTransfer(File src, File dest) throws IOException {
		// Directories are created one level at a time as the recursion descends. A plain file gets
		// any missing parents from mkdirs. The results of mkdir and mkdirs are not checked, so a
		// failure surfaces only when the output file is opened.
		if (src.isDirectory()) {
			if (!dest.exists()) {
				dest.mkdir();
			} 
			for (String file : src.list()) {
				File srcFile = new File(src, file);
				File destFile = new File(dest, file);
				copyTransfer(srcFile, destFile);
			}
		} else {
			File destDir = dest.getParentFile();
			if (!destDir.exists()) {
				destDir.mkdirs();
			}
			// An existing destination file is overwritten. The copy uses a 10 KB buffer.
			copyFile(src, dest, 1024*10);
		}
	}


	/**
	 * ファイルをコピーする。
	 * @param srcPath コピー元のファイルパス
	 * @param destPath コピー先のファイルパス
	 * @param bufferSize バッファサイズ
	 * @throws IOException
	 */
	public static void copyFile(String srcPath, String destPath, int bufferSize) throws IOException {
		copyFile(new FileInputStream(srcPath), new FileOutputStream(destPath), bufferSize);
	}


	/**
	 * ファイルをコピーする。
	 * @param sourceFile コピー元のファイル
	 * @param destFile　コピー先のファイル
	 * @param bufferSize バッファサイズ
	 * @throws IOException
	 */
	public static void copyFile(File sourceFile, File destFile, int bufferSize) throws IOException {
		copyFile(new FileInputStream(sourceFile), new FileOutputStream(destFile), bufferSize);
	}


	/**
	 * ストリームの内容をコピーし、両方のストリームを閉じる。
	 * @param srcStream コピー元のストリーム
	 * @param destStream　コピー先のストリーム
	 * @param bufferSize バッファサイズ
	 * @throws IOException
	 */
	public static void copyFile(InputStream srcStream, OutputStream destStream, int bufferSize) throws IOException {
		// Both streams are closed even if the copy fails. The nested finally still closes
		// destStream when closing srcStream throws.
		try {
			int len = -1;
			byte[] b = new byte[bufferSize];
			while ((len = srcStream.read(b, 0, b.length)) != -1) {
				destStream.write(b, 0, len);
			}
			destStream.flush();
		} finally {
			try {
				if (srcStream != null) {
					srcStream.close();
				}
			} finally {
				if (destStream != null) {
					destStream.close();
				}
			}
		}
	}

}
