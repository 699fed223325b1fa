/*
 * Executes a parsed SELECT statement over in-memory table data stores and returns the rows as an
 * XCSqlDataStore. execute takes each clause element from the first XCSqlPlainSelectElement child
 * and validates the clauses. It then attaches WHERE conjuncts and ORDER BY items to the tables
 * they reference, and gives every table the shared ORDER BY, GROUP BY, OFFSET and LIMIT settings.
 * nestLoop recurses over the FROM tables as a nested-loop join, filling a shared record map, and
 * passes each joined row to an anonymous XCSqlProjection that groups, projects and removes
 * DISTINCT duplicates. afterProcess then filters by HAVING, sorts and applies OFFSET and LIMIT,
 * and the resulting store may be cached for later calls.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlDataRecord;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlDataStore;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlException;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteProgressInterface;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlProjection;

/**
 * SELECT句解析用クラス
 *
 */
public class XCSqlSelectElement extends XCSqlElement
{
	private static final long serialVersionUID = 7880784182495485934L;

	/**
	 * SQL text given to the constructor; execution works on the child element tree, not on this
	 * string.
	 */
	private String select = null;

	/** リザルトキャッシュ利用有無 */
	private boolean isEnableResultCache = false;

	/** リザルトキャッシュ内容 */
	private Object resultCache = null;

	/**
	 * コンストラクタ
	 *
	 * @param select SELECT文文字列
	 */
	public XCSqlSelectElement(String select)
	{
		super();
		this.select = select;
	}

	/**
	 * sql文実行メソッド
	 *
	 * @param sourceParams 実行パラメータ
	 * @return 入力条件成立するデータレコード
	 * @throws Exception
	 */
	@Override
	public Object execute(XCSqlExecuteParams sourceParams) throws Exception
	{
		// Once a cached store exists it is returned as is, so later calls skip all evaluation and
		// do not look at sourceParams at all.
		if(resultCache != null)
		{
			return resultCache;
		}
		// Entries added below go into this copy, while sourceParams is still read later for the
		// outer query's record map.
		XCSqlExecuteParams params = sourceParams.copy();

		//-----------------------------------------------------------
		// 構文の各要素を取得する
		//-----------------------------------------------------------

		// FROM句実行用オペレータ
		XCSqlFormElement formElement = getFormElement();
		// WHERE句実行用オペレータ
		XCSqlWhereElement whereElement = getWhereElement();
		// HAVING句実行用オペレータ
		XCSqlHavingElement havingElement = getHavingElement();
		// SELECT句実行用オペレータ
		XCSqlSelectItemElement selectItemElement = getSelectItemElement();
		// GROUP BY句実行用オペレータ
		XCSqlGroupByElement groupByElement = getGroupByElement();
		// ORDER BY句実行用オペレータ
		XCSqlOrderByElement orderByElement = getOrderByElement();
		// LIMIT句実行用オペレータ
		XCSqlLimitElement limitElement = getLimitElement();
		// OFFSET句実行用オペレータ
		XCSqlOffsetElement offsetElement = getOffsetElement();


		//-----------------------------------------------------------
		// SELECT句のカラムアイテムをMapに格納する
		// （ORDER BY句でAS句で指定されたカラム名を検索する）
		//-----------------------------------------------------------
		HashMap<String, XCSqlSelectExpressionElement> columnItemMap = new HashMap<String, XCSqlSelectExpressionElement>();
		// Names are keyed in lower case so lookups ignore case; items without a name are skipped,
		// and a later item with the same lower-cased name replaces the earlier entry.
		for(XCSqlSelectExpressionElement column : selectItemElement.getColumnList())
		{
			String cn = column.getName();
			if(cn != null)
			{
				columnItemMap.put(cn.toLowerCase(), column);
			}
		}
		// Stored in the copied parameters so it is visible to every element executed with params
		// during this query.
		params.put("columnItemMap", columnItemMap);


		//-----------------------------------------------------------
		// FROM句の実行準備をする
		//-----------------------------------------------------------
		// FROM句のテーブルへの参照を持っておく
		XCSqlTableElement[] tableList = formElement.getTableList();
		// GROUP BYが指定されていないが、集約関数が含まれている場合はGROUP BY句なしGROUP句を作る
		XCSqlElement[] groupByList = groupByElement != null ? groupByElement.getChild() : (selectItemElement.hasAggrFunction() ? new XCSqlElement[0] : null);

		// パラメータにテーブルのリストをセットする
		params.setCurrentTables(tableList);

		// 各テーブルにORDER BY、GROUP BY、OFFSET、LIMITの情報を設定する
		for(XCSqlTableElement table : tableList)
		{
			// Each FROM table receives the same ORDER BY, grouping list, full table list, OFFSET
			// and LIMIT objects before any row is read.
			table.setOrderByElement(orderByElement);
			table.setGroupByList(groupByList);
			table.setTableList(tableList);
			table.setOffsetElement(offsetElement);
			table.setLimitElement(limitElement);
		}

		// Caching starts as allowed on every uncached run and is turned off below when a WHERE
		// column cannot be matched by findTable to one of this query's FROM tables.
		isEnableResultCache = true;
		if(whereElement != null)
		{
			// WHERE句の中に集約関数が含まれていないかチェックする
			LinkedList<XCSqlElement> queue = new LinkedList<XCSqlElement>();
			// Breadth-first walk over every node of the WHERE tree; an aggregate function anywhere
			// in it, however deeply nested, aborts the query before any row is read.
			queue.addAll(Arrays.asList(whereElement.getChild()));
			while(queue.size() > 0)
			{
				XCSqlElement e = queue.pop();
				if(e instanceof XCSqlFunctionAggrElement)
				{
					throw new XCSqlException("where構文[" + whereElement.toString() + "]の中に集約関数は利用できません。");
				}
				queue.addAll(Arrays.asList(e.getChild()));
			}

			// FROM句のテーブルで特定できないカラムを参照している場合はリザルトキャッシュを利用しない
			List<XCSqlColumnElement> list = whereElement.getChildColumnList();
			// One unmatched column is enough to disable caching, hence the break.
			for(XCSqlColumnElement c : list)
			{
				String tblName = c.getFullTableName();
				int cnt = findTable(tableList, params, tblName);
				if(cnt == -1)
				{
					isEnableResultCache = false;
					break;
				}
			}
		}

		// WHERE句の条件をAND単位に分解し、参照しているテーブルに設定する
		LinkedList<XCSqlElement> queue = new LinkedList<XCSqlElement>();
		if(whereElement != null)
		{
			queue.addAll(Arrays.asList(whereElement.getChild()));
		}
		// Top-level AND nodes are flattened so each remaining conjunct can be attached to a single
		// table; for a AND (b AND c) the queue yields a, b and c as separate expressions, while an
		// OR node stays whole.
		while(queue.size() > 0)
		{
			XCSqlElement e = queue.pop();
			// ANDだったら子を走査する
			if(e instanceof XCSqlOpLogicElement)
			{
				XCSqlOpLogicElement logic = (XCSqlOpLogicElement)e;
				if(logic.getType() == EnumXCSqlOpLogicType.OP_AND)
				{
					queue.addAll(Arrays.asList(e.getChild()));
					continue;
				}
			}

			// The conjunct goes to the table of the column that getChildColumnElement picks for
			// it, so it is attached to one table only even if it mentions several.
			XCSqlColumnElement column = e.getChildColumnElement(tableList, params);
			String tblName = column.getFullTableName();
			int cnt = findTable(tableList, params, tblName);
			XCSqlTableElement table = null;
			if(cnt != -1)
			{
				table = tableList[cnt];
			}
			// findTable returns -1 when no FROM table matches, which becomes an error here rather
			// than a dropped condition.
			if(table == null)
			{
				throw new XCSqlException("テーブル[" + tblName + "]が見つかりません。");
			}

			// カラムにテーブル名の指定がなければ、特定したテーブルの名前を補完する
			if(tblName == null || tblName.length() == 0)
			{
				// The alias wins: with FROM users u an unqualified id becomes u.id; without an
				// alias the column takes the table's schema and table name instead.
				if(table.getAliasName() != null && table.getAliasName().length() != 0)
				{
					column.setTableName(table.getAliasName());
				}
				else
				{
					if(table.getSchemaName() != null && table.getSchemaName().length() != 0)
					{
						column.setSchemaName(table.getSchemaName());
					}
					if(table.getTableName() != null && table.getTableName().length() != 0)
					{
						column.setTableName(table.getTableName());
					}
				}
			}

			// テーブルの子要素として追加する
			table.addExprElement(e);
		}

		// ORDER BY項目を参照しているテーブルに設定する
		if(orderByElement != null)
		{
			// Only ORDER BY items whose expression resolves to a column are handed to a table;
			// every item is still evaluated per row through orderItemList during projection.
			for(XCSqlElement oc : orderByElement.getChild())
			{
				XCSqlOrderByItemElement orderItem = (XCSqlOrderByItemElement)oc;
				orderItem.isDesc();
				orderItem.getChild();
				XCSqlColumnElement column = orderItem.getChildColumnElement(tableList, params);
				if(column != null)
				{
					String tblName = column.getFullTableName();
					int cnt = XCSqlElement.findTable(tableList, params, tblName);
					XCSqlTableElement table = null;
					if(cnt != -1)
					{
						table = tableList[cnt];
					}
					if(table == null)
					{
						throw new XCSqlException("テーブル[" + tblName + "]が見つかりません。");
					}
					table.addOrderItem(orderItem);
				}
			}
		}

		//--------------------------------
		// ネストループを実行する
		//--------------------------------

		// 結果レコードマップを作成
		LinkedHashMap<String, XCSqlDataRecord> recordMap = new LinkedHashMap<String, XCSqlDataRecord>();

		// 相関サブクエリの場合、上位問い合わせのFROM句でのデータ参照情報を複写（該当なしはそのまま）
		if(sourceParams.getRecordMap() != null)
		{
			// Outer rows are copied first so this query's expressions can read the current outer
			// records; nestLoop later overwrites any entry whose key equals one of this query's
			// table names.
			for(String key: sourceParams.getRecordMap().keySet())
			{
				recordMap.put(key, sourceParams.getRecord(key));
			}
		}

		// 実行パラメータにセットする
		params.setRecordMap(recordMap);

		// 取得カラムを取得する
		XCSqlSelectExpressionElement[] columnItemList = selectItemElement.getColumnList();
		XCSqlSelectAllColumnsElement[] allColumnList = selectItemElement.getAllColumnList();
		XCSqlSelectAllTableColumnsElement[] allTableColumnList = selectItemElement.getAllTableColumnList();

		// 並び替えカラム一覧取得
		XCSqlOrderByItemElement[] orderItemList = (orderByElement != null ? orderByElement.getOrderItemList() : null);

		// HAVING句の値
		XCSqlElement[] havingItemList = havingElement != null ? havingElement.getChild() : null;

		// LIMIT句がnullでなければ、実行し、リミット値を取得
		BigDecimal limitValue = BigDecimal.ZERO;
		if(limitElement != null)
		{
			// The limit and offset expressions are evaluated here to seed the projection's
			// counters and again in afterProcess for the final cut.
			Object val = limitElement.execute(params);
			// A LIMIT or OFFSET that does not evaluate to a BigDecimal leaves the value at zero.
			if(val instanceof BigDecimal)
			{
				limitValue = (BigDecimal)val;
			}
		}

		// OFFSET句がnullでなければ、実行し、オフセット値を取得
		BigDecimal offsetValue = BigDecimal.ZERO;
		if(offsetElement != null)
		{
			Object val = offsetElement.execute(params);
			if(val instanceof BigDecimal)
			{
				offsetValue = (BigDecimal)val;
			}
		}

		// SELECT句の重複カラムチェック
		if(selectItemElement != null)
		{
			// Explicit select items must have names that differ ignoring case, e.g. Total and
			// total collide; this runs before any rows are read.
			HashMap<String, String> colCheckMap = new HashMap<String, String>();
			// カラム重複チェック
			for(XCSqlSelectExpressionElement column : columnItemList)
			{
				String columnName = column.getName();
				if(colCheckMap.get(columnName.toLowerCase()) != null)
				{
					throw new XCSqlException("項目[" + columnName + "]の定義が重複しています。項目名を変更してください。");
				}
				colCheckMap.put(columnName.toLowerCase(), columnName);
			}
		}

		//----------------------------------------------
		// GROUP句が指定されている場合のバリデーションを実施
		//----------------------------------------------
		if(groupByList != null)
		{
			// GROUP BY句とSELECTで指定されている項目がカラム項目の場合でのみチェックを行う
			HashMap<String, String> columnMap = new HashMap<String, String>();
			// Grouping keys are compared by the lower-cased text of each GROUP BY element, so the
			// match below is textual.
			for (XCSqlElement groupElement : groupByList)
			{
				// テーブル項目名の小文字でMapに保持
				String name = groupElement.toString().toLowerCase();
				columnMap.put(name, name);
			}

			// A non-aggregate item that references at least one column must match a grouping key
			// by its alias or by its first child's text: with GROUP BY dept, SELECT dept, COUNT(*)
			// passes but SELECT name fails, and with aggregates but no GROUP BY the key set is
			// empty, so SELECT name, COUNT(*) fails.
			for(XCSqlSelectExpressionElement column : columnItemList)
			{
				boolean hasColumn = false;
				String columnName = column.getName();
				// 集約関数が存在しない場合にのみGROUPのチェック対象となる
				if(!column.hasAggrFunc())
				{
					List<XCSqlColumnElement> list = column.getChildColumnList();
					if(list != null && list.size() != 0)
					{
						// 別名に指定されたカラム名で存在チェック
						if(columnName != null && columnMap.get(columnName.toLowerCase()) != null)
						{
							hasColumn = true;
						}

						if(!hasColumn)
						{
							// カラムの先頭要素で存在チェック
							XCSqlElement[] elements = column.getChild();
							if(elements.length != 0)
							{
								String name = elements[0].toString();
								columnName = name.toLowerCase();
								if(columnMap.get(columnName) != null)
								{
									hasColumn = true;
								}
							}
						}

						if(!hasColumn)
						{
							// When the alias check failed and the item has children, the name in
							// this message is the lower-cased text of its first child.
							throw new XCSqlException("項目[" + columnName + "]はGROUPで指定するか、集約関数内で使用しなければなりません。");
						}
					}
				}
			}
		}

		// テーブルネストを抜けたところでの出力先を設定する
		XCSqlDataStore dataStore = new XCSqlDataStore();

		// 結果レコードを生成
		XCSqlProjection projection = new XCSqlProjection(dataStore)
		{
			// SHA-256計算用メッセージダイジェスト
			private MessageDigest msgDigest = MessageDigest.getInstance("SHA-256");

			// グループ化した結果を格納するマップ
			private HashMap<BigInteger, XCSqlDataRecord> groupMap = new HashMap<BigInteger, XCSqlDataRecord>();

			// 同一項目の組み合わせの判定用マップ（DISTINCT用）
			private HashMap<BigInteger, XCSqlDataRecord> distinctMap = new HashMap<BigInteger, XCSqlDataRecord>();

			// JSON文字列変換用オブジェクト
			private ObjectMapper mapper = new ObjectMapper();

			// オブジェクトライター
			private ObjectWriter objectWriter = mapper.writerFor(Object.class);


			/**
			 * グループ化実行メソッド
			 */
			@Override
			public XCSqlDataRecord groupBy(XCSqlExecuteParams params) throws Exception
			{
				// グループ化がなければnullを返却する
				if(groupByList == null)
				{
					// Without GROUP BY and without aggregates every joined row becomes its own
					// result record.
					return null;
				}

				// The digest field is shared by grouping and the DISTINCT step in projection, so
				// it is reset before each use.
				msgDigest.reset();
				// グループ化
				for(XCSqlElement groupItem : groupByList)
				{
					// The process flag marks evaluation as grouping only for this key; finally
					// removes it whether evaluation succeeds or fails.
					params.put("process", "group");
					try
					{
						Object value = groupItem.execute(params);

						// Each key value is serialized to JSON bytes with Jackson before hashing,
						// so rows fall into the same group when their key values produce identical
						// JSON.
						byte[] bytes = objectWriter.writeValueAsBytes(value);
						// 値ごとに区切りのバイト列を挟んでハッシュを計算する
						msgDigest.update(bytes);
						msgDigest.update(new byte[]{0, 0, 0, 0, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, 0, 0});
					}
					catch(XCSqlException e)
					{
						// SQL errors pass through unchanged; any other exception is wrapped with
						// the failing group item in the message.
						throw e;
					}
					catch(Exception e)
					{
						e.printStackTrace();
						throw new XCSqlException("GROUP句で予期せぬ異常を検出しました。:" + groupItem);
					}
					finally
					{
						params.remove("process");
					}
				}

				// SHA-256計算後のバイト列
				BigInteger hash = new BigInteger(1, msgDigest.digest());

				// Stored in params so elements evaluated later for this row see the key of the
				// group it falls in.
				params.setCurrentGroupKey(hash);

				// 既存のグループレコードを取得
				XCSqlDataRecord record = groupMap.get(hash);
				if(record == null)
				{
					// The first row with a given hash creates the group record; later rows with
					// the same hash get that same record back, and their projected values are
					// written into it again.
					record = createNewRecord(hash);
					groupMap.put(hash, record);
				}

				return record;
			}

			@Override
			public XCSqlDataRecord projection(LinkedHashMap<String, XCSqlDataRecord> recordMap, XCSqlExecuteParams params) throws Exception
			{
				// 問い合わせ結果のレコードマップからレコードへの射影（グループ化を適用）
				XCSqlDataRecord result = groupBy(params);
				// isNewRecord is true only for ungrouped rows; a reused group record already holds
				// its columns from earlier rows, so the duplicate-name checks below are skipped
				// for it.
				boolean isNewRecord = false;
				if(result == null)
				{
					isNewRecord = true;
					// グループ化されていなければ新しい射影データレコードを生成
					result = createNewRecord();
				}

				if(params != null)
				{
					params.put("record", result);
				}

				// *で取得の場合は、全テーブルのカラムを投影する
				if(allColumnList.length != 0)
				{
					// カラムのデータレコードへの投影、かつ重複チェック
					for(XCSqlTableElement tableElement: tableList)
					{
						// For SELECT * each FROM table's current row is copied in FROM order,
						// looked up by table name in recordMap, and tables with no current row are
						// skipped; a column name shared by two tables raises a duplicate error for
						// ungrouped rows.
						String tableName = tableElement.getName();
						XCSqlDataRecord record = recordMap.get(tableName);
						if(record != null)
						{
							for(String columnName : record.keySet())
							{
								// 既に結果レコードには同じカラムが存在するので重複定義によりエラー
								if(isNewRecord && result.get(columnName) != null)
								{
									throw new XCSqlException("項目[" + columnName + "]の定義が重複しています。項目名を変更してください。");
								}
								// 投影
								result.put(columnName, record.get(columnName));
							}
						}
					}
				}

				// xxx.*で取得の場合の処理
				for(XCSqlSelectAllTableColumnsElement allTableColumn : allTableColumnList)
				{
					// t.* copies only the named table's row, found by the same name key that
					// nestLoop uses when it fills recordMap.
					String tableName = allTableColumn.getName();
					XCSqlDataRecord record = recordMap.get(tableName);
					if(record != null)
					{
						for(String columnName : record.keySet())
						{
							// 既に結果レコードには同じカラムが存在するので重複定義によりエラー
							if(isNewRecord && result.get(columnName) != null)
							{
								throw new XCSqlException("項目[" + columnName + "]の定義が重複しています。項目名を変更してください。");
							}
							// 投影
							result.put(columnName, record.get(columnName));
						}
					}
				}

				// カラムモードの場合
				for(XCSqlSelectExpressionElement column : columnItemList)
				{
					String columnName = column.getName();
					// Explicit items are evaluated after any * columns are copied, so an item
					// whose name clashes with a * column fails for ungrouped rows.
					Object value = column.execute(params);
					// 既に結果レコードには同じカラムが存在するので重複定義によりエラー
					if(isNewRecord && result.get(columnName) != null)
					{
						throw new XCSqlException("項目[" + columnName + "]の定義が重複しています。項目名を変更してください。");
					}
					result.put(columnName, value);
				}

				// HAVING句の値を結果に設定する
				if(havingItemList != null)
				{
					// HAVING and ORDER BY values are computed while this row's data is in
					// recordMap and stored on the record for afterProcess; for a group record each
					// row overwrites them, so the last row of the group leaves the final values.
					Object[] havingValues = new Object[havingItemList.length];
					for(int ii = 0; ii < havingItemList.length; ii++)
					{
						XCSqlElement e = havingItemList[ii];
						Object o = e.execute(params);
						havingValues[ii] = o;
					}
					result.setHavingValues(havingValues);
				}

				// ORDER BY句の結果をレコードマップに設定する
				if(orderItemList != null)
				{
					Object[] orderValues = new Object[orderItemList.length];
					for(int ii = 0; ii < orderItemList.length; ii++)
					{
						XCSqlElement e = orderItemList[ii];
						Object o = e.execute(params);
						orderValues[ii] = o;
					}
					result.setOrderValues(orderValues);
				}


				//-----------------------------------------------------------------------------------------------
				// DISTINCT指定があれば、結果を適用する
				//-----------------------------------------------------------------------------------------------
				if(selectItemElement.isDistinct())
				{
					// The digest covers the values returned by iterating keySet, not the column
					// names, with a separator after each value.
					msgDigest.reset();
					for(String key : result.keySet())
					{
						Object value = result.get(key);
						byte[] bytes = objectWriter.writeValueAsBytes(value);
						// 値ごとに区切りのバイト列を挟んでハッシュを計算する
						msgDigest.update(bytes);
						msgDigest.update(new byte[]{0, 0, 0, 0, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, 0, 0});
					}

					BigInteger distinctKey = new BigInteger(1, msgDigest.digest());
					XCSqlDataRecord record = distinctMap.get(distinctKey);
					if(record != null)
					{
						// A duplicate yields null instead of a record, and only the first record
						// with these values is kept in distinctMap.
						result = null;
					}
					else
					{
						distinctMap.put(distinctKey, result);
					}
				}

				// The record entry is removed so it does not stay in params after this row.
				params.remove("record");

				return result;
			}

			@Override
			public ArrayList<XCSqlDataRecord> afterProcess(ArrayList<XCSqlDataRecord> resultArray, XCSqlExecuteParams params) throws Exception
			{
				// A record survives HAVING only if every stored value is Boolean true; a null or
				// non-Boolean value, such as a number, drops it.
				if(havingElement != null)
				{
					ArrayList<XCSqlDataRecord> array = new ArrayList<XCSqlDataRecord>();
					for(int ii = 0; ii < resultArray.size(); ii++)
					{
						XCSqlDataRecord record = resultArray.get(ii);
						Object[] values = record.getHavingValues();
						boolean isResult = true;
						for(Object val: values)
						{
							if(val instanceof Boolean)
							{
								if(!(Boolean)val)
								{
									isResult = false;
									break;
								}
							}
							// Booleanでない場合は一致しない対象として処理する
							else
							{
								isResult = false;
								break;
							}
						}

						if(isResult)
						{
							array.add(resultArray.get(ii));
						}
					}
					resultArray.clear();
					resultArray = array;
				}

				//-------------------------------------------------------------------------
				// ORDER BY指定があれば、並び変える
				//-------------------------------------------------------------------------
				if(orderByElement != null)
				{
					// 条件が満たされるデータレコードのリストを作成
					resultArray.sort(
							new Comparator<XCSqlDataRecord>(){
								@Override
								public int compare(XCSqlDataRecord r1, XCSqlDataRecord r2)
										throws ClassCastException
								{
									try
									{
										// Items are compared in order and the first non-zero
										// result decides; desc flips the sign, so null sorts
										// before any value ascending and after any value
										// descending.
										for(int ii = 0; ii < orderItemList.length; ii++)
										{
											XCSqlOrderByItemElement orderBy = orderItemList[ii];
											int desc = (orderBy.isDesc() ? -1 : 1);
											Object v1 = r1.getOrderValue(ii);
											Object v2 = r2.getOrderValue(ii);
											if(v1 == null && v2 == null)
											{
												continue;
											}
											else if(v1 == null)
											{
												return (-1 * desc);
											}
											else if(v2 == null)
											{
												return (1 * desc);
											}
											else if(v1 instanceof BigDecimal && v2 instanceof BigDecimal)
											{
												BigDecimal b1 = (BigDecimal)v1;
												BigDecimal b2 = (BigDecimal)v2;

												int r = b1.compareTo(b2) * desc;
												if(r != 0)
												{
													return r;
												}
											}
											else if(v1 instanceof String && v2 instanceof String)
											{
												String s1 = (String)v1;
												String s2 = (String)v2;

												int r = s1.compareTo(s2) * desc;
												if(r != 0)
												{
													return r;
												}
											}
											else if(v1 instanceof Boolean && v2 instanceof Boolean)
											{
												Boolean b1 = (Boolean)v1;
												Boolean b2 = (Boolean)v2;

												int r = b1.compareTo(b2) * desc;
												if(r != 0)
												{
													return r;
												}
											}
											else
											{
												// Any other pair of types, including a number
												// against a string, throws ClassCastException out of
												// sort.
												throw new ClassCastException("ORDER BY項目に使用できるのは文字か数値型のみです。[" + getCls(v1) + "][" + getCls(v2) + "]の比較ができません。"
															+ "型を合わせる場合はキャスト関数[NUM関数()かSTR関数()]を利用してください。");
											}
										}

										return 0;
									}
									catch(Exception e)
									{
										e.printStackTrace();
										throw e;
									}
								}
							});

				}

				//-------------------------------------------------------------------------
				// OFFSET句を実行する
				//-------------------------------------------------------------------------
				if(offsetElement != null && !offsetElement.isSkipOffset)
				{
					// OFFSET is evaluated again here unless isSkipOffset is set; a non-BigDecimal
					// value keeps offset 0, and an offset past the end leaves the list empty, e.g.
					// offset 5 on 3 rows yields none.
					int offset = 0;
					Object value = offsetElement.execute(params);
					if(value instanceof BigDecimal)
					{
						offset = ((BigDecimal)value).intValue();
					}

					if(offset < 0)
					{
						throw new XCSqlException("OFFSET ERROR:" + offset);
					}

					ArrayList<XCSqlDataRecord> array = new ArrayList<XCSqlDataRecord>();
					for(int ii = offset; ii < resultArray.size(); ii++)
					{
						array.add(resultArray.get(ii));
					}
					resultArray.clear();
					resultArray = array;
				}

				//-------------------------------------------------------------------------
				// LIMIT句を実行する
				//-------------------------------------------------------------------------
				if(limitElement != null)
				{
					Object value = limitElement.execute(params);
					if(value instanceof BigDecimal)
					{
						BigDecimal limitNumber = (BigDecimal)value;

						ArrayList<XCSqlDataRecord> array = new ArrayList<XCSqlDataRecord>();
						// LIMIT keeps the first limitNumber records remaining after OFFSET: LIMIT
						// 10 on 4 rows gives 4 and LIMIT 0 gives none, while a non-BigDecimal
						// limit leaves the list as it is.
						for(int ii = 0; ii < limitNumber.intValue(); ii++)
						{
							if(ii < resultArray.size())
							{
								array.add(resultArray.get(ii));
							}
						}
						resultArray.clear();

						return array;
					}
				}

				return resultArray;
			}
		};

		// LIMIT指定があれば、結果を指定数までに削減するようにパラメータに設定する
		if(limitValue != null)
		{
			// These seed the projection with the values evaluated before the loop, zero when
			// absent; nestLoop checks projection.isLimit() after each projected row.
			projection.setLimit(limitValue.intValue());
		}

		// OFFSET指定があれば、パラメータに設定する
		if(offsetValue != null)
		{
			projection.setOffset(offsetValue.intValue());
		}

		// Starts the join at table 0; rows reach the projection through process(), and the
		// collected records are then read with getArray() and passed through afterProcess.
		nestLoop(tableList, 0, params, recordMap, projection);

		ArrayList<XCSqlDataRecord> resultArray = projection.afterProcess(projection.getArray(), params);

		dataStore.add(resultArray);

		// リザルトキャッシュ利用が可能であるようにキャッシュに保持
		if(isEnableResultCache)
		{
			// The data store object itself is cached, so later calls return this same instance.
			resultCache = dataStore;
		}

		return dataStore;
	}

	/**
	 * FROM句からSELECT句の結果作成までの一連の処理を実行するネストループメソッド
	 *
	 * @param tableList テーブルリスト
	 * @param nestNo ネストの深さ
	 * @param params 実行パラメータ
	 * @param recordMap テーブル参照情報
	 * @param projection SELECT句の結果生成処理メソッドオブジェクト
	 * @throws Exception
	 */
	static void nestLoop(
			XCSqlTableElement[] tableList, int nestNo,
			XCSqlExecuteParams params, LinkedHashMap<String, XCSqlDataRecord> recordMap, XCSqlProjection projection)
					throws Exception
	{
		// ネストの深さのテーブル要素を取得
		XCSqlTableElement tableElement = tableList[nestNo];

		// ネストの深さのテーブル要素を基に問い合わせを実行
		XCSqlDataStore dataStore = (XCSqlDataStore)tableElement.execute(params);

		// Each recursion level executes its own table again, so an inner table is executed once
		// for each qualifying row of the tables above it; a null store is an error.
		if(dataStore == null)
		{
			throw new XCSqlException("TABLE NOT FOUND:[" + tableElement + "]");
		}

		XCSqlExecuteProgressInterface prgInterface = params.getProgressInterface();

		try
		{
			// open runs before reset and iteration, and finally closes the store even when the
			// loop breaks on LIMIT or throws.
			dataStore.open(params);

			// テーブルネストの最下層のループの場合のみここに来る
			if (nestNo >= tableList.length -1)
			{
				// At the innermost level the projection is told whether every table reports
				// isProjectionLimit; a single false turns it off.
				boolean isPrjLimit = true;
				for (XCSqlTableElement tbl : tableList)
				{
					if (tbl.isProjectionLimit() == false)
					{
						isPrjLimit = false; // ひとつでも条件を満たすものがなければfalse
						break;
					}
				}
				projection.setProjectionLimit(isPrjLimit);
			}


			dataStore.reset();


			long cnt = 0;
			long size = dataStore.size();

			while(dataStore.hasNext())
			{
				// Every 1000 rows, starting with row 0, progress is reported and the expiry
				// checked, so a timeout is raised within 1000 rows of expiry at this level.
				if(cnt % 1000 == 0)
				{
					if(prgInterface != null)
					{
						prgInterface.tableScanProgress(cnt, size);
					}

					if(params.isExpire())
					{
						throw new TimeoutException("SQL実行タイムアウト");
					}
				}
				cnt++;

				// A null record skips the condition checks but still goes on into the next table
				// or the projection, with recordMap keeping this table's previous row.
				XCSqlDataRecord record = dataStore.next();
				// 現在のレコードをマップに設定しておく
				if(record != null)
				{
					String tableName = tableElement.getName();
					recordMap.put(tableName, record);
				}

				boolean isResult = true;
				// レコードデータがnullでなければ、条件を確認する（条件はすべて評価する）
				if(record != null)
				{
					// Every condition is evaluated even after one fails; a null or false result
					// rejects the row, and a non-Boolean result would fail the cast.
					for(XCSqlElement expr : tableElement.getExprElementList())
					{
						Object result = expr.execute(params);
						if(result == null || !(Boolean)result)
						{
							isResult = false;
						}
					}

					// 条件が一致しない場合は、次の対象行に処理を移す
					if(!isResult)
					{
						continue;
					}
				}

				//------------------------------------------------------------------
				// テーブルネストを抜けていなければ、再帰
				//------------------------------------------------------------------
				if(tableList.length > nestNo + 1)
				{
					// Depth-first join: for tables A and B, each qualifying A row scans all of B
					// before A advances.
					nestLoop(tableList, nestNo + 1, params, recordMap, projection);
				}
				//------------------------------------------------------------------
				// テーブルネストを抜けたところでの処理
				//------------------------------------------------------------------
				else
				{
					// Only the innermost level projects, and breaking on isLimit ends only this
					// level's loop; outer levels move on to their next row.
					projection.process(recordMap, params);

					// リミット条件を満たす場合は、処理終了
					if(projection.isLimit())
					{
						break;
					}
				}
			}

			if(prgInterface != null)
			{
				prgInterface.tableScanProgress(cnt, size);
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			dataStore.close();
			if(prgInterface != null)
			{
				// closeStore is called on the progress interface each time a level finishes,
				// including nested levels.
				prgInterface.closeStore();
			}
		}
	}

	/**
	 * 全体構文からFROM句情報を取得するメソッド
	 *
	 * @return XCSqlFormElement FROM句情報（null:なし）
	 */
	public XCSqlFormElement getFormElement()
	{
		// Each clause getter delegates to the first XCSqlPlainSelectElement child and returns null
		// when there is none; later children are never searched.
		for(XCSqlElement child : getChild())
		{
			if(child instanceof XCSqlPlainSelectElement)
			{
				return ((XCSqlPlainSelectElement)child).getFormElement();
			}
		}

		return null;
	}

	/**
	 * 全体構文からWHERE句情報を取得するメソッド
	 *
	 * @return XCSqlWhereElement WHERE句情報（null:なし）
	 */
	public XCSqlWhereElement getWhereElement()
	{
		for(XCSqlElement child : getChild())
		{
			if(child instanceof XCSqlPlainSelectElement)
			{
				return ((XCSqlPlainSelectElement)child).getWhereElement();
			}
		}

		return null;
	}

	/**
	 * 全体構文からHAVING句情報を取得するメソッド
	 *
	 * @return XCSqlHavingElement HAVING句情報（null:なし）
	 */
	public XCSqlHavingElement getHavingElement()
	{
		for(XCSqlElement child : getChild())
		{
			if(child instanceof XCSqlPlainSelectElement)
			{
				return ((XCSqlPlainSelectElement)child).getHavingElement();
			}
		}

		return null;
	}

	/**
	 * 全体構文からSELECT句情報を取得するメソッド
	 *
	 * @return SELECT句情報（null:なし）
	 */
	public XCSqlSelectItemElement getSelectItemElement()
	{
		for(XCSqlElement child : getChild())
		{
			if(child instanceof XCSqlPlainSelectElement)
			{
				// execute dereferences this result and the FROM element without null checks, so it
				// needs a plain-select child that supplies both.
				return ((XCSqlPlainSelectElement)child).getSelectItemElement();
			}
		}
		return null;
	}

	/**
	 * 全体構文からGROUP BY句情報を取得するメソッド
	 *
	 * @return XCSqlGroupByElement GROUP BY句情報（null:なし）
	 */
	public XCSqlGroupByElement getGroupByElement()
	{
		for(XCSqlElement child : getChild())
		{
			if(child instanceof XCSqlPlainSelectElement)
			{
				return ((XCSqlPlainSelectElement)child).getGroupByElement();
			}
		}

		return null;
	}

	/**
	 * 全体構文からORDER BY句情報を取得するメソッド
	 *
	 * @return XCSqlOrderByElement ORDER BY句情報（null:なし）
	 */
	public XCSqlOrderByElement getOrderByElement()
	{
		for(XCSqlElement child : getChild())
		{
			if(child instanceof XCSqlPlainSelectElement)
			{
				return ((XCSqlPlainSelectElement)child).getOrderByElement();
			}
		}

		return null;
	}

	/**
	 * 全体構文からLIMIT句情報を取得するメソッド
	 *
	 * @return XCSqlLimitElement LIMIT句情報（null:なし）
	 */
	public XCSqlLimitElement getLimitElement()
	{
		for(XCSqlElement child : getChild())
		{
			if(child instanceof XCSqlPlainSelectElement)
			{
				return ((XCSqlPlainSelectElement)child).getLimitElement();
			}
		}

		return null;
	}

	/**
	 * 全体構文からOFFSET句情報を取得するメソッド
	 *
	 * @return XCSqlOffsetElement OFFSET句情報（null:なし）
	 */
	public XCSqlOffsetElement getOffsetElement()
	{
		for(XCSqlElement child : getChild())
		{
			if(child instanceof XCSqlPlainSelectElement)
			{
				// Returns whatever the first plain-select child holds, which is null when the
				// statement has no OFFSET clause.
				return ((XCSqlPlainSelectElement)child).getOffsetElement();
			}
		}

		return null;
	}
}
