/*
 * Form state for the certificate-creation screen. It adds three things to the shared device
 * configuration bean, each with plain accessors: the calling screen's category, the generated
 * certificate JSON and an integer flag.
 */
package jp.co.sysarex.apl.cmd.cert;

import jp.co.sysarex.apl.common.cmd.DeviceConfigBean;

public class Cer1000Bean extends DeviceConfigBean {

	private static final long serialVersionUID = -2462535671057672179L;

	/**
	 * Cer1000View hands the result back to the caller only when this is "device" or "forward"; the
	 * default "system" keeps the result on this screen.
	 */
	private String parentCategory = "system";

	private String encryptFileJson = null;

	private int isBackCreateJson = 0;

	public String getParentCategory() {
		return parentCategory;
	}

	public void setParentCategory(String parentCategory) {
		this.parentCategory = parentCategory;
	}

	public String getEncryptFileJson() {
		return encryptFileJson;
	}

	public void setEncryptFileJson(String encryptFileJson) {
		this.encryptFileJson = encryptFileJson;
	}

	public int isBackCreateJson() {
		return isBackCreateJson;
	}

	public void setBackCreateJson(int isBackCreateJson) {
		this.isBackCreateJson = isBackCreateJson;
	}
}
