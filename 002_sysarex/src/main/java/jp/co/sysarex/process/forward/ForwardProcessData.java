/*
 * Holds one fetched result set: column name/type pairs, a record list with a built-in cursor, a
 * separate custom-record list, and column descriptor maps keyed by their "cn" entry. The object is
 * its own iterator, so for-each loops share one cursor that only reset() rewinds. A second loop
 * without reset() sees no records.
 */
package jp.co.sysarex.process.forward;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 前段プロセスの取得データを保持する
 *
 */
public class ForwardProcessData implements Iterator<ForwardProcessRecord>, Iterable<ForwardProcessRecord> {

	/** システムで使うカラム名をキーとしたカラム名の型リスト */
	private LinkedHashMap<String, String> record = new LinkedHashMap<String, String>();

	/** データレコードリスト */
	private ArrayList<ForwardProcessRecord> array = new ArrayList<ForwardProcessRecord>();

	/** カスタムデータレコードリスト */
	private ArrayList<ForwardProcessRecord> customArray = new ArrayList<ForwardProcessRecord>();

	/** イテレータ用カウンタ */
	private int cnt = 0;

	/** カラム情報のMapリスト */
	private LinkedHashMap<String, Map<String, Object>> columnMap = new LinkedHashMap<String, Map<String, Object>>();

	/**
	 * カラムの説明情報を設定する
	 */
	@SuppressWarnings("unchecked")
	public void setColumnMapList(List<Object> columnMapList) {

		// すべてのデータを一旦クリアする
		columnMap.clear();

		// 配列一件ずつ処理を行う
		for(Object value : columnMapList) {
			// マップとして取得する
			Map<String, Object> map = (Map<String, Object>)value;
			// カラム情報からキーカラムを検索する
			String cn = (String)map.get("cn");
			// Each element must be a Map, keyed by its "cn" value. A later duplicate replaces an
			// earlier one, and insertion order is kept.
			columnMap.put(cn, map);
		}
	}

	/**
	 * システムに登録されたカラムマップを取得する
	 * @param columnName
	 */
	public Map<String, Object> getColumnMap(String columnName) {
		return columnMap.get(columnName);
	}

	/**
	 * Returns the live map, so callers' changes affect this object.
	 */
	public LinkedHashMap<String, Map<String, Object>> getColumnMap() {
		return this.columnMap;
	}

	public Set<String> columnMapKeys() {
		return columnMap.keySet();
	}

	/**
	 * カラムを追加する
	 */
	public void addColumn(String columnName, String dataType) {
		record.put(columnName, dataType);
	}

	/**
	 * カラム名配列を取得する
	 */
	public Set<String> columnNames() {
		// Names come back in addColumn order. Re-adding a name changes its type but not its
		// position.
		return record.keySet();
	}

	/**
	 * カラム型を取得する
	 */
	public String getColumnType(String columnName) {
		return record.get(columnName);
	}

	/**
	 * データレコード追加
	 */
	public void addRecord(ForwardProcessRecord record) {
		array.add(record);
	}

	/**
	 * データレコードサイズ
	 */
	public int size() {
		return array.size();
	}

	/**
	 * データレコード取得
	 */
	public ForwardProcessRecord getRecord(int idx) {
		return array.get(idx);
	}

	/**
	 * イテレータを先頭に戻す
	 */
	public void reset() {
		cnt = 0;
	}

	/**
	 * カスタムデータレコードを追加する
	 */
	public void addCustomDataRecord(ForwardProcessRecord record) {
		// Custom records are kept apart and are never visited by the iterator.
		this.customArray.add(record);
	}

	/**
	 * カスタムデータレコード数を取得する
	 */
	public int getCustomSize() {
		return this.customArray.size();
	}

	/**
	 * カスタムデータレコードを取得する
	 */
	public ForwardProcessRecord getCustomDataRecord(int idx) {
		return this.customArray.get(idx);
	}

	/**
	 * イテレータ実装
	 */
	@Override
	public boolean hasNext() {
		if (array.size() > cnt) return true;
		return false;
	}

	@Override
	public ForwardProcessRecord next() {
		// Calling next() past the end throws ArrayList's IndexOutOfBoundsException rather than
		// NoSuchElementException.
		ForwardProcessRecord result = array.get(cnt);
		cnt ++;
		return result;
	}

	@Override
	public Iterator<ForwardProcessRecord> iterator() {
		// Returns this without rewinding, so iteration resumes wherever the shared cursor stands.
		return this;
	}

}
