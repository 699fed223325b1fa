/*
 * Wraps a container WebSocket Session held in XCWebSocketManager's map.
 */
package jp.co.sysarex.apl.cmd.status;

import javax.websocket.Session;

public class XCWebSocketSession
{

	public Session session = null;

	protected XCWebSocketSession( Session session )
	{
		this.session = session;
	}

}
