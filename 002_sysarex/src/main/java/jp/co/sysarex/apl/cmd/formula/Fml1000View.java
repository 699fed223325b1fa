/*
 * Controller for the formula screen, driven by the command action on Fml1000Bean. "back" redirects
 * to the calling screen stored in the session under returnKey. "save" writes the edited expression
 * into that caller's bean in a way chosen by the bean's type, sets a command on it, and redirects.
 * "exec" builds a name-to-value map from test JSON or from the first result record, then parses
 * and runs the expression against that map and stores the result. Unless a redirect is returned,
 * every path ends by forwarding the bean to the fml1000 page. doValidate performs no checks.
 */
package jp.co.sysarex.apl.cmd.formula;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.deser.std.NumberDeserializers;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.sysarex.apl.cmd.forward.Frd5000Bean;
import jp.co.sysarex.apl.common.cmd.ForwardDataConfigBean;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.expr.bnf.XCGBNFStatementParser;
import jp.co.sysarex.apl.expr.bnf.XCGBNFTokenParser;
import jp.co.sysarex.apl.expr.element.XCGElement;
import jp.co.sysarex.apl.expr.element.XCGStmtParam;
import jp.co.sysarex.common.util.JsonUtils;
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

public class Fml1000View extends ActionCommand
{
	/**
	 * クラス名
	 */
	private static String CLASSNAME = Fml1000View.class.getName();

	@Override
	public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ForwardMessageManager forwardManager) throws CommandExecuteException
	{
		final String METHODNAME = "doExecute";
		XCWebLog.info("START");

		Fml1000Bean inBean = (Fml1000Bean)formBean;
		// The result is written onto the submitted bean itself, so the page shows the user's input
		// alongside the result.
		Fml1000Bean outBean = inBean;
		if(outBean == null)
		{
		    outBean = new Fml1000Bean();
		}
		
        if(inBean.isCommandAction("back"))
        {
            // If no session bean exists for the key, control falls through and the page is simply
            // re-rendered.
            SessionBean sessionBean = this.getSessionBean(inBean.getReturnKey());
            if(sessionBean != null)
            {
                // Clears the command held on the caller's bean before it goes into the redirect,
                // so the caller receives no leftover action.
                sessionBean.inBean.clearCommandAction();
                
                ForwardMessage forward = forwardManager.getRedirectForwardMessage(sessionBean.action.path, sessionBean.inBean);
                XCWebLog.info("END");
                return forward;
            }
        }
        if(inBean.isCommandAction("save"))
        {
            SessionBean sessionBean = this.getSessionBean(inBean.getReturnKey());
            if(sessionBean != null)
            {
                sessionBean.inBean.clearCommandAction();
                // The types are tested in this order, so a bean matching more than one takes the
                // first branch. Any other type only has its command cleared and is redirected
                // unchanged.
                if(sessionBean.inBean instanceof Frd5000Bean)
                {
                    Frd5000Bean returnBean = (Frd5000Bean)sessionBean.inBean;
                    String strColumnMapJson = returnBean.getColumnMapJson();
                    // columnMapJson is a JSON array of column maps. Each map whose "id" equals the
                    // caller's own columnId (not this bean's) gets src set to the expression and
                    // srcTyp set to "2". Maps with a null or different id are left as they are.
                    ArrayList<Object> columnList = (ArrayList<Object>)JsonUtils.toArray(strColumnMapJson);
                    for(int i = 0; i < columnList.size(); i++)
                    {
                        Map<String, Object> columnMap = (Map<String, Object>)columnList.get(i);
                        String id = (String)columnMap.get("id");
                        if(id != null && id.equals(returnBean.getColumnId()))
                        {
                            // 式の設定
                            columnMap.put("src", inBean.getExecExpr());
                            columnMap.put("srcTyp", "2");
                        }
                    }
                    strColumnMapJson = JsonUtils.toJson(columnList);
                    returnBean.setColumnMapJson(strColumnMapJson);
                    returnBean.setCommandAction("jsonReturn");
                }
                else if(sessionBean.inBean instanceof ForwardDataConfigBean)
                {
                    ForwardDataConfigBean returnBean = (ForwardDataConfigBean)sessionBean.inBean;
                    String strDataJson = returnBean.getDataJson();
                    Map<String, Object> dataJson = (Map<String, Object>)JsonUtils.toMap(strDataJson);
                    // Stores the expression under this bean's columnId, replacing any earlier
                    // value for that key.
                    dataJson.put(inBean.getColumnId(), inBean.getExecExpr());
                    strDataJson = JsonUtils.toJson(dataJson);
                    returnBean.setDataJson(strDataJson);
                    returnBean.setCommandAction("jsonReturn");
                }
                else if(sessionBean.inBean instanceof Fml1000ReturnBean)
                {
                    Fml1000ReturnBean returnBean = (Fml1000ReturnBean)sessionBean.inBean;
                    // Hands over the expression, then sets "set_formula" so the caller acts on it
                    // after the redirect.
                    returnBean.setFmlReturnValue(inBean.getExecExpr());
                    sessionBean.inBean.setCommandAction("set_formula");
                    
                }
                ForwardMessage forward = forwardManager.getRedirectForwardMessage(sessionBean.action.path, sessionBean.inBean);
                XCWebLog.info("END");
                return forward;
            }
        }
        
        // Numbers read through objectReader come back as BigDecimal via this module, so a value
        // such as 0.1 keeps its exact decimal digits.
        ObjectMapper mapper = new ObjectMapper();
        SimpleModule module = new SimpleModule();
        module.addDeserializer(Number.class, new NumberDeserializers.BigDecimalDeserializer() {
            private static final long serialVersionUID = 7928507881364343061L;
        });
        mapper.registerModule(module);
        ObjectReader objectReader = mapper.readerFor(Object.class);
        mapper.writerFor(Object.class);
        

        if (inBean.isCommandAction("exec")) 
		{
			try
			{
			    String expr = inBean.getExecExpr();
			    HashMap<String, Object> valueMap = new HashMap<String, Object>();
			    // Without test JSON, values come from the first record of resultJson. For example,
			    // columns {"a":…,"b":…} with records [{"a":1}] gives the map {a=1, b=null}. A
			    // missing "columns" or "records" key fails here and is reported by the catch
			    // below.
			    if(inBean.getTestJson() == null)
			    {
				    String resultJson = inBean.getResultJson();
				    Object result = objectReader.readValue(resultJson);
				    if(result instanceof Map == false)
				    {
                        throw new Exception("計算に使用する値が不正です。");
				    }
			        Map<String,Object> resultMap = (Map<String,Object>)result;
			        
	                Map<String, Object> columnMap = (Map<String, Object>)resultMap.get("columns");
	                List<Map<String, Object>> recordList = (List<Map<String, Object>>)resultMap.get("records");
	                // With no records there are no values, so execution stops with an error.
	                if(recordList.size() == 0)
	                {
	                    throw new Exception("計算に使用する値が存在しません。");
	                }
	                Map<String,Object> recordMap = recordList.get(0);
	                for(String columnName : columnMap.keySet())
	                {
	                    Object value = recordMap.get(columnName);
	                    valueMap.put(columnName, value);
	                }
			    }
			    else
			    {
	                // For test JSON, {"x":{"t":"num","v":"1.50"}} yields x=1.50 as a BigDecimal.
	                // For any other type, "v" is passed as it is. A "num" whose "v" is not a
	                // string, or is not numeric text, fails and is reported.
	                String testJson = inBean.getTestJson();
	                Object result = objectReader.readValue(testJson);
	                if(result instanceof Map == false)
	                {
	                    throw new Exception("計算に使用する値が不正です。");
	                }
	                Map<String,Object> resultMap = (Map<String,Object>)result;
	                for(String columnName : resultMap.keySet())
	                {
	                    Map<String,Object> value = (Map<String,Object>)resultMap.get(columnName);
	                    if("num".equals(value.get("t")))
	                    {
	                        String numberText = (String)value.get("v");
	                        valueMap.put(columnName, new BigDecimal(numberText));
	                    }
	                    else
	                    {
	                        valueMap.put(columnName, value.get("v"));
	                    }
	                }
			    }
			    // With a null expression nothing runs, and execResult keeps whatever value it
			    // already had.
			    if(expr != null)
			    {
			        XCGBNFTokenParser t = new XCGBNFTokenParser(expr, false);
			        XCGBNFStatementParser ps = new XCGBNFStatementParser();
			        XCGElement actElement = ps.parse(t);
			        // The parser consumes tokens as it builds the statement. Any token left over
			        // means trailing text that forms no part of it, and the first leftover token
			        // is shown in the error.
			        if (t.size() != 0) {
                        throw new Exception("関数の構成が異常です。:"+t.peek(0).toString());
                    }
			        XCGStmtParam stmtParam = new XCGStmtParam();
			        stmtParam.setData(valueMap);
			        outBean.execResult = actElement.run(stmtParam);
			        // Converted with toPlainString so the page never shows exponent notation; for
			        // example, 1E+3 becomes "1000".
			        if(outBean.execResult instanceof BigDecimal)
			        {
			            outBean.execResult = ((BigDecimal)outBean.execResult).toPlainString();
			        }
			    }
			}
	        catch (Exception ex) {
	            // Any parse, cast or evaluation failure lands here. Its message goes to
	            // "execErrorMessage" and the page is still forwarded.
	            ex.printStackTrace();
	            outBean.setErrorMsg("execErrorMessage", "実行時にエラーが発生しました。:" + ex.getMessage());
	        } 
		}

        // Reached by "exec", by unknown commands, and by "back" or "save" when no session bean was
        // found.
        ForwardMessage forward = forwardManager.getJspForwardMessage("fml1000", outBean);
		XCWebLog.info("END");
        return forward;
	}
	
	/**
	 * Performs no validation and always returns null, so no validation forward is ever chosen.
	 */
	@Override
	public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ErrorMap errorMap, ForwardMessageManager forwardManager) throws ValidateException
	{
		final String METHODNAME = "doValidate";
		XCWebLog.info("START");

		ForwardMessage forward = null;
		Fml1000Bean inBean = (Fml1000Bean)formBean;
		Fml1000Bean outBean = inBean;
		if(outBean == null)
		{
		    outBean = new Fml1000Bean();
		}

		XCWebLog.info("END");
		return forward;
	}
}
