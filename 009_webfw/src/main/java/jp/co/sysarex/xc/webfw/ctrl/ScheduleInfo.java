package jp.co.sysarex.xc.webfw.ctrl;

/**
 * <pre>
 * スケジュール設定情報
 * </pre>
 *
 */
public class ScheduleInfo extends ActionInfo
{
    //!!!!!! DO NOT CHANGE! SERIAL ID !!!!!!!!!!!
    private static final long serialVersionUID = 5587361419679705570L;

    /** スケジュール設定文字列 */
    public String match = null;

    /** スケジュール実行クラス名 */
    public String className = null;

    /** スケジュール実行クラス */
    public Class<?> execClass = null;
}
