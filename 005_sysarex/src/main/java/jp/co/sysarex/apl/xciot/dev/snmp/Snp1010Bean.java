/*
 * Form bean for the device value settings page: besides the inherited value fields, it carries the
 * OID chosen in the picker and the row index the choice is for, both as strings and null until
 * set.
 */
package jp.co.sysarex.apl.xciot.dev.snmp;

import jp.co.sysarex.apl.common.cmd.DeviceValueConfigBean;

public class Snp1010Bean extends DeviceValueConfigBean {

	private static final long serialVersionUID = 1129488017641475460L;
	
	private String selectOId = null;
	private String selectIndex = null;
	
	public String getSelectIndex() {
		return selectIndex;
	}

	public void setSelectIndex(String selectIndex) {
		this.selectIndex = selectIndex;
	}
	
	public String getSelectOId() {
		return selectOId;
	}

	public void setSelectOId(String selectOId) {
		this.selectOId = selectOId;
	}


}
