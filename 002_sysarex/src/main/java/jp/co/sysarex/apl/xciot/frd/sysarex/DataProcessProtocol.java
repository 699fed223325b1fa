/*
 * Implements a forward protocol that, for one data configuration, collects the matching files,
 * reads every column map and every record value of each, then deletes the file and returns an
 * empty map. The timing getters and forward read the stored forwardConfig, which starts null, so
 * the framework must call reload before them. connect, close and isConnect only set and report a
 * flag. executeCommand runs the same forward path for a "test" command. forward turns any failure
 * into a fatal or warning protocol exception tagged with the data name.
 */
package jp.co.sysarex.apl.xciot.frd.sysarex;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutionException;

import jp.co.sysarex.apl.common.utils.XCFileUtils;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardDataConfig;
import jp.co.sysarex.process.forward.ForwardProcessData;
import jp.co.sysarex.process.forward.ForwardProcessRecord;
import jp.co.sysarex.process.forward.protocol.AbstractForwardProtocol;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolCommand;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolException;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolFatalException;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolReadParams;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolWarnException;
import jp.co.sysarex.protocol.http.HttpClientFatalException;

/**
 * 転送対象ファイルを読み込み、削除する転送プロトコル.<br>
 */
public class DataProcessProtocol extends AbstractForwardProtocol {
	/** 設定 */
	private ForwardConfig forwardConfig = null;
	
	/** 接続状態真偽フラグ */
    private boolean isConnect = false;
    
	/**
	 * コンストラクタ
	 */
	public DataProcessProtocol() {
		super();
	}

	/**
	 * プロトコルの転送先URLを取得します。<br>
	 * 
	 * @param forwardConfig 転送設定
	 */
    @Override
    public String getUrl(ForwardConfig forwardConfig){
    	// Uses the passed configuration, not the stored field, so this does not depend on reload
    	// having run.
    	String testUrl = (String)forwardConfig.getConfig("testUrl");
    	return testUrl;
    }

    /**
     * 転送データ//トピック毎のタイトルを取得します。<br>
     * 
     * @param topicConfig 転送データ設定
     */
    @Override
    public String getForwardDataTitle(ForwardDataConfig topicConfig) {
    	String deviceType = topicConfig.getDataName();
    	return deviceType;
    }

    /**
     * プロトコルの接続リトライ間隔を取得します。<br>
     */
    @Override
    public int getConnectRetryTm(){
		Integer connectWaitTimeout = forwardConfig.getIntConfig("connectWaitTimeout");
		// A missing value, or anything under 3000 ms, becomes 3000: 1500 gives 3000, while 5000
		// stays 5000.
		if(connectWaitTimeout==null || connectWaitTimeout<3000){
			connectWaitTimeout = 3000;
		}
		return connectWaitTimeout;
    }
    
    /**
     * プロトコルの最小処理サイクル（ミリ秒）を取得します。<br>
     * これ以下の時間での連続的な処理は行いません。
     * 
     */
    @Override
    public int getCycleTm(){
    	// Starts at 1000 ms and takes the minimum of half of each data item's cycle time. Items of
    	// 500 and 3000 give min(1000, 250, 1500) = 250. With no items the result stays 1000.
    	int cycleTm = 1000;
	    for(String key:forwardConfig.getForwardDataMap().keySet()){
	    	ForwardDataConfig topicConfig = forwardConfig.getForwardDataConfig(key);
	    	int tm = topicConfig.getCycleTime();
	    	cycleTm = Math.min(cycleTm,(tm/2));
	    }
	    // Floors the cycle at 20 ms, so an item cycle of 30 (half is 15) still yields 20.
	    if(cycleTm<=20){
	    	cycleTm=20;
	    }
	    return cycleTm;
    }
    
	/**
	 * 設定変更の再読込。 転送設定に変更が通知された場合に呼び出されます。<br>
	 * 
	 * @param forwardConfig        新しい転送設定
	 * @throws ForwardProtocolException
	 */
	@Override
	public void reload(ForwardConfig forwardConfig) throws ForwardProtocolException {
		// The getters and forward all read this field, so this must run before any of them.
		this.forwardConfig = forwardConfig;
	}
 
    /**
     * 転送先パケットサーバーへ接続を行います。<br>
     */
    @Override
    public void connect() throws ForwardProtocolException{
        try{
        	// No connection is opened; connecting only marks the protocol as connected.
        	isConnect = true;
        }catch(Exception ex){
        	isConnect = false;
        	throw new ForwardProtocolException("XMQ-0000",ex.getMessage());
        }
    }

    /**
     * 転送先パケットサーバーへの接続をクローズします。<br>
     * 
     */
    @Override
    public void close() throws ForwardProtocolException{
    	isConnect = false;
    }
    
    /**
	 * 接続状態判定.<br>
     */
	@Override
    public boolean isConnect() throws ForwardProtocolException{
        return isConnect;
    }
    
	
    /**
	 * 転送前データを引数にとり、転送後データを返します。<br>
     * @param dataConfig 転送設定
     * @param params 転送データ
     */
    @Override
    public Object forward(ForwardDataConfig dataConfig, ForwardProtocolReadParams params) throws ForwardProtocolException{
        Object result = null;
    	try{
    		/** 送信対象ファイル取得 */
    		File[] files = getTrxFile(forwardConfig,dataConfig);
    		// Each file is deleted right after it is read, so a failure midway leaves the earlier
    		// files removed and the later ones in place.
    		for(File file:files){
               	/** 対象ファイル内容の取り込み */
		    	ForwardProcessData processData = getForwardProcessData(file,dataConfig);
		        
		    	/** columnMap内のデータ */
		        for(String columnName:processData.columnMapKeys()){
		        	// データアクセス
		        	processData.getColumnMap(columnName);
		        }
		        // Reads every column of every record; these values are not kept and do not reach
		        // the result.
		        for(ForwardProcessRecord record:processData){
		        	for(String columnName:processData.columnNames()){
		        		// データアクセス
		        		record.get(columnName);
		        	}
		        }
		        
		        // ファイル削除
                XCFileUtils.delete(null, file);
    		}
            
    		// Every successful call returns this empty map, whether or not any files were found.
    		LinkedHashMap<String, Object> jsonMap = new LinkedHashMap<String,Object>();
            result = (Object)jsonMap;
           
    	}catch(Exception ex){
    		// The checks run in this order and the first match wins: ExecutionException becomes
    		// fatal XMQ-200, HttpClientFatalException fatal XMQ-220, any ForwardProtocolException
    		// fatal XMQ-230, and anything else warning XMQ-201.
    		if(ex instanceof ExecutionException){
    			throw new ForwardProtocolFatalException("XMQ-200","データが取得できません。(" + dataConfig.getDataName() + "):" + ex.getMessage());
    		}else if(ex instanceof HttpClientFatalException){
    			throw new ForwardProtocolFatalException("XMQ-220","データが取得できません。通信でエラーが発生しました。(" + dataConfig.getDataName() + "):" + ex.getMessage());
    		}else if(ex instanceof ForwardProtocolException){
    			throw new ForwardProtocolFatalException("XMQ-230","データが取得できません。(" + dataConfig.getDataName() + "):" + ex.getMessage());
    		}else{
    			throw new ForwardProtocolWarnException("XMQ-201","データが取得できません。(" + dataConfig.getDataName() + "):" + ex.getMessage());
    		}
    	}
        
        return result;
    }

	/**
	 * 転送プロトコル向けのコマンド実行.<br>
	 * @param command コマンド
	 */
	@Override
    public void executeCommand(ForwardProtocolCommand command) throws Exception{
		Object result = null;
		// Only the "test" command runs forward, with the command's parameter value cast to a data
		// configuration; any other command stores a null result.
		if("test".equals(command.getCommand())){
			ForwardDataConfig topicConfig = (ForwardDataConfig)command.getParamValue();
			result = this.forward(topicConfig,command.getParams());
		}
		command.setResult(result);
    }
}
