/*
 * Evaluates each child in order and returns the result of the last, or null when it has none. It
 * also stores a descending flag and a skip flag, which are only set and read through the accessors
 * here and both default to false.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;

/**
 * offset句エレメント
 */
public class XCSqlOffsetElement extends XCSqlElement
{
	private static final long serialVersionUID = 7880784182495485934L;
	protected boolean isDesc = false;
	protected boolean isSkipOffset = false;

	/**
	 * Every child is executed even though only the last value is kept.
	 */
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

	public boolean isDesc()
	{
		return this.isDesc;
	}

	public void setDesc(boolean isDesc)
	{
		this.isDesc = isDesc;
	}

	public boolean isSkipOffset()
	{
		return this.isSkipOffset;
	}

	public void setSkipOffset(boolean isSkipOffset)
	{
		this.isSkipOffset = isSkipOffset;
	}
}
