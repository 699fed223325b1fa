/*
 * Expression leaf that names an environment value in `envName`, usually wrapped in braces. `run`
 * strips the braces and evaluates a small set of date and time tokens from the current calendar.
 * Any other name is handed to the supplied `XCGStmtParam` for lookup. The `getPlcDevice*` methods
 * parse names of the form "PLC:device:type(length,encoding)" into their parts.
 */
package jp.co.sysarex.apl.expr.element;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import jp.co.sysarex.apl.expr.exception.XCGExecuteException;

public class XCGEnvElement extends XCGElement {

    private static final long serialVersionUID = -7690895323128738398L;
    public String envName = null;
    public String sheetName = null;
    /**
     * Marks the element as a device reference; `XCGElement.getCellReference` collects only
     * elements with this set.
     */
    public boolean isDevice = false;
    
    public XCGEnvElement() {
        
    }
    
    public XCGEnvElement(String envName) {
        this.envName = envName;
    }
    
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(new StringBuilder("[E:").append(envName).append("]").toString());
        return sb.toString();
    }

    public String toScriptString() {
        StringBuilder sb = new StringBuilder();
        sb.append(new StringBuilder("CXRef(\"").append(envName).append("\")").toString());
        return sb.toString();
    }
    
    public String getCellName() {
        return this.envName;
    }
    
    public Object run(XCGStmtParam param) throws Exception {

        // Every brace is removed, wherever it appears, so "{YYYY}" and "YYYY" evaluate the same
        // way.
        String env = envName.replaceAll("\\{","");
        env = env.replaceAll("\\}","");
        String func = env;
        String params = null;
        Object result = null;

        Calendar cal = Calendar.getInstance();
        try
        {
            if ("YYYY".equals(func)) {
                result = new BigDecimal(cal.get(Calendar.YEAR));
            } else if ("YY".equals(func)) {
                // Two-digit year, taken as the calendar year minus 2000.
                result = new BigDecimal(cal.get(Calendar.YEAR)-2000);
            } else if ("MM".equals(func)) {
                // `Calendar.MONTH` counts from 0, so January yields 1 here.
                result = new BigDecimal(cal.get(Calendar.MONTH)+1);
            } else if ("DD".equals(func)) {
                result = new BigDecimal(cal.get(Calendar.DATE));
            } else if ("HH".equals(func)) {
                result = new BigDecimal(cal.get(Calendar.HOUR_OF_DAY));
            } else if ("MI".equals(func)) {
                result = new BigDecimal(cal.get(Calendar.MINUTE));
            } else if ("SS".equals(func)) {
                result = new BigDecimal(cal.get(Calendar.SECOND));
            } else if ("C_TM".equals(func)) {
                try {
                    Date now = new Date();
                    // Milliseconds since the epoch.
                    result = new BigDecimal(now.getTime());
                } catch(Exception ex) {
                    throw new XCGExecuteException(new StringBuilder(String.valueOf(func)).append("環境変数でエラーが発生しました。").toString());
                }
            } else {
                
                // The whole brace-stripped name, including any colon-separated parts, is passed to
                // the parameter object's lookup.
                result = param.getValue(param, func);
                
            }
        } catch(Exception ex) {
            throw ex;
        }
        return result;
    }

    public boolean isCheck() {
        return true;
    }
    
    /**
     * For "{PLC:D100:string(10,UTF-8)}" this returns "D100". It returns null when the name is not
     * a PLC name or has no second part.
     */
    public String getPlcDevice() {
        String env = envName.replaceAll("\\{","");
        env = env.replaceAll("\\}","");
        String[] envs = env.split(":");
        String func = envs[0];
        if ("PLC".equals(func)) {
            String param = null;
            if (envs.length > 1)
                param = envs[1];
            return param;
        }
        return null;
    }
    
    public String getPlcDeviceValueType() {
        String env = envName.replaceAll("\\{","");
        env = env.replaceAll("\\}","");
        String[] envs = env.split(":");
        String func = envs[0];
        if ("PLC".equals(func)) {
            String param = null;
            if (envs.length > 2)  {
                param = envs[2];
                // Only types containing "string" lose their parenthesised suffix, so
                // "string(10,UTF-8)" gives "string" while "int(2)" is returned as is.
                if (param.indexOf("string") != -1) {
                    int pos1  = param.lastIndexOf("(");
                    if (pos1 != -1)
                        param = param.substring(0,pos1);
                }
            }
            return param;
        }
        return null;
    }
    
    /**
     * For "string(10,UTF-8)" this reads the first comma-separated value in the last parentheses,
     * giving 10. It defaults to 1 when there are no parentheses or the name is not a PLC name.
     */
    public int getPlcDeviceValueLength() {
        String env = envName.replaceAll("\\{","");
        env = env.replaceAll("\\}","");
        String[] envs = env.split(":");
        String func = envs[0];
        if ("PLC".equals(func)) {
            String param = null;
            if (envs.length > 2)  {
                param = envs[2];
                if (param.lastIndexOf("(") == -1 || param.lastIndexOf(")") == -1) {
                    return 1;
                }
                int pos1  = param.lastIndexOf("(");
                int pos2  = param.lastIndexOf(")");
                String s2 = param.substring(pos1+1,pos2);
                String[] s3 = s2.split(",");
                // A non-numeric length, such as "string(x)", makes `parseInt` throw
                // `NumberFormatException` to the caller.
                return Integer.parseInt(s3[0]);
            }
        }
        return 1;
    }
    
    /**
     * Returns the second value inside the last parentheses, such as "UTF-8" in "string(10,UTF-8)".
     * Otherwise it falls back to "SJIS", including when only a length is given.
     */
    public String getPlcDeviceValueEncode() {
        String env = envName.replaceAll("\\{","");
        env = env.replaceAll("\\}","");
        String[] envs = env.split(":");
        String func = envs[0];
        if ("PLC".equals(func)) {
            String param = null;
            if (envs.length > 2)  {
                param = envs[2];
                if (param.lastIndexOf("(") == -1 || param.lastIndexOf(")") == -1)
                    return "SJIS";
                int pos1  = param.lastIndexOf("(");
                int pos2  = param.lastIndexOf(")");
                String s2 = param.substring(pos1+1,pos2);
                String[] s3 = s2.split(",");
                if (s3.length >= 2)
                    return s3[1];
            }
        }
        return "SJIS";
    }
}
