/*
 * Keeps a secondary index for records in an H2 MVStore, using two maps that open() creates: a
 * forward map whose key is an array of field values with the record key appended, and a reverse
 * map from record key back to that array. writeIndex fills both maps from a map of field values,
 * and removeIndex finds the forward entry through the reverse map. getKeyMap returns record keys
 * in index order, with optional skip and limit. findIndex and findIndexRev gather the keys in a
 * range of the first field into a list, then store its iterator for hasNextIndex and nextIndex to
 * drain. open() must run before any map method, and a search must run before reading.
 */
package jp.co.sysarex.apl.common.dbm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlException;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteProgressInterface;

import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;

public class XCDataIndex {
	
	private MVStore dataStore = null;
	private String indexName = null;
	/**
	 * Forward map; because each key array ends with the record key, records with equal field
	 * values still get separate entries, ordered by field values and then by record key.
	 */
	private MVMap<Object[],BigDecimal> indexMap = null;
	/**
	 * Reverse map, stored under the index name plus "_rev"; its value is the same array used as
	 * the forward key, so removal can locate the exact forward entry.
	 */
	private MVMap<BigDecimal,Object[]> reverseMap = null;
	/**
	 * Keys found by the latest search that got past findIndex's early false returns; each such
	 * search replaces it, so one instance serves one scan at a time.
	 */
	private Iterator<BigDecimal> iterator = null;
	
	private String[] fieldNames = null;
	
	/**
	 * コンストラクタ
	 * @param dataStore データストア
	 * @param indexName インデックス名
	 */
	public XCDataIndex(MVStore dataStore , String indexName, String[] fieldNames) {
		this.dataStore = dataStore;
		this.indexName = indexName;
		this.fieldNames = fieldNames;
	}
	
	
	
	/**
	 * フィールド名リストを取得
	 * @return　フィールド名リスト
	 */
	public String[] getFieldNames() {
		return fieldNames;
	}
	

	/**
	 * フィールド名リストを判定
	 * @param fieldNames フィールド名リスト
	 * @return true：対象、false：非対象
	 */
	public boolean hasFieldNames(String[] fieldNames) {
		
		if (fieldNames == null) {
			return false;
		}
		// Names must match in count and in order, so {"a","b"} does not match {"b","a"}.
		if (this.fieldNames.length != fieldNames.length) {
			return false;
		}
		
		for (int i = 0; i < this.fieldNames.length; i++) {
			String f1 = this.fieldNames[i];
			String f2 = fieldNames[i];
			if (! f1.equals(f2)) {
				return false;
			}
		}
		
		return true;
		
	}
	
	
	
	/**
	 * インデックスファイルをオープンする。<br/>
	 * @throws Exception 処理例外
	 */
	public void open() throws Exception {
		this.indexMap = dataStore.openMap(indexName);
		this.reverseMap = dataStore.openMap(indexName + "_rev");
	}
	

	/**
	 * インデックスを全削除する。<br/>
	 */
	public void removeAll() {
		this.indexMap.clear();
		this.reverseMap.clear();
	}
	
	
	/**
	 * 全インデックスデータをダンプ出力する。<br/>
	 */
	public void dump() {
		// Prints only the first two elements of each key; for a one-field index the second element
		// is the record key.
		List<Object[]> ks = indexMap.keyList();
		for (Object[] o : ks) {
			System.out.println(o[0] + "," + o[1]);
		}
	}
	
	
	/**
	 * インデックスのサイズを取得する。<br/>
	 * @return サイズ
	 */
	public long sizeIndex() {
		return indexMap.size();
	}
	
	/**
	 * インデックスキーを取得する。<br/>
	 * @param　isDesc true：降順、false：昇順
	 * @return　instanceof：LinkedHashMap
	 */
	public LinkedHashMap<BigDecimal,BigDecimal> getKeyMap(boolean isDesc, XCSqlExecuteProgressInterface prgInterface) {
		return getKeyMap(isDesc,-1,-1,prgInterface);
	}


	/**
	 * インデックスキーを取得する。<br/>
	 * @param isDesc true：降順、false：昇順
	 * @param offset SKIP数、-1：指定無し
	 * @param limit LIMIT数、-1：指定無し
	 * @return　instanceof：LinkedHashMap
	 */
	public LinkedHashMap<BigDecimal,BigDecimal> getKeyMap(boolean isDesc, long offset, long limit, XCSqlExecuteProgressInterface prgInterface) {
		
		LinkedHashMap<BigDecimal,BigDecimal> map = new LinkedHashMap<BigDecimal,BigDecimal>();
		// Read once and passed as the total to every progress report.
		long size = indexMap.size();
		
		if (isDesc) {
			long count = 0;
			Iterator<Object[]> ite = indexMap.keyIteratorReverse(null);
			for (; ite.hasNext(); ) {
				Object[] pKeys = ite.next();
				// The record key is always the last element of a forward key, so it is taken from
				// the key array rather than from the map value.
				BigDecimal pKey = (BigDecimal)pKeys[pKeys.length - 1];
				// An offset of -1 is treated as 0. With offset 10 and limit 5, entries counted 10
				// to 14 are added, and the loop breaks once count reaches 15.
				if (offset != -1) {
					if (count >= offset) {
						map.put(pKey, pKey);
					}
				} else {
					map.put(pKey, pKey);
				}
				if (prgInterface != null) {
					// Progress is reported at counts 0, 1000, 2000 and so on, then once more after
					// the loop with the final count.
					if (count % 1000 == 0) {
						prgInterface.indexScanProgress(count,size);
					}
				}
				count++;
				if (limit != -1) {
					if (count >= limit + (offset == -1 ? 0 : offset)) {
						break;
					}
				}
			}
			if (prgInterface != null) {
				prgInterface.indexScanProgress(count,size);
			}
		} else {
			// Fast path with no skip or limit checks.
			if (offset == -1 && limit == -1) {
				//SKIP/LIMIT指定無し
				long count = 0;
				// values() follows key order, so the LinkedHashMap keeps ascending index order;
				// each record key maps to itself, which makes the map an ordered set.
				for (BigDecimal key: indexMap.values()) {
					map.put(key, key);
					if (prgInterface != null) {
						if (count % 1000 == 0) {
							prgInterface.indexScanProgress(count,size);
						}
					}
					count++;
				}
				if (prgInterface != null) {
					prgInterface.indexScanProgress(count,size);
				}
			} else {
				long count = 0;
				for (BigDecimal key: indexMap.values()) {
					if (offset != -1) {
						if (count >= offset) {
							map.put(key, key);
						}
					} else {
						map.put(key, key);
					}
					if (prgInterface != null) {
						if (count % 1000 == 0) {
							prgInterface.indexScanProgress(count,size);
						}
					}
					count++;
					if (limit != -1) {
						if (count >= limit + (offset == -1 ? 0 : offset)) {
							break;
						}
					}
				}
				if (prgInterface != null) {
					prgInterface.indexScanProgress(count,size);
				}
			}
		}

		
		return map;
	
	}	
	
	
	/**
	 * インデックスキーを取得する。<br/>
	 * @param idx インデックス
	 * @return インデックスキー
	 */
	public BigDecimal getKeyIndex(int idx) {
		// idx is a position in sort order; the key array at that position is then used to look up
		// the record key.
		Object[] keys = indexMap.getKey(idx);
		BigDecimal key = indexMap.get(keys);
		return key;
	}

	/**
	 * インデックスキーを判定する。<br/>
	 * @param value1 インデックス
	 * @return インデックスキー
	 */
	public long getCeilKeyIndex(Object value1) throws Exception {
		// The probe array holds value1 with null in the record-key slot; the result is the
		// position of the first entry the map places at or after it.
		Object[] keys = indexMap.ceilingKey(new Object[]{value1, null});
		return indexMap.getKeyIndex(keys);
	}

	/**
	 * インデックスキーを判定する。<br/>
	 * @param value1 インデックス
	 * @return インデックスキー
	 */
	public long getFloorKeyIndex(Object value1) throws Exception {
		Object[] keys = indexMap.floorKey(new Object[]{value1, null});
		return indexMap.getKeyIndex(keys);
	}


	/**
	 * インデックスデータを登録する。<br/>
	 * @param key キー
	 * @param jsonValue JSONフラット
	 * @throws Exception 処理例外
	 */
	public void writeIndex(BigDecimal key, Object jsonValue) throws Exception {

		// Only a Map of field name to value is indexed; anything else raises XCSqlException naming
		// its class.
		if (!(jsonValue instanceof Map)) {
			throw new XCSqlException("[" + getCls(jsonValue) + "]はサポートされていない形式です。");
		}
		Map<String,Object> jsonMap = (Map<String,Object>)jsonValue;
		Object[] indexKeys = new Object[fieldNames.length + 1];
		for (int i = 0; i < fieldNames.length; i++) {
			String fieldName = fieldNames[i];
			// A field absent from the map is stored as a null element.
			indexKeys[i] = jsonMap.get(fieldName);
		}
		indexKeys[fieldNames.length] = key;
		indexMap.put(indexKeys, key);
		reverseMap.put(key, indexKeys);

	}
	

	/**
	 * インデクス値を取得する。<br/>
	 * @param key キー
	 * @return インデクス値
	 * @throws Exception 処理例外
	 */
	public Object getIndexValue(BigDecimal key) throws Exception {
		// Only the first field's value is returned, even for a multi-field index.
		Object[] keys = reverseMap.get(key);
		return keys[0];
	}

	
	/**
	 * インデックスデータを削除する。<br/>
	 * @param key キー
	 * @throws Exception 処理例外
	 */
	public void removeIndex(BigDecimal key) throws Exception {
		
		// Removing from the reverse map first yields the exact forward key; a record key that was
		// never written leaves both maps unchanged.
		Object[] keys = reverseMap.remove(key);
		if (keys != null) {
			indexMap.remove(keys);
		}
		
	}


	/**
	 * インデックスデータを検索する。<br/>
	 * @param value1 値１
	 * @param value2 値２
	 * @return true：データあり、false：データ無し
	 * @throws Exception 処理例外
	 */
	public boolean findIndex(Object value1, Object value2) throws Exception {

		Iterator<Object[]> iterator = null;
		// Searches the inclusive range value1..value2 on the first field. The walk starts at the
		// ceiling entry. A null first field is accepted only when value1 is null, which serves IS
		// NULL searches.
		Object[] keys = indexMap.ceilingKey(new Object[]{value1, null});
		
		if (keys == null || keys[0] == null) {
			
			if (keys != null && keys[0] == null && value1 == null) {
				iterator = indexMap.keyIterator(keys);
			} else {
				return false;
			}
			
		} else if (value1 != null) {

			if (value1 instanceof String && keys[0] instanceof String) {
				String str1 = (String)value1;
				String str2 = (String)keys[0];
				// Returns false when value1 sorts after the found entry's first field; mixed value
				// types throw instead.
				if (str1.compareTo(str2) > 0) {
					return false;
				}
			} else if (value1 instanceof BigDecimal && keys[0] instanceof BigDecimal) {
				BigDecimal b1 = (BigDecimal)value1;
				BigDecimal b2 = (BigDecimal)keys[0];
				if (b1.compareTo(b2) > 0) {
					return false;
				}
			} else {
				throw new XCSqlException("形式[" + getCls(value1) + "]と[" + getCls(keys[0]) + "]の比較はサポートされていません。");
			}

		}
		if (iterator == null) {
			iterator = indexMap.keyIterator(keys);
		}
		
		ArrayList<BigDecimal> array = new ArrayList<BigDecimal>();
		if (iterator != null) {
			
			// For example, with first fields 1, 2, 3 and 5, value1 2 and value2 3 collect the keys
			// for 2 and 3, and the walk stops at 5. A null value2 sets no upper bound on non-null
			// fields.
			for (Object[] values; iterator.hasNext(); ) {
				
				values = iterator.next();
				if (values != null && values[0] != null) {
					if (value2 != null) {
						if (value2 instanceof String && values[0] instanceof String) {
							String str1 = (String)value2;
							String str2 = (String)values[0];
							if (str1.compareTo(str2) < 0) {
								break;
							}
						} else if (value2 instanceof BigDecimal && values[0] instanceof BigDecimal) {
							BigDecimal b1 = (BigDecimal)value2;
							BigDecimal b2 = (BigDecimal)values[0];
							if (b1.compareTo(b2) < 0) {
								break;
							}
						} else {
							throw new XCSqlException("形式[" + getCls(value2) + "]と[" + getCls(values[0]) + "]の比較はサポートされていません。");
						}
					}
				} else if (values != null && values[0] == null && value2 == null) {
					//IS NULL有り
				} else {
					break;
				}
				
				BigDecimal pk = indexMap.get(values);
				array.add(pk);
				
			}
			
			this.iterator = array.iterator();
			
		}
		
		// Returns true even when nothing matched; hasNextIndex tells whether any key was found.
		return true;
		
	}
	
	/**
	 * インデックスデータを逆順に検索する。<br/>
	 * @param value1 値１
	 * @param value2 値２
	 * @return true：データあり、false：データ無し
	 * @throws Exception 処理例外
	 */
	public boolean findIndexRev(Object value1, Object value2) throws Exception {
		boolean result = findIndex(value1, value2);
		if (result && this.iterator != null) {
			ArrayList<BigDecimal> array = new ArrayList<BigDecimal>();
			// Drains the stored iterator into a list, so the keys are then served in descending
			// index order.
			this.iterator.forEachRemaining(array::add);
			Collections.reverse(array);
			this.iterator = array.iterator();
		}
		return result;
	}

	/**
	 * KEYイテレータチェックをする。
	 * @return KEYイテレータチェック結果
	 */
	public boolean hasNextIndex() {
		if (this.iterator != null && this.iterator.hasNext()) {
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * インデックスKEYを取得する。
	 * @return インデックスKEY
	 */
	public BigDecimal nextIndex() {
		// Returns null when no search has run or every key has been read.
		if (!hasNextIndex()) {
			return null;
		}
		return this.iterator.next();
	}


	
	
	/**
	 * オブジェクトのクラス名を取得する。<br/>
	 * @param v オブジェクト
	 * @return クラス名
	 */
	protected static String getCls(Object v) {
			// Used only to build the exception messages, with "null" for a null value.
			return v != null ? v.getClass().getName() : "null";
	}



}
