/*
 * Implements the text functions of an expression language as one function element, choosing its
 * behaviour by comparing funcName with fixed names such as CXLen, CXMid or CXText. run evaluates
 * the argument elements held in the inherited array against the same XCGStmtParam and converts
 * their results with the inherited _toString and _toNumber helpers. It returns a BigDecimal or a
 * String, or null for a name it does not know. Any failure other than an XCGExecuteException is
 * replaced by an XCGExecuteException that names the function. CXText hands off to _CXText, which
 * formats a number either as a date/time through ExcelCalendar or through 0/# digit placeholders.
 * toString and toScriptString render the call back as text.
 */
package jp.co.sysarex.apl.expr.element;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import jp.co.sysarex.apl.expr.exception.XCGExecuteException;

/**
 * A text-based function element
 *
 */
public class XCGFunctionStringElement extends XCGFunctionElement {

    /** Serial Version UID */
    private static final long serialVersionUID = 4190155045739728747L;
    
    /** Function Name */
    public String funcName = null;
    
    /**
     * Default constructor
     */
    public XCGFunctionStringElement() {
    }
    
    /**
     * Constructor
     * @param funcName Function name
     */
    public XCGFunctionStringElement(String funcName) {
        // funcName is the key that run dispatches on, and it is compared case-sensitively.
        this.funcName = funcName;
    }
    
    /**
     * Gives a debug form: the name followed by each argument's own toString inside braces, comma
     * separated, e.g. CXLeft{a,b}.
     */
    @Override public String toString() { 
        StringBuilder sb = new StringBuilder();
        sb.append(funcName);
        if(true) {
            sb.append("{");
            for(int i = 0; i < array.size(); i++) {
                XCGElement e = array.get(i);
                if(i != 0)
                    sb.append(",");
                sb.append(e);
            }
            sb.append("}");
        }
        return sb.toString();
    }

    /**
     * Gives the script form name(arg1,arg2); each XCGEnvElement argument is wrapped as {ref:...}
     * so that it reads back as a reference, and other arguments use their own toScriptString.
     */
    @Override
    public String toScriptString() {
        StringBuilder sb = new StringBuilder();
        sb.append(funcName);
        if(true) {
            sb.append("(");
            for(int i = 0; i < array.size(); i++) {
                XCGElement e = array.get(i);
                if(i != 0)
                    sb.append(",");
                // Only environment references get the {ref:} wrapper; literals and nested
                // functions are written as they are.
                if(e instanceof XCGEnvElement) {
                    sb.append("{ref:");
                    sb.append(e.toScriptString());
                    sb.append("}");
                }else 
                    sb.append(e.toScriptString());
            }
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * Each branch has its own try block, so an XCGExecuteException passes through untouched while
     * any other exception, such as a substring index error, becomes an XCGExecuteException whose
     * message names that function.
     */
    @Override
    public Object run(XCGStmtParam param) throws Exception {
        try {
            // Returns the length of the first argument's string form, counted in UTF-16 chars, as
            // a BigDecimal.
            if("CXLen".equals(funcName)) {
                try {
                    BigDecimal result = BigDecimal.ZERO;
                    XCGElement e1 = array.get(0);
                    Object res1 = e1.run(param);
                    String s = _toString(res1);
                    result = new BigDecimal(s.length());
                    return result;
                }catch(XCGExecuteException ex) {
                    throw ex;
                }catch(Exception ex) {
                    throw new XCGExecuteException("len関数でエラーが発生しました。");
                }
            }else if("CXLeft".equals(funcName)) {
                // The count defaults to 1 when only one argument is given.
                try {
                    String result = null;
                    Object res1,res2;
                    XCGElement e1,e2;
                    e1 = array.get(0);
                    res1 = e1.run(param);
                    if(array.size() >= 2) {
                        e2 = array.get(1);
                        res2 = e2.run(param);
                    }else {
                        res2 = new BigDecimal(1);
                    }
                    String str1 = _toString(res1);
                    BigDecimal index = _toNumber(res2, false, true, true, false);
                    // The count is clamped to the string length, so left of "abc" with 5 gives
                    // "abc"; a negative count makes substring throw, and this surfaces as the left
                    // error.
                    if(str1.length() < index.intValue()) {
                        index = new BigDecimal(str1.length()); 
                    }
                    result = str1.substring(0, index.intValue());
                    return result;
                }catch(XCGExecuteException ex) {
                    throw ex;
                }catch(Exception ex) {
                    throw new XCGExecuteException("left関数でエラーが発生しました。");
                }
            }else if("CXRight".equals(funcName)) {
                // Mirrors left, with the same default of 1 and the same clamp, but takes
                // characters from the end.
                try {
                    String result = null;
                    Object res1,res2;
                    XCGElement e1,e2;
                    e1 = array.get(0);
                    res1 = e1.run(param);
                    if(array.size() >= 2) {
                        e2 = array.get(1);
                        res2 = e2.run(param);
                    }else {
                        res2 = new BigDecimal(1);
                    }
                    String str1 = _toString(res1);
                    BigDecimal index = _toNumber(res2, false, true, true, false);
                    if(str1.length() < index.intValue()) {
                        index = new BigDecimal(str1.length()); 
                    }
                    // For example, right of "abcdef" with 2 starts at 6-2=4 and gives "ef".
                    result = str1.substring(str1.length() - index.intValue(),str1.length());
                   return result;
                }catch(XCGExecuteException ex) {
                    throw ex;
                }catch(Exception ex) {
                    throw new XCGExecuteException("right関数でエラーが発生しました。");
                }
            }else if("CXMid".equals(funcName)) {
                // The start position is 1-based and the optional third argument is a length;
                // without a length the result runs to the end of the string.
                try {
                    String result = null;
                    Object res1,res2,res3;
                    XCGElement e1,e2,e3;
                    e1 = array.get(0);
                    e2 = array.get(1);
                    res3 = null;
                    // When the third argument is present it is evaluated before the first and
                    // second, so an error in it is raised first.
                    if(array.size() >= 3) {
                        e3 = array.get(2);
                        res3 = e3.run(param);
                    }
                    res1 = e1.run(param);
                    res2 = e2.run(param);
                    String str1 = _toString(res1);
                    BigDecimal index1 = _toNumber(res2, false, true, true, false);
                    BigDecimal index2 = null;
                    if(res3 != null)
                        index2 = _toNumber(res3, false, true, true, false);
                    int len = str1.length();
                    if(index2 != null) {
                        int len2 = index1.intValue()+index2.intValue()-1;
                        if(len > len2)
                            len = len2;
                    }
                    // The end index is start+length-1 capped at the string length, so
                    // mid("abcdef",2,3) takes substring(1,4) = "bcd". A start below 1 or beyond
                    // length+1, or a negative length, makes substring throw and is reported as the
                    // mid error; a length of 0 gives "".
                    result = str1.substring(index1.intValue()-1,len);
                    return result;
                }catch(XCGExecuteException ex) {
                    throw ex;
                }catch(Exception ex) {
                    throw new XCGExecuteException("mid関数でエラーが発生しました。");
                }
            }else if("CXUpper".equals(funcName)) {
                try {
                    String result = null;
                    Object res1;
                    XCGElement e1;
                    e1 = array.get(0);
                    res1 = e1.run(param);
                    String str = _toString(res1);
                    // toUpperCase here, and toLowerCase below, use the JVM default locale.
                    result = str.toUpperCase();
                    return result;
                }catch(XCGExecuteException ex) {
                    throw ex;
                }catch(Exception ex) {
                    throw new XCGExecuteException("upper関数でエラーが発生しました。");
                }
            }else if("CXLower".equals(funcName)) {
                try {
                    String result = null;
                    Object res1;
                    XCGElement e1;
                    e1 = array.get(0);
                    res1 = e1.run(param);
                    String str = _toString(res1);
                    result = str.toLowerCase();
                    return result;
                }catch(XCGExecuteException ex) {
                    throw ex;
                }catch(Exception ex) {
                    throw new XCGExecuteException("lower関数でエラーが発生しました。");
                }
            }else if("CXValue".equals(funcName)) {
                // Tries a plain numeric conversion first and raises the value error when nothing
                // can be produced.
                try {
                    XCGElement e1;
                    e1 = array.get(0);
                    Object res1 = e1.run(param);
                    BigDecimal decimal = BigDecimal.ZERO;
                    decimal = _toNumber(res1);
                    // Only when the numeric conversion yields null and the argument is a String is
                    // the text parsed as a date/time by ExcelCalendar, and its date-time serial
                    // number is returned as a BigDecimal.
                    if(decimal == null && res1 instanceof String) {
                        ExcelCalendar cal = ExcelCalendar.newInstance((String)res1);
                        if(cal != null) {
                            decimal = new BigDecimal(cal.getDateTimeSerial());
                        }
                    }
                    if(decimal == null)
                        throw new XCGExecuteException("value関数でエラーが発生しました。");
                    return decimal;
                }catch(XCGExecuteException ex) {
                    throw ex;
                }catch(Exception ex) {
                    throw new XCGExecuteException("value関数でエラーが発生しました。");
                }
            }else if("CXTrim".equals(funcName)) {
                try {
                    XCGElement e1;
                    e1 = array.get(0);
                    Object res1 = e1.run(param);
                    String str = _toString(res1);
                    // Strips leading and trailing runs of half-width spaces and full-width
                    // ideographic spaces; tabs and other whitespace are kept.
                    str = str.replaceAll("^[　 ]+|[　 ]+$", "");
                    StringBuilder sb = new StringBuilder();
                    // Next, each inner run of spaces collapses to its first character, so "a",
                    // space, ideographic space, space, "b" becomes "a b", keeping the half-width
                    // space that came first.
                    boolean isSpace = false;
                    for(int i = 0; i < str.length(); i++) {
                        char c = str.charAt(i);
                        if(c != ' ' && c != '　') {
                            isSpace = false;
                            sb.append(c);
                        }else{
                            if(isSpace == false) {
                                sb.append(c);
                            }
                            isSpace = true;
                        }
                    }
                    return sb.toString();
                }catch(XCGExecuteException ex) {
                    throw ex;
                }catch(Exception ex) {
                    throw new XCGExecuteException("trim関数でエラーが発生しました。");
                }
            }else if("CXSubstitute".equals(funcName)) {
                // Takes text, a search string, a replacement and an optional occurrence number;
                // the first three arguments are required.
                try {
                    String result = null;
                    Object res1,res2,res3,res4;
                    XCGElement e1,e2,e3,e4;
                    e1 = array.get(0);
                    e2 = array.get(1);
                    e3 = array.get(2);
                    res1 = e1.run(param);
                    res2 = e2.run(param);
                    res3 = e3.run(param);
                    res4 = null;
                    if(array.size() >= 4) {
                        e4 = array.get(3);
                        res4 = e4.run(param);
                    }
                    // An argument that evaluates to an ArrayList is rejected before any
                    // conversion.
                    if(res1 instanceof ArrayList || res2 instanceof ArrayList 
                            || res3 instanceof ArrayList  || res4 instanceof ArrayList) {
                        throw new XCGExecuteException("substitute関数でエラーが発生しました。");
                    }
                    String str1 = _toString(res1);
                    String str2 = _toString(res2);
                    String str3 = _toString(res3);
                    BigDecimal idx4 = null;
                    if(res4 != null)
                        idx4 = _toNumber(res4, false, true, true, false);
                   // Empty text or an empty search string returns the text unchanged, which also
                   // keeps replace from inserting the replacement between every character.
                   if("".equals(str1) || "".equals(str2)) {
                       result = str1;
                    }else if(idx4 == null) {
                        // Without an occurrence number every match is replaced.
                        result = str1.replace(str2, str3);
                    }else {
                        // Occurrence numbers below 1 are errors.
                        if(idx4.intValue() < 1)
                            throw new Exception();
                        int len = str2.length();
                        int i = 1;
                        int no = idx4.intValue();
                        int idx = -1;
                        StringBuilder sb = new StringBuilder();
                        sb.append(str1);
                        // Counts non-overlapping matches from the left. idx starts at -1, which
                        // StringBuilder.indexOf treats as 0, and each match moves past its own
                        // length. Tracing ("aaaa","aa","x",2): the match at 0 has i=1, the search
                        // moves on to 2, the match at 2 has i=2 and the loop stops, giving "aax".
                        while((idx = sb.indexOf(str2,idx)) != -1) {
                            if(i >= no)
                                break;
                            idx += len;
                            i++;
                        }
                        // If there are fewer matches than the occurrence number, idx ends at -1
                        // and the text is returned unchanged.
                        if(idx != -1) {
                            sb.replace(idx,idx+len,str3);
                        }
                        result = sb.toString();
                    }
                    return result;
                }catch(XCGExecuteException ex) {
                    throw ex;
                }catch(Exception ex) {
                    throw new XCGExecuteException("substitute関数でエラーが発生しました。");
                }
            }else if("CXText".equals(funcName)) {
                // Both the value and the format argument are required; the formatting itself is
                // done in _CXText.
                try {
                    XCGElement e1,e2;
                    Object res1,res2;
                    e1 = array.get(0);
                    e2 = array.get(1);
                    res1 = e1.run(param);
                    res2 = e2.run(param);
                    return _CXText(res1,res2);
                }catch(XCGExecuteException ex) {
                    throw ex;
                }catch(Exception ex) {
                    throw new XCGExecuteException("text関数でエラーが発生しました。");
                }
            }
            // Reached only when funcName matches none of the branches above.
            return null;
        }catch(Exception ex) {
            throw ex;
        }
    }

    /**
     * Formats a value according to an Excel-style format string and returns the text, or null or
     * an empty string for the special cases at the top. The letters in the format decide between
     * the date/time path and the numeric placeholder path; errors are thrown as plain Exceptions,
     * which run turns into the text error.
     */
    private Object _CXText(Object value, Object objFormat) throws Exception{
        // For a Boolean value the format's own text is returned and the value is ignored.
        if(value instanceof Boolean) {
            return objFormat == null ? null : objFormat.toString();
        }else if("@".equals(objFormat)) {
            BigDecimal _value =_toNumber(value);
            if(_value == null)
                return _value;
            return _toString(_value);
        }else {
            // A null value gives an empty string before the format is examined.
            if(value == null)
                return "";
            BigDecimal num = _toNumber(value);
            // フォーマットの有無の確認
            if(objFormat == null || "".equals(objFormat) || Boolean.FALSE.equals(objFormat)) {
                return "";
            }
            String format = _toString(objFormat);
            // 全角の数字・記号を半角に変換
            String beforeChars =   "１２３４５６７８９０－．，：。＃％；＠";
            String afterChars = "1234567890-.,:.#%;@";
            // Each full-width character maps to the half-width one at the same position, so the
            // two strings must stay the same length; the full-width ideographic full stop also
            // becomes a period.
            if(format.matches(".*?[０-９－．，：。＃％；＠].*?")) {
                for(int i = 0; i < beforeChars.length(); i++) {
                    char beforeChar = beforeChars.charAt(i);
                    char afterChar = afterChars.charAt(i);
                    format = format.replace(beforeChar, afterChar);
                }
            }
            // マイナス確認
            boolean isNegativeNum = false;
            // Only the date/time path reads this flag; the numeric path recomputes it from the
            // rounded text further down.
            if(num.compareTo(BigDecimal.ZERO) < 0) {
                isNegativeNum = true;
            }
            // 日付時刻フォーマットの場合
            String result = null;
            // The date/time path is taken when the lower-cased format contains any of y, m, d, h,
            // s, g or e, in half- or full-width, or three or four a's in a row. So "yyyy/mm/dd"
            // and "aaa" go here and "#,##0.00" does not. In this path negative values, and the
            // numeric symbols , # % @ ;, are errors.
            if(format.toLowerCase().matches(".*?([ymdhsge\uff59\uff4d\uff44\uff48\uff53\uff47\uff45]|[a\uff41A\uff21]{3,4}).*?")) {
                if(isNegativeNum)
                    throw new Exception("text関数でエラーが発生しました。");
                // 桁区切りまたは特殊文字の確認 
                if(format.matches(".*(,|#|%|@|;).*"))
                    throw new Exception("text関数でエラーが発生しました。");
                boolean isLocaleJP = false;
                // The "[$-411]" marker is removed and switches the mmmm, ddd, dddd and AM/PM
                // output to Japanese forms.
                if(format.indexOf("[$-411]") != -1) {
                    format = format.replace("[$-411]","");
                    isLocaleJP = true;
                }
                // Records where an AM/PM or A/P marker starts, its length and its original text;
                // markers are ordered by start index only.
                class AMPMIdx implements Comparable<AMPMIdx>{
                    int idx;
                    int len;
                    String s;
                    AMPMIdx(int idx, int len,String s){
                        this.idx = idx;
                        this.len = len;
                        this.s = s;
                    }
                    public int compareTo(AMPMIdx o) {
                        return (this.idx < o.idx ? -1 :
                            (this.idx == o.idx ? 0 : 1));
                    }
                };
                ArrayList<AMPMIdx> ampmIndexArray = new ArrayList<>();
                // A/PとAM/PMのインデックスを取得
                String upperFormat = format.toUpperCase().replace("Ａ","A").replace("Ｍ","M").replace("Ｐ","P");
                int idx = -5;
                while(true) {
                    while((idx = upperFormat.indexOf("AM/PM",idx + 5)) != -1) {
                        ampmIndexArray.add(new AMPMIdx(idx,5,format.substring(idx,idx+5)));
                    }
                    idx = -3;
                    while((idx = upperFormat.indexOf("A/P",idx + 3)) != -1) {
                        ampmIndexArray.add(new AMPMIdx(idx,3,format.substring(idx,idx+3)));
                    }
                    break;
                }
                // The two searches append their hits separately, so sorting is needed to put them
                // back in text order.
                Collections.sort(ampmIndexArray);
                // A/PとAM/PMの部分をフォーマットから取り除く
                for(int i = ampmIndexArray.size() - 1; i >= 0; i--) {
                    // Markers are cut out back to front so that the recorded indexes of earlier
                    // markers stay valid. Removing them keeps the M of AM/PM from being lowered
                    // into a month token in the next step.
                    AMPMIdx ampmObj = ampmIndexArray.get(i);
                    format = format.substring(0,ampmObj.idx) + format.substring(ampmObj.idx + ampmObj.len,format.length()); 
                }
                // Folds upper-case and full-width date letters to lower-case half-width, position
                // by position, so later matching only has to handle y, m, d, h, s, g and e.
                String beforeChars2 = "ＹＭＤＨＳＧＥYMDHSGEｙｍｄｈｓｇｅ";
                String afterChars2 = "ymdhsgeymdhsgeymdhsge";
                if(format.matches(".*?[ＹＭＤＨＳＧＥYMDHSGEｙｍｄｈｓｇｅ].*?")) {
                    for(int i = 0; i < beforeChars2.length(); i++) {
                        char beforeChar = beforeChars2.charAt(i);
                        char afterChar = afterChars2.charAt(i);
                        format = format.replace(beforeChar, afterChar);
                    }
                }
                // 取り除いたA/PとAM/PMを元の位置に戻す
                idx = 0;
                // Reinserting in ascending order puts each marker back at its recorded index,
                // because every earlier marker has already been restored in front of it.
                for(int ampmNo = 0; ampmNo < ampmIndexArray.size(); ampmNo++) {
                    AMPMIdx ampmObj = ampmIndexArray.get(ampmNo);
                    format = format.substring(idx,ampmObj.idx) + ampmObj.s + format.substring(ampmObj.idx);
                }
                // One token of the parsed format: s is the pattern text, r is its rendered output,
                // isAMPMFmt marks a marker token, and isJPYear records whether a g appeared
                // earlier in the format.
                class TxInfo{
                    String s;
                    String r;
                    boolean isAMPMFmt;
                    boolean isJPYear;
                    TxInfo(String s,String r,boolean isAMPMFmt,boolean isJPYear){
                        this.s = s;
                        this.r = r;
                        this.isAMPMFmt = isAMPMFmt;
                        this.isJPYear = isJPYear;
                    }
                };
                // maxZeroCnt is the longest run of 0s, flg says the current 0 run began right
                // after a "." token, and eqCnt counts repeats of the current letter after its
                // first occurrence.
                int maxZeroCnt = 0, ampmIndexCnt = 0;
                boolean isApperJPYear = false;
                boolean flg = false;
                List<TxInfo> charArray = new ArrayList<>();
                int pos = 0;
                int zeroCnt = 0;
                int eqCnt = 0;
                // フォーマットの解析
                Consumer<List<TxInfo>> aFmtCheck = (List<TxInfo> infos)->{
                    if(infos.size() > 0) {
                        String s = infos.get(infos.size()-1).s;
                        if("AAA".equals(s) || "ａａａ".equals(s) || "ＡＡＡ".equals(s))
                            infos.get(infos.size()-1).s = "aaa";
                        if("AAAA".equals(s) || "ａａａａ".equals(s) || "ＡＡＡＡ".equals(s))
                            infos.get(infos.size()-1).s = "aaaa";
                    }
                };
                // Splits the format into tokens from left to right. A marker at its recorded index
                // becomes one token. A character equal to the last character of the previous token
                // extends that token, up to a cap for each letter. Any other character starts a
                // new single-character token.
                while(pos < format.length()) {
                    char c = format.charAt(pos);
                    int charArrayLength = charArray.size();
                    String bc = (charArrayLength - 1) >= 0 ? charArray.get(charArrayLength - 1).s : null;
                    if(ampmIndexCnt < ampmIndexArray.size() 
                            && ampmIndexArray.get(ampmIndexCnt).idx == pos) {
                        charArray.add(new TxInfo(format.substring(pos,ampmIndexArray.get(ampmIndexCnt).len + pos),
                                null, true, isApperJPYear));
                        // pos moves forward by len-1 here and by the shared pos++ below, so it
                        // lands just past the marker; the counters are reset so that a following
                        // letter starts fresh.
                        pos += ampmIndexArray.get(ampmIndexCnt).len - 1;
                        ampmIndexCnt++;
                        eqCnt = 0;
                        zeroCnt = 0;
                    }else {
                        // Once a g has been seen, every later token is flagged, and y tokens then
                        // render the era year.
                        if(c == 'g')
                            isApperJPYear = true;
                        // A run of 0s is allowed only directly after a "." token, as in "ss.000";
                        // a 0 anywhere else, or more than three in a row, is an error.
                        if(c == '0') {
                            zeroCnt++;
                            if(bc.equals("."))
                                flg = true;
                            else if(flg == false)
                                throw new Exception("text関数でエラーが発生しました。");
                            if(zeroCnt > 3)
                                throw new Exception("text関数でエラーが発生しました。");
                            maxZeroCnt = Math.max(maxZeroCnt, zeroCnt);
                        }else {
                            zeroCnt = 0;
                            flg = false;
                        }
                        // Merging compares with the previous token's last character, so "yyyy"
                        // builds one token while "y/y" gives three.
                        if(bc == null || c != bc.charAt(bc.length() - 1)) {
                            eqCnt = 0;
                            aFmtCheck.accept(charArray);
                            charArray.add(new TxInfo(String.valueOf(c), null, false, isApperJPYear));
                        }else {
                            eqCnt++;
                            // The caps allow at most yyyy, dddd, hh, ss, ggg, ee, aaaa and 000,
                            // and further repeats of these letters are dropped. m grows to mmmmm,
                            // and a sixth m or more resets the token to mmmm.
                            switch(c) {
                                case 'y':
                                    if(eqCnt < 4) {
                                        charArray.get(charArrayLength - 1).s += c;
                                    }
                                    break;
                                case 'd':
                                    if(eqCnt < 4) {
                                        charArray.get(charArrayLength - 1).s += c;
                                    }
                                    break;
                                case 'm':
                                    if(eqCnt < 5) {
                                        charArray.get(charArrayLength - 1).s += c;
                                    }else {
                                        charArray.get(charArrayLength - 1).s = "mmmm";
                                    }
                                    break;
                                case 'h':
                                    if(eqCnt < 2) {
                                        charArray.get(charArrayLength - 1).s += c;
                                    }
                                    break;
                                case 's':
                                    if(eqCnt < 2) {
                                        charArray.get(charArrayLength - 1).s += c;
                                    }
                                    break;
                                case 'g':
                                    if(eqCnt < 3) {
                                        charArray.get(charArrayLength - 1).s += c;
                                    }
                                    break;
                                case 'e':
                                    if(eqCnt < 2) {
                                        charArray.get(charArrayLength - 1).s += c;
                                    }
                                    break;
                                case 'A':
                                case 'a':
                                case 'Ａ':
                                case 'ａ':
                                    if(eqCnt < 4) {
                                        charArray.get(charArrayLength - 1).s += c;
                                    }
                                    break;
                                case '0':
                                    if(eqCnt < 3) {
                                        charArray.get(charArrayLength - 1).s += c;
                                    }
                                    break;
                                // Any other repeated character, such as a second '/' or ':',
                                // becomes its own token instead of merging.
                                default:
                                    aFmtCheck.accept(charArray);
                                    charArray.add(new TxInfo(String.valueOf(c), null, false, isApperJPYear));
                                    break;
                            }
                        }
                    }
                    pos++;
                } 
                // Normalises the last token, which no new token follows inside the loop.
                aFmtCheck.accept(charArray);
                // scale is maxZeroCnt - 3, for example -3 when the format has no fraction zeros
                // and -1 for "ss.00"; it is passed to ExcelCalendar together with the value.
                int scale = 0;
                if(maxZeroCnt < 4)
                    scale = maxZeroCnt - 3;
                String year = null;
                String month = null;
                String date = null;
                String hour = null;
                String minute = null;
                String second = null;
                String millisecond = null;
                int weekNum = -1;
                int monthNum = -1;
                // Every date field comes from this one ExcelCalendar. weekNum and monthNum are
                // zero-based indexes into the name arrays below, which start at Sunday and
                // January.
                ExcelCalendar cal = ExcelCalendar.newInstance(num, scale); 
                year = _toString(cal.getYear());
                month = _toString(cal.getMonth());
                date = _toString(cal.getDay());
                hour = _toString(cal.getHour());
                minute = _toString(cal.getMinute());
                second = _toString(cal.getSecond());
                millisecond = _toString(cal.getMilliSecond());
                weekNum = cal.getWeek() - 1;
                monthNum = cal.getMonth() - 1;
                boolean isAM = false;
                boolean isPM = false;
                // AM/PM表記の確認
                if(ampmIndexArray.size() > 0) {
                    if(cal.getHour() >= 12) {
                        if(_toNumber(hour).intValue() >= 13)
                            hour = _toString(_toNumber(hour).intValue() - 12);
                        isPM = true;
                    }else {
                        if(_toNumber(hour).intValue() == 0)
                            hour = _toString(12);
                        isAM = true;
                    }
                }
                // 和暦/元号で表示する場合の確認と値の取得
                String eYear = "";
                String gText = "";
                String gggText = "";
                // Chooses the Japanese era using each era's first day as the boundary and gets the
                // era year by subtracting a fixed offset. For example, 2019-05-01 gives Reiwa year
                // 2019-2018 = 1, and 1989-01-07 gives Showa 1989-1925 = 64. gText is the era's
                // one-letter form and gggText its name; years before 1900 leave all three empty.
                int gY = cal.getYear();
                int gM = cal.getMonth();
                int gD = cal.getDay();
                if(gY > 2019) {
                    gText = "R";
                    gggText = "令和";
                    eYear = _toString(gY - 2018);
                }else if(gY == 2019) {
                    if(gM < 5) {
                        gText = "H";
                        gggText = "平成";
                        eYear = _toString(gY - 1988);
                    }else {
                        gText = "R";
                        gggText = "令和";
                        eYear = _toString(gY - 2018);
                    }
                }else if(gY > 1989) {
                    gText = "H";
                    gggText = "平成";
                    eYear = _toString(gY - 1988);
                }else if(gY == 1989) {
                    if(gM == 1 && gD < 8) {
                        gText = "S";
                        gggText = "昭和";
                        eYear = _toString(gY - 1925);
                    }else {
                        gText = "H";
                        gggText = "平成";
                        eYear = _toString(gY - 1988);
                    }
                }else if(gY > 1926) {
                    gText = "S";
                    gggText = "昭和";
                    eYear = _toString(gY - 1925);
                }else if(gY == 1926) {
                    if(gM < 12 || (gM == 12 && gD < 25)) { 
                        gText = "T";
                        gggText = "大正";
                        eYear = _toString(gY - 1911);
                    }else {
                        gText = "S";
                        gggText = "昭和";
                        eYear = _toString(gY - 1925);
                    }
                }else if(gY > 1912) {
                    gText = "T";
                    gggText = "大正";
                    eYear = _toString(gY - 1911);
                }else if(gY == 1912) {
                    if(gM < 7 || (gM == 7 && gD < 30)) { 
                        gText = "M";
                        gggText = "明治";
                        eYear = _toString(gY - 1867);
                    }else {
                        gText = "T";
                        gggText = "大正";
                        eYear = _toString(gY - 1911);
                    }
                }else if(gY >= 1900) {
                    gText = "M";
                    gggText = "明治";
                    eYear = _toString(gY - 1867);
                }
                // These arrays are indexed by monthNum and weekNum; the Japanese weekday array
                // keeps the same Sunday-first order.
                String[] monthText = new String[] {"January","February","March","April",
                        "May","June","July","August","September","October","November","December"};
                String[] weekDayText = new String[] {"Sunday","Monday","Tuesday","Wednesday","Thursday",
                        "Friday","Saturday"};
                String[] weekDayTextJP = new String[] {"日曜日","月曜日","火曜日","水曜日","木曜日",
                        "金曜日","土曜日"};
                // 'm'が月か分かを判定する
                Predicate<Integer> timeCheck = (targetIndex)->{
                    for(int j = targetIndex + 1; j < charArray.size(); j++) {
                        if(charArray.get(j).s != null && charArray.get(j).s.matches(".*(h|s|0).*"))
                            return true;
                        else if(charArray.get(j).s != null && charArray.get(j).s.matches(".*(y|d|m).*"))
                            break;
                    }
                    for(int j = targetIndex - 1; j >= 0; j--) {
                        if(charArray.get(j).s != null && charArray.get(j).s.matches(".*(h|s|0).*"))
                            return true;
                        else if(charArray.get(j).s != null && charArray.get(j).s.matches(".*(y|d|m).*"))
                            break;
                    }
                    return false;
                };
                // Renders each token into r. A marker token becomes the text before or after its
                // slash, or 午前/午後 in Japanese mode. A token that matches no case keeps its own
                // text, which is how literals such as / and : pass through.
                for(int infoIdx = 0; infoIdx < charArray.size();infoIdx++) {
                    String s = charArray.get(infoIdx).s;
                    String r = s;
                    boolean isAMPMFmt = charArray.get(infoIdx).isAMPMFmt;
                    boolean isJPYear = charArray.get(infoIdx).isJPYear;
                    if(isAMPMFmt) {
                        if(isAM) {
                            if(isLocaleJP) {
                                r = "午前";
                            }else {
                                r = s.split("/")[0];
                            }
                        }else if(isPM) {
                            if(isLocaleJP) {
                                r = "午後";
                            }else {
                                r = s.split("/")[1];
                            }
                        }
                    }else {
                        switch(s) {
                            // y and yy give the last two digits of a four-digit year, and yyy and
                            // yyyy give the full year. After a g they give the era year padded to
                            // two digits, so era year 1 becomes "001" and is then cut to "01".
                            case "y":
                                if(isJPYear) {
                                    String eys = "00" + eYear;
                                    r = s.replace("y", eys.substring(eys.length() -2 ,eys.length()));
                                }else {
                                    r = s.replace("y", year.substring(2,4));
                                }
                                break;
                            case "yy":
                                if(isJPYear) {
                                    String eys = "00" + eYear;
                                    r = s.replace("yy", eys.substring(eys.length() -2 ,eys.length()));
                                }else {
                                    r = s.replace("yy", year.substring(2,4));
                                }
                                break;
                            case "yyy":
                                if(isJPYear) {
                                    String eys = "00" + eYear;
                                    r = s.replace("yyy", eys.substring(eys.length() -2 ,eys.length()));
                                }else {
                                    r = s.replace("yyy", year);
                                }
                                break;
                            case "yyyy":
                                if(isJPYear) {
                                    String eys = "00" + eYear;
                                    r = s.replace("yyyy", eys.substring(eys.length() -2 ,eys.length()));
                                }else {
                                    r = s.replace("yyyy", year);
                                }
                                break;
                            // mmmm gives the English month name, or "N月" in Japanese mode; mmm
                            // gives its first three letters and mmmmm its initial.
                            case "mmmm":
                                if(isLocaleJP) {
                                    r = month + "月"; 
                                }else {
                                    r = monthText[monthNum]; 
                                }
                                break;
                            case "mmm":
                                r = monthText[monthNum].substring(0, 3); 
                                break;
                            case "mmmmm":
                                r = monthText[monthNum].substring(0, 1); 
                                break;
                            // mm and m take the minute or the month depending on timeCheck; mm is
                            // zero-padded to two digits.
                            case "mm":
                                if(timeCheck.test(infoIdx)) {
                                    r = s.replace("mm", minute.length() == 1 ? "0" + minute: minute);
                                }else {
                                    r = s.replace("mm", month.length() == 1 ? "0" + month: month);
                                }
                                break;
                            case "m":
                                if(timeCheck.test(infoIdx)){
                                    r = s.replace("m", minute);
                                }else {
                                    r = s.replace("m", month);
                                }
                                break;
                            // dddd and ddd give the full or short weekday; the short Japanese form
                            // is one character and the English form three letters.
                            case "dddd":
                                if(isLocaleJP) {
                                    r = weekDayTextJP[weekNum];
                                }else {
                                    r = weekDayText[weekNum];
                                }
                                break;
                            case "ddd":
                                if(isLocaleJP) {
                                    r = weekDayTextJP[weekNum].substring(0,1);
                                }else {
                                    r = weekDayText[weekNum].substring(0,3);
                                }  
                                break;
                            case "dd":
                                r = s.replace("dd", date.length() == 1 ? "0" + date: date);
                                break;
                            case "d":
                                r = s.replace("d", date);
                                break;
                            // aaaa and aaa always give the Japanese weekday name or its first
                            // character, whatever the locale marker says.
                            case "aaaa":
                                r = weekDayTextJP[weekNum]; 
                                break;
                            case "aaa":
                                r = weekDayTextJP[weekNum].substring(0,1); 
                                break;
                            case "hh":
                                r = s.replace("hh", hour.length() == 1 ? "0" + hour: hour);
                                break;
                            case "h":
                                r = s.replace("h", hour);
                                break;
                            case "ss":
                                r = s.replace("ss", second.length() == 1 ? "0" + second: second);
                                break;
                            case "s":
                                r = s.replace("s", second);
                                break;
                            // The 0, 00 and 000 tokens show the leading digits of the millisecond
                            // text as if it were padded to three places. A two-character
                            // millisecond such as "45" gives "04" for 00 and "045" for 000. A lone
                            // 0 keeps its literal 0 unless the text has three digits.
                            case "0":
                                if(millisecond.length() == 3) {
                                    r = s.replace("0", millisecond.substring(0,1));
                                }
                                break;
                            case "00":
                                if(millisecond.length() == 3) {
                                    r = s.replace("00", millisecond.substring(0,2));
                                }else if(millisecond.length() == 2) {
                                    r = s.replace("00","0" + millisecond.substring(0,1));
                                }
                                break;
                            case "000":
                                if(millisecond.length() == 3) {
                                    r = s.replace("000", millisecond);
                                }else if(millisecond.length() == 2) {
                                    r = s.replace("000","0" + millisecond);
                                }else {
                                    r = s.replace("000","00" + millisecond);
                                }
                                break;
                            // ggg gives the era name, gg its first character and g the one-letter
                            // form; these are all empty before 1900.
                            case "ggg":
                                r = s.replace("ggg",gggText);
                                break;
                            case "gg":
                                r = s.replace("gg",gggText.substring(0, 1));
                                break;
                            case "g":
                                r = s.replace("g",gText);
                                break;
                            // ee pads the era year to two digits; e leaves it as it is.
                            case "ee":
                                String eys = "00" + eYear;
                                r = s.replace("ee", eys.substring(eys.length() -2 ,eys.length()));
                                break;
                            case "e":
                                r = s.replace("e", eYear);
                                break;
                        }
                    }
                    charArray.get(infoIdx).r = r;
                }
                // Joins the rendered pieces in token order.
                if(charArray.size() > 0) {
                    result = charArray.get(0).r;
                    for(int infoIdx = 1; infoIdx < charArray.size();infoIdx++) {
                        result += charArray.get(infoIdx).r;
                    }
                }
                return result;
            }else if(format.matches(".*(/|\\?|:|@|;).*")) {
                throw new Exception("text関数でエラーが発生しました。");
            }
            // More than one % is an error. A single % stays in the format as literal text and
            // causes the value to be multiplied by 100 below.
            boolean percentage = false;
            for(int i = 0; i < format.length(); i++) { 
                if(format.charAt(i) == '%') {
                    if(percentage)
                        throw new Exception("text関数でエラーが発生しました。");
                    percentage = true;
                }
            }
            // Rejoins the pieces of a split on ".": the first piece is the integer part, and the
            // rest, joined back with ".", is the fraction part, which stays null when there was no
            // period. String.split drops trailing empty strings, so a format ending in "." such as
            // "0." also has no fraction part.
            Function<String[],SplitResult> _analyzeFunc = (String[] spl)->{
                String afterPart = null;
                String beforePart = "";
                for(int j = 0; j < spl.length; j++) {
                    if(j == 0) {
                        beforePart += spl[j]; 
                    }else {
                        if(afterPart != null)
                            afterPart += ".";
                        else
                            afterPart = "";
                        afterPart += spl[j]; 
                    }
                }
                return new SplitResult(beforePart,afterPart); 
            };
            // "."分割してフォーマットの解析
            String fspl[] = format.split("\\.");
            SplitResult fr = _analyzeFunc.apply(fspl);
            String dotBeforeFormat = fr.before;
            String dotAfterFormat = fr.after;
            // Runs of commas collapse to one before the placeholders are read.
            dotBeforeFormat = dotBeforeFormat.replaceAll(",+", ",");
            // フォーマットの小数桁数に合わせて数値を丸める
            String numTx = null;
            // The value is rounded HALF_UP to as many decimals as the fraction part has 0 or #
            // placeholders, after multiplying by 100 for a percentage. stripTrailingZeros drops
            // zeros that the fixed 0 slots add back later, and toPlainString prevents exponent
            // output. For example, 1234.5678 with "#,##0.00" gives "1234.57", and 0.25 with "0%"
            // gives "25".
            if(dotAfterFormat != null) {
                dotAfterFormat = dotAfterFormat.replaceAll(",+", ",");
                int afterFmtCnt = 0;
                for(int i = 0; i < dotAfterFormat.length(); i++) {
                    char c = dotAfterFormat.charAt(i);
                    if(c == '0' || c == '#')
                        afterFmtCnt++;
                }
                if(percentage) {
                    numTx = num.multiply(new BigDecimal("100")).setScale(afterFmtCnt, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
                }else {
                    numTx = num.setScale(afterFmtCnt, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
                }
            }else {
                if(percentage) {
                    numTx = num.multiply(new BigDecimal("100")).setScale(0, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
                }else {
                    numTx = num.setScale(0, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
                }
            }
            // The sign is kept apart from the digits and put back in front of the result.
            isNegativeNum = numTx.startsWith("-");
            // Digits are placed from the unsigned text, so a minus sign never takes a placeholder
            // slot.
            if(isNegativeNum)
                numTx = numTx.substring(1);
            // The rounded text is split the same way as the format, so its integer and fraction
            // digits line up with the format's parts.
            String vspl[] = numTx.split("\\.");
            SplitResult vr = _analyzeFunc.apply(vspl);
            String dotBeforeValue = vr.before;
            String dotAfterValue = vr.after;
            // One placeholder: c is 0 or #, r is the text that will replace it (digits plus any
            // group separators), and n is its index in the format.
            class NCR{
                int n;
                char c;
                String r;
                NCR(int n,char c,String r){
                    this.n = n;
                    this.c = c;
                    this.r = r;
                }
            };
            ArrayList<NCR> formatArray = new ArrayList<>();
            boolean commaFlg = false;
            // 前の文字
            char beforeCh = '\0';
            // フォーマット整数部を 0 / #記号で分割
            for(int i = 0; i < dotBeforeFormat.length(); i++) {
                char c = dotBeforeFormat.charAt(i);
                // Each 0 or # becomes a slot; any other character stays in the format as literal
                // text.
                if(c == '0' || c == '#') {
                    formatArray.add(new NCR(i, c,""));
                }else if(c == ',' && i > 0 && (beforeCh == '0' || beforeCh == '#')){
                    dotBeforeFormat = dotBeforeFormat.substring(0,i) +
                            dotBeforeFormat.substring(i+1, dotBeforeFormat.length());
                    commaFlg = true;
                    i--;
                }
                beforeCh = c;
            }
            // 入力値整数部の桁位置（末尾から数える）
            int valCnt = 1;
            // 入力値整数部が0の場合は捨てる
            if(_toNumber(dotBeforeValue).intValue() == 0)
                dotBeforeValue = "";
            // 各分割した文字列に値を格納 
            for(int fIdx = formatArray.size() - 1; fIdx >= 0; fIdx--) {
                // Fills the slots from right to left with digits taken from the right; valCnt is
                // the digit's place, 1 for the ones. With grouping on, the digits at places 4, 7,
                // 10 and so on get a trailing comma before being prefixed. A 0 slot with no digit
                // left shows 0 and a # slot shows nothing, so 0.5 with "#.00" has an empty integer
                // part and gives ".50".
                if(dotBeforeValue.length() > 0 && (dotBeforeValue.length() - valCnt) >= 0) {
                    String valueChar = String.valueOf(dotBeforeValue.charAt(dotBeforeValue.length() - valCnt));
                    if(commaFlg && valCnt > 1 && valCnt % 3 == 1)
                        valueChar += ",";
                    formatArray.get(fIdx).r = valueChar + formatArray.get(fIdx).r;
                }else if(formatArray.get(fIdx).c == '0') {
                    String valueChar = "0";
                    if(commaFlg && valCnt > 1 && valCnt % 3 == 1)
                        valueChar += ",";
                    formatArray.get(fIdx).r = valueChar + formatArray.get(fIdx).r;
                }
                valCnt++;
                // 整数部分の値が入力で整数部のフォーマットが足りない場合の処理
                if(fIdx == 0) {
                    // Digits that outnumber the slots all go into the leftmost slot. Tracing
                    // 1234567 with "#,##0": the four slots take 7, 6, 5 and "4,", and then this
                    // loop prefixes 3, 2 and "1," to the first slot, giving "1,234,567".
                    while(valCnt <= dotBeforeValue.length()) {
                        String valueChar = null;
                        if(dotBeforeValue.length() > 0 && (dotBeforeValue.length() - valCnt) >= 0) {
                            valueChar = String.valueOf(dotBeforeValue.charAt(dotBeforeValue.length() - valCnt));
                        }
                        if(commaFlg && valCnt > 1 && valCnt % 3 == 1)
                                    valueChar = valueChar + ",";
                            if(valueChar != null) {
                                formatArray.get(fIdx).r = valueChar + formatArray.get(fIdx).r;
                            }
                        valCnt++;
                    }
                }
            }
            // Each placeholder is replaced by its text in order. The next search starts after the
            // inserted text, so digits already placed, which may include 0, are not taken for
            // placeholders.
            int offset = 0;
            // 整数部分の変換
            for(int fIdx = 0; fIdx < formatArray.size(); fIdx++) {
                char c = formatArray.get(fIdx).c;
                String r = formatArray.get(fIdx).r;
                int idx = dotBeforeFormat.indexOf(c, offset);
                dotBeforeFormat = dotBeforeFormat.substring(0,idx) + r + 
                        dotBeforeFormat.substring(idx+1,dotBeforeFormat.length());
                offset = idx + r.length();
            }
            // 小数部分の処理 
            if(dotAfterFormat instanceof String) {
                // This block runs only when the format had a fraction part; otherwise
                // dotAfterFormat is null.
                formatArray = new ArrayList<>();
                boolean commaError = false;
                beforeCh = '\0';
                // フォーマット小数部の一つ一つの文字を分解
                for(int i = 0; i < dotAfterFormat.length(); i++) {
                    char c = dotAfterFormat.charAt(i);
                    if(c == '0' || c == '#') {
                        commaError = false;
                        formatArray.add(new NCR(i, c,""));
                    // 少数点以下の「,」判定 
                    }else if(c == ',' && i > 0 && (beforeCh == '0' || beforeCh == '#')){
                        dotAfterFormat = dotAfterFormat.substring(0,i) +
                                dotAfterFormat.substring(i+1, dotAfterFormat.length());
                        // A comma after a fraction placeholder is deleted, but the next
                        // placeholder clears commaError again. So only a comma with no placeholder
                        // after it, as in "0.00,", raises the error.
                        commaError = true;
                        // 削除した文字の分インデックスを戻す
                        i--;
                    }
                    beforeCh = c;
                }
                if(commaError) {
                    throw new Exception("text関数でエラーが発生しました。");
                }
                // フォーマットに合わせて入力の小数部の値を代入 
                valCnt = 0;
                // Fraction digits fill the slots from left to right. Once the digits run out, a 0
                // slot shows 0 and a # slot stays empty, so 1.5 with "0.00" gives "1.50" and with
                // "0.##" gives "1.5".
                for(int fIdx = 0; fIdx < formatArray.size(); fIdx++) {
                    if(dotAfterValue == null || valCnt >= dotAfterValue.length()) {
                        if(formatArray.get(fIdx).c == '0')
                            formatArray.get(fIdx).r = String.valueOf(formatArray.get(fIdx).c);
                        continue;
                    }
                    formatArray.get(fIdx).r = String.valueOf(dotAfterValue.charAt(valCnt));
                    valCnt++;
                }
                // 小数部数値の代入
                offset = 0;
                // Uses the same in-order substitution with an offset as the integer part, for the
                // same reason.
                for(int fIdx = 0; fIdx < formatArray.size(); fIdx++) {
                    char c = formatArray.get(fIdx).c;
                    String r = formatArray.get(fIdx).r;
                    int idx = dotAfterFormat.indexOf(c, offset);
                    dotAfterFormat = dotAfterFormat.substring(0,idx) + 
                            r + dotAfterFormat.substring(idx+1,dotAfterFormat.length());
                    offset = idx + r.length();
                }
                // The period is put back whenever the format had a fraction part, even if every
                // fraction slot rendered empty.
                result = dotBeforeFormat + "." + dotAfterFormat;
            }else {
                result = dotBeforeFormat;
            }
            // The sign removed earlier is put back in front of the whole text, so -1234 with
            // "#,##0" gives "-1,234".
            if(isNegativeNum)
                result = "-" + result;
            return result;
        }
    }
    
}
