/*
 * Collects report entry records from an XC data server over HTTP POST and turns them into insert
 * and delete records for a JSON store. connect and read get an authentication key through
 * XcDataProtocolUtil and keep it, with userUCd, for one hour. read then asks for records after the
 * saved requestId (or from a timestamp), optionally downloads photo fields as PNG, and either
 * passes the actions through or reshapes them by the dataConvertJson definition in convertRecord.
 * readComplete writes the highest id seen, and the first nodeUCd, back to the device config file
 * under a file lock, so the next read continues from there. reload must run first, since most
 * methods read deviceConfig.
 */
package jp.co.sysarex.apl.xciot.dev.sysarex;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import jp.co.sysarex.apl.common.dbm.XCDataJsonStore;
import jp.co.sysarex.apl.common.utils.XCFileLockManager;
import jp.co.sysarex.apl.xciot.protocol.sysarex.XcDataProtocolUtil;
import jp.co.sysarex.apl.xciot.protocol.sysarex.XcDataProtocolUtilException;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.process.ValueBaseRecord;
import jp.co.sysarex.process.ValueDeleteRecord;
import jp.co.sysarex.process.ValueInsertRecord;
import jp.co.sysarex.process.device.EnumDataType;
import jp.co.sysarex.process.device.protocol.AbstractProtocol;
import jp.co.sysarex.process.device.protocol.ProtocolCommand;
import jp.co.sysarex.process.device.protocol.ProtocolException;
import jp.co.sysarex.process.device.protocol.ProtocolFatalException;
import jp.co.sysarex.process.device.protocol.ProtocolReadParams;
import jp.co.sysarex.process.device.protocol.ProtocolWarnException;
import jp.co.sysarex.protocol.http.HttpClient;
import jp.co.sysarex.protocol.http.HttpClientParams;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.commons.io.FileUtils;
import org.apache.tomcat.util.codec.binary.Base64;

/*
 * 有効なParam項目：serverUrl
 * 　　　　　　　　companyCd
 */
public class XcDataProtocol extends AbstractProtocol {

    /**
     * Set only by reload; getCycleTm, getConnectRetryTm, connect, read and readComplete all
     * dereference it, so calling them before reload fails with a NullPointerException.
     */
    private DeviceConfig deviceConfig = null; // 装置設定
    private String serverUrl = null; // サーバーURL
    private String companyCd = null; // 企業CD
    /**
     * Set true by connect only when authentication succeeds or a cached key is still valid, and
     * cleared by close. read does not consult it.
     */
    private boolean isConnect = false; // 接続完了フラグ
    /**
     * userUCd and authKey come from the last successful authentication. read, getBinary and
     * getReport send them in every request, so a failed refresh leaves the previous pair in use.
     */
    private String userUCd = null;
    private String authKey = null;
    /**
     * Epoch milliseconds after which the key must be fetched again. Starting at 0 means the first
     * connect or read always authenticates.
     */
    private Long authKeyExpire = 0L; // 認証キーの有効期限

    /**
     * 値ごとの次回取得間隔
     */
    private HashMap<String, Integer> cycleTmMap = new HashMap<String, Integer>();

    /**
     * Maps a report field's fieldType to the column type used in the ColumnsMap. Types missing
     * from this map become "str" in read.
     */
    private static HashMap<String, String> xcTypeMap = new HashMap<String, String>();

    private static ObjectMapper mapper = new ObjectMapper();
    /**
     * Used by getPriKeyValue to serialize each primary-key value to JSON bytes, so a String and a
     * Number with the same digits hash differently (for example "1" versus 1).
     */
    private static ObjectWriter objectWriter = mapper.writerFor(Object.class);

    static {

        // Only these five input types are treated as numeric or string here; CALENDAR, TIME and
        // TIMER are stored as numbers.
        xcTypeMap.put("TEXTBOX", "str");
        xcTypeMap.put("NUMERIC", "num");
        xcTypeMap.put("CALENDAR", "num");
        xcTypeMap.put("TIME", "num");
        xcTypeMap.put("TIMER", "num");

    }

    /**
     * 収集対象(帳票CD)を取得する
     */
    @Override
    public String getDevice(DeviceValueConfig vConfig) {
        // The report code serves as the collection target name for this value.
        String reportCd = (String) vConfig.getConfig("reportCd");
        return reportCd; // 収集名返却
    }

    /**
     * URL文字列を取得する
     */
    @Override
    public String getUrl(DeviceConfig deviceConfig) {
        // The company code stands in as the URL string the framework asks for; the real server
        // address is read separately from serverUrl in connect.
        String companyCd = deviceConfig.getStrConfig("companyCd");
        return companyCd; // 企業CDをURL扱いにする
    }


    /**
     * 接続リトライ間隔を取得する
     */
    @Override
    public int getConnectRetryTm() {
        // Falls back to 10000 ms when connectRetryTm is not configured.
        Integer connectRetryTime = deviceConfig.getIntConfig("connectRetryTm"); // パラメータから取得
        if (connectRetryTime == null) { // パラメータがnullの場合のみ実行
            connectRetryTime = 10000; // 接続リトライ間隔を10秒に設定
        }
        return connectRetryTime;
    }

    /**
     * データ収集サイクルを取得する
     */
    @Override
    public int getCycleTm() {
        // Starts at 1000 ms and takes the minimum of half of each value's cycle time. For example,
        // cycles of 3000 and 600 give min(1000, 1500, 300) = 300 ms, so the loop runs at least
        // twice per the fastest value's cycle.
        int cycleTm = 1000;
        for(String key : deviceConfig.getDeviceValueMap().keySet()) {
            DeviceValueConfig vConfig = deviceConfig.getDeviceValueConfig(key);
            int tm = vConfig.getCycleTime();

            cycleTm = Math.min(cycleTm, tm / 2);
        }

        // Lower bound of 100 ms. A value cycle of 150 gives 75, which is raised to 100; with no
        // values configured the result stays 1000.
        if (cycleTm <= 100) {
            cycleTm = 100;
        }

        return cycleTm;
    }

    /**
     * プロトコルクラスのパラメータの再読み込みを行う
     */
    @Override
    public void reload(DeviceConfig deviceConfig) throws ProtocolException {
        // パラメータ変更時にパラメータを再注入する
        this.deviceConfig = deviceConfig; // システム内のパラメータ設定を本設定で上書きする

        // Resets each value's next-read interval to its configured cycle time, dropping any
        // backoff that read set after a rate-limit response.
        for(String valueUCd : this.deviceConfig.getDeviceValueMap().keySet()) {
            DeviceValueConfig vConfig = this.deviceConfig.getDeviceValueConfig(valueUCd);
            int cycleTm = vConfig.getCycleTime();
            cycleTmMap.put(valueUCd, cycleTm);
        }
    }

    /**
     * 接続を行う
     */
    @Override
    public void connect() throws ProtocolException {

        // serverUrl and companyCd are cached here and used later by read to build the request URL,
        // so read depends on connect having run once.
        serverUrl = deviceConfig.getStrConfig("serverUrl");
        companyCd = deviceConfig.getStrConfig("companyCd");

        try {
            XcDataProtocolUtil protocolUtil = new XcDataProtocolUtil(deviceConfig);
            XcDataProtocolUtil.XcAuthInfo authInfo = null;
            // Reuses the cached key while it is still valid and only marks the connection up. When
            // authentication returns not authorized, isConnect stays false and no exception is
            // thrown.
            if (authKeyExpire <= System.currentTimeMillis()) {
                authInfo = protocolUtil.getXcAuthInfo();
                if (authInfo.isAuth()) {
                    authKey = authInfo.getAuthKey();
                    userUCd = authInfo.getUserUCd();
                    // 1000 × 60 × 60 = 3,600,000 ms, so the key is treated as valid for one hour
                    // from now.
                    authKeyExpire = System.currentTimeMillis() + (1000L * 60L * 60L);
                    isConnect = true; // 接続完了フラグＯＮ
                }
            } else {
                isConnect = true; // 接続完了フラグＯＮ
            }

        } catch (XcDataProtocolUtilException ex) {
            // Utility errors keep their own code and message; anything else becomes XCGV3-E9999
            // with the exception message.
            throw new ProtocolException(ex.getErrorCode(), ex.getErrorMessage());
        } catch (Exception ex) {
            throw new ProtocolException("XCGV3-E9999", ex.getMessage());
        }
    }

    /**
     * 終了処理を行う
     */
    @Override
    public void close() throws ProtocolException {
        // クローズ処理
        isConnect = false; // 接続完了フラグ削除
    }

    /**
     * 接続状態の判定を行う
     */
    @Override
    public boolean isConnect() throws ProtocolException {
        return isConnect;
    }

    /**
     * データを取得する
     * params
     *  isTest = 画面のテスト時、trueが設定される 
     * 
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object read(DeviceValueConfig vConfig, ProtocolReadParams params) throws ProtocolException {

        // Sends one POST per call for the value's report and returns the converted result map.
        // Errors are split between an inner try, which handles response parsing, and an outer try,
        // which handles authentication, request building and the HTTP call itself.
        Object result = null;

        String valueUCd = vConfig.getValueUCd();
        String reportCd = vConfig.getStrConfig("reportCd");

        try {

            // Same hourly key refresh as connect, so a long-running read loop reauthenticates
            // without a new connect call.
            if (authKeyExpire <= System.currentTimeMillis()) {
                XcDataProtocolUtil protocolUtil = new XcDataProtocolUtil(deviceConfig);
                XcDataProtocolUtil.XcAuthInfo authInfo = protocolUtil.getXcAuthInfo();
                if (authInfo.isAuth()) {
                    authKey = authInfo.getAuthKey();
                    userUCd = authInfo.getUserUCd();
                    authKeyExpire = System.currentTimeMillis() + (1000L * 60L * 60L);
                }
            }

            //  バイナリデータ要求フラグ
            String requestBinaryData = vConfig.getStrConfig("requestBinaryData");

            // Uses the serverUrl cached by connect, not the current config. For example, serverUrl
            // "X/" and companyCd "C001" give "X/app/C001/xciot/iot1000", so serverUrl is expected
            // to end with a slash.
            String serverUrl = this.serverUrl + "app/" + companyCd
                    + "/xciot/iot1000";

            HttpClientParams httpParams = new HttpClientParams();
            httpParams.setRequestUrl(serverUrl);

            // プロキシ設定
            String useProxy = deviceConfig.getStrConfig("useProxy");
            // Proxy settings apply only when useProxy is exactly "1". Credentials are set only
            // when a proxy user is configured.
            if ("1".equals(useProxy)) {
                String proxyAddr = deviceConfig.getStrConfig("proxyAddr");
                int proxyPortNo = (int) deviceConfig.getIntConfig("proxyPortNo");
                String proxyUserCd = deviceConfig.getStrConfig("proxyUserCd");
                String proxyPassword = deviceConfig.getStrConfig("proxyPassword");
                httpParams.setUseProxy(true);
                httpParams.setProxyHostName(proxyAddr);
                httpParams.setProxyPortNo(proxyPortNo);
                if (proxyUserCd != null) {
                    httpParams.setProxyUserName(proxyUserCd);
                    httpParams.setProxyPassword(proxyPassword);
                }
            }

            // timestamp is a configured start point. requestId is the progress value that
            // readComplete writes back after each successful read.
            Long timestamp = (Long) vConfig.getLongConfig("timestamp");

            Long requestId = (Long) vConfig.getLongValue("requestId"); 

            // メソッド設定
            httpParams.setMethod("POST");

            // XC取得情報のJSON文字列REQUEST
            Map<String, Object> requestMap = new HashMap<String, Object>(); // POST 用のデータ
            requestMap.put("companyCd", companyCd);
            // "action" asks for entry records. getBinary uses "binary" on the same endpoint to
            // fetch a photo's data.
            requestMap.put("type", "action"); // action 実稼働　　binary 画像などの実態
            requestMap.put("version", 1000); // version
            requestMap.put("userUCd", userUCd);
            requestMap.put("authKey", authKey);
            requestMap.put("reportCd", reportCd);
            if ("1".equals(requestBinaryData)) {
                requestMap.put("enablePhotoField", 1);
            }
            // A configured timestamp takes precedence and sends entryDate. Otherwise the request
            // sends id, starting at 0 when no progress has been recorded yet.
            if (timestamp != null) {
                requestMap.put("entryDate", timestamp);
            } else {
                if (requestId == null) {
                    requestId = 0L;
                }
                requestMap.put("id", requestId);
            }
            httpParams.addEntryJson("jsonString", requestMap);

            // 要求送信
            byte[] bytes = HttpClient.requestMethod(httpParams);

            // Every failure while interpreting the response is mapped to a ProtocolException code
            // by the catch blocks at the end of this try.
            try {

                // 文字列変換
                String strJson = new String(bytes, "UTF-8");

                // 変換
                Map<String, Object> map = (Map<String, Object>) JsonUtils.toMap(strJson);
                String status = (String) map.get("status");

                // 実行回数・実行間隔エラーの場合、次回の読み込み間隔を変更する
                if ("ERR-NUM-OF-EXEC".equals(status) || "ERR-EXEC-INTERVAL".equals(status)) {
                    // Backoff after a rate-limit status: a third of the cycle plus a random part
                    // of up to the same amount. A 3000 ms cycle gives 1000 plus 0–999, so the next
                    // read comes in 1000–1999 ms. The backoff is set before
                    // checkXCOptionErrCdThrow, so it survives the exception.
                    int cycleTm = vConfig.getCycleTime() / 3;
                    cycleTmMap.put(valueUCd, cycleTm + (int) ((float) cycleTm * Math.random()));
                }

                // Lets the utility raise its own error for the response before the status checks
                // below.
                XcDataProtocolUtil.checkXCOptionErrCdThrow(map);

                // Read before the status checks, so a response without a version fails on the cast
                // and is reported as a format error (XCGV3-E0202).
                int version = (int) map.get("version");
                if ("ERR-REPORT".equals(status)) {
                    throw new SecurityException("帳票が存在しません。");
                }
                if ("ERR-ACL".equals(status)) {
                    throw new SecurityException("帳票の閲覧権限がありません。");
                }
                if ("ERR-DB".equals(status)) {
                    throw new SecurityException("予期せぬデータ取得異常。");
                }
                // ERR-REPORT, ERR-ACL and ERR-DB surface as warnings through SecurityException;
                // any other non-OK status, or a version of 2000 or more, is a format error.
                if (!"OK".equals(status)) {
                    throw new Exception("応答ステータス異常");
                }
                if (version >= 2000) {
                    throw new Exception("応答データバージョン不一致異常");
                }

                // actions is the list of entry records, reports maps reportUCd to that report's
                // field definitions, and node is optional collection metadata.
                List<Object> actions = (List<Object>) map.get("actions");
                Map<String, Object> reports = (Map<String, Object>) map.get("reports");
                Map<String, Object> node = (Map<String, Object>) map.get("node");
                if (actions == null) {
                    throw new Exception("実績データ異常");
                }
                if (reports == null) {
                    throw new Exception("帳票データ異常");
                }

                // actions の中の最小IDを取得する
                Long minId = null;

                //------------------------
                // バイナリ探し
                //------------------------
                LinkedHashMap<String, String> binaryResultMap = new LinkedHashMap<>();
                // When photos are requested, a first pass gathers the PHOTOBOX fields whose values
                // are strings (the fieldKey used by getBinary). A second pass downloads each one
                // and converts it to PNG.
                if ("1".equals(requestBinaryData)) {
                    LinkedHashMap<String, String> imageKeyMap = new LinkedHashMap<>();
                    for(Object actionObject : actions) {
                        if (actionObject instanceof Map == false) {
                            continue;
                        }
                        Map<String, Object> actionMap = (Map<String, Object>) actionObject;
                        String reportUCd = (String) actionMap.get("reportUCd");
                        Long id = toLong(actionMap.get("id"));
                        if (minId == null) {
                            minId = id;
                        }
                        minId = Math.min(minId, id);
    
                        // 画像のkeyを探す
                        Map<String, Object> reportMap = (Map<String, Object>) reports.get(reportUCd);
                        // A field counts only when the action's report defines it. Keys such as id
                        // or trxCd have no field definition and are skipped by the null check.
                        Set<String> keySet = actionMap.keySet();
                        for(String fieldName : keySet) {
                            Map<String, Object> fieldMap = (Map<String, Object>) reportMap.get(fieldName);
                            if (fieldMap == null) {
                                continue;
                            }
                            String fieldType = (String) fieldMap.get("fieldType");
                            Object fieldValue = actionMap.get(fieldName);
                            // Non-photo fields and photo fields whose value is not a String are
                            // skipped, so only string keys are sent to getBinary.
                            if("PHOTOBOX".equals(fieldType) == false) { // 画像項目以外
                                continue;
                            }
                            if (fieldValue instanceof String == false) { // キャストできないものはバイナリーじゃない
                                continue;
                            }
                            imageKeyMap.put(fieldName, (String) fieldValue); // 画像型を発見した場合
                        }
                    }

                    //-----------------------
                    // バイナリデータ取得
                    //-----------------------
    
                    for(String fieldName : imageKeyMap.keySet()) {
                        // One binary request per distinct field name, in the order the fields were
                        // first found.
                        String key = imageKeyMap.get(fieldName);

                        // Errors from getBinary propagate as ProtocolException and are rethrown
                        // unchanged by the inner catch.
                        Map<String, Object> binaryMap = getBinary(deviceConfig, key);
                        XcDataProtocolUtil.checkXCOptionErrCdThrow(binaryMap);
    
                        String binStatus = (String) binaryMap.get("status");
                        int binVersion = (int) binaryMap.get("version");
                        String fileName = (String) binaryMap.get("fileName");
                        String value = (String) binaryMap.get("value"); // データ部
                        toLong(binaryMap.get("length")); // バイナリーレングス
    
                        if (!"OK".equals(binStatus)) {
                            throw new Exception("応答ステータス異常");
                        }
                        if (binVersion >= 2000) {
                            throw new Exception("応答データバージョン不一致異常");
                        }
    
    
                        // Parses a data URL. For "data:image/png;base64,AAAA", values[0] is
                        // "data:image/png", which becomes mimeType "image/png", and b64s[1] is
                        // "AAAA", which is decoded to the image bytes.
                        String[] values = value.split(";");
                        String[] b64s = value.split("base64,");
                        String mimeType = values[0];
                        mimeType = mimeType.replace("data:", "");
                        String b64Str = b64s[1];
                        byte[] imageBytes = Base64.decodeBase64(b64Str);
    
                        // Any failure inside this block, including decoding or the file write, is
                        // replaced by a message naming only the field.
                        try (ByteArrayInputStream bais = new ByteArrayInputStream(imageBytes);) {

                            // ファイル出力
                            String writeFileName = fileName.replaceAll("\\.", "_") + ".jpg";
                            // The file name has every dot replaced by an underscore and ".jpg"
                            // appended, so "a.b.png" becomes "a_b_png.jpg" in the directory
                            // configured as xciot.path.xcdata.
                            File outputfile = new File(XCAppManager.getInstance().getAppConfig("xciot.path.xcdata"), writeFileName);

                            byte[] fileBytes = null;
    
                            // JPEG, PNG and bitmap data are decoded with ImageIO and re-encoded as
                            // PNG; SVG is rasterized through Batik.
                            if (("image/jpeg".equals(mimeType)) ||
                                ("image/png".equals(mimeType)) ||
                                ("image/bitmap".equals(mimeType))) {
                                //----------------------------------
                                // PNG形式に変換
                                //----------------------------------
                                BufferedImage bImage = ImageIO.read(bais);
                                bImage.flush();
    
                                // ResultWriting
                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                ImageOutputStream imageOut= new MemoryCacheImageOutputStream(out);

                                // Takes the first PNG writer that ImageIO registers; next() throws
                                // if none is available.
                                ImageWriter writeImage = ImageIO.getImageWritersByFormatName("png").next();
                                ImageWriteParam writeParam = writeImage.getDefaultWriteParam();
                                writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                                // Quality 1 is the top of the 0–1 range.
                                writeParam.setCompressionQuality(1); // 画質を調整（0～1の間で指定）
                    
                                writeImage.setOutput(imageOut);
                                writeImage.write(null, new IIOImage(bImage, null, null), writeParam);
                                writeImage.dispose();

                                // The stream is flushed before toByteArray so the cached image
                                // data has reached the byte array.
                                imageOut.flush();
                                fileBytes = out.toByteArray();

                                imageOut.close();
                                out.close();
    
                            } else if ("image/svg+xml".equals(mimeType)) {
                                //----------------------------------
                                // SVGをPNGに変換
                                //----------------------------------
                                fileBytes = XcDataProtocol.convertSVG2PNG(imageBytes); // SVG形式をPNG形式に変換する
    
                            }
    
                            // bs64変換
                            String binaryResultB64 = "data:image/png;base64," + Base64.encodeBase64String(fileBytes);
                            // Whatever the source type, the value is labeled as a PNG data URL,
                            // keyed by field name.
                            binaryResultMap.put(fieldName, binaryResultB64);
    
                            // The converted bytes are also written to disk, replacing any file of
                            // the same name.
                            FileUtils.writeByteArrayToFile(outputfile, fileBytes);    
                        } catch (Exception ex) {
                            throw new Exception("画像[" + fieldName + "]の変換に失敗しました。");
                        }
                    }
                }

                //------------------------------------------
                // 収集情報の詳細を取得する
                // → 違う収集情報を指定された場合にエラーにする
                //------------------------------------------
                String nodeUCd =  null;
                // Guards against a report code being reused. The first successful read stores
                // nodeUCd through readComplete, and any later response whose nodeUCd differs
                // raises XCGV3-E0204 until the stored data is cleared.
                if (node != null && node instanceof Map == true) {
                    String nodeUCd1 = (String) node.get("nodeUCd");
                    String nodeUCd2 = (String) vConfig.getValue("nodeUCd"); // 管理用のnodeUCd

                    // A null stored nodeUCd means no read has completed yet, so any node is
                    // accepted.
                    if (nodeUCd2 != null) { // 初回はnullとする（設定値）
                        if (!nodeUCd2.equals(nodeUCd1)) {
                            throw new ProtocolWarnException("XCGV3-E0204", "帳票[" + reportCd + "]が同じ番号で再利用されています。データを削除して最初から取得を行ってください。(" + vConfig.getValueName() + ")");    
                        }
                    }
                    // Passed on in the result so readComplete can record it on first success.
                    nodeUCd = nodeUCd1;
                }

                //-----------------------
                // 独自JSON取得
                //-----------------------

                // 固定項目の型情報
                ColumnsMap fields = new ColumnsMap();
                // Column types for the fixed keys of every action, used when no dataConvertJson is
                // configured.
                fields.put("id", "num");
                fields.put("trxCd", "str");
                fields.put("enable", "num");
                fields.put("reportCd", "str");
                fields.put("reportUCd", "str");
                fields.put("entryTimestamp", "num");
                fields.put("actionCd", "str");
                fields.put("title", "str");

                // reports の帳票から型情報を収集する
                for(String reportUCd : reports.keySet()) {
                    // Fields from all reports go into one map, so a field name shared by two
                    // reports keeps the type of the last report seen.
                    Map<String, Object> reportMap = (Map<String, Object>) reports.get(reportUCd);
                    Set<String> keySet = reportMap.keySet();
                    for(String fieldName : keySet) {

                        Map<String, Object> fieldMap = (Map<String, Object>) reportMap.get(fieldName);
                        if (fieldMap == null) {
                            continue;
                        }

                        String fieldType = (String) fieldMap.get("fieldType");

                        // Unknown or missing fieldType defaults to "str".
                        String type = xcTypeMap.get(fieldType);
                        if (type == null || type.length() == 0) {
                            // 未発見は文字列
                            type = "str";
                        }
                        fields.put(fieldName, type);
                    }
                }

                //--------------------------------
                // 変換作業２
                // 変換設定値があるかどうかで分岐して処理をマップする
                //--------------------------------

                LinkedHashMap<String, Object> resultMap = null;
                // Without a conversion definition the actions are wrapped with the field types
                // here. With one, the raw response is copied so convertRecord can read its actions
                // and reports.
                String dataConvertJson = vConfig.getStrConfig("dataConvertJson");
                if (dataConvertJson == null || dataConvertJson.length() == 0) {
                    // データ変換情報がない場合
                    resultMap = resultMap(fields, actions);
                } else {
                    // データ変換設定がある場合
                    // 応答をそのまま渡し、convertRecord()で変換する
                    resultMap = new LinkedHashMap<>();
                    // Shallow copy of the parsed response; the nested lists and maps are shared
                    // with it.
                    for(String key: map.keySet()) {
                        resultMap.put(key, map.get(key));
                    }
                }

                // The binary key is added only when at least one photo was converted.
                if (binaryResultMap.size() != 0) {
                    resultMap.put("binary", binaryResultMap); // バイナリ情報を転用する 
                }

                // When no conversion is configured, convertRecord returns this map unchanged.
                result = convertRecord(vConfig, resultMap); // エンコード変換

                // テストではない場合はnodeUCdを設定する
                if (params == null || (params.get("isTest") instanceof Boolean == false) || (Boolean) params.get("isTest") == false) {
                    // nodeUCd is attached only outside a test call (isTest missing, not a Boolean,
                    // or false), so a screen test never stores a node through readComplete.
                    if (result instanceof Map) {
                        Map<String, Object> result2 = (Map<String, Object>) result;
                        result2.put("nodeUCd", nodeUCd); // nodeUCdはXcDataProtocol独自項目
                    }
                }

                // 時間調整(正常な値の場合は通常通りを設定する)
                int cycleTm = vConfig.getCycleTime();
                // A successful read restores the normal interval, cancelling any backoff set by an
                // earlier rate-limit response.
                cycleTmMap.put(valueUCd, cycleTm);

            } catch (SecurityException ex) {
                // Report-level errors become warnings (E0203). Utility errors keep their own code;
                // anything else becomes a format error (E0202) carrying the original message.
                throw new ProtocolWarnException("XCGV3-E0203", "帳票データの取得異常(" + ex.getMessage() + ")");
            } catch (ProtocolException ex) {
                throw ex;
            } catch (XcDataProtocolUtilException ex) {
                throw new ProtocolException(ex.getErrorCode(), ex.getErrorMessage());
            } catch (Exception ex) {
                throw new ProtocolException("XCGV3-E0202", "応答データのフォーマット異常(" + ex.getMessage() + ")");
            }
        } catch (ProtocolException ex) {
            throw ex;
        } catch (Exception ex) { // 収集固有のエラー
            // Errors before the response arrives, mainly from the HTTP call: an ExecutionException
            // is fatal (E0200), and anything else is a warning (E0201).
            if (ex instanceof ExecutionException) {
                throw new ProtocolFatalException("XCGV3-E0200", "データが取得できません。("  + vConfig.getValueName() + "):" + ex.getMessage());    
            }
            // それ以外は警告
            throw new ProtocolWarnException("XCGV3-E0201", "データが取得できません。" + "("  + vConfig.getValueName() + "):" + ex.getMessage());    
        }
        // Null only if no exception was thrown and no result was built, which the shown paths do
        // not produce.
        return result;
    }

    /**
     * データ形式を取得する
     */
    @Override
    public EnumDataType getDataType(DeviceValueConfig vConfig, ProtocolReadParams params) throws Exception {
        // 独自のデータ変換定義が登録されているかどうかで判定
        String dataConvertJson = vConfig.getStrConfig("dataConvertJson");
        // Both branches return TYPE_RECORD.
        if (dataConvertJson == null || dataConvertJson.length() == 0) {
            // データ変換情報がない場合
            return EnumDataType.TYPE_RECORD;
        } else {
            // データ変換設定がある場合
            return EnumDataType.TYPE_RECORD;
        }
    }

    /**
     * 読み込み完了時の処理を行う
     */
    @Override
    public void readComplete(DeviceValueConfig vConfig, ProtocolReadParams params, Object result) throws ProtocolException {
        
        // 独自のデータ変換定義が登録されているかどうかで判定
        String dataConvertJson = vConfig.getStrConfig("dataConvertJson");
        // Records progress after a successful read. The highest id among the result records
        // becomes the next requestId, and 0 (no records) leaves the stored progress unchanged.
        Long requestId = null;
        Long maxId = 0L;

        // 収集情報の関連付けを行う
        String nodeUCd;
        // nodeUCd is present only when read attached it outside a test call; otherwise it is null.
        if (result instanceof Map) {
            Map<String, Object> resultMap = (Map<String, Object>) result;
            nodeUCd = (String) resultMap.get("nodeUCd");
        } else {
            nodeUCd = null;
        }

        // Both branches take the maximum id over getResultRecords. For ids 5, 9 and 7, requestId
        // becomes 9, and the next read asks from id 9.
        if (dataConvertJson == null || dataConvertJson.length() == 0) {
            // データ変換情報がない場合
            List<Map<String, Object>> actionList = (List<Map<String, Object>>) getResultRecords(result);
            for(int i = 0; actionList != null && i < actionList.size(); i++) {
                Map<String, Object> action = (Map<String, Object>) actionList.get(i);
                Long id = (Long) toLong(action.get("id"));
                maxId = Math.max(maxId, id);
            }
            requestId = maxId;
        } else {
            // データ変換設定がある場合
            if (result instanceof Map) {
                List<Map<String, Object>> actionList = (List<Map<String, Object>>) getResultRecords(result);
                for(int i = 0; actionList != null && i < actionList.size(); i++) {
                    Map<String, Object> record = (Map<String, Object>) actionList.get(i);
                    Long id = (Long) toLong(record.get("id"));
                    maxId = Math.max(maxId, id);
                }
                requestId = maxId;
            }
        }

        // 最大値があれば記録  
        if (requestId != null && vConfig != null && requestId != 0L) {
            // Failures while saving progress are printed and swallowed, so the read still counts
            // as complete and the next read repeats from the old requestId.
            try {
                final Long writeRequestId = requestId;
                final DeviceManager devMng = DeviceManager.getInstance();
                XCFileLockManager lockMng = XCFileLockManager.getInstance();
                String configUCd = this.deviceConfig.getConfigUCd();
                File configFile = devMng.getConfigFile(configUCd);
                // Takes an exclusive lock file next to the device config, so concurrent writers do
                // not overwrite each other's changes.
                lockMng.exclusiveLock(configFile.getAbsolutePath() + ".lock", true, 0, () ->{

                    // Rereads the config file inside the lock and changes only this value's
                    // entries, so other edits made to the file since loading are kept.
                    DeviceConfig devCnf = devMng.readDeviceConfig(this.deviceConfig.getConfigUCd()); // 最新のデータ取得

                    DeviceValueConfig vCfg = devCnf.getDeviceValueConfig(vConfig.getValueUCd());
                    vCfg.setValue("requestId", writeRequestId);

                    // The in-memory config is updated as well, so the next read uses the new
                    // requestId without a reload.
                    vConfig.setValue("requestId", writeRequestId); // 進捗状態の更新

                    // 最初の取得の場合、記録する
                    if (vCfg.getValue("nodeUCd") == null) {
                        // nodeUCd is written only on the first recording. Later mismatches are
                        // caught by the check in read, not overwritten.
                        vCfg.setValue("nodeUCd", nodeUCd);
                        vConfig.setValue("nodeUCd", nodeUCd);
                    }

                    // 最新の値を記録する
                    devMng.writeDeviceConfig(devCnf); // 進捗状態の更新
                    // The written config is returned as the lock callback's result.
                    return devCnf;
                });
            } catch (Exception e) {
                // Any exception from locking or from the file read and write ends here.
                e.printStackTrace();
            }
        }
    }

    /**
     * コマンド実行を行う
     */
    @Override
    public void executeCommand(ProtocolCommand command) throws Exception {
        Object result = null;
        // "test" and "getId" both perform a normal read with the command's params. Any other
        // command sets a null result.
        if ("test".equals(command.getCommand())) {
            DeviceValueConfig vConfig = (DeviceValueConfig) command.getParamValue(); // コンフィグ設定
            result = read(vConfig, command.getParams());
        } else if ("getId".equals(command.getCommand())) {
            DeviceValueConfig vConfig = (DeviceValueConfig) command.getParamValue(); // コンフィグ設定
            result = read(vConfig, command.getParams());
        }
        command.setResult(result);// 結果設定
    }

    /**
     * リード時の次のリード時間を取得する
     */
    @Override
    public Integer getNextCycleTm(String valueUCd) {
        // Null for a value that reload has not registered.
        Integer v = cycleTmMap.get(valueUCd);
        return v;
    }

    /**
     * convertRecordConverter
     * 変換JSON(dataConvertJson)の columns / records 定義に従い、
     * actions を変換後の行レコードに変換する。
     * 変換JSONが設定されていない場合は resultMap をそのまま返す。
     */
    @SuppressWarnings("unchecked")
    private Object convertRecord(DeviceValueConfig vConfig, LinkedHashMap<String, Object> resultMap) throws Exception {

        // With a dataConvertJson, each action is expanded into one row per records entry, with
        // columns defined by the columns list. The output keeps the same wrapped shape that
        // resultMap builds.
        String dataConvertJson;
        List<Map<String, Object>> actionList = (List<Map<String, Object>>) resultMap.get("actions");
        Map<String, Object> reportMap = (Map<String, Object>) resultMap.get("reports");

        //--------------------------------
        // 変換ステップ１（収集情報の変換）
        // 変換列、変換行の定義を追加する
        //--------------------------------

        dataConvertJson = vConfig.getStrConfig("dataConvertJson");
        // Without a definition the input map is returned unchanged, which is what read relies on
        // in its no-conversion branch.
        if (dataConvertJson != null && dataConvertJson.length() != 0) {
            if (resultMap == null || resultMap.size() == 0) {
                return resultMap;
            }
    
            // 列定義
            LinkedHashMap<String, Column> convColumnMap = new LinkedHashMap<>();

            // 行定義
            ArrayList<Record> convRecordArray = new ArrayList<>();

            // The definition is parsed on every call; columns and records must both be present as
            // lists.
            Map<String, Object> convertMap = (Map<String, Object>) JsonUtils.toMap(dataConvertJson);
            List<Map<String, Object>> columns = (List<Map<String, Object>>) convertMap.get("columns"); // convertJsonColumn
            List<Map<String, Object>> records = (List<Map<String, Object>>) convertMap.get("records");    // convertJsonValue

            // 列情報の解析
            for(Map<String, Object> column : columns) {
                Column col = new Column(column); // 列情報として解析する

                // 列名の重複は不可
                if (convColumnMap.get(col.name) != null) {
                    // Column names must be unique; the first duplicate stops the whole conversion.
                    throw new Exception("項目名[" + col.name + "]が重複しています。");
                }
                convColumnMap.put(col.name, col);
            }
            
            // 行情報の解析
            for(Map<String, Object> record : records) {
                // Each records entry maps an output column name to a spec that RecordColumn reads
                // into fieldName or fieldValue.
                Record rec = new Record();
                for(String columName : record.keySet()) {
                    Map<String, Object> recordColumn = (Map<String, Object>) record.get(columName);
                    RecordColumn col = new RecordColumn(columName, recordColumn);
                    rec.add(col);
                }
                convRecordArray.add(rec);
            }
            
            // ---------------
            // 変換処理する
            // ---------------
            ArrayList<Object> array = new ArrayList<>();
            // Rows are produced per action × per record definition: 3 actions and 2 record entries
            // yield 6 rows.
            for(Map<String, Object> action : actionList) {

                // 基本情報を取得する
                String trxCd = (String) action.get("trxCd");
                Integer enable = (Integer) action.get("enable");
                Long timestamp = (Long) action.get("entryTimestamp");

                // 変換処理
                for (Record record : convRecordArray) {

                    // entryMap is unused; all row data goes into recordMap.
                    LinkedHashMap<String, Object> entryMap = new LinkedHashMap<>();
                    LinkedHashMap<String, Object> recordMap = new LinkedHashMap<>(); // 変換列の列名セット
                    
                    // Each row starts with the action's enable flag; a missing primary-key value
                    // below overrides it with 0.
                    recordMap.put("enable", enable);

                    for (RecordColumn recCol : record.array) {
                        Object value = null;

                        // When a spec has both a field name and a constant, the constant wins
                        // because it is assigned second.
                        if (recCol.fieldName != null) { // 項目値の取得
                            value = action.get(recCol.fieldName);
                        }

                        if (recCol.fieldValue != null) { // 定数の取得
                            value = recCol.fieldValue; // 固定値を取得する
                        }

                        // Every record column must name a declared column, or conversion fails.
                        Column col = convColumnMap.get(recCol.columnName);
                        if (col == null) {
                            throw new Exception("項目名[" + recCol.columnName + "]異常");
                        }

                        // 主キーの値がない場合は無効とする
                        if (col.isPriKey && value == null) {
                            // A row with any null primary-key value is marked disabled, and
                            // getWriteObject skips it.
                            recordMap.put("enable", 0);                    
                        }

                        recordMap.put(recCol.columnName, value);
                        
                    }

                    // id, trxCd and entryTimestamp are always copied from the action, after the
                    // mapped columns, so a mapped column with one of these names is overwritten.
                    recordMap.put("id", toLong(action.get("id")));
                    recordMap.put("trxCd", trxCd);
                    recordMap.put("entryTimestamp", timestamp);

                    // 一意のデータIDは主キーから作成する 
                    BigInteger pKey = getPriKeyValue(recordMap, convColumnMap);

                    // insert
                    recordMap.put("rowId", Base64.encodeBase64URLSafeString(pKey.toByteArray()));
                    // Before being added, each row gets a rowId: the SHA-256 of its primary-key
                    // values, as URL-safe Base64. Identical key values in different actions give
                    // the same rowId.
                    array.add(recordMap);
                }
            }

            // 列ごとの型情報を作成する
            ColumnsMap fields = new ColumnsMap();
            // Output column types come from the column definitions only, not from the report field
            // types.
            if (convColumnMap != null) {
                for(String columnName : convColumnMap.keySet()) {
                    Column column = convColumnMap.get(columnName);
                    fields.put(columnName, column.type);
                }
            }

            // Wraps the converted rows with their column types, the same way the no-conversion
            // path wraps actions.
            return resultMap(fields, array);
        } else {
            // データ変換情報がない場合
            return resultMap;
        }
    }

    /**
     * Hashes the primary-key columns in column-definition order, so changing that order changes
     * every rowId.
     */
    private static BigInteger getPriKeyValue(LinkedHashMap<String, Object> recordMap, LinkedHashMap<String, Column> convColumnMap) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.reset();

        for(String columnName : convColumnMap.keySet()) {
            Column col = convColumnMap.get(columnName);
            if (col.isPriKey == false) {
                continue;
            }
            Object value = recordMap.get(columnName);
            // Each String or Number is hashed as its JSON form followed by a fixed separator, so
            // "ab"+"c" and "a"+"bc" hash differently.
            if (value instanceof String || value instanceof Number) {

                byte[] bytes = objectWriter.writeValueAsBytes(value);
                // A null value adds no bytes. It also adds no separator, so a null key column
                // contributes nothing to the hash.
                digest.update(bytes);
                // 値の区切り
                digest.update(new byte[] {0,0,0,0,-1,-1,-1,-1,0,0});
            } else if (value == null) {
                // Other types such as lists or maps are rejected.
                digest.update(new byte[] {}); // 空のバイト
            } else {
                throw new Exception("項目名[" + columnName + "]の値が想定外です。");
            }
        }

        // The sign argument 1 keeps the number non-negative. toByteArray then yields 32 bytes, or
        // 33 with a leading zero when the top bit is set.
        return new BigInteger(1, digest.digest());
    }

    /**
     * データ収集用のXCDataJsonStoreConfigを取得する
     */
    @Override
    public XCDataJsonStore.XCDataJsonStoreConfig getStoreConfigObject(DeviceValueConfig vConfig, XCDataJsonStore.XCDataJsonStoreConfig config) throws Exception {
        // Indexes trxCd and t, the two key values that getWriteObject sets on every insert record.
        config.setIndexFieldName("idx02", "trxCd");
        config.setIndexFieldName("idx03", "t");
        return config;
    }

    /**
     * 書き出しデータを取得する
     */
    @Override
    public ValueBaseRecord[] getWriteObject(DeviceValueConfig vConfig, Object result, ProtocolReadParams params) throws Exception {

        // Builds store operations from the read result. Without conversion, actions are inserted
        // or deleted by trxCd; with conversion, every trxCd is cleared first and then each enabled
        // row is inserted by rowId.
        String dataConvertJson = vConfig.getStrConfig("dataConvertJson");
        List<Map<String, Object>> actionList;

        ArrayList<ValueBaseRecord> array = new ArrayList<>();

        if (dataConvertJson == null || dataConvertJson.length() == 0) { // 変換設定なし
            actionList = (List<Map<String, Object>>) getResultRecords(result);
            for(Map<String, Object> action : actionList) {

                String trxCd = (String) action.get("trxCd");
                Long timestamp = (Long) action.get("entryTimestamp");
                Integer enable = (Integer) action.get("enable");

                // enable 0 means the entry was disabled at the source, so its trxCd is deleted
                // instead of inserted.
                if (enable == 0) {
                    // 行を削除する
                    ValueDeleteRecord value = new ValueDeleteRecord("trxCd", trxCd);
                    array.add(value);
                } else {
                    LinkedHashMap<String, LinkedHashMap<String, Object>> valueMap = new LinkedHashMap<>();
                    ValueInsertRecord valueRecord = new ValueInsertRecord(new Object[] { trxCd }, valueMap);
                    valueRecord.setKeyValue("trxCd", trxCd);
                    // t holds entryTimestamp as a BigDecimal for the idx03 index.
                    valueRecord.setKeyValue("t", BigDecimal.valueOf(timestamp));

                    // "シート名!項目名" 形式のキーはシート単位にまとめる
                    for(String key : action.keySet()) {
                        Object value = action.get(key);
                        // Splits at the first "!" only. "Sheet1!Qty" goes into sheet Sheet1 as
                        // field Qty; "A!B!C" goes into sheet A as field "B!C"; a key without "!"
                        // becomes a top-level value.
                        String names[] = key.split("\\!", 2);
                        if (names.length == 1) {
                            valueRecord.setKeyValue(key, value);
                        } else {
                            String sheetName = names[0];
                            String fieldName = names[1];
                            LinkedHashMap<String, Object> sheetMap = valueMap.get(sheetName);
                            if (sheetMap == null) {
                                sheetMap = new LinkedHashMap<>();
                                valueMap.put(sheetName, sheetMap);
                            }
                            sheetMap.put(fieldName, value);
                        }        
                    }
                    // The insert record is keyed by trxCd, so each action becomes one row in the
                    // store.
                    array.add(valueRecord);
                }
            }
        } else { // コンバータ対応
            // Any other non-null result type is rejected below; a null result produces no records.
            if (result instanceof LinkedHashMap<?, ?>) {
                List<Map<String, Object>> list = (List<Map<String, Object>>) getResultRecords(result) ;

                // trxCdの一覧を作成する
                LinkedHashMap<String, String> trxMap = new LinkedHashMap<>();
                // The LinkedHashMap collapses duplicate trxCd values while keeping first-seen
                // order.
                for(Map<String, Object> record : list) {
                    String trxCd = (String) record.get("trxCd");
                    trxMap.put(trxCd, trxCd);
                }

                // trxCd データをクリーンにするためにデータを削除する
                for(String trxCd : trxMap.values()) {
                    // The deletes are added before every insert, so rows from an earlier
                    // conversion that no longer appear are removed.
                    array.add(new ValueDeleteRecord("trxCd", trxCd));
                }

                // データを追加する
                for(Map<String, Object> record : list) {
                    String rowId = (String) record.get("rowId");
                    String trxCd = (String) record.get("trxCd");
                    Long timestamp = (Long) record.get("entryTimestamp");
                    Integer enable = (Integer) record.get("enable");

                    // Rows disabled at the source or by a missing primary key are not inserted,
                    // but their trxCd was still deleted above.
                    if (enable == 0) {
                        continue;
                    }

                    // Keyed by rowId, so one action can store several rows.
                    ValueInsertRecord val = new ValueInsertRecord(new Object[] { rowId }, record);
                    val.setKeyValue("trxCd", trxCd);
                    val.setKeyValue("rowId", rowId);
                    val.setKeyValue("t", BigDecimal.valueOf(timestamp));
                    array.add(val);
                }
            } else if(result != null) { // エラーの場合
                // Only a LinkedHashMap result from convertRecord is accepted here.
                throw new Exception(result.getClass().getName() + "が予期せぬ形式です。");
            }
        }
        // Returns deletes and inserts in the order they were added.
        return array.toArray(new ValueBaseRecord[] {});
    }

    /**
     * binary情報を取得する
     * @param deviceConfig
     * @param key
     * @return
     * @throws ProtocolException
     */
    private Map<String, Object> getBinary(DeviceConfig deviceConfig, String key) throws ProtocolException {
        // URLの生成
        String serverUrl = deviceConfig.getStrConfig("serverUrl");
        // Builds the URL from the current config, unlike read, which uses the serverUrl cached by
        // connect; the companyCd in the body comes from the cached field.
        String companyCd = deviceConfig.getStrConfig("companyCd");
        String accessUrl = serverUrl + "app/" + companyCd
                + "/xciot/iot1000";

        // パラメータ送信
        try {

            HttpClientParams params = new HttpClientParams();
            params.setRequestUrl(accessUrl);

            // プロキシ設定
            String useProxy = deviceConfig.getStrConfig("useProxy");
            if ("1".equals(useProxy)) {
                String proxyAddr = deviceConfig.getStrConfig("proxyAddr");
                int proxyPortNo = (int) deviceConfig.getIntConfig("proxyPortNo");
                String proxyUserCd = deviceConfig.getStrConfig("proxyUserCd");
                String proxyPassword = deviceConfig.getStrConfig("proxyPassword");
                params.setUseProxy(true);
                params.setProxyHostName(proxyAddr);
                params.setProxyPortNo(proxyPortNo);
                if (proxyUserCd != null) {
                    params.setProxyUserName(proxyUserCd);
                    params.setProxyPassword(proxyPassword);
                }
            }

            // メソッド設定
            params.setMethod("POST");

            // XC取得情報のJSON文字列REQUEST
            Map<String, Object> binaryMap = new HashMap<String, Object>();

            // Sends the same credentials as read, plus the fieldKey taken from the photo field.
            binaryMap.put("companyCd", this.companyCd);
            binaryMap.put("type", "binary"); // binaryで要求する
            binaryMap.put("version", 1000); // version
            binaryMap.put("userUCd", userUCd);
            binaryMap.put("authKey", authKey);
            // The fieldKey is the string value of a PHOTOBOX field in an action.
            binaryMap.put("fieldKey", key);

            params.addEntryJson("jsonString", binaryMap);

            // 要求送信
            byte[] bytes = HttpClient.requestMethod(params);

            // 文字列変換
            String strLoginJson = new String(bytes, "UTF-8");

            // 変換
            Map<String, Object> binaryResultMap = (Map<String, Object>) JsonUtils.toMap(strLoginJson);

            // The parsed response is returned without checks; read checks its status and version.
            return binaryResultMap;

        } catch (ProtocolException ex) {
            throw ex;
        } catch (Exception ex) {
            // Any failure, including a request error or a JSON parse error, becomes XCGV3-E0001
            // with the config's server URL.
            throw new ProtocolException("XCGV3-E0001", "接続できません。(" + serverUrl + ")");
        }

    }

    /**
     * 帳票の定義情報を取得する 
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getReport(DeviceConfig deviceConfig, DeviceValueConfig vConfig) throws ProtocolException {

        // Fetches the report definition with the cached credentials and returns it with static
        // field entries placed ahead of the report's own entries.
        try {

            XcDataProtocolUtil util = new XcDataProtocolUtil(deviceConfig);
            String reportCd = vConfig.getStrConfig("reportCd");

            // report情報取得
            Map<String, Object> reportMap = util.getReport(reportCd, userUCd, authKey);

            // reports配列
            Map<String, Object> resports = (Map<String, Object>) reportMap.get("reports");

            // その他のフィールド情報を追加する
            LinkedHashMap<String, String[]> fields = new LinkedHashMap<String, String[]>();
            // "S" and "N" mark string and numeric types for the fixed entry columns.
            fields.put("trxCd", new String[] {"S"});
            fields.put("enable", new String[] {"N"});
            fields.put("reportCd", new String[] {"S"});
            fields.put("reportUCd", new String[] {"S"});
            fields.put("reportName", new String[] {"S"});
            fields.put("entryUserCd", new String[] {"S"});
            fields.put("entryUserName", new String[] {"S"});
            fields.put("entryTimestamp", new String[] {"N"});
            fields.put("actionCd", new String[] {"S"});
            fields.put("title", new String[] {"S"});

            // 既存のresportsと結合する
            LinkedHashMap<String, Object> resultMap = new LinkedHashMap<String, Object>();
            // Each static entry is a small map with name, tag STATIC and typ.
            for(String key : fields.keySet()) {
                String values[] = fields.get(key);
                LinkedHashMap<String, String> field = new LinkedHashMap<>();
                field.put("name", key);
                field.put("tag", "STATIC");
                field.put("typ", values[0]);
                resultMap.put(key, field);
            }
            // Report entries come second. One that shares a static name replaces its value but
            // keeps its earlier position, because LinkedHashMap preserves insertion order on a
            // re-put.
            for(String key : resports.keySet()) { // reportsループ
                resultMap.put(key, resports.get(key));
            }
            reportMap.put("reports", resultMap);

            return reportMap;

        } catch (XcDataProtocolUtilException ex) {
            throw new ProtocolException(ex.getErrorCode(), ex.getErrorMessage());
        } catch (Exception ex) {
            throw new ProtocolException("XCGV3-E0001", "接続できません。(" + serverUrl + ")");
        }
    }

    /**
     * Objectの型を判別し、Longに変換を行う
     * @param value
     * @return
     */
    private static Long toLong(Object value) {
        // Only Integer and Long are converted. Any other type, or null, returns null.
        if (value instanceof Integer) {
            Integer intVal = (Integer) value;
            return intVal.longValue();
        } else if (value instanceof Long) {
            Long lngVal = (Long) value;
            return lngVal.longValue();
        }
        return null;
    }

    /**
     * Rasterizes SVG bytes to PNG bytes with Batik. On any failure it prints the stack trace and
     * returns null.
     */
    public static byte[] convertSVG2PNG(byte[] bytes) {

        byte[] results = null;

        try (InputStream istream = new ByteArrayInputStream(bytes);
             ByteArrayOutputStream ostream = new ByteArrayOutputStream(); ){

            //TranscoderInput、TranscoderOutputはSVG形式変換⇒PNG形式変換用のIO設定クラスです。
            TranscoderInput input = new TranscoderInput(istream);
            TranscoderOutput output = new TranscoderOutput(ostream);

            PNGTranscoder t = new PNGTranscoder();
            // External resources referenced by the SVG are not loaded during transcoding.
            t.addTranscodingHint(PNGTranscoder.KEY_ALLOW_EXTERNAL_RESOURCES, Boolean.FALSE);
            t.transcode(input, output);

            ostream.flush();
            results = ostream.toByteArray();

            ostream.close();
            istream.close();

        } catch (Exception ex) {
            // The exception is not rethrown, so callers must handle a null result.
            ex.printStackTrace();
        }

        return results;
    }

}
