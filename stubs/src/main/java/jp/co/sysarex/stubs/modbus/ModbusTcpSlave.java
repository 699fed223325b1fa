/*
 * Stand-in: a Modbus TCP slave (server) on 127.0.0.1, built on j2mod's slave, for the Modbus TCP
 * device (005 GeneralModbusTcpProtocol) and the Patlite WDR-L receiver (008). Each unit id has its
 * own holding registers, input registers, coils and discrete inputs (1000 of each, all 0 at start),
 * which the test or the command line sets; a request for a unit id never set is answered with an
 * exception reply.
 *
 * Command line:
 *   java -cp xcc-stubs.jar:j2mod.jar:jSerialComm.jar:slf4j-api.jar jp.co.sysarex.stubs.modbus.ModbusTcpSlave PORT [SET...]
 *   SET = TYPE:UNIT:ADDR=V1,V2,...  TYPE hr (holding register) | ir (input register) | co (coil) | di (discrete input)
 *   e.g. ModbusTcpSlave 1502 hr:1:0=100,200,300 co:1:0=1,0,1
 * From a test:
 *   try (ModbusTcpSlave slave = new ModbusTcpSlave(0)) {   // 0: a free port, see getPort()
 *       slave.setHoldingRegisters(1, 0, 100, 200, 300);
 *       ...
 *   }
 */
package jp.co.sysarex.stubs.modbus;

import java.net.InetAddress;
import java.net.ServerSocket;

import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

public class ModbusTcpSlave implements AutoCloseable {

	/** number of registers, coils and inputs of each kind per unit */
	public static final int SIZE = 1000;

	private final int port;
	private final ModbusSlave slave;

	/** starts listening on 127.0.0.1:port (0 = a free port) */
	public ModbusTcpSlave(int port) throws Exception {
		if (port == 0) {
			try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				port = s.getLocalPort();
			}
		}
		this.port = port;
		slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), port, 5, false, 0);
		slave.open();
	}

	public int getPort() {
		return port;
	}

	/** the registers of a unit id, made on first use */
	public synchronized SimpleProcessImage unit(int unitId) {
		SimpleProcessImage image = (SimpleProcessImage) slave.getProcessImage(unitId);
		if (image == null) {
			image = new SimpleProcessImage(unitId);
			for (int i = 0; i < SIZE; i++) {
				image.addRegister(new SimpleRegister(0));
				image.addInputRegister(new SimpleInputRegister(0));
				image.addDigitalOut(new SimpleDigitalOut(false));
				image.addDigitalIn(new SimpleDigitalIn(false));
			}
			slave.addProcessImage(unitId, image);
		}
		return image;
	}

	/** holding registers (function 03) from address: each value's low 16 bits */
	public void setHoldingRegisters(int unitId, int address, int... values) {
		SimpleProcessImage image = unit(unitId);
		for (int i = 0; i < values.length; i++) {
			image.getRegister(address + i).setValue(values[i]);
		}
	}

	/** input registers (function 04) from address */
	public void setInputRegisters(int unitId, int address, int... values) {
		SimpleProcessImage image = unit(unitId);
		for (int i = 0; i < values.length; i++) {
			((SimpleInputRegister) image.getInputRegister(address + i)).setValue(values[i]);
		}
	}

	/** coils (function 01) from address */
	public void setCoils(int unitId, int address, boolean... values) {
		SimpleProcessImage image = unit(unitId);
		for (int i = 0; i < values.length; i++) {
			image.getDigitalOut(address + i).set(values[i]);
		}
	}

	/** discrete inputs (function 02) from address */
	public void setDiscreteInputs(int unitId, int address, boolean... values) {
		SimpleProcessImage image = unit(unitId);
		for (int i = 0; i < values.length; i++) {
			((SimpleDigitalIn) image.getDigitalIn(address + i)).set(values[i]);
		}
	}

	@Override
	public void close() {
		ModbusSlaveFactory.close(slave);
	}

	/** applies one TYPE:UNIT:ADDR=V1,V2,... setting */
	public void set(String setting) {
		String[] kv = setting.split("=", 2);
		String[] head = kv[0].split(":");
		int unitId = Integer.parseInt(head[1]);
		int address = Integer.parseInt(head[2]);
		String[] parts = kv[1].split(",");
		int[] ints = new int[parts.length];
		boolean[] bits = new boolean[parts.length];
		for (int i = 0; i < parts.length; i++) {
			ints[i] = Integer.decode(parts[i].trim());
			bits[i] = ints[i] != 0;
		}
		switch (head[0]) {
		case "hr": setHoldingRegisters(unitId, address, ints); break;
		case "ir": setInputRegisters(unitId, address, ints); break;
		case "co": setCoils(unitId, address, bits); break;
		case "di": setDiscreteInputs(unitId, address, bits); break;
		default: throw new IllegalArgumentException("type must be hr, ir, co or di: " + setting);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: ModbusTcpSlave PORT [hr|ir|co|di:UNIT:ADDR=V1,V2,...]...");
			System.exit(2);
		}
		ModbusTcpSlave slave = new ModbusTcpSlave(Integer.parseInt(args[0]));
		slave.unit(1);
		for (int i = 1; i < args.length; i++) {
			slave.set(args[i]);
		}
		System.out.println("Modbus TCP slave listening on 127.0.0.1:" + slave.getPort());
		Runtime.getRuntime().addShutdownHook(new Thread(slave::close));
		Thread.currentThread().join();
	}
}
