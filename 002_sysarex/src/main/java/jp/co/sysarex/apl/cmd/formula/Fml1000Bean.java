/*
 * Form bean for the formula screen. It carries the expression text, the sample data the expression
 * is tested against, the computed result, and the key of the calling screen's session bean.
 * Fml1000View reads these values, writes the result or an error message back onto the same bean,
 * and forwards it to the fml1000 page.
 */
package jp.co.sysarex.apl.cmd.formula;

import jp.co.sysarex.apl.common.cmd.ConfigFormBean;

public class Fml1000Bean extends ConfigFormBean
{
    /**
     * 直列化ID
     */
    private static final long   serialVersionUID = 1129488017641475460L;

    // 画面パラメータ
    private String  locationType = null;
    private String  pathText = null;
    private String  titleText = null;
    
    // 画面情報
    private Object resultValue = null;
    /**
     * JSON object holding a "columns" map and a "records" list; only the first record supplies
     * values, and only when testJson is null.
     */
    private String resultJson = null;
    /**
     * JSON object that maps each column name to {"t": type, "v": value}; when non-null it takes
     * precedence over resultJson.
     */
    private String testJson = null;

    /**
     * Used as the key written into the caller's dataJson when saving to a ForwardDataConfigBean
     * caller.
     */
    private String columnId = null;
    /**
     * Expression source that is parsed and run on "exec" and passed to the caller on "save".
     */
    private String execExpr = null;
    /**
     * Public, and also reachable through its getter and setter.
     */
    public String columnMapJson = null;
    /**
     * Assigned directly by Fml1000View; a BigDecimal result is stored as its plain string.
     */
    public Object execResult = null;
    /**
     * Key under which the caller's SessionBean is looked up for "back" and "save".
     */
    private String returnKey = null;
    private String dataJson = null;
    private String configUCd = null;
    private String dataUCd = null;
    
    public Object getResultValue()
    {
        return this.resultValue;
    }

    public void setResultValue(Object resultValue)
    {
        this.resultValue = resultValue;
    }

    public String getResultJson()
    {
        return this.resultJson;
    }

    public void setTestJson(String testJson)
    {
        this.testJson = testJson;
    }

    public String getTestJson()
    {
        return testJson;
    }

    public void setResultJson(String resultJson)
    {
        this.resultJson = resultJson;
    }
    public String getColumnId()
    {
        return this.columnId;
    }

    public void setColumnId(String columnId)
    {
        this.columnId = columnId;
    }

    public String getExecExpr()
    {
        return this.execExpr;
    }

    public void setExecExpr(String execExpr)
    {
        this.execExpr = execExpr;
    }
    public String getColumnMapJson() {
        return this.columnMapJson;
    }

    public void setColumnMapJson(String columnMapJson) {
        this.columnMapJson = columnMapJson;
    }

    public String getReturnKey() {
        return returnKey;
    }

    public void setReturnKey(String returnKey) {
        this.returnKey = returnKey;
    }

    public String getDataJson() {
        return dataJson;
    }
    
    public void setDataJson(String dataJson) {
        this.dataJson = dataJson;
    }

    public String getDataUCd() {
        return dataUCd;
    }

    public void setDataUCd(String dataUCd) {
        this.dataUCd = dataUCd;
    }

    public String getConfigUCd() {
        return configUCd;
    }

    public void setConfigUCd(String configUCd) {
        this.configUCd = configUCd;
    }

    public String getPathText() {
        return pathText;
    }

    public void setPathText(String pathText) {
        this.pathText = pathText;
    }

    public String getLocationType() {
        return locationType;
    }

    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }

    public String getTitleText() {
        return titleText;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

}
