/*
 * Form bean for the Xcd2010 screen, extending DeviceValueConfigBean with public fields requestId,
 * csvPath and testContentsJson. The fields can be set directly, and only testContentsJson also has
 * a getter and setter.
 */
package jp.co.sysarex.apl.xciot.dev.sysarex;

import jp.co.sysarex.apl.common.cmd.DeviceValueConfigBean;

/**
 *
 *  Xcd2010
 *
 */
public class Xcd2010Bean extends DeviceValueConfigBean {
	private static final long serialVersionUID = 1129488017641475460L;

	/** システム依存 */
	public Long requestId = null;
	public String csvPath = null;

	/** 帳票抽出設定のJson */
	public String testContentsJson = null;


	/** Default Constructor */
	public Xcd2010Bean() {
		// All three added fields stay null until assigned.
		super();
	}


	/**
	 * @return testContentsJson を戻します。
	 */
	public String getTestContentsJson() {
		return testContentsJson;
	}

	/**
	 * @param testContentsJson testContentsJson を設定。
	 */
	public void setTestContentsJson(String testContentsJson) {
		this.testContentsJson = testContentsJson;
	}

}
