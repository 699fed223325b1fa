/*
 * Keeps the multi-column sort state of a list screen. columnMap finds a column's Sort entry by
 * name, and columnArray holds the same entries in priority order, so every add or remove updates
 * both. setSortColumn moves a clicked column from ascending to descending to removed, while
 * setForceSortColumn sets a direction without ever removing. An optional limit evicts the oldest
 * column. getJspValue and getColumnList read the state back, and toString and init carry the whole
 * object between requests as a string through ObjectUtil.
 */
package jp.co.sysarex.xc.webfw.ctrl;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.sysarex.xc.webfw.log.XCWebFwLog;
import jp.co.sysarex.xc.webfw.util.ObjectUtil;

/**
 * 一覧画面のソートヘッダの情報<br>
 */
public class SortHeader extends FormParts {
	/**
	 * シリアルバージョンID
	 */
	private static final long serialVersionUID = 887356478635844938L;
	
	/**
	 * 各カラムのMAP
	 */
	private HashMap<String,Sort> columnMap = new HashMap<String, SortHeader.Sort>();
	
	/**
	 * カラムの順番を記憶する配列
	 */
	private ArrayList<Sort> columnArray = new ArrayList<SortHeader.Sort>();
	
	/**
	 * ソートするカラム数の上限
	 */
	private int limit = 0;
	
	/**
	 * ソートするカラム情報<br>
	 */
	public class Sort implements Serializable {
		/**
		 * シリアルバージョンID
		 */
		private static final long serialVersionUID = 4857525339864040174L;
		
		/**
		 * ソートするカラムの名称
		 */
		public String columnName = null;
		/**
		 * true:昇順、false:降順
		 */
		public boolean isAscSort = false;
	}
	
	/**
	 * コンストラクタ
	 */
	public SortHeader(){
		//ソートするカラムの数は無制限
	}
	
	/**
	 * コンストラクタ<br>
	 * 
	 * @param limit ソートするカラムの数、0は無制限、上限がある場合は整数<br>
	 */
	public SortHeader(int limit){
		this.limit = limit;
	}
	
	/**
	 * ソートするカラムの数を設定<br>
	 * 
	 * @param limit ソートするカラムの数、0は無制限、上限がある場合は整数<br>
	 */
	public void setLimit(int limit){
		this.limit = limit;
	}
	
	/* (非 Javadoc)
	 * @see jp.co.sysarex.xc.webfw.ctrl.FormParts#init(java.lang.String)
	 */
	@Override
	public void init(String value){
		try {
			// A null value leaves the current columns and limit unchanged; on a decode failure the
			// error is only logged and the state is also kept.
			if(value != null){
				// The decoded object's map and list are adopted together, so they keep sharing the
				// same Sort entries.
				SortHeader obj = (SortHeader)ObjectUtil.toObject(value);
				this.columnMap = obj.columnMap;
				this.columnArray = obj.columnArray;
				this.limit = obj.limit;
			}
		} catch (IOException e) {
			XCWebFwLog.error(e);
		} catch (ClassNotFoundException e) {
			XCWebFwLog.error(e);
		}
	}
	
	/* (非 Javadoc)
	 * @see jp.co.sysarex.xc.webfw.ctrl.FormParts#toString()
	 */
	@Override
	public String toString(){
		try {
			return ObjectUtil.toString(this);
		} catch (IOException e) {
			XCWebFwLog.error(e);
		}
		// Reached only after an IOException has been logged.
		return "";
	}
	
	//ソート列の管理
	/**
	 * ソートのカラムを追加<br>
	 * 
	 * @param columnName
	 * ソートするカラムの名称。<br>
	 * @param isAscSort
	 * 昇順の場合は true:降順の場合は false。<br>
	 */
	public void setForceSortColumn(String columnName,boolean isAscSort){
		// An existing column only changes direction and keeps its place in the priority order.
		if(columnMap.containsKey(columnName)) {
			Sort sort = columnMap.get(columnName);
			sort.isAscSort = isAscSort;
		}else{
			Sort sort = new Sort();
			sort.columnName = columnName;
			sort.isAscSort = isAscSort;
			columnArray.add(sort);
			// With a limit, the list can grow one past it here, and then the oldest entry at index
			// 0 is dropped from both list and map. For example, with limit 2 and A and B set,
			// adding C evicts A and leaves B as 1 and C as 2.
			if(limit != 0){
				if(limit < columnArray.size()){
					Sort removeSort = columnArray.remove(0);
					columnMap.remove(removeSort.columnName);
				}
			}
			columnMap.put(columnName,sort);
		}
	}
	
	/**
	 * ソートのカラムを追加<br>
	 * ソート順は、昇順->降順->削除<br>
	 * 
	 * @param columnName
	 * ソートするカラムの名称。<br>
	 */
	public void setSortColumn(String columnName){
		setSortColumn(columnName, true);
	}
	
	/**
	 * ソートのカラムを追加<br>
	 * ソート順は、昇順->降順->削除<br>
	 * @param columnName
	 * ソートするカラムの名称。<br>
	 * @param isAscSort
	 * 昇順の場合は true:降順の場合は false。<br>
	 */
	public void setSortColumn(String columnName,boolean isAscSort){
		// On an existing column, ascending becomes descending and descending removes the column,
		// so a column first added with isAscSort false is removed on its next call.
		if(columnMap.containsKey(columnName)) {
			Sort sort = columnMap.get(columnName);
			if(sort.isAscSort){
				sort.isAscSort = false;
			}else{
				// Removal moves later columns up one place, e.g. removing A from A, B, C makes B
				// number 1.
				columnArray.remove(sort);
				columnMap.remove(columnName);
			}
		}else{
			Sort sort = new Sort();
			sort.columnName = columnName;
			sort.isAscSort = isAscSort;
			columnArray.add(sort);
			if(limit != 0){
				if(limit < columnArray.size()){
					Sort removeSort = columnArray.remove(0);
					columnMap.remove(removeSort.columnName);
				}
			}
			columnMap.put(columnName,sort);
		}
	}
	
	/**
	 * 初期化<br>
	 */
	public void removeColumn(){
		// Drops all columns but keeps the limit.
		columnArray.clear();
		columnMap.clear();
	}
	
	/**
	 * JSP出力用<br>
	 * テーブルヘッダのタイトル<br>
	 * 
	 * @param columnName
	 * ソートするカラムの名称。<br>
	 * @return
	 * ▲：昇順、▼：降順、[1]側から何個のカラムを優先にソートするか設定順をタイトルの横に表示する。<br>
	 */
	public String getJspValue(String columnName){
		// The number shown is the column's position in columnArray plus one. For example, with
		// columns A then B and B descending, B yields "[▼2]". A name not in the map yields an
		// empty string.
		Sort sort = columnMap.get(columnName);
		int idx = columnArray.indexOf(sort);
		if(sort != null){
			if(sort.isAscSort){
				return "[▲"+(idx+1)+"]";
			}else{
				return "[▼"+(idx+1)+"]";
			}
		}
		return "";
	}
	
	/**
	 * ソートするカラムのリスト<br>
	 * 
	 * @return Sort ソートするカラム情報の配列
	 */
	public Sort[] getColumnList(){
		// Returns a new array in priority order, so callers cannot reorder columnArray through it,
		// but the Sort entries are shared and changing their fields changes this state.
		return columnArray.toArray(new Sort[0]);
	}
	
	/**
	 * 昇順か降順か<br>
	 * @param columnName
	 * ソートするカラムの名称。<br>
	 * @return boolean
	 * true:昇順、false:降順
	 */
	public boolean isAscSort(String columnName){
		Sort sort = columnMap.get(columnName);
		return sort.isAscSort;
	}
}
