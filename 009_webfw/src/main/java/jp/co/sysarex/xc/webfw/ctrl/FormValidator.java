package jp.co.sysarex.xc.webfw.ctrl;

import jp.co.sysarex.xc.webfw.exception.ValidateException;

/**
 * <pre>
 * フォームバリデータ
 * </pre>
 * 本クラスを継承し、doValidateメソッドを実装します。<br>
 * <br>
 *
 */
public abstract class FormValidator
{
    /**
     * <pre>
     * FormBeanチェック実行メソッド。FORMクラス内のプロパティの値のチェックを行う。
     * </pre>
     * @param formBean フォームBeanインスタンス
     * @param errorMap エラー出力マップ
     * @param requestPath ページパス
     * @return 判定結果。エラーあり→false
     * @throws ValidateException
     *            チェック中に例外が発生した場合
     */
    public abstract boolean doValidate(FormBean formBean, ErrorMap errorMap, String requestPath) throws ValidateException;

    /**
     * <pre>
     * ValuePair(キー名、値の一組)チェック実行メソッド。ValuePair単位でチェックを行う。
     * </pre>
     * @param keyName リクエストのキー名
     * @param value リクエストのキー名に対応したリクエスト値
     * @param errorMap エラー出力マップ
     * @return 判定結果。エラーあり→false
     * @throws ValidateException
     *            チェック中に例外が発生した場合
     */
    public abstract boolean doValidate(String keyName, String value, ErrorMap errorMap) throws ValidateException;
}
