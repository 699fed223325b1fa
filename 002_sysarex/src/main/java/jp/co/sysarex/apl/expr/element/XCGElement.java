/*
 * Models a tree of expression elements: each node keeps its children in a list, joins them with
 * commas for display, and offers `run` as the evaluation hook, which returns null at this level.
 * `getCellReference` walks the tree depth-first and gathers every `XCGEnvElement` flagged
 * `isDevice`. The protected static helpers coerce run-time values between `BigDecimal`, `Boolean`
 * and `String`. Four flags choose which source kinds (null, string, number, boolean) may be
 * converted, and any value that is not converted yields null rather than an exception.
 */
package jp.co.sysarex.apl.expr.element;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

import jp.co.sysarex.common.util.StringUtil;

public class XCGElement implements Serializable {

    private static final long serialVersionUID = 6921860028219204334L;
    /**
     * Children in insertion order; the list is public, so code may also change it directly instead
     * of going through `add`.
     */
    public ArrayList<XCGElement> array = new ArrayList<XCGElement>();
    protected boolean isLogMode = false;
    
    public void add(XCGElement node) {
        array.add(node);
    }

    /**
     * Returns a fresh array, so replacing its entries does not change the node's own child list.
     */
    public XCGElement[] children() {
        return array.toArray(new XCGElement[0]);
    }
    
    /**
     * Collects device-flagged env elements in depth-first order: this node first if it qualifies,
     * then for each child the child itself followed by its own descendants.
     */
    public XCGEnvElement[] getCellReference() {
        ArrayList<XCGEnvElement> resultArray = new ArrayList<XCGEnvElement>();
        if (this instanceof XCGEnvElement) {
            XCGEnvElement e = (XCGEnvElement)this;
            if (e.isDevice) {
                resultArray.add((XCGEnvElement)this);
            }
        }
        for (int i=0; i < array.size(); i++) {
            XCGElement e = array.get(i);
            if (e instanceof XCGEnvElement) {
                XCGEnvElement ee = (XCGEnvElement)e;
                if (ee.isDevice) {
                    resultArray.add(((XCGEnvElement)ee));
                }
            }
            // A device child's recursive call returns that child again as its first entry, and the
            // `contains` check skips it. `XCGEnvElement` does not override `equals`, so duplicates
            // are judged by identity.
            XCGEnvElement[] r = e.getCellReference();
            for (int j=0; j < r.length; j++) {
                if (resultArray.contains(r[j])) continue;
                if (r[j].isDevice)
                    resultArray.add(r[j]);
            }
        }
        return resultArray.toArray(new XCGEnvElement[0]);
    }
    
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i < array.size(); i++) {
            XCGElement e = array.get(i);
            if (i != 0) sb.append(",");
            sb.append(e);
        }
        return sb.toString();
    }
    
    public String toScriptString() {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i < array.size(); i++) {
            XCGElement e = array.get(i);
            if (i != 0) sb.append(",");
            sb.append(e);
        }
        return sb.toString();
    }
    
    /**
     * Base evaluation yields null; subclasses such as `XCGEnvElement` override it to produce a
     * value.
     */
    public Object run(XCGStmtParam param) throws Exception {
        return null;
    }
    
    public void setLogMode(boolean isLogMode) {
        this.isLogMode = isLogMode;
    }
    
    protected static BigDecimal _toNumber(Object v) {
        return _toNumber(v, true, true, true, true);
    }
    
    /**
     * Checks null, then `Boolean`, then `String`, then the numeric wrappers, each only when its
     * flag allows. Any other type, a disabled kind, or a failed parse gives null.
     */
    protected static BigDecimal _toNumber(Object v, boolean isNullConv, boolean isStrConv, boolean isNumConv, boolean isBoolConv) {
        BigDecimal n = null;
        try {
            if (v == null && isNullConv) {
                n = BigDecimal.ZERO;
            } else if (v instanceof Boolean && isBoolConv) {
                if (((Boolean)v).booleanValue())
                    n = BigDecimal.ONE;
                else
                    n = BigDecimal.ZERO;
            } else if (v instanceof String && isStrConv) {
                String s = (String)v;
                try {
                    // Plain numeric syntax such as "1.5E3" is handled here; only strings that fail
                    // this go through the lenient path below.
                    n = new BigDecimal((String)v);
                } catch (Exception e) {
                    // normalize full-width symbols and spaces before parsing
                    s = s.replaceAll("　+"," ").replaceAll("^ +| +$","").replaceAll("[。．]",".").replaceAll("―","-").replaceAll("＋","+").replaceAll("￥","\\\\").replaceAll("＄","\\$").replaceAll("、",",");
                    s = _toOBNS(s);
                    boolean isPosNeg = false;
                    boolean isCurrency = false;
                    boolean isNeg = false;
                    int startIndex = 0;
                    // Scans the prefix before the first digit. It accepts one sign and one
                    // currency mark in either order and skips spaces; any other character, or a
                    // second sign, rejects the input. Tracing "￥ -1,234": after the yen sign is
                    // replaced with a backslash, the backslash, space and '-' are consumed, and
                    // the digits start at index 3.
                    for (int i=0; i < s.length(); i++) {
                        char c = s.charAt(i);
                        if ((c == '-' || c == '+') && !isPosNeg) {
                            isPosNeg = true;
                            if (c == '-') 
                                isNeg = true;
                        } else if ((c == '\\' || c == '$') && !isCurrency) {
                            isCurrency = true;
                        } else if (c != ' ') {
                            if (c < '0' || c > '9') {
                                throw new Exception("文字を数値に変換できませんでした。");
                            }
                            startIndex = i;
                            break;
                        }
                    }
                    // Trims leading zeros but keeps one before a digit, so "007" becomes "7" and
                    // "000" becomes "0".
                    s = s.substring(startIndex).replaceAll("^0+(?=\\d)","");
                    int dotIndex = s.indexOf(".");
                    if (dotIndex == -1)
                        dotIndex = s.length();
                    // thousands separators must be placed every three digits
                    int counta = 0;
                    // Counts digits leftwards from the decimal point. "1,234" passes because three
                    // digits precede the comma, while "12,34" fails because only two do.
                    for (int i=dotIndex-1; i >= 0; i--) {
                        char c = s.charAt(i);
                        if (c == ',') {
                            if (counta == 0 || counta % 3 != 0) {
                                // This throw leaves the inner catch block, so the outer catch
                                // turns it into a null result.
                                throw new Exception("文字を数値に変換できませんでした。");
                            }
                        } else {
                            counta++;
                        }
                    }
                    // The sign was dropped along with the prefix, so it is put back before
                    // parsing.
                    if (isNeg)
                        s = new StringBuilder("-").append(s).toString();
                    n = new BigDecimal(s.replaceAll(",", ""));
                }
            } else if (isNumConv) {
                // A `Float` is widened to double first, so 0.1f becomes the exact binary value
                // 0.100000001490116119384765625 rather than 0.1.
                if (v instanceof Integer) 
                    n = new BigDecimal(((Integer)v).intValue());
                else if (v instanceof Long)
                    n = new BigDecimal(((Long)v).longValue());
                else if (v instanceof Float)
                    n = new BigDecimal(((Float)v).floatValue());
                else if (v instanceof Double)
                    n = new BigDecimal(((Double)v).doubleValue());
                else if (v instanceof Short)
                    n = new BigDecimal(((Short)v).shortValue());
                else if (v instanceof Byte)
                    n = new BigDecimal(((Byte)v).byteValue());
                else if (v instanceof BigDecimal)
                    n = (BigDecimal)v;
            }
        } catch (Exception ex) {
            n = null;
        }
        return n;
    }
    
    protected static Boolean _toBoolean(Object v) {
        return _toBoolean(v, true, true, true, true);
    }

    
    /**
     * Null becomes false. Only "TRUE" or "FALSE" in any letter case convert among strings, and any
     * other string gives null. Numbers are true when nonzero.
     */
    protected static Boolean _toBoolean(Object v, boolean isNullConv, boolean isStrConv, boolean isNumConv, boolean isBoolConv) {
        Boolean b = null;
        try {
            if (v == null && isNullConv) {
                b = false;
            } else if (v instanceof Boolean && isBoolConv) {
                if (((Boolean)v).booleanValue())
                    b = true;
                else
                    b = false;
            } else if (v instanceof String && isStrConv) {
                String s = (String)v;
                if ("TRUE".equalsIgnoreCase(s))
                    b = true;
                else if ("FALSE".equalsIgnoreCase(s))
                    b = false;
            } else if (isNumConv) {
                if (v instanceof Integer) {
                    if (((Integer)v).intValue() != 0)
                        b = true;
                    else
                        b = false;
                } else if (v instanceof Long) {
                    if (((Long)v).longValue() != 0)
                        b = true;
                    else
                        b = false;
                } else if (v instanceof Float) {
                    if (((Float)v).floatValue() != 0)
                        b = true;
                    else
                        b = false;
                } else if (v instanceof Double) {
                    if (((Double)v).doubleValue() != 0)
                        b = true;
                    else
                        b = false;
                } else if (v instanceof Short) {
                    if (((Short)v).shortValue() != 0)
                        b = true;
                    else
                        b = false;
                } else if (v instanceof Byte) {
                    if (((Byte)v).byteValue() != 0)
                        b = true;
                    else
                        b = false;
                }  else if (v instanceof BigDecimal) {
                    // The test goes through `doubleValue`, so a nonzero value too small for a
                    // double, such as 1E-400, rounds to 0 and yields false.
                    if (((BigDecimal)v).doubleValue() != 0)
                        b = true;
                    else
                        b = false;
                }
            }
        } catch (Exception ex) {
            b = null;
        }
        return b;
    }
    
    protected static boolean _isNumber(Object v) {
        if ((v instanceof BigDecimal) || (v instanceof Integer) || (v instanceof Long) || (v instanceof Double) || (v instanceof Float) ||
            (v instanceof Short) || (v instanceof Byte))
                return true;
        return false;
    }
    
    protected static String _toString(Object v) {
        return _toString(v, true, true, true, true);
    }
    
    /**
     * Null becomes "" and booleans become "TRUE" or "FALSE". Numbers pass their `toString` through
     * `StringUtil.stripTrailingZeros`, and anything else gives null.
     */
    protected static String _toString(Object v, boolean isNullConv, boolean isStrConv, boolean isNumConv, boolean isBoolConv) {
        if (v == null && isNullConv) {
            return "";
        } else if (v instanceof Boolean && isBoolConv) {
            return v.toString().toUpperCase();
        } else if (v instanceof String && isStrConv) {
            return v.toString();
        } else if (_isNumber(v) && isNumConv) {
            return StringUtil.stripTrailingZeros(v.toString());
        }        
        return null;
    }
    
    // converts full-width digits to ASCII digits
    protected static String _toOBNS(String s) { 
        StringBuilder sb = new StringBuilder(s);
        for (int i=0; i < sb.length(); i++) {
            int c = sb.charAt(i);
            // Full-width digits U+FF10 to U+FF19 sit 0xFEE0 above ASCII, so '０' (0xFF10) maps to
            // '0' (0x30).
            if (c >= 0xff10 && c <= 0xff19)
                sb.setCharAt(i, (char)(c - 0xfee0));
        }
        s = sb.toString();
        return s;
    }
    
    /**
     * Strings and booleans pass through unchanged, and every numeric wrapper is normalised to a
     * `BigDecimal`. Null and all other types give null.
     */
    protected static Object _toRetVal(Object obj)
    {
        Object result = null;
        if ((obj instanceof String) || (obj instanceof Boolean))
        {
            result = obj;
        } else if (_isNumber(obj)) {
            result = _toNumber(obj, false, false, true, false);
        }
        return result;
    }
}
