package jp.co.sysarex.process.device;

/**
 * Execution states of a device process; isStop and isExecute are exact opposites, and STATUS_ERROR
 * counts as still executing while also being an error.
 */
public enum EnumDeviceProcessExecuteStatus {
	STATUS_NONE, // ステータス初期化
	STATUS_EXECUTE, // 処理実行(ループを廻しているのみ...Connect OK? NG? は分からない)
	STATUS_ERROR, // Device とのやり取りで起こった一般/商業エラー
	STATUS_DBERROR; // DBエラー(DB切断など)

	public boolean isStop() {
		switch (this) {
		case STATUS_NONE:
		case STATUS_DBERROR:
			return true;
		default:
			return false;
		}
	}

	public boolean isExecute() {
		switch (this) {
		case STATUS_NONE:
		case STATUS_DBERROR:
			return false;
		default:
			return true;
		}
	}

	/**
	 * Only STATUS_EXECUTE counts as success, so STATUS_ERROR executes without success.
	 */
	public boolean isSuccess() {
		switch (this) {
		case STATUS_EXECUTE:
			return true;
		default:
			return false;
		}
	}

	public boolean isError() {
		switch (this) {
		case STATUS_ERROR:
		case STATUS_DBERROR:
			return true;
		default:
			return false;
		}
	}

}
