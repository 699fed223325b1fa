/*
 * Resolves a column reference during query evaluation, optionally qualified by schema and table
 * and optionally indexed as an array. execute builds the (schema.)table key, finds that record in
 * the params and reads the column from it. The array subclass instead walks a list, or a dotted
 * path through nested maps and lists, using the value of its first child. During GROUP BY, a
 * column missing from the record is resolved through the matching select alias. The name parts
 * come from the constructor or, for array columns, are copied from a column child in addChild.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlDataRecord;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlException;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;

/**
 * カラムElement
 */
public class XCSqlColumnElement extends XCSqlElement {

	/** UID */
	private static final long serialVersionUID = 7880784182495485934L;

	/** スキーマ名 */
	private String schemaName = null;

	/** テーブル名 */
	private String tableName = null;

	/** カラム名 */
	private String columnName = null;

	/** 配列添え字 */
	private String index = null;

	/** パターン */
	private static Pattern pattern = Pattern.compile("\\[[0123456789]*?\\]");

	/**
	 *
	 * @param schemaName
	 * @param tableName
	 * @param columnName
	 * @param fullyQualifiedName
	 */
	public XCSqlColumnElement(
			String schemaName,
			String tableName,
			String columnName,
			String fullyQualifiedName) {
		this.schemaName = schemaName;
		this.tableName = tableName;
		this.columnName = columnName;
	}

	/**
	 *
	 */
	public XCSqlColumnElement() {
	}

	/**
	 * 子要素を追加する
	 *
	 * @param child 子要素
	 */
	public void addChild(XCSqlElement child) {

		// For an array column, a column child supplies the name parts and is not stored, so the
		// stored children hold only the index expression that execute evaluates from the first
		// child.
		if((child instanceof XCSqlColumnElement) &&
		   (this instanceof XCSqlColumnArrayElement)){
			XCSqlColumnElement col = (XCSqlColumnElement)child;
			schemaName = col.schemaName;
			tableName = col.tableName;
			columnName = col.columnName;

			/* カラム名が''で囲まれている場合は外す */
			if((columnName.indexOf("'") == 0) &&
			   (columnName.lastIndexOf("'") == columnName.length()-1)){
				// A quoted name loses its quotes, e.g. 'items' becomes items.
				columnName = columnName.substring(1, columnName.length()-1);
			}
		}else{
			// A literal index is also kept as text for display: a string child k becomes 'k', a
			// long child 2 becomes 2, and other child kinds leave index unchanged.
			super.addChild(child);
		    if(child instanceof XCSqlValueStringElement){
		    	index = "'"+((XCSqlValueStringElement)child).value+"'";
		    }else if(child instanceof XCSqlValueLongElement){
		    	index = ((XCSqlValueLongElement)child).value.toString();
		    }
		}
	}

	/**
	 * 該当のカラム値を取り出す
	 *
	 * <pre>
	 * (スキーマ名.)テーブル名で登録されているレコードを探し、見つからない場合は例外とする
	 * 通常カラムの場合は、レコードからカラム値を返す
	 * 配列カラムの場合は、添え字(数値または項目パス)で要素を取り出して返す、
	 * 取り出せない場合はnullを返す
	 * </pre>
	 */
	public Object execute(XCSqlExecuteParams params) throws Exception {

		Object index = null;
		Object result  = null;

		if(array.size() != 0){

			XCSqlElement e = array.get(0);
			// Only the first child is evaluated; its value selects a list position when it is a
			// BigDecimal, or a path when it is a String.
			index = e.execute(params);
		}

		// Builds the same key as getFullTableName, e.g. schema s and table t give s.t, table t
		// alone gives t, and neither gives an empty key.
		String tableName = "";
		if(schemaName != null){
			tableName = tableName + schemaName+".";
		}
		if(this.tableName != null){
			tableName = tableName + this.tableName;
		}

		/* 登録されているレコードを探す */
		XCSqlDataRecord record = params.getRecord(tableName);

		/* レコードが見つからなかったら、例外とする */
		if(record == null){
			throw new XCSqlException("テーブル名["+tableName+"]の記載が見つかりません。");
		}

		/* カラム名を取り出す */
		String columnName = this.columnName;

		/* 配列カラムの場合 */
		if(this instanceof XCSqlColumnArrayElement){

			// Any exception inside this block, including the non-list XCSqlException below, an
			// out-of-range index or a bad cast, is caught and turns the result into null.
			try{
				/* 数値の添え字の場合 */
				if(index instanceof BigDecimal){

					/* カラム名をキーにして、配列を取り出す */
					Object value = record.get(columnName);

					/* 配列型なのか確認 */
					if(!(value instanceof java.util.List)){
						throw new XCSqlException("対象の項目["+columnName+"]が配列ではありません。項目名が正しいか確認してください。");
					}else{
						@SuppressWarnings("unchecked")
						List<Object>valueList = (List<Object>)value;
						// intValue drops the fraction, so an index of 1.7 reads element 1.
						result = valueList.get(((BigDecimal)index).intValue());
					}
				}else if(index instanceof String){

					Object recordValue = record.get(columnName);

					String strIndex = index.toString();

					// The path is split on dots and walked from the column value, e.g. a.b[2][0]
					// reads map key a, then key b, then list element 2, then element 0 of that.
					String[] columnNames  = strIndex.split("\\.");
					for(String cn: columnNames){

						if(recordValue == null){
							break;
						}

						int pos = cn.indexOf("[");
						if(pos != -1){

							// This is the name before the first bracket, e.g. b in b[2][0]; it is
							// not used as a key when the current value is already a list.
							String nss = cn.substring(0,pos);

							/* 配列でない場合、項目名をキーにして要素を取り出す */
							if(!(recordValue instanceof java.util.List)){
								recordValue = ((Map)recordValue).get(nss);
							}

							Matcher matcher= pattern.matcher(cn);
							// Each [n] indexes the current list in turn; an empty pair [] makes
							// parseInt throw, which gives null.
							while(matcher.find()){
								String name = matcher.group();
								String strIdx =name.substring(1,name.length()-1);
								int idx = Integer.parseInt(strIdx);

								if(recordValue == null){
									break;
								}

								recordValue = ((java.util.List)recordValue).get(idx);
							}
						}else{
							// A plain segment is a map key; a missing key yields null, which ends
							// the walk at the next segment.
							recordValue = ((Map)recordValue).get(cn);
						}
					}

					result = recordValue;
				}
			}catch(Exception ex){
				result = null;
			}
		}else{
			/*
			 * 通常指定時
			 */
			if(record.containsKey(columnName)){
				result = record.get(columnName);
			}else{
				// In group mode, params must hold a columnItemMap keyed by lowercase alias.
				if("group".equals(params.get("process"))){

					/* グループBy実行時は、エイリアス名で選択列から項目を取り出して実行する */
					HashMap<String, XCSqlSelectExpressionElement>  columnItemMap = (HashMap<String, XCSqlSelectExpressionElement>)params.get("columnItemMap");

					/* エイリアス名を対象に項目を取り出す */
					XCSqlSelectExpressionElement column = columnItemMap.get(columnName.toLowerCase());

					/* 存在しないか、集約関数を含む場合は、例外とする */
					if((column == null) || (column.hasAggrFunc())){
						throw new XCSqlException("GROUP句の項目["+columnName+"]はエイリアスが無いか、集約関数が含まれるものは指定はできません。");
					}

					/* 項目を実行して値を取り出す */
					XCSqlExecuteParams params2 = params.copy();
					// Removing process stops columns inside the alias expression from taking this
					// group branch again.
					params2.remove("process");
					result = column.execute(params2);
				}

				/* 実行中のレコードがあれば、そこからカラム値を取り出す */
				if(params != null){
					// A current record under "record" overrides any group result, so the value
					// read there wins, null if the column is absent; with neither source the
					// result stays null.
					if(params.get("record") instanceof XCSqlDataRecord){

						XCSqlDataRecord currentRecord = (XCSqlDataRecord) params.get("record");

						result = currentRecord.get(columnName);
					}
				}
			}

		}

		return result;
	}

	/**
	 * テーブル名を設定する
	 *
	 * @param tableName テーブル名
	 */
	protected void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * スキーマ名を設定する
	 *
	 * @param schemaName スキーマ名
	 */
	protected void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	/**
	 * スキーマ名を返す
	 *
	 * @return スキーマ名
	 */
	public String getSchemaName() {
		return schemaName;
	}

	/**
	 * テーブル名を返す
	 *
	 * @return テーブル名
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * カラム名を返す
	 *
	 * @return カラム名
	 */
	public String getColumnName() {
		return columnName;
	}

	/**
	 * 配列index数値を返す
	 *
	 * @return index
	 */
	public String getIndex() {
		return index;
	}

	/**
	 * 当該カラムが配列要素か返す
	 *
	 * @return 配列カラムの場合はtrue
	 */
	public boolean isArrayColumn(){

		// True once any child has been stored through super.addChild; for array columns that child
		// is the index expression.
		if(array.size() != 0){
			return true;
		}

		return false;
	}

	/**
	 * テーブルの完全な名前を返す
	 *
	 * @return (スキーマ名.)テーブル名
	 */
	public String getFullTableName() {
		String fullName = "";

		if(schemaName != null){
			fullName = fullName + schemaName+".";
		}

		if(tableName != null){
			fullName = fullName + tableName;
		}

		return fullName;
	}

	/**
	 * カラムの完全な名前を返す
	 *
	 * @return カラム名([index])
	 */
	public String getFullColumnName() {
		String fullName = "";

		// E.g. column items with index 2 gives items[2], and with string index k gives items['k'];
		// without children the result is the bare name.
		fullName = fullName + columnName
				+ (array.size()!=0?"["+index+"]":"");

		return fullName;
	}

	/**
	 * 当該カラムを文字列出力する
	 *
	 * @return (スキーマ.テーブル.)カラム名[index]
	 */
	@Override
	public String toString() {
		String fullName = "";

		if(schemaName != null){
			fullName = fullName + schemaName+".";
		}

		if(tableName != null){
			fullName = fullName + tableName+".";
		}

		// E.g. schema s, table t, column items and index 2 give s.t.items[2].
		fullName = fullName + columnName
				+ (array.size()!=0?"["+index+"]":"");

		return fullName;
	}

}
