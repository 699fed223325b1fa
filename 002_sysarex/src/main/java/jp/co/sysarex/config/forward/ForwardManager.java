/*
 * Manages forward (transfer) configurations stored as encoded JSON files, one per config code, in
 * the folder named by the app setting "xciot.path.forward". Writes and reads go through
 * getForwardConfigFile, Jackson and CryptoUtils, under an exclusive or shared lock on a sibling
 * ".lock" file. getForwardConfigList scans that folder, and the name checks and device-usage
 * checks are built on it. Each listing call clears and refills configErrorList, which
 * getConfigErrorList then reports. Other methods validate column mappings against the linked
 * device's column names, resolve and delete per-config transfer-data folders, and create protocol
 * objects by reflection.
 */
package jp.co.sysarex.config.forward;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jp.co.sysarex.apl.common.utils.CryptoUtils;
import jp.co.sysarex.apl.common.utils.XCFileLockManager;
import jp.co.sysarex.apl.common.utils.XCFileUtils;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.FileUtil;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.process.forward.protocol.AbstractForwardProtocol;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;

import org.apache.commons.io.FileUtils;

@SuppressWarnings("restriction")
public class ForwardManager {
/**
 * Eagerly built singleton; the private constructor leaves getInstance as the only way to reach it.
 */
private static ForwardManager instance = new ForwardManager();
	
	/**
	 * Names of config files that failed to load during the most recent getForwardConfigList call;
	 * it is shared by every caller of the singleton.
	 */
	private HashSet<String> configErrorList = new HashSet<String>();
	
	private ForwardManager() {
	
	}
	
	public static ForwardManager getInstance() {
		return ForwardManager.instance;
	}

	/**
	 * Returns true only when the config can be read and ForwardModelManager knows its protocol
	 * code; any exception, including a missing or unreadable config, gives false.
	 */
	public boolean isPuluginLoad(String configUCd)  {
		boolean isLoad = true;
		try {
			ForwardConfig config = readForwardConfig(configUCd);
			ForwardModelManager modelMng = ForwardModelManager.getInstance();
			ForwardModelManager.ForwardProtocolData protocolData = modelMng.getForwardProtocolData(config.getProtocolCd());
			if (protocolData == null) {
				isLoad = false;
				
			} else {
				isLoad = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			isLoad = false;
		}
		
		return isLoad;
	}
	
	/**
	 * 全列マッピングの列名が設定済みデバイスデータ列に最見
	 * @param config
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public boolean isFieldSettingIllegal(ForwardConfig config) throws Exception {
		// Walks every data entry in map order and stops at the first one whose column mapping is
		// illegal.
		boolean isFieldSettingError = false;
		Set<String> checkNameSet = _createFieldSettingCheckSet(config);
		// A null set means there is no device, device value or config to check against, so nothing
		// is reported as illegal.
		if (checkNameSet == null) return false;
		
		LinkedHashMap<String, ForwardDataConfig> frdDataMap = config.getForwardDataMap();
		for (String key: frdDataMap.keySet()) {
			ForwardDataConfig dConfig = frdDataMap.get(key);
			
			isFieldSettingError = _isFieldSettingError(dConfig, checkNameSet);
			if (isFieldSettingError) {
				break;
			}
		}
		
		return isFieldSettingError;
	}
	
	@SuppressWarnings("unchecked")
	public boolean isFieldSettingIllegal(ForwardConfig config, ForwardDataConfig dConfig) throws Exception {
		Set<String> checkNameSet = _createFieldSettingCheckSet(config);
		if (checkNameSet == null) return false;
		
		return _isFieldSettingError(dConfig, checkNameSet);
	}
	
	/**
	 * Builds the set of column names defined in the device value's "dataConvertJson" "columns"
	 * array, skipping entries that are not maps or have an empty name. Returns null when the
	 * device code is null, or when the device or device value cannot be found. Returns an empty
	 * set when no convert JSON is set.
	 */
	@SuppressWarnings("unchecked")
	private Set<String> _createFieldSettingCheckSet(ForwardConfig config) throws Exception {
		if (config.getDeviceConfigUCd() == null) return null;
		DeviceManager devMng = DeviceManager.getInstance();
		DeviceConfig deviceConfig = devMng.readDeviceConfig(config.getDeviceConfigUCd());
		if (deviceConfig == null) return null;
		
		DeviceValueConfig vConfig = deviceConfig.getDeviceValueConfig(config.getDeviceValueUCd());
		if (vConfig == null) return null;
		String dataConvertJson = vConfig.getStrConfig("dataConvertJson");
		Map<String, Object> dataConvertJsonMap = null;
		if (dataConvertJson != null && !"".equals(dataConvertJson)) {
			dataConvertJsonMap = JsonUtils.toMap(dataConvertJson);
		}
		Set<String> checkNameSet = null;
		if (dataConvertJsonMap != null) {
			List<Object> dataConvertColumns = (List<Object>)dataConvertJsonMap.get("columns");
			checkNameSet = dataConvertColumns.stream()
			.filter(e-> e instanceof Map).map(e-> (Map)e)
			.map(e-> (String)e.get("name"))
			.filter(e-> e != null && !"".equals(e))
			.collect(Collectors.toSet());
			
		} else {
			checkNameSet = new HashSet<String>();
		}
		return checkNameSet;
	}
	
	@SuppressWarnings("unchecked")
	private boolean _isFieldSettingError(ForwardDataConfig dConfig, Set<String> checkNameSet) {
		boolean isFieldSettingError = false;
		String columnMappingJson = (String)dConfig.getConfig("columnMappingJson");
		if (columnMappingJson != null && !"".equals(columnMappingJson)) {
			List<Object> columnMappingJsonArray = JsonUtils.toArray(columnMappingJson);
			
			isFieldSettingError = !columnMappingJsonArray.stream()
			.filter(e->e instanceof Map).map(e->(Map)e)
			.filter(e-> {
				// 送信側に定数がないフィールドを選択
				Object srcTp = e.get("srcTyp");
				Object dcTyp = e.get("dcTyp");
				if ("0".equals(srcTp) && dcTyp != null && !"".equals(dcTyp)) {
					return true;
				}
				return false;
			})
			.allMatch(e-> {
				String fldName = (String)e.get("src");
				if (fldName == null || "".equals(fldName)) return true;
				
				// 設定シートに設定されているフィールドか最見
				Object dcTyp = e.get("dcTyp");
				boolean isDc = ("1".equals(dcTyp) || Integer.valueOf(1).equals(dcTyp));
				if ((isDc && checkNameSet.isEmpty()) || (!isDc && !checkNameSet.isEmpty())) {
					return false;
					
				} else if (!isDc) {
					return true;
					
				} else {
					return checkNameSet.contains(fldName);
				}
			});
		}
		
		return isFieldSettingError;
	}
	
	public File getForwardConfigFile(String configUCd) throws Exception {
		return getForwardConfigFile(configUCd, true);
	}
	
	/**
	 * Rejects a null or empty code first. With isCheck, the code must match letters, digits, '_'
	 * or '-', so it cannot hold separators or dots and always names a file directly inside the
	 * forward folder. The folder is created if it is missing.
	 */
	public File getForwardConfigFile(String configUCd, boolean isCheck) throws Exception {
		if (configUCd == null || configUCd.length() == 0 ) {
			throw new Exception("configUCd not found");
		}
		
		if (isCheck) {
			Pattern viewerPattern1 = Pattern.compile("^[A-Za-z0-9_-]+$");
			Matcher viewerMatch1 = viewerPattern1.matcher(configUCd);
			if (!viewerMatch1.matches()) {
				throw new Exception("configUCd char exception");
			}
		}
		
		XCAppManager appMng = XCAppManager.getInstance();
		String configPath = appMng.getAppConfig("xciot.path.forward");
		
		File configPathFile = new File(configPath);
		if (!configPathFile.exists()) {
			FileUtil.mkdir(configPath);
		}
		
		File configFile = new File(configPathFile, configUCd);
		
		return configFile;
	}
	
	public void writeForwardConfig(ForwardConfig config) throws Exception {
		String configUCd = config.getConfigUCd();
		File configFile = getForwardConfigFile(configUCd);
		
		// The JSON is encoded with the config code, then decoded and parsed back before the lock
		// is taken. If that round trip fails, the exception leaves the existing file untouched.
		ObjectMapper mapper = new ObjectMapper();
		String json = mapper.writeValueAsString(config);
		
		String encJson = CryptoUtils.encode2(configUCd, json);
		String decJson = CryptoUtils.decode2(configUCd, encJson);
		
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		ForwardConfig result = mapper.readValue(decJson, new TypeReference<ForwardConfig>(){});
		
		
		XCFileLockManager lockMng = XCFileLockManager.getInstance();
		lockMng.exclusiveLock(configFile.getAbsolutePath() + ".lock", true, 0, ()-> {
			FileUtils.writeByteArrayToFile(configFile, encJson.getBytes("UTF-8"));
			return null;
		});
	}
	
	public ForwardConfig readForwardConfig(String configUCd) throws Exception {
		if (configUCd == null) {
			throw new Exception("configUCd not found");
		}
		
		// Going through getForwardConfigFile applies the character check, so a code outside
		// [A-Za-z0-9_-] throws here.
		File configFile = getForwardConfigFile(configUCd);
		return readForwardConfig(configUCd, configFile);
	}
	
	/**
	 * Reads the bytes under a shared lock, decodes them with the same config code used to encode
	 * them, then parses with unknown JSON properties ignored. The file's modification time is
	 * stamped onto the result.
	 */
	public ForwardConfig readForwardConfig(String configUCd, File configFile) throws Exception {
		if (configUCd == null) {
			throw new Exception("configUCd not found");
		}
		
		XCFileLockManager lockMng = XCFileLockManager.getInstance();
		byte[] bytes = (byte[])lockMng.sharedLock(configFile.getAbsolutePath() + ".lock", true, 0, ()-> {
			return FileUtils.readFileToByteArray(configFile);
		});
		
		if (bytes == null) {
			throw new Exception("Config File exception");
		}
		
		String json = new String(bytes, "UTF-8");
		String decJson = CryptoUtils.decode2(configUCd, json);
		
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		ForwardConfig result = mapper.readValue(decJson, new TypeReference<ForwardConfig>(){});
		
		result.setConfigLastModified(configFile.lastModified());
		return result;
	}
	
	/**
	 * Lists the forward folder, newest file first, and returns every config that loads. The lock
	 * files are skipped by ignoring names containing a dot. Files that fail to load, for example
	 * because of characters the name check rejects, are recorded in configErrorList instead of
	 * stopping the scan.
	 */
	public ForwardConfig[] getForwardConfigList() {
		
		XCAppManager appMng = XCAppManager.getInstance();
		String configPath = appMng.getAppConfig("xciot.path.forward");
		
		File configPathFile = new File(configPath);
		if (!configPathFile.exists()) {
			FileUtil.mkdir(configPath);
		}
		
		ArrayList<ForwardConfig> array = new ArrayList<ForwardConfig>();
		
		File[] files = configPathFile.listFiles();
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File file1, File file2) {
				return Long.compare(file2.lastModified(), file1.lastModified());
			}
		});
		
		// The list is cleared before the loop, so after this call it holds only failures from this
		// scan.
		configErrorList.clear();
		for(int i = 0; i < files.length; i++) {
			File configFile = files[i];
			try {
				String name = configFile.getName();
				if (name.indexOf(".") == -1) {
					ForwardConfig config = readForwardConfig(configFile.getName());
					config.setConfigLastModified(configFile.lastModified());
					
					array.add(config);
				}
				
			} catch (Exception ex) {
				configErrorList.add(configFile.getName());
				ex.printStackTrace();
			}
		}
		return array.toArray(new ForwardConfig[0]);
	}
	
	/**
	 * Reflects only the last getForwardConfigList call, including calls made indirectly by
	 * checkConfigName or the device-usage checks.
	 */
	public String[] getConfigErrorList() {
		return configErrorList.toArray(new String[0]);
	}
	
	public void removeForwardConfig(String configUCd) throws Exception {
		removeForwardConfig(configUCd, true);
	}
	
	/**
	 * Deletes the config file only if it exists and is a regular file; a missing file is not an
	 * error. isCheck applies the same character rule as getForwardConfigFile.
	 */
	public void removeForwardConfig(String configUCd, boolean isCheck) throws Exception {
		if (configUCd == null) {
			throw new Exception("configUCd not found");
		}
		
		if (isCheck) {
			Pattern viewerPattern1 = Pattern.compile("^[A-Za-z0-9_-]+$");
			Matcher viewerMatch1 = viewerPattern1.matcher(configUCd);
			if (!viewerMatch1.matches()  || configUCd.length() == 0 ) {
				throw new Exception("configUCd char exception");
			}
		}
		
		XCAppManager appMng = XCAppManager.getInstance();
		String configPath = appMng.getAppConfig("xciot.path.forward");
		
		File configPathFile = new File(configPath);
		if (!configPathFile.exists()) {
			FileUtil.mkdir(configPath);
		}
		
		File configFile = new File(configPathFile, configUCd);
		if (configFile.exists() && configFile.isFile()) {
			XCFileUtils.delete(configPathFile, configFile);
		}
	}
	
	/**
	 * 転送データ退避先のルートpathを取得する
	 * @return
	 */
	public File getTrxFolderRoot() {
		XCAppManager appMng = XCAppManager.getInstance();
		String strTrxRootPath = appMng.getAppConfig("xciot.forward.trx.path");
		
		File trxRootPath = new File(strTrxRootPath);
		return trxRootPath;
	}
	
	/**
	 * 特定の管理IDのデータ転送退避pathを取得する
	 * @param configUCd
	 * @param dataUCd
	 * @return
	 */
	public File getTrxFolderData(String configUCd, String dataUCd) {
		XCAppManager appMng = XCAppManager.getInstance();
		String strTrxRootPath = appMng.getAppConfig("xciot.forward.trx.path");
		
		File trxRootPath = new File(strTrxRootPath);
		File trxPath = new File(trxRootPath, configUCd);
		File trxDataPath = new File(trxPath, dataUCd);
		
		return trxDataPath;
	}
	
	/**
	 * Deletes the whole transfer folder of one config, passing the trx root as the parent
	 * directory.
	 */
	public void removeTrxFile(String configUCd) throws Exception {
		XCAppManager appMng = XCAppManager.getInstance();
		String strTrxRootPath = appMng.getAppConfig("xciot.forward.trx.path");
		
		File trxRootPath = new File(strTrxRootPath);
		File trxPath = new File(trxRootPath, configUCd);
		
		XCFileUtils.deleteDirectory(trxRootPath, trxPath);
	}
	
	/**
	 * Deletes one data entry's transfer folder, passing the config's transfer folder as the parent
	 * directory.
	 */
	public void removeTrxFile(String configUCd, String dataUCd) throws Exception {
		XCAppManager appMng = XCAppManager.getInstance();
		String strTrxRootPath = appMng.getAppConfig("xciot.forward.trx.path");
		
		File trxRootPath = new File(strTrxRootPath);
		File trxPath = new File(trxRootPath, configUCd);
		File trxDataPath = new File(trxPath, dataUCd);
		
		XCFileUtils.deleteDirectory(trxPath, trxDataPath);
	}
	
	/**
	 * 転送設定名の正当性を検証する
	 * @throws ForwardManagerException 
	 */
	public void checkConfigName(String configUCd, String configName) throws ForwardManagerException {
		// A null code is treated as "", a new config that matches no existing code, so any
		// existing config with the same name counts as a duplicate.
		if (configUCd == null) configUCd = "";
		
		
		
		if (configName == null || configName.length() == 0) {
			throw new ForwardManagerException("EFM001", "名称を入力してください。");
			
		} else if (configName.length() > 100) {
			throw new ForwardManagerException("EFM002", "名称は100文字以内で入力してください。");
			
		} else {
			String name = configName;
			

			if (name.contains("!") || name.contains("\\") || name.contains("\"") ||
				 	name.contains("#") || name.contains("$") || name.contains("%") ||
				 	name.contains("&") || name.contains("'") || name.contains("(") ||
				 	name.contains(")") || name.contains("*") || name.contains("+") ||
				 	name.contains(",") || name.contains("-") || name.contains(".") ||
				 	name.contains("/") || name.contains(":") || name.contains(";") ||
				 	name.contains("<") || name.contains("=") || name.contains(">") ||
				 	name.contains("?") || name.contains("@") || name.contains("[") ||
				 	name.contains("\\") || name.contains("]") || name.contains("^") ||
				 	name.contains("`") || name.contains("{") || name.contains("|") ||
				 	name.contains("}") || name.contains("~")) {
				throw new ForwardManagerException("EFM003", "名称に記号は使えません。例：!\"#$%&\'()*+,-./:;<=>?@[\\]^`{|}~");
			}
			
			// 同一名称が存在するか検証
			ForwardConfig[] configList = getForwardConfigList();
			for (ForwardConfig frdCnf: configList) {
				String name1 = frdCnf.getConfigName();
				
				String name2 = configName;
				// Matching the caller's own code is allowed, so renaming a config to its current
				// name passes.
				if (name1.equals(name2) && !configUCd.equals(frdCnf.getConfigUCd())) {
					throw new ForwardManagerException("EFM004", new StringBuilder("同一名称[")
					.append(name1)
					.append("]が存在します。別名を設定してください。")
					.toString());
				}
			}
		}
	}
	
	/**
	 * Form-facing wrapper: puts the exception message on the "configName" field and returns true
	 * when there is an error.
	 */
	public boolean checkConfigName(String configUCd, String configName, FormBean formBean) {
		boolean isError = false;
		
		try {
			checkConfigName(configUCd, configName);
			
		} catch (ForwardManagerException e) {
			formBean.setErrorMsg("configName", e.getMessage());
			isError = true;
		}
		
		return isError;
	}
	
	/**
	 * 転送データ名を検証する
	 * @param configUCd
	 * @param dataUCd
	 * @param dataName
	 * @param formBean
	 * @return
	 */
	public boolean checkDataName(String configUCd, String dataUCd, String dataName, FormBean formBean) {
		// Unlike checkConfigName, each check runs independently and adds its own error message
		// instead of stopping at the first failure.
		boolean isError = false;
		
		if (dataUCd == null) dataUCd = "";	
		if (dataName == null || dataName.length() == 0) {
			formBean.setErrorMsg("dataName", "名称を入力してください。");
			isError = true;
			
		} else {
			if (dataName.length() > 100) {
				formBean.setErrorMsg("valueName", "名称は100文字以内で入力してください。");
				isError = true;
			}
			
			String name = dataName;
			if (name.contains("!") || name.contains("\\") || name.contains("\"") ||
				 	name.contains("#") || name.contains("$") || name.contains("%") ||
				 	name.contains("&") || name.contains("'") || name.contains("(") ||
				 	name.contains(")") || name.contains("*") || name.contains("+") ||
				 	name.contains(",") || name.contains("-") || name.contains(".") ||
				 	name.contains("/") || name.contains(":") || name.contains(";") ||
				 	name.contains("<") || name.contains("=") || name.contains(">") ||
				 	name.contains("?") || name.contains("@") || name.contains("[") ||
				 	name.contains("\\") || name.contains("]") || name.contains("^") ||
				 	name.contains("`") || name.contains("{") || name.contains("|") ||
				 	name.contains("}") || name.contains("~")) {
				formBean.setErrorMsg("dataName", "名称に記号は使えません。例：!\"#$%&\'()*+,-./:;<=>?@[\\]^`{|}~");
				isError = true;
			}
			
			try {
				// 同一名称が存在するか検証
				ForwardConfig frdCnf = readForwardConfig(configUCd);
				for (String key: frdCnf.getForwardDataMap().keySet()) {
					ForwardDataConfig valCgf = frdCnf.getForwardDataConfig(key);
					
					String name1 = valCgf.getDataName();
					String name2 = dataName;
					if (name1 == null) name1 = "";
					
					if (name1.equals(name2) && !dataUCd.equals(key)) {
						formBean.setErrorMsg("dataName", new StringBuilder("同一名称[")
						.append(name1)
						.append("]が存在します。別名を設定してください。")
						.toString());
						
						isError = true;
					}
				}
				
			} catch (Exception ex) {
				formBean.setErrorMsg("dataName", "対象のデータが既に削除されたか見つかりません。");
			}
		}
		
		return isError;
	}
	
	/**
	 * True when any stored config that has both a device code and a device value code refers to
	 * deviceUCd; configs with either code null are ignored.
	 */
	public boolean isDeviceUsed(String deviceUCd) {
		ForwardConfig[] configList = getForwardConfigList();
		for (ForwardConfig config: configList) {
			String selectDeviceUCd = config.getDeviceConfigUCd();
			String selectValueUCd = config.getDeviceValueUCd();
			if (selectDeviceUCd != null && selectValueUCd != null) {
				if (selectDeviceUCd.equals(deviceUCd)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	
	/**
	 * Like isDeviceUsed, but both the device code and the device value code must match.
	 */
	public boolean isDeviceValueUsed(String deviceUCd, String deviceValueUCd) {
		ForwardConfig[] configList = getForwardConfigList();
		for (ForwardConfig config: configList) {
			String selectDeviceUCd = config.getDeviceConfigUCd();
			String selectValueUCd = config.getDeviceValueUCd();
			if (selectDeviceUCd != null && selectValueUCd != null) {
				if (selectDeviceUCd.equals(deviceUCd) && selectValueUCd.equals(deviceValueUCd)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Looks up the protocol's process class name and builds an instance with the no-arg
	 * constructor. It returns null if the object is not an AbstractForwardProtocol. Any failure,
	 * including unknown protocol data, is rethrown as a new exception whose message carries the
	 * class name, which is null if the failure came before the name was read.
	 */
	public AbstractForwardProtocol createProtocolInstance(ForwardConfig config) throws Exception {
		String className = null;
		try {
			ForwardModelManager modelMng = ForwardModelManager.getInstance();
			ForwardModelManager.ForwardProtocolData protocolData = modelMng.getForwardProtocolData(config.getProtocolCd());
			className = protocolData.getProcessClass();
			Class<?> classObject = Class.forName(className);
			Object object = classObject.getDeclaredConstructor().newInstance();
			if (object instanceof AbstractForwardProtocol) {
				return (AbstractForwardProtocol)object;
				
			} else {
				return null;
			}
		} catch (Exception ex) {
			throw new Exception(new StringBuilder("プロトコル[")
					.append(className)
					.append("]が作成できませんでした。").toString());
		}
	}
}
