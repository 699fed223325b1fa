package jp.co.sysarex.apl.cmd.status;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Process-wide registry of open sessions keyed by session id. Every method locks the single
 * instance, so registering, removing and broadcasting never interleave.
 */
public class XCWebSocketManager
{

	private static XCWebSocketManager instance = new XCWebSocketManager();

	private HashMap<String, XCWebSocketSession> sessionMap = new HashMap<>();

	private XCWebSocketManager()
	{
	}

	/**
	 * インスタンスを取得.
	 *
	 * @return
	 */
	public static XCWebSocketManager getInstance()
	{
		return instance;
	}

	public synchronized void setSession( String id, XCWebSocketSession ws )
	{
		sessionMap.put( id, ws );
	}
	public synchronized XCWebSocketSession getSession( String id )
	{
		return sessionMap.get( id );
	}
	public synchronized void removeSession( String id )
	{
		// An unknown or already removed id returns quietly, so removing twice is harmless.
		XCWebSocketSession ws = getSession( id );
		if( ws == null )
		{
			return;
		}
		// セッションをマップから削除する.
		sessionMap.remove( id );
	}
	public synchronized XCWebSocketSession[] getSessionList()
	{
		ArrayList<XCWebSocketSession> array = new ArrayList<>();
		for( String key : sessionMap.keySet() )
		{
			array.add( sessionMap.get(key) );
		}
		return array.toArray( new XCWebSocketSession[ array.size() ] );
	}
	/**
	 * Sends synchronously, one message at a time per session. A session whose send call throws is closed and dropped
	 * only after the loop, because removing a key inside the keySet loop would throw
	 * ConcurrentModificationException.
	 */
	public synchronized void broadcast(String json)
	{
		ArrayList<String> removeArray = new ArrayList<>();
		for( String key : sessionMap.keySet() )
		{
			XCWebSocketSession ws = sessionMap.get(key);

			try
			{
				ws.session.getBasicRemote().sendText( json );
			}
			catch( Exception ex )
			{
				removeArray.add( key );
			}
		}
		for( String key : removeArray )
		{
			XCWebSocketSession ws = sessionMap.get(key);
			try
			{
				ws.session.close();
			}
			catch( Exception ex )
			{
			}
			sessionMap.remove(key);
		}
	}

}
