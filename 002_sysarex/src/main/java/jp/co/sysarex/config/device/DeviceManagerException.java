/*
 * Checked exception for device configuration checks, carrying an optional code such as the EDM
 * codes from DeviceManager.
 */
package jp.co.sysarex.config.device;

/*** デバイス管理とその設定管理が出す例外。
 * 
 */
public class DeviceManagerException extends Exception {

	private static final long serialVersionUID = 308405803841010222L;
	
	private String code;
	
	public DeviceManagerException(String msg) {
		super(msg);
	}
	
	public DeviceManagerException(String code, String msg) {
		super(msg);
		this.code = code;
	}

}
