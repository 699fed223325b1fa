/*
 * Answers status polling with JSON. It fills the same Sys4000Bean through Sys4000View.setInfo,
 * copies its texts and chart numbers into an ordered map, serialises that with JsonUtils and
 * returns it through an XML data forward. Any exception while building the reply yields a fixed
 * JSON with isError true and code 500.
 */
package jp.co.sysarex.apl.cmd.system;

import java.util.LinkedHashMap;

import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.XMLDataFormBean;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;
import jp.co.sysarex.xc.webfw.util.DBGLog;

public class Sys4001View extends ActionCommand {
  private static String CLASSNAME = Sys4001View.class.getName();
 
 /**
  * メイン処理メソッドです。
  *
  * @param requestContext リクエストコンテキストです。
  * @param responseContext レスポンスコンテキストです。
  * @param formBean Sys4000Beanです。
  * @param forwardManager 転送情報管理です。
  * @return ForwardMessage 転送先情報です。
  * @throws CommandExecuteException 実行時例外です。
 */
  public ForwardMessage doExecute(RequestContext requestContext,
                                  ResponseContext responseContext,
                                  FormBean formBean,
                                  ForwardMessageManager forwardManager)
  throws CommandExecuteException {
    String METHODNAME = "doExecute";

    XCWebLog.info("START");

    // As in Sys4000View, outBean is the incoming form itself, and the return key falls back to the
    // previous session key.
    Sys4000Bean inBean  = (Sys4000Bean)formBean;
    Sys4000Bean outBean = inBean;

    if (outBean == null) {
      outBean = new Sys4000Bean();
    }

    if (outBean.getReturnKey() == null) {
      outBean.setReturnKey(inBean.getPrevSessionKey());
    }

    // The try block covers both filling the bean and serialising it, so a failure in either one
    // ends in the 500 reply.
    try {
      Sys4000View.setInfo(outBean, requestContext);

      Sys4000Bean.DiskVolumeBean disk = outBean.getXcgDiskVolume();

      // LinkedHashMap keeps the keys in the order they are put.
      LinkedHashMap<String, Object> returnData = new LinkedHashMap<String, Object>();

      returnData.put("isError", false);

      returnData.put("code", 200);
      returnData.put("message", "OK");
      returnData.put("osCpuText", outBean.getOsCpuLoad());
      returnData.put("xcgCpuText", outBean.getXcgCpuLoad());
      returnData.put("memoryText", outBean.getMemoryText());
      returnData.put("diskText", disk.getDiskText());

      // Each chart pair uses a maximum of -1 for an unmeasured value, as set in Sys4000View.
      returnData.put("osCpuMaxData", outBean.getOsCpuMaxData());
      returnData.put("osCpuData", outBean.getOsCpuData());
      returnData.put("xcgCpuMaxData", outBean.getXcgCpuMaxData());
      returnData.put("xcgCpuData", outBean.getXcgCpuData());
      returnData.put("memoryMaxData", outBean.getMemoryMaxData());
      // memoryData carries the used megabytes, while memoryText shows free over total.
      returnData.put("memoryData", outBean.getMemoryUsedData());
      returnData.put("memoryUseRate", outBean.getMemoryUseRate());
      returnData.put("memoryUseRateText", outBean.getMemoryUseRateText());
      returnData.put("diskMaxData", disk.getDiskMaxData());
      returnData.put("diskData", disk.getDiskUsedData());
      returnData.put("diskUseRate", disk.getDiskUseRate());
      returnData.put("diskUseRateText", disk.getDiskUseRateText());

      // threadList is whatever task thread array the bean holds at this point.
      returnData.put("threadList", outBean.getTaskThreadList());

      XMLDataFormBean xmlBean = new XMLDataFormBean();
      xmlBean.setXmlString(JsonUtils.toJson(returnData));

      DBGLog.info("END");

      return forwardManager.getXMLDataForwardMessage(xmlBean);
    } catch (Exception e) {
      DBGLog.error(e);

      // The error reply is written as a literal string, so this path does not depend on JsonUtils.
      StringBuilder sb = new StringBuilder();

      sb.append("{\n");
      sb.append("\t\"isError\":true\n");
      sb.append("\t,\"code\":500\n");
      sb.append("\t,\"message\":\"予期せぬエラー\"\n");
      sb.append("}\n");

      XMLDataFormBean xmlBean = new XMLDataFormBean();
      xmlBean.setXmlString(sb.toString());

      XCWebLog.info("END");

      return forwardManager.getXMLDataForwardMessage(xmlBean);
    }

  }

 /**
  * チェックメソッドです。
  *
  * @param requestContext リクエストコンテキストです。
  * @param responseContext レスポンスコンテキストです。
  * @param formBean Sys4000Beanです。
  * @param errorMap エラー情報です。
  * @param forwardManager 転送情報管理です。
  * @return ForwardMessage 転送先情報です。
  * @throws ValidateException チェック時例外です。
 */
  public ForwardMessage doValidate(RequestContext requestContext,
                                   ResponseContext responseContext,
                                   FormBean formBean,
                                   ErrorMap errorMap,
                                   ForwardMessageManager forwardManager)
  throws ValidateException {
    // No checks are made; the method always returns null.
    String METHODNAME = "doValidate";

    XCWebLog.info("START");

    ForwardMessage forward = null;

    XCWebLog.info("END");
    return forward;
  }



}
