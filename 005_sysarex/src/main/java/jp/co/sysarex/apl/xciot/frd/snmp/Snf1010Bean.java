/*
 * Form bean for the SNMP forward data settings screen; it adds the selected OID and selected index
 * as plain strings, both null until set by the form.
 */
package jp.co.sysarex.apl.xciot.frd.snmp;

import jp.co.sysarex.apl.common.cmd.ForwardDataConfigBean;

/**
 * 転送設定機器管理Bean
 */
public class Snf1010Bean extends ForwardDataConfigBean {
	
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -4211042573722382871L;

	/**
	 * 選択項目
	 */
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
