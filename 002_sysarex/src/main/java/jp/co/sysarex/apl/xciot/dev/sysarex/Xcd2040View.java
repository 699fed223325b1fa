/*
 * Builds the device-value selection list and handles its "back" and "select" commands. "back"
 * redirects to the screen stored under the return key with its command set to "read". "select"
 * writes the chosen device and value UCd into that screen's Xcd2030Bean and redirects with
 * "selectData". Otherwise, or when no session bean exists for the key, every value of every device
 * whose plugin is not in error, apart from the caller's own value, becomes a row and the xcd2040
 * JSP is shown.
 */
package jp.co.sysarex.apl.xciot.dev.sysarex;

import java.util.ArrayList;

import jp.co.sysarex.apl.common.cmd.DeviceHeaderBean;
import jp.co.sysarex.apl.common.cmd.DeviceValueBean;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.xciot.dev.sysarex.Xcd2040Bean.Xcd2040Record;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.config.device.ModelManager;
import jp.co.sysarex.process.device.DeviceProcessManager;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.SessionBean;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

/**
 * 検索アクション
 */
@SuppressWarnings("serial")
public class Xcd2040View extends ActionCommand {

	private static String CLASSNAME = Xcd2040View.class.getName();

	/**
	 * メインアクション
	 */
	public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext,
			FormBean formBean, ForwardMessageManager forwardManager) throws CommandExecuteException {
		final String METHODNAME = "doExecute";
		
		XCWebLog.info("START");

		Xcd2040Bean inBean = (Xcd2040Bean) formBean;
		Xcd2040Bean outBean = inBean;

		//-----------------------------------------//
		// 変数の初期化
		//-----------------------------------------//
		if (outBean == null) {
			outBean = new Xcd2040Bean();
		}

		//-----------------------------------------//
		// 各種マネージャ取得
		//-----------------------------------------//
		XCAppManager.getInstance();
		DeviceManager devMng = DeviceManager.getInstance();
		DeviceProcessManager.getInstance();
		ModelManager modelMng = ModelManager.getInstance();


		// The return key is set only while null, so a request that already carries one keeps it.
		if (outBean.getReturnKey() == null) {
			outBean.setReturnKey(inBean.getPrevSessionKey());
		}


		// 戻る
		if (inBean.isCommandAction("back")) {
			// A null session bean, for example when no return key was ever set, skips the redirect
			// and the list is built as on a normal display.
			SessionBean sessionBean = getSessionBean(inBean.getReturnKey());
			if (sessionBean != null) {
				// PKクリア
				sessionBean.inBean.clearCommandAction();

				// 遷移先の変更
				sessionBean.inBean.setCommandAction("read");

				// フォワードの変更
				ForwardMessage forward = forwardManager.getRedirectForwardMessage(sessionBean.action.path,
						sessionBean.inBean);

				// ---------------------------------------//
				// 終了処理
				// ---------------------------------------//
				XCWebLog.info("END");

				return forward;
			}
		}
		
		// 選択
		if (inBean.isCommandAction("select")) {
			// PKクリア
			inBean.clearCommandAction();

			// The select command is cleared on this bean before the lookup, so if no session bean
			// is found the list is rebuilt without it.
			SessionBean sessionBean = getSessionBean(inBean.getReturnKey());
			if (sessionBean != null) {
				// PKクリア
				sessionBean.inBean.clearCommandAction();
				
				// 選択値の設定
				Xcd2030Bean bean = (Xcd2030Bean) sessionBean.inBean;
				// The cast assumes the return screen's bean is an Xcd2030Bean; any other type
				// throws ClassCastException. The selected pair is taken from this request's
				// configUCd and valueUCd.
				bean.setSelectConfigUCd(inBean.getConfigUCd());
				bean.setSelectValueUCd(inBean.getValueUCd());

				// 遷移先の変更
				sessionBean.inBean.setCommandAction("selectData");

				// フォワードの変更
				ForwardMessage forward = forwardManager.getRedirectForwardMessage(sessionBean.action.path,sessionBean.inBean);

				// ---------------------------------------//
				// 終了処理
				// ---------------------------------------//
				XCWebLog.info("END");

				return forward;
			}
		}
		
		//
		// 検索画面へ遷移
		//

		//-----------------------------------------//
		// デバイス一覧を取得
		//-----------------------------------------//
		ArrayList<Xcd2040Record> array = new ArrayList<Xcd2040Record>();
		// Devices whose header bean reports a plugin error are skipped with all their values.
		DeviceConfig[] configList = devMng.getDeviceConfigList();
		for (DeviceConfig config : configList) {
			
			// デバイス情報取得
			DeviceHeaderBean deviceBean = new DeviceHeaderBean(config);
			// ステータスエラーのデバイスはスキップ
			if(deviceBean.isPluginError()) { continue; }
			
			for (String valueUCd : config.getDeviceValueMap().keySet()) {
				// デバイス情報取得
				DeviceValueConfig vConfig = config.getDeviceValueConfig(valueUCd);
				
				// デバイス情報保存
				DeviceValueBean valueBean = new DeviceValueBean(config, vConfig);
				
				// 自身のデバイス値は一覧から除外
				if(config.getConfigUCd().equals(outBean.getConfigUCd()) && vConfig.getValueUCd().equals(outBean.getValueUCd())) {
					// Leaves out the value the list was opened for. When the bean's configUCd is
					// null, equals(null) is false, so no value is left out.
					continue;
				}
				
				// サイクルが設定されているかどうか
				int cycleTime = vConfig.getCycleTime();
				
				// 一覧情報設定
				Xcd2040Record rec = new Xcd2040Record();
				rec.configName = config.getConfigName();
				rec.valueName = vConfig.getValueName();
				rec.configUCd = config.getConfigUCd();
				rec.valueUCd = vConfig.getValueUCd();
				if (valueBean != null) {
					rec.totalDiskSize = valueBean.getTotalDiskSize();
					// isConnect and isError are copied from the value's status, replacing the
					// record defaults of true.
					rec.isConnect = valueBean.getStatus().isConnect();
					rec.isError = valueBean.getStatus().isError();
				}
				rec.device = deviceBean;
				rec.value = valueBean;
				// Only a cycle time of exactly 0 marks the row as not cycle-processed; any other
				// value, including a negative one, keeps the default true.
				if (cycleTime == 0){
					rec.isCycleProcess = false;
				}
				array.add(rec);
			}
		}

		// 一覧情報の設定
		outBean.recordList = array.toArray(new Xcd2040Record[0]);

		//
		// 画面への遷移先
		//
		ForwardMessage forward = forwardManager.getJspForwardMessage("xcd2040", outBean);

		// ---------------------------------------//
		// 終了処理
		// ---------------------------------------//
		XCWebLog.info("END");

		return forward;
	}

	/**
	 * バリデーションアクション
	 */
	public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext,
			FormBean formBean, ErrorMap errorMap, ForwardMessageManager forwardManager) throws ValidateException {
		final String METHODNAME = "doValidate";

		// No checks are made; errorMap is left untouched and a null forward is returned.
		XCWebLog.info("START");

		// フォワード情報
		ForwardMessage forward = null;

		XCWebLog.info("END");

		return forward;
	}

}
