package jp.co.sysarex.apl.common.dbm.sql.element;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;

/**
 * SQL文で「Select」を意味する専用クラス
 * <br>
 * PlainSelectを解析（実行）するエレメントの定義
 *
 */
public class XCSqlPlainSelectElement extends XCSqlElement {
	/**
	 * Serial
	 */
	private static final long serialVersionUID = 7880784182495485934L;

	/** from句の評価要素（実テーブルや、サブクエリ） */
	public XCSqlFormElement formElement = null;
	/** where句の評価要素 */
	public XCSqlWhereElement whereElement = null;

	/**
	 * All clause elements start as null until set. They are public, so they can also be assigned
	 * directly without the setters.
	 */
	public XCSqlSelectItemElement selectItemElement = null;
	public XCSqlGroupByElement groupByElement = null;
	public XCSqlOrderByElement orderByElement = null;
	public XCSqlLimitElement limitElement = null;
	public XCSqlOffsetElement offsetElement = null;
	public XCSqlHavingElement havingElement = null;

	/**
	 * 実行モジュール
	 * 
	 * @param params
	 *            実行パラメータ
	 * @return where句の実行結果
	 * @exception Exception
	 */
	@Override
	public Object execute(XCSqlExecuteParams params) throws Exception {
		// Only the where clause is evaluated here. From, select items, group by, order by, limit,
		// offset and having are held for callers and not run by this method.
		Object result = null;
		if (this.whereElement != null) {
			// The where result is returned as-is. Without a where element the result is null, and
			// the caller must decide what null means.
			result = this.whereElement.execute(params);
		}
		return result;
	}

	/**
	 * join句の処理フォーム要素を受け取る（処理は行わない）
	 * @param formElement join句で指定されたテーブルまたはサブクエリ
	 */
	public void addJoinForm(XCSqlFormElement formElement) {
	}

	/**
	 * From句の処理フォーム要素を格納する
	 * @param formElement from句で指定されたテーブルまたはサブクエリ
	 */
	public void setFormElement(XCSqlFormElement formElement) {
		// Replaces any previously stored from element. Only one is held.
		this.formElement = formElement;
	}

	/**
	 * where句の処理要素を格納する
	 * @param whereElement where句
	 */
	public void setWhereElement(XCSqlWhereElement whereElement) {
		this.whereElement = whereElement;
	}

	/**
	 * form句を評価する要素を返す
	 * @return form句評価要素
	 */
	public XCSqlFormElement getFormElement() {
		return this.formElement;
	}

	/**
	 * where句を評価する要素を返す
	 * @return where句評価要素
	 */
	public XCSqlWhereElement getWhereElement() {
		return this.whereElement;
	}

	/**
	 * select項目情報（DISTINCTの有無など）を設定する
	 * @param selectItemElement select項目情報（DISTINCTの有無など）
	 */
	public void setSelectItemElement(XCSqlSelectItemElement selectItemElement) {
		this.selectItemElement = selectItemElement;
	}

	/**
	 * select項目情報（DISTINCTの有無など）を返す
	 * @return select項目情報（DISTINCTの有無など）
	 */
	public XCSqlSelectItemElement getSelectItemElement() {
		return selectItemElement;
	}

	/**
	 * select Group By句の評価要素を返す
	 * @return select Group By句の評価要素
	 */
	public XCSqlGroupByElement getGroupByElement() {
		return this.groupByElement;
	}

	/**
	 * select Group By句の評価要素を設定する
	 * @param groupByElement select Group By句の評価要素
	 */
	public void setGroupByElement(XCSqlGroupByElement groupByElement) {
		this.groupByElement = groupByElement;
	}

	/**
	 * Order by句の評価要素を返す
	 * @return Order by句
	 */
	public XCSqlOrderByElement getOrderByElement() {
		return orderByElement;
	}

	/**
	 * Order by句の評価要素を設定する
	 * @param orderByElement Order by句
	 */
	public void setOrderByElement(XCSqlOrderByElement orderByElement) {
		this.orderByElement = orderByElement;
	}

	/**
	 * SQL文で「limit」句の評価要素を返す
	 * @return SQL文で「limit」句の評価要素
	 */
	public XCSqlLimitElement getLimitElement() {
		return limitElement;
	}

	/**
	 * SQL文で「limit」句の評価要素を設定する
	 * @param limitElement SQL文で「limit」句の評価要素
	 */
	public void setLimitElement(XCSqlLimitElement limitElement) {
		this.limitElement = limitElement;
	}

	/**
	 * @return 「offset」句の評価要素
	 */
	public XCSqlOffsetElement getOffsetElement() {
		return offsetElement;
	}

	/**
	 * 「offset」句の評価要素を設定する
	 * @param offsetElement 「offset」句の評価要素
	 */
	public void setOffsetElement(XCSqlOffsetElement offsetElement) {
		this.offsetElement = offsetElement;
	}

	/**
	 * @return 「having」句の評価要素
	 */
	public XCSqlHavingElement getHavingElement() {
		return havingElement;
	}

	/**
	 * 「having」句の評価要素を設定する
	 * @param havingElement 「having」句の評価要素
	 */
	public void setHavingElement(XCSqlHavingElement havingElement) {
		this.havingElement = havingElement;
	}
}
