/*
 * Exchanges JSON over HTTP POST with a remote endpoint, using connection and proxy settings read
 * once at construction from either a DeviceConfig or a ForwardConfig. getXcAuthInfo posts an auth
 * request with the stored company, user and password, and returns the key and user id from the
 * reply. getReport posts a report request carrying a key and user id given as arguments, such as
 * those from getXcAuthInfo. Both pass the parsed reply through checkXCOptionErrCdThrow, which
 * turns known status codes into XcDataProtocolUtilException. Every other failure in these two
 * methods is also rethrown as that exception type.
 */
package jp.co.sysarex.apl.xciot.protocol.sysarex;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.LoginException;

import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.protocol.http.HttpClient;
import jp.co.sysarex.protocol.http.HttpClientFatalException;
import jp.co.sysarex.protocol.http.HttpClientParams;

/*
 * JSON HTTPでのデータ転送プロトコル
 */
public class XcDataProtocolUtil {
    private String serverUrl = null;
    private String companyCd = null;
    private String userCd = null;
    private String password = null;
    /**
     * A proxy is used only when this equals the string "1"; otherwise the four proxy fields keep
     * null and 0.
     */
    private String useProxy = null;
    private String proxyAddr = null;
    private int proxyPortNo = 0;
    private String proxyUserCd = null;
    private String proxyPassword = null;
    /**
     * userUCd and authKey are overwritten by getXcAuthInfo and setAuthInfo; getReport uses its own
     * parameters, not these fields.
     */
    private String userUCd = null;
    private String authKey = null;

    /**
     * The four proxy settings are read only when useProxy is "1", so a config without a proxy need
     * not define them.
     */
    public XcDataProtocolUtil(DeviceConfig deviceConfig) {
        serverUrl = deviceConfig.getStrConfig("serverUrl");
        companyCd = deviceConfig.getStrConfig("companyCd");
        userCd = deviceConfig.getStrConfig("userCd");
        password = deviceConfig.getStrConfig("password");

        useProxy = deviceConfig.getStrConfig("useProxy");
        if ("1".equals(useProxy)) {
            proxyAddr = deviceConfig.getStrConfig("proxyAddr");
            proxyPortNo = deviceConfig.getIntConfig("proxyPortNo");
            proxyUserCd = deviceConfig.getStrConfig("proxyUserCd");
            proxyPassword = deviceConfig.getStrConfig("proxyPassword");
        }
    }
    /**
     * Reads the same keys in the same way as the DeviceConfig constructor, but from a
     * ForwardConfig.
     */
    public XcDataProtocolUtil(ForwardConfig forwardConfig) {
        serverUrl = forwardConfig.getStrConfig("serverUrl");
        companyCd = forwardConfig.getStrConfig("companyCd");
        userCd = forwardConfig.getStrConfig("userCd");
        password = forwardConfig.getStrConfig("password");

        useProxy = forwardConfig.getStrConfig("useProxy");
        if ("1".equals(useProxy)) {
            proxyAddr = forwardConfig.getStrConfig("proxyAddr");
            proxyPortNo = forwardConfig.getIntConfig("proxyPortNo");
            proxyUserCd = forwardConfig.getStrConfig("proxyUserCd");
            proxyPassword = forwardConfig.getStrConfig("proxyPassword");
        }
    }
    /**
     * Holds one authentication result; isAuth starts false and becomes true only when setAuthInfo
     * receives a non-empty key and a non-empty userUCd.
     */
    public static class XcAuthInfo {
        boolean isAuth = false;
        String authKey = null;
        String userUCd = null;
        String userCd = null;

        public XcAuthInfo(){};
        public XcAuthInfo(String authKey,String userUCd, String userCd){
            this.setAuthInfo(authKey, userUCd, userCd);
        };
        public void setAuthInfo(String authKey,String userUCd, String userCd){
            this.authKey = authKey;
            this.userUCd = userUCd;
            this.userCd = userCd;
            // isAuth is only ever set to true here, so a later call with empty values does not
            // reset it.
            if(	this.authKey != null
                    && !"".equals(this.authKey)
                    && this.userUCd != null
                    && !"".equals(this.userUCd) ){
                this.isAuth = true;
            }
        }
        public boolean isAuth(){
            return this.isAuth;
        }
        public String getAuthKey() {
            return authKey;
        }
        public String getUserUCd(){
            return userUCd;
        }
        public String getUserCd(){
            return userCd;
        }

    }
    public void setAuthInfo(String authKey,String userUCd){
        this.authKey = authKey;
        this.userUCd = userUCd;
    }
    public XcAuthInfo getXcAuthInfo() throws XcDataProtocolUtilException {
        XcAuthInfo authInfo = new XcAuthInfo();
        // The URL is plain concatenation, so serverUrl must end with a slash: serverUrl "S/" and
        // company "C1" give "S/app/C1/xciot/iot1000". Auth and report requests share this endpoint
        // and are told apart by the "type" entry.
        String accessUrl = serverUrl + "app/" + companyCd + "/xciot/"+"iot1000";
        try {
            // 認証処理 POST
            HttpClientParams params = new HttpClientParams();
            params.setRequestUrl(accessUrl);
            if ("1".equals(useProxy)) {
                params.setUseProxy(true);
                params.setProxyHostName(proxyAddr);
                params.setProxyPortNo(proxyPortNo);

                // Proxy credentials are sent only when a proxy user is configured; the proxy
                // password alone is not checked.
                if (proxyUserCd != null) {
                    params.setProxyUserName(proxyUserCd);
                    params.setProxyPassword(proxyPassword);
                }
            }
            params.setMethod("POST");

            // パラメーターセット
            HashMap<String, Object> loginMap = new HashMap<String, Object>();
            loginMap.put("companyCd", companyCd);
            loginMap.put("type", "auth");
            loginMap.put("userCd", userCd);
            loginMap.put("password", password);
            // The map is sent as JSON under the request entry named jsonString.
            params.addEntryJson( "jsonString", loginMap);
            byte[] bytes1 = HttpClient.requestMethod(params);
            String strLoginJson = new String(bytes1, "UTF-8");
            //戻り値の受け取り
            Map<String, Object> resLoginMap = (Map<String, Object>) JsonUtils.toMap(strLoginJson);
            String status = (String) resLoginMap.get("status");
            // A known rate-limit or disabled status throws here, before the key is read, and
            // passes through the XcDataProtocolUtilException catch unchanged.
            checkXCOptionErrCdThrow(resLoginMap);

            userUCd = (String)resLoginMap.get("userUCd");
            authKey =  (String)resLoginMap.get("authKey");
            // A missing user id, or a missing or empty key, raises LoginException, which the catch
            // below turns into the wrong-ID-or-password error naming userCd.
            if( userUCd == null || authKey == null || authKey.length() == 0 ){
                throw new LoginException();
            }
            // authInfo is returned only from this path; any failure throws instead, so callers
            // never receive an unauthenticated result from this method.
            authInfo.setAuthInfo(authKey, userUCd, userCd);
        }catch(HttpClientFatalException ex) {
            throw new XcDataProtocolUtilException(ex.getErrorCd(),ex.getErrorMessage());
        }catch(LoginException ex) {
            throw new XcDataProtocolUtilException("XCGV3-E0001","接続できません。IDとパスワードが違います。("+userCd+")");
        }catch(XcDataProtocolUtilException ex){
            throw ex;
        }catch(Exception ex) {
            throw new XcDataProtocolUtilException("XCGV3-E0001","接続できません。("+serverUrl+")");
        }
        return authInfo;
    }
    /**
     * Reads the "status" entry as a String; only the three listed values throw, each with its own
     * code, while null or any other status returns normally.
     */
    public static void checkXCOptionErrCdThrow(Map<String, Object> json) throws XcDataProtocolUtilException{
        String errCd = (String)json.get("status");
        if( errCd != null ){
            switch (errCd) {
                case "ERR-NUM-OF-EXEC":
                    throw new XcDataProtocolUtilException("XCGV3-E0211","短時間で複数回アクセスがあった為、処理制限がかかっています。");
                case "ERR-EXEC-INTERVAL":
                    throw new XcDataProtocolUtilException("XCGV3-E0212","短時間で複数回アクセスがあった為、処理制限がかかっています。");
                case "ERR-DISABLED":
                    throw new XcDataProtocolUtilException("XCGV3-E0210","アクセス先で機能が無効化されています。");
            }
        }
    }
    public Map<String, Object> getReport( String reportCd,String userUCd, String authKey) throws XcDataProtocolUtilException {
        String accessUrl = serverUrl + "app/" + companyCd + "/xciot/"+"iot1000";
        try {
            // レポート取得処理 POST
            HttpClientParams params = new HttpClientParams();
            params.setRequestUrl(accessUrl);
            if ("1".equals(useProxy)) {
                params.setUseProxy(true);
                params.setProxyHostName(proxyAddr);
                params.setProxyPortNo(proxyPortNo);

                if (proxyUserCd != null) {
                    params.setProxyUserName(proxyUserCd);
                    params.setProxyPassword(proxyPassword);
                }
            }
            params.setMethod("POST");

            HashMap<String, Object> strMap = new HashMap<String, Object>();
            strMap.put("companyCd", companyCd);
            strMap.put("type", "report");
            // The version is sent as the number 1000, not as a string.
            strMap.put("version", 1000);
            strMap.put("userUCd", userUCd);
            strMap.put("authKey", authKey);
            strMap.put("reportCd", reportCd);
            params.addEntryJson( "jsonString", strMap);

            byte[] bytes = HttpClient.requestMethod(params);
            String jsonString = new String(bytes, "UTF-8");
            //戻り値の受け取り
            Map<String, Object> dataMap = (Map<String, Object>) JsonUtils.toMap(jsonString);

            checkXCOptionErrCdThrow(dataMap);

            // The whole parsed reply is returned unchanged once its status has passed the check.
            return dataMap;
        }catch(XcDataProtocolUtilException ex){
            throw ex;
        }catch(Exception ex) {
            throw new XcDataProtocolUtilException("XCGV3-E0001","接続できません。("+serverUrl+")");
        }
    }
}
