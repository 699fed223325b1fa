/*
 * Checked exception that wraps a cause together with the path of the temporary file in use;
 * getMessage builds a multi-line Japanese message saying saving fetched data failed, naming the
 * file, giving its full path and asking that it be moved or deleted, followed by the cause's
 * message.
 */
package jp.co.sysarex.apl.common.exception;

import java.io.File;

/**
 * データ転送処理タスクProcessの例外
 *
 */
public class XCDataCommandTaskException extends Exception {

	private static final long serialVersionUID = -4407303394964158325L;

	// 元になった例外
	private Exception originException;

	// ファイルパス
	private String filePath;

	public XCDataCommandTaskException(Exception exception, String filePath) {
		super(exception);
		this.originException = exception;
		// filePath must be non-null before getMessage is called, because new File(null) throws
		// NullPointerException.
		this.setFilePath(filePath);
	}

	/**
	 * @return the originException
	 */
	public Exception getOriginException() {
		return originException;
	}

	/**
	 * @param originException the originException to set
	 */
	public void setOriginException(Exception originException) {
		this.originException = originException;
	}

	/**
	 * @return the filePath
	 */
	public String getFilePath() {
		return filePath;
	}

	/**
	 * @param filePath the filePath to set
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	@Override
	public String getMessage() {
		StringBuffer sb = new StringBuffer();
		File f = new File(this.filePath);
		sb.append("取得データを保存中にエラーが発生しました。");
		sb.append(System.lineSeparator());
		// getName gives the last path part, so "/work/tmp/data.tmp" shows "data.tmp" here and the
		// full path on a later line.
		sb.append("取得データの一時保存ファイル「").append((f != null) ? f.getName() : "unKnown").append("」の読込に失敗しました。");
		sb.append(System.lineSeparator());
		sb.append("ファイルの格納先はXC-Connectインストール環境の下記になります。確認の上、正常に動かすためにはファイルを移動もしくは削除してください。");
		sb.append(System.lineSeparator());
		sb.append("「").append(this.filePath).append("」");
		sb.append(System.lineSeparator());
		sb.append(System.lineSeparator());
		// The last line comes from originException, so a value set through setOriginException
		// appears here; a null field throws NullPointerException.
		sb.append(this.originException.getMessage());
		return sb.toString();
	}
}
