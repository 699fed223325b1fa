/*
 * Keeps process-wide SQL settings and named in-memory tables in one eagerly created singleton, and
 * resolves the data store for a table element. Resolution first tries an overwrite entry in the
 * execute params, then a registered memory table. Failing both, it builds a new
 * XCSqlMVMapDataStore on each call.
 */
package jp.co.sysarex.apl.common.dbm.sql;

import java.util.HashMap;

import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlTableElement;

public class XCSqlConfigManager {
	private static XCSqlConfigManager instance = new XCSqlConfigManager();

	private HashMap<String, Object> initParamMap = new HashMap<String, Object>();
	private HashMap<String, XCSqlDataStore> memoryDataStoreMap= new HashMap<String, XCSqlDataStore>();

	private XCSqlConfigManager(){
	}

	/**
	 * Repeated calls replace the stored root path; returning this allows chaining after
	 * getInstance.
	 */
	public XCSqlConfigManager init(String databaseRootPath) {
		initParamMap.put("databaseRootPath", databaseRootPath);
		return this;
	}

	public static XCSqlConfigManager getInstance() {
		return instance;
	}

	public Object getParamValue(String key) {
		return initParamMap.get(key);
	}

	/**
	 * Registering under an existing name replaces the earlier store.
	 */
	public void setDataStore(String dataStoreName,XCSqlDataStore dataStore) {
		memoryDataStoreMap.put(dataStoreName, dataStore);
	}

	public XCSqlDataStore getDataStore(XCSqlTableElement tableElement,XCSqlExecuteParams params) throws Exception {
		String connName = tableElement.getSchemaName();
		String dataStoreName  = tableElement.getTableName();

		// data store overridden through the execute params
		XCSqlDataStore ds = (XCSqlDataStore)params.get("overwrite."+connName+"."+dataStoreName);
		if(ds != null) {
			return ds;
		}

		// memory table
		XCSqlDataStore memoryDataStore = memoryDataStoreMap.get(connName+"."+dataStoreName);
		if(memoryDataStore != null) {
			return memoryDataStore;
		}

		// XCSqlMVMapDataStore
		XCSqlDataStore mapDataStore = new XCSqlMVMapDataStore(tableElement);
		return mapDataStore;
	}
}
