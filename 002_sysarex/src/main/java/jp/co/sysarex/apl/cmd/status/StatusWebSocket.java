/*
 * Keeps the shared XCWebSocketManager's session map in step with the /ws endpoint. Each connection
 * is stored when it opens and dropped when it closes, so the manager's broadcast reaches the
 * connections that are open.
 */
package jp.co.sysarex.apl.cmd.status;

import java.io.IOException;

import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

@ServerEndpoint("/ws")
public class StatusWebSocket
{

    @OnOpen
    public void onOpen(Session session)
    {
		XCWebSocketManager mng = XCWebSocketManager.getInstance();
		// The container's session id is the map key, so onClose can find the same entry.
		mng.setSession( session.getId(), new XCWebSocketSession(session) );
    }

    @OnClose
    public void onClose(Session session)
    {
		XCWebSocketManager mng = XCWebSocketManager.getInstance();
		mng.removeSession( session.getId() );
    }

    @OnMessage
    public void broadcast(String message, Session session) throws IOException
    {
    }

}
