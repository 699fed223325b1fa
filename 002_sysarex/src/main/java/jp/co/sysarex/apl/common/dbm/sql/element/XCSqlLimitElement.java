/*
 * Evaluates each child in order and returns the last one's result, or null if there are none; it
 * also carries a descending flag that callers set and read.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;

/**
 * limit句エレメント
 */
public class XCSqlLimitElement extends XCSqlElement
{
	private static final long serialVersionUID = 7880784182495485934L;
	/**
	 * Defaults to false, so isAsc reports true until setDesc(true) is called.
	 */
	protected boolean isDesc = false;

	@Override
	public Object execute(XCSqlExecuteParams params) throws Exception
	{
		Object result = null;

		XCSqlElement[] childs = this.getChild();
		for(XCSqlElement child : childs)
		{
			result = child.execute(params);
		}

		return result;
	}

	/**
	 * Always the negation of isDesc; there is no separate ascending state.
	 */
	public boolean isAsc()
	{
		return !this.isDesc;
	}


	public boolean isDesc()
	{
		return this.isDesc;
	}

	public void setDesc(boolean isDesc)
	{
		this.isDesc = isDesc;
	}
}
