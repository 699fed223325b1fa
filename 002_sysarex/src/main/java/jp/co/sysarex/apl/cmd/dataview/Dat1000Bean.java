/*
 * Form bean for Dat1000View that carries the request inputs (the two unit codes, the return key,
 * the sort column name, the pager and the sort header) and the results the view fills in (column
 * list, record list, total count). Its accessors only read or replace fields. pager and sort start
 * as fresh instances.
 */
package jp.co.sysarex.apl.cmd.dataview;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlDataRecord;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.Pager;
import jp.co.sysarex.xc.webfw.ctrl.SortHeader;

public class Dat1000Bean extends FormBean
{
	private static final long	serialVersionUID	= 1129488017641475460L;

	/**
	 * One entry per distinct column name found in the fetched records; isIndexColumn is set when
	 * the column is the first field of some store index.
	 */
	public static class Dat1000Column extends FormBean {

		public String columnName = null;

		public boolean isIndexColumn = false;

		public boolean isSortKey = false;

	}

	private String configUCd = null;
	private String valueUCd = null;

	public String returnKey = null;

	/**
	 * Total count taken from the size of the store's first index, not the number of records on the
	 * current page.
	 */
	public long recordCount = 0;

	public Dat1000Column[] columnList = null;
		
	public XCSqlDataRecord[] recordList = null;
	
	/** ページング用ヘッダ */
	public Pager pager = new Pager();

	/**
	 * Column picked for sorting; when non-empty, the view copies it into sort as the sort column.
	 */
	public String sortColumnName = null;

	public SortHeader sort = new SortHeader(1);

	public Dat1000Bean()
	{
		super();
	}

	public String getConfigUCd() {
		return configUCd;
	}
	public void setConfigUCd(String uCd) {
		this.configUCd = uCd;
	}
	public String getValueUCd() {
		return valueUCd;
	}
	public void setValueUCd(String uCd) {
		this.valueUCd = uCd;
	}

	public String getReturnKey() {
		return returnKey;
	}
	public void setReturnKey(String returnKey) {
		this.returnKey = returnKey;
	}

	public Pager getPager() {
		return pager;
	}
	public void setPager(Pager pager) {
		this.pager = pager;
	}

	public String getSortColumnName() {
		return sortColumnName;
	}
	public void setSortColumnName(String columnName) {
		this.sortColumnName = columnName;
	}
	
	public SortHeader getSort() {
		return sort;
	}
	public void setSort(SortHeader sort) {
		this.sort = sort;
	}
	
}
