/*
 * Sorts arrays or lists of objects by the results of their getter methods, called through
 * reflection. getSortKey finds a public method of objectClass by name and bundles it with its
 * arguments and a direction; sort takes several keys in priority order and passes them to
 * ObjectComparator for Collections.sort. Invoking a key's method on an object it does not fit is
 * logged, and the value is treated as null.
 */
package jp.co.sysarex.xc.webfw.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.sysarex.xc.webfw.log.XCWebFwLog;

/**
 * ＸＣ用　リスト　ソート メカニズム<br/>
 * ＶＯクラス、ＤＡＯインスタンス変数を <br/>
 * 柔軟にソートするためのクラスです<br/>
 *
 */
public class DataSort {
	/** ソート順種別列挙体 */
	public enum EnumSortType {SORT_ASC, SORT_DESC};

	/**　ソート対象のデータクラス */
	public Class<?> objectClass = null;

	/**
	 * ＸＣ用　リスト　ソート メカニズム　コンストラクタ<br/>
	 *
	 * @param objectClass ソート対象のデータクラス
	 */
	public DataSort(Class<?> objectClass) {
		this.objectClass = objectClass;
	}

	/**
	 * ソートキー<br/>
	 *
	 * 各データクラスのゲッターメソッド名　ｅｘ)getId　などを指定する。<br/>
	 *
	 * これらゲッターメソッドの中に引数が必要なものは、<br/>
	 *  params　変数に　引数を設定する。　<br/>
	 *  */
	public static class SortKey {
		/** ソート実行メソッドクラスを格納します　<br/> */
		private Method	method			= null;

		/** ソート種別 */
		private			EnumSortType	sortType 		= EnumSortType.SORT_ASC;

		/** ゲッターメソッドの引数 */
		private			Object[]		params	= null;

		/**
		 * コンストラクタ
		 */
		private SortKey() {
			return;
		}
	}

	/**
	 * ソートキーオブジェクトを返します。<br/>
	 *
	 * ソートキーは、indexソート時のキーを様々な条件から設定します。<br/>
	 * ＶＯクラス、ＤＡＯインスタンスのゲッターメソッドのリフレクションオブジェクトから<br/>
	 * indexソート用のソートキーを各項目から指定することで、ソートのためのキーが設定できます。<br/>
	 * さらに、ソート順もここで設定できます。<br/>
	 *
	 * @param methodName　ソート対象メソッド名　ｅｘ）getName　など指定する（大文字小文字は区別しない）
	 * @param params ゲッターメソッドの引数に渡す値
	 * @param sortType ソート種別　昇順・降順
	 * @return ソートキー（メソッドが見つからない場合はnull）
	 */
	public SortKey getSortKey(String methodName, Object[] params, EnumSortType sortType) {
		// Matches names case-insensitively across all public methods, inherited ones included. The
		// loop does not stop at a match, so when several methods share the name the last one in
		// getMethods order, which is not specified, is kept. Returns null when none matches.
		SortKey sortKey = new SortKey();
		sortKey.params = params;
		sortKey.sortType = sortType;

		final Method[] methodList = objectClass.getMethods();
		for (int i=0;i<methodList.length;i++){
			final Method method = methodList[i];
			String name = method.getName();
			name = name.toLowerCase();
			if ( name.equals(methodName.toLowerCase()) ) {
				sortKey.method = method;
			}
		}
		if (sortKey.method == null) {return null;}

		return sortKey;
	}


	/**
	 *  オブジェクトをソートします
	 *
	 * @param list ソート対象データ行
	 * @param sortKeys ソートキーの列
	 */
	public void sort(Object[] list, SortKey[] sortKeys) {
		// Arrays.asList is backed by list, so sorting dataList reorders the array itself;
		// Collections.sort is stable, keeping equal elements in input order.
		List<Object> dataList = Arrays.asList(list);

		ObjectComparator comp = new ObjectComparator(sortKeys);

		Collections.sort(dataList, comp);

		for (int i=0;i<dataList.size();i++) {
			list[i] = dataList.get(i);
		}
		return;
	}
	/**
	 *  オブジェクトをソートします
	 *
	 * @param array ソート対象データ行
	 * @param sortKeys ソートキーの列
	 */
	public void sort(ArrayList<?> array, SortKey[] sortKeys) {
		// Sorts the given list in place with the same comparator.
		ObjectComparator comp = new ObjectComparator(sortKeys);

		Collections.sort(array, comp);

		return;
	}

	/**
	 * コンペアラ拡張クラス
	 *
	 * 複雑な条件のオブジェクトソートを行うときに使用します。
	 *
	 */
	private class ObjectComparator implements Comparator<Object> {
		SortKey[] sortKeys = null;

		/**
		 * コンストラクタ　コンペアラ　オブジェクトソート
		 * @param sortKeys　ソート項目の優先順（列の順とする）
		 */
		public ObjectComparator(SortKey[] sortKeys) {
			this.sortKeys = sortKeys;
			return;
		}

		@Override
		public int compare(Object o1, Object o2) {
			// Keys are tried in array order, and the first key whose values differ decides; null
			// keys and keys without a method are skipped.
			for (int i=0;i<sortKeys.length;i++) {
				SortKey sortKey = sortKeys[i];
				if (sortKey == null) {continue;}

				final Method method = sortKey.method;
				if (method == null) {continue;}

				Object x1 = null, x2 = null;
				Comparable<Object> s1 = null, s2 = null;
				// An invocation failure, such as a wrong argument count or an object of another
				// class, is logged and leaves the value null.
				try {
					x1 = method.invoke(o1, sortKey.params);		//引数付きの場合　引数をparamsで渡す
				} catch (Exception ex) {
					XCWebFwLog.error(ex);
				}
				try {
					x2 = method.invoke(o2, sortKey.params);
				} catch (Exception ex) {
					XCWebFwLog.error(ex);
				}
				// A value that is not Comparable fails the cast, is logged and is treated as null.
				try {
					s1 = ((Comparable<Object>)x1);
				} catch (Exception ex) {
					XCWebFwLog.error(ex);
					s1 = null;
				}
				try {
					s2 = ((Comparable<Object>)x2);
				} catch (Exception ex) {
					XCWebFwLog.error(ex);
					s2 = null;
				}

				int x = 1;
				if (sortKey.sortType == DataSort.EnumSortType.SORT_DESC) {
					x = -1;
				}
				// A null value sorts before a non-null one in ascending order and after it in
				// descending order; two nulls defer to the next key.
				if (s1 == null && s2 != null) {
					return -1 * x;
				} else if (s1 != null && s2 == null) {
					return 1 * x;
				}

				if (s1 == null && s2 == null) {
					continue;
				} else if (s1.compareTo(s2) != 0) {
					return s1.compareTo(s2) * x;
				}
			}
			// Reached when every key compares equal, so the stable sort keeps the original order.
			return 0;
		}
	}
}
