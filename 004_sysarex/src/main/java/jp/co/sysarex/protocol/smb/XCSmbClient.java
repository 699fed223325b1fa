package jp.co.sysarex.protocol.smb;

import java.io.Serializable;
import java.util.Date;

/**
 * SMBクライアント<br>
 * 
 */
public class XCSmbClient {

	//
	// 例外定義
	//

	/**
	 * ファイルアクセス例外<br>
	 */
	public static class XCFileException extends Exception {

		private static final long serialVersionUID = -4724224799645140826L;

		/**
		 * 例外オブジェクト<br>
		 */
		protected Exception exception = null;

		/**
		 * コンストラクタ<br>
		 * @param ex Exception
		 */
		public XCFileException(Exception ex) {
			// The wrapped exception is kept only in this field and is not passed to super, so
			// getCause stays null and the message comes from getMessage below.
			exception = ex;
		}

		@Override
		public String getMessage() {
			// A null wrapped exception gives an empty message. A wrapped exception that has no
			// message gives null.
			if(exception!=null){
				return exception.getMessage();
			}
			return "";
		}
	}

	/**
	 * ファイル認証例外<br>
	 */
	public static class XCFileAuthenticatorException extends XCFileException {
		private static final long serialVersionUID = -7104464723131352402L;

		/**
		 * コンストラクタ<br>
		 * @param ex Exception
		 */
		public XCFileAuthenticatorException(Exception ex) {
			// This type derives directly from XCFileException, not from XCFileAccessException, so
			// a catch of the access type does not take authentication failures.
			super(ex);
		}

	}

	/**
	 * ファイルアクセス例外<br>
	 */
	public static class XCFileAccessException extends XCFileException {
		private static final long serialVersionUID = -7104464723131352402L;

		/**
		 * コンストラクタ<br>
		 * @param ex Exception
		 */
		public XCFileAccessException(Exception ex) {
			super(ex);
		}

	}

	/**
	 * ファイル生成例外<br>
	 */
	public static class XCFileCreateException extends XCFileAccessException {
		/**
		 * Create, write, read, not-found, share-not-found and access-denied all derive from
		 * XCFileAccessException. Catch blocks for them must come before one for
		 * XCFileAccessException.
		 */
		private static final long serialVersionUID = 1163168221020619057L;

		public XCFileCreateException(Exception ex) {
			super(ex);
		}
	}

	/**
	 * ファイル書込み例外<br>
	 */
	public static class XCFileWriteException extends XCFileAccessException {
		private static final long serialVersionUID = 1163168221020619057L;

		public XCFileWriteException(Exception ex) {
			super(ex);
		}
	}

	/**
	 * ファイル読取り例外<br>
	 */
	public static class XCFileReadException extends XCFileAccessException {
		private static final long serialVersionUID = 1163168221020619057L;

		public XCFileReadException(Exception ex) {
			super(ex);
		}
	}

	/**
	 * ディレクトリアクセス例外<br>
	 */
	public static class XCDirectoryAccessException extends XCFileException {
		/**
		 * Directory exceptions form their own branch under XCFileException, outside the file
		 * access branch.
		 */
		private static final long serialVersionUID = -1081976144737447105L;

		public XCDirectoryAccessException(Exception ex) {
			super(ex);
		}
	}

	/**
	 * ディレクトリ生成例外<br>
	 */
	public static class XCDirectoryCreateException extends XCDirectoryAccessException {
		private static final long serialVersionUID = -1081976144737447105L;

		public XCDirectoryCreateException(Exception ex) {
			super(ex);
		}
	}

	/**
	 * ディレクトリ読込み例外<br>
	 */
	public static class XCDirectoryReadException extends XCDirectoryAccessException {
		private static final long serialVersionUID = -1081976144737447105L;

		public XCDirectoryReadException(Exception ex) {
			super(ex);
		}
	}

	/**
	 * ディレクトリ書込み例外<br>
	 */
	public static class XCDirectoryWriteException extends XCDirectoryAccessException {
		private static final long serialVersionUID = -1081976144737447105L;

		public XCDirectoryWriteException(Exception ex) {
			super(ex);
		}
	}

	/**
	 * ファイルが存在しない例外<br>
	 */
	public static class XCFileNotFoundException extends XCFileAccessException {
		private static final long serialVersionUID = 1163168221020619057L;

		public XCFileNotFoundException(Exception ex) {
			super(ex);
		}
	}

	/**
	 * 共有フォルダが存在しない例外<br>
	 */
	public static class XCShareNameNotFoundException extends XCFileAccessException {
		private static final long serialVersionUID = 1163168221020619057L;

		public XCShareNameNotFoundException(Exception ex) {
			super(ex);
		}
	}

	/**
	 * アクセス拒否例外<br>
	 */
	public static class XCAccessDeniedException extends XCFileAccessException {
		private static final long serialVersionUID = 1163168221020619057L;

		public XCAccessDeniedException(Exception ex) {
			super(ex);
		}
	}

	//
	// データ定義
	//

	/**
	 * SMBクライアント設定<br>
	 */
	public static class XCSmbClientParams implements Serializable {

		/**
		 * Timeouts are in milliseconds and default to 30000 for the operation and 40000 for the
		 * socket. Encryption is off unless set.
		 */
		private static final long serialVersionUID = 3228583587374211099L;

		/** SMBホスト名 */
		private String hostName = null;
		/** SMBユーザ名 */
		private String userName = null;
		/** SMBパスワード */
		private String password = null;
		/** SMBドメイン */
		private String domain = null;
		/** 共有フォルダ名 */
		private String shareName = null;
		/** タイムアウト(ms) */
		private int timeout = 30000;
		/** Socketタイムアウト(ms) */
		private int socketTimeout = 40000;
		/** 暗号化使用の設定 */
		private boolean useEncrypt = false;

		/**
		 * コンストラクタ<br>
		 */
		public XCSmbClientParams(String hostName, String userName, String password, String domain, String shareName) {
			// Only the five strings are set, and nulls are stored as given. Timeouts and
			// encryption keep their defaults until their setters are called.
			this.hostName = hostName;
			this.userName = userName;
			this.password = password;
			this.domain = domain;
			this.shareName = shareName;
		}

		/**
		 * @return hostName
		 */
		public String getHostName() {
			return hostName;
		}
		
		/**
		 * @param hostName セットする hostName
		 */
		public void setHostName(String hostName) {
			this.hostName = hostName;
		}
		
		/**
		 * @return userName
		 */
		public String getUserName() {
			return userName;
		}
		
		/**
		 * @param userName セットする userName
		 */
		public void setUserName(String userName) {
			this.userName = userName;
		}
		
		/**
		 * @return password
		 */
		public String getPassword() {
			return password;
		}
		
		/**
		 * @param password セットする password
		 */
		public void setPassword(String password) {
			this.password = password;
		}
		
		/**
		 * @return domain
		 */
		public String getDomain() {
			return domain;
		}
		
		/**
		 * @param domain セットする domain
		 */
		public void setDomain(String domain) {
			this.domain = domain;
		}
		
		/**
		 * @return shareName
		 */
		public String getShareName() {
			return shareName;
		}
		
		/**
		 * @param shareName セットする shareName
		 */
		public void setShareName(String shareName) {
			this.shareName = shareName;
		}
		
		/**
		 * @return timeout
		 */
		public int getTimeout() {
			return timeout;
		}
		
		/**
		 * @param timeout セットする timeout
		 */
		public void setTimeout(int timeout) {
			this.timeout = timeout;
		}
		
		/**
		 * @return socketTimeout
		 */
		public int getSocketTimeout() {
			return socketTimeout;
		}
		
		/**
		 * @param socketTimeout セットする socketTimeout
		 */
		public void setSocketTimeout(int socketTimeout) {
			this.socketTimeout = socketTimeout;
		}
		
		/**
		 * @return useEncrypt
		 */
		public boolean isUseEncrypt() {
			return useEncrypt;
		}
		
		/**
		 * @param useEncrypt セットする useEncrypt
		 */
		public void setUseEncrypt(boolean useEncrypt) {
			this.useEncrypt = useEncrypt;
		}

	}

	/**
	 * XC ファイル情報クラス<br>
	 */
	public static class XCFileInfo implements Serializable {

		/**
		 * The two-argument constructor leaves size, attributes and all times null and access
		 * false. Total and free space stay null unless set through XCShareInfo.
		 */
		private static final long serialVersionUID = 4407482434332334841L;
		
		/** アクセス可の場合はtrue */
		protected boolean isAllowAccess = false;
	
		/** 親フォルダ名 */
		protected String parentName = null;
		
		/** ファイル名 */
		protected String fileName = null;
		
		/** ファイルサイズ */
		protected Long fileSize = null;
		
		/** 全ファイルサイズ */
		protected Long totalSpaceSize = null;
		
		/** 空きファイルサイズ */
		protected Long freeSpaceSize = null;
		
		/** 属性 */
		protected Long fileAttributes = null;	
		
		/** 更新日時 */
		protected Date changeTime = null;
		
		/** 作成日時 */
		protected Date creationTime = null;
		
		/** 最終アクセス日時 */
		protected Date lastAccessTime = null;
		
		/** 最終書込み日時 */
		protected Date lastWriteTime = null;
		
		/**
		 * コンストラクタ<br>
		 * @param parentName 親フォルダ名
		 * @param fileName ファイル名
		 */
		public XCFileInfo(String parentName, String fileName) {
			this.parentName = parentName;
			this.fileName = fileName;
		}

		/**
		 * コンストラクタ<br>
		 * @param parentName 親フォルダ名
		 * @param fileName ファイル名
		 * @param fileSize ファイルサイズ
		 * @param fileAttributes 属性
		 * @param changeTime 更新日時
		 * @param creationTime 作成日時
		 * @param lastAccessTime 最終アクセス日時
		 * @param lastWriteTime 最終書き込み日時
		 */
		public XCFileInfo(String parentName, String fileName, Long fileSize, Long fileAttributes, Date changeTime, Date creationTime, Date lastAccessTime, Date lastWriteTime) {
			this.parentName = parentName;
			this.fileName = fileName;
			this.fileSize = fileSize;
			this.fileAttributes = fileAttributes;
			this.changeTime = changeTime;
			this.creationTime = creationTime;
			this.lastAccessTime = lastAccessTime;
			this.lastWriteTime = lastWriteTime;
		}

		/**
		 * 絶対パス名を返す。<br>
		 * @return 絶対パス名
		 */
		public String getAbsoluteName() {
			// A null parent counts as empty. Examples: "a/b" or "a/b/" with "c.csv" both give
			// "a/b/c.csv", and a null parent gives "/c.csv". The trailing separator check looks
			// only at "/" and runs before backslashes are converted, so "a\b\" with "c.csv" gives
			// "a/b//c.csv". A null file name is appended as the text null.
			String result = parentName != null ? parentName : "";
			if(!result.endsWith("/")){
				result = result + "/" + fileName;
			} else {
				result = result + fileName;
			}
			// The regex "\\\\" matches one backslash, so every backslash becomes "/".
			result = result.replaceAll("\\\\", "/");
			return result;
		}

		/**
		 * @return parentName
		 */
		public String getParentName() {
			return parentName;
		}

		/**
		 * @return fileName
		 */
		public String getFileName() {
			return fileName;
		}

		/**
		 * @return fileSize
		 */
		public Long getFileSize() {
			return fileSize;
		}

		/**
		 * @param fileSize セットする fileSize
		 */
		protected void setFileSize(Long fileSize) {
			// Size, attributes and time setters are protected, so outside the package and
			// subclasses these values are fixed after construction. The access flag setter is
			// public.
			this.fileSize = fileSize;
		}

		/**
		 * @return changeTime
		 */
		public Date getChangeTime() {
			return changeTime;
		}

		/**
		 * @param changeTime セットする changeTime
		 */
		protected void setChangeTime(Date changeTime) {
			this.changeTime = changeTime;
		}

		/**
		 * @return creationTime
		 */
		public Date getCreationTime() {
			return creationTime;
		}

		/**
		 * @param creationTime セットする creationTime
		 */
		protected void setCreationTime(Date creationTime) {
			this.creationTime = creationTime;
		}

		/**
		 * @return lastAccessTime
		 */
		public Date getLastAccessTime() {
			return lastAccessTime;
		}

		/**
		 * @param lastAccessTime セットする lastAccessTime
		 */
		protected void setLastAccessTime(Date lastAccessTime) {
			this.lastAccessTime = lastAccessTime;
		}

		/**
		 * @return lastWriteTime
		 */
		public Date getLastWriteTime() {
			return lastWriteTime;
		}

		/**
		 * @param lastWriteTime セットする lastWriteTime
		 */
		protected void setLastWriteTime(Date lastWriteTime) {
			this.lastWriteTime = lastWriteTime;
		}

		/**
		 * @return fileAttributes
		 */
		public Long getFileAttributes() {
			return fileAttributes;
		}

		/**
		 * @param fileAttributes セットする fileAttributes
		 */
		protected void setFileAttributes(Long fileAttributes) {
			this.fileAttributes = fileAttributes;
		}

		/**
		 * @return isAllowAccess
		 */
		public boolean isAllowAccess() {
			return isAllowAccess;
		}

		/**
		 * @param isAllowAccess セットする isAllowAccess
		 */
		public void setAllowAccess(boolean isAllowAccess) {
			this.isAllowAccess = isAllowAccess;
		}

		/**
		 * fileSizeをフォーマットして返す。<br>
		 * @return ファイルサイズ
		 */
		public String getFmtFileSize() {
			return getFmtSize(fileSize);
		}
		
		/**
		 * サイズをフォーマットして返す。<br>
		 * @return サイズ
		 */
		public String getFmtSize(Long value) {
			// A null size gives an empty string. Units step by 1024 and each threshold is
			// inclusive: 1023 gives "1023 Ｂ", 1024 gives "1.00 KB", 1536 gives "1.50 KB" and
			// 1073741824 gives "1.00 GB". Values above that stay in GB, for example 2 TB shows as
			// "2048.00 GB".
			if(value == null){
				return "";
			}
			
			String result = null;
			long size = value;
			// The int product 1073741824 fits in int before it is widened to long.
			long szGB = 1024*1024*1024;
			long szMB = 1024*1024;
			long szKB = 1024;
			if(size >= szGB){
				// String.format uses the default locale, so the decimal separator may not be a
				// dot.
				result = String.format("%.2f", (double)size / szGB) + " GB";
			} else if(size >= szMB){
				result = String.format("%.2f", (double)size / szMB) + " MB";
			} else if(size >= szKB){
				result = String.format("%.2f", (double)size / szKB) + " KB";
			} else {
				// Plain bytes have no decimals, and the unit is a full-width letter B.
				result = size + " Ｂ";
			}
			return result;
		}
		
		/**
		 * フルネームを返す。<br>
		 * @return フルネーム
		 */
		@Override
		public String toString() {
			return this.getAbsoluteName();
		}
	}

	/**
	 * XC ディレクトリ情報クラス<br>
	 */
	public static class XCDirectoryInfo extends XCFileInfo {

		/**
		 * This subclass adds no state. Only its type marks an entry as a directory.
		 */
		private static final long serialVersionUID = 2430892750508293693L;
		
		/**
		 * コンストラクタ<br>
		 * @param parentName 親フォルダ名
		 * @param fileName ファイル名
		 */
		public XCDirectoryInfo(String parentName, String fileName) {
			super(parentName, fileName);
		}

		/**
		 * コンストラクタ<br>
		 * @param parentName 親フォルダ名
		 * @param fileName ファイル名
		 * @param fileSize ファイルサイズ
		 * @param fileAttributes 属性
		 * @param changeTime 更新日時
		 * @param creationTime 作成日時
		 * @param lastAccessTime 最終アクセス日時
		 * @param lastWriteTime 最終書き込み日時
		 */
		public XCDirectoryInfo(String parentName, String fileName, Long fileSize, Long fileAttributes, Date changeTime, Date creationTime, Date lastAccessTime, Date lastWriteTime) {
			super(parentName, fileName, fileSize, fileAttributes, changeTime, creationTime, lastAccessTime, lastWriteTime);
		}
		
	}

	/**
	 * XC 共有情報クラス<br>
	 */
	public static class XCShareInfo extends XCDirectoryInfo {

		/**
		 * This type adds public accessors for total and free space. It uses the fields inherited
		 * from XCFileInfo.
		 */
		private static final long serialVersionUID = 2430892750508293693L;
		
		/**
		 * コンストラクタ<br>
		 * @param parentName 親フォルダ名
		 * @param fileName ファイル名
		 */
		public XCShareInfo(String parentName, String fileName) {
			super(parentName, fileName);
		}

		/**
		 * コンストラクタ<br>
		 * @param parentName 親フォルダ名
		 * @param fileName ファイル名
		 * @param fileSize ファイルサイズ
		 * @param fileAttributes 属性
		 * @param changeTime 更新日時
		 * @param creationTime 作成日時
		 * @param lastAccessTime 最終アクセス日時
		 * @param lastWriteTime 最終書き込み日時
		 */
		public XCShareInfo(String parentName, String fileName, Long fileSize, Long fileAttributes, Date changeTime, Date creationTime, Date lastAccessTime, Date lastWriteTime) {
			super(parentName, fileName, fileSize, fileAttributes, changeTime, creationTime, lastAccessTime, lastWriteTime);
		}
		
		/**
		 * @return totalSpaceSize
		 */
		public Long getTotalSpaceSize() {
			return totalSpaceSize;
		}

		/**
		 * @param totalSpaceSize セットする totalSpaceSize
		 */
		public void setTotalSpaceSize(Long totalSpaceSize) {
			this.totalSpaceSize = totalSpaceSize;
		}

		/**
		 * @return freeSpaceSize
		 */
		public Long getFreeSpaceSize() {
			return freeSpaceSize;
		}

		/**
		 * @param freeSpaceSize セットする freeSpaceSize
		 */
		public void setFreeSpaceSize(Long freeSpaceSize) {
			this.freeSpaceSize = freeSpaceSize;
		}

		/**
		 * totalSpaceSizeをフォーマットして返す。<br>
		 * @return ファイルサイズ
		 */
		public String getFmtTotalSize() {
			// A total that was never set gives an empty string, as does an unset free size below.
			return getFmtSize(totalSpaceSize);
		}

		/**
		 * freeSpaceSizeをフォーマットして返す。<br>
		 * @return ファイルサイズ
		 */
		public String getFmtFreeSize() {
			return getFmtSize(freeSpaceSize);
		}
	}

}
