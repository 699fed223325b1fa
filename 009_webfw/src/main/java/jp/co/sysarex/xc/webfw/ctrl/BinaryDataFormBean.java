/*
 * Carries everything needed to write a binary HTTP response: the bytes or a file to send, an
 * optional attachment name, the Content-Type, the status code and a Content-Range value. A command
 * fills it and passes it on in a BinaryDataForwardMessage. Each field is a plain slot with a
 * default, so a command only sets what differs from an octet-stream, status-200 response.
 */
package jp.co.sysarex.xc.webfw.ctrl;

import java.io.File;

/**
 * <pre>
 * バイナリデータ出力用のフォームBean
 * </pre>
 * <ul>
 * <li>file、fileNameが未設定の場合はbinaryDataをそのまま出力する。</li>
 * <li>fileが設定された場合はファイルの内容を出力する。(fileNameがあれば添付ファイル名とする)</li>
 * <li>fileNameのみ設定された場合はbinaryDataを添付ファイルとして出力する。</li>
 * </ul>
 */
public class BinaryDataFormBean extends FormBean {

	/** シリアライズキー */
	private static final long serialVersionUID = 1L;

	/**
	 * Content-Typeの値
	 */
	public static enum MimeType {
		/**
		 * Each constant holds the literal header value, and getType returns it. setContentType
		 * takes any string, so these constants are a convenience rather than a limit on what can
		 * be set.
		 */
		APPLICATION_JSON("application/json"),
		APPLICATION_OCTET_STREAM("application/octet-stream");

		private final String type;

		private MimeType(String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}
	}

	/** バイナリデータ */
	private byte[] binaryData = null;

	/** Content-Type */
	private String contentType = MimeType.APPLICATION_OCTET_STREAM.getType();

	/** 出力するファイル */
	private File file = null;

	/** 添付ファイル名 */
	private String fileName = null;

	/** HTTPステータスコード */
	private int responseCode = 200;

	/** Content-Range */
	private String contentRange = null;

	public byte[] getBinaryData() {
		return binaryData;
	}

	/**
	 * The array is stored as given, not copied, so changing it after this call changes what is
	 * written.
	 */
	public void setBinaryData(byte[] binaryData) {
		this.binaryData = binaryData;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * Until this is called the value is "application/octet-stream". A null passed here replaces
	 * that default.
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * Starts at 200. Any int is stored, and no range is checked here.
	 */
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getContentRange() {
		return contentRange;
	}

	/**
	 * Stays null unless set; the string is kept verbatim with no parsing or validation.
	 */
	public void setContentRange(String contentRange) {
		this.contentRange = contentRange;
	}
}
