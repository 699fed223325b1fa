/*
 * Builds the row set for an IN list from this node's child elements. Each values child is given
 * the shared store and its returned record is appended to it, while a select child instead
 * supplies the whole store and ends the loop.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlDataRecord;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlDataStore;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;

/**
 * INサブクエリエレメントクラス。
 */
public class XCSqlFunctionInValuesListElement extends XCSqlElement
{
	private static final long serialVersionUID = 7880784182495485934L;

	@Override
	public Object execute(XCSqlExecuteParams params) throws Exception
	{
		XCSqlElement[] childs = this.getChild();

		XCSqlDataStore dataStore = new XCSqlDataStore();

		for(int i = 0 ; i < childs.length ; i++)
		{
			XCSqlElement child = childs[i];

			if (child instanceof XCSqlFunctionInValuesElement)
			{
				XCSqlFunctionInValuesElement valuesElement = (XCSqlFunctionInValuesElement)child;
				// The store is attached before the child runs, so every values child receives the
				// same store instance.
				valuesElement.setDataStore(dataStore);
				XCSqlDataRecord record = (XCSqlDataRecord)valuesElement.execute(params);
				dataStore.add(record);
			}
			else
				if (child instanceof XCSqlSelectElement)
				{
					XCSqlSelectElement select = (XCSqlSelectElement)child;
					// Records gathered from earlier values children are discarded and later
					// children are not evaluated; children of any other type are skipped.
					dataStore = (XCSqlDataStore)select.execute(params);
					return dataStore;
				}
		}
		return dataStore;
	}
}
