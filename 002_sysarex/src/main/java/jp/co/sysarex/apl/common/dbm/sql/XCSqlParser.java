/*
 * Runs one sample SQL query through the whole query engine and prints its rows to standard output.
 * The query text is parsed by JSqlParser's CCJSqlParserManager into a Statement, which then
 * accepts an XCSqlStatementVisitor built around an empty XCSqlStatementElement. Only after that
 * walk is the element executed with a fresh XCSqlExecuteParams. When the result is an
 * XCSqlDataStore, its records are iterated and printed after a separator line, and any other
 * result is ignored. The many earlier assignments hold other query cases, and each of them is
 * overwritten before parsing.
 */
package jp.co.sysarex.apl.common.dbm.sql;

import java.io.Reader;
import java.io.StringReader;

import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlStatementElement;
import jp.co.sysarex.apl.common.dbm.sql.visitor.XCSqlStatementVisitor;

import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.StatementVisitor;

public class XCSqlParser {
	/**
	 * Takes no input and returns nothing; results and errors reach only standard output and the
	 * printed stack trace.
	 */
	public static void parser() {
		String sql = null;
		
		// 最後に代入したSQLのみが実行される
		sql = "select s.v['name'] as name,s.v['value'],10*10 from 設定001.DATA_D1000 as s where s.v['name']='ITEM001' AND s.v['value']='VV001'";
		// Places + between number, string-literal and s.v['ccc'] operands in every pairing,
		// including chains such as 1+2+3.
		sql = "select 1+1,1+2+3,1+s.v['ccc'],s.v['ccc']+1,'A'+'B','Ax'+s.v['ccc'],s.v['ccc']+'xA','A'+'B' from 設定001.DATA_D1000 as s where s.v['name']='ITEM001' AND s.v['value']='VV001'";
		sql = "select 1-1,1-2-3,3-2,1-s.v['ccc'],s.v['ccc']-1,'A'-'B' from 設定001.DATA_D1000 as s where s.v['name']='ITEM001' AND s.v['value']='VV001'";
		sql = "select 1*1,1*2*3,3*2,1*s.v['ccc'],s.v['ccc']*1 from 設定001.DATA_D1000 as s where s.v['name']='ITEM001' AND s.v['value']='VV001'";
		sql = "select 1/1,1/2/3,3/2,1/s.v['ccc'],s.v['ccc']/1 from 設定001.DATA_D1000 as s where s.v['name']='ITEM001' AND s.v['value']='VV001'";
		// Comparison cases put literals on both sides in both orders, numbers and strings alike,
		// and include an equal pair such as 'A'='A'.
		sql = "select 1=1,1=2, 2=1, 'A'='B', 'B'='A','A'='A' from 設定001.DATA_D1000 as s where s.v['name']='ITEM001' AND s.v['value']='VV001'";
		sql = "select 1>=2, 2>=1, 'A'>='B', 'B'>='A','A'>='A' from 設定001.DATA_D1000 as s where s.v['name']='ITEM001' AND s.v['value']='VV001'";
		sql = "select 1<=2, 2<=1, 'A'<='B', 'B'<='A','A'<='A' from 設定001.DATA_D1000 as s where s.v['name']='ITEM001' AND s.v['value']='VV001'";

		sql = "select v['name'] as name,v['value']+'1' from 設定001.DATA_D1000 where v['value']<='V103'";
		sql = "select v['grp'] as grp,sum(v['x']) as sum from 設定001.DATA_D1000 group by v['grp']";
		
		// These lines add ORDER BY, then DESC, then LIMIT to the same grouped query, and keep
		// LIMIT 0 as its own case.
		sql = "select v['grp'] as grp,sum(v['x']) as sum from 設定001.DATA_D1000 group by v['grp'] order by sum(v['x']) ";
		sql = "select v['grp'] as grp,sum(v['x']) as sum from 設定001.DATA_D1000 group by v['grp'] order by sum(v['x']) desc";
		sql = "select v['grp'] as grp,sum(v['x']) as sum from 設定001.DATA_D1000 group by v['grp'] order by sum(v['x']) desc limit 2";
		sql = "select v['grp'] as grp,sum(v['x']) as sum from 設定001.DATA_D1000 group by v['grp'] order by sum(v['x']) desc limit 0";
		sql = "select * from 設定001.DATA_D1000 limit 10";
		sql = "select 設定001.DATA_D1000.* from 設定001.DATA_D1000 limit 10";
		
		sql = "select sum(v['x']) from 設定001.DATA_D1000";
		
		// 括弧の複数対応
		sql = "select * from 設定001.DATA_D1000 as s where (s.v['name'],'A') IN (('ITEM001','A'),('ITEM002','A'))";
		// Row-value IN: the second tuple here differs in its second member, and the next two lines
		// compare against a flat list instead of tuples.
		sql = "select * from 設定001.DATA_D1000 as s where (s.v['name'],'A') IN (('ITEM001','A'),('ITEM002','B'))";
		sql = "select * from 設定001.DATA_D1000 as s where s.v['name'] IN ('ITEM001','ITEM002','B')";
		sql = "select * from 設定001.DATA_D1000 as s where (s.v['name'],'A') IN ('ITEM001','A','ITEM002','B')";
		sql = "select v['name'] from 設定001.DATA2";
		sql = "select * from 設定001.DATA_D1000 as s where s.v['name'] IN (select v['name'] from 設定001.DATA2 limit 2)";
		// Correlated subquery: the inner WHERE refers to the outer alias s through s.id.
		sql = "select * from 設定001.DATA_D1000 as s where s.v['name'] IN (select xx.v['name'] from 設定001.DATA2 as xx where xx.id=s.id)";
		sql = "select v['name'] from 設定001.DATA2 as xx where v['name']='ITEM001'";
		sql = "select * from 設定001.DATA_D1000 as s where s.v['name'] IN (select v['name'] from 設定001.DATA2 as xx where xx.id=s.id)";
		// Derived tables, with and without an alias, and star or qualified-star selection from
		// them.
		sql = "select * from (select v['name'] from 設定001.DATA2)";
		sql = "select tbl1.axx as x from (select v['name'] as axx from 設定001.DATA2) as tbl1 where tbl1.axx='ITEM001'";
		sql = "select id,v['name'],v['value'],id+1 from 設定001.DATA2";
		sql = "select axx1,axx2 from (select v['name'] as axx1,v['value'] as axx2 from 設定001.DATA2) as tbl1";
		sql = "select * from (select * from 設定001.DATA2) as tbl1";
		sql = "select tbl1.* from (select * from 設定001.DATA2) as tbl1";

		sql = "select v['grp'],sum(id),sum(v['null']),min(id) as min1,max(id) as max1,count(id) as c1,count(v['grp2']) as c2 from 設定001.DATA2 group by v['grp']";
		sql = "select * from (select v['grp'] as grp,sum(id) as sum1,min(id) as min1,max(id) as max1,count(v['grp2']) as c2 from 設定001.DATA2 group by v['grp']) as tbl1";
		// 計算済み項目をgroupping
		sql = "select int(id/2) as grp,sum(id) as sum from 設定001.DATA2 group by int(id/2)";
		
		sql = "select * from 設定001.DATA_D1000 as s where s.v['name'] IN (select v['name'] from 設定001.DATA2 limit 2)";
		sql = "select * from 設定001.DATA_D1000 as s where s.v['name'] IN (select v['name'] from 設定001.DATA2 as xx where xx.id=1)";
		sql = "select * from 設定001.DATA_D1000 as s where s.v['name'] IN (select v['name'] from 設定001.DATA2 as xx where xx.id=s.id)";

		// Aggregates placed in the WHERE of the outer query, of an IN subquery and of a derived
		// table.
		sql = "select * from 設定001.DATA_D1000 as s where sum(s.id)=10 and s.v['name'] IN (select v['name'] from 設定001.DATA2 as xx where xx.id=s.id)";
		sql = "select * from 設定001.DATA_D1000 as s where s.v['name'] IN (select v['name'] from 設定001.DATA2 as xx where sum(xx.id)=10 and xx.id=s.id)";
		sql = "select tbl1.axx as x from (select v['name'] as axx from 設定001.DATA2 where sum(id)=10) as tbl1 where tbl1.axx='ITEM001'";
		// DISTINCT on plain and computed columns, and inside count().
		sql = "select distinct v['grp2'] from 設定001.DATA2";
		sql = "select count(distinct v['grp2']) as ids from 設定001.DATA2";
		sql = "select count(distinct int(id/2)) as ids from 設定001.DATA2";
		sql = "select distinct int(id/2),int(id/3) from 設定001.DATA2";

		// uid
		sql = "select * from 設定001.DATA2 where v['uid'] like '%aa%'";
		// LIKE patterns with % at either end or in the middle, and with _ single-character
		// wildcards.
		sql = "select * from 設定001.DATA2 where v['uid'] like '%10'";
		sql = "select * from 設定001.DATA2 where v['uid'] like '10%'";
		sql = "select * from 設定001.DATA2 where v['uid'] like '%-10%'";
		sql = "select * from 設定001.DATA2 where v['uid'] like '%aa%-1%'";
		sql = "select * from 設定001.DATA2 where v['uid'] like '%a_a_a%'";
			
		sql = "select v['grp'],sum(id),min(v['uid']),max(v['uid']) from 設定001.DATA2 group by v['grp']  limit 10";
		sql = "select v['grp'],sum(id),min(id),max(id) from 設定001.DATA2 group by v['grp']  limit 10";
		// min and max over v['bug'], both raw and wrapped in int().
		sql = "select v['grp'],sum(id),min(v['bug']) from 設定001.DATA2 group by v['grp']  limit 10";
		sql = "select v['grp'],sum(id),max(v['bug']) from 設定001.DATA2 group by v['grp']  limit 10";
		sql = "select v['grp'],sum(id),max(int(v['bug'])) from 設定001.DATA2 group by v['grp']  limit 10";
		sql = "select v['grp'],sum(id),min(int(v['bug'])) from 設定001.DATA2 group by v['grp']  limit 10";
			
		sql = "select * from 設定001.DATA2 order by id limit 10 offset 10";
		sql = "select * from 設定001.DATA2 order by id limit 10 offset 10000";
		// A negative OFFSET, kept alongside zero, normal and very large ones.
		sql = "select * from 設定001.DATA2 order by id limit 10 offset -1";
		sql = "select * from 設定001.DATA2 order by id limit 10 offset 0";
		
		sql = "select v['grp'],sum(id) from 設定001.DATA2 group by v['grp'] having sum(id)>30 order by id limit 10";
		sql = "select v['grp'],sum(id),max(v['uid']) from 設定001.DATA2 group by v['grp'] having max(v['uid'])<'3b3'";
		// HAVING that mixes OR'd LIKE tests on the group column with an aggregate comparison on
		// max(v['uid']).
		sql = "select v['grp'],sum(id),max(v['uid']) from 設定001.DATA2 group by v['grp'] having (v['grp'] like 'V1%' or v['grp'] like 'V2%') and max(v['uid'])<'60'";

		// Try-with-resources closes the StringReader even when parsing or execution throws.
		try (Reader reader = new StringReader(sql);){
			final CCJSqlParserManager parserManager = new CCJSqlParserManager();
			// A syntax error surfaces here as an exception and goes to the catch below before any
			// element is built.
			final Statement statement = parserManager.parse(reader);
			final XCSqlStatementElement sqlElement = new XCSqlStatementElement();
			final StatementVisitor sqlVisitor = new XCSqlStatementVisitor(sqlElement);
			
			// Must run before execute, because the visitor was given sqlElement and the element is
			// executed only after the parse tree has been walked.
			statement.accept(sqlVisitor);

			XCSqlExecuteParams params = new XCSqlExecuteParams();
			// Execution returns Object, so the type check below decides whether there is anything
			// to print.
			Object obj = sqlElement.execute(params);
			// A null or non-datastore result fails instanceof, so nothing is printed, not even the
			// separator.
			if (obj instanceof XCSqlDataStore) {
				XCSqlDataStore ds = (XCSqlDataStore)obj;
				System.out.println("-------------------------------------------");
				// Walks the store once, and each record is printed through its toString.
				while (ds.hasNext()) {
					XCSqlDataRecord rec = ds.next();
					System.out.println(rec);
				}
			}
		} catch (Exception e) {
			// Failures are printed and not rethrown, so callers see parser() return normally.
			e.printStackTrace();
		}
	}
}
