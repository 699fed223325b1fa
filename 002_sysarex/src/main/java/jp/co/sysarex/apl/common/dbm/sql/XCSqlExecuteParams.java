/*
 * Holds the named arguments of one SQL execution as map entries, together with the state the
 * execution shares while it runs: records keyed by table name, the current group key, the current
 * table elements, a deadline, a record limit and an optional progress callback. getRecord finds a
 * row by table name. When no name is given it falls back to the only record, but only once
 * setCurrentTables has been called. copy gives a new instance with its own maps that refer to the
 * same record and value objects.
 */
package jp.co.sysarex.apl.common.dbm.sql;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.LinkedHashMap;

import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlTableElement;

/**
 * SQL実行引数情報クラス.
 *
 */
public class XCSqlExecuteParams extends HashMap<String, Object>
{

    private static final long serialVersionUID = 4502217033553416813L;

    /** レコードマップ */
    private LinkedHashMap<String, XCSqlDataRecord> recordMap = null;

    /** カレントのGroupキー */
    private BigInteger currentGroupKey = null;

    /** カレントのTABLE要素 */
    private XCSqlTableElement[] tableElements = null;

    /** 有効期限(タイムアウト時刻) */
    private long expire = 0;

    /** 取得レコード制限数 */
    private long recordLimit = 0;

    /** 処理進捗インターフェース */
    private XCSqlExecuteProgressInterface progress = null;

    /********************************
     * コンストラクタ
     ********************************/
    public XCSqlExecuteParams()
    {
    }

    /********************************
     * コンストラクタ
     * @param progress 処理進捗インターフェース
     ********************************/
    public XCSqlExecuteParams(XCSqlExecuteProgressInterface progress)
    {
        // Stays null when the no-argument constructor is used, so callers must check for null
        // before each callback, as the data store does.
        this.progress = progress;
    }

    /********************************
     * RECORDマップのセット
     * @param recordMap レコードマップ
     ********************************/
    public void setRecordMap(LinkedHashMap<String, XCSqlDataRecord> recordMap)
    {
        // Keeps the caller's map itself, so records the caller adds or removes later are seen by
        // getRecord and copy.
        this.recordMap = recordMap;
    }

    /********************************
     * RECORDマップの取得
     * @return レコードマップ
     ********************************/
    public LinkedHashMap<String, XCSqlDataRecord> getRecordMap()
    {
        return this.recordMap;
    }

    /********************************
     * 一つのRECORDを取得
     * @param tableName テーブル名
     * @return レコード
     ********************************/
    public XCSqlDataRecord getRecord(String tableName)
    {
        // A null or empty name only finds a record when setCurrentTables has been called and
        // either one table element or one record exists. The loop then leaves the last entry in
        // insertion order, which is the only entry when the map holds one record. Both branches
        // need setRecordMap to have been called first.
        XCSqlDataRecord result = null;
        if(tableName==null||tableName.length()==0){
            if(tableElements!=null){
                if(tableElements.length==1||recordMap.size()==1){
                    for(String key:recordMap.keySet()){
                        result = recordMap.get(key);
                    }
                }
            }
        }else{
            // A named lookup gives null when that table has no record.
            result = recordMap.get(tableName);
        }
        return result;
    }

    /********************************
     * カレントのGroupキーを取得
     * @return カレントのGroupキー
     ********************************/
    public BigInteger getCurrentGroupKey()
    {
        return this.currentGroupKey;
    }

    /********************************
     * カレントのGroupキーをセット
     * @param groupKey Groupキー
     ********************************/
    public void setCurrentGroupKey(BigInteger groupKey)
    {
        this.currentGroupKey = groupKey;
    }

    /********************************
     * カレントのTABLE要素情報をセット
     * @param tableElements テーブル要素リスト
     ********************************/
    public void setCurrentTables(XCSqlTableElement[] tableElements)
    {
        // Only the array's presence and length are used here, to decide whether an unnamed
        // getRecord may fall back to a single record.
        this.tableElements = tableElements;
    }

    /********************************
     * 有効期限を更新
     * @param timeout タイムアウト時間(0の時は無期限)
     ********************************/
    public void updateExpire(int timeout)
    {
        // The timeout is in milliseconds. For example, a timeout of 3000 at time T sets the
        // deadline to T+3000. A timeout of 0 clears the deadline, and a negative one sets a
        // deadline that has already passed.
        this.expire = timeout==0?0:System.currentTimeMillis() + timeout;
    }

    /********************************
     * 有効期限切れかどうか
     * @return 有効期限切れの時true
     ********************************/
    public boolean isExpire()
    {
        // A deadline of 0 means no time limit was set.
        if(this.expire == 0)
        {
            return false;
        }
        // Reaching the deadline to the exact millisecond already counts as expired.
        if(this.expire <= System.currentTimeMillis())
        {
            return true;
        }
        return false;
    }

    /********************************
     * 取得レコード数
     * @return 取得レコード数
     ********************************/
    public long getRecordLimit()
    {
        return this.recordLimit;
    }

    /********************************
     * @param recordLimit セットする recordLimit
     ********************************/
    public void setRecordLimit(long recordLimit)
    {
        this.recordLimit = recordLimit;
    }

    /********************************
     * 処理進捗インターフェースを取得
     * @return 処理進捗インターフェース
     ********************************/
    public XCSqlExecuteProgressInterface getProgressInterface()
    {
        return this.progress;
    }

    /********************************
     * オブジェクトを複製する
     *
     * -メンバ変数単位のshallowCopyでは無く、マップ単位でのコピーを成す。
     * ->マップ内のオブジェクトは共通インスタンスを参照する。
     * @return 複製したオブジェクト
     ********************************/
    public XCSqlExecuteParams copy()
    {
        // The scalar fields, the progress callback, the table element array and the group key are
        // shared by reference.
        XCSqlExecuteParams result = new XCSqlExecuteParams();
        result.expire = this.expire;
        result.recordLimit = this.recordLimit;
        result.progress = this.progress;
        result.tableElements = this.tableElements;
        result.currentGroupKey = this.currentGroupKey;
        if(this.recordMap!=null)
        {
            // Gets a new LinkedHashMap so the copy keeps the same table order, while adding to or
            // removing from it leaves the source untouched; the records themselves are shared.
            result.recordMap = new LinkedHashMap<String, XCSqlDataRecord>();
            for(String key:recordMap.keySet())
            {
                result.recordMap.put(key, recordMap.get(key));
            }
        }
        // Copies the named argument entries into the new map. Their values are the same instances.
        for(String key:this.keySet())
        {
            result.put(key, this.get(key));
        }
        return result;
    }

    /********************************
     * 文字列表現を取得
     * @return 文字列表現
     ********************************/
    @Override
    public String toString()
    {
        // Only the argument entries, the record map and the group key appear here. The deadline,
        // limit, tables and progress callback are left out.
        String result = "{" ;
        result += "this:"+ super.toString() ;
        result += ",recordMap:"+ this.recordMap;
        result += ",currentGroupKey:"+this.currentGroupKey;
        result += "}" ;
        return result ;
    }
}
