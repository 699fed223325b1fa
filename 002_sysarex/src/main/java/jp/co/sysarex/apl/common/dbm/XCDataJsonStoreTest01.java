/*
 * Manual driver that sets up the application managers, opens a store with three single-field
 * indexes and dumps it. It lists primary keys in idx01 order, narrowed to keys also found by an id
 * lookup and a grp lookup. convertToBigDecimal turns a UUID into a non-negative 128-bit number.
 */
package jp.co.sysarex.apl.common.dbm;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.Security;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;

import jp.co.sysarex.apl.cmd.XCConnectManager;
import jp.co.sysarex.apl.cmd.XCDatabaseFileSystem;
import jp.co.sysarex.common.XCAppManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class XCDataJsonStoreTest01 {

	public static void main(String[] args) throws Exception {
		
		// db initlize
		System.out.println("init");
		// Relative to the working directory; its canonical path is what XCAppManager.init
		// receives.
		File file = new File("./WebContent");
		Security.addProvider(new BouncyCastleProvider());
		XCAppManager.init(file.getCanonicalPath(), "xcmqs");
		XCConnectManager.init();
		// The store manager must be set up before XCDataJsonStore.open asks it for the store.
		XCDataStoreManager.init();
		
		XCDatabaseFileSystem.init(false);
		
		XCDataJsonStoreTest01 m = new XCDataJsonStoreTest01();
		m.run();
	}
	
	public void run() throws Exception {
		
	    java.io.File dbmFile = new java.io.File("C:/Java/test02.dat");
	    
		XCDataJsonStore dataStore = new XCDataJsonStore(dbmFile, false);
		
		XCDataJsonStore.XCDataJsonStoreConfig conf = new XCDataJsonStore.XCDataJsonStoreConfig();
		conf.setIndexFieldName("idx01", "k");
		conf.setIndexFieldName("idx04", "id");
		conf.setIndexFieldName("idx03", "grp");
		
	    dataStore.open(conf, 1000);
	    dataStore.dump();

		// Starts from all primary keys in ascending idx01 order; the lookups below can only remove
		// keys.
		LinkedHashMap<BigDecimal, BigDecimal> priKeyMap = dataStore.getIndexKeyMap("idx01", false, null);
		
		String indexName = dataStore.getIndexName(new String[]{"id"});
		System.out.println("indexName:"+indexName);
		
		Object value1 = null;
		Object value2 = "060";
		// null is passed as the first bound; if the search finds nothing the filter is skipped and
		// priKeyMap keeps every key.
		if(dataStore.findIndex(indexName, value1, value2)) {
			HashMap<BigDecimal, BigDecimal> indexMap = new HashMap<BigDecimal, BigDecimal>();
			while(dataStore.hasNextIndex(indexName)) {
				BigDecimal pKey = dataStore.nextIndex(indexName);
				indexMap.put(pKey, pKey);
			}
			// Keys are gathered first and removed afterwards, because removing from priKeyMap
			// while iterating its key set would throw ConcurrentModificationException.
			HashMap<BigDecimal, BigDecimal> removeMap = new HashMap<BigDecimal, BigDecimal>();
			for(BigDecimal pKey: priKeyMap.keySet()) {
				if(indexMap.get(pKey) == null)
					removeMap.put(pKey, pKey);				
			}

			for(BigDecimal pKey: removeMap.keySet()) {
				priKeyMap.remove(pKey);
			}
		}
		
		indexName = dataStore.getIndexName(new String[]{"grp"});
		System.out.println("indexName:"+indexName);
		
		value1 = "GRP0";
		value2 = "GRP0";
		// Same lookup, with both bounds set to GRP0, so only records whose grp equals GRP0 are
		// kept.
		if(dataStore.findIndex(indexName, value1, value2)) {
			HashMap<BigDecimal, BigDecimal> indexMap = new HashMap<BigDecimal, BigDecimal>();
			while(dataStore.hasNextIndex(indexName)) {
				BigDecimal pKey = dataStore.nextIndex(indexName);
				indexMap.put(pKey, pKey);
			}
			HashMap<BigDecimal, BigDecimal> removeMap = new HashMap<BigDecimal, BigDecimal>();
			for(BigDecimal pKey: priKeyMap.keySet()) {
				if(indexMap.get(pKey) == null)
					removeMap.put(pKey, pKey);				
			}

			for(BigDecimal pKey: removeMap.keySet()) {
				priKeyMap.remove(pKey);
			}
		}
		
		for(BigDecimal pKey: priKeyMap.keySet()) {
			System.out.println(pKey);
		}
		
	    dataStore.close();
	}
	
	/**
	 * 2^64, the base for one unsigned 64-bit half.
	 */
	public static final BigInteger B = BigInteger.ONE.shiftLeft(64);
	public static final BigInteger L = BigInteger.valueOf(Long.MAX_VALUE);
	public static BigDecimal convertToBigDecimal(UUID id) {
	    BigInteger lo = BigInteger.valueOf(id.getLeastSignificantBits());
	    BigInteger hi = BigInteger.valueOf(id.getMostSignificantBits());
	    // Negative halves are read as unsigned by adding 2^64; e.g. lsb = -1 becomes 2^64 - 1.
	    if(hi.signum() < 0) hi = hi.add(B);
	    if(lo.signum() < 0) lo = lo.add(B);
	    // Computes hi·2^64 + lo, always in [0, 2^128); msb 1 and lsb -1 give 2^65 - 1.
	    return new BigDecimal(lo.add(hi.multiply(B)));
	}
}
