/*
 * Polls a PLC for register and bit values over TCP or UDP and turns them into records for storage.
 * connect opens the channel chosen by the "protocol" setting and sends a model-read (RT) command
 * as a reachability probe. read builds one read command from a value's settings and collects every
 * continuation packet's words. It then converts them to bytes, trims bit-device results to the
 * requested bits, and decodes them by valueType before defaultConvertRecord. reload must supply
 * deviceConfig before connect, getCycleTm or read, and isUdpSocket, set in connect, picks the
 * channel in every I/O and close path.
 */
package jp.co.sysarex.apl.xciot.dev.panasonic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteOrder;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import jp.co.sysarex.apl.common.dbm.XCDataJsonStore;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.common.utils.XCStringUtils;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.process.ValueBaseRecord;
import jp.co.sysarex.process.ValueDeleteRecord;
import jp.co.sysarex.process.ValueInsertRecord;
import jp.co.sysarex.process.device.EnumDataType;
import jp.co.sysarex.process.device.protocol.AbstractProtocol;
import jp.co.sysarex.process.device.protocol.ProtocolCommand;
import jp.co.sysarex.process.device.protocol.ProtocolException;
import jp.co.sysarex.process.device.protocol.ProtocolFatalException;
import jp.co.sysarex.process.device.protocol.ProtocolReadParams;
import jp.co.sysarex.process.device.protocol.ProtocolWarnException;
import jp.co.sysarex.protocol.ArrayUtils;
import jp.co.sysarex.protocol.panasonic.MewtocolComCommand;
import jp.co.sysarex.protocol.panasonic.MewtocolComNextDataCommand;
import jp.co.sysarex.protocol.panasonic.MewtocolComRCCCommand;
import jp.co.sysarex.protocol.panasonic.MewtocolComRDCommand;
import jp.co.sysarex.protocol.panasonic.MewtocolComRKCommand;
import jp.co.sysarex.protocol.panasonic.MewtocolComRSCommand;
import jp.co.sysarex.protocol.panasonic.MewtocolComRTCommand;
import jp.co.sysarex.protocol.panasonic.MewtocolEnumFP0HDeviceType;

/**
 * FP0H Mewtocolプロトコル処理
 *
 */
public class FP0HMewtocolProtocol extends AbstractProtocol {

    //-------------------------------------
    //	変数値

    protected DeviceConfig deviceConfig = null;
    /**
     * TCP channel, used only while isUdpSocket is false; null whenever no TCP connection is held.
     */
    protected AsynchronousSocketChannel socket = null;
    /**
     * UDP channel bound to localPortNo, used only while isUdpSocket is true; null whenever not
     * connected.
     */
    protected DatagramChannel udpSocket = null;
    /**
     * Set in connect from the "protocol" setting (true only for exactly "udp"); read, close and
     * isConnect all branch on it.
     */
    protected boolean isUdpSocket = false;

    protected String hostName = null;
    /**
     * Unit number passed to every command built here; nothing in this class reassigns it from
     * 0x01.
     */
    protected int unitNo = 0x01;
    protected int portNo = 0;
    /**
     * Local UDP bind port from "localPortNo", defaulting to 0, which lets the OS choose an
     * ephemeral port.
     */
    protected int localPortNo = 0;
    /**
     * Single-thread group that runs the TCP channel's async work; created lazily in connect and
     * shut down and nulled in close.
     */
    protected AsynchronousChannelGroup threadGroup = null;


    /**
     * {@inheritDoc}
     */
    public String getDevice(DeviceValueConfig vConfig) {
        String deviceType = (String)vConfig.getConfig("deviceType");
        String startAddr = (String)vConfig.getConfig("startAddr");
        String length = (String)vConfig.getConfig("length");
        // Key made by joining type, start and length, e.g. deviceType "DT", startAddr "100",
        // length "10" gives "DT100-10".
        return deviceType+startAddr+"-"+length;
    }

    /**
     * {@inheritDoc}
     */
    public String getUrl(DeviceConfig deviceConfig) {
        String hostName = deviceConfig.getStrConfig("hostName");
        return hostName;
    }

    /**
     * {@inheritDoc}
     */
    public int getConnectRetryTm() {
        // Never returns less than 10000 ms: a missing value or e.g. 5000 becomes 10000, while
        // 15000 is kept.
        Integer connectRetryTime = this.deviceConfig.getIntConfig("connectRetryTm");
        if (connectRetryTime == null || connectRetryTime < 10000) {
            connectRetryTime = 10000;
        }
        return connectRetryTime;
    }

    /**
     * {@inheritDoc}
     */
    public int getCycleTm() {
        // Starts at 1000 ms and takes the smallest half cycle time, floored at 20 ms. E.g. cycle
        // times 3000 and 500 give min(1000, 1500, 250) = 250, and a cycle time of 30 gives 15,
        // raised to 20. With no values configured it returns 1000.
        int cycleTm = 1000;

        // Cycle Timesから半分の値を取得
        Set<String> keys = this.deviceConfig.getDeviceValueMap().keySet();
        for (String key : keys) {
            DeviceValueConfig vConfig = this.deviceConfig.getDeviceValueConfig(key);

            int tm = vConfig.getCycleTime();
            cycleTm = Math.min(cycleTm, tm/2);         // 半周期の時間

        }
        if (cycleTm <= 20) {
            cycleTm = 20;
        }

        return cycleTm;
    }

    /**
     * {@inheritDoc}
     */
    public void reload(DeviceConfig deviceConfig) throws ProtocolException {
        // Only swaps the config; host, port and protocol already read by connect stay in use until
        // the next connect.
        this.deviceConfig = deviceConfig;
    }

    /**
     * {@inheritDoc}
     */
    public void connect() throws ProtocolException {

        this.hostName = deviceConfig.getStrConfig("hostName");
        this.portNo = deviceConfig.getIntConfig("portNo");
        this.localPortNo = deviceConfig.getIntConfig("localPortNo",0);
        // Timeout in ms (default 5000) that bounds the TCP connect and every write and read in the
        // probe below.
        int connectTimeout = deviceConfig.getIntConfig("connectTimeout",5000);

        // 接続先がUDPSocketかどうか確認
        String protocol = deviceConfig.getStrConfig("protocol");
        this.isUdpSocket = "udp".equals(protocol);

        try {
            // 専用スレッドの作成
            if (threadGroup == null) {
                // The group survives a failed connect, so a retry reuses the same single thread
                // until close releases it.
                threadGroup = AsynchronousChannelGroup.withFixedThreadPool(1, processThreadFactory);
            }

            // 接続確認
            if (isUdpSocket == false) {
                socket = AsynchronousSocketChannel.open(threadGroup);
                Future<Void> future = socket.connect(new InetSocketAddress(this.hostName, this.portNo));
                // Waits at most connectTimeout; a timeout or connect failure throws and reaches
                // the outer catch.
                future.get(connectTimeout, TimeUnit.MILLISECONDS);

                MewtocolComCommand cmd;
                MewtocolComCommand res;
                try {
                    // コントローラモデルの取得
                    cmd = new MewtocolComRTCommand(this.unitNo);
                    cmd.writeSocket(socket, connectTimeout);
                    res = cmd.readSocket(socket, connectTimeout);
                    while (res.hasNextPacket()) {
                        // 次パケット取得指示
                        MewtocolComCommand cmd1 = new MewtocolComNextDataCommand(cmd);
                        cmd1.writeSocket(socket,connectTimeout);

                        res = cmd.readSocket(socket, res, connectTimeout);
                    }

                } catch (Exception ex) {
                    // Rethrown so the outer catch does the cleanup and the error conversion.
                    throw ex;
                }
            } else {
                udpSocket = DatagramChannel.open();
                // SO_REUSEADDR is set before bind so a reconnect can bind the same local port
                // again.
                udpSocket.setOption(StandardSocketOptions.SO_REUSEADDR, true);
                udpSocket.bind(new InetSocketAddress(this.localPortNo));

                MewtocolComCommand cmd;
                MewtocolComCommand res;
                try {
                    // コントローラモデルの取得
                    cmd = new MewtocolComRTCommand(this.unitNo);
                    // UDP sends are addressed to hostName and portNo on each call, because the
                    // channel is bound but not connected.
                    cmd.writeSocket(udpSocket, this.hostName, this.portNo, connectTimeout);
                    res = cmd.readSocket(udpSocket, connectTimeout);
                    while (res.hasNextPacket()) {
                        // 次パケット取得指示
                        MewtocolComCommand cmd1 = new MewtocolComNextDataCommand(cmd);
                        cmd1.writeSocket(udpSocket,this.hostName, this.portNo, connectTimeout);

                        res = cmd.readSocket(udpSocket, res, connectTimeout);
                    }
                } catch (Exception ex) {
                    throw ex;
                }
            }
        } catch (Exception ex) {
            // Any failure releases both channel kinds and nulls them, so isConnect reports false.
            // It then throws a single ProtocolException naming host and port, and the original
            // cause is not kept.
            if (socket != null) {
                try {socket.close();}catch(Exception ex1){}
            }
            if (udpSocket != null) {
                try {udpSocket.disconnect();}catch(Exception ex1){}
            }
            if (udpSocket != null) {
                try {udpSocket.close();}catch(Exception ex1){}
            }
            socket = null;
            udpSocket = null;
            throw new ProtocolException("MEWT0-E0000", "接続できません。("+this.hostName+":"+this.portNo+")");
        }
    }

    /**
     * {@inheritDoc}
     */
    public void close() throws ProtocolException {
        // Only the channel of the current mode is closed; each close failure is printed and does
        // not stop the rest of the shutdown.
        if (isUdpSocket == false) {
            if (socket != null) {
                try {socket.close();}catch(IOException ex){ex.printStackTrace();}
            }
            socket = null;
        } else {
            if (udpSocket != null) {
                try {udpSocket.disconnect();udpSocket.close();}catch(IOException ex){ex.printStackTrace();}
            }
            udpSocket = null;
        }

        // 専用スレッドの停止
        if (threadGroup != null) {
            threadGroup.shutdown();
            try {
                if (!threadGroup.awaitTermination(60, TimeUnit.SECONDS)) {
                    threadGroup.shutdownNow();
                    if (!threadGroup.awaitTermination(60, TimeUnit.SECONDS)) {
                        XCWebLog.info("EXECUTER did not terminate");
                    }
                }
            } catch (Exception ie) {
                try{
                    threadGroup.shutdownNow();
                } catch(Exception ignore){}
                Thread.currentThread().interrupt();
            }
            // Nulled so the next connect builds a fresh group.
            threadGroup = null;
        }
    }

    /**
     * Shared by all instances; wraps the default factory and names each new thread with an
     * incrementing counter.
     */
    private static ThreadFactory processThreadFactory = new ThreadFactory() {
        private ThreadFactory defaultFactory = Executors.defaultThreadFactory();
        private Long threadNo = 0L;
        public Thread newThread(Runnable run) {
            Thread thread = defaultFactory.newThread(run);
            synchronized (threadNo) {
                threadNo = threadNo+1;
            }
            thread.setName("FP0H-TcpTH["+threadNo+"]");
            return thread;
        }
    };

    /**
     * {@inheritDoc}
     */
    public boolean isConnect() throws ProtocolException {
        // Checks only that the current mode's channel exists and is open; it sends no traffic, so
        // a silent peer still counts as connected.
        if (isUdpSocket == false) {
            if (socket == null) {
                return false;
            } else if (!socket.isOpen()) {
                return false;
            }
        } else {
            if (udpSocket == null) {
                return false;
            } else if (!udpSocket.isOpen()) {
                return false;
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public Object read(DeviceValueConfig vConfig,ProtocolReadParams params) throws ProtocolException {
        Object result = null;

        try {
            // Read per call, so a reloaded config's timeout applies to the next read.
            int connectTimeout = deviceConfig.getIntConfig("connectTimeout",5000);

            String device = vConfig.getStrConfig("deviceType");
            String startAddr = vConfig.getStrConfig("startAddr");
            Integer length = vConfig.getIntConfig("length");
            String valueType = vConfig.getStrConfig("valueType");
            String useByteOrderConfig = vConfig.getStrConfig("useByteOrderConfig");
            String strByteOrder = vConfig.getStrConfig("byteOrder");
            String strByteSwap = vConfig.getStrConfig("byteSwap");

            // The device type's enum function type picks both the address parsing below and which
            // read command is built.
            MewtocolEnumFP0HDeviceType dev = MewtocolEnumFP0HDeviceType.toEnum(device);
            int start = -1;
            int end = -1;
            int baseNo = 0;
            int bitNo = 0;
            try {
                // ビットデバイスの場合
                if ("RCC".equals(dev.getFuncType()) && dev.isBitDevice()) {
                    if (dev == MewtocolEnumFP0HDeviceType.DEV_X || dev == MewtocolEnumFP0HDeviceType.DEV_Y
                            || dev == MewtocolEnumFP0HDeviceType.DEV_R || dev == MewtocolEnumFP0HDeviceType.DEV_L
                            || dev == MewtocolEnumFP0HDeviceType.DEV_SR
                    ) {
                        // Hex
                        if (startAddr.length() > 1) {
                            String strBaseNo = startAddr.substring(0, startAddr.length()-1);
                            baseNo = Integer.parseInt(strBaseNo, 10);
                        }
                        String strBitNo = startAddr.substring(startAddr.length()-1, startAddr.length());
                        bitNo = Integer.parseInt(strBitNo, 16);
                        start = baseNo;
                        end = baseNo+(bitNo + length-1)/16;
                    } else if (dev == MewtocolEnumFP0HDeviceType.DEV_T || dev == MewtocolEnumFP0HDeviceType.DEV_C
                    ) {
                        // 10進数
                        int base = Integer.parseInt(startAddr, 10);
                        baseNo = base/16;
                        bitNo = base-(baseNo*16);
                        start = baseNo;
                        end = start + (bitNo + length-1)/16;
                    }
                }

                // Word devices, and any case not set above, use a decimal start with end =
                // start+length-1, e.g. "100" and 10 give words 100 to 109 with no bit offset.
                if (start == -1 || end == -1) {
                    // 10進数
                    int base = Integer.parseInt(startAddr, 10);
                    bitNo = 0;
                    start = base;
                    end = start+length-1;
                }
            } catch (Exception ex) {
                // Any exception while parsing, including a missing address or length or a
                // non-numeric address, becomes a fatal error.
                throw new ProtocolFatalException("MEWT0-E0108", "指定の開始アドレス["+startAddr+"]に無効な文字が入力されています。");
            }

            MewtocolComCommand cmd = null;
            // A function type other than these four leaves cmd null.
            if ("RCC".equals(dev.getFuncType())) {
                cmd = new MewtocolComRCCCommand(this.unitNo, dev, start, end);
            } else if ("RD".equals(dev.getFuncType())) {
                cmd = new MewtocolComRDCommand(this.unitNo, dev, start, end);
            } else if ("RS".equals(dev.getFuncType())) {
                cmd = new MewtocolComRSCommand(this.unitNo, start, end);
            } else if ("RK".equals(dev.getFuncType())) {
                cmd = new MewtocolComRKCommand(this.unitNo, start, end);
            }

            if (isUdpSocket == false) {
                cmd.writeSocket(socket,connectTimeout);
            } else {
                cmd.writeSocket(udpSocket,this.hostName,this.portNo,connectTimeout);
            }

            MewtocolComCommand res = null;
            if (isUdpSocket == false) {
                res = cmd.readSocket(socket, connectTimeout);
            } else {
                res = cmd.readSocket(udpSocket, connectTimeout);
            }

            // Words from every continuation packet are appended in arrival order, so bytes below
            // cover the whole requested range.
            ArrayList<Short> valueArray = new ArrayList<Short>();
            valueArray.addAll(Arrays.asList(res.getValues()));
            while (res.hasNextPacket()) {
                // 次パケット取得指示

                MewtocolComCommand cmd1 = new MewtocolComNextDataCommand(cmd);
                if (isUdpSocket == false) {
                    cmd1.writeSocket(socket, connectTimeout);

                    res = cmd.readSocket(socket, res, connectTimeout);
                } else {
                    cmd1.writeSocket(udpSocket,this.hostName, this.portNo, connectTimeout);

                    res = cmd.readSocket(udpSocket, res, connectTimeout);
                }

                valueArray.addAll(Arrays.asList(res.getValues()));
            }

            // バイナリ変換
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            for (int i=0; i < valueArray.size(); i++) {
                Short s = valueArray.get(i);
                // Each word is written low byte first, as the PLC sends it. For example, 0x1234 becomes 0x34, 0x12.
                byte b1 = (byte)(((s & 0xFF) >> 0) & 0xFF);
                byte b2 = (byte)(((s & 0xFF00) >> 8) & 0xFF);
                baos.write(b1);
                baos.write(b2);
            }
            baos.flush();
            byte[] bytes = baos.toByteArray();
            baos.close();

            // ビットデバイスの場合は整形する
            if ("RCC".equals(dev.getFuncType()) && dev.isBitDevice()) {
                Boolean[] values = ArrayUtils.getBoolBitsList(bytes,ByteOrder.LITTLE_ENDIAN,false);
                ArrayList<Boolean> boolArray = new ArrayList<Boolean>();
                boolArray.addAll(Arrays.asList(values));

                for (int i=0; i < bitNo; i++) {
                    boolArray.remove(0);
                }
                int len = boolArray.size() - length;
                for (int i=0; i < len; i++) {
                    boolArray.remove(boolArray.size()-1);
                }

                Short[] r = new Short[boolArray.size()];
                for (int i=0; i < boolArray.size(); i++) {
                    r[i] = (boolArray.get(i) ? (short)1 : (short)0);
                }
                // バイナリ変換
                ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
                for (int i=0; i < boolArray.size(); i++) {
                    Short s = r[i];
                    byte b1 = (byte)(((s & 0xFF) >> 0) & 0xFF);
                    byte b2 = (byte)(((s & 0xFF00) >> 8) & 0xFF);
                    baos2.write(b1);
                    baos2.write(b2);
                }
                bytes = baos2.toByteArray();
                baos2.close();
            }

            // Swapping is on only for byteSwap "1", and big-endian only for byteOrder "b";
            // anything else means no swap and little-endian.
            boolean isSwap = false;
            if ("1".equals(strByteSwap)) {
                isSwap = true;
            }
            ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
            if("b".equals(strByteOrder)) {
                byteOrder = ByteOrder.BIG_ENDIAN;
            }

            //-----------------------------------
            //  一般値の取得

            // バイトオーダーの変換の設定を使用しない場合はバイトスワップのみ
            if (!"1".equals(useByteOrderConfig)) {
                // Both valueType and byte order are overridden here, so isSwap is the only setting
                // that still affects the result.
                byteOrder = ByteOrder.LITTLE_ENDIAN;
                valueType = "ushort";
            }
            // bit always decodes little-endian whatever byteOrder says; an unrecognised valueType
            // leaves result null.
            if ("bit".equals(valueType)) {
                Boolean[] ss = ArrayUtils.getBoolBitsList(bytes,ByteOrder.LITTLE_ENDIAN,isSwap);
                Short[] r = new Short[ss.length];
                for (int i=0; i < ss.length; i++) {
                    r[i] = (ss[i] ? (short)1 : (short)0);
                }
                result = r;
            } else if ("byte".equals(valueType)) {
                result = ArrayUtils.getByteList(bytes,byteOrder);
            } else if ("short".equals(valueType)) {
                result = ArrayUtils.getShortList(bytes,byteOrder,isSwap);
            } else if ("int".equals(valueType)) {
                result = ArrayUtils.getIntList(bytes,byteOrder,isSwap);
            } else if ("long".equals(valueType)) {
                result = ArrayUtils.getLongList(bytes,byteOrder,isSwap);
            } else if ("ubyte".equals(valueType)) {
                result = ArrayUtils.getUByteList(bytes,byteOrder);
            } else if ("ushort".equals(valueType)) {
                result = ArrayUtils.getUShortList(bytes,byteOrder,isSwap);
            } else if ("uint".equals(valueType)) {
                result = ArrayUtils.getUIntList(bytes,byteOrder,isSwap);
            } else if ("ulong".equals(valueType)) {
                result = ArrayUtils.getULongList(bytes,byteOrder,isSwap);
            } else if ("float".equals(valueType)) {
                result = ArrayUtils.getFloatList(bytes,byteOrder,isSwap);
            } else if ("double".equals(valueType)) {
                result = ArrayUtils.getDoubleList(bytes,byteOrder,isSwap);
            } else if ("string_sjis".equals(valueType)) {
                // The bytes returned by ArrayUtils.getByteArray are decoded as Shift_JIS, or UTF-8
                // below, and passed through XCStringUtils.convertString.
                byte[] bytes2 = ArrayUtils.getByteArray(bytes,isSwap,4);
                String value = new String(bytes2,"SJIS");
                result = XCStringUtils.convertString(value);
            } else if ("string_utf8".equals(valueType)) {
                byte[] bytes2 = ArrayUtils.getByteArray(bytes,isSwap,4);
                String value = new String(bytes2,"UTF-8");
                result = XCStringUtils.convertString(value);
            }


            // データ変換
            ArrayList<Object> array = new ArrayList<Object>();
            // The single decoded value is wrapped in a list for defaultConvertRecord, whose return
            // value is what read returns.
            array.add(result);

            result = defaultConvertRecord(vConfig,array,null,null);


        } catch (ProtocolException ex) {
            // Protocol exceptions, including the fatal address error above, pass through
            // unchanged. An ExecutionException becomes fatal, and every other exception becomes a
            // warning carrying the value name and message.
            throw ex;
        } catch (Exception ex) {
            // データ取得エラー
            if (ex instanceof ExecutionException) {
                throw new ProtocolFatalException("MEWT0-E0100", "データが取得できません。("+vConfig.getValueName()+"):"+ex.getMessage());
            }
            throw new ProtocolWarnException("MEWT0-E0100", "データが取得できません。("+vConfig.getValueName()+"):"+ex.getMessage());
        }
        return result;
    }


    /**
     * {@inheritDoc}
     */
    public EnumDataType getDataType(DeviceValueConfig vConfig,ProtocolReadParams params) throws Exception {
        String dataConvertJson = vConfig.getStrConfig("dataConvertJson");
        if (dataConvertJson != null && dataConvertJson.length() != 0) {
            // A non-empty dataConvertJson means record mode, which matches the map-shaped result
            // that getWriteObject expects.
            return EnumDataType.TYPE_RECORD;
        }

        return EnumDataType.TYPE_FREE;
    }


    /**
     * {@inheritDoc}
     */
    public void executeCommand(ProtocolCommand command) throws Exception {

        Object result = null;

        // Only the "test" command does anything: it runs a normal read. Any other command gets a
        // null result.
        if ("test".equals(command.getCommand())) {

            DeviceValueConfig vConfig = (DeviceValueConfig)command.getParamValue();
            //-----------------------------------
            //  データの取得

            result = read(vConfig, command.getParams());

        }

        command.setResult(result);
    }


    protected int getStartAddr(String device, String start) {
        int startAddr = 0;


        return startAddr;
    }

    /**
     * {@inheritDoc}
     */
    public XCDataJsonStore.XCDataJsonStoreConfig getStoreConfigObject(DeviceValueConfig vConfig, XCDataJsonStore.XCDataJsonStoreConfig config) throws Exception {

        // index値の設定
        config.setIndexFieldName("idx02", "t");

        // The passed config is changed in place, tying index field idx02 to the "t" key that
        // getWriteObject sets on every record.
        return config;
    }

    /**
     * {@inheritDoc}
     */
    public ValueBaseRecord[] getWriteObject(DeviceValueConfig vConfig, Object result,ProtocolReadParams params) throws Exception {
        if (result == null) {
            // A null read result produces no records.
            return null;
        }

        String dataConvertJson = vConfig.getStrConfig("dataConvertJson");
        if (dataConvertJson != null && dataConvertJson.length() != 0) {
            // In record mode the result is a map whose "records" list becomes one insert per
            // entry. Each key is ms*1000 + index, so records from one read stay distinct and
            // ordered, e.g. ms 2000 gives keys 2000000, 2000001, and so on. All of them share the
            // same "t" value.
            @SuppressWarnings("unchecked")
            Map<String,Object> map = (Map<String,Object>)result;

            LinkedHashMap<String,Column> convColumnMap = (LinkedHashMap<String,Column>)map.get("columns");
            ArrayList<Object> resultArray = (ArrayList<Object>)map.get("records");

            BigDecimal timestamp = new BigDecimal(System.currentTimeMillis());

            //-----------------------------------
            //  XC内部に出力

            ArrayList<ValueBaseRecord> array = new ArrayList<ValueBaseRecord>();
            for (int i=0; i < resultArray.size(); i++) {
                BigDecimal key = timestamp.multiply(BigDecimal.valueOf(1000L)).add(BigDecimal.valueOf(i));
                ValueBaseRecord resultRecord = new ValueInsertRecord(key, resultArray.get(i));
                // index値の設定
                resultRecord.setKeyValue("t", timestamp);
                array.add(resultRecord);
            }

            return array.toArray(new ValueBaseRecord[0]);
        }


        // A single value gets key ms*1000, the same scale record mode uses, and "t" set to the
        // same millisecond time.
        long timestamp = System.currentTimeMillis();
        BigDecimal bigTimestamp = new BigDecimal(timestamp);
        //-----------------------------------
        //  XC内部に出力

        BigDecimal key = bigTimestamp.multiply(BigDecimal.valueOf(1000L));
        ValueBaseRecord resultRecord = new ValueInsertRecord(key, result);

        // index値の設定
        resultRecord.setKeyValue("t", BigDecimal.valueOf(timestamp));

        return new ValueBaseRecord[]{resultRecord};
    }

    /**
     * {@inheritDoc}
     */
    public ValueBaseRecord[] getBlockWriteObject(DeviceValueConfig vConfig, Object result) throws Exception {

        // 最大レコード数を超えているデータを削除する
        Long databaseMaxRecord = vConfig.getLongConfig("databaseMaxRecord");
        // Only a positive databaseMaxRecord produces a block operation: one delete record on key
        // "t" with that limit, stamped with the current time and given the highest priority.
        // Otherwise null means nothing to do.
        if (databaseMaxRecord != null && databaseMaxRecord > 0) {

            long timestamp = System.currentTimeMillis();

            ValueBaseRecord resultRecord = new ValueDeleteRecord("t", databaseMaxRecord);

            // index値の設定
            resultRecord.setKeyValue("t", BigDecimal.valueOf(timestamp));
            // 優先順位設定
            resultRecord.setPriority(Integer.MAX_VALUE);

            return new ValueBaseRecord[]{resultRecord};
        }

        return null;
    }

}
