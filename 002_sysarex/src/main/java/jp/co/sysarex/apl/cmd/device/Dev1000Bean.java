/*
 * Form bean for a device configuration screen, holding the selected unit code, a new config name,
 * a search keyword, the return key, the header records to list, the names in corruptedList and a
 * save-error flag. It has no logic beyond plain accessors that read or replace these values.
 */
package jp.co.sysarex.apl.cmd.device;

import jp.co.sysarex.apl.common.cmd.ConfigFormBean;
import jp.co.sysarex.apl.common.cmd.DeviceHeaderBean;

public class Dev1000Bean extends ConfigFormBean
{
	private static final long	serialVersionUID	= 1129488017641475460L;
	
	private String configUCd = null;
	private String newConfigName = null;
	private String search_keyword_value = null;

	/** レコードリスト */
	public DeviceHeaderBean[] recordList = new DeviceHeaderBean[0];

	public String returnKey = null;

	private String[] corruptedList = null;
	/**
	 * Read through isDbSaveErrData and written through setDbSaveErrData; false until set.
	 */
	private boolean isDbSaveErrData = false;


	public Dev1000Bean()
	{
		super();
	}

	public String getConfigUCd() {
		return configUCd;
	}
	public void setConfigUCd(String uCd) {
		this.configUCd = uCd;
	}
	public String getNewConfigName() {
		return newConfigName;
	}
	public void setNewConfigName(String newConfigName) {
		this.newConfigName = newConfigName;
	}

	public String getReturnKey() {
		return returnKey;
	}
	public void setReturnKey(String returnKey) {
		this.returnKey = returnKey;
	}

	public String getSearch_keyword_value() {
		return search_keyword_value;
	}
	public void setSearch_keyword_value(String search_keyword_value) {
		this.search_keyword_value = search_keyword_value;
	}

	public String[] getCorruptedList() {
		return corruptedList;
	}
	public void setCorruptedList(String[] corruptedList) {
		this.corruptedList = corruptedList;
	}
	
	public boolean isDbSaveErrData() {
    return isDbSaveErrData;
  }
  public void setDbSaveErrData(boolean isDbSaveErrData) {
    this.isDbSaveErrData = isDbSaveErrData;
  }
	
}
