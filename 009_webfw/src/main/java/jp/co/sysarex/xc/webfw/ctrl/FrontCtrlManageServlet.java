/*
 * Front servlet for Tomcat that passes every GET and POST, together with its Catalina Wrapper, to
 * a single ActionController. Because it implements ContainerServlet, the container supplies the
 * Wrapper through setWrapper. init relies on that having happened: it climbs from the Wrapper to
 * its Context and Host, looks up the StandardContext for this servlet's context path, and hands it
 * with the ServletContext to XCAppManager.manageStartup.
 */
package jp.co.sysarex.xc.webfw.ctrl;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.xc.webfw.log.XCWebFwLog;

import org.apache.catalina.ContainerServlet;
import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.Wrapper;
import org.apache.catalina.core.StandardContext;

/**
 * <pre>
 * アプリケーションコントローラ。
 * FrontCtrlServletの代替クラス。
 * </pre>
 * <br>
 *
 */
public class FrontCtrlManageServlet extends HttpServlet implements ContainerServlet
{
    //!!!!!! DO NOT CHANGE! SERIAL ID !!!!!!!!!!!
    private static final long serialVersionUID = 1L;

    /**
     * One controller instance serves all requests to this servlet, so it is shared across
     * concurrent request threads.
     */
    private ActionController appCtrl = new ActionController();
    private Wrapper wrapper = null;

    /**
     * Accessor pair required by ContainerServlet; the container calls setWrapper, and init and
     * each request read the value.
     */
    public Wrapper getWrapper()
    {
        return wrapper;
    }

    public void setWrapper(Wrapper wrapper)
    {
        this.wrapper = wrapper;
    }

    public FrontCtrlManageServlet()
    {
        super();
    }

    public void init(ServletConfig config) throws ServletException
    {
        System.out.println("");
        XCAppManager appMng = XCAppManager.getInstance();
        // ラッパーの親階層をたどってStandardContextを取得
        Context context = (Context)wrapper.getParent();
        Host host = (Host)context.getParent();
        // The context is found by path under the host reached
        // from the wrapper.
        StandardContext standardContext = (StandardContext)host.findChild(config.getServletContext().getContextPath());
        appMng.manageStartup(config.getServletContext(), standardContext);
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        try
        {
            // Exceptions are logged and not rethrown, so the container sees a normal return and
            // the response is left in whatever state the controller reached.
            appCtrl.doProcess(request, response, wrapper);
        }
        catch(Exception e)
        {
            XCWebFwLog.error(e);
        }
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException
    {
        try
        {
            // POST follows the same path as GET.
            appCtrl.doProcess(request, response, wrapper);
        }
        catch(Exception e)
        {
            XCWebFwLog.error(e);
        }
    }

    public void destroy()
    {
        super.destroy();
    }
}
