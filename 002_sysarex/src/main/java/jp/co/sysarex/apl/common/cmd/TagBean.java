/*
 * Holds one row of the tag list screen. The constructor reads a TagConfig and, when a device is
 * selected, looks up the device, its value, and its model and protocol data to fill the display
 * fields. When the model or protocol data is not found, the names and URL fall back to copies kept
 * in the device config, or to a fixed placeholder label; a missing model also sets isPluginError.
 * isConfigSave reports whether the settings that match the data limit type hold any entries.
 * getConfigUpdateDate(format) reformats the timestamp the constructor stored.
 */
package jp.co.sysarex.apl.common.cmd;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.config.device.ModelManager;
import jp.co.sysarex.config.tag.TagConfig;
import jp.co.sysarex.process.device.protocol.AbstractProtocol;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;

/**
 * 
 * <P>タグ一覧画面</P>
 */
public class TagBean extends FormBean {
	private static final long serialVersionUID = 4566163170050709558L;
	public String configUCd = null;
	public String configName = null;
	public String deviceUCd = null;
	public String valueUCd = null;
	public String deviceName = null;
	public String valueName = null;
	public String modelName = null;
	public String protocolName = null;
	public String makerTitle = null;
	public String url = null;
	public String makerName = null;
	public String selectDataLimitType = null;
	/**
	 * Set to true by the constructor when the split or column config that matches the limit type
	 * is non-empty.
	 */
	public boolean isConfigSave = false;
	
	/**
	 * Last-modified time as text in the yy/MM/dd HH:mm pattern, which getConfigUpdateDate(String)
	 * parses back.
	 */
	protected String configUpdateDate = null;
	protected boolean isFileError = false;
	/**
	 * True when no model data is found for the device's model code.
	 */
	public boolean isPluginError = false;
	
	public TagBean() {
	}
	
	public TagBean(TagConfig config) {
		this(config, false);
	}

	/**
	 * Every lookup error inside this constructor is printed and swallowed, so a bean can come back
	 * with only the fields that were filled before the failure.
	 */
	public TagBean(TagConfig config, boolean isFileError) {
		this.isFileError = isFileError;
		this.configUCd = config.getConfigUCd();
		this.configName = config.getConfigName();
		this.deviceUCd = config.getSelectDeviceUCd();
		this.valueUCd = config.getSelectValueUCd();
		this.selectDataLimitType = config.getSelectDataLimitType();
		this.configUpdateDate = config.getConfigLastModified(
				"yy/MM/dd HH:mm");
		
		try {
			
			if (selectDataLimitType != null) {
				// Type "0" is judged by the split config and any other non-null type by the column
				// config; a null, empty or "[]" JSON counts as nothing saved.
				if ("0".equals(selectDataLimitType)) {
					String splitConfigJson = config.getSplitConfigJson();
					if (splitConfigJson == null || splitConfigJson.length() == 0 ||
							"[]".equals(splitConfigJson)) {
						// do nothing
					} else {
						setConfigSave(true);
					}
				} else {
					String columnConfigJson = config.getColumnConfigJson();
					if (columnConfigJson == null || columnConfigJson.length() == 0 ||
							"[]".equals(columnConfigJson)) {
						// do nothing
					} else {
						setConfigSave(true);
					}
				}
			}
			
			// Device details are looked up only when a device is selected; otherwise those fields
			// stay null.
			if (deviceUCd != null && deviceUCd.length() != 0) {
				DeviceManager devMng = DeviceManager.getInstance();
				ModelManager modelMng = ModelManager.getInstance();
				
				DeviceConfig deviceConfig = devMng.readDeviceConfig(deviceUCd);
				DeviceValueConfig vConfig = deviceConfig.getDeviceValueConfig(valueUCd);
				
				this.deviceName = deviceConfig.getConfigName();
				this.valueName = vConfig.getValueName();
				
				ModelManager.DeviceData deviceData = modelMng.getDeviceData(deviceConfig.getModelCd());
				ModelManager.ProtocolData protocolData = modelMng.getProtocolData(deviceConfig.getProtocolCd());
				
				if (deviceData != null) {
					// プラグイン読み込み済み
					this.isPluginError = false;
					this.makerTitle = deviceData.getMakerTitle();
					this.makerName = deviceData.getMakerName();
					this.modelName = deviceData.getModelName();
				
				} else {
					this.isPluginError = true;
					// Falls back to the names kept in the device config, and to a placeholder
					// label when those are null.
					this.makerTitle = deviceConfig.getMakerTitle() == null ? "プラグイン削除" : deviceConfig.getMakerTitle(); 
					this.makerName = deviceConfig.getMakerName() == null ? "プラグイン削除" : deviceConfig.getMakerName(); 
					this.modelName = deviceConfig.getModelName() == null ? "プラグイン削除" : deviceConfig.getModelName(); 
					
				}
				
				if (protocolData != null) {
					this.protocolName = protocolData.getProtocolName();
					
					// プロトコルクラスから取得先URLを取得
					try {
						String className = protocolData.getProcessClass();
						Class<?> classObject = Class.forName(className);
						Object object = classObject.getDeclaredConstructor().newInstance();
						
						if (object instanceof AbstractProtocol) {
							AbstractProtocol proto =
								(AbstractProtocol) object;
							this.url = proto.getUrl(deviceConfig);
						}
						
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
					
				} else {
					this.protocolName = deviceConfig.getProtocolName() == null ? "プラグイン削除" : deviceConfig.getProtocolName(); 
				}
				
				// Used when the protocol is unknown, when reflection failed, or when the class is
				// not an AbstractProtocol.
				if (this.url == null) {
					this.url = deviceConfig.getUrl() == null ? "プラグイン削除" : deviceConfig.getUrl();
				}
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public String getConfigUCd() {
		return configUCd;
	}

	public void setConfigUCd(String configUCd) {
		this.configUCd = configUCd;
	}

	public String getConfigName() {
		return configName;
	}

	public void setConfigName(String configName) {
		this.configName = configName;
	}

	public String getDeviceUCd() {
		return deviceUCd;
	}

	public void setDeviceUCd(String deviceUCd) {
		this.deviceUCd = deviceUCd;
	}

	public String getValueUCd() {
		return valueUCd;
	}

	public void setValueUCd(String valueUCd) {
		this.valueUCd = valueUCd;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getValueName() {
		return valueName;
	}

	public void setValueName(String valueName) {
		this.valueName = valueName;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public String getProtocolName() {
		return protocolName;
	}

	public void setProtocolName(String protocolName) {
		this.protocolName = protocolName;
	}

	public String getMakerTitle() {
		return makerTitle;
	}

	public void setMakerTitle(String makerTitle) {
		this.makerTitle = makerTitle;
	}

	public String getMakerName() {
		return makerName;
	}

	public void setMakerName(String makerName) {
		this.makerName = makerName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSelectDataLimitType() {
		return selectDataLimitType;
	}

	public void setSelectDataLimitType(String selectDataLimitType) {
		this.selectDataLimitType = selectDataLimitType;
	}

	public boolean isConfigSave() {
		return isConfigSave;
	}

	public void setConfigSave(boolean isConfigSave) {
		this.isConfigSave = isConfigSave;
	}
	
	public String getConfigUpdateDate() {
		return configUpdateDate;
	}
	
	/**
	 * <P>指定したフォーマットで日時を取得</P>
	 *
	 * @param format
	 * @return
	 */
	public String getConfigUpdateDate(String format) {
		try {
			// The timestamp is parsed with the constructor's fixed pattern and then reformatted.
			// If parsing fails, including when no timestamp was set, the stored text is returned
			// unchanged.
			SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd HH:mm");
			Date d = sdf.parse(configUpdateDate);
			
			sdf = new SimpleDateFormat(format);
			return sdf.format(d);
			
		} catch (Exception e) {
			return configUpdateDate;
		}
	}

	public boolean isPluginError() {
		return isPluginError;
	}

	public void setPluginError(boolean isPluginError) {
		this.isPluginError = isPluginError;
	}
	
}
