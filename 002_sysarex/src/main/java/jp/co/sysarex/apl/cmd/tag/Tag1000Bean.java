package jp.co.sysarex.apl.cmd.tag;

import jp.co.sysarex.xc.webfw.ctrl.FormBean;

/**
 * Form bean for the tag setting list screen. It carries the list rows out to the page, and the
 * selection, return key and device/value filter in from each request.
 */
public class Tag1000Bean extends FormBean {
    private static final long serialVersionUID = 7477303566779028560L;

    /**
     * タグ設定一覧データ
     */
    public static class Tag1000Record extends FormBean {

        /**
         * One row of the list. Tag1000View fills the public fields directly and the getters expose
         * them to the page.
         */
        private static final long serialVersionUID = -2748607952423063055L;

        /** タグ設定コード */
        public String configUCd = null;
        /** タグ設定名称 */
        public String configName = null;
        /** デバイス設定コード */
        public String deviceUCd = null;
        /** 値設定コード */
        public String valueUCd = null;
        /** デバイス名称 */
        public String deviceName = null;
        /** 値名称 */
        public String valueName = null;
        /** モデル名 */
        public String modelName = null;
        /** プロトコル名 */
        public String protocolName = null;
        /** メーカータイトル */
        public String makerTitle = null;
        /** URL */
        public String url = null;
        /** メーカー略称 */
        public String makerName = null;
        /** データ取得制限種別 */
        public String selectDataLimitType = null;
        /** 設定保存済みフラグ */
        public boolean isConfigSave = false;
        /** 更新日時 */
        protected String configUpdateDate = null;
        /** プラグインエラーフラグ */
        public boolean isPluginError = false;

        /**
         * タグ設定コードを取得します。
         *  @return タグ設定コード
         */
        public String getConfigUCd() {
            return configUCd;
        }

        /**
         * タグ設定コードを設定します。
         *  @param configUCd タグ設定コード
         */
        public void setConfigUCd(String configUCd) {
            this.configUCd = configUCd;
        }

        /**
         * タグ設定名称を取得します。
         *  @return タグ設定名称
         */
        public String getConfigName() {
            return configName;
        }

        /**
         * タグ設定名称を設定します。
         *  @param configName タグ設定名称
         */
        public void setConfigName(String configName) {
            this.configName = configName;
        }

        /**
         * デバイス設定コードを取得します。
         *  @return デバイス設定コード
         */
        public String getDeviceUCd() {
            return deviceUCd;
        }

        /**
         * デバイス設定コードを設定します。
         *  @param deviceUCd デバイス設定コード
         */
        public void setDeviceUCd(String deviceUCd) {
            this.deviceUCd = deviceUCd;
        }

        /**
         * 値設定コードを取得します。
         *  @return 値設定コード
         */
        public String getValueUCd() {
            return valueUCd;
        }

        /**
         * 値設定コードを設定します。
         *  @param valueUCd 値設定コード
         */
        public void setValueUCd(String valueUCd) {
            this.valueUCd = valueUCd;
        }

        /**
         * デバイス名称を取得します。
         *  @return デバイス名称
         */
        public String getDeviceName() {
            return deviceName;
        }

        /**
         * デバイス名称を設定します。
         *  @param deviceName デバイス名称
         */
        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        /**
         * 値名称を取得します。
         *  @return 値名称
         */
        public String getValueName() {
            return valueName;
        }

        /**
         * 値名称を設定します。
         *  @param valueName 値名称
         */
        public void setValueName(String valueName) {
            this.valueName = valueName;
        }

        /**
         * モデル名を取得します。
         *  @return モデル名
         */
        public String getModelName() {
            return modelName;
        }

        /**
         * モデル名を設定します。
         *  @param modelName モデル名
         */
        public void setModelName(String modelName) {
            this.modelName = modelName;
        }

        /**
         * プロトコル名を取得します。
         *  @return プロトコル名
         */
        public String getProtocolName() {
            return protocolName;
        }

        /**
         * プロトコル名を設定します。
         *  @param protocolName プロトコル名
         */
        public void setProtocolName(String protocolName) {
            this.protocolName = protocolName;
        }

        /**
         * メーカータイトルを取得します。
         *  @return メーカータイトル
         */
        public String getMakerTitle() {
            return makerTitle;
        }

        /**
         * メーカータイトルを設定します。
         *  @param makerTitle メーカータイトル
         */
        public void setMakerTitle(String makerTitle) {
            this.makerTitle = makerTitle;
        }

        /**
         * メーカー名略称を取得します。
         *  @return メーカー名略称
         */
        public String getMakerName() {
            return makerName;
        }

        /**
         * メーカー名略称を設定します。
         *  @param makerName メーカー名略称
         */
        public void setMakerName(String makerName) {
            this.makerName = makerName;
        }

        /**
         * Urlを取得します。
         *  @return Url
         */
        public String getUrl() {
            // Taken from the protocol class when it can be loaded. Otherwise it comes from the
            // device setting, or is "プラグイン削除".
            return url;
        }

        /**
         * Urlを設定します。
         *  @param url Url
         */
        public void setUrl(String url) {
            this.url = url;
        }

        /**
         * The code checks "0" against this value. With "0", the save flag follows splitConfigJson.
         * With any other non-null value it follows columnConfigJson. With null the save flag stays
         * false.
         */
        public String getSelectDataLimitType() {
            return selectDataLimitType;
        }

        public void setSelectDataLimitType(String selectDataLimitType) {
            this.selectDataLimitType = selectDataLimitType;
        }

        /**
         * 設定保存済みフラグを取得します。
         *  @return 設定保存済みフラグ
         */
        public boolean isConfigSave() {
            // True only when the JSON chosen by selectDataLimitType is non-null, non-empty and not
            // "[]".
            return isConfigSave;
        }

        /**
         * 設定保存済みフラグを設定します。
         *  @param isConfigSave 設定保存済みフラグ
         */
        public void setConfigSave(boolean isConfigSave) {
            this.isConfigSave = isConfigSave;
        }

        /**
         * 設定更新日時を取得します。
         *  @return 設定更新日時
         */
        public String getConfigUpdateDate() {
            // Read only; there is no setter. Tag1000View sets it from the file's last-modified
            // time in "yy/MM/dd HH:mm" form.
            return configUpdateDate;
        }

        /**
         * プラグインエラーフラグを取得します。
         *  @return プラグインエラーフラグ
         */
        public boolean isPluginError() {
            // True when the device's model is not found. The maker, model and URL fields then come
            // from the device setting itself, or read "プラグイン削除" when that is null too.
            return isPluginError;
        }

        /**
         * プラグインエラーフラグを設定します。
         *  @param isPluginError プラグインエラーフラグ
         */
        public void setPluginError(boolean isPluginError) {
            this.isPluginError = isPluginError;
        }

    }

    /** 一覧データ */
    public Tag1000Record[] recordList = new Tag1000Record[0];
    /** 編集モード時タグ設定コード */
    private String configUCd = null;
    /** 戻り先アクションのセッションキー */
    public String returnKey = null;
    /** 設定コピー用新規名称 */
    private String newConfigName = null;
    /** 画面遷移時のデバイス設定コード */
    private String deviceConfigUCd = null;
    /** 画面遷移時の値設定コード */
    private String deviceValueUCd = null;
    /** 検索キーワード */
    private String search_keyword_value = null;
    /** 破損したタグ設定 */
    private String[] corruptedList = null;

    /**
     * 編集モード時タグ設定コードを取得します。
     *  @return 編集モード時タグ設定コード
     */
    public String getConfigUCd() {
        // The single setting that delete, forceDelete, copy and edit act on. This is separate from
        // the per-row configUCd of each record.
        return configUCd;
    }

    /**
     * 編集モード時タグ設定コードを設定します。
     *  @param configUCd 編集モード時タグ設定コード
     */
    public void setConfigUCd(String configUCd) {
        this.configUCd = configUCd;
    }

    /**
     * 戻り先アクションのセッションキーを取得します。
     *  @return 戻り先アクションのセッションキー
     */
    public String getReturnKey() {
        // Filled from the previous session key only while null, so it keeps pointing at the first
        // caller across repeated posts.
        return returnKey;
    }

    /**
     * 戻り先アクションのセッションキーを設定します。
     *  @param returnKey 戻り先アクションのセッションキー
     */
    public void setReturnKey(String returnKey) {
        this.returnKey = returnKey;
    }

    /**
     * 設定コピー用新規名称を取得します。
     *  @return 設定コピー用新規名称
     */
    public String getNewConfigName() {
        // Checked by TagManager.checkConfigName before a copy; when that check reports an error,
        // no copy is made.
        return newConfigName;
    }

    /**
     * 設定コピー用新規名称を設定します。
     *  @param newConfigName 設定コピー用新規名称
     */
    public void setNewConfigName(String newConfigName) {
        this.newConfigName = newConfigName;
    }

    /**
     * 画面遷移時のデバイス設定コードを取得します。
     *  @return 画面遷移時のデバイス設定コード
     */
    public String getDeviceConfigUCd() {
        // The list is filtered only when both this and deviceValueUCd are non-null. Rows are kept
        // only when both codes match.
        return deviceConfigUCd;
    }

    /**
     * 画面遷移時のデバイス設定コードを設定します。
     *  @param deviceConfigUCd 画面遷移時のデバイス設定コード
     */
    public void setDeviceConfigUCd(String deviceConfigUCd) {
        this.deviceConfigUCd = deviceConfigUCd;
    }

    /**
     * 画面遷移時の値設定コードを取得します。
     *  @return 画面遷移時の値設定コード
     */
    public String getDeviceValueUCd() {
        return deviceValueUCd;
    }

    /**
     * 画面遷移時の値設定コードを設定します。
     *  @param deviceValueUCd 画面遷移時の値設定コード
     */
    public void setDeviceValueUCd(String deviceValueUCd) {
        this.deviceValueUCd = deviceValueUCd;
    }

    /**
     * 検索キーワードを取得します。
     *  @return 検索キーワード
     */
    public String getSearch_keyword_value() {
        return search_keyword_value;
    }

    /**
     * 検索キーワードを設定します。
     *  @param search_keyword_value 検索キーワード
     */
    public void setSearch_keyword_value(String search_keyword_value) {
        this.search_keyword_value = search_keyword_value;
    }

    /**
     * 破損したタグ設定を取得します。
     *  @return 破損したタグ設定
     */
    public String[] getCorruptedList() {
        // Replaced on every display with TagManager's error list. It is not derived from the rows
        // that failed to load.
        return corruptedList;
    }

    /**
     * 破損したタグ設定を設定します。
     *  @param corruptedList 破損したタグ設定
     */
    public void setCorruptedList(String[] corruptedList) {
        this.corruptedList = corruptedList;
    }
}
