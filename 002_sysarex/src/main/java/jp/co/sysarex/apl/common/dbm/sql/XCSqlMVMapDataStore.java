/*
 * Reads one table from a JSON-backed store file and returns its rows as records for SQL execution.
 * The constructor resolves the schema and table names to a config code and a value code, either
 * directly when a debug file exists or by searching the device configuration. open opens the store
 * and calls init, which picks the primary keys to read. These come either from one whole index,
 * with a single-column ORDER BY and OFFSET/LIMIT pushed into the read where allowed, or from
 * intersecting index range lookups built from WHERE comparisons. Callers then run reset, hasNext
 * and next to load each row, and close when done.
 */
package jp.co.sysarex.apl.common.dbm.sql;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.co.sysarex.apl.cmd.XCDatabaseFileSystem;
import jp.co.sysarex.apl.common.dbm.XCDataJsonStore;
import jp.co.sysarex.apl.common.dbm.sql.element.EnumXCSqlOpLogicType;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlColumnArrayElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlColumnElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlFormElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlLimitElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlOffsetElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlOpElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlOpLogicElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlOrderByItemElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlTableElement;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlValueElement;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.DeviceValueConfig;

/**
 * DBMデータストアを用いたSQLデータストア.
 */
public class XCSqlMVMapDataStore extends XCSqlDataStore
{
    /** プライマリーキーマップ */
    private Map<BigDecimal,BigDecimal> priKeyMap = null;
    /** プライマリーキーイテレータ */
    private Iterator<BigDecimal> priKeyIterator = null;

    /** 取得処理におけるカウンタ */
    private int cnt = 0;
    /** DBMデータストア */
    private XCDataJsonStore dataStore = null;
    /** コンフィグユニークコード */
    private String configUCd = null;
    /** バリューユニークコード */
    private String valueUCd = null;
    /** テーブル要素情報 */
    private XCSqlTableElement tableElement = null;

    /********************************
     * データストア-コンストラクタ
     * @param tableElement テーブル要素情報
     ********************************/
    public XCSqlMVMapDataStore(XCSqlTableElement tableElement) throws Exception
    {
        super();

        String schemaName = tableElement.getSchemaName();
        String tableName = tableElement.getTableName();

        // Kept because init reads the FROM, WHERE, ORDER BY and paging elements from it.
        this.tableElement = tableElement;

        //デバッグ用ファイルを確認して、存在すれば
        if(XCDatabaseFileSystem.getDebugDBFile(schemaName+"."+tableName)!=null)
        {
            // In debug mode the schema and table names themselves serve as the two codes, and open
            // builds the file path from them.
            this.configUCd = schemaName;
            this.valueUCd = tableName;
        }
        else
        {
            //デバイスコンフィグマネージャーを取得
            DeviceManager devMng = DeviceManager.getInstance();
            // Every device config is checked. A config whose name exactly matches the schema is
            // searched for a value whose name matches the table.
            DeviceConfig[] devCnfList = devMng.getDeviceConfigList();
            Iterator<String> it = null;
            for(DeviceConfig config : devCnfList)
            {
                String configName = config.getConfigName();
                //スキーマ名と一致すれば
                if(configName.equals(schemaName))
                {
                    //デバイスバリュー設定のキーセットを取得
                    it = config.getDeviceValueMap().keySet().iterator();
                    while(it.hasNext())
                    {
                        String key = it.next();
                        //バリュー設定を取得する
                        DeviceValueConfig vConfig = config.getDeviceValueConfig(key);
                        String valueName = vConfig.getValueName();
                        //テーブル名と一致すればコンフィグユニークコードとバリューユニークコードを取得
                        if(valueName.equals(tableName))
                        {
                            // The value map key becomes the value code. The break only leaves the
                            // inner loop, so a later config with the same name and a matching
                            // value would replace these codes.
                            this.configUCd = config.getConfigUCd();
                            this.valueUCd =key;
                            break;
                        }
                    }
                    it = null;
                }
            }

            // The two codes are always set together, so this is reached only when no config
            // matched both names.
            if(this.configUCd==null&&this.valueUCd==null){
                throw new XCSqlException("テーブル["
                        + tableElement.getName()
                        + "]が存在しません。");
            }
        }
    }

    @Override
    public void open(XCSqlExecuteParams params) throws Exception {
        File dbmFile = null;
        // A debug store is the DB path itself. Otherwise the store is the file named after the
        // value code plus ".dat" inside that path.
        if(XCDatabaseFileSystem.getDebugDBFile(this.configUCd+"."+this.valueUCd)!=null)
        {
            dbmFile = XCDatabaseFileSystem.getDBPath(this.configUCd, this.valueUCd);
        }else{
            dbmFile = new File(
                    XCDatabaseFileSystem.getDBPath(this.configUCd, this.valueUCd)
                    ,this.valueUCd+".dat");
        }
        this.dataStore = new XCDataJsonStore(dbmFile, true);

        long tm1 = System.currentTimeMillis();
        // Opened with the execution's progress callback, which may be null, so the store can
        // report while opening.
        this.dataStore.open(null,5000,params.getProgressInterface());
        long tm2 = System.currentTimeMillis();
        XCSqlExecuteProgressInterface prgInterface = params.getProgressInterface();
        // openStore is signalled after the store is open, and initStore after the key selection in
        // init.
        if(prgInterface!=null){
            prgInterface.openStore();
        }
        // Must follow dataStore.open, because init asks the store for index names and key maps.
        this.init(params);
        long tm3 = System.currentTimeMillis();
        if(prgInterface!=null){
            prgInterface.initStore();
        }

        // Prints the time taken by opening and by key selection to standard output.
        System.out.println("1."+(tm2-tm1)+"ms");
        System.out.println("2."+(tm3-tm2)+"ms");
    }

    /********************************
     * WHEREする条件を判断し、フルスキャンを行うかインデックスを検索するかの判断を行う。
     * @param params SQL実行引数情報
     ********************************/
    private void init(XCSqlExecuteParams params) throws Exception
    {
        /*
         * 1.単一テーブル
         * 2.グループ無し
         * ->プロジェクト句対応
         */
        XCSqlFormElement formElement = (XCSqlFormElement)this.tableElement.getParentElement();
        // The table counts as single only when the FROM element has exactly one child. Paging can
        // be pushed into the index read only for a single table.
        boolean isSingleTable = formElement.getChild().length==1;
        XCSqlElement[] groupList = this.tableElement.getGroupByList();
        boolean hasGroupBy = groupList!=null;

        this.tableElement.getTableList();
        XCSqlOffsetElement offsetElement = this.tableElement.getOffsetElement();
        XCSqlLimitElement limitElement = this.tableElement.getLimitElement();
        XCSqlElement[] exprList = this.tableElement.getExprElementList();
        String tableName = this.tableElement.getName();
        XCSqlOrderByItemElement[] orderItemList = this.tableElement.getOrderItems();

        boolean hasOrderBy = orderItemList==null?false:orderItemList.length==0?false:true;
        XCSqlExecuteProgressInterface prgInterface = params.getProgressInterface();

        // With no WHERE expressions every row is read. A non-empty list leaves this false unless
        // an OR element is found.
        boolean isFullScan = (exprList==null||exprList.length==0);
        if(exprList!=null){
            for(XCSqlElement e:exprList){
                if(e instanceof XCSqlOpLogicElement){
                    // Any OR element forces a full scan, because single-index ranges cannot
                    // express alternatives.
                    if(((XCSqlOpLogicElement)e).getType()==EnumXCSqlOpLogicType.OP_OR){
                        //条件でOR条件になっている場合はフルスキャン
                        isFullScan = true;
                    }
                }else if(e instanceof XCSqlOpElement){
                    XCSqlOpElement op = (XCSqlOpElement)e;
                    XCSqlElement[] childs = op.getChild();

                    //比較子は２つでないと駄目
                    if(childs.length!=2){
                        continue;
                    }

                    //１つ目はテーブル側の項目である事
                    XCSqlColumnElement col = op.getColumnElement(tableName);

                    // A comparison is kept only when one side is a column of this table with an
                    // index and the other side is a plain value. AND elements and other
                    // expressions pass through without changing isFullScan.
                    if(col!=null){
                        //存在しない場合は次
                        String idxName = this.dataStore.getIndexName(new String[]{col.getColumnName()});
                        if(idxName==null){
                            continue;
                        }
                        //２つ目が値である事
                        XCSqlElement valueElement = op.getValueElement(tableName, col.getFullColumnName());
                        if(valueElement==null || !(valueElement instanceof XCSqlValueElement)){
                            continue;
                        }
                        // When the column is the right operand, as in 5 < a, the operator is
                        // inverted so the second pass can read the bound from the operator alone.
                        if(childs[1].equals(col)){
                            //左辺と右辺を左辺に一致させる
                            op.invertOp();
                        }
                    }
                }
            }
        }
        //フルスキャン
        if(isFullScan){
            boolean isProjLimit = false;
            boolean isDescOrder = false;
            ArrayList<String> columnArray = new ArrayList<String>();
            // An ORDER BY can use an index only when it has exactly one item with one column
            // child. Array columns are looked up by full name and plain columns by bare name.
            if(orderItemList!=null&&orderItemList.length==1){
                XCSqlOrderByItemElement orderItem = orderItemList[0];
                XCSqlElement[] chileds = orderItem.getChild();
                if(chileds.length==1){
                    if(chileds[0] instanceof XCSqlColumnArrayElement){
                        XCSqlColumnArrayElement col = (XCSqlColumnArrayElement)chileds[0];
                        String columnName = col.getFullColumnName();
                        columnArray.add(columnName);
                        isDescOrder = orderItem.isDesc();
                        isProjLimit = true;
                    }else if(chileds[0] instanceof XCSqlColumnElement){
                        XCSqlColumnElement col = (XCSqlColumnElement)chileds[0];
                        String columnName = col.getColumnName();
                        columnArray.add(columnName);
                        isDescOrder = orderItem.isDesc();
                        isProjLimit = true;
                    }
                }
            }

            // "k" is the index used when there is no usable order column.
            String[] columns = new String[]{"k"};
            if(columnArray.size()!=0){
                columns = columnArray.toArray(new String[0]);
            }

            String indexName = this.dataStore.getIndexName(columns);

            // When the order column has no index, the read falls back to "k" in ascending order
            // and pushdown is dropped.
            if(indexName==null){
                isProjLimit = false;
                isDescOrder = false;
                indexName = this.dataStore.getIndexName(new String[]{"k"});
            }
            // The projection limit is allowed only for one table without GROUP BY or WHERE conditions.
            if(!isSingleTable||hasGroupBy||(exprList!=null&&exprList.length!=0)){
                isProjLimit = false;
            }

            // Stores on the table element whether ordering and paging were done by the index read.
            this.tableElement.setProjectionLimit(isProjLimit);

            if(isProjLimit){

                // -1 means the clause is absent or did not evaluate to a BigDecimal.
                long offset = -1;
                long limit = -1;
                if(offsetElement!=null){
                    // The offset is evaluated now and then marked as skipped so it is not applied
                    // twice. For example, ORDER BY a DESC LIMIT 10 OFFSET 20 with an index on a
                    // gives getIndexKeyMap(idx, true, 20, 10).
                    Object value = offsetElement.execute(params);
                    if(value instanceof BigDecimal){
                        offset = ((BigDecimal)value).longValue();
                        offsetElement.setSkipOffset(true);
                    }
                }
                if(limitElement!=null){
                    Object value = limitElement.execute(params);
                    if(value instanceof BigDecimal){
                        limit = ((BigDecimal)value).longValue();
                    }
                }
                this.priKeyMap = this.dataStore.getIndexKeyMap(indexName, isDescOrder, offset, limit);
            }else{
                // Without pushdown the whole index is read in order, with progress reported.
                this.priKeyMap = this.dataStore.getIndexKeyMap(indexName, isDescOrder, prgInterface);
            }

            return;
        }


        // Maps each index name to {lower, upper}. A null bound is open.
        HashMap<String,Object[]> indexExprValueMap = new HashMap<String,Object[]>();

        for(XCSqlElement e:exprList){
            //比較子か確認
            if(e instanceof XCSqlOpElement){
                XCSqlOpElement op = (XCSqlOpElement)e;
                XCSqlElement[] childs = op.getChild();
                //比較子は２つでないと駄目
                if(childs.length!=2){
                    continue;
                }
                //１つ目はテーブル側の項目である事
                XCSqlColumnElement col = op.getColumnElement(tableName);

                if(col!=null){
                    //２つ目が値である事
                    XCSqlElement valueElement = op.getValueElement(tableName, col.getFullColumnName());
                    if(valueElement==null || !(valueElement instanceof XCSqlValueElement)){
                        continue;
                    }
                    XCSqlValueElement value = (XCSqlValueElement)valueElement;


                    String idxName = this.dataStore.getIndexName(new String[]{col.getColumnName()});
                    //存在しない場合は次
                    if(idxName==null){
                        continue;
                    }
                    Object lower = null;
                    Object upper = null;
                    // Equality sets both bounds. Strict and inclusive forms give the same bound
                    // here, so keys equal to the bound stay in the set.
                    if(op.isOpEq()){
                        //範囲
                        lower = value.getValue();
                        upper = value.getValue();
                    }
                    if(op.isOpGtEq()||op.isOpGt()){
                        lower = value.getValue();
                    }
                    if(op.isOpLtEq()||op.isOpLt()){
                        upper = value.getValue();
                    }

                    // Numbers become BigDecimal so that min and max compare values of the same
                    // type.
                    if(lower instanceof Number){
                        lower = XCSqlElement.numberToBigDecimal((Number)lower);
                    }
                    if(upper instanceof Number){
                        upper = XCSqlElement.numberToBigDecimal((Number)upper);
                    }
                    Object[] values = indexExprValueMap.get(idxName);
                    if(values==null){
                        values = new Object[]{lower,upper};
                        indexExprValueMap.put(idxName, values);
                    }

                    // Merges with the bounds already held by keeping the higher lower bound and
                    // the lower upper bound. On the first condition it merges with itself. Trace
                    // for a>=5, a<=20, a>=8: [5,null], then [5,20], then [8,20].
                    if(values!=null){
                        values[0] = max(lower,values[0]);
                        values[1] = min(upper,values[1]);
                        indexExprValueMap.put(idxName, values);
                    }

                }
            }
        }
        HashMap<BigDecimal,BigDecimal> indexKeyMap = null;
        // Reads the keys in each index's range and intersects the key sets across indexes. An
        // index whose findIndex returns false is skipped rather than emptying the result.
        for(String idxName:indexExprValueMap.keySet()){
            Object[] values = indexExprValueMap.get(idxName);
            // Prints each index name and its bounds to standard output.
            System.out.println(idxName);
            System.out.println(" v1:"+values[0]);
            System.out.println(" v2:"+values[1]);
            if(this.dataStore.findIndex(idxName, values[0], values[1])){
                HashMap<BigDecimal,BigDecimal> indexMap = new HashMap<BigDecimal,BigDecimal>();
                while(this.dataStore.hasNextIndex(idxName)){
                    BigDecimal pKey = this.dataStore.nextIndex(idxName);
                    indexMap.put(pKey, pKey);
                }
                if(indexKeyMap==null){
                    indexKeyMap = indexMap;
                }else{
                    //Key同士で組み合わせ
                    indexKeyMap.keySet().retainAll(indexMap.keySet());
                }
            }else{
                System.out.println("");
            }
        }

        // When no index gave keys, every row is read through "k" in ascending order.
        if(indexKeyMap==null){
            String indexName = this.dataStore.getIndexName(new String[]{"k"});
            this.priKeyMap = this.dataStore.getIndexKeyMap(indexName, false, prgInterface);
        }else{
            // The intersection is a HashMap, so rows come back in hash order, not index order.
            this.priKeyMap = indexKeyMap;
        }

        System.out.print("");
    }

    /********************************
     * データストア-クローズ
     ********************************/
    public void close()
    {

        // Needs open to have run first, since dataStore is created there. After this, size returns
        // 0.
        if(this.priKeyMap!=null)
        {
            this.priKeyMap.clear();
        }
        this.dataStore.close();
        this.priKeyMap = null;
    }


    /********************************
     * データ件数取得
     * @return データ件数
     ********************************/
    public long size()
    {
        // Counts the selected keys, not the rows in the table. It is 0 before open and after
        // close.
        if(priKeyMap!=null)
        {
            return this.priKeyMap.size();
        }
        return 0;
    }

    /********************************
     * イテレータ-リセット
     ********************************/
    public void reset()
    {
        // Must be called after open and before hasNext or next. The map values are the same keys,
        // because each key is stored as its own value.
        this.priKeyIterator = this.priKeyMap.values().iterator();
    }

    /********************************
     * 次データの判定
     * @return 次データが存在する場合true
     ********************************/
    public boolean hasNext()
    {
        return this.priKeyIterator.hasNext();
    }

    /********************************
     * 次データの取得
     * @return 次データ
     ********************************/
    public XCSqlDataRecord next()
    {
        XCSqlDataRecord record = null;
        // Past the last key this throws as Iterator.next does.
        BigDecimal pKey = this.priKeyIterator.next();


        // A stored value that is not a Map gives a null record.
        Object value = this.dataStore.get(pKey);

        if(value instanceof Map){
            @SuppressWarnings("unchecked")
            Map<String,Object> valueMap = (Map<String,Object>)value;
            // The record is bound to this store, and each field of the stored row is copied into
            // it.
            record = new XCSqlDataRecord(this);

            for(String key:valueMap.keySet())
            {
                record.put(key, valueMap.get(key));
            }
        }

        return record;
    }

    /********************************
     * イテレータを返します。
     * @return イテレータ
     ********************************/
    public Iterator<XCSqlDataRecord> iterator()
    {
        // Returns this instance, so every caller shares one cursor that reset rewinds.
        return this;
    }

    /********************************
     * 小さい値を取得
     * @param v1 値1
     * @param v2 値2
     * @return 小さいほうの値
     * @throws Exception
     ********************************/
    public static Object min(Object v1,Object v2) throws Exception
    {
        // Null stands for an open bound, so the other value wins. Equal values return v1. Mixed
        // types, or types other than String, BigDecimal, Date and Boolean, throw.
        if(v1==null&&v2==null){
            return null;
        }else if(v1!=null&&v2==null){
            return v1;
        }else if(v1==null&&v2!=null){
            return v2;
        }if(v1 instanceof String&&v2 instanceof String){
            String s1 = (String) v1;
            String s2 = (String) v2;
            return s1.compareTo(s2)<=0?s1:s2;
        }else if(v1 instanceof BigDecimal&&v2 instanceof BigDecimal){
            BigDecimal d1 = (BigDecimal) v1;
            BigDecimal d2 = (BigDecimal) v2;
            return d1.compareTo(d2)<=0?d1:d2;
        }else if(v1 instanceof Date&&v2 instanceof Date){
            Date d1 = (Date) v1;
            Date d2 = (Date) v2;
            return d1.compareTo(d2)<=0?d1:d2;
        }else if(v1 instanceof Boolean&&v2 instanceof Boolean){
            Boolean b1 = (Boolean) v1;
            Boolean b2 = (Boolean) v2;
            return b1.compareTo(b2)<=0?b1:b2;
        }
        throw new XCSqlException("サポート対象外");
    }

    /********************************
     * 大きい値を取得
     * @param v1 値1
     * @param v2 値2
     * @return 大きいほうの値
     * @throws Exception
     ********************************/
    public static Object max(Object v1,Object v2) throws Exception
    {
        // Mirrors min. For example, max(5,8) gives 8 and max(null,8) gives 8. Equal values return
        // v1, and unsupported or mixed types throw.
        if(v1==null&&v2==null){
            return null;
        }else if(v1!=null&&v2==null){
            return v1;
        }else if(v1==null&&v2!=null){
            return v2;
        }if(v1 instanceof String&&v2 instanceof String){
            String s1 = (String) v1;
            String s2 = (String) v2;
            return s1.compareTo(s2)>=0?s1:s2;
        }else if(v1 instanceof BigDecimal&&v2 instanceof BigDecimal){
            BigDecimal d1 = (BigDecimal) v1;
            BigDecimal d2 = (BigDecimal) v2;
            return d1.compareTo(d2)>=0?d1:d2;
        }else if(v1 instanceof Date&&v2 instanceof Date){
            Date d1 = (Date) v1;
            Date d2 = (Date) v2;
            return d1.compareTo(d2)>=0?d1:d2;
        }else if(v1 instanceof Boolean&&v2 instanceof Boolean){
            Boolean b1 = (Boolean) v1;
            Boolean b2 = (Boolean) v2;
            return b1.compareTo(b2)>=0?b1:b2;
        }
        throw new XCSqlException("サポート対象外");
    }

}
