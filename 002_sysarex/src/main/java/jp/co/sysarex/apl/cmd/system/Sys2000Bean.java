/*
 * Form bean for the JDBC settings screen that Sys1000View opens with its "add" action. It carries
 * the caller's session key as the return key, an uploaded JDBC file, a file code to delete, input
 * JSON, result flags and a list of per-file records. Each Sys2000Record holds one file row:
 * number, name, code, class name, update date and status as strings, plus flags for whether the
 * file exists and whether it is running, all starting as null or false. recordList starts as an
 * empty array, so code that loops over it does not need a null check.
 */
package jp.co.sysarex.apl.cmd.system;

import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.UploadFileBean;

/**
 * JDBC設定登録・編集 画面のBeanです。
 *
 */
public class Sys2000Bean extends FormBean {

	/** SerialVersionUID */
	private static final long serialVersionUID = 1129488017641475460L;

	/** JDBC ファイル Bean */
	public static class Sys2000Record extends FormBean {

		/** SerialVersionUID */
		private static final long serialVersionUID = -6253201558031224190L;

		/** No */
		public String no = null;
		/** ファイル名 */
		public String fileName = null;
		/** ファイルコード */
		public String fileCd = null;
		/** クラス名 */
		public String className = null;
		/** 最終更新日 */
		public String updateDate = null;
		/** ステータス */
		public String status = null;

		/** ファイル存在チェック */
		public boolean isExists = false;

		/** 実行中 */
		public boolean isExecute = false;
	}

	/** JSON値 */
	private String valueJson = null;

	/** 削除ファイルコード */
	private String deleteFileCd = null;

	/** JDBC ファイル */
	private UploadFileBean jdbcFile = null;

	/** 更新コマンド実行 */
	public boolean isUpdateCommand = false;
	/** 削除コマンド実行 */
	public boolean isDeleteCommand = false;
	/** 処理成功 */
	public boolean isSuccess = false;

	/** 戻り値キー(セッション情報) */
	public String returnKey = null;

	/** レコードリスト */
	public Sys2000Record[] recordList = new Sys2000Record[0];

	/**
	 * JSON値を取得します。
	 * @return JSON値
	 */
	public String getValueJson() {
		return valueJson;
	}

	/**
	 * JSON値を設定します。
	 * @param valueJson JSON値
	 */
	public void setValueJson(String valueJson) {
		this.valueJson = valueJson;
	}

	/**
	 * 更新コマンドが実行されたかどうか取得します。<br>
	 * @return 更新コマンドが実行されたかどうか
	 */
	public boolean isUpdateCommand() {
		// The flag is a public field and these accessors read and write that same field, so both
		// ways of access always agree.
		return isUpdateCommand;
	}

	/**
	 * 更新コマンドが実行されたかどうか設定します。<br>
	 * @param isUpdateCommand 更新コマンドが実行されたかどうか
	 */
	public void setUpdateCommand(boolean isUpdateCommand) {
		this.isUpdateCommand = isUpdateCommand;
	}

	/**
	 * 処理成功かどうか取得します。<br>
	 * @return 処理成功かどうか
	 */
	public boolean isSuccess() {
		// isSuccess is also a public field, shared with its setter below.
		return isSuccess;
	}

	/**
	 * 処理成功かどうか設定します。<br>
	 * @param isSuccess 処理成功かどうか
	 */
	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	/**
	 * 戻り値キーを取得します。<br>
	 * @return 戻り値キー
	 */
	public String getReturnKey() {
		return returnKey;
	}

	/**
	 * 戻り値キーを設定します。<br>
	 * @param returnKey 戻り値キー
	 */
	public void setReturnKey(String returnKey) {
		// Sys1000View sets this to Sys1000Bean's session key before redirecting here.
		this.returnKey = returnKey;
	}

	/**
	 * JDBC ファイルを取得します。<br>
	 * @return JDBC ファイル
	 */
	public UploadFileBean getJdbcFile() {
		return jdbcFile;
	}

	/**
	 * JDBC ファイルを設定します。<br>
	 * @param jdbcFile JDBC ファイル
	 */
	public void setJdbcFile(UploadFileBean jdbcFile) {
		// Stays null until an upload is assigned.
		this.jdbcFile = jdbcFile;
	}

	/**
	 * 削除ファイルコードを取得します。<br>
	 * @return 削除ファイルコード
	 */
	public String getDeleteFileCd() {
		return deleteFileCd;
	}

	/**
	 * 削除ファイルコードを設定します。<br>
	 * @param deleteFileCd 削除ファイルコード
	 */
	public void setDeleteFileCd(String deleteFileCd) {
		this.deleteFileCd = deleteFileCd;
	}

}
