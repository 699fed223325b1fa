/*
 * Holds a display title for toString and, on execution, evaluates only the first child, so at
 * least one child must exist and any further children are ignored.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;

/**
 * SELECT句のHaving句エレメント
 */
public class XCSqlHavingElement extends XCSqlElement
{
	private static final long serialVersionUID = 7880784182495485934L;
	private String title = null;

	/**
	 * コンストラクタ。
	 * @param title
	 */
	public XCSqlHavingElement(String title)
	{
		this.title = title;
	}

	/**
	 * 実行処理。
	 */
	@Override
	public Object execute(XCSqlExecuteParams params) throws Exception
	{
		// Having句を実行する。
		return this.getChild()[0].execute(params);
	}

	/**
	 * Returns the title given to the constructor, which may be null.
	 */
	@Override
	public String toString()
	{
		return this.title;
	}
}
