/*
 * Lists every value of every usable device so the user can pick one, and returns the choice to the
 * calling screen. On first entry the calling screen's session key is stored as returnKey. "back"
 * redirects to the caller with its command reset to "read". "select" writes the chosen configUCd
 * and valueUCd into the caller's Tag2000Bean and redirects with "selectData". Otherwise one
 * Tag2010Record is built per device value, skipping devices whose plugin fails, and the list is
 * forwarded to the JSP tag2010.
 */
package jp.co.sysarex.apl.cmd.tag;

import java.util.ArrayList;

import jp.co.sysarex.apl.common.cmd.DeviceHeaderBean;
import jp.co.sysarex.apl.common.cmd.DeviceValueBean;
import jp.co.sysarex.apl.common.log.XCWebLog;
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
 * タグ一覧表示処理
 *
 */
public class Tag2010View extends ActionCommand
{
  private static String CLASSNAME = Tag2010View.class.getName();

  public ForwardMessage doExecute(
    RequestContext requestContext,
    ResponseContext responseContext,
    FormBean formBean,
    ForwardMessageManager forwardManager ) throws CommandExecuteException
  {
    final String METHODNAME = "doExecute";
    XCWebLog.info("START");

    // ----------------------------------------------------------------------
    // 入出力Beanの取得
    // ----------------------------------------------------------------------
    Tag2010Bean inBean = (Tag2010Bean)formBean;
    Tag2010Bean outBean = (Tag2010Bean)inBean;
    if( outBean == null )
    {
      outBean = new Tag2010Bean();
    }

    // ----------------------------------------------------------------------
    // 初期処理
    // ----------------------------------------------------------------------
    XCAppManager appMng = XCAppManager.getInstance();
    DeviceManager devMng = DeviceManager.getInstance();
    DeviceProcessManager procMng = DeviceProcessManager.getInstance();
    ModelManager modelMng = ModelManager.getInstance();

    // Set only when no key is present yet, so a key already carried by the request is kept across
    // later back and select requests.
    if( outBean.getReturnKey() == null )
    {
      outBean.setReturnKey( inBean.getPrevSessionKey() );
    }

    // ----------------------------------------------------------------------
    // 処理実行
    // ----------------------------------------------------------------------
    //「戻る」ボタン押下処理
    if( inBean.isCommandAction("back") )
    {
      // If no session exists for the key, the request falls through and the list is rebuilt.
      SessionBean sessionBean = this.getSessionBean( inBean.getReturnKey() );
      if( sessionBean != null )
      {
        // Old commands are cleared first so that only "read" is active when the calling screen
        // runs after the redirect.
        sessionBean.inBean.clearCommandAction();
        sessionBean.inBean.setCommandAction("read");

        ForwardMessage forward = forwardManager.getRedirectForwardMessage( sessionBean.action.path, sessionBean.inBean );

        XCWebLog.info("END");
        return forward;
      }
    }

    //「選択」ボタン押下処理
    if( inBean.isCommandAction("select") )
    {
      // Clears the select command on this bean before the redirect.
      inBean.clearCommandAction();

      SessionBean sessionBean = this.getSessionBean( inBean.getReturnKey() );
      if( sessionBean != null )
      {
        sessionBean.inBean.clearCommandAction();

        // The calling screen's bean must be a Tag2000Bean; any other type fails this cast.
        Tag2000Bean tag2000Bean = (Tag2000Bean)sessionBean.inBean;
        tag2000Bean.setSelectConfigUCd( inBean.getConfigUCd() );
        tag2000Bean.setSelectValueUCd( inBean.getValueUCd() );

        // "selectData" makes the calling screen handle the chosen config and value codes on the
        // redirect.
        sessionBean.inBean.setCommandAction("selectData");
        ForwardMessage forward = forwardManager.getRedirectForwardMessage( sessionBean.action.path, sessionBean.inBean );

        XCWebLog.info("END");
        return forward;
      }
    }

    ArrayList<Tag2010Bean.Tag2010Record> array = new ArrayList<Tag2010Bean.Tag2010Record>();

    DeviceConfig[] configList = devMng.getDeviceConfigList();
    for( DeviceConfig config : configList )
    {
      // 選択されたデバイスが有効でない(プラグインが存在するか)
      DeviceHeaderBean deviceBean = new DeviceHeaderBean( config );
      // Devices whose plugin reports an error are left out entirely, with none of their values
      // listed.
      if( deviceBean.isPluginError() )
      {
        continue;
      }

      // デバイスの値を取得する
      for( String valueUCd : config.getDeviceValueMap().keySet() )
      {
        DeviceValueConfig vConfig = config.getDeviceValueConfig( valueUCd );

        // デバイスの値の詳細情報を作成する
        DeviceValueBean valueBean = new DeviceValueBean( config, vConfig );

        // 取得周期を判定する
        int cycleTime = vConfig.getCycleTime();

        Tag2010Bean.Tag2010Record rec = new Tag2010Bean.Tag2010Record();
        rec.configName = config.getConfigName();
        rec.valueName = vConfig.getValueName();

        rec.configUCd = config.getConfigUCd();
        rec.valueUCd = vConfig.getValueUCd();

        if( valueBean != null )
        {
          // Disk size and connection and error status come from the value bean and replace the
          // record's default values.
          rec.totalDiskSize = valueBean.getTotalDiskSize();

          rec.isConnect = valueBean.getStatus().isConnect();
          rec.isError = valueBean.getStatus().isError();
        }

        rec.device = deviceBean;
        rec.value = valueBean;
        // A cycle time of 0 marks the value as not processed periodically; any other value keeps
        // the default true.
        if( cycleTime == 0 )
        {
          rec.isCycleProcess = false;
        }

        array.add( rec );
      }
    }

    //レコード配列を保持する
    outBean.recordList = array.toArray( new Tag2010Bean.Tag2010Record[0] );

    // ----------------------------------------------------------------------
    // 結果作成
    // ----------------------------------------------------------------------
    ForwardMessage forward = forwardManager.getJspForwardMessage( "tag2010", outBean );

    XCWebLog.info("END");
    return forward;
  }

  /**
   * No validation is done; the method always returns a null forward.
   */
  public ForwardMessage doValidate(
    RequestContext requestContext,
    ResponseContext responseContext,
    FormBean formBean,
    ErrorMap errorMap,
    ForwardMessageManager forwardManager ) throws ValidateException
  {
    final String METHODNAME = "doValidate";
    XCWebLog.info("START");

    // ----------------------------------------------------------------------
    // 結果作成
    // ----------------------------------------------------------------------
    ForwardMessage forward = null;

    XCWebLog.info("END");
    return forward;
  }

}
