/*
 * Form state for the database forward data-setting screen, adding a list of destination table
 * choices, and the same choices as a JSON string, to the shared data-config bean. Both start as
 * null and are only stored and returned here. Dbf1010View keeps the chosen table name, schema and
 * column mapping in the inherited data JSON instead.
 */
package jp.co.sysarex.apl.xciot.frd.database;

import jp.co.sysarex.apl.common.cmd.ForwardDataConfigBean;

/**
 * 【Database Forward】データ設定フォームBean.
 */
public class Dbf1010Bean extends ForwardDataConfigBean
{
	private static final long serialVersionUID = -4211042573722382871L;

	/** フォワード先テーブル選択肢配列. */
	private String[] forwardTableSchemaList = null;

	/** フォワード先テーブル選択肢Json. */
	private String forwardTableSchemaJson = null;

	/**
	 * フォワード先テーブル選択肢配列を取得します。
	 *
	 * @return forwardTableSchemaList フォワード先テーブル選択肢配列
	 */
	public String[] getForwardTableSchemaList()
	{
		return forwardTableSchemaList;
	}

	/**
	 * フォワード先テーブル選択肢配列をセットします。
	 *
	 * @param forwardTableSchemaList フォワード先テーブル選択肢配列
	 */
	public void setForwardTableSchemaList(String[] forwardTableSchemaList)
	{
		this.forwardTableSchemaList = forwardTableSchemaList;
	}

	/**
	 * フォワード先テーブル選択肢Jsonを取得します。
	 *
	 * @return forwardTableSchemaJson フォワード先テーブル選択肢Json
	 */
	public String getForwardTableSchemaJson()
	{
		return forwardTableSchemaJson;
	}

	/**
	 * フォワード先テーブル選択肢Jsonをセットします。
	 *
	 * @param forwardTableSchemaJson フォワード先テーブル選択肢Json
	 */
	public void setForwardTableSchemaJson(String forwardTableSchemaJson)
	{
		this.forwardTableSchemaJson = forwardTableSchemaJson;
	}
}
