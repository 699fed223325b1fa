/*
 * Form bean for the OID picker page: it holds the OID tree to show, an OID to search for, the
 * chosen OID and row index, and the device URL.
 */
package jp.co.sysarex.apl.xciot.dev.snmp;

import jp.co.sysarex.apl.common.cmd.DeviceValueConfigBean;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;

public class Snp1020Bean extends DeviceValueConfigBean {

	private static final long serialVersionUID = 1129488017641475460L;
	
    /**
     * One node of the OID tree: its OID, key, value and type strings, with childList holding the
     * nodes below it.
     */
    public static class Snp1020Record extends FormBean {

		private static final long serialVersionUID = -2571486925633016719L;
		
    	public String oid = null;
		public String key = null;
		public String value = null;
		public String type = null;
		
    	public Snp1020Record[] childList = null;
	}
	
    /**
     * Starts as an empty array rather than null, so code reading the list without records still
     * gets a length of zero.
     */
    public Snp1020Record[] recordList = new Snp1020Record[0];
    /**
     * Public field with accessors; it carries the record list in JSON text form.
     */
    public String recordListJson;

	private String findOId = null;
	private String selectOId = null;
	private String selectIndex = null;
	
	private String deviceURL = null;

	public String getFindOId() {
		return findOId;
	}

	public void setFindOId(String findOId) {
		this.findOId = findOId;
	}

	public String getSelectOId() {
		return selectOId;
	}

	public void setSelectOId(String selectOId) {
		this.selectOId = selectOId;
	}

	public String getSelectIndex() {
		return selectIndex;
	}

	public void setSelectIndex(String selectIndex) {
		this.selectIndex = selectIndex;
	}

	public String getRecordListJson() {
		return recordListJson;
	}

	public void setRecordListJson(String recordListJson) {
		this.recordListJson = recordListJson;
	}

	public String getDeviceURL() {
		return deviceURL;
	}

	public void setDeviceURL(String deviceURL) {
		this.deviceURL = deviceURL;
	}

}
