/*
 * Sends one-shot SNMP requests over UDP with SNMP4J. It covers reads (GET or GETNEXT), writes
 * (SET), a reachability probe and subtree walks. Each request method builds its own target
 * address, UDP transport and Snmp session, plus a v3 USM when the config asks for v3. It then
 * sends synchronously, copies the returned bindings into a new list, and closes the session and
 * transport in finally. Between calls, nothing is kept except the static OID-name map and the
 * process-wide SecurityProtocols singleton, which init fills and every v3 branch reads.
 * connectionCheck is built on top of getOIDs.
 */
package jp.co.sysarex.protocol.snmp;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.snmp4j.AbstractTarget;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

/**
 * SNMP通信関連ライブラリ
 */
public class SnmpProtocol {
	/**
	 * Maps a handful of well-known dotted OID prefixes to their standard names; it is filled once
	 * in the static block and only read afterwards.
	 */
	private static final Map<String, String>defaultMibNameMap;
	
	/**
	 * MIBのデフォルト名を保持
	 */
	static {
		defaultMibNameMap= new HashMap<String, String>();
		defaultMibNameMap.put("1","iso");
		defaultMibNameMap.put("1.3","org");
		defaultMibNameMap.put("1.3.6","dod");
		defaultMibNameMap.put("1.3.6.1","internet");
		defaultMibNameMap.put("1.3.6.1.2","mgmt");
		defaultMibNameMap.put("1.3.6.1.2.1","mib-2");
		defaultMibNameMap.put("1.3.6.1.2.1.1","system");
		defaultMibNameMap.put("1.3.6.1.2.1.2","interface");
		defaultMibNameMap.put("1.3.6.1.2.1.3","at");
		defaultMibNameMap.put("1.3.6.1.2.1.4","IP");
		defaultMibNameMap.put("1.3.6.1.2.1.5","ICMP");
		defaultMibNameMap.put("1.3.6.1.2.1.6","TCP");
		defaultMibNameMap.put("1.3.6.1.2.1.7","UDP");
		defaultMibNameMap.put("1.3.6.1.2.1.8","EGP");
		defaultMibNameMap.put("1.3.6.1.2.1.9","OIM");
		defaultMibNameMap.put("1.3.6.1.2.1.10","transmission");
		defaultMibNameMap.put("1.3.6.1.2.1.11","snmp");

		defaultMibNameMap.put("1.3.6.1.4","private");
		defaultMibNameMap.put("1.3.6.1.4.1","enterprises");
	}
	
	/**
	 * MIBのデフォルト名を取得
	 * @param oid OID値
	 * @return 名称
	 */
	public static String getMibName(String oid) {
		// Looks up the exact key with no prefix matching: "1.3.6.1.2.1.1" gives "system", but
		// "1.3.6.1.2.1.1.0" gives null, as does any OID not listed.
		return defaultMibNameMap.get(oid);
	}
	
	/**
	 * テスト用
	 * @param args
	 * @throws Exception 例外
	 */
	public static void main(String[] args) throws Exception {
		// Registers the security protocols before the v3 request below builds its USM from the
		// same singleton.
		init();
		SnmpConfig config =new SnmpConfig();
		config.setHostName("192.168.254.10");
		// This call overwrites the previous host name, so only this later host is contacted.
		config.setHostName("192.168.130.231");
		config.setPortNo(161);
		// With version 3 the user name, security type, auth and privacy settings below drive the
		// request; the community name only matters for v1/v2c.
		config.setSnmpVersion(EnumSnmpVersion.TYPE_V3);
		config.setCommunityName("private");
		
		config.setSnmpUserName("a");
		config.setSnmpSecurityType(EnumSnmpSecurityType.TYPE_AUTH_PRIV);
		config.setSnmpAuthType(EnumSnmpAuthType.TYPE_SHA1);
		config.setSnmpPassword("aaaaaaaa");
		config.setSnmpEncryptMode(EnumSnmpEncryptType.TYPE_AES);
		config.setSnmpEncryptPassword("aaaaaaaa");
		// The timeout is in milliseconds, so each try waits 2000 ms.
		config.setConnectTimeout(2000);
		
		String red="1";
		String yellow="2";
		String green="3";
		
		String controlLightControlState = "1.3.6.1.4.1.20440.4.1.5.1.2.1.2.1";
		int off = 1;
		int on  = 2;
		int blinking = 3;
		
		String controlLightControlTimer = "1.3.6.1.4.1.20440.4.1.5.1.2.1.3.1";
		int second = 0; // 0x00 = Constant on
		String controlLightCurrentState = "1.3.6.1.4.1.20440.4.1.5.1.2.1.4.1";
		
		String controlLightSnmpClear = "1.3.6.1.4.1.20440.4.1.5.1.3";
		int clear = 1;
		
		//点灯
		
        SnmpValues values = new SnmpValues();
        values.add(controlLightControlState, on);		
		values.add(controlLightControlTimer, second);
        
        String system = "1";
        // GETNEXT returns the first object after the given OID in the agent's tree, so one binding
        // is printed when the agent answers.
        List<VariableBinding> list = getOIDs(config,new String[]{"1.3.6.1.4.1.20440.4.1.0"},PDU.GETNEXT);
        list.stream().forEach(System.out::println);
	}
	
	/**
	 * Adds the default protocols plus MD5, SHA, DES, 3DES and AES-128/192/256 to the process-wide
	 * SecurityProtocols singleton. Each v3 branch in this class hands that same singleton to its
	 * USM, so this should run before any v3 request; v1/v2c requests do not use it.
	 */
	public static void init() {
		SecurityProtocols securityProtocols= SecurityProtocols.getInstance();
	    securityProtocols.addDefaultProtocols();
	    securityProtocols.addAuthenticationProtocol(new AuthMD5());
	    securityProtocols.addAuthenticationProtocol(new AuthSHA());
	    securityProtocols.addPrivacyProtocol(new PrivDES()); 
	    securityProtocols.addPrivacyProtocol(new Priv3DES());
	    securityProtocols.addPrivacyProtocol(new PrivAES128());
	    securityProtocols.addPrivacyProtocol(new PrivAES192());
	    securityProtocols.addPrivacyProtocol(new PrivAES256());		
	}
	
	/**
	 * 指定されたOIDの値を取得
	 * @param config SNMPの設定情報
	 * @param oids OID文字列リスト(DottedString)
	 * @return VariableBinding形式のリスト
	 * @throws Exception 例外
	 */
	public static List<VariableBinding> getOIDs(SnmpConfig config, String[] oids) throws Exception {
		// Shorthand for a plain GET of every given OID in one PDU.
		return getOIDs( config,  oids, PDU.GET);
	}
	
	/**
	 * 指定されたOIDの値を取得
	 * @param config SNMPの設定情報
	 * @param oids OID文字列リスト(DottedString)
	 * @param pduType PDUタイプ {@linkplain PDU}
	 * @return VariableBinding形式のリスト
	 * @throws Exception 例外
	 */
	public static List<VariableBinding> getOIDs(SnmpConfig config, String[] oids,int pduType) throws Exception {

		// アドレス生成
		UdpAddress targetAddress =new UdpAddress();
		// The host name is resolved here, so an unknown host fails with UnknownHostException
		// before any socket is opened.
		targetAddress.setInetAddress(InetAddress.getByName(config.getHostName()));
		targetAddress.setPort(config.getPortNo());
		// トランスポート生成(ローカルポートが設定されていなければ利用可能ポートが利用される)
		DefaultUdpTransportMapping transport = null;
		// A local port of 0 lets the transport take any free local port; any other value binds
		// that port on all interfaces, which fails if the port is already taken.
		if (config.getLocalPortNo() == 0) {
		    transport =new DefaultUdpTransportMapping();
		}else {
		    transport =new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getByName("0.0.0.0"), config.getLocalPortNo()));
	
		}
		
	    PDU pdu =null;
	    Snmp snmp =null;
	    AbstractTarget<UdpAddress> target =null;
	    //バージョンにより作成するものが異なる
		if (config.getSnmpVersion() == EnumSnmpVersion.TYPE_V3) {
			//認証・暗号設定を取得
			pdu =new ScopedPDU();
			// The configured user carries the auth and privacy settings; it is added to the USM
			// under the same security name the target uses, which is how the USM finds it when the
			// request is sent.
			UsmUser usmUser = config.getUsmUser();
			
		    OctetString securityName = new OctetString(config.getSnmpUserName());
		    UserTarget<UdpAddress> usrTarget =new UserTarget();
		    
		    usrTarget.setAddress(targetAddress);
		    usrTarget.setVersion(SnmpConstants.version3);
		    usrTarget.setRetries(1);
		    usrTarget.setTimeout(config.getConnectTimeout());
		    usrTarget.setSecurityLevel(config.getSnmpSecurityType().getSecurityLevel());
		    usrTarget.setSecurityName(securityName);
		    target =usrTarget;
		    
		    SecurityProtocols securityProtocols = SecurityProtocols.getInstance();
		    
		    // MPv3からUSMを生成
		    USM usm = new USM(securityProtocols, new OctetString(MPv3.createLocalEngineID()), 0);
		    // The USM gets a freshly generated local engine ID and engine boots of 0 on every
		    // call, and only the MPv3 model is registered, so this session speaks v3 only.
		    MessageDispatcher md = new MessageDispatcherImpl();
		    md.addMessageProcessingModel(new MPv3(usm));
	
		    snmp =new Snmp(md, transport);
	
		    snmp.getUSM().addUser(securityName, usmUser);
		    
		} else {
		    pdu =new PDU();
	
		    //バージョン2以前はコミュニティ文字列の設定のみ
		    CommunityTarget<UdpAddress> commTarget =new CommunityTarget();
	
		    commTarget.setAddress(targetAddress);
		    commTarget.setCommunity(new OctetString(config.getCommunityName()));
		    // The enum supplies SNMP4J's version constant for v1 or v2c.
		    commTarget.setVersion(config.getSnmpVersion().getVersion());
		    // One retry after the first timeout means a silent agent costs about twice the
		    // configured timeout, e.g. about 4000 ms for 2000, before the null response check
		    // below.
		    commTarget.setRetries(1);
		    commTarget.setTimeout(config.getConnectTimeout());
	
		    target =commTarget;
		    snmp =new Snmp(transport);
		}
	
	    // Filled only after a response arrives, so callers get either the complete list or an
	    // exception, never a partial list.
	    ArrayList<VariableBinding> resultArray =new ArrayList();
		try {
		    //PDU(Protocol Data Unit)生成
		    for(String oid : oids) {
		    	// Every OID goes into the same PDU as a binding with a null value, so all are
		    	// asked for in a single request.
		    	pdu.add(new VariableBinding(new OID(oid)));
		    }
	
		    pdu.setType(pduType);
	       
		    //SNMP通信開始
		    snmp.listen();
	
		    //レスポンス取得
		    ResponseEvent<?> response = snmp.send(pdu,target);
	
		    //レスポンスなしの場合エラー
		    if (response.getResponse() ==null) {
		    	// SNMP4J's synchronous send leaves the response null when nothing came back after
		    	// all retries, so a timeout surfaces as this exception.
		    	throw new Exception("データが取得できませんでした。接続先が正しいかサービスが起動しているかSNMP通信のファイヤーウォール設定を確認してください。");
		    }
		    
		    PDU res =response.getResponse();
	
		    // The agent's error status is not examined on this path; the bindings are returned as
		    // received, in response order.
		    List<? extends VariableBinding> varBinds = res.getVariableBindings();
		    //戻り値をArrayListに設定する。
		    for(int i =0;i < varBinds.size();i++) {
		    	VariableBinding variable = varBinds.get(i);
		    	resultArray.add((VariableBinding) variable);
		    }
	
		} catch (Exception ex) {
		    throw ex;
	
		} finally {
		    // Runs on success and failure alike; the session is closed first, and an exception
		    // from closing the transport is swallowed so it cannot replace the request's own
		    // result or exception.
		    if (snmp !=null) snmp.close();
	
		    if (transport !=null) {
			try {
			    transport.close();
			} catch (Exception ignore) {}
		    }
		}
		
		return resultArray;
	}

	/**
	 * 指定されたOIDに値を設定
	 * @param config SNMPの設定情報
	 * @param values OIDと設定値
	 * @return VariableBinding形式のリスト
	 * @throws Exception 例外
	 */
	public static List<VariableBinding> setOIDs(SnmpConfig config, SnmpValues values) throws Exception {

		// アドレス生成
		UdpAddress targetAddress =new UdpAddress();
		targetAddress.setInetAddress(InetAddress.getByName(config.getHostName()));
		targetAddress.setPort(config.getPortNo());
		// トランスポート生成(ローカルポートが設定されていなければ利用可能ポートが利用される)
		DefaultUdpTransportMapping transport = null;
		if (config.getLocalPortNo() == 0) {
		    transport =new DefaultUdpTransportMapping();
		}else {
		    transport =new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getByName("0.0.0.0"), config.getLocalPortNo()));
	
		}
		
	    PDU pdu =null;
	    Snmp snmp =null;
	    AbstractTarget<UdpAddress> target =null;
	    //バージョンにより作成するものが異なる
		if (config.getSnmpVersion() == EnumSnmpVersion.TYPE_V3) {
			//認証・暗号設定を取得
			pdu =new ScopedPDU();
			UsmUser usmUser = config.getUsmUser();
			
		    OctetString securityName = new OctetString(config.getSnmpUserName());
		    UserTarget<UdpAddress> usrTarget =new UserTarget();
		    
		    usrTarget.setAddress(targetAddress);
		    usrTarget.setVersion(SnmpConstants.version3);
		    usrTarget.setRetries(1);
		    usrTarget.setTimeout(config.getConnectTimeout());
		    usrTarget.setSecurityLevel(config.getSnmpSecurityType().getSecurityLevel());
		    usrTarget.setSecurityName(securityName);
		    target =usrTarget;
		    
		    SecurityProtocols securityProtocols = SecurityProtocols.getInstance();
		    
		    // MPv3からUSMを生成
		    USM usm = new USM(securityProtocols, new OctetString(MPv3.createLocalEngineID()), 0);
	
		    MessageDispatcher md = new MessageDispatcherImpl();
		    md.addMessageProcessingModel(new MPv3(usm));
	
		    snmp =new Snmp(md, transport);
	
		    snmp.getUSM().addUser(securityName, usmUser);
		    
		} else {
		    pdu =new PDU();
	
		    //バージョン2以前はコミュニティ文字列の設定のみ
		    CommunityTarget<UdpAddress> commTarget =new CommunityTarget();
	
		    commTarget.setAddress(targetAddress);
		    commTarget.setCommunity(new OctetString(config.getCommunityName()));
		    commTarget.setVersion(config.getSnmpVersion().getVersion());
		    commTarget.setRetries(1);
		    commTarget.setTimeout(config.getConnectTimeout());
	
		    target =commTarget;
		    snmp =new Snmp(transport);
		}
	
	    ArrayList<VariableBinding> resultArray =new ArrayList();
		try {
		    //PDU(Protocol Data Unit)生成
			values.stream().forEach(pdu::add);
	
		    // Each binding from values, with its OID and typed value, went into this one PDU, so
		    // all of them are written in a single SET request.
		    pdu.setType(PDU.SET);
	       
		    //SNMP通信開始
		    snmp.listen();
	
		    //レスポンス取得
		    ResponseEvent<?> response = snmp.send(pdu,target);
	
		    //レスポンスなしの場合エラー
		    if (response.getResponse() ==null) {
		    	throw new Exception("データが取得できませんでした。接続先が正しいかサービスが起動しているかSNMP通信のファイヤーウォール設定を確認してください。");
		    }
		    
		    PDU res =response.getResponse();
		    // Unlike the read path, an agent-side error such as a wrong type or a read-only object
		    // fails the call with the agent's status text.
		    if (res.getErrorStatus() != PDU.noError) {
		    	throw new Exception(res.getErrorStatusText());
		    }
	
		    // On success the response bindings are returned in the order the agent sent them.
		    List<? extends VariableBinding> varBinds = res.getVariableBindings();
		    //戻り値をArrayListに設定する。
		    for(int i =0;i < varBinds.size();i++) {
		    	VariableBinding variable = varBinds.get(i);
		    	resultArray.add((VariableBinding) variable);
		    }
	
		} catch (Exception ex) {
		    throw ex;
	
		} finally {
		    if (snmp !=null) snmp.close();
	
		    if (transport !=null) {
			try {
			    transport.close();
			} catch (Exception ignore) {}
		    }
		}
		
		return resultArray;
	}
	
	/**
	 * SNMP接続できるかチェックする
	 * @param config SNMPの設定情報
	 * @throws Exception 例外
	 */
	public static void connectionCheck(SnmpConfig config) throws Exception {
        // Probes reachability with the root OID: GETNEXT on "1" asks for the first object the
        // agent exposes.
        String system = "1";
        // 最上位のオブジェクトをGETNEXTで取得
        List<VariableBinding> list = getOIDs(config,new String[]{system},PDU.GETNEXT);
        // getOIDs already throws when no response arrives, so this fallback runs only when a
        // response carried no bindings; a plain GET is then tried, and an empty result again fails
        // with a message-less exception.
        if ((list == null) || (list.size() <= 0)) {
        	// 取得できなければGETも実施
            list = getOIDs(config,new String[]{system});
            if ((list == null) || (list.size() <= 0)) {
            	throw new Exception();
            }
        }
	}

	/**
	 * SNMPのテーブル情報をWALKして取得する
	 * @param config SNMPの設定情報
	 * @param oid OID値
	 * @return VariableBinding リスト
	 * @throws Exception 例外
	 */
	public static List<VariableBinding> getWalk(SnmpConfig config, String oid) throws Exception {
		// アドレス生成  
		UdpAddress targetAddress =new UdpAddress();
		targetAddress.setInetAddress(InetAddress.getByName(config.getHostName()));
		targetAddress.setPort(config.getPortNo());
		// トランスポート生成(ローカルポートが設定されていなければ利用可能ポートが利用される)
		DefaultUdpTransportMapping transport = null;
		if (config.getLocalPortNo() == 0) {
		    transport =new DefaultUdpTransportMapping();
		}else {
		    transport =new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getByName("0.0.0.0"), config.getLocalPortNo()));
	
		}
		
	    // No PDU is built here because TreeUtils creates each request through DefaultPDUFactory.
	    Snmp snmp =null;
	    AbstractTarget<UdpAddress> target =null;
	    //バージョンにより作成するものが異なる
		if (config.getSnmpVersion() == EnumSnmpVersion.TYPE_V3) {
			//認証・暗号設定を取得
			UsmUser usmUser = config.getUsmUser();
			
		    OctetString securityName = new OctetString(config.getSnmpUserName());
		    UserTarget<UdpAddress> usrTarget =new UserTarget();
		    
		    usrTarget.setAddress(targetAddress);
		    usrTarget.setVersion(SnmpConstants.version3);
		    // The walk allows two retries per request, one more than the single GET and SET paths.
		    usrTarget.setRetries(2);
		    usrTarget.setTimeout(config.getConnectTimeout());
		    usrTarget.setSecurityLevel(config.getSnmpSecurityType().getSecurityLevel());
		    usrTarget.setSecurityName(securityName);
		    target =usrTarget;
	
		 // snmp4j で使用されるセキュリティプロトコルを取得
		    SecurityProtocols securityProtocols = SecurityProtocols.getInstance();
		   
		    // MPv3からUSMを生成
		    USM usm = new USM(securityProtocols, new OctetString(MPv3.createLocalEngineID()), 0);
	
		    MessageDispatcher md = new MessageDispatcherImpl();
		    md.addMessageProcessingModel(new MPv3(usm));
	
		    snmp =new Snmp(md, transport);
	
		    snmp.getUSM().addUser(securityName, usmUser);
		    
		} else {
		    //バージョン2以前はコミュニティ文字列の設定のみ
		    CommunityTarget<UdpAddress> commTarget =new CommunityTarget();
	
		    commTarget.setAddress(targetAddress);
		    commTarget.setCommunity(new OctetString(config.getCommunityName()));
		    commTarget.setVersion(config.getSnmpVersion().getVersion());
		    commTarget.setRetries(2);
		    commTarget.setTimeout(config.getConnectTimeout());
	
		    target =commTarget;
		    snmp =new Snmp(transport);
		}
	
	    ArrayList<VariableBinding> resultArray =new ArrayList();
		try {
	       
		    //SNMP通信開始
		    snmp.listen();
	
		    //TreeUtilsを使ってSubTreeを取得
		    TreeUtils treeUtils = new TreeUtils(snmp,new DefaultPDUFactory());
		    // The configured max repetitions is handed to TreeUtils to bound how many bindings
		    // each step of the walk asks for.
		    treeUtils.setMaxRepetitions(config.getMaxRepetitions());
		    // getSubtree keeps requesting from the given OID until the agent leaves that subtree,
		    // returning the pages as a list of events rather than one PDU.
		    List<TreeEvent> events = treeUtils.getSubtree(target, new OID(oid));
	
		    // An empty event list fails the walk, as does an error event below.
		    if ((events == null) || (events.size() == 0)) {
		    	throw new Exception("Unable to read table...");
		    }
	    
		    // Null events and events without bindings are skipped, but the first error event
		    // aborts the walk and drops everything collected so far, e.g. a timeout on the fourth
		    // page returns nothing from the first three.
		    for (TreeEvent event : events) {
		    	if (event == null) continue;
		    	// An event marked as an error (timeout, refusal) fails the whole walk.
		    	if (event.isError()) {
		    		throw new Exception(event.getErrorMessage());
		    	}
		    	VariableBinding[] varBindings = event.getVariableBindings();
		    	if ((varBindings == null) || (varBindings.length == 0)) continue;
		    	for (VariableBinding varBinding : varBindings) {
		    		if (varBinding == null) continue;
		    		resultArray.add(varBinding);
		    	}
		    }
	
		} catch (Exception ex) {
		    throw ex;
	
		} finally {
		    if (snmp !=null) snmp.close();
	
		    if (transport !=null) {
			try {
			    transport.close();
			} catch (Exception ignore) {}
		    }
		}
		
		// Bindings come back in the order the walk events delivered them.
		return resultArray;
	}
	
}
