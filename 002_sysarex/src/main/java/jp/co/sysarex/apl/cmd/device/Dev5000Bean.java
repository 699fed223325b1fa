/*
 * Carries the two codes Dev5000View reads: configUCd picks the device configuration and valueUCd
 * picks the value setting inside it; both start as null.
 */
package jp.co.sysarex.apl.cmd.device;

import jp.co.sysarex.xc.webfw.ctrl.FormBean;

/**
 * デバイス値設定の値マップ取得API用のFormBean
 *
 */
public class Dev5000Bean extends FormBean {
	
	private static final long serialVersionUID = 1129488017641475460L;

	private String configUCd = null;						// 設定コード
	private String valueUCd = null;						// ID

	public String getConfigUCd() {
		return configUCd;
	}

	public void setConfigUCd(String configUCd) {
		this.configUCd = configUCd;
	}

	public String getValueUCd() {
		return valueUCd;
	}

	public void setValueUCd(String valueUCd) {
		this.valueUCd = valueUCd;
	}

}
