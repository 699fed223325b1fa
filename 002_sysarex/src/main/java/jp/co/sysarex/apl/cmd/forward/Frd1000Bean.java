/*
 * Form bean for a forwarding configuration screen. It holds a configUCd, the ForwardBean rows as
 * recordList, deviceConfigUCd and deviceValueUCd, a returnKey, a name-update result JSON, a search
 * keyword, and a string array. All of these are plain values set and read through accessors, with
 * no logic of its own.
 */
package jp.co.sysarex.apl.cmd.forward;

import jp.co.sysarex.apl.common.cmd.ConfigFormBean;
import jp.co.sysarex.apl.common.cmd.ForwardBean;

public class Frd1000Bean extends ConfigFormBean
{
    /**
	 * 直列化ID
	 */
	private static final long serialVersionUID = 1129488017641475460L;

	private String   configUCd = null;
	/**
	 * データ格納構造
	 */
	public ForwardBean[] recordList = new ForwardBean[0];

	private String deviceConfigUCd = null;
	private String deviceValueUCd = null;
	
	/**
	 * Public as well as exposed through getReturnKey and setReturnKey.
	 */
	public String returnKey = null;
	private String xcUpdateNameResultJson = null;
	private String search_keyword_value = null;
	/**
	 * Stays null until it is set, unlike recordList, so readers must check for null.
	 */
	private String[] corruptedList = null;
	
	public String getConfigUCd()
	{
	    return configUCd;
	}
	public void setConfigUCd(String configUCd)
	{
	    this.configUCd = configUCd;
	}
	public String getDeviceConfigUCd()
	{
	    return deviceConfigUCd;
	}
	public void setDeviceConfigUCd(String deviceConfigUCd)
	{
	    this.deviceConfigUCd = deviceConfigUCd;
	}
	public String getDeviceValueUCd()
	{
	    return deviceValueUCd;
	}
	public void setDeviceValueUCd(String deviceValueUCd)
	{
	    this.deviceValueUCd = deviceValueUCd;
	}
	public String getReturnKey()
	{
	    return returnKey;
	}
	public void setReturnKey(String returnKey)
	{
	    this.returnKey = returnKey;
	}
    public String getXcUpdateNameResultJson() {
        return xcUpdateNameResultJson;
    }
    public void setXcUpdateNameResultJson(String xcUpdateNameResultJson) {
        this.xcUpdateNameResultJson = xcUpdateNameResultJson;
    }
    public String getSearch_keyword_value() {
        return search_keyword_value;
    }
    public void setSearch_keyword_value(String search_keyword_value) {
        this.search_keyword_value = search_keyword_value;
    }
    public String[] getCorruptedList()
    {
        return corruptedList;
    }
    public void setCorruptedList(String[] corruptedList)
    {
        this.corruptedList = corruptedList;
    }
}
