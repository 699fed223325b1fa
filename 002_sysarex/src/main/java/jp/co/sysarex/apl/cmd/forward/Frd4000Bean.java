/*
 * Carries data for the device-value selection screen: the rows shown and the configUCd and
 * valueUCd of the chosen value, plus the key for returning to the caller. The overridden accessors
 * keep returnKey and configUCd in this class's own fields.
 */
package jp.co.sysarex.apl.cmd.forward;

import jp.co.sysarex.apl.common.cmd.DeviceHeaderBean;
import jp.co.sysarex.apl.common.cmd.DeviceValueBean;
import jp.co.sysarex.apl.common.cmd.ForwardDataConfigBean;
import jp.co.sysarex.process.device.EnumDataType;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;

/**
 * Ｆｒｄ４０００データ転送変数選択画面
 *
 */
public class Frd4000Bean extends ForwardDataConfigBean {
	private static final long serialVersionUID = 1129488017641475460L;

	/**
	 * One row of the selection list. isEnable stays false unless the view marks the value as a
	 * record type, and statusMessage holds an error text from the value or its device.
	 */
	public static class DeviceValueRecord extends FormBean {
		private static final long serialVersionUID = 1899119052656153415L;

		public boolean isEnable = false;
		public DeviceHeaderBean device = null;
		public DeviceValueBean value = null;
		public EnumDataType dataType = EnumDataType.TYPE_NONE;
		public String statusMessage = null;
	}

	/**
	 * Starts as an empty array so the page can iterate it before any rows are loaded.
	 */
	public DeviceValueRecord[] recordList = new DeviceValueRecord[0];

	private String returnKey = null;
	private String configUCd = null;
	private String valueUCd = null;
	private String valueName = null;

	@Override
	public String getReturnKey() {
		return returnKey;
	}

	@Override
	public void setReturnKey(String returnKey) {
		this.returnKey = returnKey;
	}

	@Override
	public String getConfigUCd() {
		return configUCd;
	}

	@Override
	public void setConfigUCd(String configUCd) {
		this.configUCd = configUCd;
	}

	public String getValueUCd() {
		return valueUCd;
	}

	public void setValueUCd(String valueUCd) {
		this.valueUCd = valueUCd;
	}

	public String getValueName() {
		return valueName;
	}

	public void setValueName(String valueName) {
		this.valueName = valueName;
	}
}
