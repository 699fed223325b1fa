/*
 * Form bean for the tag list screen: carries the selected config and value codes, the session key
 * of the calling screen, and the rows Tag2010View builds. Each Tag2010Record describes one device
 * value with its device and value beans, plus paging and sort state for the list.
 */
package jp.co.sysarex.apl.cmd.tag;

import jp.co.sysarex.apl.common.cmd.DeviceHeaderBean;
import jp.co.sysarex.apl.common.cmd.DeviceValueBean;
import jp.co.sysarex.process.device.EnumDataType;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.Pager;
import jp.co.sysarex.xc.webfw.ctrl.SortHeader;

public class Tag2010Bean extends FormBean
{
  private static final long serialVersionUID = 1129488017641475460L;

  /**
   * データの構成
   */
  public static class Tag2010Record extends FormBean
  {
    /**
     * Display names and unique codes of the device config and value; the codes are what a select
     * action sends back.
     */
    public String configName = null;  //コンフィグ名
    public String configUCd = null;   //コンフィグUCD
    public String valueName = null;   //値名
    public String valueUCd = null;    //値UCD
    public String totalDiskSize = null;    //全体ディスク容量
    /**
     * The flags default to true. Tag2010View clears isCycleProcess when the cycle time is 0 and
     * copies isConnect and isError from the value's status.
     */
    public boolean isCycleProcess = true;
    public boolean isError = true;
    public boolean isConnect = true;

    public DeviceHeaderBean device = null;
    public DeviceValueBean value = null;
    public EnumDataType dataType = EnumDataType.TYPE_NONE;
  }

  //------------------------------------------------------------------------------
  // Field
  //------------------------------------------------------------------------------
  private String configUCd = null;
  private String valueUCd = null;

  /**
   * Session key of the calling screen, used by the back and select actions to find and redirect to
   * it.
   */
  public String returnKey = null;

  public long recordCount = 0;
  /**
   * Built anew on every list request, one entry per value of each device whose plugin loads.
   */
  public Tag2010Record[] recordList = null;
  public Pager pager = new Pager();
  public String sortColumnName = null;
  public SortHeader sort = new SortHeader(1);

  //------------------------------------------------------------------------------
  // Method
  //------------------------------------------------------------------------------
  public String getConfigUCd()
  {
    return configUCd;
  }

  public void setConfigUCd(String configUCd)
  {
    this.configUCd = configUCd;
  }

  public String getValueUCd()
  {
    return valueUCd;
  }

  public void setValueUCd(String valueUCd)
  {
    this.valueUCd = valueUCd;
  }

  public String getReturnKey()
  {
    return returnKey;
  }

  public void setReturnKey(String returnKey)
  {
    this.returnKey = returnKey;
  }

  public Pager getPager()
  {
    return pager;
  }

  public void setPager(Pager pager)
  {
    this.pager = pager;
  }

  public String getSortColumnName()
  {
    return sortColumnName;
  }

  public void setSortColumnName(String sortColumnName)
  {
    this.sortColumnName = sortColumnName;
  }

  public SortHeader getSort()
  {
    return this.sort;
  }

  public void setSort(SortHeader sort)
  {
    this.sort = sort;
  }
}
