/*
 * Stores map-shaped JSON records in an H2 MVStore file, keyed by a BigDecimal primary key, and
 * keeps secondary indexes as separate maps. open gets the shared store from XCDataStoreManager,
 * then init opens the data, index-definition and history maps. If the stored index definitions
 * differ from the config, init rebuilds the index maps, then wraps each defined index in an
 * XCDataIndex held in dataIndexMap. writeData and removeData change the data map and every open
 * index together, and the lookup methods pass through to the named XCDataIndex, whose find,
 * hasNext and next calls share a cursor. Changes become durable only on commit, and close returns
 * the store to the manager.
 */
package jp.co.sysarex.apl.common.dbm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.deser.std.NumberDeserializers;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlException;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteProgressInterface;

import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;
import org.h2.mvstore.MVStoreTool;

public class XCDataJsonStore {
			
	/**
	 * Gives the store path to the manager and the file that vacuum and vacuum2 act on.
	 */
	private File file = null;
	
	/**
	 * Shared handle from XCDataStoreManager, set by open and returned by close.
	 */
	private XCDataStore xcDataStore = null;
	private MVStore dataStore = null;
	/**
	 * Primary key to the record serialized as JSON bytes by objectWriter.
	 */
	private MVMap<BigDecimal, byte[]> dataMap = null;
	/**
	 * Persisted index definitions, index name to field names, which init compares with the config.
	 */
	private MVMap<String, String[]> indexsMap = null;
	private MVMap<BigDecimal, Object[]> historyMap = null;
	
	/**
	 * Position in dataMap's ascending key order for nextData; first resets it to 0.
	 */
	private long recordCounter = 0L;
	
	private ObjectMapper mapper = new ObjectMapper();
	private ObjectReader objectReader = null;
	private ObjectWriter objectWriter = null;
	
	/**
	 * Besides opening the store read-only, this turns off the index rebuild check in init.
	 */
	private boolean isReadOnly = false;
	/**
	 * Open indexes by name, built from indexsMap; init replaces this map on every call.
	 */
	private HashMap<String, XCDataIndex> dataIndexMap = new HashMap<String, XCDataIndex>();
	
	/**
	 * Desired index layout, index name to field names, kept in insertion order; setIndexFieldName
	 * always stores exactly one field and replaces an earlier entry with the same name.
	 */
	public static class XCDataJsonStoreConfig {

		private LinkedHashMap<String, String[]> indexMap = new LinkedHashMap<String, String[]>();		
		
		public void setIndexFieldName(String indexName, String fieldName) {
			indexMap.put(indexName, new String[]{fieldName});
		}

		/**
		 * Returns null for an index name that was never set.
		 */
		public String[] getIndexFieldNames(String indexName) {
			return indexMap.get(indexName);
		}
		
		public Set<String> indexKeySet() {
			return indexMap.keySet();
		}
		public int getIndexSize() {
			return indexMap.size();
		}
	}
	
	public XCDataJsonStore(File file, boolean isReadOnly) {
		this.file = file;

		mapper = new ObjectMapper();
		SimpleModule module = new SimpleModule();
		// 数値はすべてBigDecimalとして読み込む。
		module.addDeserializer(Number.class, new NumberDeserializers.BigDecimalDeserializer() {
			private static final long serialVersionUID = 7928507881364343061L; });
		mapper.registerModule(module);
			
		// The reader and writer are created after registerModule, so the reader carries the
		// BigDecimal number deserializer.
		objectReader = mapper.readerFor(Object.class);
		objectWriter = mapper.writerFor(Object.class);
		
		this.isReadOnly = isReadOnly;
	}
	
	public void vacuum() {
		// Compacts the file at this path with compression off, through H2's MVStoreTool.
		MVStoreTool.compact(file.getAbsolutePath(), false);
	}
	
	public void vacuum2() {
		// Runs H2's compactCleanUp on this file path.
		MVStoreTool.compactCleanUp(file.getAbsolutePath());
	}

	public void open(XCDataJsonStoreConfig config, int timeout) throws Exception {
		open(config, timeout, null);
	}
			
	public void open(XCDataJsonStoreConfig config, int timeout, XCSqlExecuteProgressInterface prgInterface) throws Exception {
		// A second open on an instance that is already open does nothing.
		if(dataStore == null) {
			XCDataStoreManager dsMng = XCDataStoreManager.getInstance();
			xcDataStore = dsMng.openDataStore(file.getAbsolutePath(), timeout, isReadOnly, prgInterface);
			init(config);
		}
	}
	
	public void init(XCDataJsonStoreConfig config) throws Exception {
				
		// xcDataStore must already be set by open, because init reads the MVStore from it.
		dataStore = xcDataStore.dataStore;
		
		dataMap = dataStore.openMap("data");
		indexsMap = dataStore.openMap("indexs");
			
		// Opened only once per instance; delete reopens the history map itself after removing it.
		if(historyMap == null)
			historyMap = dataStore.openMap("history");
			
		// ReadOnlyではないINDEXの再作成が出来る場合はindexの構成が変更されているかチェックし必要な場合再作成する。
		if(!isReadOnly && config != null) {
			// Example: stored {idx01:[k]} and config {idx01:[k], idx04:[id]} give sizes 1 and 2,
			// so the indexes are rebuilt.
			boolean isRebuildIndex = false;
			if(indexsMap.size() != config.getIndexSize()) {
				isRebuildIndex = true;
			}
			for(String indexName: config.indexKeySet()) {
				String[] dbmIdxFields = indexsMap.get(indexName);
				String[] cnfIdxfields = config.getIndexFieldNames(indexName);

				// A configured index with no stored definition or a different field count forces a
				// rebuild, and this break leaves the outer loop.
				if(dbmIdxFields == null || dbmIdxFields.length != cnfIdxfields.length) {
					isRebuildIndex = true;
					break;
				}
				for(int i=0; i<cnfIdxfields.length; i++) {
					// This break leaves only the field loop, so the check after the loop is what
					// stops the scan over index names.
					if(!cnfIdxfields[i].equals(dbmIdxFields[i])) {
						isRebuildIndex = true;
						break;
					}
				}
				if(isRebuildIndex)
					break;
			}
			if(isRebuildIndex) {
				rebuildIndex(config);
			}
		}
			
		// 登録済みのINDEXを開いてINDEX名で保持する。
		dataIndexMap = new HashMap<String, XCDataIndex>();
		// Indexes are opened from the stored definitions, not from the config, so in read-only
		// mode or with a null config they can differ from the config.
		for(String indexName: indexsMap.keySet()) {
			String[] fieldNames = indexsMap.get(indexName);
			XCDataIndex index = new XCDataIndex(dataStore, indexName, fieldNames);

			index.open();

			dataIndexMap.put(indexName, index);
		}
	}
	
	/**
	 * Drops every stored index map, then refills one value map and one reverse map per configured
	 * index by scanning each record, replaces the stored definitions and commits.
	 */
	@SuppressWarnings("unchecked")
	public void rebuildIndex(XCDataJsonStoreConfig config) throws Exception {

		System.out.println("rebuildIndex");
		for(String indexName: indexsMap.keySet()) {
			// Each index lives in two maps, its own name and name plus "_rev", so both are
			// removed.
			dataStore.removeMap(indexName);
			dataStore.removeMap(indexName + "_rev");
		}
		HashMap<String, MVMap<Object[], BigDecimal>> targetIndexValMap = new HashMap<String, MVMap<Object[], BigDecimal>>();
		HashMap<String, MVMap<BigDecimal, Object[]>> targetIndexRevMap = new HashMap<String, MVMap<BigDecimal, Object[]>>();
		for(String indexName: config.indexKeySet()) {
			MVMap<Object[], BigDecimal> idxMap = dataStore.openMap(indexName);
			MVMap<BigDecimal, Object[]> revMap = dataStore.openMap(indexName + "_rev");
			targetIndexValMap.put(indexName, idxMap);
			targetIndexRevMap.put(indexName, revMap);
		}
		
		for(BigDecimal pKey: dataMap.keySet()) {
			byte[] bytes = dataMap.get(pKey);
			Map<String, Object> record = (Map<String, Object>)objectReader.readValue(bytes);
			for(String indexName: config.indexKeySet()) {
				 MVMap<Object[], BigDecimal> idxMap = targetIndexValMap.get(indexName);
				 MVMap<BigDecimal, Object[]> revMap = targetIndexRevMap.get(indexName);

				 String[] fieldNames = config.getIndexFieldNames(indexName);
				 // The key is the field values followed by the primary key, which keeps equal
				 // field values apart; e.g. pKey 5 with k="x" under idx01 on [k] stores ["x",5]→5
				 // and 5→["x",5].
				 Object[] indexKeys = new Object[fieldNames.length+1];
				 for(int i=0; i<fieldNames.length; i++) {
					 // A field missing from the record puts null into that key slot.
					 indexKeys[i] = record.get(fieldNames[i]);					 
				 }
				 indexKeys[fieldNames.length] = pKey; 
				 idxMap.put(indexKeys, pKey);
				 revMap.put(pKey, indexKeys);
			}
		}
		
		// The old definitions are cleared and the configured ones written in their place.
		indexsMap.clear();
		indexsMap = dataStore.openMap("indexs");
		for(String indexName: config.indexKeySet()) {
			String[] fieldNames = config.getIndexFieldNames(indexName);
			indexsMap.put(indexName, fieldNames);
		}
		
		// Commits here, so a rebuild is durable even if the caller later rolls back.
		dataStore.commit();
	}
	
	private void addHistory(BigDecimal pKey, String type) throws Exception {
		// Derives the next sequence key: the last history key plus one, or 1 when the map is
		// empty.
		BigDecimal key = historyMap.lastKey();
		if(key == null)
			key = BigDecimal.ZERO;
		key = key.add(BigDecimal.ONE);
		
		Object[] values = {pKey, type};
	}
	
	/**
	 * Removes every map in the store, then compacts the file and reopens an empty history map;
	 * dataMap and indexsMap still point at removed maps until init runs again, as in removeAll.
	 */
	public void delete() throws Exception {
		// 定義ファイル/インデックスデータを含むすべてのデータを削除する。
		ArrayList<String> deleteArray = new ArrayList<String>();
		// Names are copied first so that maps are not removed while the store's name set is being
		// iterated.
		for(String name: dataStore.getMapNames()) {
			deleteArray.add(name);
		}
		for(String name: deleteArray) {
			dataStore.removeMap(name);
		}
		dataStore.compactMoveChunks();
		// compactMoveChunks runs first, then compactFile works for at most 5000 ms.
		dataStore.compactFile(5000);
		
		historyMap = dataStore.openMap("history");
		
		addHistory(null, "C");
		
		dataStore.commit();
	}
	
	/**
	 * After delete, indexsMap is empty, so a config with any index differs in size and init
	 * rebuilds empty index maps for it.
	 */
	public void removeAll(XCDataJsonStoreConfig config) throws Exception {
		delete();
		Thread.sleep(10L);
		init(config);
		Thread.sleep(10L);
	}
	
	public void close() {
		try {
			// After close, size and data access fail on the nulled maps, while commit and rollback
			// become no-ops.
			dataIndexMap.clear();
			dataStore = null;
			dataMap = null;
		} finally {
			// Runs in finally, so the store is returned to the manager even if clearing fails.
			XCDataStoreManager dsMng = XCDataStoreManager.getInstance();
			dsMng.closeDataStore(xcDataStore);
		}
	}
	public int size() {
		return dataMap.size();
	}
	public void commit() {
		if(dataStore != null) {
			dataStore.commit();
		}
	}
	public void rollback() {
		if(dataStore != null) {
			dataStore.rollback();
		}
	}
	
	/**
	 * Serializes jsonMap, stores it under pKey and replaces any existing record with that key.
	 */
	public void writeData(BigDecimal pKey, Object jsonMap) throws Exception {

		// データ登録
		byte[] bytes = objectWriter.writeValueAsBytes(jsonMap);

		dataMap.put(pKey, bytes);
		
		for(String indexName: dataIndexMap.keySet()) {
			XCDataIndex dataIndex = dataIndexMap.get(indexName);
			// Each index is told to drop its entry for pKey before it gets the new values, so an
			// overwrite does not leave the old values indexed.
			dataIndex.removeIndex(pKey);
			dataIndex.writeIndex(pKey, jsonMap);
		}
		
		addHistory(pKey, "A");
	}
	
	/**
	 * PrimaryKeyをキーとして、データの削除を行う。
	 * 
	 * @param pKey 削除するデータのPrimaryKey
	 * @return 削除件数（1または0）
	 * @throws Exception
	 */
	public int removeData(BigDecimal pKey) throws Exception {
		// remove returns the old bytes, or null when pKey had no record.
		byte[] bytes = dataMap.remove(pKey);
		
		// Index entries are cleared even when no record existed.
		for(String indexName: dataIndexMap.keySet()) {
			XCDataIndex dataIndex = dataIndexMap.get(indexName);
			dataIndex.removeIndex(pKey);
		}
		
		if(bytes != null) {
			addHistory(pKey, "D");
			return 1;
		} else {
			return 0;
		}
	}
	
	/**
	 * Deletes every record whose field equals fieldValue, using an index on that single field, and
	 * returns how many were removed.
	 */
	public int removeData(String fieldName, Object fieldValue) throws Exception {
		
		int deleteCount = 0;
		
		String indexName = getIndexName(new String[]{fieldName});
		if(indexName == null)
			throw new XCSqlException("削除に失敗しました。指定された項目["+fieldName+"]の削除用のINDEXが存在しません。");

		// The same value is passed as both bounds, and the loop then walks the cursor that
		// findIndex set up inside the index.
		if(findIndex(indexName, fieldValue, fieldValue)) {	
			while(hasNextIndex(indexName)) {
				BigDecimal pKey = nextIndex(indexName);

				deleteCount += removeData(pKey);
			}			
		}
		return deleteCount;
	}
	
	/**
	 * The index name is not used; this only rewinds the cursor that nextData uses.
	 */
	public void first(String indexName) {
		recordCounter = 0;
	}
	
	public boolean hasNextData() {
		// True while the position is below the record count; e.g. 3 records and position 3 give
		// false.
		if(dataMap.size() > recordCounter)
			return true;
		else
			return false;
	}
	
	@SuppressWarnings("unchecked")
	public Object get(BigDecimal pkey) {
		byte[] bytes = dataMap.get(pkey);

		Map<String,Object> resultObject = null;
		
		// A failure to parse the stored bytes is swallowed, and the method returns null.
		try {
			resultObject = (Map<String,Object>)objectReader.readValue(bytes);
		} catch (IOException e) {
		}
		return resultObject;
	}
	public Object nextData() {
		if(!hasNextData()) {
			return null;
		}

		// getKey takes a position in ascending key order; with keys 3, 7, 9 and position 1 it
		// returns 7.
		BigDecimal pkey = dataMap.getKey(recordCounter);
		recordCounter++;
		
		return get(pkey);
	}
	
	public void dump() {
		
		for(BigDecimal key: dataMap.keyList()) {
			byte[] bytes = dataMap.get(key);
			// Prints the JSON bytes decoded with the platform default charset.
			System.out.println(key+":"+(new String(bytes)));
		}
	}
	
	public String[] getIndexNames() throws Exception {

		ArrayList<String> array = new ArrayList<String>();
		// Names come out in HashMap order, which is not the order of the config.
		for(String indexName: dataIndexMap.keySet()) {
			array.add(indexName);
		}
		return array.toArray(new String[0]);
	}
	
	public String[] getIndexFieldName(String indexName) throws Exception {
		
		XCDataIndex dataIndex = dataIndexMap.get(indexName);
		if(dataIndex == null)
			throw new XCSqlException("INDEX["+indexName+"]が存在しません。");

		return dataIndex.getFieldNames();			
	}
				
	/**
	 * Returns the first index whose hasFieldNames accepts fieldNames, in HashMap order, or null
	 * when none matches.
	 */
	public String getIndexName(String[] fieldNames) {
		
		for(String indexName: dataIndexMap.keySet()) {
			
			XCDataIndex dataIndex = dataIndexMap.get(indexName);
			if(dataIndex.hasFieldNames(fieldNames))
				return indexName;
		}
		return null;
	}
		
	/**
	 * This and the index methods below throw XCSqlException for an unknown index name and
	 * otherwise call the XCDataIndex method of the same name.
	 */
	public LinkedHashMap<BigDecimal, BigDecimal> getIndexKeyMap(String indexName, boolean isDesc, XCSqlExecuteProgressInterface prgInterface) throws Exception {
		XCDataIndex dataIndex = dataIndexMap.get(indexName);
		if(dataIndex == null)
			throw new XCSqlException("INDEX["+indexName+"]が存在しません。");

		return dataIndex.getKeyMap(isDesc, prgInterface);
	}
		
	public LinkedHashMap<BigDecimal, BigDecimal> getIndexKeyMap(String indexName, boolean isDesc, long offset, long limit) throws Exception {
		XCDataIndex dataIndex = dataIndexMap.get(indexName);
		if(dataIndex == null)
			throw new XCSqlException("INDEX["+indexName+"]が存在しません。");

		// The offset and limit version passes no progress callback.
		return dataIndex.getKeyMap(isDesc, offset, limit, null);
	}
	
	public Object getIndexValue(String indexName, BigDecimal key) throws Exception {
		XCDataIndex dataIndex = dataIndexMap.get(indexName);
		if(dataIndex == null)
			throw new XCSqlException("INDEX["+indexName+"]が存在しません。");

		return dataIndex.getIndexValue(key);		
	}
		
	public long getSizeIndex(String indexName) throws Exception {
		
		XCDataIndex dataIndex = dataIndexMap.get(indexName);
		if(dataIndex == null)
			throw new XCSqlException("INDEX["+indexName+"]が存在しません。");

		return dataIndex.sizeIndex();
	}
	
	public long getCeilKeyIndex(String indexName, Object value1) throws Exception {
		
		XCDataIndex dataIndex = dataIndexMap.get(indexName);
		if(dataIndex == null)
			throw new XCSqlException("INDEX["+indexName+"]が存在しません。");
		
		return dataIndex.getCeilKeyIndex(value1);
	}
	
	public long getFloorKeyIndex(String indexName, Object value1) throws Exception {
		
		XCDataIndex dataIndex = dataIndexMap.get(indexName);
		if(dataIndex == null)
			throw new XCSqlException("INDEX["+indexName+"]が存在しません。");
		
		return dataIndex.getFloorKeyIndex(value1);
	}

	/**
	 * Sets up a search between the two values; hasNextIndex and nextIndex then read its results
	 * from the same XCDataIndex.
	 */
	public boolean findIndex(String indexName, Object value1, Object value2) throws Exception {
		
		XCDataIndex dataIndex = dataIndexMap.get(indexName);
		if(dataIndex == null)
			throw new XCSqlException("INDEX["+indexName+"]が存在しません。");
		
		return dataIndex.findIndex(value1, value2);
	}
	
	public boolean findIndexRev(String indexName, Object value1, Object value2) throws Exception {
		
		XCDataIndex dataIndex = dataIndexMap.get(indexName);
		if(dataIndex == null)
			throw new XCSqlException("INDEX["+indexName+"]が存在しません。");
		
		return dataIndex.findIndexRev(value1, value2);
	}
	
	public boolean hasNextIndex(String indexName) throws Exception {
		
		XCDataIndex dataIndex = dataIndexMap.get(indexName);
		if(dataIndex == null)
			throw new XCSqlException("INDEX["+indexName+"]が存在しません。");
		
		return dataIndex.hasNextIndex();
	}

	public BigDecimal nextIndex(String indexName) throws Exception {
		
		XCDataIndex dataIndex = dataIndexMap.get(indexName);
		if(dataIndex == null)
			throw new XCSqlException("INDEX["+indexName+"]が存在しません。");
		
		return dataIndex.nextIndex();
	}
}
