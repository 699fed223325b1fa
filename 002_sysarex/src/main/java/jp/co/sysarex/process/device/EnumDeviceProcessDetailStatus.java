package jp.co.sysarex.process.device;

/**
 * Connection detail states; STATUS_CONNECT_DATA_ERROR counts as connected and as an error at once,
 * while STATUS_CONNECT_ERROR is an error without a connection.
 */
public enum EnumDeviceProcessDetailStatus {
	STATUS_NONE, // ステータス初期化
	STATUS_START, // デバイスProcess開始
	STATUS_CONNECT, // デバイスへの接続完了(Execute ループ前...その為Executeループへの突入不可時はその後の
	// STATUS_EXECUTE も存在しない・・)
	STATUS_CONNECT_ERROR, // デバイスへの接続エラー
	STATUS_CONNECT_DATA_ERROR; // デバイスとのData送受信失敗

	/**
	 * Only STATUS_CONNECT and STATUS_CONNECT_DATA_ERROR return true.
	 */
	public boolean isConnect() {
		switch (this) {
		case STATUS_NONE:
		case STATUS_START:
			return false;
		case STATUS_CONNECT_ERROR:
			return false;
		case STATUS_CONNECT:
		case STATUS_CONNECT_DATA_ERROR:
		default:
			return true;
		}
	}

	public boolean isError() {
		switch (this) {
		case STATUS_CONNECT_ERROR:
		case STATUS_CONNECT_DATA_ERROR:
			return true;
		case STATUS_NONE:
		case STATUS_START:
		case STATUS_CONNECT:
		default:
			return false;
		}
	}

}
