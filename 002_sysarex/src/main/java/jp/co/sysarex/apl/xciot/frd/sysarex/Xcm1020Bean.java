package jp.co.sysarex.apl.xciot.frd.sysarex;

import java.util.Map;

import jp.co.sysarex.apl.common.cmd.ForwardDataConfigBean;

/**
 * xcm1020のビューBean。
 */
public class Xcm1020Bean  extends ForwardDataConfigBean  {

    private static final long serialVersionUID = -4211042573722382871L;
    /**
     * Set by the view as the queue list converted to JSON; stays null when fetching the list
     * fails.
     */
    private Map<String,Object> resultMap = null;
    private String resultJson = null;
    /**
     * One-time token issued each time the list is shown; clear runs only when the posted value
     * matches the copy kept in the session.
     */
    private String cmdId = null;
    /**
     * Public and assigned directly by Xcm1020View, as well as through the accessors.
     */
    public String configName = null;
    public String companyCd = null;

    public Xcm1020Bean() {
        super();
    }

    /**
     * @return the resultMap
     */
    public Map<String,Object> getResultMap() {
        return resultMap;
    }

    /**
     * @param resultMap the resultMap to set
     */
    public void setResultMap(Map<String,Object> resultMap) {
        this.resultMap = resultMap;
    }
    /**
     * @return the resultJson
     */
    public String getResultJson() {
        return resultJson;
    }

    /**
     * @param resultJson the resultJson to set
     */
    public void setResultJson(String resultJson) {
        this.resultJson = resultJson;
    }

    /**
     * @return the cmdId
     */
    public String getCmdId() {
        return cmdId;
    }

    /**
     * @param cmdId the cmdId to set
     */
    public void setCmdId(String cmdId) {
        this.cmdId = cmdId;
    }

    /**
     * @return the configName
     */
    public String getConfigName() {
        return configName;
    }

    /**
     * @param configName the configName to set
     */
    public void setConfigName(String configName) {
        this.configName = configName;
    }

    /**
     * @return the companyCd
     */
    public String getCompanyCd() {
        return companyCd;
    }

    /**
     * @param companyCd the companyCd to set
     */
    public void setCompanyCd(String companyCd) {
        this.companyCd = companyCd;
    }
}
