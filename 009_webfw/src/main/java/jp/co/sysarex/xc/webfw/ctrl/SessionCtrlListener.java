/*
 * Keeps one directory per HTTP session under the folder set by the webfw.path.session setting. It
 * creates the directory, named by the session id, when the session is created, and deletes it when
 * the session is destroyed. Any exception is logged and not rethrown, so file problems never
 * interrupt the session lifecycle.
 */
package jp.co.sysarex.xc.webfw.ctrl;

import java.io.File;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.xc.webfw.log.XCWebFwLog;
import jp.co.sysarex.xc.webfw.util.FileUtil;

/**
 * <pre>
 * セッションコントロールリスナー
 * </pre>
 * セッションの生成、消滅時に呼び出されるリスナー。<br>
 * <br>
 *
 */
public class SessionCtrlListener implements HttpSessionListener
{
    private static String CLASSNAME =  SessionCtrlListener.class.getName();

    public SessionCtrlListener()
    {
        super();
    }

    /**
     * <pre>
     * セッション生成時のコールバック
     * </pre>
     * @param event イベント通知オブジェクト
     */
    @Override
    public void sessionCreated(HttpSessionEvent event)
    {
        String METHODNAME = "sessionCreated";
        XCAppManager appMng = XCAppManager.getInstance();
        // The base folder is read from XCAppManager on each event, so a change to the setting
        // applies to later sessions.
        String sessionPath = appMng.getAppConfig("webfw.path.session");
        try
        {
            HttpSession session = event.getSession();
            // session-key=セッション配下を作成
            sessionPath = FileUtil.pathAppend(sessionPath, session.getId());
            // An existing directory is left as it is, so repeated creation events for the same id
            // do no harm.
            if(!FileUtil.exists(sessionPath))
            {
                XCWebFwLog.log(CLASSNAME, METHODNAME, "セッションファイル保存場所-作成:"+sessionPath);
                FileUtil.mkdir(sessionPath);
            }
        }
        catch(Exception ex)
        {
            XCWebFwLog.error(ex);
        }
    }

    /**
     * <pre>
     * セッション消滅時のコールバック
     * </pre>
     * @param event イベント通知オブジェクト
     */
    @Override
    public void sessionDestroyed(HttpSessionEvent event)
    {
        String METHODNAME = "sessionDestroyed";
        XCAppManager appMng = XCAppManager.getInstance();
        String sessionPath = appMng.getAppConfig("webfw.path.session");
        try
        {
            HttpSession session = event.getSession();
            // session-key=セッション配下を削除
            sessionPath = FileUtil.pathAppend(sessionPath, session.getId());
            // Nothing is done when the directory is already gone.
            if(FileUtil.exists(sessionPath))
            {
                File file = new File(sessionPath);
                XCWebFwLog.log(CLASSNAME, METHODNAME, "セッションファイル保存場所-削除:"+sessionPath);
                // FileUtil.delete receives the directory File, not the path string used for the
                // existence check.
                FileUtil.delete(file);
            }
        }
        catch(Exception ex)
        {
            XCWebFwLog.error(ex);
        }
    }
}
