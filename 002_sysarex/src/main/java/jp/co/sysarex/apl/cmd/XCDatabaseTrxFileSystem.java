/*
 * Writes batches of value-change records as JSON files in a directory tree, one level per
 * configuration and one per value, under the configured trx database path, and deletes those
 * trees. writeTrxProcess turns the records into typed maps and gets the target directory from
 * getDBPath. It names the file with a strictly increasing timestamp from nextTimestamp and writes
 * it under an exclusive file lock. The path and removal methods are static and read the path from
 * XCAppManager on every call; getInstance returns null until init runs.
 */
package jp.co.sysarex.apl.cmd;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import jp.co.sysarex.apl.common.utils.XCFileLockManager;
import jp.co.sysarex.apl.common.utils.XCFileUtils;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.process.ValueBaseRecord;
import jp.co.sysarex.process.ValueDeleteRecord;
import jp.co.sysarex.process.ValueDeleteStore;
import jp.co.sysarex.process.ValueInsertRecord;

import org.apache.commons.io.FileUtils;

public class XCDatabaseTrxFileSystem{

	private static XCDatabaseTrxFileSystem instance = null;
	
	private static ObjectMapper fileMapper = new ObjectMapper();
	
	/**
	 * Last value handed out by nextTimestamp; it is read and written only inside that synchronized
	 * method.
	 */
	private static long lastTimestamp = 0;
	
	/**
	 * Returns the clock time, raised to one past the previous result when the clock has not moved
	 * ahead. With lastTimestamp 1000 and a reading of 1000 or 998, it returns 1001, so every call
	 * in this JVM gets a distinct value and trx file names stay unique.
	 */
	private static synchronized long nextTimestamp(){
		long now = System.currentTimeMillis();
		if( now <= lastTimestamp ){
			now = lastTimestamp + 1;
		}
		lastTimestamp = now;
		return now;
	}
	
	public static final int hashFilesNum = 100;
	
	public static void main( String[] args ) throws Exception{

		ArrayList<Path> fileArray = new ArrayList<>();
		
		final Path rootPath = Paths.get("C:/mnt/xcc/data/database/trx/21030f5e-67b9-468d-ba9f-2e7e3d3fb54d/427e0392-e0d3-449f-b8d0-abe301e83edf");
		
		Files.walkFileTree(rootPath, new SimpleFileVisitor<Path>(){
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException{
				
				// Keeps a file when the last ".json" in its name ends at the final character:
				// "1001.json" has length 9 and ".json" at index 4.
				if( file.getFileName().toString().lastIndexOf(".json") == (file.getFileName().toString().length() - 5)){
					fileArray.add(file);
				}
				
				return FileVisitResult.CONTINUE;
			}
		});
		
		//ファイル名でソート（公開日付順）
		fileArray.sort( new Comparator<Path>() {
			@Override
			public int compare( Path f1, Path f2 ) {
				// Names are compared as text, so timestamp names order correctly only while they
				// have the same digit count: "999.json" sorts after "1000.json".
				return f1.getFileName().compareTo( f2.getFileName() );
			}
		});
		
		// With no files nothing more runs; a single file is kept, otherwise the last name in
		// sorted order is dropped.
		if( fileArray.size() == 0 ) {
			return;
		}else if( fileArray.size() != 1 ){
			//最後のファイルは除外する。
			fileArray.remove(fileArray.size() - 1);
		}
		

		for( int i = 0; i < fileArray.size(); i++ ){
			File file = fileArray.get(i).toFile();
			byte[] bytes = FileUtils.readFileToByteArray( file );
			@SuppressWarnings("unchecked")
			List<Object> array = fileMapper.readValue( bytes, new TypeReference<List<Object>>(){} );
			
		}
		
		for( int i = 0; i < fileArray.size(); i++ ){
			File file = fileArray.get( (fileArray.size()-1)-i ).toFile();
			
		}
	}

	private XCDatabaseTrxFileSystem() {
		XCAppManager appMng = XCAppManager.getInstance();
		// Reads the general database path, not the trx path the static methods use. If creating
		// the directory fails, the exception is discarded and construction still completes.
		String strDatabasePath = appMng.getAppConfig("xciot.path.database");
		
		//外部DBフォルダ、中身を確認して、無ければ作成
		File databasePath = new File(strDatabasePath);
		if(!databasePath.exists()){
			try {
				FileUtils.forceMkdir(databasePath);
			} catch (Exception e) {}
		}
	}

	public static void init(){
		instance = new XCDatabaseTrxFileSystem();
	}

	public static XCDatabaseTrxFileSystem getInstance(){
		return instance;
	}

	/**
	 * Creates the trx root and then the configUCd directory when absent; creation errors are
	 * dropped, so the returned File may not exist.
	 */
	public static File getDBRootPath(String configUCd){
		XCAppManager appMng = XCAppManager.getInstance();
		String databasePath = appMng.getAppConfig("xciot.path.database.trx");
		
		//外部DBフォルダ、中身を確認して、無ければ作成
		File dbTopFile = new File( databasePath );
		File dbPathFile = new File(dbTopFile, configUCd);

		if(!dbTopFile.exists()) {
			try {
				FileUtils.forceMkdir(dbTopFile);
			} catch (IOException e) {}
		}
		
		if(!dbPathFile.exists()) {
			try {
				FileUtils.forceMkdir(dbPathFile);
			} catch (IOException e) {}
		}
		
		return dbPathFile;
	}
	
	public static File getDBPath(String configUCd, String valueUCd){
		XCAppManager appMng = XCAppManager.getInstance();
		String databasePath = appMng.getAppConfig("xciot.path.database.trx");
		
		//外部DBフォルダ、中身を確認して、無ければ作成
		File dbTopFile = new File(databasePath);
		File dbPathFile = new File(dbTopFile, configUCd);

		if(!dbTopFile.exists()) {
			try {
				FileUtils.forceMkdir(dbTopFile);
			} catch (IOException e) {}
		}
		
		if(!dbPathFile.exists()) {
			try {
				FileUtils.forceMkdir(dbPathFile);
			} catch (IOException e) {}
		}
		
		// Only the configuration level is created here; FileUtils.writeByteArrayToFile later
		// creates the missing valueUCd parent directory.
		File dbPath = new File( dbPathFile, valueUCd );
		
		return dbPath;
	}
	
	public static void removeDatabase(String configUCd ) throws Exception {

		XCAppManager appMng = XCAppManager.getInstance();
		String databasePath = appMng.getAppConfig("xciot.path.database.trx");
		File dbTopFile = new File(databasePath);

		File dbPathFile = new File(dbTopFile, configUCd);
		// Runs only when the directory exists; the trx root is passed to
		// XCFileUtils.deleteDirectory along with it.
		if(dbPathFile.exists()) {
			XCFileUtils.deleteDirectory(dbTopFile, dbPathFile);
		}
	}
	
	public static void removeDatabase(String configUCd, String valueUCd ) throws Exception {
		
		XCAppManager appMng = XCAppManager.getInstance();
		String databasePath = appMng.getAppConfig("xciot.path.database.trx");
		File dbTopFile = new File(databasePath);
		
		File dbPathFile = new File(dbTopFile, configUCd);
		File dbPath = new File(dbPathFile, valueUCd);
		if(dbPath.exists()) {
			XCFileUtils.deleteDirectory(dbTopFile, dbPath);
		}
	}
	
	
	@SuppressWarnings("unchecked")
	public static void writeTrxProcess( DeviceConfig deviceConfig, DeviceValueConfig vConfig, ValueBaseRecord[] resultValues )throws Exception {
		final String configUCd = deviceConfig.getConfigUCd();
		final String valueUCd = vConfig.getValueUCd();

		long timestamp = nextTimestamp();
		
		ArrayList<Object> trxRecordArray = new ArrayList<>();
		
		//優先度でソート
		Arrays.sort(resultValues, new Comparator<ValueBaseRecord>() {
			@Override
			public int compare( ValueBaseRecord r1, ValueBaseRecord r2 ) {
				return r1.getPriority() - r2.getPriority();
			}
		});
		
		for( ValueBaseRecord result : resultValues ){
			LinkedHashMap<String, Object> recordMap = new LinkedHashMap<>();
			
			// Delete records omit "key" when it is null; "fn", "fv" and "dtyp" appear only with a
			// non-empty field name, and "fv" is written even when null.
			if( result instanceof ValueDeleteRecord ){
				ValueDeleteRecord del = (ValueDeleteRecord)result;
				recordMap.put("typ", "D");
				if( del.getKey() != null ) {
					recordMap.put("key", del.getKey());
				}
				
				if( del.getFieldName() != null && del.getFieldName().length() != 0 ) {
					recordMap.put("fn", del.getFieldName());
					recordMap.put("fv", del.getValue());
					if( del.getDeleteType() != null) {
						recordMap.put("dtyp", del.getDeleteType());
					}
				}
			}else if( result instanceof ValueDeleteStore ){
				recordMap.put("typ", "R");
			}else{
				// Any record that is neither delete type must be a ValueInsertRecord, or this cast
				// throws ClassCastException.
				ValueInsertRecord ins = (ValueInsertRecord)result;
				recordMap.put("typ", "A");
				recordMap.put("key", ins.getKey());
				
				LinkedHashMap<String, Object> valMap = new LinkedHashMap<>();
				valMap.put("k", ins.getKey());
				valMap.put("v", ins.getValue());
				// Extra key-values follow "k" and "v", and one named "k" or "v" replaces that
				// entry. An insert with key "a" and value 5 becomes
				// {"typ":"A","key":"a","val":{"k":"a","v":5}}.
				for( String key : result.keyValueKeySet() ){
					valMap.put(key, result.getKeyValue(key));
				}
				recordMap.put("val", valMap);
			}
			trxRecordArray.add(recordMap);
		}
		
		// An empty input array leaves this list empty, so no directory is created and no file is
		// written, though a timestamp was still used.
		if( trxRecordArray.size() != 0 ) {
			
			File trxPath = getDBPath(configUCd, valueUCd);

			// Each write in this process gets a distinct timestamp, so names do not repeat.
			File trxFile = new File( trxPath, timestamp + ".json");

			final byte[] jsonBytes = fileMapper.writeValueAsBytes(trxRecordArray);
			
			XCFileLockManager lockMng = XCFileLockManager.getInstance();
			// The lock is keyed by the data file's absolute path plus ".lock"; serialization
			// happens beforehand, so only the write runs while the lock is held.
			lockMng.exclusiveLock( trxFile.getAbsolutePath() + ".lock", true, 0, () -> {
				FileUtils.writeByteArrayToFile(trxFile, jsonBytes);
				return null;
			});
			
		}
	}
}
