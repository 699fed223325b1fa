/*
 * Describes one uploaded file after it has been saved to a temporary file: the client's bare file
 * name, the temporary path and the size. getFile turns the stored path into a File on demand.
 */
package jp.co.sysarex.xc.webfw.ctrl;

import java.io.File;
import java.io.Serializable;

/**
 * <pre>
 * アップロードファイル情報
 * </pre>
 * マルチパートのPOSTで送信されたファイルを一時ファイルに保存した情報。<br>
 */
public class UploadFileBean implements Serializable {

	/** シリアライズキー */
	private static final long serialVersionUID = 1L;

	/** 一時ファイルのパス */
	private String fileName = null;

	/** クライアントのファイル名(フォルダなし) */
	private String uploadFileName = null;

	/** 一時ファイルのパス */
	private String filePath = null;

	/** ファイルサイズ */
	private int fileSize = 0;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getUploadFileName() {
		return uploadFileName;
	}

	public void setUploadFileName(String uploadFileName) {
		this.uploadFileName = uploadFileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public int getFileSize() {
		return fileSize;
	}

	/**
	 * Held as an int, so the largest size it can record is Integer.MAX_VALUE bytes.
	 */
	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * 一時ファイルを取得する
	 * @return File (未設定の場合null)
	 */
	public File getFile() {
		// Builds a new File from filePath on every call and does not check that the file exists.
		// It returns null only when no path has been set.
		if (filePath == null) {
			return null;
		}
		return new File(filePath);
	}
}
