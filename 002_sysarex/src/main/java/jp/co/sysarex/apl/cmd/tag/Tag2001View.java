/*
 * Runs a user-built SQL query against sample rows of one device value and returns the result to
 * the browser as JSON. doExecute reads a JSON request from the form bean and looks up the device
 * config and value. It takes sample rows either by querying the value's stored data through
 * executeSql or by deserializing the posted sampleData, and copies them into a fresh
 * XCSqlDataStore. It then builds a second statement: an aggregate select/where/group by/order by
 * from columnConfig and whereConfig when dataLimitType is "1", or a select of split columns on the
 * newest row when it is "0". executeSql parses each statement with JSqlParser, turns it into an
 * XCSqlStatementElement through a visitor, and executes it with the sample store registered as an
 * overwrite table. Either a success payload or an error payload is serialized and sent back as
 * binary JSON.
 */
package jp.co.sysarex.apl.cmd.tag;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlDataRecord;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlDataStore;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlStatementElement;
import jp.co.sysarex.apl.common.dbm.sql.visitor.XCSqlStatementVisitor;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.config.device.ModelManager;
import jp.co.sysarex.process.device.DeviceProcessManager;
import jp.co.sysarex.xc.webfw.ctrl.BinaryDataFormBean;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;
import jp.co.sysarex.xc.webfw.util.ObjectUtil;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.parser.ParseException;
import net.sf.jsqlparser.parser.Token;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.StatementVisitor;

/**
 * タグ検索実行処理
 *
 */
public class Tag2001View extends ActionCommand
{
  private static String CLASSNAME = Tag2001View.class.getName();

  /**
   * Always returns a binary JSON forward: any exception thrown inside the main try block becomes
   * an error payload instead of propagating to the framework.
   */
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
    Tag2000Bean inBean = (Tag2000Bean)formBean;
    Tag2000Bean outBean = (Tag2000Bean)inBean;
    if( outBean == null )
    {
      outBean = new Tag2000Bean();
    }

    // ----------------------------------------------------------------------
    // 初期処理
    // ----------------------------------------------------------------------
    XCAppManager appMng = XCAppManager.getInstance();
    DeviceManager devMng = DeviceManager.getInstance();
    DeviceProcessManager procMng = DeviceProcessManager.getInstance();
    ModelManager modelMng = ModelManager.getInstance();

    // ----------------------------------------------------------------------
    // 処理実行
    // ----------------------------------------------------------------------
    ObjectMapper jsonMapper = new ObjectMapper();
    String json = inBean.getJsonString();            //JSON文字列
    byte[] bytes = null;
    try
    {
      //JSONをMAPに変換する
      @SuppressWarnings("unchecked")
      Map<String,Object> jsonMap = jsonMapper.readValue( json, Map.class );
      String configUCd = (String)jsonMap.get("configUCd");
      String valueUCd = (String)jsonMap.get("valueUCd");
      String dataLimitType = (String)jsonMap.get("dataLimitType");
      String sampleData = (String)jsonMap.get("sampleData");
      List<Object> columnConfig = (List<Object>)jsonMap.get("columnConfig");
      List<Object> whereConfig = (List<Object>)jsonMap.get("whereConfig");
      List<Object> splitConfig = (List<Object>)jsonMap.get("splitConfig");
      String editJson = (String)jsonMap.get("editJson");
      Map<String,Object> editMap = JsonUtils.toMap( editJson );
      // configName and valueName identify the source in every generated statement, as the two
      // arguments of xcc(...).
      DeviceConfig config = devMng.readDeviceConfig( configUCd );
      DeviceValueConfig vConfig = config.getDeviceValueConfig( valueUCd );

      String configName = config.getConfigName();
      String valueName = vConfig.getValueName();

      ArrayList<LinkedHashMap<String,Object>> sampleArray = null;
      // With no posted sample data the samples are read from storage; otherwise the posted string
      // is converted back into the list of row maps.
      if( sampleData == null || sampleData.length() == 0 )
      {
        XCSqlDataStore samples = null;

        // "0" takes only the single newest row and "1" takes up to 1000 rows, both ordered by t
        // descending.
        if( "0".equals( dataLimitType ) )
        {
          //最新の値
          String sql = new StringBuilder()
            .append("select * from xcc('").append(configName).append("','").append(valueName).append("') as tbl")
            .append(" order by t desc limit 1")
            .toString();
          samples = this.executeSql( sql, null, null );
        }
        else
        if( "1".equals( dataLimitType ) )
        {
          //累積データ
          String sql = new StringBuilder()
            .append("select * from xcc('").append(configName).append("','").append(valueName).append("') as tbl")
            .append(" order by t desc limit 1000")
            .toString();
          samples = this.executeSql( sql, null, null );
        }

        // Each record is copied into a LinkedHashMap so the column order of the source is kept.
        sampleArray = new ArrayList<LinkedHashMap<String,Object>>();
        while( samples.hasNext() )
        {
          LinkedHashMap<String,Object> recMap = new LinkedHashMap<String,Object>();
          XCSqlDataRecord record = samples.next();
          for( String c : record.keySet() )
          {
            recMap.put( c, record.get( c ) );
          }
          sampleArray.add( recMap );
        }
      }
      else
      {
        Object value = ObjectUtil.toObject( sampleData );
        // The cast is unchecked; a value of another shape only fails when the loop below iterates
        // it, and that failure is caught and reported as an error payload.
        sampleArray = (ArrayList<LinkedHashMap<String,Object>>)value;
      }

      //サンプルデータからデータストアを作成する
      XCSqlDataStore samples = new XCSqlDataStore();
      for( LinkedHashMap<String,Object> map : sampleArray )
      {
        XCSqlDataRecord rec = new XCSqlDataRecord( samples );
        for( String key : map.keySet() )
        {
          rec.put( key, map.get(key) );
        }
        samples.add( rec );
      }

      StringBuilder sql = new StringBuilder();
      // Accumulated mode: builds select, where, group by and order by clauses separately, then
      // joins the non-empty ones.
      if( "1".equals( dataLimitType ) )
      {
        StringBuilder sqlSelect = new StringBuilder();
        StringBuilder whereGroup = new StringBuilder();
        StringBuilder sqlGroup = new StringBuilder();
        StringBuilder sqlOrder = new StringBuilder();
        ArrayList<Object[]> orderArray = new ArrayList<Object[]>();

        //WHERE句の作成
        for( int i = 0; i < whereConfig.size(); i++ )
        {
          Map<String,Object> where = (Map<String,Object>)whereConfig.get(i);
          String name = (String)where.get("name");
          String wcn = (String)where.get("wcn");
          String expr = (String)where.get("expr");
          String type = (String)where.get("type");
          String test = (String)where.get("test");
          if( test == null || test.length() == 0 )
          {
            continue;
          }
          String w = "";
          if( "string".equals( type ) )
          {
            String addw = "";
            if( expr != null && "like".equals( expr ) )
            {
              addw = "%";
            }
            w = new StringBuilder().append(wcn).append(" ").append(expr).append(" '").append(addw).append(test.replace("'", "''")).append(addw).append("'").toString();
          }
          else
          {
            w = new StringBuilder().append(wcn).append(" ").append(expr).append(" ").append(test).toString();
          }
          if( whereGroup.length() != 0 )
          {
            whereGroup.append(" and ");
          }
          whereGroup.append( w );
        }

        //select句の作成
        for( int i = 0; i < columnConfig.size(); i++ )
        {
          Map<String,Object> column = (Map<String,Object>)columnConfig.get(i);
          String name = (String)column.get("name");
          String cn = (String)column.get("cn");
          String aggr = (String)column.get("aggr");
          String order_type = (String)column.get("order_type");
          if( sqlSelect.length() != 0 )
          {
            sqlSelect.append(",");
          }
          if( aggr != null && aggr.length() != 0 )
          {
            if( "group".equals( aggr ) )
            {
              if( sqlGroup.length() != 0 )
              {
                sqlGroup.append(",");
              }
              sqlGroup.append( cn );
              sqlSelect.append(
                new StringBuilder()
                  .append( cn )
                  .append( (name == null || name.length() == 0 ? "" : new StringBuilder().append(" as '").append(name).append("'").toString()) )
                  .toString()
              );
            }
            else
            {
              sqlSelect.append(
                new StringBuilder()
                  .append( aggr ).append("(").append( cn ).append(")")
                  .append( (name == null || name.length() == 0 ? "" : new StringBuilder().append(" as '").append(name).append("'").toString()) )
                  .toString()
              );
            }
          }
          else
          {
            sqlSelect.append(
              new StringBuilder()
                .append( cn )
                .append( (name == null || name.length() == 0 ? "" : new StringBuilder().append(" as '").append(name).append("'").toString()) )
                .toString()
            );
          }
          //ORDER句
          if( order_type != null && order_type.length() != 0 )
          {
            String cn2 = cn;
            //集計列
            if( aggr != null && aggr.length() != 0 && !"group".equals( aggr ) )
            {
              cn2 = new StringBuilder().append( aggr ).append( "(" ).append( cn ).append( ")" ).toString();
            }
            orderArray.add( new Object[]{ cn2, order_type } );
          }
        }
        for( int i = 0; i < orderArray.size(); i++ )
        {
          Object[] v = orderArray.get( i );
          if( i != 0 )
          {
            sqlOrder.append(",");
          }
          // "asc" is written with no keyword because ascending is the SQL default; any other type
          // is appended after the key, for example max(v) desc.
          if( "asc".equals( v[1] ) )
          {
            sqlOrder.append( v[0] );
          }
          else
          {
            sqlOrder.append( new StringBuilder().append( v[0] ).append(" ").append( v[1] ).toString() );
          }
        }

        //SQL構築
        sql.append("select ");
        sql.append( sqlSelect.toString() );
        sql.append(
          new StringBuilder()
            .append(" from xcc('").append(configName).append("','").append(valueName).append("')")
            .toString()
        );
        if( whereGroup.length() != 0 )
        {
          sql.append( new StringBuilder().append(" where ").append( whereGroup.toString() ).toString() );
        }
        if( sqlGroup.length() != 0 )
        {
          sql.append( new StringBuilder().append(" group by ").append( sqlGroup.toString() ).toString() );
        }
        if( sqlOrder.length() != 0 )
        {
          sql.append( new StringBuilder().append(" order by ").append( sqlOrder.toString() ).toString() );
        }
      }
      else
      if( "0".equals( dataLimitType ) )
      {
        //SQL構築
        sql.append("select ");
        for( int i = 0; i < splitConfig.size(); i++ )
        {
          Map<String,Object> split = (Map<String,Object>)splitConfig.get(i);
          String name = (String)split.get("sname");    //分解した列名
          String scn = (String)split.get("scn");       //分解した列を算出するSQLの列名
          // A missing sname defaults to column plus the index, so the third entry becomes column2;
          // the default is also written back into that entry's map.
          if( name == null || name.length() == 0 )
          {
            name = new StringBuilder().append("column").append(i).toString();
            split.put( "sname", name );
          }
          if( i != 0 )
          {
            sql.append(",");
          }
          sql.append(
            new StringBuilder()
              .append( scn )
              .append(" as '").append(name).append("'")
              .toString()
          );
        }
        sql.append(
          new StringBuilder()
            .append(" from xcc('").append(configName).append("','").append(valueName).append("')")
            .append(" order by t desc limit 1")
            .toString()
        );
      }

      // The sample store is passed under the key overwrite.<configName>.<valueName>; for
      // configName dev1 and valueName temp the key is overwrite.dev1.temp.
      XCSqlDataStore result = this.executeSql( sql.toString(), samples, new StringBuilder().append("overwrite.").append(configName).append(".").append(valueName).toString() );

      // columnMap is keyed by column name, so each name appears once, in first-seen order across
      // all records; with no result rows the columns list is empty.
      LinkedHashMap<String,Object> columnMap = new LinkedHashMap<String,Object>();
      ArrayList<LinkedHashMap<String,Object>> recArray = new ArrayList<LinkedHashMap<String,Object>>();
      while( result.hasNext() )
      {
        XCSqlDataRecord record = result.next();
        LinkedHashMap<String,Object> recMap = new LinkedHashMap<String,Object>();
        for( String cn : record.keySet() )
        {
          columnMap.put( cn, cn );
          recMap.put( cn, record.get( cn ) );
        }
        recArray.add( recMap );
      }

      HashMap<String,Object> resultMap = new HashMap<String,Object>();
      // Success payload: success "1", the column names, and the rows as ordered maps.
      resultMap.put("success", "1");
      resultMap.put("columns", columnMap.values() );
      resultMap.put("result", recArray );

      bytes = jsonMapper.writeValueAsBytes( resultMap );

    }
    catch( Exception ex )
    {
      // Error payload: error "1" plus the exception message, which is what the client sees for
      // parse and execution failures alike.
      HashMap<String,String> errorMap = new HashMap<String,String>();
      errorMap.put("error", "1");
      errorMap.put("message", ex.getMessage() );
      try
      {
        bytes = jsonMapper.writeValueAsBytes( errorMap );
      }
      catch( Exception ex2 )
      {
      }

      ex.printStackTrace();
    }

    // ----------------------------------------------------------------------
    // 結果作成
    // ----------------------------------------------------------------------
    BinaryDataFormBean binaryBean = new BinaryDataFormBean();
    // The content type is always JSON, whether the payload reports success or error.
    binaryBean.setContentType("application/json");
    binaryBean.setBinaryData( bytes );

    ForwardMessage forward = forwardManager.getBinaryDataForwardMessage(binaryBean);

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

  /**
   * Parses one SQL statement, converts it into an executable element through
   * XCSqlStatementVisitor, runs it and copies every returned record into a new store. A result
   * that is not an XCSqlDataStore yields an empty store.
   */
  private XCSqlDataStore executeSql( String sql, XCSqlDataStore overwriteDataStore, String overwriteTableName ) throws Exception
  {
    ArrayList<XCSqlDataRecord> resultArray = new ArrayList<XCSqlDataRecord>();
    try( Reader reader = (Reader)new StringReader( sql ) )
    {
      CCJSqlParserManager parser = new CCJSqlParserManager();
      Statement statement = parser.parse( reader );

      XCSqlStatementElement statementElement = new XCSqlStatementElement();
      StatementVisitor statementVisitor = new XCSqlStatementVisitor( statementElement );

      //SQL文を表す要素を生成する
      statement.accept( statementVisitor );

      //SQLを実行する
      XCSqlExecuteParams params = new XCSqlExecuteParams();
      //上書きするDataStoreを設定する
      if( overwriteDataStore != null )
      {
        // The key must match the table name used by the statement for the overwrite store to be
        // picked up.
        params.put( overwriteTableName, overwriteDataStore );
      }
      //実行
      Object result = statementElement.execute( params );

      if( result instanceof XCSqlDataStore )
      {
        XCSqlDataStore dataStore = (XCSqlDataStore)result;
        while( dataStore.hasNext() )
        {
          LinkedHashMap<String,Object> recordMap = new LinkedHashMap<String,Object>();
          XCSqlDataRecord record = dataStore.next();
          resultArray.add( record );
        }
      }
    }
    catch( JSQLParserException ex )
    {
      // For parse errors the reported position is the token after currentToken, where parsing
      // stopped, with its line and column. If there is no next token the text is empty and the
      // position is 0, 0. Any other parser failure gets a generic message.
      if( ex.getCause() instanceof ParseException )
      {
        ParseException ex2 = (ParseException)ex.getCause();
        Token currentToken = ex2.currentToken;
        if( currentToken != null )
        {
          String tokenText = "";
          int lineNo = 0, columnNo = 0;
          if( currentToken.next != null )
          {
            tokenText = currentToken.next.image;
            lineNo = currentToken.next.beginLine;
            columnNo = currentToken.next.beginColumn;
          }
          throw new Exception(
            new StringBuilder()
              .append( "SQL[文字:\"" ).append( tokenText ).append( "\" 行:" ).append( lineNo ).append( " 列:" ).append( columnNo ).append( "]付近の解析でエラーが発生しました。" )
              .toString()
          );
        }
      }
      throw new Exception( "SQLの解析でエラーが発生しました。" );
    }
    catch( Exception ex )
    {
      throw ex;
    }

    // The collected records are handed to a new store, which callers read with hasNext and next.
    XCSqlDataStore store = new XCSqlDataStore();
    store.add( resultArray );

    return store;
  }
}
