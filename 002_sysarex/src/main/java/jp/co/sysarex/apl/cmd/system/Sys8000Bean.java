package jp.co.sysarex.apl.cmd.system;

import jp.co.sysarex.xc.webfw.ctrl.FormBean;

/**
 * システム管理_デバイス保存エラー (MVC-1 Model)
 */
public class Sys8000Bean extends FormBean {

    private static final long serialVersionUID = 1129488017641475463L;

    /**
     * Posted JSON. Sys8000View reads "deviceSaveErrorSelectUCd" from it.
     */
    private String valueJson = null;

    public boolean isSuccess = false;

    /**
     * Session key of the screen to return to. Sys8000View fills it from the previous session key
     * when it is null.
     */
    public String returnKey = null;
    
    
    /**
     * One row of the device save error file list, built from a file at configUCd/valueUCd/fileName
     * under the error root.
     */
    public static class DeviceSaveErrorBean extends FormBean {
        private static final long serialVersionUID = 1129488017641475464L;
    
        public String uniqueKey = null;
        public String configName = null;
        public String title = null;
        public String fileName = null;
        public String createDate = null;

        /**
         * エラーファイル毎に一意となるユニークキーを設定する。
         * 
         * @param configUCd コンフィグユニークコード
         * @param valueUCd  値ユニークコード
         * @param fileName  ファイル名
         */
        public void setUniqueKey(String configUCd, String valueUCd, String fileName) {
            // Format is "configUCd:valueUCd:fileName", e.g. ("C1", "V2", "a.dat") gives
            // "C1:V2:a.dat", and a null part becomes "null". Sys8000View turns every ':' into '/'
            // to rebuild the relative path, so a ':' inside any part yields a different path.
            this.uniqueKey = new StringBuilder(String.valueOf(configUCd)).append(":").append(valueUCd).append(":").append(fileName).toString();
       }

        /**
         * @return the configName
         */
        public String getConfigName() {
            return this.configName;
        }

        /**
         * @param configName the configName to set
         */
        public void setConfigName(String configName) {
            this.configName = configName;
        }

        /**
         * @return the title
         */
        public String getTitle() {
            return this.title;
        }

        /**
         * @param title the title to set
         */
        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * @return the fileName
         */
        public String getFileName() {
            return this.fileName;
        }

        /**
         * @param fileName the fileName to set
         */
        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        /**
         * @return the createDate
         */
        public String getCreateDate() {
            return this.createDate;
        }

        /**
         * @param createDate the createDate to set
         */
        public void setCreateDate(String createDate) {
            this.createDate = createDate;
        }
    }

    /**
     * Starts as an empty array rather than null, so the page can iterate it even when no list was
     * built.
     */
    public DeviceSaveErrorBean[] recordList = new DeviceSaveErrorBean[0];


    /**
     * valueJsonを取得します。
     * 
     * @return the valueJson
     */
    public String getValueJson() {
        return this.valueJson;
    }

    /**
     * valueJsonを設定します。
     * 
     * @param valueJson the valueJson to set
     */
    public void setValueJson(String valueJson) {
        this.valueJson = valueJson;
    }

    /**
     * isSuccessを取得します。
     *
     * @return isSuccess
     */
    public boolean isSuccess() {
        return isSuccess;
    }

    /**
     * isSuccessを設定します。
     *
     * @param isSuccess isSuccess
     */
    public void setSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    /**
     * returnKeyを取得します。
     *
     * @return returnKey
     */
    public String getReturnKey() {
        return returnKey;
    }

    /**
     * returnKeyを設定します。
     *
     * @param returnKey returnKey
     */
    public void setReturnKey(String returnKey) {
        this.returnKey = returnKey;
    }

    
    /**
     * Sys7000View sets this to "system" when opening the error list.
     */
    private String locationType = null;
    private String pathText = null;
    private String titleText = null;
    private String inputDataJson = null;
    /**
     * Delete success messages, joined with "<br>" by Sys8000View.
     */
    private String deleteSuccessFileNames = null;

    /**
     * locationTypeを取得します。
     * 
     * @return locationType
     */
    public String getLocationType() {
        return this.locationType;
    }

    /**
     * locationTypeを設定します。
     * 
     * @param locationType locationType
     */
    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }

    /**
     * pathTextを取得します。
     * 
     * @return pathText
     */
    public String getPathText() {
        return this.pathText;
    }

    /**
     * pathTextを設定します。
     * 
     * @param pathText pathText
     */
    public void setPathText(String pathText) {
        this.pathText = pathText;
    }

    /**
     * titleTextを取得します。
     * 
     * @return titleText
     */
    public String getTitleText() {
        return this.titleText;
    }

    /**
     * titleTextを設定します。
     * 
     * @param titleText titleText
     */
    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    /**
     * inputDataJsonを取得します。
     * @return the inputDataJson
     */
    public String getInputDataJson() {
        return this.inputDataJson;
    }

    /**
     * inputDataJsonを設定します。
     * @param inputDataJson the inputDataJson to set
     */
    public void setInputDataJson(String inputDataJson) {
        this.inputDataJson = inputDataJson;
    }

    /**
     * deleteSuccessFileNamesを取得します。
     * @return the deleteSuccessFileNames
     */
    public String getDeleteSuccessFileNames() {
        return this.deleteSuccessFileNames;
    }

    /**
     * deleteSuccessFileNamesを設定します。
     * @param deleteSuccessFileNames the deleteSuccessFileNames to set
     */
    public void setDeleteSuccessFileNames(String deleteSuccessFileNames) {
        this.deleteSuccessFileNames = deleteSuccessFileNames;
    }
}
