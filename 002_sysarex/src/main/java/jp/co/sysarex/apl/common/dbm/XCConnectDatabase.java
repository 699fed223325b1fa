/*
 * Parses an SQL string with JSqlParser and turns the parsed statement into an
 * XCSqlStatementElement tree through XCSqlStatementVisitor. It runs that tree with a timeout and
 * row limit carried in XCSqlExecuteParams, and copies any XCSqlDataStore rows into a list. Parser
 * failures become exceptions whose message names the text, line and column of the token where
 * parsing stopped.
 */
package jp.co.sysarex.apl.common.dbm;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlDataRecord;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlDataStore;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteProgressInterface;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlStatementElement;
import jp.co.sysarex.apl.common.dbm.sql.visitor.XCSqlStatementVisitor;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.parser.ParseException;
import net.sf.jsqlparser.parser.Token;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.StatementVisitor;

public class XCConnectDatabase {

    /**
     * 指定されたSQLを解析して実行する。
     *
     * @param sql SQL文
     * @param timeout 結果受信待ち時間
     * @param recordLimit 結果行数
     * @param prg プログレスリスナー
     * @return 結果レコード
     * @throws Exception 例外
     */
    public static List<Map<String, Object>> executeQuery(final String sql, final int timeout, final long recordLimit,
            final XCSqlExecuteProgressInterface prg) throws Exception {
        // Stays empty when execution returns anything other than an XCSqlDataStore, so statements
        // without a row result yield an empty list rather than null.
        List<Map<String, Object>> resultArray = new ArrayList<Map<String, Object>>();
        final long dtm1 = System.currentTimeMillis();
        try (Reader reader = new StringReader(sql)) {
            // まず解析して、処理可能なSQLか？チェック
            final CCJSqlParserManager parserManager = new CCJSqlParserManager();
            // A syntax error surfaces here as JSQLParserException and is handled by the first
            // catch block below.
            Statement statement = parserManager.parse(reader);

            XCSqlStatementElement elemStatement = new XCSqlStatementElement();
            StatementVisitor visitor = new XCSqlStatementVisitor(elemStatement);
            // The visitor fills elemStatement as it walks the parsed tree, so accept must run
            // before execute or there is nothing to execute.
            statement.accept(visitor);

            final XCSqlExecuteParams param = new XCSqlExecuteParams(prg);
            // The timeout becomes an expiry inside the params object, which is shared with the
            // progress listener passed in as prg.
            param.updateExpire(timeout);
            param.setRecordLimit(recordLimit);
            final Object elemObj = elemStatement.execute(param);
            if (elemObj instanceof XCSqlDataStore) {
                final XCSqlDataStore store = (XCSqlDataStore) elemObj;
                while (store.hasNext()) {
                    final XCSqlDataRecord record = store.next();
                    // Each XCSqlDataRecord is added directly as a map, so the result holds the
                    // store's record objects one per row.
                    resultArray.add(record);
                }
            }
        } catch (final JSQLParserException ex) {
            // currentToken is the last token the parser consumed, and its next field is the token
            // it could not accept, so the next token is what gets reported.
            if (ex.getCause() instanceof ParseException) {
                final ParseException ex2 = (ParseException) ex.getCause();
                final Token currentToken = ex2.currentToken;
                if (currentToken != null) {
                    String tokenImage = "";
                    int line = 0;
                    int column = 0;
                    if (currentToken.next != null) {
                        tokenImage = currentToken.next.image;
                        line = currentToken.next.beginLine;
                        column = currentToken.next.beginColumn;
                    }
                    throw new Exception("SQL"
                            + "[文字:\"" + tokenImage + "\" 行:" + line + " 列:" + column + "]"
                            + "付近の解析でエラーが発生しました。");
                }
            }
            // Fallback when the cause is not a ParseException or no current token was recorded.
            throw new Exception("SQLの解析でエラーが発生しました。");
        } catch (final Exception ex) {
            // Exceptions from the visitor or execution pass through unchanged, and the timing line
            // below is then skipped.
            throw ex;
        }
        final long dtm2 = System.currentTimeMillis();
        // Elapsed time is printed to standard output only when the call completes normally.
        System.out.println("execute:" + (dtm2 - dtm1) + "ms");
        return resultArray;
    }
}
