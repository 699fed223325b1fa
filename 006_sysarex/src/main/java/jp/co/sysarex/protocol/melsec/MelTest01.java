/*
 * Opens an asynchronous socket and waits up to one second for the connection. It then builds label
 * read commands and sends an array label read inside a 3E frame with fixed routing fields. Finally
 * it reads the reply's byte list. The socket is closed in the catch block after any exception.
 */
package jp.co.sysarex.protocol.melsec;

import java.net.InetSocketAddress;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class MelTest01 {

	public static void main(String[] args) throws Exception {

		AsynchronousSocketChannel socket = null;

		try {

			socket = AsynchronousSocketChannel.open();			
			Future<Void> res = socket.connect(new InetSocketAddress("192.168.130.69", 8001));

			// If the connection is not made within 1000 ms, a TimeoutException is thrown and
			// handled by the catch block.
			res.get(1000, TimeUnit.MILLISECONDS);

			{				
				MCPQnA3ELabelReadRandomCommand cmd = new MCPQnA3ELabelReadRandomCommand(new String[] {
						"bLabel5",
						"uLabel6",
						"udLabel7",
						"wLabel8",
						"dLabel9",
						"eLabel10",
						"leLabel11",
						"tmLabel12",
						"sLabel13",
						"wsLabel14",
						"tdLabel16.S",
						"tdLabel16.C",
						"tdLabel16.N",							
						});

				MCPQnA3EArrayLabelReadCommand cmd3 = new MCPQnA3EArrayLabelReadCommand(new MCPQnA3EArrayLabelReadCommand.MCPQnA3EArrayLabelReadProp[] {
						new MCPQnA3EArrayLabelReadCommand.MCPQnA3EArrayLabelReadProp("wsLabel33[1,0]", MCPEnumQnA3ELabelDataType.DATATYPE_WSTR, 64, 3)							
				});

				MCPQnA3EFrame frame = new MCPQnA3EFrame(true, false, cmd3);

				// These routing values are copied into the frame by the setters below, before it
				// is written.
				byte networkNo = 0;
				byte pcNo = (byte)0xff;
				short ioNo = 0x03ff;
				byte stationNo = 0;				
				byte timer = 0;
						
				frame.setNetworkNo(networkNo);
				frame.setPcNo(pcNo);
				frame.setIoNo(ioNo);
				frame.setStationNo(stationNo);
				frame.setTimer(timer);				
								
				// The frame returned here is used as the reply and carries the parsed command.
				MCPQnA3EFrame readFrame = frame.writeSocket(socket, 1000);

				// The cast assumes the reply holds the same command type as the request; otherwise
				// a ClassCastException goes to the catch block.
				MCPQnA3EArrayLabelReadCommand rCmd = (MCPQnA3EArrayLabelReadCommand)readFrame.getCommand();
				byte[] values2 = rCmd.getByteList();
				
				System.out.println("AAA");
			}

		} catch (Exception ex) {
			if (socket != null) {
				socket.close();
			}

			ex.printStackTrace();

		}
	}
}
