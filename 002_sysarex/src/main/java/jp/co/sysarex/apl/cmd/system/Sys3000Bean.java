package jp.co.sysarex.apl.cmd.system;

import java.util.ArrayList;

import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.UploadFileBean;

/**
 * Sys3000用 FormBeanクラス
 */
public class Sys3000Bean extends FormBean{

    private static final long serialVersionUID = 1129488017641475460L;

    /** WebUI JSON データ */
    private String valueJson = null;
    /** ファイル削除用変数 */
    private String deleteFileCd = null;
    /** プラグイン */
    private UploadFileBean pluginFile = null;
    /** COMMAND */
    public boolean isUpdateCommand = false;

    public boolean isDeleteCommand = false;
    
    public boolean isSuccess = false;

    /** 戻るKEY */
    public String returnKey = null;

    /**
     * One library entry shown in the tooltip built by getLibs().
     */
    public static class Sys3000LibRecord extends FormBean{

        private static final long serialVersionUID = -6253201558031224190L;

        public String fileName = null;
        public String status = null;
    }

    /**
     * One row of the list, with its display fields and state flags.
     */
    public static class Sys3000Record extends FormBean{

        private static final long serialVersionUID = -6253201558031224190L;

        public String no = null;
        public String title = null;
        public String icon = null;
        public String fileName = null;
        public String fileCd = null;
        public String className = null;
        public String updateDate = null;
        public String status = null;
        public String fileVer = null;
        public String execVer = null;
        public String loadErrorMessage = null;

        public boolean isExists = false;
        public boolean isExecute = false;
        public boolean isLoadSuccess = false;

        /**
         * Created empty for each record; getLibs() also accepts null if it is replaced.
         */
        public ArrayList<Sys3000LibRecord> libArray = new ArrayList<Sys3000LibRecord>();

        /***
         * ライブラリ一覧
         * @return
         */
        public String getLibs() {
            // Returns "" when libArray is null or empty. Otherwise each entry is "name:status"
            // followed by an HTML-escaped CR LF, so each library appears on its own line in a
            // tooltip attribute. Example: two entries give "a.jar:OK&#13;&#10;b.jar:NG&#13;&#10;",
            // with a trailing separator.
            String strTooltip = "";
            if(libArray == null || libArray.size() == 0) {
                return strTooltip;
            }
            StringBuilder sb = new StringBuilder();
            for(int i = 0; i < libArray.size(); i++) {
                Sys3000LibRecord lib = libArray.get(i);
                // A null fileName or status is appended as the text "null" by string
                // concatenation.
                sb.append(lib.fileName + ":" + lib.status + "&#13;&#10;");
            }

            return sb.toString();
        }
    }

    /**
     * Starts as an empty array rather than null, so a view can iterate it without a null check.
     */
    public Sys3000Record[] recordList = new Sys3000Record[0];

    /** 起動中のプラグイン一覧 */
    public String[] startupPluginList = null;

    /**
     * @return valueJson
     */
    public String getValueJson() {
        return valueJson;
    }


    /**
     * @param valueJson セットする valueJson
     */
    public void setValueJson(String valueJson) {
        this.valueJson = valueJson;
    }


    /**
     * @return isUpdateCommand
     */
    public boolean isUpdateCommand() {
        return isUpdateCommand;
    }


    /**
     * @param isUpdateCommand セットする isUpdateCommand
     */
    public void setUpdateCommand(boolean isUpdateCommand) {
        this.isUpdateCommand = isUpdateCommand;
    }


    /**
     * @return isSuccess
     */
    public boolean isSuccess() {
        return isSuccess;
    }


    /**
     * @param isSuccess セットする isSuccess
     */
    public void setSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }


    /**
     * @return returnKey
     */
    public String getReturnKey() {
        return returnKey;
    }


    /**
     * @param returnKey セットする returnKey
     */
    public void setReturnKey(String returnKey) {
        this.returnKey = returnKey;
    }


    /**
     * @return pluginFile
     */
    public UploadFileBean getPluginFile() {
        return pluginFile;
    }


    /**
     * @param pluginFile セットする pluginFile
     */
    public void setPluginFile(UploadFileBean pluginFile) {
        this.pluginFile = pluginFile;
    }


    /**
     * @return deleteFileCd
     */
    public String getDeleteFileCd() {
        return deleteFileCd;
    }


    /**
     * @param deleteFileCd セットする deleteFileCd
     */
    public void setDeleteFileCd(String deleteFileCd) {
        this.deleteFileCd = deleteFileCd;
    }


    /**
     * @return startupPluginList
     */
    public String[] getStartupPluginList() {
        return startupPluginList;
    }


    /**
     * @param startupPluginList セットする startupPluginList
     */
    public void setStartupPluginList(String[] startupPluginList) {
        this.startupPluginList = startupPluginList;
    }
}
