/*
 * Carries the maker, model and protocol chosen on the device add screen, the return key that
 * Dev1000View sets, and the JSON data that Dev2000View fills in for the page.
 */
package jp.co.sysarex.apl.cmd.device;

import jp.co.sysarex.apl.common.cmd.ConfigFormBean;

public class Dev2000Bean extends ConfigFormBean {
	/** UID */
	private static final long serialVersionUID = 1129488017641475460L;

	/**
	 * Public, and set directly by Dev2000View to the JSON of the device and protocol maps after
	 * StringUtil.toScriptString.
	 */
	public String json = null;

	//画面の入出力
	
	private String makerName = null;
	private String modelCd = null;
	private String protocolCd = null;
	private String returnKey = null;
	
	public String getMakerName() {
		return makerName;
	}

	public void setMakerName(String makerName) {
		this.makerName = makerName;
	}

	public String getModelCd() {
		return modelCd;
	}

	public void setModelCd(String modelCd) {
		this.modelCd = modelCd;
	}

	public String getProtocolCd() {
		return protocolCd;
	}

	public void setProtocolCd(String protocolCd) {
		this.protocolCd = protocolCd;
	}
	
	public String getReturnKey() {
		return returnKey;
	}

	public void setReturnKey(String returnKey) {
		this.returnKey = returnKey;
	}
}
