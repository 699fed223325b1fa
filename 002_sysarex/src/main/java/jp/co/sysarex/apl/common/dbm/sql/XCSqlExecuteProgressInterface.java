package jp.co.sysarex.apl.common.dbm.sql;

/**
 *  SQL実行進捗インターフェース.
 */
public interface XCSqlExecuteProgressInterface
{

    /********************************
     * 同期オープン状態時(他の処理用のデータセット準備のための待機)
     ********************************/
    public void openStoreWait();

    /********************************
     * データセット準備処理中状態時
     ********************************/
    public void openStore();
    /********************************
     * ストア-開始
     ********************************/
    public void initStore();

    /********************************
     * ストア-終了
     ********************************/
    public void closeStore();

    /********************************
     * インデックス-走査処理
     * @param current 処理件数
     * @param max 最大件数
     ********************************/
    public void indexScanProgress(long current,long max);

    /********************************
     * テーブル-走査処理
     * @param current 処理件数
     * @param max 最大件数
     ********************************/
    public void tableScanProgress(long current,long max);

}
