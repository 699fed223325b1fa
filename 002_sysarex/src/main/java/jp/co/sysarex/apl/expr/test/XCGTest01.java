/*
 * Console check of the expression engine: builds a token parser from a statement, parses it with
 * XCGBNFStatementParser, runs the resulting element against a data map and prints the returned
 * value.
 */
package jp.co.sysarex.apl.expr.test;

import java.math.BigDecimal;
import java.util.HashMap;

import jp.co.sysarex.apl.expr.bnf.XCGBNFStatementParser;
import jp.co.sysarex.apl.expr.bnf.XCGBNFTokenParser;
import jp.co.sysarex.apl.expr.element.XCGElement;
import jp.co.sysarex.apl.expr.element.XCGStmtParam;

public class XCGTest01 {
    
    public static void main(String[] args) throws Exception {
        System.out.println("TEST START");
        // Each assignment replaces the one before, so only the last statement is parsed and run.
        String stmt = "if(and(1=1,2=2),'o','x')";
        stmt = "year({Sheet1!シリアル値01})";
        stmt = "month({Sheet1!シリアル値01})";
        stmt = "day({Sheet1!シリアル値01})";
        stmt = "hour({Sheet1!シリアル値01})";
        stmt = "minute({Sheet1!シリアル値01})";
        stmt = "second({Sheet1!シリアル値01})";
        stmt = "sum({Sheet1!シリアル値*_*00},10,{Sheet1!シリアル値_3_00})";
        stmt = "if(and(1={aaa.ccc.ddd},1={v[0].ccc.ddd}),\"o\",\"x\")";
        
        XCGBNFTokenParser t = new XCGBNFTokenParser(stmt, false);
        XCGBNFStatementParser ps = new XCGBNFStatementParser();
        XCGElement actElement =ps.parse(t);
        
        XCGStmtParam stmtParam = new XCGStmtParam();
        // Keys match the braced names of that last statement literally, including the v[0] text,
        // with BigDecimal values 1 and 2.
        HashMap<String, Object> map = new HashMap<>();
        map.put("aaa.ccc.ddd", new BigDecimal(1));
        map.put("v[0].ccc.ddd", new BigDecimal(2));
        stmtParam.setData(map);
        
        Object result = actElement.run(stmtParam);
        System.out.println(result);
    }

}
