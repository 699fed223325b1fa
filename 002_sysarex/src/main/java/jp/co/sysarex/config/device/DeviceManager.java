/*
 * Stores each device's settings as one file per config ID under the directory named by the app
 * setting "xciot.path.device", and checks names and cross-references between devices.
 * writeDeviceConfig serializes a DeviceConfig to JSON, passes it through CryptoUtils.encode2 keyed
 * by the ID, and writes it under an exclusive lock. readDeviceConfig reverses this under a shared
 * lock. getDeviceConfigList reads every file in the directory and rebuilds the shared list of
 * files that failed to load, which getConfigErrorList then reports, so that list reflects only the
 * most recent listing. The usage checks, the name checks and the view-name builder are built on
 * these reads.
 */
package jp.co.sysarex.config.device;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.sysarex.apl.common.utils.CryptoUtils;
import jp.co.sysarex.apl.common.utils.XCFileLockManager;
import jp.co.sysarex.apl.common.utils.XCFileUtils;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.FileUtil;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardManager;
import jp.co.sysarex.config.tag.TagConfig;
import jp.co.sysarex.config.tag.TagManager;
import jp.co.sysarex.process.device.protocol.AbstractProtocol;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;

import org.apache.commons.io.FileUtils;

/**
 * デバイス設定管理.
 *
 */
public class DeviceManager {
	
	/**
	 * A single instance is created eagerly, so configErrorList is shared by every caller.
	 */
	private static DeviceManager instance = new DeviceManager();
	
	/**
	 * Cleared and refilled by each getDeviceConfigList call, including the indirect calls made by
	 * isDeviceUsed, isDeviceValueUsed and checkConfigName.
	 */
	private HashSet<String> configErrorList = new HashSet<String>();
	
	/**
	 * インスタンスの取得.
	 */
	public static DeviceManager getInstance() {
		return instance;
	}

	/**
	 * Default コンストラクタ.
	 */
	private DeviceManager() {
	}
	
	/**
	 * プラグインの読み込み状態を取得。
     * @param configUCd デバイスコンフィグUCD。
	 */
	public boolean isPuluginLoad(String configUCd) {
		// Any failure reading the config, such as a bad ID, a missing file or a decode error, also
		// counts as not loaded.
		boolean isLoad = true;
		try {
	    	DeviceConfig config = readDeviceConfig(configUCd);
	    	ModelManager modelMng = ModelManager.getInstance();
	    	ModelManager.DeviceData deviceData = modelMng.getDeviceData(config.getModelCd());
	    	if (deviceData == null) isLoad = false;
	    	else isLoad = true;
		} catch (Exception ex) {
			ex.printStackTrace();
			isLoad = false;
		}
		return isLoad;
	}

	/**
	 * 転送にデータポイント使用確認.
	 * @param deviceValueUCd 
	 */
	public boolean isForwardUsed(String deviceValueUCd) {
		try {
	    	ForwardManager frdMng = ForwardManager.getInstance();
	    	ForwardConfig[] list = frdMng.getForwardConfigList();
	    	// Forward configs with no device value ID are skipped. An exception while listing
	    	// gives false rather than propagating.
	    	return Arrays.stream(list)
	    			.map(e1 -> e1.getDeviceValueUCd())
	    			.filter(e1 -> e1 != null)
	    			.anyMatch(deviceValueUCd::equals);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * タグにデータポイント使用確認.
	 * @param deviceValueUCd 
	 */
	public boolean isTagUsed(final String deviceValueUCd) {
		try {
	    	TagManager tagMng = TagManager.getInstance();
	    	TagConfig[] list = tagMng.getTagConfigList();
	    	// A null deviceValueUCd throws inside the lambda once a tag exists, and the catch
	    	// turns that into false.
	    	return Arrays.stream(list)
	    			.anyMatch(e1 -> deviceValueUCd.equals(e1.getSelectValueUCd()));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

    /**
     * デバイスにデバイス使用確認.
     * 
     * @param deviceUCd
     * @return
     * @see #isDeviceValueUsed(String, String)
     */
    public boolean isDeviceUsed(String deviceUCd) {
        try {
            DeviceConfig[] list = getDeviceConfigList();
            // Only "XCC_DATA" devices are searched. Each data point's "selectDeviceValueListJson"
            // string is parsed as a JSON array of objects, and the check matches their
            // "selectDeviceUCd". For example, [{"selectDeviceUCd":"A","selectValueUCd":"v1"}]
            // makes isDeviceUsed("A") true. Listing the configs also resets configErrorList.
            return Arrays.stream(list)
                    .filter(e1 -> e1.getProtocolCd().equals("XCC_DATA"))
                    .flatMap(e1 -> e1.getDeviceValueMap().values().stream())
                    .map(e1 -> e1.getConfig("selectDeviceValueListJson"))
                    .filter(e1 -> e1 != null)
                    .map(e1 -> (String) e1)
                    .filter(Predicate.not(String::isEmpty))
                    .flatMap(e1 -> JsonUtils.toArray(e1).stream())
                    .map(e1 -> (Map<Object, Object>) e1)
                    .map(e1 -> e1.get("selectDeviceUCd"))
                    .anyMatch(deviceUCd::equals);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
    
    /**
     * デバイスにデータポイント使用確認.
     * 
     * @param deviceUCd
     * @param valueUCd
     * @return
     */
    public boolean isDeviceValueUsed(String deviceUCd, String valueUCd) {
        try {
            DeviceConfig[] list = getDeviceConfigList();
            // Same traversal as isDeviceUsed, but a single array entry must match both IDs: with
            // the example entry above, ("A","v1") is true and ("A","v2") is false.
            return Arrays.stream(list)
                    .filter(e1 -> e1.getProtocolCd().equals("XCC_DATA"))
                    .flatMap(e1 -> e1.getDeviceValueMap().values().stream())
                    .map(e1 -> e1.getConfig("selectDeviceValueListJson"))
                    .filter(e1 -> e1 != null)
                    .map(e1 -> (String) e1)
                    .filter(Predicate.not(String::isEmpty))
                    .flatMap(e1 -> JsonUtils.toArray(e1).stream())
                    .map(e1 -> (Map<Object, Object>) e1)
                    .anyMatch(e1 -> deviceUCd.equals(e1.get("selectDeviceUCd")) && valueUCd.equals(e1.get("selectValueUCd")));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

	/**
	 * デバイス設定JSONファイル取得.
     * @param configUCd デバイスコンフィグUCD。
	 */
	public File getConfigFile(String configUCd) throws Exception {
		return getConfigFile(configUCd, true);
	}

	/**
	 * デバイス設定JSONファイル取得.
     * @param configUCd デバイスコンフィグUCD。
	 */
	public File getConfigFile(String configUCd, boolean isCheck) throws Exception {
    	// Null and empty IDs are rejected even when isCheck is false.
    	if (configUCd == null || configUCd.length() == 0) {
    		throw new Exception("configUCd not found");
    	}
    	if (isCheck) {
			// Allows only ASCII letters, digits, '_' and '-', so the ID stays a single file name
			// inside the config directory; "../x" or "a.b" is rejected.
			Pattern viewerPattern1 = Pattern.compile("^[A-Za-z0-9_-]+$");
			Matcher viewerMatch1 = viewerPattern1.matcher(configUCd);
	    	if (!viewerMatch1.matches() || configUCd.length() == 0) {
	    		throw new Exception(" ["+configUCd+"] configUCd char exception");
	    	}
    	}
    	XCAppManager appMng = XCAppManager.getInstance();
        String configPath = appMng.getAppConfig("xciot.path.device");
        File configPathFile = new File(configPath);
        // The directory is created on first use, so lookups never fail just because it is absent.
        if (!configPathFile.exists()) {
        	FileUtil.mkdir(configPath);
        }
        // The file name is exactly the ID, with no extension; getDeviceConfigList depends on this
        // when it skips names containing a dot.
        File configFile = new File(configPathFile, configUCd);
        return configFile;
	}

    /**
     * 指定したデバイス設定を保存.
     * 
     * @param config
     * @throws Exception
     */
    public void writeDeviceConfig(DeviceConfig config) throws Exception {
    	String configUCd = config.getConfigUCd();
        File configFile = getConfigFile(configUCd);
        ObjectMapper mapper = new ObjectMapper();
        // Jackson writes every getter property, including configLastModified, but readDeviceConfig
        // later overwrites that value with the file time.
        String json = mapper.writeValueAsString(config);
        
        // 変換テスト
        String encJson = CryptoUtils.encode2(configUCd, json);
        // The encoded text is decoded and parsed again before anything is written, so a config
        // that cannot round-trip throws here and leaves the existing file unchanged.
        String decJson = CryptoUtils.decode2(configUCd, encJson);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        DeviceConfig result = mapper.readValue(decJson, new TypeReference<DeviceConfig>() {});

        // 排他制御付きファイル保存
        XCFileLockManager lockMng = XCFileLockManager.getInstance();
        // The lock is taken on a sidecar path (file path plus ".lock"), which readDeviceConfig
        // also locks, so a reader never sees a partly written file.
        lockMng.exclusiveLock(configFile.getAbsolutePath() + ".lock", true, 0, () -> {
        	FileUtils.writeByteArrayToFile(configFile, encJson.getBytes("UTF-8"));
        	return null;
        });
    }
    
    /**
     * 指定したデバイス設定を取得.
     * 
     * @param configUCd
     * @return
     * @throws Exception
     */
    public DeviceConfig readDeviceConfig(String configUCd) throws Exception {
    	if (configUCd == null) {
    		throw new Exception("configUCd not found");
    	}
    	File configFile = getConfigFile(configUCd);
    	return readDeviceConfig(configUCd, configFile);
    }
    
    /**
     * 指定したデバイス設定を取得.
     * 
     * @param configUCd
     * @return
     * @throws Exception
     */
    public DeviceConfig readDeviceConfig(String configUCd, File configFile) throws Exception {
    	if (configUCd == null) {
    		throw new Exception("configUCd not found");
    	}
    	
        // 排他制御付きファイル読込
        XCFileLockManager lockMng = XCFileLockManager.getInstance();
        // A shared lock on the same sidecar path allows concurrent readers while writers are
        // excluded.
        byte[] bytes = lockMng.sharedLock(configFile.getAbsolutePath() + ".lock", true, 0, () -> {
        	return FileUtils.readFileToByteArray(configFile);
        });
        if (bytes == null) {
    		throw new Exception("Config File exception");
        }
        String json = new String(bytes, "UTF-8");
        // decode2 receives the same configUCd that writeDeviceConfig passed to encode2 for this
        // file.
        String decJson = CryptoUtils.decode2(configUCd, json);
        
        // JSON読み込み
        ObjectMapper mapper = new ObjectMapper();
        // Fields in the JSON that DeviceConfig has no property for are ignored instead of failing
        // the read.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        DeviceConfig result = mapper.readValue(decJson, new TypeReference<DeviceConfig>() {});
        
        // 設定ファイル変更日時
        result.setConfigLastModified(configFile.lastModified());
        return result;
    }
    
    /**
    * デバイスプロトコルインスタンス作成。
    * 
    * @throws Exception
    */
	public AbstractProtocol createProtocolInstance(DeviceConfig config) throws Exception {
		String className = null;
		try {
	    	ModelManager modelMng = ModelManager.getInstance();
	        String protocolCd = config.getProtocolCd();
	        ModelManager.ProtocolData protocolData = modelMng.getProtocolData(protocolCd);
			// The protocol code maps to a class name through ModelManager. The class needs an
			// accessible no-argument constructor, and its instance must be an AbstractProtocol or
			// the cast fails.
			className = protocolData.getProcessClass();
			Class<?> classObject = Class.forName(className);
			Object object = classObject.getDeclaredConstructor().newInstance();
	        return (AbstractProtocol)object;
		} catch (Exception ex) {
			// Every failure is rethrown with one message. The class name in it is null when the
			// lookup failed before a name was obtained.
			throw new Exception("プロトコル["+className+"]が作成できませんでした。");
		}
    }
    
    /**
     * デバイス設定一覧取得。
     */
    public DeviceConfig[] getDeviceConfigList() {
    	XCAppManager appMng = XCAppManager.getInstance();
        String configPath = appMng.getAppConfig("xciot.path.device");
        File configPathFile = new File(configPath);
        if (!configPathFile.exists()) {
        	FileUtil.mkdir(configPath);
        }
        ArrayList<DeviceConfig> array = new ArrayList<DeviceConfig>();
        File[] files = configPathFile.listFiles();
        // Newest files come first, so the returned array is ordered by modification time, most
        // recent first.
        Arrays.sort(files, new Comparator<File>() {
        	@Override
        	public int compare(File file1, File file2) {
        		return Long.compare(file2.lastModified(), file1.lastModified());
        	}
        });
        // The error list is reset here, so it holds only the names that failed in this pass.
        configErrorList.clear();
        for (int i = 0; i < files.length; i++) {
        	File configFile = files[i];
        	try {
	        	String name = configFile.getName();
	        	// Names with a dot can never be valid IDs under getConfigFile's pattern, so they
	        	// are skipped rather than counted as errors.
	        	if (name.indexOf(".") == -1) {
		        	DeviceConfig config = readDeviceConfig(configFile.getName());
		        	config.setConfigLastModified(configFile.lastModified());
		        	array.add(config);
	        	}
        	} catch (Exception ex) {
        		// A failing name, such as one containing a space that fails the ID pattern, is
        		// recorded and the loop continues, so one bad file does not hide the others.
        		configErrorList.add(configFile.getName());
        		ex.printStackTrace();
        	}
        }
        return array.toArray(new DeviceConfig[0]);
	}

    /** 読み込み例外ファイル. */
    public String[] getConfigErrorList() {
    	// Returns a copy of the names from the last listing, in HashSet order rather than listing
    	// order.
    	return configErrorList.toArray(new String[0]);
    }
    
    /**
     * デバイス設定削除。
     * @param configUCd 
     */
    public void removeDeviceConfig(String configUCd) throws Exception {
    	if (configUCd == null) {
    		throw new Exception("configUCd not found");
    	}
		Pattern viewerPattern1 = Pattern.compile("^[A-Za-z0-9_-]+$");
		Matcher viewerMatch1 = viewerPattern1.matcher(configUCd);
    	// Uses the same character rule as getConfigFile. A valid ID with no matching regular file
    	// is a silent no-op, while an invalid ID throws.
    	if (viewerMatch1.matches() && configUCd.length() != 0) {
        	XCAppManager appMng = XCAppManager.getInstance();
            String configPath = appMng.getAppConfig("xciot.path.device");
            File configPathFile = new File(configPath);
            if (!configPathFile.exists()) {
            	FileUtil.mkdir(configPath);
            }
            File configFile = new File(configPathFile, configUCd);
            if (configFile.exists() && configFile.isFile()) {
            	XCFileUtils.delete(configPathFile, configFile);
            }
    	} else {
    		throw new Exception("configUCd char exception");
    	}
    }

    /**
	 * デバイス名チェック。
	 */
	public void checkConfigName(String configUCd, String configName) throws DeviceManagerException {
    	// 名前重複チェックとエラー処理
    	String name;
    	// A null ID becomes "", so a new config with no ID yet conflicts with any existing config
    	// of the same name.
    	if (configUCd == null) configUCd = "";
    	// Checks run in this order and stop at the first failure: empty (EDM001), over 100 UTF-16
    	// chars (EDM002), a listed symbol (EDM003), duplicate name (EDM004).
    	if (configName == null || configName.length() == 0) {
        	throw new DeviceManagerException("EDM001", "名称を入力してください。");
    	}
    	if (configName.length() > 100) {
        	throw new DeviceManagerException("EDM002", "名称は100文字以内で入力してください。");
    	}
    	name = configName;
        // Rejects ASCII punctuation, so a name like "pump-1" fails with EDM003, while letters,
        // digits, spaces and '_' pass.
        if (name.contains("!") || name.contains("\\") || name.contains("\"") || name.contains("#") ||
           	name.contains("$") || name.contains("%") || name.contains("&") || name.contains("'") ||
           	name.contains("(") || name.contains(")") || name.contains("*") || name.contains("+") ||
           	name.contains(",") || name.contains("-") || name.contains(".") || name.contains("/") ||
           	name.contains(":") || name.contains(";") || name.contains("<") || name.contains("=") ||
           	name.contains(">") || name.contains("?") || name.contains("@") || name.contains("[") ||
           	name.contains("\\") || name.contains("]") || name.contains("^") || name.contains("`") ||
           	name.contains("{") || name.contains("|") || name.contains("}") || name.contains("~")) {
        	throw new DeviceManagerException("EDM003", "名称に記号は使えません。例：!\\\"#$%&\'()*+,-./:;<=>?@[\\\\]^`{|}~");
        }
        DeviceManager devMng = this;
        // Reading every config here also resets configErrorList, and configs that fail to load are
        // left out of the duplicate check.
        DeviceConfig[] configList = devMng.getDeviceConfigList();
        for (DeviceConfig devCnf : configList) {
        	String name1 = devCnf.getConfigName();
        	String name2 = configName;
        	// Skips the config being edited, so saving a config under its own name again does not
        	// count as a duplicate.
        	if (name1.equals(name2) && !configUCd.equals(devCnf.getConfigUCd())) {
        		throw new DeviceManagerException("EDM004", "同一名称["+name1+"]が存在します。別名を設定してください。");
        	}
        }
	}

    /**
	 * デバイス名チェック。
	 */
	public boolean checkConfigName(String configUCd, String configName, FormBean formBean) {
		// Returns true when the name is invalid, the opposite of "check passed", and puts the
		// message on the "configName" field.
		boolean isError = false;
		try {
			checkConfigName(configUCd, configName);
		} catch (DeviceManagerException e) {
			formBean.setErrorMsg("configName", e.getMessage());
			isError = true;
		}
		return isError;
	}
    
    /**
     * データポイント名チェック。
     * 
     * @param configUCd 
     * @param valueUCd 
     * @param valueName : 
     * @param formBean
     * @return
     */
    public boolean checkValueName(String configUCd, String valueUCd, String valueName, FormBean formBean) {
    	// 名前重複チェックとエラー処理
    	String name;
    	// Unlike checkConfigName, every check runs and each failure sets a message on the
    	// "valueName" field, so more than one condition can apply.
    	boolean isError = false;
    	if (valueUCd == null) valueUCd = "";
        if (valueName == null || valueName.length() == 0) {
        	formBean.setErrorMsg("valueName", "名称を入力してください。");
        	isError = true;
        } else {
        	name = valueName;
        	if (valueName.length() > 100) {
            	formBean.setErrorMsg("valueName", "名称は100文字以内で入力してください。");
            	isError = true;
            }
            if (name.contains("!") || name.contains("\\") || name.contains("\"") || name.contains("#") ||
               	name.contains("$") || name.contains("%") || name.contains("&") || name.contains("'") ||
               	name.contains("(") || name.contains(")") || name.contains("*") || name.contains("+") ||
               	name.contains(",") || name.contains("-") || name.contains(".") || name.contains("/") ||
               	name.contains(":") || name.contains(";") || name.contains("<") || name.contains("=") ||
               	name.contains(">") || name.contains("?") || name.contains("@") || name.contains("[") ||
               	name.contains("\\") || name.contains("]") || name.contains("^") || name.contains("`") ||
               	name.contains("{") || name.contains("|") || name.contains("}") || name.contains("~")) {
            	formBean.setErrorMsg("valueName", "名称に記号は使えません。例：!\"#$%&\'()*+,-./:;<=>?@[\\]^`{|}~");
            	isError = true;
            }
            
            try {
                DeviceManager devMng = this;
                DeviceConfig devCnf = devMng.readDeviceConfig(configUCd);
                for (String key : devCnf.getDeviceValueMap().keySet()) {
                	DeviceValueConfig valCgf = devCnf.getDeviceValueConfig(key);
                	String name1 = valCgf.getValueName();
                	String name2 = valueName;
                	// Compares against every data point of the device except the one being edited,
                	// which is identified by valueUCd.
                	if (name1.equals(name2) && !valueUCd.equals(key)) {
                		formBean.setErrorMsg("valueName", "同一名称["+name1+"]が存在します。別名を設定してください。");
                		isError = true;
                	}
                }
            } catch (Exception ex) {
            	// A failed read, for example a removed device, sets a message on the field.
            	formBean.setErrorMsg("valueName", "対象のデータが既に削除されたか見つかりません。");
            }
        }
    	return isError;
	}

    /**
     * デバイス・データポイント名を取得.
     * 
     * @param configUCd
     * @param valueUCd
     * @return
     */
	public String getDeviceValueViewName(String configUCd, String valueUCd) {
		// Builds "configName : valueName" and, when the protocol instance can be made, adds "
		// (device)" from the protocol; for example "Pump : Flow" plus the protocol's device
		// string. It returns null when the config or data point cannot be found or read.
		String deviceValueName = null;
		try {
    		DeviceManager devMng = this;
            DeviceConfig config = devMng.readDeviceConfig(configUCd);
            DeviceValueConfig vConfig = config.getDeviceValueConfig(valueUCd);
            if ((config != null) && (vConfig != null)) {
            	StringBuffer sb = new StringBuffer();
            	sb.append(config.getConfigName());
            	sb.append(" : ");
            	sb.append(vConfig.getValueName());
            	
            	// プロトコル情報取得
            	ModelManager modelMng = ModelManager.getInstance();
            	ModelManager.ProtocolData protocolData = modelMng.getProtocolData(config.getProtocolCd());
            	// Protocol failures are caught separately, so the name is still returned, just
            	// without the device suffix.
            	try {
            		// プロトコルインスタンス作成
        			String className = protocolData.getProcessClass();
        			Class<?> classObject = Class.forName(className);
        			Object object = classObject.getDeclaredConstructor().newInstance();
        	        if (object instanceof AbstractProtocol) {
        	        	AbstractProtocol proto = (AbstractProtocol)object;
        	        	// The config is passed to getUrl before getDevice is asked for the data
        	        	// point's device text.
        	        	proto.getUrl(config);
        	        	String device = proto.getDevice(vConfig);
                		sb.append(" (" + device + ")");
        	        }
        		} catch (Exception ex) {
        			ex.printStackTrace();
        		}
        		
            	deviceValueName = sb.toString();
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deviceValueName;
	}

}
