/*
 * Reads plugin JAR archives in three ways: it lists the JDBC driver class names registered in the
 * archive, checks whether a manifest is present, and fills an XCPluginJar record from the
 * top-level xcplugin.json entry. copyCustomLibs and getPluginJson parse the core JSON fields the
 * same way. copyCustomLibs then makes a second scan of the entries that writes bundled .jar files
 * under META-INF/libs into a target folder and Base64-encodes the icon entry named in the JSON.
 * That scan must come after the JSON pass, because the icon name is only known once the JSON is
 * parsed. Each method opens its own JarFile in try-with-resources, so the archive is closed on
 * return or on error, and exceptions reach the caller unchanged.
 */
package jp.co.sysarex.apl.common.utils;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;
import org.apache.tomcat.util.codec.binary.Base64;

/**
 * JARファイル(プラグイン)関連のユーティリティクラス.
 *
 */
public class JarFileUtils {

    /**
     * プラグインJAR構成情報.
     */
    public static class XCPluginJar implements Serializable {

        /** シリアルバージョンID */
        private static final long serialVersionUID = 2981856572600772625L;

        /**
         * コンストラクタ.
         */
        public XCPluginJar() {
        }

        /** プラグインファイル */
        public File file = null;

        /** プラグイン形式バージョン */
        public int pluginVersion = 0;

        /** プラグインコード */
        public String pluginCd = null;

        /** プラグインバージョン */
        public int version = 0;

        /** 優先度 */
        public int priority = 1000;

        /** JARファイル名 */
        public String jarFileName = null;

        /** 名称 */
        public String title = null;

        /** 依存ライブラリ(JARファイル配列) */
        public File[] libFiles = new File[0];

        /** 提供サービス(クラス名リスト) */
        public String[] serviceClassNameList = null;

        /** 提供サービス(クラス参照リスト) */
        public Class<?>[] serviceClassList = null;

        /** デバイスプロトコル */
        public boolean isDevice = false;

        /** 転送ポリシー */
        public boolean isForward = false;

        /** 読み込み済みフラグ */
        public boolean isLoadSuccess = false;

        /** 読み込みエラーメッセージ */
        public String loadErrorMessage = null;

        /** プラグインアイコン画像 BASE64文字列 */
        public String pluginImageBase64 = null;

        /** スタンドアロンパッケージ利用有り/なし区分 */
        public boolean isPackageUpdate = false;

        /** 顧客カスタマイズパッケージ利用有り/なし区分 */
        public boolean isCustomize = false;

        /** 最少対応プラットフォームバージョン */
        public int xccCoreVersionMin = 0;

    };

    /**
     * JDBCドライバクラス(JARファイルから読み込んだプラグイン用).
     *
     * @param file JARファイル
     * @return JDBCドライバクラス(Javaパッケージ経路)配列
     * @throws Exception 入出力操作エラー
     */
    public static String[] getJdbcDriverNames(File file) throws Exception {

        // Try-with-resources closes the archive whether the scan returns or throws, and the catch
        // only rethrows, so callers receive the original exception.
        try (JarFile xcpluginFile = new JarFile(file)) {

            Enumeration<JarEntry> entries = xcpluginFile.entries();

            // ドライバクラス名
            ArrayList<String> classArray = new ArrayList<String>();

            // The loop does not stop at the match, so every entry of the archive is visited before
            // the result is built.
            while (entries.hasMoreElements()) {
                JarEntry jarEntry = (JarEntry) entries.nextElement();

                // エントリ取得
                String entryName = jarEntry.getName();

                // Only the JDBC service registration file is read; it names one fully qualified
                // driver class per line.
                if ("META-INF/services/java.sql.Driver".equals(entryName)) {

                    InputStream in = xcpluginFile.getInputStream(jarEntry);

                    byte[] bytes = in.readAllBytes();

                    // No charset is given, so the bytes are decoded with the platform default.
                    String clazzTxt = new String(bytes);

                    // Splitting on CRLF or LF handles both line-ending styles; for example
                    // "a.Driver\r\n\r\nb.Driver\n" gives "a.Driver", "" and "b.Driver", and the
                    // blank piece is dropped below after trimming.
                    String[] clazzArray = clazzTxt.split("\r\n|\n");

                    for (String clazz   : clazzArray) {
                        clazz = clazz.trim();
                        if ("".equals(clazz)) {
                            continue;
                        }
                        classArray.add(clazz);
                    }
                }

            }
            // The result is an empty array, not null, when the service file is absent or holds
            // only blank lines.
            return classArray.toArray(new String[0]);

        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * JARファイルであること確認する.
     * MANIFEST.MFファイルが存在すればtrue.
     * それ以外は false とする
     *
     * @param file 確認対象のファイル
     * @return 判定結果
     */
    public static boolean isJarFile(File file) throws Exception {

        // The result is true only when a manifest is present; a file that cannot be opened as an
        // archive makes the JarFile constructor throw, and that exception is rethrown instead of
        // yielding false.
        try (JarFile xcpluginFile = new JarFile(file);) {
            Manifest manifestMf = xcpluginFile.getManifest();
            if (manifestMf == null) {
                return false;
            }
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * プラグイン情報(JSON)を外部JARファイルから取得し、依存ライブラリをコピーします.
     *
     * @param file JARファイル
     * @param libsFolder 依存ライブラリ(JAR)の格納先ディレクトリ
     * @return プラグインJAR構成情報
     * @throws Exception IO操作エラー
     */
    public static XCPluginJar copyCustomLibs(File file, File libsFolder) throws Exception {

        // This list collects the library files written in the second pass; it stays empty when
        // libsFolder is null or no entry qualifies.
        ArrayList<File> libsList = new ArrayList<File>();

        try (JarFile xcpluginFile = new JarFile(file);) {

            // Whatever the JSON omits keeps the XCPluginJar defaults, for example priority 1000
            // and an empty libFiles array.
            XCPluginJar pluginJar = new XCPluginJar();
            pluginJar.file = file;

            // iconファイル
            String iconFileStr = null;

            Enumeration<JarEntry> entries = xcpluginFile.entries();

            // First pass: the loop skips everything except the top-level xcplugin.json, parses it
            // and then breaks; without that entry the record carries only file, jarFileName and
            // defaults.
            while (entries.hasMoreElements()) {
                JarEntry jarEntry = (JarEntry) entries.nextElement();
                String entryName = jarEntry.getName();
                if ("xcplugin.json".equals(entryName) == false) {
                    continue;
                }
                InputStream in = xcpluginFile.getInputStream(jarEntry);
                String xcpluginJson = new String(in.readAllBytes(), "UTF-8");
                Map<String, Object> xcpluginInfo = jp.co.sysarex.common.util.JsonUtils.toMap(xcpluginJson);
                // The int casts expect the JSON map to hold Integer values; pluginVersion and
                // version are required, because a missing key gives null and unboxing it throws to
                // the caller.
                pluginJar.pluginVersion = (int) xcpluginInfo.get("pluginVersion");
                pluginJar.pluginCd = (String) xcpluginInfo.get("pluginCd");
                pluginJar.version = (int) xcpluginInfo.get("version");
                // priority is optional; when it is absent the default of 1000 stays.
                if (xcpluginInfo.get("priority") != null) {
                    pluginJar.priority = (int) xcpluginInfo.get("priority");
                }
                // When services is absent, serviceClassNameList stays null rather than becoming an
                // empty array.
                List<String> services = (List<String>) xcpluginInfo.get("services");
                if (services != null) {
                    pluginJar.serviceClassNameList = services.toArray(new String[0]);
                }

                pluginJar.title = (String) xcpluginInfo.get("title");

                // The icon path is kept for the second pass and must equal an entry name exactly,
                // such as "img/icon.png".
                iconFileStr = (String) xcpluginInfo.get("icon");

                // パッケージ区分(任意項目)
                try {
                    // A flag is true only for the number 1. A value of another type throws inside
                    // this try and skips the remaining assignments, so a string "1" for
                    // packageUpdate leaves both flags and xccCoreVersionMin at their defaults.
                    pluginJar.isPackageUpdate = ((int) xcpluginInfo.getOrDefault("packageUpdate", 0)) == 1;
                    pluginJar.isCustomize = ((int) xcpluginInfo.getOrDefault("customize", 0)) == 1;

                    if (xcpluginInfo.containsKey("xccCoreVersionMin")) {
                        pluginJar.xccCoreVersionMin = (int) xcpluginInfo.get("xccCoreVersionMin");
                    }

                } catch (Exception e) {
                }

                break;

            }

            // A fresh enumeration is needed because the first one was consumed or left midway by
            // the break.
            entries = xcpluginFile.entries();

            while (entries.hasMoreElements()) {

                JarEntry jarEntry = (JarEntry) entries.nextElement();

                // エントリ取得
                String entryName = jarEntry.getName();

                // 依存ライブラリのコピー
                if (entryName.startsWith("META-INF/libs") && libsFolder != null) {
                    String[] entryNames = entryName.split("/");
                    // Only the last path segment is kept, so "META-INF/libs/sub/driver.jar"
                    // becomes "driver.jar" and every library lands flat in libsFolder. A directory
                    // entry "META-INF/libs/" yields "libs" and fails the .jar test.
                    String fileName = entryNames[entryNames.length - 1];
                    if (fileName.endsWith(".jar")) {

                        // 依存ライブラリ
                        System.out.println(" >add Jar:" + fileName);

                        File libraryJar = new File(libsFolder, fileName);
                        InputStream in = xcpluginFile.getInputStream(jarEntry);
                        // writeByteArrayToFile creates missing parent folders and replaces an
                        // existing file, so a later entry with the same file name overwrites an
                        // earlier one.
                        FileUtils.writeByteArrayToFile(libraryJar, in.readAllBytes());
                        libsList.add(libraryJar);
                    }
                }

                // The icon bytes are stored as Base64 text, so the record holds the image as a
                // plain string.
                if (iconFileStr != null && iconFileStr.equals(entryName)) {
                    InputStream in = xcpluginFile.getInputStream(jarEntry);
                    byte[] imageBytes = in.readAllBytes();
                    pluginJar.pluginImageBase64 = Base64.encodeBase64String(imageBytes);
                    // Without a libs folder nothing else is needed once the icon is found, so the
                    // scan stops early; otherwise it continues to collect the remaining libraries.
                    if (libsFolder == null) {
                        break;
                    };
                }

            }

            // jarFileName is the bare file name without its directory.
            pluginJar.libFiles = libsList.toArray(new File[0]);
            pluginJar.jarFileName = file.getName();

            return pluginJar;

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * プラグイン情報(JSON)を外部JARファイルから取得します.
     *
     * @param file JARファイル
     * @return プラグインJAR構成情報
     * @throws Exception IO操作エラー
     */
    public static XCPluginJar getPluginJson(File file) throws Exception {

        // Nothing is added to this list in this method, so libFiles ends up as an empty array.
        ArrayList<File> libsList = new ArrayList<File>();

        try (JarFile xcpluginFile = new JarFile(file);) {

            XCPluginJar pluginJar = new XCPluginJar();
            pluginJar.file = file;

            // iconファイル
            String iconFileStr = null;

            Enumeration<JarEntry> entries = xcpluginFile.entries();

            // The parsing is the same as in copyCustomLibs but there is no second pass: no library
            // is copied, no icon is encoded, and xccCoreVersionMin keeps 0.
            while (entries.hasMoreElements()) {
                JarEntry jarEntry = (JarEntry) entries.nextElement();
                String entryName = jarEntry.getName();
                if ("xcplugin.json".equals(entryName) == false) {
                    continue;
                }
                InputStream in = xcpluginFile.getInputStream(jarEntry);
                String xcpluginJson = new String(in.readAllBytes(), "UTF-8");
                Map<String, Object> xcpluginInfo = jp.co.sysarex.common.util.JsonUtils.toMap(xcpluginJson);
                pluginJar.pluginVersion = (int) xcpluginInfo.get("pluginVersion");
                pluginJar.pluginCd = (String) xcpluginInfo.get("pluginCd");
                pluginJar.version = (int) xcpluginInfo.get("version");
                if (xcpluginInfo.get("priority") != null) {
                    pluginJar.priority = (int) xcpluginInfo.get("priority");
                }
                List<String> services = (List<String>) xcpluginInfo.get("services");
                if (services != null) {
                    pluginJar.serviceClassNameList = services.toArray(new String[0]);
                }

                pluginJar.title = (String) xcpluginInfo.get("title");

                iconFileStr = (String) xcpluginInfo.get("icon");

                // パッケージ区分(任意項目)
                try {
                    // As above, a flag is true only for the number 1, and a value of another type
                    // leaves the flags at false.
                    pluginJar.isPackageUpdate = ((int) xcpluginInfo.getOrDefault("packageUpdate", 0)) == 1;
                    pluginJar.isCustomize = ((int) xcpluginInfo.getOrDefault("customize", 0)) == 1;

                } catch (Exception e) {
                }

                break;

            }

            pluginJar.libFiles = libsList.toArray(new File[0]);
            pluginJar.jarFileName = file.getName();

            return pluginJar;

        } catch (Exception e) {
            throw e;
        }
    }
}
