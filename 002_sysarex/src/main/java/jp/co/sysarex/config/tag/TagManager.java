/*
 * Stores tag configurations as encoded JSON files, one per config code, in a folder taken from the
 * application setting xciot.path.tag, through an eagerly created singleton. A write serializes a
 * TagConfig with Jackson, encodes it with CryptoUtils.encode2 keyed by the config code, and saves
 * it under an exclusive lock. A read takes a shared lock on the same key, then decodes and parses
 * the file. getTagConfigList loads every config and records the names that failed in
 * configErrorList. The device checks and the name check also refresh that list, because they call
 * getTagConfigList.
 */
package jp.co.sysarex.config.tag;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.sysarex.apl.common.utils.CryptoUtils;
import jp.co.sysarex.apl.common.utils.XCFileLockManager;
import jp.co.sysarex.apl.common.utils.XCFileUtils;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.FileUtil;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;

import org.apache.commons.io.FileUtils;

public class TagManager {
	
	private static TagManager instance = new TagManager();
	
	/**
	 * Key of the application setting that holds the folder path, not the path itself.
	 */
	private final String filePath = "xciot.path.tag";
	
	/**
	 * Names of files that failed to load in the most recent getTagConfigList call, shared by every
	 * caller of the singleton.
	 */
	private HashSet<String> configErrorList = new HashSet<String>();

	private TagManager() {
	}
	
	public static TagManager getInstance() {
		return instance;
	}
	
	public File getXcTagConfigFile(String configUCd) throws Exception {
		return getXcTagConfigFile(configUCd, true);
	}

	public File getXcTagConfigFile(String configUCd, boolean isCheck) throws Exception {
		if ( configUCd == null || configUCd.length() == 0 ) {
			throw new Exception("configUCd not found");
		}
		
		// With checking on, only letters, digits, underscore and hyphen pass, so a code like ../x
		// or a.b is rejected before any path is built.
		if ( isCheck ) {
			// CheckChar
			Pattern namePattern = Pattern.compile("^[A-Za-z0-9_-]+$");
			Matcher nameMatch = namePattern.matcher(configUCd);
			if ( !nameMatch.matches() ) {
				throw new Exception("configUCd char exception");
			}
		}
		
		// The folder is created on demand, and a failure to create it is not reported here, so it
		// shows up at the later read or write.
		XCAppManager appMng = XCAppManager.getInstance();
		String tagPath = appMng.getAppConfig(filePath);
		
		// パスを取得する
		File tagFilePath = new File(tagPath);
		// フォルダが存在しない場合
		if ( !tagFilePath.exists() ) {
			try {
				FileUtils.forceMkdir(tagFilePath);
			} catch ( Exception ex ) {
			}
		}
		
		// 設定ファイル
		File configFile = new File(tagFilePath, configUCd);
		
		return configFile;
	}
	
	/**
	 * The config code both names the file and keys the encoding. The encoded text is decoded and
	 * parsed back before the lock is taken, so if that round trip throws, the existing file is not
	 * touched.
	 */
	public void writeTagConfig(TagConfig config) throws Exception {
		String configUCd = config.getConfigUCd();
		
		File configFile = getXcTagConfigFile(configUCd);
		
		ObjectMapper mapper = new ObjectMapper();
		String json = mapper.writeValueAsString(config);
		String encJson = CryptoUtils.encode2(configUCd, json);

		String decJson = CryptoUtils.decode2(configUCd, encJson);
		
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		TagConfig result = mapper
				.readValue(decJson, new TypeReference<TagConfig>() {});
		
		XCFileLockManager lockMng = XCFileLockManager.getInstance();
		// The lock key is the file path plus .lock, the same key readTagConfig uses for its shared
		// lock. The whole file is replaced with the UTF-8 bytes of the encoded text.
		lockMng.exclusiveLock(configFile.getAbsolutePath() + ".lock", true, 0, ()->{
			FileUtils.writeByteArrayToFile(configFile, encJson.getBytes("UTF-8"));
			return null;
		});
	}
	
	public TagConfig readTagConfig(String configUCd) throws Exception {
		if ( configUCd == null ) {
			throw new Exception("configUCd not found");
		}

		File configFile = getXcTagConfigFile(configUCd);
		
		return readTagConfig(configUCd, configFile);
	}
	
	/**
	 * Takes the file directly, so the code is not checked for allowed characters here, but it is
	 * still the decoding key. Unknown JSON properties are ignored, and the result carries the
	 * file's modification time.
	 */
	public TagConfig readTagConfig(String configUCd, File configFile) throws Exception {
		if ( configUCd == null ) {
			throw new Exception("configUCd not found");
		}

		XCFileLockManager lockMng = XCFileLockManager.getInstance();
		byte[] bytes = (byte[])lockMng.sharedLock(configFile.getAbsolutePath() + ".lock", true, 0, ()->{
			return FileUtils.readFileToByteArray(configFile);
		});
		if ( bytes == null ) {
			throw new Exception("Config File exception");
		}

		String json = new String(bytes, "UTF-8");
		
		String decJson = CryptoUtils.decode2(configUCd, json);

		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		TagConfig result = mapper
				.readValue(decJson, new TypeReference<TagConfig>() {});
		result.setConfigLastModified(
				configFile.lastModified());
		
		return result;
	}

	/**
	 * Lists the folder newest first and loads each entry. A file that cannot be read or decoded is
	 * logged and recorded in configErrorList, and the listing goes on.
	 */
	public TagConfig[] getTagConfigList() {
		XCAppManager appMng = XCAppManager.getInstance();
		String configPath = appMng.getAppConfig(filePath);
		
		File configPathFile = new File(configPath);
		
		if ( !configPathFile.exists() ) {
			FileUtil.mkdir(configPath);
		}
		
		ArrayList<TagConfig> array = new ArrayList<TagConfig>();
		
		File[] files = configPathFile.listFiles();
		
		//ファイルのsort
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File file1, File file2) {
				// Swapped arguments sort by modification time descending, so a file changed at
				// 2000 ms comes before one changed at 1000 ms.
				return Long.compare(file2.lastModified(), file1.lastModified());
			}
		});
		
		configErrorList.clear();
		for (int i = 0; i < files.length; i++) {
			File configFile = files[i];
			try {
				String name = configFile.getName();
				// ファイル名にドットがついているものは除外
				if (name.indexOf(".") == -1) {
					// Reading by name goes through getXcTagConfigFile, so a name with characters
					// other than letters, digits, underscore and hyphen throws and goes into the
					// error list.
					TagConfig config = readTagConfig(configFile.getName());
					config.setConfigLastModified(configFile.lastModified());
					//結果をリストに追加
					array.add(config);
				}
			} catch ( Exception ex ) {
				configErrorList.add(configFile.getName());
				ex.printStackTrace();
			}
		}
		
		return array.toArray(new TagConfig[] {});
	}

	/**
	 * Covers only the most recent listing, returned as a copy in no set order.
	 */
	public String[] getConfigErrorList() {
		return configErrorList.toArray(new String[] {});
	}
	
	/**
	 * Here the code is not checked for allowed characters. Instead the canonical parent of the
	 * resolved file must be the folder itself, so ../other is refused and an ordinary code passes.
	 * A missing file or a directory is left alone without error.
	 */
	public void removeTagConfig(String configUCd) throws Exception {
		if ( configUCd == null ) {
			throw new Exception("configUCd not found");
		}
		XCAppManager appMng = XCAppManager.getInstance();
		String configPath = appMng.getAppConfig(filePath);
		
		File configPathFile = new File(configPath);
		
		if ( !configPathFile.exists() ) {
			FileUtil.mkdir(configPath);
		}
		
		File configFile = new File(configPathFile, configUCd);
		File configParent = configFile.getCanonicalFile().getParentFile();
		if ( configParent == null || !configParent.equals(configPathFile.getCanonicalFile()) ) {
			throw new Exception("configUCd char exception");
		}
		if ( configFile.exists() && configFile.isFile() ) {
			XCFileUtils.delete(configPathFile, configFile);
		}
	}
	/**
	 * Reads every config to answer. A config counts only when both its device code and value code
	 * are set, so one with a device code and a null value code does not mark the device as used.
	 */
	public boolean isDeviceUsed(String deviceUCd) {
		boolean isUsed = false;

		TagConfig[] configList = getTagConfigList();
		for ( TagConfig config : configList ) {
			String selectDeviceUCd = config.getSelectDeviceUCd();
			String selectValueUCd = config.getSelectValueUCd();
			if ( selectDeviceUCd != null && selectValueUCd != null ) {
				if ( selectDeviceUCd.equals(deviceUCd) ) {
					isUsed = true;
					break;
				}
			}
		}

		return isUsed;
	}
	
	/**
	 * Same scan as isDeviceUsed, but both codes must match: device D1 with value V2 is not in use
	 * when the only config holds D1 and V1.
	 */
	public boolean isDeviceValueUsed(String deviceUCd, String deviceValueUCd) {
		boolean isUsed = false;

		TagConfig[] configList = getTagConfigList();
		for ( TagConfig config : configList ) {
			String selectDeviceUCd = config.getSelectDeviceUCd();
			String selectValueUCd = config.getSelectValueUCd();
			if ( selectDeviceUCd != null && selectValueUCd != null ) {
				if ( selectDeviceUCd.equals(deviceUCd) && selectValueUCd.equals(deviceValueUCd) ) {
					isUsed = true;
					break;
				}
			}
		}

		return isUsed;
	}
	
	/**
	 * Throws on the first rule that fails: ETM001 for an empty name, ETM002 for more than 100
	 * chars, ETM003 for a listed symbol, ETM004 for a duplicate name. A null code becomes empty,
	 * so a new config clashes with any existing config of the same name, while a config keeping
	 * its own name passes.
	 */
	public void checkConfigName(String configUCd, String configName) throws TagManagerException {
		if ( configUCd == null ) configUCd = "";
		if ( configName == null || configName.length() == 0 ) {
			throw new TagManagerException("ETM001", "保存名を入力してください。");
		}
		// length counts UTF-16 chars, so a name of 100 kanji passes and one of 101 fails.
		if ( configName.length() > 100 ) {
			throw new TagManagerException("ETM002", "保存名は100文字以内で入力してください。");
		}
		String name = configName;
		if ( name.contains("!") ||
			 name.contains("\\") ||
			 name.contains("\"") ||
			 name.contains("$") ||
			 name.contains("%") ||
			 name.contains("&") ||
			 name.contains("'") ||
			 name.contains("*") ||
			 name.contains("+") ||
			 name.contains(",") ||
			 name.contains("/") ||
			 name.contains(":") ||
			 name.contains(";") ||
			 name.contains("<") ||
			 name.contains("=") ||
			 name.contains(">") ||
			 name.contains("?") ||
			 name.contains("@") ||
			 name.contains("[") ||
			 name.contains("\\") ||
			 name.contains("]") ||
			 name.contains("^") ||
			 name.contains("`") ||
			 name.contains("{") ||
			 name.contains("|") ||
			 name.contains("}") ||
			 name.contains("~") ) {
			throw new TagManagerException("ETM003", "保存名に記号は使えません。例：!\"$%&'*+,/:;<=>?@[\\]^`{|}~");
		}
		TagManager tagMng = this;
		// Names are compared exactly, case and width included, against every config that can
		// currently be loaded from the folder.
		TagConfig[] configList = tagMng.getTagConfigList();
		for ( TagConfig devCnf : configList ) {
			String name1 = devCnf.getConfigName();
			String name2 = configName;
			if ( name1.equals(name2) ) {
				if ( !configUCd.equals(devCnf.getConfigUCd()) ) {
					throw new TagManagerException("ETM004", "同一名称[" + name1 + "]が存在します。別名を設定してください。");
				}
			}
		}
	}
	
	/**
	 * Returns true when the name is invalid, after storing the exception message as the configName
	 * error on the form bean, and false when the name passes.
	 */
	public boolean checkConfigName(String configUCd, String configName, FormBean formBean) {
		boolean isError = false;
		
		try {
			checkConfigName(configUCd, configName);
		} catch ( TagManagerException e ) {
			formBean.setErrorMsg("configName", e.getMessage());
			isError = true;
		}
		
		return isError;
	}
}
