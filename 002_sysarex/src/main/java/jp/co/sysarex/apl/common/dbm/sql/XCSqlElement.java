/*
 * Forms the base of the SQL element tree: each node keeps its children in order plus a link to its
 * parent, and subclasses implement execute to compute their value. A deep clone copies the whole
 * subtree and relinks the parents. Static helpers bring two operand values to a common type before
 * comparison, convert numbers to BigDecimal and resolve a column's table by its position in the
 * query's table list. Column searches walk the subtree recursively.
 */
package jp.co.sysarex.apl.common.dbm.sql;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlColumnElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlOrderByItemElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlTableElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlValueStringElement;

public abstract class XCSqlElement implements Serializable,Cloneable {
	private static final long serialVersionUID = 2485183965016291424L;

	protected XCSqlElement parentElement = null;

	protected ArrayList<XCSqlElement> array = new ArrayList<XCSqlElement>();

	/**
	 * Sets the child's parent to this node. A child added to a second parent keeps only the last
	 * link but stays in both lists.
	 */
	public void addChild(XCSqlElement child) {
		child.parentElement = this;
		array.add(child);
	}

	public void clearChild() {
		array.clear();
	}

	public XCSqlElement[] getChild() {
		return array.toArray(new XCSqlElement[0]);
	}

	public XCSqlElement getParentElement() {
		return this.parentElement;
	}

	public abstract Object execute(XCSqlExecuteParams params) throws Exception;

	/**
	 * Defaults to Long.MAX_VALUE until setCost is called.
	 */
	protected Long cost = Long.MAX_VALUE;

	/**
	 * コストを返す
	 * @return
	 */
	public Long getCost(){
		return this.cost;
	}

	public void setCost(Long cost) {
		this.cost = cost;
	}

    @Override
	public XCSqlElement clone(){
		XCSqlElement clone = null;
		try {
			// super.clone copies fields shallowly, so the child list is replaced and each child is
			// cloned recursively with its parent pointed at the copy. Without this, the original
			// and the clone would share children. The clone's own parentElement still refers to
			// the original's parent.
			clone = (XCSqlElement) super.clone();
			clone.array =  new ArrayList<XCSqlElement>();
			for (XCSqlElement e : this.array) {
				XCSqlElement child = e.clone();
				child.parentElement = clone;
				clone.array.add(child);
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
	}

	/**
	 * Goes through the decimal string form, so the Float 0.1f becomes 0.1 rather than its binary
	 * expansion. A BigDecimal is returned as is, and any other Number type, or null, gives null.
	 */
	public static BigDecimal numberToBigDecimal(Number value) {
		BigDecimal result = null;
		if(value instanceof BigDecimal) {
			result = (BigDecimal)value;
		}else
		if(value instanceof Byte) {
			result = new BigDecimal(((Byte)value).shortValue()+"");
		}else
		if(value instanceof Short) {
			result = new BigDecimal(((Short)value).shortValue()+"");
		}else
		if(value instanceof Integer) {
			result = new BigDecimal(((Integer)value).intValue()+"");
		}else
		if(value instanceof Long) {
			result = new BigDecimal(((Long)value).longValue()+"");
		}else
		if(value instanceof Float) {
			result = new BigDecimal(((Float)value).floatValue()+"");
		}else
		if(value instanceof Double) {
			result = new BigDecimal(((Double)value).doubleValue()+"");
		}
		return result;
	}

	/**
	 * Object型を適切な型に変換する
	 * @param v1
	 * @param v2
	 * @return
	 * @throws Exception
	 */
	protected static Object[] convertObject(Object v1, Object v2) throws Exception {

		// The checks run in the order string, number, boolean, date, and each accepts one null
		// operand. For example, (3, null) becomes [BigDecimal 3, null] and a Date with 1000
		// becomes two BigDecimal millisecond values. Mixed pairs such as ("5", 3), and two nulls,
		// fall through to the exception.
		if(isString(v1,v2)) {
			Object cv1 = v1;
			Object cv2 = v2;
			if(v1 instanceof String)cv1 = (String)v1;
			if(v1 instanceof Number)cv1 = ((Number)v1).toString();
			if(v1 instanceof Boolean)cv1 = ((Boolean)v1).toString();
			if(v1 instanceof Date)cv1 = ((Date)v1).toString();

			if(v2 instanceof String)cv2 = (String)v2;
			if(v2 instanceof Number)cv2 = ((Number)v2).toString();
			if(v2 instanceof Boolean)cv2 = ((Boolean)v2).toString();
			if(v2 instanceof Date)cv2 = ((Date)v2).toString();

			return new Object[]{cv1,cv2};
		}
		if(isNumber(v1,v2)) {
			Object cv1 = numberToBigDecimal((Number)v1);
			Object cv2 = numberToBigDecimal((Number)v2);

			return new Object[]{cv1,cv2};
		}
		if(isBoolean(v1,v2)) {
			Boolean b1 = (Boolean)v1;
			Boolean b2 = (Boolean)v2;
			return new Object[]{b1,b2};
		}
		if(isDate(v1,v2)) {
			Object cv1 = v1;
			Object cv2 = v2;
			if(v1 instanceof Number)cv1 = numberToBigDecimal((Number)v1);
			if(v1 instanceof Date)cv1 = numberToBigDecimal(((Date)v1).getTime());
			if(v2 instanceof Number)cv2 = numberToBigDecimal((Number)v2);
			if(v2 instanceof Date)cv2 = numberToBigDecimal(((Date)v2).getTime());
			return new Object[]{cv1,cv2};
		}

		throw new XCSqlException("["+(v1 != null ? v1.getClass().getName() : "null")+"]"
				+ "["+(v2 != null ? v2.getClass().getName() : "null")+"]"
				+ "型が一致しません。型を合わせる場合はキャスト関数[NUM関数()かSTR関数()]を利用してください。");
	}

	/**
	 * 文字列系か判定
	 * @param v1
	 * @param v2
	 * @return
	 */
	protected static boolean isString(Object v1, Object v2) {
		if((v1 instanceof String) && (v2 instanceof String))return true;
		if((v1 instanceof String) && (v2 == null))return true;
		if((v1 == null) && (v2 instanceof String))return true;
		return false;
	}

	/**
	 * 数値系か判定
	 * @param v1
	 * @param v2
	 * @return
	 */
	protected static boolean isNumber(Object v1, Object v2) {
		if((v1 instanceof Number) && (v2 instanceof Number))return true;
		if((v1 instanceof Number) && (v2 == null))return true;
		if((v1 == null) && (v2 instanceof Number))return true;
		return false;
	}

	/**
	 * boolean系か判定
	 * @param v1
	 * @param v2
	 * @return
	 */
	protected static boolean isBoolean(Object v1, Object v2) {
		if((v1 instanceof Boolean) && (v2 instanceof Boolean))return true;
		if((v1 instanceof Boolean) && (v2 == null))return true;
		if((v1 == null) && (v2 instanceof Boolean))return true;
		return false;
	}

	/**
	 * 日付型か判定
	 * @param v1
	 * @param v2
	 * @return
	 */
	protected static boolean isDate(Object v1, Object v2) {
		// Unlike the other checks, this one also pairs a Date with a Number, which convertObject
		// compares against the Date's getTime value.
		if((v1 instanceof Date) && (v2 instanceof Date))return true;
		if((v1 instanceof Date) && (v2 == null))return true;
		if((v1 == null) && (v2 instanceof Date))return true;
		if((v1 instanceof Date) && (v2 instanceof Number))return true;
		if((v1 instanceof Number) && (v2 instanceof Date))return true;
		return false;
	}

	/**
	 * 子要素のカラムリストを取得
	 * @return
	 * @throws Exception
	 */
	public List<XCSqlColumnElement> getChildColumnList() throws Exception {
		List<XCSqlColumnElement> resultArray = new ArrayList<XCSqlColumnElement>();
		getChildColumnList(resultArray);
		return resultArray;
	}

	/**
	 * The walk is depth-first and pre-order: a column is added before its own descendants, and the
	 * node the search starts from is not itself included.
	 */
	protected void getChildColumnList(List<XCSqlColumnElement> resultArray) throws Exception {
		for(int i=0;i<array.size();i++) {
			XCSqlElement e = array.get(i);
			if(e instanceof XCSqlColumnElement) {
				resultArray.add((XCSqlColumnElement)e);
			}
			e.getChildColumnList(resultArray);
		}
	}

	/**
	 * 子要素のカラムのテーブル名で1番優先順位が高いカラムを取得する
	 * @param tableList
	 * @return
	 * @throws Exception
	 */
	public XCSqlColumnElement getChildColumnElement(XCSqlTableElement[] tableList,XCSqlExecuteParams params) throws Exception {
		// Picks the candidate whose table sits latest in tableList; ties keep the earlier child. A
		// column resolving to -1 never wins, because maxValue starts at -1. With tables [a, b],
		// columns of a and b yield b's column, and an unknown table makes findTable throw.
		if(this instanceof XCSqlColumnElement) {
			return (XCSqlColumnElement)this;
		}

		XCSqlColumnElement result = null;
		int maxValue = -1;
		for(int i=0;i<array.size();i++) {
			XCSqlElement e = array.get(i);
			XCSqlColumnElement c = e.getChildColumnElement(tableList,params);
			if(c instanceof XCSqlColumnElement) {
				XCSqlColumnElement column = (XCSqlColumnElement)c;
				String tblName = column.getFullTableName();
				int no = findTable(tableList, params, tblName);
				if(maxValue < no) {
					result = c;
					maxValue = no;
				}
			}
			// ORDER BY での処理
			if((this instanceof XCSqlOrderByItemElement) && (e instanceof XCSqlValueStringElement)) {
				XCSqlValueStringElement str = (XCSqlValueStringElement)e;
				String name = (String)str.getValue();

				int no = findTable(tableList, params, null);
				if(maxValue < no) {
					result = new XCSqlColumnElement(null, null, name, name);
					maxValue = no;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the index of the table whose getName equals tblName; a null or empty name matches
	 * only when there is a single table. Failing that, -1 means params holds a record for that
	 * name, and otherwise an XCSqlException is thrown.
	 */
	public static int findTable(XCSqlTableElement[] tableList,XCSqlExecuteParams params,String tblName) throws Exception{
		if(tblName != null && tblName.length() != 0) {
			for(int i=0;i<tableList.length;i++) {
				XCSqlTableElement table = tableList[i];
				if(tblName.equals(table.getName())) {
					return i;
				}
			}
		}else{
			if(tableList.length == 1) {
				return 0;
			}
		}
		if(params != null && params.getRecord(tblName) != null) {
			return -1;
		}
		throw new XCSqlException("テーブル["+tblName+"]が見つかりません。");
	}

	/**
	 * Strips the package, so java.math.BigDecimal gives BigDecimal and null gives "null". It also
	 * swaps LinkedHashMap and List for Japanese type labels used in messages.
	 */
	protected static String getCls(Object v) {
		String name = (v != null ? v.getClass().getName() : "null");
		if(name.indexOf(".") != -1) {
			String[] names = name.split("\\.");
			name = names[names.length-1];
		}
		if("LinkedHashMap".equals(name)) name = "オブジェクト型";
		if("List".equals(name)) name = "配列型";

		return name;
	}
}
